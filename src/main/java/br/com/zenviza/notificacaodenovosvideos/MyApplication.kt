package br.com.zenviza.notificacaodenovosvideos

import android.app.Application
import android.content.Context
import br.com.zenviza.notificacaodenovosvideos.utils.AppOpenManager
import com.activeandroid.ActiveAndroid
import com.google.api.services.youtube.YouTube

class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        ActiveAndroid.initialize(this)
        apiKeys = resources.getStringArray(R.array.api_keys)
        AppOpenManager(this)
    }

    companion object {
        /** The YouTube Data API keys, tried in order when one runs out of quota. */
        var apiKeys: Array<String>? = null

        /** The application context, for the callers that have none of their own. */
        lateinit var context: Context

        /** Where the YouTube clients send their requests: the system property youtube.rootUrl, else YouTube's own. */
        val rootUrl: String
            get() = System.getProperty("youtube.rootUrl") ?: YouTube.DEFAULT_ROOT_URL
    }
}
