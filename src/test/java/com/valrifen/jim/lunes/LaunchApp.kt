package com.valrifen.jim.lunes

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

/**
 * The start: launches MainActivity under Robolectric (the host) against the stand-ins, on the
 * app's own dispatcher (no compose test rule), lets the app settle by running the main looper,
 * saves a PNG of the screen and prints the texts on it. Not part of the test run; the README gives
 * the command (`mvn -B test -Dtest=LaunchApp …`). Properties:
 * launch.uri (a lunes:// link), launch.extras (comma-separated key=value, e.g.
 * ui_fixture=true,ui_page=me), launch.signedIn=true (register a new account and connect it first),
 * launch.wait (milliseconds to settle, default 3000), launch.png (default target/screen.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class LaunchApp {
    @Test
    fun launch() {
        StandIns.start()
        println("account stand-in ${StandIns.account.url}, instance ${StandIns.instance.httpsUrl} / ${StandIns.instance.httpUrl}")
        if (System.getProperty("launch.signedIn") == "true") println("signed in as ${signedInModel().account?.username}")
        val intent = Intent(app, MainActivity::class.java)
        System.getProperty("launch.uri")?.takeIf(String::isNotBlank)?.let { intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it)) }
        System.getProperty("launch.extras")?.split(',')?.filter { '=' in it }?.forEach { pair ->
            val (key, value) = pair.split('=', limit = 2)
            if (value == "true" || value == "false") intent.putExtra(key, value.toBoolean()) else intent.putExtra(key, value)
        }
        // Frames come as on a device: one each 16 ms of the main looper's clock.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val end = System.currentTimeMillis() + (System.getProperty("launch.wait")?.toLongOrNull() ?: 3000L)
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        val png = File(System.getProperty("launch.png") ?: "target/screen.png").absoluteFile
        png.parentFile?.mkdirs()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen saved to $png")
        println("texts on the screen:")
        print(view)
    }

    private fun print(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  ${it.text}") }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("  [${it.text}]") }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("  ($it)") }
        node.children.forEach { print(it) }
    }

    // Compose texts come from each Compose root's semantics; Markdown bodies are drawn by
    // TextViews inside the Compose tree.
    private fun print(view: View) {
        if (view is RootForTest) print(view.semanticsOwner.unmergedRootSemanticsNode)
        if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { print(view.getChildAt(it)) }
    }
}
