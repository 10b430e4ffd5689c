/*
 * Checks routing on the native channel with a running Flutter engine. An unknown handler answers
 * notImplemented, and so does an unknown command on each known handler. An execute-action sent
 * before Dart reports its UI is held back until the "ui-shown" event arrives, and is then
 * delivered.
 */
package app.channel

import app.flutter.FlutterBridge
import br.com.torbevo.apps.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChannelRouterTest {
    companion object {
        @BeforeClass @JvmStatic
        fun server() = AppHost.startServer()
    }

    @Test
    fun unknownMethodsAndCommandsAnswerNotImplementedAndEventsWaitForDart() {
        AppHost.launch()
        // Channel calls need the engine attached first.
        AppHost.waitFor { FlutterBridge.engine != null }
        assertEquals("notImplemented", AppHost.dart.callFromDart("app/native", "camera", mapOf("command" to "open")).status)
        for (handler in listOf("event", "player", "app", "log", "video-compressor"))
            assertEquals("notImplemented", AppHost.dart.callFromDart("app/native", handler, mapOf("command" to "fly")).status)
        FlutterBridge.sendExecuteAction("{}")
        AppHost.idleFor(2000)
        // After two idle seconds the action still has not reached Dart, because no ui-shown has
        // come in.
        assertTrue(AppHost.events("on-execute-action").isEmpty())
        AppHost.dart.callFromDart("app/native", "event", mapOf("command" to "ui-shown"))
        AppHost.idleFor(1000)
        // ui-shown releases the held action exactly once, with its payload unchanged.
        assertEquals(listOf("{}"), AppHost.events("on-execute-action").map { it["action"] })
    }
}
