package br.com.zenviza.notificacaodenovosvideos.model

import com.activeandroid.Model

/** A favourite channel and the last video of it that the user was told about. */
class FavoriteChannel : Model() {
    var channelId: String = ""
    var title: String? = null
    var thumb: String? = null
    var last_video_id: String = ""
    /** Epoch milliseconds; 0 when no video is known. */
    var last_video_date: Long = 0
    var last_video_img: String = ""
    var last_video_tlt: String = ""
    var alert: Boolean = true
    var subscribed: Boolean = false
    var playlist_uploads: String? = null
    var etag_playlist: String? = null
}
