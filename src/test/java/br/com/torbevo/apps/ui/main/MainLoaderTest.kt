/*
 * Checks how MainActivity turns launch and new intents into on-execute-action events for Dart, and
 * which source wins when several are present. It also checks how a player-action extra enlarges
 * the player. All tests of the class share one process, so start() cold-starts only while no
 * engine exists; otherwise it clears the messages sent so far and launches warm.
 */
package br.com.torbevo.apps.ui.main

import android.content.ComponentName
import android.content.Intent
import app.flutter.FlutterBridge
import br.com.torbevo.apps.AppHost
import br.com.torbevo.apps.ui.player.PlayerBackgroundService
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.firebase.dynamiclinks.internal.DynamicLinkData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainLoaderTest {
    companion object {
        @BeforeClass @JvmStatic
        fun server() = AppHost.startServer()
    }

    private fun start(intent: Intent? = null) =
        if (FlutterBridge.engine == null) AppHost.coldStart(intent) else AppHost.dart.sent.clear().let { AppHost.launch(intent) }

    private fun actions() = AppHost.events("on-execute-action").map { it["action"] }

    /**
     * Runs the looper until at least n actions have reached Dart, then returns all of them in
     * order.
     */
    private fun awaitActions(n: Int) = AppHost.waitFor { actions().size >= n }.let { actions() }

    /**
     * Builds the intent Firebase Dynamic Links would deliver, with the link data serialized under
     * its extra key and both URL fields set to the same URL.
     */
    private fun link(url: String) = Intent().also {
        SafeParcelableSerializer.serializeToIntentExtra(DynamicLinkData(url, url, 0, 0L, null, null), it, "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA")
    }

    @Test
    fun launchIntentExtrasReachDartOnceTheStartIsDone() {
        start(Intent().putExtra("action", "open").putExtra("target", "video").putExtra("id", "7"))
        // The extras are written as JSON text with a space after each separator, so action open,
        // target video and id 7 give exactly this string.
        assertEquals(listOf("""{"action": "open", "target": "video", "id": "7"}"""), awaitActions(1))
    }

    @Test
    fun payloadWinsOverExtrasWhichWinOverADynamicLinkAndNoneSendsNothing() {
        val c = start()
        AppHost.dart.sent.clear()
        // An empty intent and a link without an id query parameter send nothing; the first action
        // expected is the payload.
        c.newIntent(Intent())
        c.newIntent(link("https://x.page.link/a"))
        // With both a payload and an action extra, only the payload is sent, unchanged.
        c.newIntent(Intent().putExtra("exec-action-payload", "{\"p\":1}").putExtra("action", "a"))
        awaitActions(1)
        // With a link and an action extra, the extras win, and the missing target and id are
        // written as the quoted text null.
        c.newIntent(link("https://x.page.link/a?id=42").putExtra("action", "play"))
        awaitActions(2)
        // A link alone uses its id query parameter, with action open and target as a bare JSON
        // null.
        c.newIntent(link("https://x.page.link/a?id=42"))
        assertEquals(listOf("{\"p\":1}", """{"action": "play", "target": "null", "id": "null"}""",
            """{"action": "open", "target": null, "id": "42"}"""), awaitActions(3))
    }

    @Test
    fun maximizeEnlargesTheMiniPlayerButLeavesAFullscreenOne() {
        val c = start()
        val p = c.get().playerFragment!!
        // Binds MainActivity's player service connection to a service built here, since
        // Robolectric binds nothing on its own.
        val s = Robolectric.buildService(PlayerBackgroundService::class.java).create().get()
        shadowOf(c.get().application).setComponentNameAndServiceForBindService(ComponentName(c.get(), s.javaClass), s.onBind(Intent()))
        val media = """{"contentId":"c","mediaType":"video","mediaId":"m","url":"https://example.com/v","title":"T","video":true,"useWebViewPlayer":true}"""
        AppHost.dart.callFromDart("app/native", "player", mapOf("command" to "open", "media" to media))
        AppHost.idleFor(500)
        AppHost.dart.callFromDart("app/native", "player", mapOf("command" to "minimize"))
        AppHost.idleFor(1000)
        assertFalse(p.isBigPlayer)
        // With the player minimized, a player-action maximize intent enlarges it.
        c.newIntent(Intent().putExtra("player-action", "maximize"))
        AppHost.waitFor { p.isBigPlayer }
        p.configFullScreen(true)
        AppHost.dart.sent.clear()
        // Once the player is fullscreen, the same extra still lets the payload reach Dart, but no
        // MAXIMIZE event is sent and fullscreen stays on.
        c.newIntent(Intent().putExtra("player-action", "maximize").putExtra("exec-action-payload", "{}"))
        awaitActions(1)
        AppHost.idleFor(1000)
        assertTrue(p.isFullscreen)
        assertTrue(AppHost.events("on-player").none { it["event"] == "MAXIMIZE" })
    }
}
