/*
 * Runs DelegatingSocketAdapter once with the Conscrypt factory and once with the Bouncy Castle
 * one, each against a socket from its own provider and one from the other. On its own socket the
 * adapter accepts it, sets HTTP/1.1 for ALPN and, after the handshake, reads back "http/1.1". On
 * the foreign socket it refuses the socket, and configureSocket leaves the application protocol
 * list empty.
 */
package net.valroza.platform

import android.app.Application
import app.tls.LocalTls
import okhttp3.Protocol.HTTP_1_1
import okhttp3.internal.platform.Platform
import org.conscrypt.Conscrypt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SocketAdapterTest {
    @Test
    fun eachAdapterNegotiatesOnItsOwnKindOfSocketAndLeavesOthersAlone() {
        Platform.get() // OkHttp's platforms are inited from Platform, as AndroidTlsPlatform does
        val conscrypt = Conscrypt.newProvider()
        for ((factory, own, other) in listOf(Triple(ConscryptSocketAdapter.getFactory(), conscrypt, LocalTls.bc),
                Triple(BouncyCastleSocketAdapter.getFactory(), LocalTls.bc, conscrypt))) {
            val adapter = DelegatingSocketAdapter(factory)
            LocalTls.socket(own).use {
                assertTrue(adapter.isSupportedSocket(it))
                adapter.configureSocket(it, null, listOf(HTTP_1_1))
                it.startHandshake()
                assertEquals("http/1.1", adapter.getSelectedProtocol(it))
            }
            LocalTls.socket(other).use {
                assertFalse(adapter.isSupportedSocket(it))
                adapter.configureSocket(it, null, listOf(HTTP_1_1))
                // No handshake runs here, so the empty list is what shows the adapter skipped this
                // socket.
                assertEquals(0, it.sslParameters.applicationProtocols.size)
            }
        }
    }
}
