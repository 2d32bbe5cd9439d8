package br.com.zenviza.notificacaodenovosvideos

import android.app.Activity
import android.content.Intent
import android.os.Looper
import app.youtube.util.AdPreferences
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import hotchemi.android.rate.AppRate
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import youtube.YouTubeStandIn
import java.io.File

/**
 * The YouTube stand-in, started once, with the app pointed at it; ad pacing and the rate prompt's
 * launch count (kept by AppRate's singleton for the first application it saw) start afresh.
 */
fun useStandIn() {
    System.setProperty("youtube.rootUrl", standIn.rootUrl)
    AdPreferences.setShowingAd(false)
    AdPreferences.setAdCounter(0)
    val appRate = AppRate::class.java.getDeclaredField("singleton")
    appRate.isAccessible = true
    appRate.set(null, null)
}

private val standIn by lazy { YouTubeStandIn(File("stubs/youtube/youtube-data.json")) }

/** Runs the main looper until the background work has handed its result back, or fails. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    assertTrue("condition not met in time", condition())
}

fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T {
    val activity = Robolectric.buildActivity(type, intent).setup().get()
    shadowOf(Looper.getMainLooper()).idle()
    return activity
}

/** Confirms the MaterialDialog on screen. */
fun confirmDialog() {
    (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun channelIntent(activity: Class<*>, vararg extras: Pair<String, String>): Intent {
    val intent = Intent(org.robolectric.RuntimeEnvironment.getApplication(), activity)
    for ((name, value) in extras) intent.putExtra(name, value)
    return intent
}
