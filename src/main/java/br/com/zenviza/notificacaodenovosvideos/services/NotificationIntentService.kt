/*
 * Runs a background check for new videos when started with its start action, and only logs for its
 * delete action. onHandleIntent dispatches on the intent's action and releases the wakeful
 * broadcast lock in a finally block. The start path needs authorization, then lists the user's
 * subscriptions through the YouTube API and hands them to VideoNotifier. It then walks the stored
 * favorite channels by title, fetching each one's latest video, and when the stored last video id
 * differs it posts a notification (if alerts are on) and marks the video as seen.
 */
package br.com.zenviza.notificacaodenovosvideos.services

import android.app.IntentService
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.legacy.content.WakefulBroadcastReceiver
import br.com.zenviza.notificacaodenovosvideos.MyApplication
import br.com.zenviza.notificacaodenovosvideos.R
import br.com.zenviza.notificacaodenovosvideos.dao.VideoNotifier
import br.com.zenviza.notificacaodenovosvideos.model.FavoriteChannel
import br.com.zenviza.notificacaodenovosvideos.ui.activities.FavoriteChannelActivity_
import app.youtube.util.AppHelper
import dao.UserDao
import com.activeandroid.query.Select
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.api.client.http.HttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.youtube.YouTube
import java.io.IOException
import java.util.Date

open class NotificationIntentService : IntentService("NotificationIntentService") {

    /**
     * These strings are compared by value in onHandleIntent; the two factory methods set them on
     * explicit intents aimed at this class.
     */
    private val ACTION_START = "ACTION_START"
    private val ACTION_DELETE = "ACTION_DELETE"

    open fun createIntentDeleteNotification(context: Context?): Intent {
        val intent = Intent(context, NotificationIntentService::class.java)
        intent.action = ACTION_DELETE
        return intent
    }

    open fun createIntentStartNotificationService(context: Context?): Intent {
        val intent = Intent(context, NotificationIntentService::class.java)
        intent.action = ACTION_START
        return intent
    }

    /**
     * The two checks are independent, but an action equals at most one string, so at most one path
     * runs; a null intent or unknown action runs neither.
     */
    override fun onHandleIntent(intent: Intent?) {
        try {
            val action = intent?.action
            if (ACTION_START == action) processStartNotification()
            if (ACTION_DELETE == action) processDeleteNotification(intent)
        } finally {
            // Being in finally, the wake lock taken by WakefulBroadcastReceiver (if any) is
            // released even when processing throws.
            WakefulBroadcastReceiver.completeWakefulIntent(intent)
        }
    }

    private fun processDeleteNotification(intent: Intent?) {
        Log.d(
            NotificationIntentService::class.java.simpleName,
            "processDeleteNotification"
        )
        // Do something when the user dismiss the notification. :D
    }

    /**
     * The recursive retry passes false, so the search runs at most twice per call.
     */
    private fun searchNewSubscriptions(retryOn401: Boolean = true) {
        try {
            val transport: HttpTransport = AndroidHttp.newCompatibleTransport()
            val jsonFactory = GsonFactory.getDefaultInstance()
            val youtube = YouTube.Builder(transport, jsonFactory, AppHelper.createRequestInitializer(applicationContext))
                .setRootUrl(MyApplication.rootUrl)
                .setApplicationName("new-video-notification").build()
            val request = youtube.subscriptions().list("snippet")
            // The OAuth token is the stored user's key; with no stored user it is null.
            request?.oauthToken = UserDao.getUser()?.key
            // Only the first page, up to 50 subscriptions, is requested here.
            request?.maxResults = 50L
            request?.mine = true
            // The partial-response mask keeps each item down to its publish time, channel id,
            // title and default thumbnail.
            request?.fields =
                "items/snippet(publishedAt,resourceId/channelId,title,thumbnails/default),nextPageToken,prevPageToken"
            val response = request?.execute()
            val subscriptions = response?.items

            // A null response, a null items list and an empty list all take the clearing branch.
            if (subscriptions != null && subscriptions.size > 0) {
                VideoNotifier.showNewVideos(subscriptions, this)
            } else {
                VideoNotifier.clearNotifications()
            }
        } catch (e: GoogleJsonResponseException) {
            // On 401 the credential is reset and the whole search retried once; a second 401 is
            // only printed.
            if (e.statusCode == 401 && retryOn401) {
                AppHelper.refreshAccountToken(this)
                this.searchNewSubscriptions(false)
            } else {
                e.printStackTrace()
            }
        } catch (e: IOException) {
            // Other I/O errors are printed and the method returns normally, so
            // processStartNotification still goes on to the favorites loop.
            e.printStackTrace()
        }
    }

    private fun processStartNotification() {
        try {
            // When not authorized, the whole check is skipped without logging.
            if (AppHelper.isAuthorized(this)) {
                Log.d(
                    NotificationIntentService::class.java.simpleName,
                    "New Videos Notification Service Running"
                )
                searchNewSubscriptions()
                // All favorites are loaded, ordered by title, so notifications for one run are
                // posted in that order.
                val myFavorites = Select()
                    .from(FavoriteChannel::class.java)
                    .orderBy("title asc")
                    .execute<FavoriteChannel>()
                for (favorite in myFavorites) {
                    val video =
                        AppHelper.findLatestVideoWithRetry(favorite.channelId, this, 0)
                    Log.d(
                        NotificationIntentService::class.java.simpleName,
                        "VideoId: " + video?.snippet?.resourceId?.videoId
                    )
                    // A null result skips this favorite; otherwise the change test is a plain id
                    // comparison, so a stored "abc" against a fetched "abc" does nothing.
                    if (video != null && favorite.last_video_id != video.snippet.resourceId.videoId) {
                        // With alerts off no notification is posted, yet the video is still marked
                        // as seen below.
                        if (favorite.alert) {
                            val builder = NotificationCompat.Builder(this)
                            builder.setContentTitle(favorite.title)
                            builder.setAutoCancel(true)
                            builder.setColor(resources.getColor(R.color.primary_dark))
                            builder.setContentText(video.snippet.title)
                            builder.setSmallIcon(R.mipmap.ic_launcher)
                            builder.setVibrate(longArrayOf(500, 300))
                            builder.setLights(Color.RED, 3000, 3000)
                            builder.setDefaults(Notification.DEFAULT_VIBRATE or Notification.DEFAULT_LIGHTS)
                            // The publish date travels as the DateTime's millisecond value in
                            // string form, and the image uses the medium thumbnail.
                            val intent =
                                FavoriteChannelActivity_.intent(this)
                                    .extra("id", favorite.channelId)
                                    .extra("name", favorite.title)
                                    .extra("thumb", favorite.thumb)
                                    .extra("last_video_id", video.snippet.resourceId.videoId)
                                    .extra(
                                        "last_video_date",
                                        video.snippet.publishedAt.value.toString()
                                    )
                                    .extra(
                                        "last_video_img",
                                        video.snippet.thumbnails.medium.url
                                    )
                                    .extra("last_video_tlt", video.snippet.title)
                            // Seconds since epoch, used as the notification id
                            val notificationId =
                                (Date().time / 1000L).rem(Integer.MAX_VALUE).toInt()
                            // A request code per channel keeps each favorite's PendingIntent, and
                            // its extras, apart within one check.
                            val pendingIntent = PendingIntent.getActivity(
                                this,
                                favorite.channelId.hashCode(),
                                intent.get(),
                                PendingIntent.FLAG_UPDATE_CURRENT
                            )
                            builder.setContentIntent(pendingIntent)
                            // Dismissing the notification fires the delete intent built by
                            // NotificationEventReceiver.
                            builder.setDeleteIntent(
                                NotificationEventReceiver()
                                    .createDeleteIntent(this)
                            )
                            // For example, a clock at 1,700,000,000,000 ms gives 1,700,000,000,
                            // below Integer.MAX_VALUE, so the rem leaves it unchanged.
                            val notificationManager =
                                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                            // Tagging by channelId keeps ids from different channels apart even
                            // when notificationId repeats within a second.
                            notificationManager.notify(
                                favorite.channelId,
                                notificationId,
                                builder.build()
                            )
                        }
                        // Runs for every changed video, whether or not a notification was posted.
                        VideoNotifier.markVideoAsSeen(video)
                    }
                }
            }
        } catch (e: IOException) {
            // An IOException here ends the loop, so the remaining favorites wait for the next run;
            // subscription errors are caught inside searchNewSubscriptions.
            e.printStackTrace()
        }
    }
}
