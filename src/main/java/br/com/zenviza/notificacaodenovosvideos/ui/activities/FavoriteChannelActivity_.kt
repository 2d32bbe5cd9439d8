/*
 * The concrete FavoriteChannelActivity for a stored favourite. It reads seven string extras, binds
 * the views of the shared channel layout, and sets the last-video card to openYouTubeVideo. It
 * calls setUp only after every field is assigned. Statistics load on a background executor, and
 * the UI update is posted to the main thread. IntentBuilder_ and intent give callers such as
 * FavoritesFragment a builder aimed at this class; they add the extras and call get().
 */
package br.com.zenviza.notificacaodenovosvideos.ui.activities

import android.content.Context
import android.os.Bundle
import br.com.zenviza.notificacaodenovosvideos.R
import org.androidannotations.api.BackgroundExecutor
import org.androidannotations.api.UiThreadExecutor
import org.androidannotations.api.builder.IntentBuilder

/** A stored favourite: its extras are the channel and the last video the user was told about. */
class FavoriteChannelActivity_ : FavoriteChannelActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_channel)
        // Every extra is required, and a missing key throws on its !!. So callers with no stored
        // video pass empty strings and "0" instead of leaving keys out.
        id = intent.getStringExtra("id")!!
        name = intent.getStringExtra("name")!!
        thumb = intent.getStringExtra("thumb")!!
        last_video_id = intent.getStringExtra("last_video_id")!!
        // The date comes in as text: FavoriteChannel's Long after toString. A favourite with no
        // known video sends "0".
        last_video_date = intent.getStringExtra("last_video_date")!!
        last_video_img = intent.getStringExtra("last_video_img")!!
        last_video_tlt = intent.getStringExtra("last_video_tlt")!!
        toolbar = findViewById(R.id.toolbar)
        card_channel = findViewById(R.id.card_channel)
        ad_view = findViewById(R.id.ad_view)
        profile_image = findViewById(R.id.profile_image)
        channel_banner = findViewById(R.id.channel_banner)
        channel_subscribers = findViewById(R.id.channel_subscribers)
        channel_views = findViewById(R.id.channel_views)
        channel_videos = findViewById(R.id.channel_videos)
        video_layout = findViewById(R.id.video_layout)
        last_video_image = findViewById(R.id.last_video_image)
        last_video_title = findViewById(R.id.last_video_title)
        last_video_time = findViewById(R.id.last_video_time)
        video_layout.setOnClickListener { openYouTubeVideo() }
        setUp()
    }

    override fun loadChannelStatistics() = BackgroundExecutor.execute { super.loadChannelStatistics() }

    override fun updateStatisticsUi() = UiThreadExecutor.runTask("", { super.updateStatisticsUi() }, 0L)

    class IntentBuilder_(context: Context) : IntentBuilder<IntentBuilder_>(context, FavoriteChannelActivity_::class.java)

    companion object {
        fun intent(context: Context) = IntentBuilder_(context)
    }
}
