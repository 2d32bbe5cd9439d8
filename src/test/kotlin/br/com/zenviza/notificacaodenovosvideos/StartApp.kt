package br.com.zenviza.notificacaodenovosvideos

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import br.com.zenviza.notificacaodenovosvideos.ui.activities.DrawerActivity_
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import youtube.YouTubeStandIn
import java.io.File

/**
 * Starts the app under Robolectric, its host here (the README's start command; not part of the
 * default test run): prints the texts of the first screen and saves its screenshot under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val standIn = YouTubeStandIn(File("stubs/youtube/youtube-data.json"))
        System.setProperty("youtube.rootUrl", standIn.rootUrl)
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        val activity = Robolectric.buildActivity(DrawerActivity_::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        printTexts(root)
        // The bitmap takes the decor view's laid-out size, so setup and the idle above must have
        // run first.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val screenshot = File("target/launch-screen.png")
        // PNG is lossless, so the quality of 100 is ignored.
        screenshot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${screenshot.absolutePath}")
        standIn.stop()
    }

    private fun printTexts(view: View) {
        // A view that is not shown, or has no visible rect, returns before its children are
        // walked, so nothing under it is printed.
        if (!view.isShown || !view.getGlobalVisibleRect(Rect())) return
        if (view is TextView && view.text.isNotEmpty()) println("Screen text: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
