/*
 * Gathers stateless helpers used across the app: relative-time and large-count formatting, view
 * and share intents, tinting of views and drawables, package and connectivity checks, and YouTube
 * Data API lookups. The API path runs through findLatestVideo or findLatestVideoWithRetry. Each
 * builds a YouTube client whose request initializer (createRequestInitializer, then
 * configureRequest) stamps every request with the package name, SHA-1 signing-certificate hashes
 * and 30-second timeouts. Both methods return the newest item in a channel's uploads playlist. On
 * a daily-quota 403 they call themselves again with the next index into MyApplication.apiKeys. The
 * shared state lives outside the class: MyApplication.rootUrl and apiKeys, plus the user and
 * channel records read and saved through UserDao and ChannelDao.
 */
package app.youtube.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.app.NotificationManagerCompat

import br.com.zenviza.notificacaodenovosvideos.MyApplication
import br.com.zenviza.notificacaodenovosvideos.R

import dao.ChannelDao
import dao.UserDao
import com.afollestad.materialdialogs.MaterialDialog

import com.applovin.mediation.AppLovinExtras
import com.applovin.mediation.ApplovinAdapter
import com.google.android.gms.ads.AdRequest
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.api.client.http.HttpRequest
import com.google.api.client.http.HttpRequestInitializer
import com.google.api.client.json.gson.GsonFactory
import com.google.api.client.util.ExponentialBackOff
import com.google.api.services.youtube.YouTube
import com.google.api.services.youtube.model.ChannelListResponse
import com.google.api.services.youtube.model.PlaylistItem

import java.io.IOException
import java.security.MessageDigest
import java.util.TreeMap
import java.util.concurrent.TimeUnit

/**
 * Has no instance members, so every helper is reached through the named companion, e.g.
 * AppHelper.formatCount(1500).
 */
class AppHelper {

    companion object HelperCompanion {

        /**
         * Builds a fresh ad request on each call and attaches AppLovin mediation extras that ask
         * that adapter's ads to play muted.
         */
        fun buildAdRequestConfig(context: Context): AdRequest {

            val bundle = AppLovinExtras.Builder().setMuteAudio(true).build()

            return AdRequest.Builder().addNetworkExtrasBundle(ApplovinAdapter::class.java,bundle).build()
        }

        /**
         * Picks the largest unit that fits the elapsed milliseconds and pairs the count with a
         * singular or plural string resource. The branches run from years down, so a unit is used
         * only once every larger unit is zero.
         */
        fun formatTimeAgo(pastTime: Long, now: Long, context: Context): String {
            val seconds = TimeUnit.MILLISECONDS.toSeconds(now - pastTime)
            val minutes = TimeUnit.MILLISECONDS.toMinutes(now - pastTime)
            val hours = TimeUnit.MILLISECONDS.toHours(now - pastTime)
            val days = TimeUnit.MILLISECONDS.toDays(now - pastTime)
            return when {
                days>=365-> {
                    (days/365).let {
                        "$it ${context.getString(if(it>1)R.string.years else R.string.year)}"
                    }
                }
                // Months are counted as 30 days. Anything from 31 to 59 days reads as 1 month, and
                // 364 days gives 12 months.
                days in 31..364-> {
                    (days/30).let {
                        "$it ${context.getString(if(it>1)R.string.months else R.string.month)}"
                    }
                }
                days in 1..30 -> {
                    val formatDays = context.getString(if (days > 1) R.string.days else R.string.day)
                    "$days $formatDays"
                }
                // This branch is reached only when days is 0, so hours is 0 to 23 here. Likewise,
                // the minutes branch is reached only under one hour.
                hours in 1..23 -> {
                    val formatHours = context.getString(if (hours > 1) R.string.hours else R.string.hour)
                    "$hours $formatHours"
                }
                minutes in 1..59 -> {
                    val formatMinutes = context.getString(if (minutes > 1) R.string.minutes else R.string.minute)
                    "$minutes $formatMinutes"
                }
                else -> {
                    // This covers anything under a minute, and also a pastTime later than now,
                    // which makes seconds negative. Only the plural resource is used, so 1 second
                    // reads with the plural string.
                    val formatSeconds =  context.getString(R.string.seconds)
                    "$seconds $formatSeconds"
                }
            }
        }

        /**
         * Shortens a count to at most three significant digits plus a suffix and keeps one decimal
         * only below 10 units. For example, 1500 gives 1.5k, 1000 gives 1k, 9999 gives 9.9k and
         * 123456 gives 123k.
         */
        fun formatCount(count: Long): String {
            // Each suffix is keyed by its threshold, so floorEntry finds the largest threshold
            // that does not exceed the count.
            val map = TreeMap<Long, String>()
            map[1000L] = "k"
            map[1000000L] = "M"
            map[1000000000L] = "B"
            map[1000000000000L] = "T"
            map[1000000000000000L] = "P"
            map[1000000000000000000L] = "E"

            // Negating Long.MIN_VALUE overflows back to itself, so the value is moved up by one
            // before the negative branch flips the sign.
            if (count == java.lang.Long.MIN_VALUE) return formatCount(java.lang.Long.MIN_VALUE + 1)
            if (count < 0) return "-" + formatCount(-count)
            if (count < 1000) return java.lang.Long.toString(count) //deal with easy case

            val e = map.floorEntry(count)
            val divideBy = e.key
            val suffix = e.value

            // Dividing by a tenth of the threshold keeps one extra digit. For 1500 that is 1500 /
            // 100 = 15, meaning 1.5 units.
            val truncated = count / (divideBy / 10) //the number part of the output times 10
            // A decimal is shown only while the value is under 10 units and its tenths digit is
            // non-zero. A truncated value of 15 prints 1.5, 10 prints 1, and 150 (from 15000)
            // prints 15.
            val hasDecimal = truncated < 100 && (truncated / 10.0) != (truncated / 10).toDouble()
            return if (hasDecimal)
                (truncated / 10.0).toString() + suffix
            else
                (truncated / 10).toString() + suffix
        }

        /**
         * Requests an OAuth2 access token for the stored user's account, with profile and
         * read-only YouTube scopes, and writes it to the user's key field. Getting the token is a
         * blocking call that may throw, so this must run off the main thread. If UserDao returns
         * null, the ?. calls skip both the assignment and the save.
         */
        @Throws(IOException::class)
        fun refreshAccountToken(context: Context) {
            val accountProvider = UserDao.getUser()
            val scopes = listOf("profile", "https://www.googleapis.com/auth/youtube.readonly")
            val credential = GoogleAccountCredential.usingOAuth2(context, scopes)
            credential.setSelectedAccountName(accountProvider?.email)
            credential.setBackOff(ExponentialBackOff())
            accountProvider?.key = credential.token.toString()
            accountProvider?.save()
        }

        /**
         * Hands the URL to whichever app handles ACTION_VIEW for it. No new-task flag is set, so
         * the context passed is expected to be an Activity.
         */
        fun openUrl(url: String, context: Context) {
            val browserIntent =
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
            context.startActivity(browserIntent)
        }

        /**
         * Opens the system share chooser, titled by the share_result string, with the URL as the
         * plain-text body and the app name as the subject.
         */
        fun shareUrl(url: String, context: Context) {
            print(url)
            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name))
                putExtra(Intent.EXTRA_TEXT, url)
            }
            context.startActivity(
                Intent.createChooser(
                    sendIntent,
                    context.getString(R.string.share_result)
                )
            )
        }


        /**
         * MULTIPLY scales each channel of the drawable by the given color, so white areas take on
         * the color and darker areas stay dark.
         */
        fun applyColorFilter(drawable: Drawable,color: Int){
            val filter = PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY)
            drawable.colorFilter = filter
        }

        /**
         * Returns the installed package's versionName, or an empty string when the package lookup
         * throws NameNotFoundException.
         */
        fun getVersionName(context: Context): String {
            try {
                return context.packageManager.getPackageInfo(context.packageName, 0).versionName

            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
            return ""
        }

        /** The new-video check runs only while the app may post notifications. */
        fun isAuthorized(context: Context): Boolean {
            return NotificationManagerCompat.from(context).areNotificationsEnabled()
        }

        /**
         * Returns true only when an active network exists and reports itself connected. With no
         * active network, the null-safe comparison yields false.
         */
        fun isNetworkConnected(context: Context): Boolean {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork: NetworkInfo? = connectivityManager.activeNetworkInfo
            return activeNetwork?.isConnected == true
        }

        /**
         * Runs for every request the YouTube client builds. The package name and certificate
         * hashes let the API match requests against a key restricted to Android apps, and the
         * connect and read timeouts are both set to 30 seconds.
         */
        private fun configureRequest(context: Context, request: HttpRequest) {
            val timeoutMilliseconds = 30000
            val headers = request.headers
            headers["X-Android-Package"] = context.packageName
            headers["X-Android-Cert"] = getSigningCertHashes(context)
            request.setConnectTimeout(timeoutMilliseconds)
            request.setReadTimeout(timeoutMilliseconds)
        }

        /**
         * Wraps configureRequest so the client applies it to every request it creates. The
         * captured context is reused for all of those later requests.
         */
        fun createRequestInitializer(context: Context): HttpRequestInitializer {
            return HttpRequestInitializer { request ->
                configureRequest(context, request)
            }
        }

        /**
         * Collects an uppercase hex SHA-1 of each signing certificate, 40 characters per
         * certificate. Any exception, such as a failed package lookup, yields an empty list
         * instead of breaking the request.
         */
        private fun getSigningCertHashes(context: Context): List<String> {
            return try {
                val packageName = context.packageName
                val signingCertHashes: MutableList<String> = ArrayList()
                // From API 28, GET_SIGNING_CERTIFICATES is used; older versions fall back to
                // GET_SIGNATURES in the else branch.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val packageInfo =
                        context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                    val signingInfo = packageInfo.signingInfo
                    // With several signers, the current signer set is hashed. With a single
                    // signer, the rotation history is hashed, which can include older certificates
                    // as well as the current one.
                    if (signingInfo.hasMultipleSigners()) {
                        for (signature in signingInfo.apkContentsSigners) {
                            // In the standard Java providers, "SHA" names SHA-1, which produces a
                            // 20-byte digest.
                            val digest: MessageDigest = MessageDigest.getInstance("SHA")
                            digest.update(signature.toByteArray())
                            val hashCode = digest.digest()
                            signingCertHashes.add(toHex(hashCode))
                        }
                    } else {
                        for (signature in signingInfo.signingCertificateHistory) {
                            val digest: MessageDigest = MessageDigest.getInstance("SHA")
                            digest.update(signature.toByteArray())
                            val hashCode = digest.digest()
                            signingCertHashes.add(toHex(hashCode))
                        }
                    }
                } else {
                    val packageInfo =
                        context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
                    for (signature in packageInfo.signatures) {
                        val digest: MessageDigest = MessageDigest.getInstance("SHA")
                        digest.update(signature.toByteArray())
                        val hashCode = digest.digest()
                        signingCertHashes.add(toHex(hashCode))
                    }
                }
                signingCertHashes
            } catch (e: java.lang.Exception) {
                emptyList()
            }
        }

        /**
         * Writes each byte as two uppercase hex digits, high nibble first, into a char array twice
         * the byte count.
         */
        private fun toHex(byteArray: ByteArray): String {
            val result = CharArray(byteArray.size * 2)
            var index: Int
            var byte: Int
            for (i in byteArray.indices) {
                // Masking with 0xFF maps the signed byte into 0..255. For example, -1 becomes 255
                // and prints FF instead of indexing with a negative number.
                index = 0xFF and byteArray[i].toInt()
                byte = i * 2
                result[byte] = "0123456789ABCDEF"[index.ushr(4)]
                result[byte + 1] = "0123456789ABCDEF"[index and 0x0F]
            }
            return String(result)
        }

        /**
         * Finds the most recently published item in a channel's uploads playlist. It uses the
         * playlist id cached on the ChannelDao record and resolves it with one channels.list call
         * only when that id is missing. The playlist etag, and any newly resolved id, are saved
         * back to the channel. Returns null when the playlist has no items, on an I/O error, or on
         * any 403 other than the daily-quota case.
         */
        fun findLatestVideoWithRetry(uid: String, context: Context, keyIndex: Int): PlaylistItem? {
            val channelListResponse: ChannelListResponse?
            var result: PlaylistItem? = null
            try {
                val channel = ChannelDao.getChannel(uid)
                val youtube = YouTube.Builder(
                    AndroidHttp.newCompatibleTransport(),
                    GsonFactory.getDefaultInstance(),
                    createRequestInitializer(context)
                )
                    .setApplicationName("new-video-notification")
                    .setRootUrl(MyApplication.rootUrl)
                    .build()

                // Caching the uploads playlist id saves a channels.list request on later calls for
                // the same channel. If the channel lookup returns no items, the id stays null.
                if (channel.playlist_uploads==null) {
                    val request = youtube.channels().list("contentDetails")
                    request?.setId(uid)
                    request?.setKey(MyApplication.apiKeys!![keyIndex])
                    channelListResponse = request?.execute()

                    channel.playlist_uploads =
                        channelListResponse?.items?.firstOrNull()?.contentDetails?.relatedPlaylists?.uploads
                }

                val request = youtube.playlistItems().list("snippet")
                request?.setPlaylistId(channel.playlist_uploads)
                request?.setKey(MyApplication.apiKeys!![keyIndex])
                // The field mask trims the response to the etag and the snippet fields read later,
                // such as publishedAt. Only the first 50 playlist items are fetched and compared.
                request?.setFields("etag,items/snippet(channelId,resourceId/videoId,publishedAt,thumbnails/medium,title)")
                request?.setMaxResults(50L)

                val playlistItemListResponse = request.execute()

                // This save also stores any playlist id resolved above. It happens before the
                // items are inspected, so it is stored even when the playlist is empty.
                channel.etag_playlist = playlistItemListResponse.etag
                channel.save()

                if (!playlistItemListResponse.items.isNullOrEmpty()) {
                    var latest: PlaylistItem = playlistItemListResponse.items[0]
                    // A linear scan for the greatest publishedAt. The strict less-than keeps the
                    // earlier item when two timestamps tie.
                    for (item in playlistItemListResponse.items) {
                        if (latest.snippet.publishedAt.value < item.snippet.publishedAt.value) {
                            latest = item
                        }
                    }
                    result = latest
                }

            } catch (e: GoogleJsonResponseException) {
                // Only a 403 whose first error has reason dailyLimitExceeded in domain usageLimits
                // moves on to the next API key. The recursion stops when the index reaches the end
                // of apiKeys, so starting at 0 with three keys there are at most three attempts.
                if (e.statusCode == 403) {
                    val reason = e.details.errors[0].reason
                    val domain = e.details.errors[0].domain
                    if (reason.equals("dailyLimitExceeded") &&
                        domain.equals("usageLimits")
                    ) {
                        val nextKeyIndex = keyIndex + 1
                        if (nextKeyIndex < MyApplication.apiKeys!!.size) {
                            result = findLatestVideoWithRetry(uid, context, nextKeyIndex)
                        }
                    }
                }
            } catch (e: IOException) {
                // a failed request leaves the result empty
            }

            return result
        }

        /**
         * Runs the same newest-upload search as findLatestVideoWithRetry with three differences:
         * it always resolves the uploads playlist through channels.list, it requests full snippets
         * without a field mask, and it neither reads nor saves a ChannelDao record.
         */
        fun findLatestVideo(uid: String, context: Context, keyIndex: Int): PlaylistItem? {
            var result: PlaylistItem? = null

            try {

                val youtube = YouTube.Builder(
                    AndroidHttp.newCompatibleTransport(),
                    GsonFactory.getDefaultInstance(),
                    createRequestInitializer(context)
                )
                    .setApplicationName("new-video-notification")
                    .setRootUrl(MyApplication.rootUrl)
                    .build()

                val channelListResponse: ChannelListResponse?
                val channelListRequest = youtube.channels().list("contentDetails")
                channelListRequest?.setId(uid)
                channelListRequest?.setKey(MyApplication.apiKeys!![keyIndex])
                channelListResponse = channelListRequest?.execute()
                // If the channel lookup returns no items, uploadPlaylistId is null.
                val uploadPlaylistId =
                    channelListResponse?.items?.firstOrNull()?.contentDetails?.relatedPlaylists?.uploads

                val playlistItemRequest = youtube.playlistItems().list("snippet")
                playlistItemRequest?.setPlaylistId(uploadPlaylistId)
                playlistItemRequest?.setMaxResults(50L)
                playlistItemRequest?.setKey(MyApplication.apiKeys!![keyIndex])
                val playlistItemListResponse = playlistItemRequest?.execute()

                if (!playlistItemListResponse?.items.isNullOrEmpty()) {
                    var latest = playlistItemListResponse!!.items[0]
                    for (item in playlistItemListResponse.items) {
                        print("Id: " + item.id)
                        if (latest.snippet.publishedAt.value < item.snippet.publishedAt.value) {
                            latest = item
                        }
                    }
                    result = latest
                }

            } catch (e: GoogleJsonResponseException) {
                // Applies the same quota fallback as above: each daily-limit 403 retries with
                // keyIndex + 1 until the keys run out, and any other error returns null.
                if (e.statusCode == 403) {
                    val reason = e.details.errors[0].reason
                    val domain = e.details.errors[0].domain
                    if (reason.equals("dailyLimitExceeded") &&
                        domain.equals("usageLimits")
                    ) {
                        val nextKeyIndex = keyIndex + 1
                        if (nextKeyIndex < MyApplication.apiKeys!!.size) {
                            result = findLatestVideo(uid, context, nextKeyIndex)
                        }
                    }
                }
            } catch (e: IOException) {
                // a failed request leaves the result empty
            }

            return result
        }

        /**
         * Shows and returns an indeterminate progress dialog. It cannot be cancelled by back or
         * outside taps, so the caller must dismiss it.
         */
        fun createLoadingDialog(context: Context): MaterialDialog {
            return MaterialDialog.Builder(context)
                .content(R.string.dialog_loading)
                .progress(true, 0)
                .cancelable(false).show()
        }
        /**
         * Recolors a view tree recursively. Text views get the color as their text color, while
         * LinearLayout, ScrollView and CardView pass it on to their children. Any other view type
         * is left unchanged, and its children are not visited.
         */
        fun applyColorToViews(v: View, color: Int,context: Context) {
            // This check comes first, so buttons and edit fields, which subclass TextView, have
            // their text recolored.
            if (v is TextView) {
                v.setTextColor(color)
            } else if (v is LinearLayout) {
                // A LinearLayout whose height equals 1dp in pixels gets the color as its
                // background, which singles out thin divider-like lines. With density 2.75, 1 *
                // 2.75 + 0.5 = 3.25 truncates to 3 px. The height is read as laid out, so before
                // layout it is 0 and never matches.
                val scale = context.resources.displayMetrics.density
                val width = v.height
                val dpWidthInPx = (1 * scale + 0.5f).toInt()
                if (width == dpWidthInPx) {
                    v.setBackgroundColor(color)
                }
                for (i in 0 until v.childCount) {
                    val child = v.getChildAt(i)
                    applyColorToViews(child, color,context)
                }
            } else if (v is ScrollView) {
                for (i in 0 until v.childCount) {
                    val child = v.getChildAt(i)
                    applyColorToViews(child, color,context)
                }
            } else if (v is CardView) {
                for (i in 0 until v.childCount) {
                    val child = v.getChildAt(i)
                    applyColorToViews(child, color,context)
                }
            }
        }
    }

}
