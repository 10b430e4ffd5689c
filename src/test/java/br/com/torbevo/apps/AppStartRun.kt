package br.com.torbevo.apps

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.flutter.FlutterBridge
import br.com.torbevo.apps.ui.main.MainActivity
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start under Robolectric, for a person to watch (README: "Start the app"): App and the launcher
 * MainActivity from the manifest, the capabilities stand-in serving its data file, Dart's "UI shown" played
 * through the stand-in channel. Prints what the screen holds at each stage and saves target/screens/<stage>.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartRun {
    companion object {
        @BeforeClass @JvmStatic
        fun server() = AppHost.startServer()
    }

    @Test
    fun start() {
        val activity = AppHost.launch().get()
        show(activity, "1-splash")
        AppHost.waitFor { FlutterBridge.engine != null }
        AppHost.idleFor(2000)
        show(activity, "2-capabilities-fetched-animation-ended")
        AppHost.dart.callFromDart("app/native", "event", mapOf("command" to "ui-shown"))
        AppHost.idleFor(100)
        show(activity, "3-flutter-ui")
        println("Player fragment present: ${activity.playerFragment?.isAdded == true}")
        println("Sent to Dart: ${AppHost.dart.sent.map { it.arguments }}")
    }

    private fun show(activity: MainActivity, stage: String) {
        val root = activity.window.decorView
        println("== $stage")
        describe(root, "  ")
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/$stage.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   saved ${file.path}")
    }

    private fun describe(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        val id = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        println("$indent${view.javaClass.simpleName}${id?.let { " #$it" } ?: ""}$text")
        (view as? ViewGroup)?.let { group -> (0 until group.childCount).forEach { describe(group.getChildAt(it), "$indent  ") } }
    }
}
