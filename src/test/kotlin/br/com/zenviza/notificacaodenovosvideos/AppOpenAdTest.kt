package br.com.zenviza.notificacaodenovosvideos

import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import app.youtube.util.AdPreferences
import br.com.zenviza.notificacaodenovosvideos.ui.activities.DrawerActivity_
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import java.time.Duration

// Native graphics gives this test a sandbox of its own, so the process lifecycle (a singleton)
// has no observers left by other tests' applications.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppOpenAdTest {
    private fun decisions() = ShadowLog.getLogsForTag("AppOpenManager").map { it.msg }.filter { it.endsWith("show ad.") }

    @Test
    fun appOpenAdShowsWhenTheAppComesBackToTheForeground() {
        useStandIn()
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        val controller = Robolectric.buildActivity(DrawerActivity_::class.java).setup()
        fun backAndForth() {
            controller.pause().stop()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            controller.restart().resume()
        }
        // The first start only loads an ad.
        assertEquals(listOf("Can not show ad."), decisions())

        backAndForth()
        assertEquals(listOf("Can not show ad.", "Will show ad."), decisions())

        // While another full-screen ad is up, none is shown; the dismissed ad was replaced.
        AdPreferences.setAdDisplayed(true)
        backAndForth()
        assertEquals(listOf("Can not show ad.", "Will show ad.", "Can not show ad."), decisions())
    }
}
