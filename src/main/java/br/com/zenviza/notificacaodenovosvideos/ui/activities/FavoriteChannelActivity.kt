/*
 * Shows one YouTube channel's statistics and latest video, colors the screen from the channel's
 * profile image, and lets the user mark the channel as a favorite and turn its new-video alerts on
 * or off. setUp drives the flow: it builds the YouTube client and starts the ads. When the device
 * is online, it also loads the profile image, whose success triggers palette generation, and then
 * fetches the statistics. loadChannelStatistics stores the result in channel and hands off to
 * updateStatisticsUi, which fills the views and closes the loading dialog. themeColor, set by
 * applyPalette, is shared with the menu code, which tints icons only once it is non-zero. The
 * protected fields must be assigned before setUp runs.
 */
package br.com.zenviza.notificacaodenovosvideos.ui.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.PorterDuff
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
import androidx.palette.graphics.Palette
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
import com.google.api.services.youtube.model.ChannelListResponse
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import favorites.FavoritesManager
import java.io.IOException
import java.util.Date
import app.youtube.util.AdPreferences
import app.youtube.util.AppHelper

open class FavoriteChannelActivity : AppCompatActivity() {

	/**
	 * Text color of the toolbar swatch; 0 means no palette has been applied yet, and every tint
	 * call in the menu code is skipped in that case.
	 */
	private var themeColor = 0
	/**
	 * Only its statistics are filled in, by loadChannelStatistics; null statistics make
	 * updateStatisticsUi show zeros.
	 */
	private val channel: Channel = Channel()
	/**
	 * Null until the load callback delivers an ad, and set back to null when loading fails;
	 * onBackPressed shows it only when non-null.
	 */
	private var interstitialAd: InterstitialAd? = null
	/**
	 * Built in setUp; while null, loadChannelStatistics builds no request and the screen falls
	 * back to zero counts.
	 */
	private var youTubeService: YouTube? = null
	private var progressDialog: MaterialDialog? = null
	/**
	 * Position in MyApplication.apiKeys of the key for the next request. It only grows and is
	 * never reset here, so a later call starts from the key reached by earlier quota failures.
	 */
	private var apiKeyIndex = 0

	protected lateinit var card_channel: CardView
	protected lateinit var ad_view: AdView
	protected lateinit var profile_image: CircleImageView
	protected lateinit var channel_banner: ImageView
	protected lateinit var last_video_image: ImageView
	protected lateinit var channel_subscribers: TextView

	protected lateinit var channel_views: TextView
	protected lateinit var channel_videos: TextView
	protected lateinit var last_video_title: TextView
	protected lateinit var last_video_time: TextView
	protected lateinit var video_layout: CardView
	protected lateinit var toolbar: Toolbar

	/**
	 * Read by setUp, updateStatisticsUi and the menu handlers. last_video_date must parse as a
	 * Long, because it is passed with the current time in milliseconds to formatTimeAgo. An empty
	 * last_video_id means no latest video is shown.
	 */
	protected lateinit var id: String
	protected lateinit var name: String
	protected lateinit var thumb: String
	protected lateinit var last_video_id: String
	protected lateinit var last_video_date: String
	protected lateinit var last_video_img: String
	protected lateinit var last_video_tlt: String

	/**
	 * MULTIPLY scales each color channel of the arrow by the given color and keeps its shape and
	 * alpha, so a white arrow takes on that color.
	 */
	private fun tintBackIcon(color: Int) {
		val drawable = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material)
		drawable?.setColorFilter(color, PorterDuff.Mode.MULTIPLY)

		supportActionBar?.setHomeAsUpIndicator(drawable)
	}

	private fun generatePalette() {
		// Only called from Picasso's success callback, so an image is already in the view; the
		// cast requires that image to be a BitmapDrawable.
		val drawable = profile_image.drawable as BitmapDrawable
		// The palette is computed asynchronously and the lambda receives the result, so the colors
		// appear some time after the image does.
		Palette.Builder(drawable.bitmap).generate { palette -> applyPalette(this, palette) }
	}

	// Colors the screen with the two least populated swatches of the channel's profile image
	private fun applyPalette(activity: FavoriteChannelActivity, palette: Palette?) {
		// Sorted in ascending order of population. Example: populations 900, 40 and 120 sort to
		// 40, 120, 900, so the toolbar gets the 40 swatch and the card gets the 120 one. With
		// fewer than two swatches nothing is recolored and themeColor stays 0.
		val swatches = palette!!.swatches.sortedWith(compareBy { it.population })
		if (swatches.size > 1) {
			val cardSwatch: Palette.Swatch? = swatches[1]
			val toolbarSwatch: Palette.Swatch? = swatches[0]
			if (toolbarSwatch != null) {
				activity.toolbar.setBackgroundColor(toolbarSwatch.rgb)
				activity.toolbar.setTitleTextColor(toolbarSwatch.titleTextColor)
				activity.tintBackIcon(toolbarSwatch.titleTextColor)
				// Stored so onCreateOptionsMenu and the item handlers can tint icons that are
				// chosen later.
				activity.themeColor = toolbarSwatch.titleTextColor
				AppHelper.applyColorFilter(resources.getDrawable(R.drawable.ic_favorite_border_white_24dp), activity.themeColor)
				AppHelper.applyColorFilter(resources.getDrawable(R.drawable.ic_favorite_white_24dp), activity.themeColor)
				AppHelper.applyColorFilter(resources.getDrawable(R.drawable.ic_notifications_white_24dp), activity.themeColor)
				AppHelper.applyColorFilter(resources.getDrawable(R.drawable.ic_notifications_off_white_24dp), activity.themeColor)
			}
			if (cardSwatch != null) {
				activity.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
				activity.window.statusBarColor = cardSwatch.rgb
				activity.card_channel.setBackgroundColor(cardSwatch.rgb)
				activity.video_layout.setCardBackgroundColor(cardSwatch.rgb)
				activity.ad_view.setBackgroundColor(cardSwatch.rgb)
				AppHelper.applyColorToViews(activity.card_channel, cardSwatch.bodyTextColor, activity)
				activity.channel_subscribers.setTextColor(cardSwatch.bodyTextColor)
			}
		}
	}

	private fun loadBannerAd() {
		// One request object serves both the banner and the interstitial.
		val adRequest = AppHelper.buildAdRequestConfig(this)
		ad_view.loadAd(adRequest)
		loadInterstitialAd(adRequest)
	}

	private fun loadInterstitialAd(adRequest: AdRequest) {
		InterstitialAd.load(this, getString(R.string.interstitial_favorite_ad_unit_id), adRequest,
			object : InterstitialAdLoadCallback() {
				override fun onAdFailedToLoad(adError: LoadAdError) {
					Log.d(javaClass.name, adError.toString())
					interstitialAd = null
				}

				override fun onAdLoaded(ad: InterstitialAd) {
					Log.d(javaClass.name, "Ad was loaded.")
					interstitialAd = ad
					// These callbacks only log; interstitialAd keeps its reference after the ad is
					// dismissed.
					interstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
						override fun onAdClicked() {
							Log.d(javaClass.name, "Ad was clicked.")
						}

						override fun onAdDismissedFullScreenContent() {
							Log.d(javaClass.name, "Ad dismissed fullscreen content.")
						}

						override fun onAdImpression() {
							Log.d(javaClass.name, "Ad recorded an impression.")
						}

						override fun onAdShowedFullScreenContent() {
							Log.d(javaClass.name, "Ad showed fullscreen content.")
						}
					}
				}
			})
	}

	open fun updateStatisticsUi() {
		// The channel thumbnail fills the banner image as well as the profile picture.
		Picasso.with(this).load(thumb).into(channel_banner)
		with(channel.statistics) {
			if (this != null) {
				// A count is written only when it is present and above zero; otherwise the view
				// keeps the text it already had. Zeros are written only when statistics is null as
				// a whole.
				if (this.subscriberCount != null && this.subscriberCount.toLong() > 0) {
					channel_subscribers.text = AppHelper.formatCount(channel.statistics.subscriberCount.toLong())
				}
				if (this.videoCount != null && this.videoCount.toLong() > 0) {
					channel_videos.text = AppHelper.formatCount(channel.statistics.videoCount.toLong())
				}
				if (this.viewCount != null && this.viewCount.toLong() > 0) {
					channel_views.text = AppHelper.formatCount(channel.statistics.viewCount.toLong())
				}
			} else {
				channel_subscribers.text = "0"
				channel_videos.text = "0"
				channel_views.text = "0"
			}
		}

		// An empty id hides the whole video card, while an empty image URL only leaves the image
		// unloaded.
		if (last_video_id != "") {
			if (last_video_img != "") {
				Picasso.with(this).load(last_video_img).into(last_video_image)
			}
			last_video_title.text = last_video_tlt
			// toLong throws NumberFormatException if the stored date is not a whole number.
			last_video_time.text = "${getString(R.string.last_video_date)} ${AppHelper.formatTimeAgo(last_video_date.toLong(), Date().time, this)}"
		} else {
			video_layout.visibility = View.GONE
		}

		// On success the dialog is dismissed here; loadChannelStatistics dismisses it on failure.
		progressDialog?.dismiss()
	}

	open fun loadChannelStatistics() {

		// Requests only the statistics part of the channel resource. If youTubeService is null the
		// chain yields null, no request is made, and the null response below leads to zero counts.
		val channelsList: YouTube.Channels.List? = youTubeService?.channels()?.list("statistics")
		channelsList?.id = id
		channelsList?.key = MyApplication.apiKeys!!.get(apiKeyIndex)
		// execute blocks the calling thread until the response arrives or the call fails.
		try {
			@Suppress("BlockingMethodInNonBlockingContext")
			val response: ChannelListResponse? = channelsList?.execute()

			// Only the first item is used, since a single id is requested; an empty or missing
			// list clears statistics, so the UI shows zeros.
			response?.items?.firstOrNull()?.let { channelData ->
				channel.statistics = channelData.statistics
			} ?: run {
				channel.statistics = null
			}
			updateStatisticsUi()

		} catch (e1: GoogleJsonResponseException) {
			if (e1.statusCode == 403) {
				// Only the first error entry decides whether the key is switched.
				val reason = e1.details.errors[0].reason
				val domain = e1.details.errors[0].domain

				// Switch to the next API key when the daily quota of the current one is used up
				if (reason == "dailyLimitExceeded" && domain == "usageLimits") {
					// The retry recurses once per remaining key. With 3 keys, at most two extra
					// requests follow the first. Once the index reaches the end, the error is
					// printed and the loading dialog closes.
					apiKeyIndex++
					if (apiKeyIndex < MyApplication.apiKeys!!.size) {
						loadChannelStatistics()
					} else {
						progressDialog?.dismiss()
						e1.printStackTrace()
					}
				} else {
					progressDialog?.dismiss()
					e1.printStackTrace()
				}
			} else {
				progressDialog?.dismiss()
				e1.printStackTrace()
			}
		} catch (e: IOException) {
			// Network failures end loading without a retry and leave the views as they were.
			progressDialog?.dismiss()
			e.printStackTrace()
		}
	}

	override fun onBackPressed() {
		// The ad is shown only on even counter values. Example: a counter of 0 shows the ad and
		// becomes 1; the next press sees 1, shows nothing, clears the showing flag and sets the
		// counter to 2.
		if (interstitialAd != null
			&& !AdPreferences.shouldSkipAd()
			&& (AdPreferences.getAdCounter() == 0
					|| AdPreferences.getAdCounter() % 2 == 0)
		) {
			interstitialAd?.show(this)
		} else {
			AdPreferences.setShowingAd(false)
		}
		// The counter grows on every back press, whether or not an ad was shown.
		AdPreferences.setAdCounter(AdPreferences.getAdCounter() + 1)
		// Runs in every case, including right after show is called.
		super.onBackPressed()
	}

	override fun onCreateOptionsMenu(menu: Menu?): Boolean {
		menuInflater.inflate(R.menu.activity_channel, menu)
		// Items are addressed by position: 0 is the favorite toggle and 1 is the alert toggle. The
		// alert item is hidden and disabled unless the channel is a favorite.
		if (FavoritesManager.isFavorite(id)) {
			menu?.getItem(0)?.setIcon(R.drawable.ic_favorite_white_24dp)
			if (themeColor != 0) {
				AppHelper.applyColorFilter(resources.getDrawable(R.drawable.ic_favorite_white_24dp), themeColor)
			}

			if (FavoritesManager.isAlertEnabled(id)) {
				menu?.getItem(1)?.setIcon(R.drawable.ic_notifications_white_24dp)
				if (themeColor != 0) {
					AppHelper.applyColorFilter(resources.getDrawable(R.drawable.ic_notifications_white_24dp), themeColor)
				}
			} else {
				menu?.getItem(1)?.setIcon(R.drawable.ic_notifications_off_white_24dp)
				if (themeColor != 0) {
					AppHelper.applyColorFilter(resources.getDrawable(R.drawable.ic_notifications_off_white_24dp), themeColor)
				}
			}
		} else {
			menu?.getItem(1)?.isEnabled = false
			menu?.getItem(1)?.isVisible = false
			menu?.getItem(0)?.setIcon(R.drawable.ic_favorite_border_white_24dp)
			if (themeColor != 0) {
				AppHelper.applyColorFilter(resources.getDrawable(R.drawable.ic_favorite_border_white_24dp), themeColor)
			}
		}
		return super.onCreateOptionsMenu(menu)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		val itemId = item.itemId

		// The toolbar's up arrow goes through onBackPressed, so it counts toward the interstitial
		// counter just as the back key does.
		if (itemId == android.R.id.home) {
			onBackPressed()
		} else if (itemId == R.id.menu_favorite) {
			if (FavoritesManager.isFavorite(id)) {
				// Subscribed channels cannot be removed here; their dialog's positive action does
				// nothing.
				if (!FavoritesManager.isSubscribed(id)) {
					MaterialDialog.Builder(this)
						.content(R.string.favorite_content)
						.positiveText(android.R.string.yes)
						.negativeText(android.R.string.cancel)
						.onPositive { _, _ ->
							FavoritesManager.removeFavorite(id)
							// Rebuilding the menu runs onCreateOptionsMenu again, which hides the
							// alert item now that the channel is no longer a favorite.
							invalidateOptionsMenu()
							item.setIcon(R.drawable.ic_favorite_border_white_24dp)
							if (themeColor != 0) {
								AppHelper.applyColorFilter(resources.getDrawable(R.drawable.ic_favorite_border_white_24dp), themeColor)
							}
							Toast.makeText(this, R.string.favorite_toast_remove, Toast.LENGTH_LONG).show()
						}
						.show()
				} else {
					MaterialDialog.Builder(this)
						.content(R.string.favorite_subscribed)
						.positiveText(android.R.string.yes)
						.negativeText(android.R.string.cancel)
						.onPositive { _, _ ->
						}
						.show()
				}
			} else {
				// Adding needs no confirmation, and the current last-video values are stored with
				// the favorite; last_video_date must parse as a Long here too.
				FavoritesManager.addFavorite(
					id, name, thumb,
					last_video_date.toLong(), last_video_id, last_video_img, last_video_tlt
				)
				// Reveals the alert item, which onCreateOptionsMenu shows only for favorites.
				invalidateOptionsMenu()
				item.setIcon(R.drawable.ic_favorite_white_24dp)
				if (themeColor != 0) {
					AppHelper.applyColorFilter(resources.getDrawable(R.drawable.ic_favorite_white_24dp), themeColor)
				}
				Toast.makeText(this, R.string.favorite_toast_adds, Toast.LENGTH_LONG).show()
			}
		} else if (itemId == R.id.menu_alert) {
			// Turning alerts off asks for confirmation first, while turning them on is immediate.
			// No menu rebuild follows, since only this item's icon changes.
			if (FavoritesManager.isAlertEnabled(id)) {
				MaterialDialog.Builder(this)
					.content(R.string.alert_content)
					.positiveText(android.R.string.yes)
					.negativeText(android.R.string.cancel)
					.onPositive { _, _ ->
						FavoritesManager.disableAlert(id)
						item.setIcon(R.drawable.ic_notifications_off_white_24dp)
						if (themeColor != 0) {
							AppHelper.applyColorFilter(resources.getDrawable(R.drawable.ic_notifications_off_white_24dp), themeColor)
						}
						Toast.makeText(this, R.string.alert_toast_remove, Toast.LENGTH_LONG).show()
					}
					.show()
			} else {
				FavoritesManager.enableAlert(id)
				item.setIcon(R.drawable.ic_notifications_white_24dp)
				if (themeColor != 0) {
					AppHelper.applyColorFilter(resources.getDrawable(R.drawable.ic_notifications_white_24dp), themeColor)
				}
				Toast.makeText(this, R.string.alert_toast_adds, Toast.LENGTH_LONG).show()
			}
		}

		return super.onOptionsItemSelected(item)
	}

	open fun openYouTubeVideo() {
		// The vnd.youtube scheme targets an installed YouTube app; the web URL is the fallback
		// when no activity handles that scheme.
		val appIntent = Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:$last_video_id"))
		val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=$last_video_id"))
		try {
			startActivity(appIntent)
		} catch (ex: ActivityNotFoundException) {
			startActivity(browserIntent)
		}
	}

	open fun setUp() {
		toolbar.title = name
		// The title is set first, and supportActionBar exists only after this call, which the
		// up-button setup below needs.
		setSupportActionBar(toolbar)

		if (supportActionBar != null) {
			supportActionBar?.setDisplayHomeAsUpEnabled(true)
		}

		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

		// Must exist before loadChannelStatistics runs below, or no request is made.
		youTubeService = YouTube.Builder(
			AndroidHttp.newCompatibleTransport(),
			GsonFactory.getDefaultInstance(),
			AppHelper.createRequestInitializer(this))
			.setApplicationName("new-video-notification")
			.setRootUrl(MyApplication.rootUrl)
			.build()

		// Ads are requested whether or not the device is online.
		loadBannerAd()

		if (AppHelper.isNetworkConnected(this)) {
			// Created before loading so that updateStatisticsUi and the error paths can dismiss
			// it; when offline, no dialog is made and no statistics are fetched.
			progressDialog = AppHelper.createLoadingDialog(this)
			Picasso.with(this).load(thumb).into(profile_image, object : com.squareup.picasso.Callback {
				override fun onSuccess() {
					generatePalette()
				}

				override fun onError() {}
			})
			// Runs right away rather than after the image loads, so the counts and the palette
			// colors arrive independently.
			loadChannelStatistics()
		} else {
			Toast.makeText(this, getString(R.string.error_internet), Toast.LENGTH_LONG).show()
		}
	}

}
