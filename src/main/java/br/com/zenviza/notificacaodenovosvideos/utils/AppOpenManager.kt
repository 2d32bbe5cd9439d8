package br.com.zenviza.notificacaodenovosvideos.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.text.format.DateUtils
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import app.youtube.util.AdPreferences
import br.com.zenviza.notificacaodenovosvideos.MyApplication
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import java.util.Date

class AppOpenManager(private val myApplication: MyApplication) : LifecycleObserver, Application.ActivityLifecycleCallbacks {

    private var appOpenAd: AppOpenAd? = null
    private var loadCallback: AppOpenAd.AppOpenAdLoadCallback? = null
    private var currentActivity: Activity? = null
    private var isShowingAd = false
    private var loadTime: Long = 0
    private val LOG_TAG = "AppOpenManager"
    private val AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"

    /**
     * Constructor.
     */
    init {
        // Activity callbacks track currentActivity so an ad has a host to show in; process-level
        // ON_START triggers the show attempt.
        myApplication.registerActivityLifecycleCallbacks(this)
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    /** Request an ad. */
    fun fetchAd() {
        // Have unused ad, no need to fetch another.
        if (isAdAvailable()) {
            return
        }

        // The callback only stores a loaded ad and its time; a failed load leaves appOpenAd null
        // so the next foreground fetches again.
        loadCallback =
            object : AppOpenAd.AppOpenAdLoadCallback() {
                /**
                 * Called when an app open ad has loaded.
                 *
                 * @param ad the loaded app open ad.
                 */
                override fun onAppOpenAdLoaded(ad: AppOpenAd) {
                    appOpenAd = ad
                    // isAdAvailable counts an ad as available for four hours after loadTime.
                    loadTime = Date().time
                }

                /**
                 * Called when an app open ad has failed to load.
                 *
                 * @param loadAdError the error.
                 */
                override fun onAppOpenAdFailedToLoad(loadAdError: LoadAdError) {
                }
            }
        val request = getAdRequest()
        AppOpenAd.load(
            myApplication,
            AD_UNIT_ID,
            request,
            AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
            loadCallback!!
        )
    }

    /** Creates and returns ad request. */
    private fun getAdRequest(): AdRequest? {
        return AdRequest.Builder().build()
    }

    /** Shows the ad if one isn't already showing. */
    private fun showAdIfAvailable() {
        // Only show ad if there is not already an app open ad currently showing,
        // an ad is available and ads may be shown.
        if (!isShowingAd && isAdAvailable() && AdPreferences.canShowAd()) {
            Log.d(LOG_TAG, "Will show ad.")

            val fullScreenContentCallback: FullScreenContentCallback =
                object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        // Set the reference to null so isAdAvailable() returns false.
                        appOpenAd = null
                        isShowingAd = false
                        AdPreferences.setShowingAd(false)

                        fetchAd()
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        // The ad that failed is dropped so a fresh one is fetched.
                        appOpenAd = null
                        fetchAd()
                    }

                    override fun onAdShowedFullScreenContent() {
                        isShowingAd = true
                    }
                }
            // currentActivity may be null here if the last activity was destroyed before the
            // process came to the foreground.
            appOpenAd!!.show(currentActivity, fullScreenContentCallback)
        } else {
            Log.d(LOG_TAG, "Can not show ad.")
            // Any blocked show also starts a fetch; fetchAd returns at once if an unused ad is
            // already held.
            fetchAd()
        }
    }

    /** Check if ad exists and can be shown. */
    fun isAdAvailable(): Boolean {
        return appOpenAd != null && Date().time - loadTime < 4 * DateUtils.HOUR_IN_MILLIS
    }

    // ActivityLifecycleCallback methods.
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        currentActivity = null
    }

    // LifecycleObserver method.
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        showAdIfAvailable()
        Log.d(LOG_TAG, "onStart")
    }
}
