package dao

import br.com.zenviza.notificacaodenovosvideos.model.FavoriteChannel
import com.activeandroid.query.Select

object ChannelDao {
    /** The stored favourite with this channel id, or null. */
    fun getChannel(uid: String) =
        Select().from(FavoriteChannel::class.java).where("channelId = ?", uid).executeSingle<FavoriteChannel>()
}
