/*
 * Robolectric tests that drive both channel screens and the favourites list. They cover counts and
 * the newest video filled in by background requests, the star, bell and removal menu items, and
 * the loading dialog closing for an unknown channel and for spent keys. They also cover how often
 * back shows the interstitial and which extras the favourites list sends. Each test first runs the
 * shared setup in setUp. The tests use helpers shared with the other test classes: launch,
 * channelIntent, waitFor and confirmDialog. The expected titles and counts are whatever the
 * requests return under that setup.
 */
package br.com.zenviza.notificacaodenovosvideos

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.youtube.util.AdPreferences
import app.youtube.util.AppHelper
import br.com.zenviza.notificacaodenovosvideos.dao.VideoNotifier
import br.com.zenviza.notificacaodenovosvideos.ui.activities.ChannelActivity_
import br.com.zenviza.notificacaodenovosvideos.ui.activities.DrawerActivity_
import br.com.zenviza.notificacaodenovosvideos.ui.activities.FavoriteChannelActivity_
import com.afollestad.materialdialogs.MaterialDialog
import com.google.api.client.util.DateTime
import com.google.api.services.youtube.model.ResourceId
import com.google.api.services.youtube.model.Subscription
import com.google.api.services.youtube.model.SubscriptionSnippet
import dao.ChannelDao
import favorites.FavoritesManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ChannelScreensTest {
    /**
     * The Robolectric application, used for resource strings and as the context passed to
     * VideoNotifier.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val vovo = "UCcozinhaDaVovo000000001"
    private val thumb = "http://127.0.0.1/thumb/vovo.png"

    @Before
    fun setUp() = useStandIn()

    /**
     * Returns a TextView's text as a String so assertEquals can compare it with a literal.
     */
    private fun text(activity: android.app.Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun bellShown(activity: android.app.Activity): Boolean {
        // Idles the main looper first, so the menu refresh posted after a click has run before the
        // bell is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_alert).isVisible
    }

    /** Waits for the counts that the background request brings back. */
    private fun awaitCounts(activity: android.app.Activity) {
        // A non-empty subscriber count shows that the background fetch has finished. The three
        // counts are then compared in the short form the screen displays.
        waitFor { text(activity, R.id.channel_subscribers).isNotEmpty() }
        assertEquals("1.5M", text(activity, R.id.channel_subscribers))
        assertEquals("250M", text(activity, R.id.channel_views))
        assertEquals("842", text(activity, R.id.channel_videos))
    }

    @Test
    fun channelScreenShowsCountsAndNewestVideoAndKeepsAFavourite() {
        val intent = channelIntent(ChannelActivity_::class.java, "channelId" to vovo, "channelName" to "Cozinha da Vovó", "thumbnail" to thumb)
        val activity = launch(ChannelActivity_::class.java, intent)
        awaitCounts(activity)
        assertFalse(bellShown(activity))
        assertEquals("Pão de queijo mineiro", text(activity, R.id.last_video_title))
        val published = DateTime("2026-12-01T15:00:00Z").value
        // The expected text uses the same AppHelper.formatTimeAgo the screen uses, against the
        // current clock, so it does not depend on when the test runs.
        assertEquals(app.getString(R.string.last_video_date) + " " + AppHelper.formatTimeAgo(published, Date().time, app),
            text(activity, R.id.last_video_time))

        activity.findViewById<View>(R.id.video_layout).performClick()
        // The card opens a vnd.youtube URI built from the newest video's id.
        assertEquals("vnd.youtube:vovo-pao-002", shadowOf(activity).nextStartedActivity.dataString)

        // The star stores the channel with the video on screen, its alert on.
        shadowOf(activity).clickMenuItem(R.id.menu_favorite)
        assertEquals(app.getString(R.string.favorite_toast_adds), ShadowToast.getTextOfLatestToast())
        // The stored row records the video that was on screen.
        assertEquals("vovo-pao-002", ChannelDao.getChannel(vovo)!!.last_video_id)
        assertTrue(FavoritesManager.isAlertEnabled(vovo))
        assertTrue(bellShown(activity))

        // The bell turns the alert off after a confirmation, and on again at once.
        shadowOf(activity).clickMenuItem(R.id.menu_alert)
        // confirmDialog presses the positive action of the confirmation that turning the alert off
        // asks for.
        confirmDialog()
        assertFalse(FavoritesManager.isAlertEnabled(vovo))
        // Turning the alert back on takes effect with no dialog, so no confirmDialog follows.
        shadowOf(activity).clickMenuItem(R.id.menu_alert)
        assertTrue(FavoritesManager.isAlertEnabled(vovo))

        // A subscribed channel is not removed; once unsubscribed, removal asks and goes through.
        val subscription = Subscription().setSnippet(SubscriptionSnippet().setTitle("Cozinha da Vovó")
            .setResourceId(ResourceId().setChannelId(vovo)))
        // showNewVideos marks the same stored row as subscribed and keeps its other fields.
        VideoNotifier.showNewVideos(listOf(subscription), app)
        shadowOf(activity).clickMenuItem(R.id.menu_favorite)
        // For a subscribed favourite the star shows the favorite_subscribed message, and
        // confirming it leaves the row in place.
        assertEquals(app.getString(R.string.favorite_subscribed),
            (ShadowDialog.getLatestDialog() as MaterialDialog).contentView!!.text.toString())
        confirmDialog()
        assertTrue(FavoritesManager.isFavorite(vovo))
        val stored = ChannelDao.getChannel(vovo)!!
        // Clearing the flag directly in the stored row turns the next star press into a plain
        // removal.
        stored.subscribed = false
        stored.save()
        shadowOf(activity).clickMenuItem(R.id.menu_favorite)
        confirmDialog()
        assertFalse(FavoritesManager.isFavorite(vovo))
        // With the row gone, the bell is hidden again.
        assertFalse(bellShown(activity))
    }

    @Test
    fun unknownChannelShowsZeroesAndSpentKeysCloseTheLoadingDialog() {
        // An id with no channel behind it. The screen shows 0 counts and hides the last-video
        // card.
        val gone = "UCcanalRemovido000000009"
        val channel = launch(ChannelActivity_::class.java, channelIntent(ChannelActivity_::class.java,
            "channelId" to gone, "channelName" to "Canal removido", "thumbnail" to thumb))
        waitFor { text(channel, R.id.channel_subscribers) == "0" }
        assertEquals(View.GONE, channel.findViewById<View>(R.id.video_layout).visibility)
        // The loading dialog must close even when nothing was found.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        // The same id as a favourite with no stored video, in the empty form FavoritesManager
        // writes: empty strings and date "0".
        val extras = arrayOf("id" to gone, "name" to "Canal removido", "thumb" to thumb, "last_video_id" to "",
            "last_video_date" to "0", "last_video_img" to "", "last_video_tlt" to "")
        val favourite = launch(FavoriteChannelActivity_::class.java, channelIntent(FavoriteChannelActivity_::class.java, *extras))
        waitFor { text(favourite, R.id.channel_subscribers) == "0" }

        // With every key over its quota nothing is filled in, but the screen is not left loading.
        MyApplication.apiKeys = arrayOf("API_KEY_1")
        // Switches to the known channel, so the empty counts can only come from the spent key, not
        // from an unknown id.
        extras[0] = "id" to vovo
        val spent = launch(FavoriteChannelActivity_::class.java, channelIntent(FavoriteChannelActivity_::class.java, *extras))
        // Waits for the dialog to close, not for counts, because none arrive.
        waitFor { !ShadowDialog.getLatestDialog().isShowing }
        assertEquals("", text(spent, R.id.channel_subscribers))
    }

    @Test
    fun backShowsTheInterstitialEveryOtherTime() {
        val intent = channelIntent(ChannelActivity_::class.java, "channelId" to vovo, "channelName" to "Cozinha da Vovó", "thumbnail" to thumb)
        // Four presses on four fresh screens, counted from 0. Presses 0 and 2 show the
        // interstitial; 1 and 3 do not.
        for (press in 0..3) {
            val activity = launch(ChannelActivity_::class.java, intent)
            // Clears the log so only this press's ad message is counted.
            ShadowLog.clear()
            activity.onBackPressed()
            val shown = ShadowLog.getLogs().any { it.msg == "Ad showed fullscreen content." }
            assertEquals("press $press", press % 2 == 0, shown)
            // Back finishes the screen whether or not an ad was shown.
            assertTrue(activity.isFinishing)
        }
        // The counter lives in AdPreferences, so it keeps counting across screens and reaches 4.
        assertEquals(4, AdPreferences.getAdCounter())
    }

    @Test
    fun favouritesListOpensTheFavouriteScreenWithItsLastVideo() {
        // Stored with a fixed millisecond date, so the date extra can be compared exactly as text.
        FavoritesManager.addFavorite(vovo, "Cozinha da Vovó", thumb, 1764601200000L, "vovo-pao-002", "img", "Pão de queijo mineiro")
        val drawer = launch(DrawerActivity_::class.java)
        val list = drawer.findViewById<RecyclerView>(R.id.rv_favorites)
        // RecyclerView creates view holders only during layout, so measuring and laying it out by
        // hand makes row 0 clickable.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val opened = shadowOf(drawer).nextStartedActivity
        assertEquals(FavoriteChannelActivity_::class.java.name, opened.component!!.className)
        val extras = listOf("id", "name", "thumb", "last_video_id", "last_video_date", "last_video_img", "last_video_tlt")
            .map { opened.getStringExtra(it) }
        // Every extra is a String. The date 1764601200000L comes through as "1764601200000".
        assertEquals(listOf(vovo, "Cozinha da Vovó", thumb, "vovo-pao-002", "1764601200000", "img", "Pão de queijo mineiro"), extras)

        val screen = launch(FavoriteChannelActivity_::class.java, opened)
        // The favourite screen fetches its own counts, whatever extras it was given.
        awaitCounts(screen)
        assertEquals("Pão de queijo mineiro", text(screen, R.id.last_video_title))
        screen.findViewById<View>(R.id.video_layout).performClick()
        assertEquals("vnd.youtube:vovo-pao-002", shadowOf(screen).nextStartedActivity.dataString)

        // With no stored video the card is hidden.
        val empty = launch(FavoriteChannelActivity_::class.java, channelIntent(FavoriteChannelActivity_::class.java,
            "id" to vovo, "name" to "Cozinha da Vovó", "thumb" to thumb, "last_video_id" to "", "last_video_date" to "0",
            "last_video_img" to "", "last_video_tlt" to ""))
        awaitCounts(empty)
        // An empty id and date "0" hide the video card even when the counts load.
        assertEquals(View.GONE, empty.findViewById<View>(R.id.video_layout).visibility)
    }
}
