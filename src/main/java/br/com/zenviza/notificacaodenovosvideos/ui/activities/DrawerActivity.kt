/*
 * Base screen that builds a navigation drawer, sends drawer clicks to fragment swaps or link
 * actions, and runs an ad banner and startup prompts. Subclasses must assign toolbar and ads
 * before calling initialize(), since it uses both at once and the lifecycle overrides touch ads.
 * initialize() runs the startup helper, installs the toolbar as action bar, builds the drawer,
 * loads the ad and picks the first screen by whether any FavoriteChannel rows exist. Drawer clicks
 * reach selectMenuItem(), which checks InstanceHolder on every call to choose which position table
 * applies.
 */
package br.com.zenviza.notificacaodenovosvideos.ui.activities

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager

import fragments.ChannelsFragment
import fragments.FavoritesFragment

import br.com.zenviza.notificacaodenovosvideos.R
import br.com.zenviza.notificacaodenovosvideos.model.FavoriteChannel

import com.activeandroid.query.Select
import com.google.android.gms.ads.AdView
import com.mikepenz.fontawesome_typeface_library.FontAwesome

import com.mikepenz.materialdrawer.Drawer
import com.mikepenz.materialdrawer.DrawerBuilder

import com.mikepenz.materialdrawer.model.DividerDrawerItem
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem
import com.mikepenz.materialdrawer.model.SectionDrawerItem

import app.youtube.util.AppHelper
import helpers.StartupHelper

import holder.InstanceHolder

open class DrawerActivity : AppCompatActivity() {

    /**
     * Both lateinit fields throw UninitializedPropertyAccessException if read before a subclass
     * assigns them, including from onPause, onResume and onDestroy.
     */
    protected lateinit var toolbar: Toolbar
    protected lateinit var ads: AdView

    /**
     * Reassigned to supportFragmentManager at the start of each selectMenuItem call, which is why
     * the later !! calls cannot see null.
     */
    private var fragmentManager: FragmentManager? = null
    /**
     * Set by the first back press and cleared by a delayed callback; it is the only state behind
     * the double-press exit.
     */
    private var exitPressed: Boolean = false
    /**
     * Stays null until setupDrawer runs, so initialize reaches it through safe calls.
     */
    private var drawer: Drawer? = null

    /**
     * The order of the items fixes the positions the click listener gets. Section headers, the
     * divider and the version row take up positions too. Without InstanceHolder that is: search 0,
     * favorites 1, share 2, rate 3, header 4, privacy links 5 and 6, header 7, app links 8 to 12,
     * divider 13, version 14. Headers, divider and version match no case in selectMenuItem, so
     * clicking them does nothing.
     */
    private fun setupDrawer() {
        val drawerBuilder = DrawerBuilder()
            .withActivity(this)
            .withToolbar(toolbar)
            .withRootView(R.id.content_frame)
            .withActionBarDrawerToggleAnimated(true)

        // Only search and favorites get identifiers, 1 and 2, so only they can be selected by
        // identifier from initialize.
        drawer = drawerBuilder
            .addDrawerItems(
                PrimaryDrawerItem().withName(R.string.menu_search).withIcon(FontAwesome.Icon.faw_search).withIdentifier(1),

                PrimaryDrawerItem().withName(R.string.menu_favorite).withIcon(FontAwesome.Icon.faw_heart).withIdentifier(2),

                PrimaryDrawerItem().withName(R.string.menu_share).withIcon(FontAwesome.Icon.faw_share),

                PrimaryDrawerItem().withName(R.string.menu_rate).withIcon(FontAwesome.Icon.faw_star),

                SectionDrawerItem().withName(R.string.privacy),

                PrimaryDrawerItem().withName(R.string.yt_privacy).withIcon(FontAwesome.Icon.faw_link),

                PrimaryDrawerItem().withName(R.string.google_privacy).withIcon(FontAwesome.Icon.faw_link),

                SectionDrawerItem().withName(R.string.more_apps),

                PrimaryDrawerItem().withName(R.string.subscribers_counter).withIcon(FontAwesome.Icon.faw_ad),

                PrimaryDrawerItem().withName(R.string.tags_youtubers).withIcon(FontAwesome.Icon.faw_ad),

                PrimaryDrawerItem().withName(R.string.youtuber_views).withIcon(FontAwesome.Icon.faw_ad),

                PrimaryDrawerItem().withName(R.string.zap_link).withIcon(FontAwesome.Icon.faw_ad),

                PrimaryDrawerItem().withName(R.string.more_apps).withIcon(FontAwesome.Icon.faw_ad),

                DividerDrawerItem(),

                PrimaryDrawerItem().withName(getString(R.string.version) + " " + AppHelper.getVersionName(this)).withSelectable(false)
            )
            .withOnDrawerItemClickListener({ _, i, _ -> selectMenuItem(i) })
            .build()
    }

    /**
     * The rate dialog is configured first. monitor() then runs before the condition check, so the
     * check sees the settings and launch tracking for this start.
     */
    private fun showRateDialog() {
        hotchemi.android.rate.AppRate.with(this)
            .setInstallDays(0)
            .setLaunchTimes(3)
            .setRemindInterval(3)
            .setShowLaterButton(true)
            .setDebug(false)
            .setTitle(R.string.new_rate_dialog_title)
            .setMessage(R.string.new_rate_dialog_message)
            .setTextLater(R.string.new_rate_dialog_cancel)
            .setTextNever(R.string.new_rate_dialog_no)
            .setTextRateNow(R.string.new_rate_dialog_ok)
            .monitor()

        hotchemi.android.rate.AppRate.showRateDialogIfMeetsConditions(this)
    }

    /**
     * Turns a drawer position into an action. Positions 0 and 1 of the table in use replace the
     * fragment_container content and reset the title. Other known positions hand a string resource
     * URL to AppHelper, and unknown positions fall through with no effect.
     */
    private fun selectMenuItem(i: Int): Boolean {
        fragmentManager = supportFragmentManager

        // Item positions are shifted by one while InstanceHolder holds a value
        if (InstanceHolder.get() != null) {
            // With a value in InstanceHolder the labels are one higher than in the else branch:
            // search is 1, favorites 2, share 3, rate 4, the privacy links 6 and 7, and the app
            // links 9 to 13.
            when (i) {

                2 -> {
                    // commit() only schedules the replacement, so the toolbar title and elevation
                    // change before the new fragment is attached.
                    val transaction = fragmentManager!!.beginTransaction()
                    transaction.replace(R.id.fragment_container, FavoritesFragment()).commit()
                    toolbar.setTitle(R.string.menu_favorite)
                    supportActionBar?.elevation = 10f
                }

                1 -> {
                    val transaction = fragmentManager!!.beginTransaction()
                    transaction.replace(R.id.fragment_container, ChannelsFragment()).commit()
                    toolbar.setTitle(R.string.app_name)
                    supportActionBar?.elevation = 10f
                }

                3 -> AppHelper.shareUrl(getString(R.string.app_url), this)

                // Rate opens the same app_url resource that share sends.
                4 -> AppHelper.openUrl(getString(R.string.app_url), this)

                6 -> AppHelper.openUrl(getString(R.string.yt_privacy_url), this)

                7 -> AppHelper.openUrl(getString(R.string.google_privacy_url), this)

                9 -> AppHelper.openUrl(getString(R.string.app_url_subscribers), this)

                10 -> AppHelper.openUrl(getString(R.string.app_url_tags), this)

                11 -> AppHelper.openUrl(getString(R.string.app_url_youtuber_views), this)

                12 -> AppHelper.openUrl(getString(R.string.app_url_zap), this)

                13 -> AppHelper.openUrl(getString(R.string.app_url_more), this)
            }

        } else {
            when (i) {

                // This table is the one initialize relies on when InstanceHolder is empty.
                0 -> {
                    val transaction = fragmentManager!!.beginTransaction()
                    transaction.replace(R.id.fragment_container, ChannelsFragment()).commit()
                    toolbar.setTitle(R.string.app_name)
                    supportActionBar?.elevation = 10f
                }

                1 -> {
                    val transaction = fragmentManager!!.beginTransaction()
                    transaction.replace(R.id.fragment_container, FavoritesFragment()).commit()
                    toolbar.setTitle(R.string.menu_favorite)
                    supportActionBar?.elevation = 10f
                }

                2 -> AppHelper.shareUrl(getString(R.string.app_url), this)

                3 -> AppHelper.openUrl(getString(R.string.app_url), this)

                5 -> AppHelper.openUrl(getString(R.string.yt_privacy_url), this)

                6 -> AppHelper.openUrl(getString(R.string.google_privacy_url), this)

                8 -> AppHelper.openUrl(getString(R.string.app_url_subscribers), this)

                9 -> AppHelper.openUrl(getString(R.string.app_url_tags), this)

                10 -> AppHelper.openUrl(getString(R.string.app_url_youtuber_views), this)

                11 -> AppHelper.openUrl(getString(R.string.app_url_zap), this)

                12 -> AppHelper.openUrl(getString(R.string.app_url_more), this)
            }
        }
        // Returning false from the click callback is passed back to the drawer on every click, whichever
        // branch ran.
        return false
    }

    private fun loadAds() {
        // The request settings come entirely from AppHelper, so targeting or test-device rules
        // belong there.
        val adRequest = AppHelper.buildAdRequestConfig(this)
        ads.loadAd(adRequest)
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
     * request. Request code 101 marks the result when it comes back to onRequestPermissionsResult.
     */
    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    101
                )
            }
        }
    }

    /**
     * setSupportActionBar must run before setupDrawer, because the drawer's toggle attaches to the
     * same toolbar.
     */
    open fun initialize() {
        StartupHelper.run()

        toolbar.setTitle(getString(R.string.app_name))
        setSupportActionBar(toolbar)
        setupDrawer()
        loadAds()
        // Loads every FavoriteChannel row just to test whether the table is empty.
        val list = Select()
            .from(FavoriteChannel::class.java)
            .execute<FavoriteChannel>()

        // Writes the row count to standard output, not to logcat tags.
        println(list.size)

        if (list.isNotEmpty()) {

            // selectMenuItem(1) opens favorites only while InstanceHolder is empty; with a value
            // it opens ChannelsFragment, while setSelection(2) is passed either way.
            selectMenuItem(1)
            // setSelection(2) and setSelection(1) receive the withIdentifier(...) values set on the
            // favorites and search items, not positions in the list.
            drawer?.setSelection(2)

        } else {

            // Without an InstanceHolder value position 0 opens ChannelsFragment; with one, no case
            // matches 0 and the container is left as is. setSelection(1) then targets the search
            // item's identifier.
            selectMenuItem(0)
            drawer?.setSelection(1)
        }
        // Both prompts run after the first screen is chosen, whichever branch ran.
        showRateDialog()
        requestNotificationPermission()
    }

    override fun onBackPressed() {

        // A second back press within 2000 ms of the first leaves the activity; otherwise the press
        // only sets the flag and shows the exit toast.
        if (exitPressed)
            super.onBackPressed()
        else {
            exitPressed = true
            Toast.makeText(this, getString(R.string.exit), Toast.LENGTH_SHORT).show()
            // The no-argument Handler posts on the calling thread's looper. With two presses 1500
            // ms apart the second arrives before the reset and exits, while a gap of 2500 ms shows
            // the toast again.
            Handler().postDelayed({ resetExitPressed() }, 2000)
        }
    }

    private fun resetExitPressed() {
        exitPressed = false
    }

    override fun onDestroy() {
        // The banner is destroyed before super.onDestroy, so it is released while the activity is
        // still in the destroying state.
        ads.destroy()
        super.onDestroy()
    }

    override fun onPause() {
        // Pausing the ad first stops its refresh before the activity pauses, and onResume mirrors
        // this by resuming it first.
        ads.pause()
        super.onPause()
    }

    override fun onResume() {
        ads.resume()
        super.onResume()
    }
}
