package br.com.zenviza.notificacaodenovosvideos

import android.Manifest
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.Toast
import br.com.zenviza.notificacaodenovosvideos.ui.activities.DrawerActivity
import br.com.zenviza.notificacaodenovosvideos.ui.activities.DrawerActivity_
import com.mikepenz.materialdrawer.Drawer
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem
import favorites.FavoritesManager
import fragments.ChannelsFragment
import fragments.FavoritesFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LaunchAndDrawerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = useStandIn()

    /**
     * The tests tell which screen is showing by the class of the fragment now in
     * fragment_container.
     */
    private fun DrawerActivity_.screen() = supportFragmentManager.findFragmentById(R.id.fragment_container)

    @Test
    fun launchOpensSearchWhenEmptyAndFavoritesOnceOneIsStored() {
        val first = launch(DrawerActivity_::class.java)
        assertTrue(first.screen() is ChannelsFragment)
        // Robolectric keeps the last permission request; this checks only that POST_NOTIFICATIONS
        // is among its permissions, not that it was the only one or that it was granted.
        assertTrue(shadowOf(first).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))
        val alarms = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // A non-null next alarm shows that the launch alone scheduled an alarm; NewVideoCheckTest
        // fires such an alarm to run the check.
        assertNotNull(shadowOf(alarms).nextScheduledAlarm)

        // With one favourite stored, the next launch opens FavoritesFragment and titles the
        // toolbar with menu_favorite.
        FavoritesManager.addFavorite("UCcozinhaDaVovo000000001", "Cozinha da Vovó", "thumb", null)
        val second = launch(DrawerActivity_::class.java)
        assertTrue(second.screen() is FavoritesFragment)
        assertEquals(app.getString(R.string.menu_favorite), second.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).title)
        // Two launches in, no dialog has been shown in this test yet.
        assertEquals(null, ShadowDialog.getLatestDialog())

        // The rate prompt waits for the third launch.
        launch(DrawerActivity_::class.java)
        // This relies on setUp clearing AppRate's singleton, so that the launch count starts
        // afresh for this test's application.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun drawerItemsOpenTheirScreensAndLinks() {
        val activity = launch(DrawerActivity_::class.java)
        // The drawer is read by reflection from DrawerActivity's private field named drawer, so
        // renaming that field makes getDeclaredField throw here.
        val field = DrawerActivity::class.java.getDeclaredField("drawer")
        field.isAccessible = true
        val drawer = field.get(activity) as Drawer
        // The items' FontAwesome glyphs need the library's font among the packaged assets.
        assertTrue(activity.assets.list("fonts")!!.any { it.startsWith("fontawesome") })
        // Selects the item with its listener fired, then idles the main looper so the fragment
        // swap or activity start it posts is done before the next assertion.
        fun click(position: Int) {
            drawer.setSelectionAtPosition(position, true)
            shadowOf(Looper.getMainLooper()).idle()
        }

        click(1)
        assertTrue(activity.screen() is FavoritesFragment)
        click(0)
        assertTrue(activity.screen() is ChannelsFragment)

        click(2)
        // nextStartedActivity takes the oldest recorded start off Robolectric's list, so each
        // click's intent is read once and in click order.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(app.getString(R.string.app_url), share.getStringExtra(Intent.EXTRA_TEXT))

        // Drawer positions mapped to the URL string that each must open as the started intent's
        // data; positions 4 and 7 are not clicked.
        val links = mapOf(3 to R.string.app_url, 5 to R.string.yt_privacy_url, 6 to R.string.google_privacy_url,
            8 to R.string.app_url_subscribers, 9 to R.string.app_url_tags, 10 to R.string.app_url_youtuber_views,
            11 to R.string.app_url_zap, 12 to R.string.app_url_more)
        for ((position, url) in links) {
            click(position)
            assertEquals(app.getString(url), shadowOf(activity).nextStartedActivity.dataString)
        }

        // The last drawer item must read the version label, a space and 1.0.
        val version = drawer.drawerItems.last() as PrimaryDrawerItem
        assertEquals(app.getString(R.string.version) + " 1.0", version.name.text)
    }

    @Test
    fun backTwiceWithinTwoSecondsLeaves() {
        val activity = launch(DrawerActivity_::class.java)
        // The first press only shows the exit text as a short toast and keeps the activity open.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        assertEquals(app.getString(R.string.exit), ShadowToast.getTextOfLatestToast())
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().duration)

        // Moving Robolectric's clock 2100 ms, past the two seconds the test name gives, makes the
        // next press count as a first press again; the press after it, with no time passed,
        // finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
