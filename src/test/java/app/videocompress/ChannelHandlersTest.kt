/*
 * Drives each handler of the app/native channel through the Flutter engine as Dart would, with a
 * fresh engine for every test. Each test checks the Android-side effect: analytics events, logcat
 * lines, share and toast, orientation, the launch image and the player service. call() sends one
 * command and then idles for 100 ms so posted work runs before the assertions. AnalyticsProbe
 * stands in for FirebaseAnalytics.logEvent and keeps every event in a list shared by all tests.
 */
package app.videocompress

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Base64
import android.util.Log
import br.com.ibraph.uniaph.R
import br.com.torbevo.apps.AppHost
import br.com.torbevo.apps.ui.player.PlayerBackgroundService
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

// Records what reaches Firebase Analytics, whose measurement does not start on this host.
@Implements(FirebaseAnalytics::class)
class AnalyticsProbe {
    @Implementation
    fun logEvent(name: String, params: Bundle?) { events += name to params!! }
    /**
     * The list is never cleared, so tests read only its last entry.
     */
    companion object { val events = mutableListOf<Pair<String, Bundle>>() }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnalyticsProbe::class])
class ChannelHandlersTest {
    companion object {
        @BeforeClass @JvmStatic
        fun server() = AppHost.startServer()
    }

    @Before
    fun freshEngine() = AppHost.freshEngine()

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * method picks the handler and "command" picks the action within it; extra pairs are merged
     * into the same map.
     */
    private fun call(method: String, command: String, vararg args: Pair<String, Any>) =
        AppHost.dart.callFromDart("app/native", method, mapOf("command" to command, *args)).also { AppHost.idleFor(100) }

    @Test
    fun eventSendsAnalyticsWithNumbersAsLongOrDouble() {
        AppHost.coldStart()
        call("event", "analytics", "name" to "tap", "parameters" to mapOf("n" to 3, "x" to 1.5, "s" to true))
        val (name, params) = AnalyticsProbe.events.last()
        assertEquals("tap", name)
        // Dart integers arrive as Long and doubles as Double, while a boolean arrives as the
        // string "true".
        assertEquals(3L, params.getLong("n"))
        assertEquals(1.5, params.getDouble("x"), 0.0)
        assertEquals("true", params.getString("s"))
    }

    @Test
    fun logWritesDartLinesAtTheirLevel() {
        AppHost.coldStart()
        val levels = mapOf("debug" to Log.DEBUG, "info" to Log.INFO, "warning" to Log.WARN, "error" to Log.ERROR)
        levels.keys.forEach { call("log", it, "message" to it) }
        // Each Dart level maps to its Log priority under the tag "flutter", in call order.
        assertEquals(levels.map { it.value to it.key }, ShadowLog.getLogsForTag("flutter").map { it.type to it.msg })
    }

    @Test
    fun appAnswersCapabilitiesScreenAndLaunchImage() {
        val activity = AppHost.coldStart().get()
        assertTrue((call("app", "capabilities").value as String).contains("video-compressor"))
        assertEquals(true, call("app", "ready-on-store").value)
        // The answer must equal the size the activity computes.
        assertEquals(activity.getFlutterScreenSize(), call("app", "screen-size").value)
        val jpeg = Base64.decode(call("app", "launch-screen-image", "type" to "image", "name" to "launchscreen.background").value as String, 0)
        // The decoded image must start with the JPEG start marker.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), jpeg.take(2))
        // Any name other than launchscreen.background has no image and answers null.
        assertNull(call("app", "launch-screen-image", "type" to "image", "name" to "other").value)
    }

    @Test
    fun appSharesOpensWhatsAppAndTurnsLandscape() {
        val activity = AppHost.coldStart().get()
        call("app", "share-text", "text" to "hi", "title" to "Share")
        // share-text starts a chooser, and the actual send intent rides inside it as EXTRA_INTENT.
        val share = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("hi", share.getStringExtra(Intent.EXTRA_TEXT))
        call("app", "open-whatsapp", "phone" to "5511")
        // With nothing on the host able to open it, the handler shows the error toast instead.
        assertEquals(app.getString(R.string.error_to_open_whatsapp), ShadowToast.getTextOfLatestToast())
        call("app", "set-landscape", "landscape" to true)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        call("app", "set-landscape", "landscape" to false)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    fun playerOpenReachesThePlayerFragment() {
        AppHost.coldStart()
        val service = Robolectric.buildService(PlayerBackgroundService::class.java).create().get()
        // Binding to the player service returns the real service's binder, so the open command can
        // reach the player.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlayerBackgroundService::class.java), service.onBind(Intent()))
        call("player", "open", "media" to """{"contentId":"1","mediaType":"video","mediaId":"2","url":"https://v.example/","title":"T","video":true}""")
        // The player's OPEN event is relayed back to Dart under on-player.
        assertEquals("OPEN", AppHost.events("on-player").first()["event"])
    }
}
