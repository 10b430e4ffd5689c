package br.com.torbevo.apps

import android.content.Intent
import android.os.Looper
import app.flutter.FlutterBridge
import br.com.torbevo.apps.ui.main.MainActivity
import capabilities.CapabilitiesServer
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.BinaryMessenger
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.util.concurrent.TimeUnit

/**
 * The host side of the tests: the capabilities stand-in on loopback (started before App, as Api reads its
 * base URL then), the Dart side of the channel, and a main looper that runs as a device's would.
 */
object AppHost {
    var server: CapabilitiesServer? = null

    /** Call from @BeforeClass: every test class runs in its own JVM, so this runs once per App process. */
    fun startServer() {
        server = CapabilitiesServer().start()
        System.setProperty("api.base.url", server!!.baseUrl)
    }

    /** Forgets the engine, for a cold start per test: the handlers keep the context of the activity that started it. */
    fun freshEngine() {
        FlutterBridge.reset()
        ReflectionHelpers.getField<MutableMap<*, *>>(FlutterEngineCache.getInstance(), "engines").clear()
    }

    val dart: BinaryMessenger get() = FlutterBridge.engine!!.dartExecutor.binaryMessenger

    /** Runs the main looper (Volley answers on it from its own threads) until [done] holds. */
    fun waitFor(seconds: Int = 15, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    fun idleFor(millis: Long) = ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS)

    /** Events sent to Dart of the given type, in order. */
    fun events(type: String): List<Map<*, *>> =
        dart.sent.map { it.arguments as Map<*, *> }.filter { it["type"] == type }

    /**
     * Launches MainActivity. Robolectric's window never reports itself visible; a device's window manager
     * does, and views then start what waits for it (the splash animation), so this tells them as it would.
     */
    fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also {
            ReflectionHelpers.callInstanceMethod<Any>(it.get().window.decorView, "dispatchVisibilityAggregated",
                ClassParameter.from(Boolean::class.javaPrimitiveType, true))
        }

    /** The cold start as a device runs it: capabilities fetched, splash animation ended, Dart's UI shown. */
    fun coldStart(intent: Intent? = null): ActivityController<MainActivity> {
        val controller = launch(intent)
        waitFor { FlutterBridge.engine != null }
        idleFor(2000)
        dart.callFromDart("app/native", "event", mapOf("command" to "ui-shown"))
        idleFor(100)
        return controller
    }
}
