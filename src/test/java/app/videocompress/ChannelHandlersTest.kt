package app.videocompress

import br.com.torbevo.apps.AppHost
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ChannelHandlersTest {
    companion object {
        @BeforeClass @JvmStatic
        fun server() = AppHost.startServer()
    }

    @Test
    fun explore() {
        ShadowLog.setLoggable("FA", 2); ShadowLog.setLoggable("FA-SVC", 2)
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET")
        AppHost.coldStart()
        val n = ShadowLog.getLogs().size
        val a = AppHost.dart.callFromDart("app/native", "event", mapOf("command" to "analytics", "name" to "tapped", "parameters" to mapOf("n" to 3, "s" to "x")))
        println("ANSWER ${a.status} ${a.value}")
        runCatching { AppHost.waitFor(8) { ShadowLog.getLogs().drop(n).any { it.tag.startsWith("FA") } } }
        ShadowLog.getLogs().filter { it.tag.startsWith("FA") }.forEach { println("LOG ${it.type} ${it.tag} ${it.msg} ${it.throwable}") }
    }
}
