package br.com.zenviza.notificacaodenovosvideos

import app.youtube.util.AppHelper
import dao.ChannelDao
import favorites.FavoritesManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val vovo = "UCcozinhaDaVovo000000001"

    @Before
    fun setUp() = useStandIn()

    @Test
    fun formatCountKeepsOneDecimalBelowTenUnits() {
        // One decimal only below ten of a unit, cut and not rounded: 9999 gives 9.9k rather than
        // 10k, 10500 gives 10k, and 999999 stays 999k. Negatives keep their sign. Both Long ends,
        // about 9.22 × 10^18, give 9.2E, and Long.MIN_VALUE must work even though its magnitude
        // has no positive Long.
        val expected = mapOf(
            0L to "0", 999L to "999", 1000L to "1k", 1500L to "1.5k", 9999L to "9.9k", 10500L to "10k",
            123456L to "123k", 999999L to "999k", 1000000L to "1M", 2500000000L to "2.5B",
            -1500L to "-1.5k", Long.MIN_VALUE to "-9.2E", Long.MAX_VALUE to "9.2E"
        )
        // The count is the assertion message, so a failure names its input.
        for ((count, text) in expected) assertEquals("$count", text, AppHelper.formatCount(count))
    }

    @Test
    fun formatTimeAgoPicksTheLargestWholeUnit() {
        // Measures from time 0 to the amount in milliseconds, so the gap is the amount itself.
        fun ago(amount: Long, unit: TimeUnit) = AppHelper.formatTimeAgo(0, unit.toMillis(amount), app)
        assertEquals("59 segundos", ago(59, TimeUnit.SECONDS))
        // Each unit starts at its first whole value: 60 seconds gives one minute, 60 minutes one
        // hour and 24 hours one day; a value of one takes the singular word.
        assertEquals("1 minuto", ago(60, TimeUnit.SECONDS))
        assertEquals("59 minutos", ago(59, TimeUnit.MINUTES))
        assertEquals("1 hora", ago(60, TimeUnit.MINUTES))
        assertEquals("23 horas", ago(23, TimeUnit.HOURS))
        assertEquals("1 dia", ago(24, TimeUnit.HOURS))
        assertEquals("30 dias", ago(30, TimeUnit.DAYS))
        // Months start after 30 days, with 31 days giving one month; 364 days still give 12
        // months, and 365 days make a year.
        assertEquals("1 mês", ago(31, TimeUnit.DAYS))
        assertEquals("12 meses", ago(364, TimeUnit.DAYS))
        assertEquals("1 ano", ago(365, TimeUnit.DAYS))
        assertEquals("2 anos", ago(730, TimeUnit.DAYS))
    }

    @Test
    fun latestVideoIsTheNewestAndTheRetryCachesTheUploadsPlaylist() {
        assertEquals("vovo-pao-002", AppHelper.findLatestVideo(vovo, app, 0)!!.snippet.resourceId.videoId)
        assertNull(AppHelper.findLatestVideo("UCcozinhaRapida000000004", app, 0))

        // With vovo stored as a favourite, the retry path also saves the uploads playlist id and
        // its etag on that channel's row.
        FavoritesManager.addFavorite(vovo, "Cozinha da Vovó", "thumb", null)
        assertEquals("vovo-pao-002", AppHelper.findLatestVideoWithRetry(vovo, app, 0)!!.snippet.resourceId.videoId)
        val stored = ChannelDao.getChannel(vovo)!!
        assertEquals("UUcozinhaDaVovo000000001", stored.playlist_uploads)
        assertNotNull(stored.etag_playlist)
    }

    @Test
    fun quotaRolloverEndsWithTheLastKey() {
        // Every key left is over quota in the stand-in: no video, and no key past the end is tried.
        MyApplication.apiKeys = arrayOf("API_KEY_1")
        FavoritesManager.addFavorite(vovo, "Cozinha da Vovó", "thumb", null)
        assertNull(AppHelper.findLatestVideo(vovo, app, 0))
        assertNull(AppHelper.findLatestVideoWithRetry(vovo, app, 0))
    }

    @Test
    fun aNewFavouriteHasItsAlertOnAndNoVideoUntilOneIsKnown() {
        // An unknown channel is neither a favourite nor alerted.
        assertFalse(FavoritesManager.isFavorite(vovo))
        assertFalse(FavoritesManager.isAlertEnabled(vovo))
        FavoritesManager.addFavorite(vovo, "Cozinha da Vovó", "thumb", null)
        val stored = ChannelDao.getChannel(vovo)!!
        // A new favourite starts with its alert on, not subscribed, an empty video id and a date
        // of 0.
        assertTrue(stored.alert)
        assertFalse(stored.subscribed)
        assertEquals("", stored.last_video_id)
        assertEquals(0L, stored.last_video_date)
        FavoritesManager.removeFavorite(vovo)
        assertFalse(FavoritesManager.isFavorite(vovo))
    }
}
