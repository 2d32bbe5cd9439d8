package br.com.zenviza.notificacaodenovosvideos

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import br.com.zenviza.notificacaodenovosvideos.model.User
import br.com.zenviza.notificacaodenovosvideos.services.NotificationEventReceiver
import br.com.zenviza.notificacaodenovosvideos.services.NotificationIntentService
import br.com.zenviza.notificacaodenovosvideos.ui.activities.FavoriteChannelActivity_
import dao.ChannelDao
import favorites.FavoritesManager
import helpers.StartupHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NewVideoCheckTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Robolectric's shadow of this manager keeps every notification still posted, so a later
     * runCheck's list also holds the earlier ones.
     */
    private val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val vovo = "UCcozinhaDaVovo000000001"

    @Before
    fun setUp() = useStandIn()

    /** Hands a broadcast to the receiver and runs the service it starts; gives that service's action. */
    private fun receive(broadcast: Intent): String {
        // The receiver is called directly; under Robolectric the service it starts is only
        // recorded, so it is taken with nextStartedService and run by handleIntent on this thread.
        NotificationEventReceiver().onReceive(app, broadcast)
        val started = shadowOf(app).nextStartedService
        Robolectric.buildIntentService(NotificationIntentService::class.java, started).handleIntent()
        // The !! fails the test if the receiver started the service with no action.
        return started.action!!
    }

    /** One run of the scheduled check, from the alarm that the startup sets. */
    private fun runCheck(): List<Notification> {
        // The alarm comes from what StartupHelper.run schedules, and its saved intent must carry
        // ACTION_START before the notifications are read.
        StartupHelper.run()
        val alarm = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).nextScheduledAlarm!!
        assertEquals("ACTION_START", receive(shadowOf(alarm.operation).savedIntent))
        return shadowOf(notifications).allNotifications
    }

    @Test
    fun newVideosOfFavouritesWithTheirAlertOnAreNotifiedOnceEachAndMarkedSeen() {
        val ciencia = "UCcienciaTodoDia00000002"
        FavoritesManager.addFavorite(vovo, "Cozinha da Vovó", "thumb", 1763650800000L, "vovo-bolo-01", "img", "Bolo de fubá cremoso")
        // Added with no known video, this channel is notified too, with ciencia-buraco.
        FavoritesManager.addFavorite(ciencia, "Ciência Todo Dia", "thumb", null)
        // Keyed by title, so the set check below proves that each channel name appears.
        val shown = runCheck().associateBy { shadowOf(it).contentTitle.toString() }
        assertEquals(setOf("Cozinha da Vovó", "Ciência Todo Dia"), shown.keys)
        val notification = shown.getValue("Cozinha da Vovó")
        assertEquals("Pão de queijo mineiro", shadowOf(notification).contentText)
        assertEquals("vovo-pao-002", ChannelDao.getChannel(vovo)!!.last_video_id)
        // The cached uploads playlist is the channel id with its leading UC turned to UU.
        assertEquals("UUcozinhaDaVovo000000001", ChannelDao.getChannel(vovo)!!.playlist_uploads)

        // Each notification opens its own channel's favourite screen with its own new video.
        val opens = shadowOf(notification.contentIntent).savedIntent
        assertEquals(FavoriteChannelActivity_::class.java.name, opens.component!!.className)
        assertEquals("vovo-pao-002", opens.getStringExtra("last_video_id"))
        assertEquals(vovo, opens.getStringExtra("id"))
        val opensCiencia = shadowOf(shown.getValue("Ciência Todo Dia").contentIntent).savedIntent
        assertEquals("ciencia-buraco", opensCiencia.getStringExtra("last_video_id"))
        assertEquals(ciencia, opensCiencia.getStringExtra("id"))

        // The same videos are not notified again.
        assertEquals(2, runCheck().size)

        // The delete intent goes back through the receiver and must reach the service as
        // ACTION_DELETE, not as a check.
        assertEquals("ACTION_DELETE", receive(shadowOf(notification.deleteIntent).savedIntent))
    }

    @Test
    fun alertOffGivesNoNotificationButStillMarksTheVideoSeen() {
        // A favourite whose channel is gone is passed over; it comes first by title.
        FavoritesManager.addFavorite("UCcanalRemovido000000009", "Canal removido", "thumb", null)
        FavoritesManager.addFavorite(vovo, "Cozinha da Vovó", "thumb", null)
        FavoritesManager.disableAlert(vovo)
        // Neither favourite is notified: the removed channel is passed over and vovo has its alert
        // off.
        assertTrue(runCheck().isEmpty())
        // Alert off does not stop the check from storing vovo's newest video id.
        assertEquals("vovo-pao-002", ChannelDao.getChannel(vovo)!!.last_video_id)
    }

    @Test
    fun signedInUsersSubscriptionsBecomeSubscribedFavouritesAndAreNotified() {
        val user = User()
        user.email = "ana@example.com"
        user.key = "token-ana"
        user.save()
        val shown = runCheck()
        // Both subscribed channels are notified and stored with the subscribed flag.
        assertEquals(setOf("Ciência Todo Dia", "Música Ao Vivo"), shown.map { shadowOf(it).contentTitle.toString() }.toSet())
        assertTrue(FavoritesManager.isSubscribed("UCcienciaTodoDia00000002"))
        assertTrue(FavoritesManager.isSubscribed("UCmusicaAoVivo0000000003"))
    }
}
