/*
 * Checks the app's start against the loopback capabilities server that is started once per class.
 * A cold start keeps the splash until the animation has run and Dart reports its UI shown. Only
 * then does it drop the splash, add the Flutter and player fragments, tell Dart the host frame is
 * ready and ask for the notification permission. A second launch in the same process reuses the
 * cached engine, shows no splash and makes no further capabilities request.
 */
package br.com.torbevo.apps

import android.Manifest
import app.flutter.FlutterBridge
import br.com.torbevo.apps.model.sharedPreferences.AppCapabilitiesPreferences
import br.com.torbevo.apps.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    companion object {
        @BeforeClass @JvmStatic
        fun server() = AppHost.startServer()
    }

    @Test
    fun coldStartRemovesTheSplashOnceTheAnimationEndedAndDartShowsItsUi() {
        // These are checked before any activity is launched, so the last run build and the cleared
        // first run flag are already set when the application starts.
        assertEquals("1.0.0", AppCapabilitiesPreferences.getLastRunBuild())
        assertFalse(AppCapabilitiesPreferences.getFirstRun())

        val activity = AppHost.launch().get()
        assertNotNull(activity.binding.splashView.parent)
        // The engine only appears once capabilities have arrived, so by now the fetched JSON,
        // including its video-compressor entry, is stored.
        AppHost.waitFor { FlutterBridge.engine != null }
        assertTrue(AppCapabilitiesPreferences.getAppCapabilities()!!.contains("video-compressor"))

        AppHost.idleFor(2000)
        assertTrue(activity.binding.splashProgressBar.isShown)
        // The animation has ended, but the splash waits for Dart.
        assertNotNull(activity.binding.splashView.parent)
        // Dart gets no on-host-frame-ready while the splash is still attached.
        assertTrue(AppHost.events("on-host-frame-ready").isEmpty())

        AppHost.dart.callFromDart("app/native", "event", mapOf("command" to "ui-shown"))
        AppHost.idleFor(100)
        assertNull(activity.binding.splashView.parent)
        assertTrue(activity.flutterFragment!!.isAdded)
        assertTrue(activity.playerFragment!!.isAdded)
        assertEquals(1, AppHost.events("on-host-frame-ready").size)
        // The notification permission is requested together with the splash removal, and single()
        // checks that it is the only one asked for.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
    }

    @Test
    fun warmStartSkipsTheSplashAndTheRequest() {
        val first = AppHost.coldStart().get()
        val engine = FlutterBridge.engine
        val requests = AppHost.server!!.requests

        // The engine is still cached in this process, so this launch is warm: the bridge moves to
        // the new activity while the engine and the server's request list stay as they were.
        val second = AppHost.launch().get()
        AppHost.idleFor(100)
        assertNull(second.binding.splashView.parent)
        assertSame(engine, FlutterBridge.engine)
        assertSame(second, FlutterBridge.activity)
        assertEquals(requests, AppHost.server!!.requests)
        assertTrue(second.flutterFragment!!.isAdded)
        assertTrue(first !== second)
    }
}
