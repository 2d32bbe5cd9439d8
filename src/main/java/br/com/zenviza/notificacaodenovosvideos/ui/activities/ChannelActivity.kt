/*
 * Shows one YouTube channel's statistics and latest upload, colors the screen from the channel's
 * thumbnail, and lets the user mark the channel as a favorite and toggle new-video alerts for it.
 * setupViews drives the flow. It sets up the toolbar, builds the YouTube client and starts ad
 * loading. When online, it also loads the thumbnail, whose success triggers extractPalette, and
 * calls fetchChannelStatistics, which fills channel and latestPlaylistItem and ends in
 * updateStatisticsUi. tintColor, set by extractPalette, is shared with the menu code, which tints
 * icons only once it is nonzero. The lateinit view and channel fields must be assigned before
 * setupViews or the menu callbacks run.
 */
package br.com.zenviza.notificacaodenovosvideos.ui.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.palette.graphics.Palette
import androidx.palette.graphics.Palette.Swatch

import br.com.zenviza.notificacaodenovosvideos.MyApplication
import br.com.zenviza.notificacaodenovosvideos.R

import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.youtube.YouTube
import com.google.api.services.youtube.model.Channel
import com.google.api.services.youtube.model.PlaylistItem

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import favorites.FavoritesManager

import app.youtube.util.AdPreferences
import app.youtube.util.AppHelper

import java.io.IOException
import java.util.Date

/**
 * Open members and protected view fields let a subclass supply the views and override the fetch,
 * setup and UI steps.
 */
open class ChannelActivity : AppCompatActivity() {
    protected lateinit var cardChannel: CardView
    protected lateinit var adView: AdView
    protected lateinit var lastVideoImage: ImageView
    protected lateinit var videoLayout: CardView
    protected lateinit var channelId: String
    protected lateinit var channelName: String
    protected lateinit var thumbnail: String
    private var youTubeClient: YouTube? = null
    /**
     * Only its statistics field is used; each fetch overwrites it, with null when the channel
     * returns no item.
     */
    private val channel = Channel()
    /**
     * Starts as an empty item rather than null, so its snippet is null until a fetch stores a real
     * one; findLatestVideo may also leave it null.
     */
    private var latestPlaylistItem: PlaylistItem? = PlaylistItem()
    private var progressDialog: MaterialDialog? = null
    protected lateinit var toolbar: Toolbar
    /**
     * Zero means no palette color has been picked yet, so the menu code skips tinting. A swatch
     * title color of exactly 0 would look the same as unset.
     */
    private var tintColor = 0
    /**
     * Null until a load succeeds and again after a failed load; onBackPressed shows it only when
     * non-null.
     */
    private var interstitialAd: InterstitialAd? = null
    protected lateinit var profileImage: CircleImageView
    /**
     * Index into MyApplication.apiKeys. It only grows, during quota retries.
     */
    private var keyIndex = 0
    protected lateinit var channelBanner: ImageView
    protected lateinit var channelSubscribers: TextView
    protected lateinit var channelViews: TextView
    protected lateinit var channelVideos: TextView
    protected lateinit var lastVideoTitle: TextView
    protected lateinit var lastVideoTime: TextView

    /**
     * Orders swatches by ascending population, so the least common color comes first.
     */
    class SwatchPopulationComparator : Comparator<Swatch> {
        override fun compare(first: Swatch, second: Swatch): Int {
            return first.population.compareTo(second.population)
        }
    }

    /**
     * Only logs the ad's full-screen lifecycle events and changes no state.
     */
    class FullscreenAdCallback : FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() {
            Log.d(this::class.java.name, "Ad dismissed fullscreen content.")
        }

        override fun onAdShowedFullScreenContent() {
            Log.d(this::class.java.name, "Ad showed fullscreen content.")
        }

        override fun onAdImpression() {
            Log.d(this::class.java.name, "Ad recorded an impression.")
        }

        override fun onAdClicked() {
            Log.d(this::class.java.name, "Ad was clicked.")
        }

    }

    /**
     * MODULATE multiplies the arrow's pixels by the color, so the back arrow takes on the
     * toolbar's title color.
     */
    private fun tintBackIcon(color: Int) {
        val back = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material)
        back?.colorFilter =
            BlendModeColorFilterCompat.createBlendModeColorFilterCompat(color, BlendModeCompat.MODULATE)
        supportActionBar?.setHomeAsUpIndicator(back)
    }

    private fun extractPalette() {
        val drawable = profileImage.drawable as BitmapDrawable
        Palette.from(drawable.getBitmap()).generate { palette ->
            val swatches = palette!!.swatches.sortedWith(SwatchPopulationComparator())
            var cardSwatch: Swatch? = null
            var toolbarSwatch: Swatch? = null
            // With fewer than two swatches nothing is recolored and tintColor stays 0.
            if (swatches.size > 1) {
                cardSwatch = swatches[1]
                toolbarSwatch = swatches[0]
                if (toolbarSwatch != null) {
                    toolbar.setBackgroundColor(toolbarSwatch.rgb)
                    toolbar.setTitleTextColor(toolbarSwatch.titleTextColor)
                    tintBackIcon(toolbarSwatch.titleTextColor)
                    // Kept so onCreateOptionsMenu and onOptionsItemSelected can tint their icons
                    // with the same color later.
                    tintColor = toolbarSwatch.titleTextColor
                    val starFavoriteDrawable =
                        ResourcesCompat.getDrawable(resources, R.drawable.ic_star, null)
                    AppHelper.applyColorFilter(starFavoriteDrawable!!, tintColor)
                    val favoriteDrawable =
                        ResourcesCompat.getDrawable(resources, R.drawable.ic_star_full, null)
                    AppHelper.applyColorFilter(favoriteDrawable!!, tintColor)
                    val alertAddDrawable =
                        ResourcesCompat.getDrawable(resources, R.drawable.ic_bell_active, null)
                    AppHelper.applyColorFilter(alertAddDrawable!!, tintColor)
                    val alertDrawable =
                        ResourcesCompat.getDrawable(resources, R.drawable.ic_bell_off_white, null)
                    AppHelper.applyColorFilter(alertDrawable!!, tintColor)
                }

                if (cardSwatch != null) {
                    // The window must draw the system bar backgrounds for the statusBarColor below
                    // to take effect.
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                    window.statusBarColor = cardSwatch.rgb
                    cardChannel.setBackgroundColor(cardSwatch.rgb)
                    videoLayout.setCardBackgroundColor(cardSwatch.rgb)
                    adView.setBackgroundColor(cardSwatch.rgb)
                    // Recolors the card's views with the swatch's body text color;
                    // channelSubscribers then gets the same color set directly.
                    AppHelper.applyColorToViews(
                        cardChannel,
                        cardSwatch.bodyTextColor,
                        this
                    )
                    channelSubscribers.setTextColor(cardSwatch.bodyTextColor)
                }
            }
        }
    }

    private fun loadBannerAd() {
        // One request serves both the banner and the interstitial.
        val adRequest = AppHelper.buildAdRequestConfig(this)
        adView.loadAd(adRequest)
        loadInterstitialAd(adRequest)
    }

    private fun loadInterstitialAd(adRequest: AdRequest) {
        InterstitialAd.load(
            this,
            getString(R.string.interstitial_ad_unit_id),
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    Log.d(this::class.java.name, "Ad was loaded.")
                    // Stored for onBackPressed, which shows it on a later back press.
                    interstitialAd = ad
                    interstitialAd?.fullScreenContentCallback = FullscreenAdCallback()
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.d(this::class.java.name, adError.toString())
                    // Cleared so onBackPressed falls through to its no-ad branch.
                    interstitialAd = null
                }
            })
    }

    /**
     * Fetches the channel's statistics and its latest video in one pass, then refreshes the
     * screen. Both requests use the API key at keyIndex. On a 403 whose first error is
     * dailyLimitExceeded in usageLimits, keyIndex moves to the next key and the whole method runs
     * again. When the keys run out, the error is printed, the loading dialog closes and the UI is
     * not updated. Any other failure does the same.
     */
    open fun fetchChannelStatistics() {
        val channelRequest = youTubeClient?.channels()?.list("statistics")
        channelRequest?.id = channelId
        // MyApplication.apiKeys must be non-null here. keyIndex picks the key, so after two quota
        // retries the request uses the third key.
        channelRequest?.key = MyApplication.apiKeys!![keyIndex]

        try {
            val response = channelRequest?.execute()
            // Only the first returned item is read, since the request asks for a single channel
            // id. An unknown id returns none.
            val channelItem: Channel? = response?.items?.firstOrNull()
            if (channelItem != null) {
                channel.statistics = channelItem.statistics
            } else {
                channel.statistics = null
            }

            // Uses the same keyIndex. If this call throws GoogleJsonResponseException or
            // IOException, it is handled below like a failed channel request, and
            // updateStatisticsUi is not reached.
            latestPlaylistItem = AppHelper.findLatestVideo(channelId, this, keyIndex)
            updateStatisticsUi()
        } catch (e: GoogleJsonResponseException) {
            // With three keys: a quota error on key 0 sets keyIndex to 1 and retries, and the same
            // on key 1 moves to 2. If key 2 also fails, keyIndex becomes 3, which is not below 3,
            // so the dialog closes instead.
            if (e.statusCode == 403) {
                val reason = e.details.errors[0].reason
                val domain = e.details.errors[0].domain
                // The daily quota of this API key is used up, so retry with the next key
                if (reason == "dailyLimitExceeded" && domain == "usageLimits") {
                    // keyIndex is never reset, so later fetches in this activity start from the
                    // last key tried.
                    keyIndex++
                    if (keyIndex < MyApplication.apiKeys!!.size) {
                        fetchChannelStatistics()
                    } else {
                        progressDialog?.dismiss()
                        e.printStackTrace()
                    }
                } else {
                    progressDialog?.dismiss()
                    e.printStackTrace()
                }

            } else {
                progressDialog?.dismiss()
                e.printStackTrace()
            }
        } catch (e: IOException) {
            progressDialog?.dismiss()
            e.printStackTrace()
        }
    }

    open fun openVideo() {
        // The id comes from the stored latest playlist item, so it reflects whatever the last
        // successful fetch found.
        val videoID: String? = latestPlaylistItem?.snippet?.resourceId?.videoId
        val intentApp = Intent(
            Intent.ACTION_VIEW, Uri
                .parse("vnd.youtube:$videoID")
        )
        val intentBrowser = Intent(
            Intent.ACTION_VIEW, Uri
                .parse("http://www.youtube.com/watch?v=$videoID")
        )
        // Tries the app's vnd.youtube URI first and falls back to the web watch URL when no
        // activity handles it.
        try {
            startActivity(intentApp)
        } catch (e: ActivityNotFoundException) {
            startActivity(intentBrowser)
        }
    }

    override fun onBackPressed() {
        // The interstitial is shown on every other back press
        if (interstitialAd != null && !AdPreferences.shouldSkipAd() && (AdPreferences.getAdCounter() == 0 || AdPreferences.getAdCounter() % 2 == 0)) {
            interstitialAd?.show(this)
        } else {
            AdPreferences.setShowingAd(false)
        }
        // The counter grows on every back press, whether or not an ad was shown. Counter 0 shows,
        // 1 skips, 2 shows, provided an ad is loaded and not skipped.
        AdPreferences.setAdCounter(AdPreferences.getAdCounter() + 1)
        super.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.activity_channel, menu)
        // Item 0 is the favorite star and item 1 the alert bell. The bell's state is shown only
        // for favorites.
        if (FavoritesManager.isFavorite(channelId)) {
            if (menu != null) {
                menu.getItem(0)?.setIcon(R.drawable.ic_star_full)
            }
            // Tinting waits until extractPalette has picked a color; before that the icons keep
            // their default colors.
            if (tintColor != 0) {
                val favoriteDrawable =
                    ResourcesCompat.getDrawable(resources, R.drawable.ic_star_full, null)
                AppHelper.applyColorFilter(favoriteDrawable!!, tintColor)
            }
            if (FavoritesManager.isAlertEnabled(channelId)) {
                menu?.getItem(1)?.setIcon(R.drawable.ic_bell_active)
                if (tintColor != 0) {
                    val alertActiveDrawable =
                        ResourcesCompat.getDrawable(resources, R.drawable.ic_bell_active, null)
                    AppHelper.applyColorFilter(alertActiveDrawable!!, tintColor)
                }
            } else {
                menu?.getItem(1)?.setIcon(R.drawable.ic_bell_off_white)
                if (tintColor != 0) {
                    val alertDrawable =
                        ResourcesCompat.getDrawable(resources, R.drawable.ic_bell_off_white, null)
                    AppHelper.applyColorFilter(alertDrawable!!, tintColor)
                }
            }
        } else {
            // Alerts apply only to favorites, so the bell is disabled and hidden until the channel
            // is added.
            menu?.getItem(1)?.isEnabled = false
            menu?.getItem(1)?.isVisible = false
            menu?.getItem(0)?.setIcon(R.drawable.ic_star)
            if (tintColor != 0) {
                val starFavoriteDrawable =
                    ResourcesCompat.getDrawable(resources, R.drawable.ic_star, null)
                AppHelper.applyColorFilter(starFavoriteDrawable!!, tintColor)
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow goes through onBackPressed, so it also counts toward the
            // interstitial schedule.
            android.R.id.home -> onBackPressed()
            R.id.menu_favorite -> if (FavoritesManager.isFavorite(channelId)) {
                // A favorite that is also subscribed cannot be removed here; the dialog only
                // informs the user and its OK does nothing.
                if (!FavoritesManager.isSubscribed(channelId)) {
                    MaterialDialog.Builder(this).content(R.string.favorite_content)
                        .positiveText(android.R.string.ok)
                        .negativeText(android.R.string.cancel).onPositive { dialog, which ->
                            FavoritesManager.removeFavorite(channelId)
                            // Rebuilding the menu runs onCreateOptionsMenu again, which hides the
                            // bell now that the channel is no longer a favorite.
                            invalidateOptionsMenu()
                            item.setIcon(R.drawable.ic_star)
                            if (tintColor != 0) {
                                val starFavoriteDrawable = ResourcesCompat.getDrawable(
                                    resources,
                                    R.drawable.ic_star,
                                    null
                                )
                                AppHelper.applyColorFilter(starFavoriteDrawable!!, tintColor)
                            }
                            Toast.makeText(
                                this,
                                R.string.favorite_toast_remove,
                                Toast.LENGTH_LONG
                            ).show()
                        }
                        .show()
                } else {
                    MaterialDialog.Builder(this).content(R.string.favorite_subscribed)
                        .positiveText(android.R.string.ok)
                        .negativeText(android.R.string.cancel).onPositive { dialog, which ->
                        }.show()
                }
            } else {
                // Saves latestPlaylistItem as it stands, which is the initial empty item if no
                // fetch has completed, or null if none was found.
                FavoritesManager.addFavorite(
                    channelId,
                    channelName,
                    thumbnail,
                    latestPlaylistItem
                )
                // The rebuilt menu shows the bell item, since the channel is now a favorite.
                invalidateOptionsMenu()
                item.setIcon(R.drawable.ic_star_full)
                if (tintColor != 0) {
                    val favoriteDrawable =
                        ResourcesCompat.getDrawable(resources, R.drawable.ic_star_full, null)
                    AppHelper.applyColorFilter(favoriteDrawable!!, tintColor)
                }
                Toast.makeText(this, R.string.favorite_toast_adds, Toast.LENGTH_LONG).show()
            }

            // Turning alerts off asks for confirmation first; turning them on happens at once.
            R.id.menu_alert -> if (FavoritesManager.isAlertEnabled(channelId)) {
                MaterialDialog.Builder(this).content(R.string.alert_content)
                    .positiveText(android.R.string.ok)
                    .negativeText(android.R.string.cancel).onPositive { dialog, which ->
                        FavoritesManager.disableAlert(channelId)
                        item.setIcon(R.drawable.ic_bell_off_white)
                        if (tintColor != 0) {
                            val alertDrawable = ResourcesCompat.getDrawable(
                                resources,
                                R.drawable.ic_bell_off_white,
                                null
                            )
                            AppHelper.applyColorFilter(alertDrawable!!, tintColor)
                        }
                        Toast.makeText(this, R.string.alert_toast_remove, Toast.LENGTH_LONG).show()
                    }
                    .show()
            } else {
                FavoritesManager.enableAlert(channelId)
                item.setIcon(R.drawable.ic_bell_active)
                if (tintColor != 0) {
                    val alertActiveDrawable =
                        ResourcesCompat.getDrawable(resources, R.drawable.ic_bell_active, null)
                    AppHelper.applyColorFilter(alertActiveDrawable!!, tintColor)
                }
                Toast.makeText(this, R.string.alert_toast_adds, Toast.LENGTH_LONG).show()
            }
        }
        // Always returns the superclass result, even for the items handled above.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Order matters here. The toolbar title is set before it becomes the action bar, and the
     * YouTube client is built before fetchChannelStatistics uses it. Ads load even when offline.
     * The loading dialog is created only when online, and updateStatisticsUi or a failed fetch
     * dismisses it.
     */
    open fun setupViews() {
        toolbar.setTitle(channelName)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Allows vector drawables to be inflated from resources on older platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        // The client is built against MyApplication.rootUrl and AppHelper's request initializer;
        // fetchChannelStatistics only does work when this is non-null.
        youTubeClient = YouTube.Builder(
            AndroidHttp.newCompatibleTransport(),
            GsonFactory.getDefaultInstance(),
            AppHelper.createRequestInitializer(this)
        )
            .setApplicationName("new-video-notification")
            .setRootUrl(MyApplication.rootUrl)
            .build()
        // Ads start loading before the connectivity check, so they are requested even offline.
        loadBannerAd()
        if (AppHelper.isNetworkConnected(this)) {
            progressDialog = AppHelper.createLoadingDialog(this)
            // The palette can only be read once the thumbnail is in profileImage. On error nothing
            // happens, leaving default colors and tintColor at 0.
            Picasso.with(this).load(thumbnail).into(profileImage, object : Callback {
                override fun onSuccess() {
                    extractPalette()
                }

                override fun onError() {
                }
            })
            // ChannelActivity_ runs this off the main thread, and its result back on it.
            fetchChannelStatistics()
        } else {
            Toast.makeText(this, getString(R.string.error_internet), Toast.LENGTH_LONG).show()
        }
    }

    open fun updateStatisticsUi() {
        // The banner reuses the channel thumbnail URL, not a separate banner image.
        Picasso.with(this).load(thumbnail).into(channelBanner)
        val statistics = channel.statistics
        if (statistics != null) {
            // Each count is shown only when present and above zero. Otherwise its view keeps its
            // current text, so a hidden subscriber count leaves that field unchanged.
            if (statistics.subscriberCount != null && statistics.subscriberCount.toLong() > 0) {
                channelSubscribers.text =
                    AppHelper.formatCount(channel.statistics.subscriberCount.toLong())
            }
            if (statistics.videoCount != null && statistics.videoCount.toLong() > 0) {
                channelVideos.text =
                    AppHelper.formatCount(channel.statistics.videoCount.toLong())
            }
            if (statistics.viewCount != null && statistics.viewCount.toLong() > 0) {
                channelViews.text = AppHelper.formatCount(channel.statistics.viewCount.toLong())
            }
        } else {
            // With no statistics, as when the channel id matched nothing, all three counts read
            // "0".
            channelSubscribers.text = "0"
            channelVideos.text = "0"
            channelViews.text = "0"
        }
        // A null snippet covers both the empty initial item and a null result, and in either case
        // the whole latest-video card is hidden.
        if (latestPlaylistItem?.snippet != null) {
            val thumbnailURL = latestPlaylistItem?.snippet?.thumbnails?.medium?.url
            if (thumbnailURL != null) {
                Picasso.with(this).load(thumbnailURL).into(lastVideoImage)
            }
            lastVideoTitle.text = latestPlaylistItem?.snippet?.title
            val publishedAt = latestPlaylistItem?.snippet?.publishedAt
            if (publishedAt != null) {
                // publishedAt.getValue() gives epoch milliseconds, which formatTimeAgo compares
                // with the current time to produce the relative age.
                lastVideoTime.text = getString(R.string.last_video_date) + " " +
                        AppHelper.formatTimeAgo(publishedAt.getValue(), Date().time, this)
            }
        } else {
            videoLayout.visibility = View.GONE
        }
        // Closes the loading dialog that setupViews opened, ending the normal path.
        progressDialog?.dismiss()
    }
}
