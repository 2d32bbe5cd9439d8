package br.com.zenviza.notificacaodenovosvideos.dao

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import br.com.zenviza.notificacaodenovosvideos.MyApplication
import br.com.zenviza.notificacaodenovosvideos.model.FavoriteChannel
import com.google.api.services.youtube.model.PlaylistItem
import com.google.api.services.youtube.model.Subscription
import dao.ChannelDao

object VideoNotifier {

    /**
     * Stores each subscribed channel as a favourite marked subscribed, so the favourites pass that
     * follows notifies its new videos.
     */
    fun showNewVideos(subscriptions: List<Subscription>, context: Context) {
        for (subscription in subscriptions) {
            val snippet = subscription.snippet
            val channelId = snippet.resourceId.channelId
            val channel = ChannelDao.getChannel(channelId) ?: FavoriteChannel()
            channel.channelId = channelId
            channel.title = snippet.title
            channel.thumb = snippet.thumbnails?.default?.url
            channel.subscribed = true
            channel.save()
        }
    }

    fun clearNotifications() {
        NotificationManagerCompat.from(MyApplication.context).cancelAll()
    }

    /** Stores the video as its channel's last video, so it is not notified again. */
    fun markVideoAsSeen(video: PlaylistItem) {
        val snippet = video.snippet
        val channel = ChannelDao.getChannel(snippet.channelId) ?: return
        channel.last_video_id = snippet.resourceId.videoId
        channel.last_video_date = snippet.publishedAt.value
        channel.last_video_img = snippet.thumbnails?.medium?.url ?: ""
        channel.last_video_tlt = snippet.title
        channel.save()
    }
}
