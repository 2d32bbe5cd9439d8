/*
 * The concrete ChannelActivity. It reads the three extras that ChannelAdapter sends, binds every
 * view the base class uses, and sets the video card to openVideo. Only then does it call
 * setupViews, so all these fields must be assigned first. fetchChannelStatistics runs on a
 * background executor, and updateStatisticsUi is posted back to the main thread because it changes
 * views.
 */
package br.com.zenviza.notificacaodenovosvideos.ui.activities

import android.os.Bundle
import br.com.zenviza.notificacaodenovosvideos.R
import org.androidannotations.api.BackgroundExecutor
import org.androidannotations.api.UiThreadExecutor

/** A channel found by the search: its extras are channelId, channelName and thumbnail. */
class ChannelActivity_ : ChannelActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_channel)
        // Each !! throws a NullPointerException before any view is bound if the screen starts
        // without that extra.
        channelId = intent.getStringExtra("channelId")!!
        channelName = intent.getStringExtra("channelName")!!
        thumbnail = intent.getStringExtra("thumbnail")!!
        toolbar = findViewById(R.id.toolbar)
        cardChannel = findViewById(R.id.card_channel)
        adView = findViewById(R.id.ad_view)
        profileImage = findViewById(R.id.profile_image)
        channelBanner = findViewById(R.id.channel_banner)
        channelSubscribers = findViewById(R.id.channel_subscribers)
        channelViews = findViewById(R.id.channel_views)
        channelVideos = findViewById(R.id.channel_videos)
        videoLayout = findViewById(R.id.video_layout)
        lastVideoImage = findViewById(R.id.last_video_image)
        lastVideoTitle = findViewById(R.id.last_video_title)
        lastVideoTime = findViewById(R.id.last_video_time)
        videoLayout.setOnClickListener { openVideo() }
        setupViews()
    }

    override fun fetchChannelStatistics() = BackgroundExecutor.execute { super.fetchChannelStatistics() }

    /**
     * The empty id and zero delay just run the update on the main thread, with no grouping and no
     * wait.
     */
    override fun updateStatisticsUi() = UiThreadExecutor.runTask("", { super.updateStatisticsUi() }, 0L)
}
