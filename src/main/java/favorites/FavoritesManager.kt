/*
 * Reads and writes FavoriteChannel rows through ChannelDao, keyed by channel id. The three checks
 * return false when no row exists. Adding updates the stored row in place or creates a new one.
 * Removing a favourite or changing its alert does nothing for an unknown id.
 */
package favorites

import br.com.zenviza.notificacaodenovosvideos.model.FavoriteChannel
import com.google.api.services.youtube.model.PlaylistItem
import dao.ChannelDao

object FavoritesManager {

    fun isFavorite(id: String): Boolean = ChannelDao.getChannel(id) != null

    fun isAlertEnabled(id: String): Boolean = ChannelDao.getChannel(id)?.alert == true

    fun isSubscribed(id: String): Boolean = ChannelDao.getChannel(id)?.subscribed == true

    /** Stores the channel with its latest video, when one was found. */
    fun addFavorite(id: String, name: String, thumb: String, video: PlaylistItem?) {
        // With no video, every last-video field gets its empty value: date 0 and empty strings.
        // The favourite screen then hides its video card.
        val snippet = video?.snippet
        addFavorite(
            id, name, thumb,
            snippet?.publishedAt?.value ?: 0L,
            snippet?.resourceId?.videoId ?: "",
            snippet?.thumbnails?.medium?.url ?: "",
            snippet?.title ?: ""
        )
    }

    /** A new favourite starts with its alert on. */
    fun addFavorite(id: String, name: String, thumb: String, date: Long, videoId: String, img: String, title: String) {
        // Reusing the stored row keeps its alert and subscribed flags, so adding it again resets
        // neither. A new row takes the model defaults: alert on, subscribed off.
        val channel = ChannelDao.getChannel(id) ?: FavoriteChannel()
        channel.channelId = id
        channel.title = name
        channel.thumb = thumb
        channel.last_video_date = date
        channel.last_video_id = videoId
        channel.last_video_img = img
        channel.last_video_tlt = title
        channel.save()
    }

    fun removeFavorite(id: String) {
        ChannelDao.getChannel(id)?.delete()
    }

    fun enableAlert(id: String) = setAlert(id, true)

    fun disableAlert(id: String) = setAlert(id, false)

    private fun setAlert(id: String, alert: Boolean) {
        // An id with no stored row is skipped, so no row is created just to hold the flag.
        val channel = ChannelDao.getChannel(id) ?: return
        channel.alert = alert
        channel.save()
    }
}
