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

import f7.b_2
import f7.c_2

import i7.g_2
import i7.h_2
import i7.i_2

import helpers.AppHelper
import helpers.StartupHelper

import holder.InstanceHolder

open class DrawerActivity : AppCompatActivity() {

    protected lateinit var toolbar: Toolbar
    protected lateinit var ads: AdView

    private var fragmentManager: FragmentManager? = null
    private var exitPressed: Boolean = false
    private var drawer: b_2? = null

    private fun setupDrawer() {
        val drawerBuilder = c_2()
            .o(this)
            .t(toolbar)
            .r(R.id.content_frame)
            .n(true)

        // The order of these items defines the numbers matched in selectMenuItem; inserting or
        // moving one means renumbering both when blocks.
        drawer = drawerBuilder
            .a(
                h_2().Q(R.string.menu_search).P(FontAwesome.Icon.faw_search).j(1),

                h_2().Q(R.string.menu_favorite).P(FontAwesome.Icon.faw_heart).j(2),

                h_2().Q(R.string.menu_share).P(FontAwesome.Icon.faw_share),

                h_2().Q(R.string.menu_rate).P(FontAwesome.Icon.faw_star),

                i_2().D(R.string.privacy),

                h_2().Q(R.string.yt_privacy).P(FontAwesome.Icon.faw_link),

                h_2().Q(R.string.google_privacy).P(FontAwesome.Icon.faw_link),

                i_2().D(R.string.more_apps),

                h_2().Q(R.string.subscribers_counter).P(FontAwesome.Icon.faw_ad),

                h_2().Q(R.string.tags_youtubers).P(FontAwesome.Icon.faw_ad),

                h_2().Q(R.string.youtuber_views).P(FontAwesome.Icon.faw_ad),

                h_2().Q(R.string.zap_link).P(FontAwesome.Icon.faw_ad),

                h_2().Q(R.string.more_apps).P(FontAwesome.Icon.faw_ad),

                g_2(),

                h_2().R(getString(R.string.version) + " " + AppHelper.getVersionName(this)).w(false)
            )
            .q({ _, i, _ -> selectMenuItem(i) })
            .b()
    }

    private fun showRateDialog() {
        v7.a_2.s(this)
            .g(0)
            .h(3)
            .j(3)
            .k(true)
            .f(false)
            .o(R.string.new_rate_dialog_title)
            .i(R.string.new_rate_dialog_message)
            .l(R.string.new_rate_dialog_cancel)
            .m(R.string.new_rate_dialog_no)
            .n(R.string.new_rate_dialog_ok)
            .e()

        v7.a_2.r(this)
    }

    private fun selectMenuItem(i: Int): Boolean {
        fragmentManager = supportFragmentManager

        // Item positions are shifted by one while InstanceHolder holds a value
        if (InstanceHolder.get() != null) {
            // With a value in InstanceHolder the labels are one higher than in the else branch:
            // search is 1, favorites 2, share 3, rate 4, and the privacy links 6 and 7.
            when (i) {

                2 -> {
                    val transaction = fragmentManager!!.beginTransaction()
                    transaction.l(R.id.fragment_container, FavoritesFragment()).f()
                    toolbar.setTitle(R.string.menu_favorite)
                    supportActionBar?.elevation = 10f
                }

                1 -> {
                    val transaction = fragmentManager!!.beginTransaction()
                    transaction.l(R.id.fragment_container, ChannelsFragment()).f()
                    toolbar.setTitle(R.string.app_name)
                    supportActionBar?.elevation = 10f
                }

                3 -> AppHelper.shareApp(getString(R.string.app_url), this)

                4 -> AppHelper.openUrl(getString(R.string.app_url), this)

                6 -> AppHelper.openUrl(getString(R.string.yt_privacy_url), this)

                7 -> AppHelper.openUrl(getString(R.string.google_privacy_url), this)

                9 -> AppHelper.openUrl(getString(R.string.app_url_subscribers), this)

                10 -> AppHelper.openUrl(getString(R.string.app_url_tags), this)
            }

        } else {
            // Here search is 0, favorites 1, share 2 and rate 3; the links at 5, 6, 8 to 12 follow
            // the order of the list in setupDrawer, with 4 and 7 left unhandled.
            when (i) {

                0 -> {
                    val transaction = fragmentManager!!.beginTransaction()
                    transaction.l(R.id.fragment_container, ChannelsFragment()).f()
                    toolbar.setTitle(R.string.app_name)
                    supportActionBar?.elevation = 10f
                }

                1 -> {
                    val transaction = fragmentManager!!.beginTransaction()
                    transaction.l(R.id.fragment_container, FavoritesFragment()).f()
                    toolbar.setTitle(R.string.menu_favorite)
                    supportActionBar?.elevation = 10f
                }

                2 -> AppHelper.shareApp(getString(R.string.app_url), this)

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
        // Returning false from the click callback is passed back to q on every click, whichever
        // branch ran.
        return false
    }

    private fun loadAds() {
        val adRequest = AppHelper.buildAdRequest(this)
        ads.b(adRequest)
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so the check and request
        // run only on that level or newer.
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

    open fun initialize() {
        StartupHelper.run()

        toolbar.setTitle(getString(R.string.app_name))
        // The toolbar has to be the support action bar before setupDrawer hands it to the drawer
        // builder and before supportActionBar is read in selectMenuItem.
        setSupportActionBar(toolbar)
        // toolbar and ads must be assigned by the subclass before initialize runs, or reading
        // these lateinit properties throws.
        setupDrawer()
        loadAds()
        val list = Select()
            .from(FavoriteChannel::class.java)
            .execute<FavoriteChannel>()

        val favorites = list.size

        println(favorites)

        // The opening screen follows the saved favorites: any stored FavoriteChannel opens
        // favorites, an empty table opens the channel search.
        if (list.isNotEmpty()) {

            // selectMenuItem(1) opens favorites only while InstanceHolder is empty; with a value
            // it opens ChannelsFragment, while c(2) is passed either way.
            selectMenuItem(1)
            // c(2) and c(1) receive the j(...) values set on the favorites and search items, not
            // positions in the list.
            drawer?.c(2)

        } else {

            selectMenuItem(0)
            drawer?.c(1)
        }
        showRateDialog()
        requestNotificationPermission()
    }

    override fun onBackPressed() {

        // A second back press within 2000 ms of the first reaches c().c(); otherwise the press
        // only sets the flag and shows the exit toast.
        if (exitPressed)
            c().c()
        else {
            exitPressed = true
            Toast.makeText(this, getString(R.string.exit), Toast.LENGTH_SHORT).show()
            // The reset is posted with a 2000 ms delay, so the exit window lasts about two seconds
            // after each first press.
            Handler().postDelayed({ resetExitPressed() }, 2000)
        }
    }

    private fun resetExitPressed() {
        exitPressed = false
    }

    override fun onDestroy() {
        // The ad view is notified before super in onDestroy, onPause and onResume.
        ads.a()
        super.onDestroy()
    }

    override fun onPause() {
        ads.c()
        super.onPause()
    }

    override fun onResume() {
        ads.d()
        super.onResume()
    }
}
