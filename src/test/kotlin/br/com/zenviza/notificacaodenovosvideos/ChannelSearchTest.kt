/*
 * Robolectric tests of the channel search screen inside DrawerActivity_. They cover a text search,
 * the link, handle and id forms, and the no-match and offline toasts. search drives the FAB's
 * MaterialDialog. titles waits until a toast appears, or until the list has rows and the loading
 * dialog is closed, then reads the adapter's channels field by reflection.
 */
package br.com.zenviza.notificacaodenovosvideos

import android.content.Context
import android.net.ConnectivityManager
import androidx.recyclerview.widget.RecyclerView
import br.com.zenviza.notificacaodenovosvideos.ui.activities.ChannelActivity_
import br.com.zenviza.notificacaodenovosvideos.ui.activities.DrawerActivity_
import com.afollestad.materialdialogs.MaterialDialog
import com.google.api.services.youtube.model.SearchResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChannelSearchTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: DrawerActivity_
    private lateinit var results: RecyclerView

    @Before
    fun setUp() {
        useStandIn()
        activity = launch(DrawerActivity_::class.java)
        results = activity.findViewById(R.id.rv_channel)
    }

    /** Types the text into the FAB's search dialog and confirms it. */
    private fun search(text: String) {
        // Reset so a toast from an earlier search cannot end the next wait at once.
        ShadowToast.reset()
        activity.findViewById<android.view.View>(R.id.fab).performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).inputEditText!!.setText(text)
        confirmDialog()
    }

    private fun titles(): List<String> {
        // Either outcome ends the wait: a toast on the error paths, or rows with the dialog closed
        // on success.
        waitFor { ShadowToast.getLatestToast() != null || (results.adapter!!.itemCount > 0 && !ShadowDialog.getLatestDialog().isShowing) }
        // channels is private in ChannelAdapter, so it is made accessible here, and renaming it
        // breaks these tests.
        val field = results.adapter!!.javaClass.getDeclaredField("channels")
        field.isAccessible = true
        @Suppress("UNCHECKED_CAST")
        return (field.get(results.adapter) as List<SearchResult>).map { it.snippet.title }
    }

    @Test
    fun textSearchListsChannelsAndATapOpensTheChannelScreen() {
        search("cozinha")
        assertEquals(listOf("Cozinha da Vovó", "Cozinha Rápida"), titles())
        // The loading dialog closes once the results are shown.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        results.measure(0, 0)
        results.layout(0, 0, 1000, 1000)
        // Clicks the first result, the channel whose extras are checked below.
        results.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(ChannelActivity_::class.java.name, opened.component!!.className)
        assertEquals("UCcozinhaDaVovo000000001", opened.getStringExtra("channelId"))
        assertEquals("Cozinha da Vovó", opened.getStringExtra("channelName"))
        // The thumbnail extra is the response's default thumbnail URL, which starts with
        // MyApplication.rootUrl.
        assertEquals(MyApplication.rootUrl + "thumb/UCcozinhaDaVovo000000001.png", opened.getStringExtra("thumbnail"))
    }

    @Test
    fun channelUrlsHandlesAndIdsFindTheirChannel() {
        // Each input form is searched in turn on the same screen, and each must find exactly one
        // channel.
        val forms = mapOf(
            "https://www.youtube.com/channel/UCcienciaTodoDia00000002" to "Ciência Todo Dia",
            "https://youtube.com/user/musicaaovivo" to "Música Ao Vivo",
            "https://www.youtube.com/c/cozinharapida" to "Cozinha Rápida",
            "https://youtube.com/@cienciatododia" to "Ciência Todo Dia",
            "UCcozinhaRapida000000004" to "Cozinha Rápida"
        )
        for ((input, title) in forms) {
            search(input)
            // The input is the assertion message, so a failure names the form that broke.
            assertEquals(input, listOf(title), titles())
        }
    }

    @Test
    fun noMatchAndOfflineShowTheirToasts() {
        search("nada disso existe")
        // Called only to wait for the search to end; the titles it returns are not checked.
        titles()
        assertEquals(app.getString(R.string.error_empty), ShadowToast.getTextOfLatestToast())

        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, the search stops with the no-internet toast.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        search("cozinha")
        assertEquals(app.getString(R.string.error_internet), ShadowToast.getTextOfLatestToast())
    }
}
