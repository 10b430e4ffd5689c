/*
 * Adapts Conscrypt sockets for ALPN through Conscrypt's static helpers. configureSocket enables
 * session tickets and sets the encoded protocol list, and getSelectedProtocol reads the negotiated
 * protocol. The factory matches a socket only when it is a Conscrypt socket and the Conscrypt
 * platform is supported.
 */
package net.valroza.platform

import okhttp3.internal.platform.ConscryptPlatform
import app.tls.ProtocolNegotiation
import javax.net.ssl.SSLSocket
import org.conscrypt.Conscrypt
import okhttp3.Protocol
import net.valroza.platform.DelegatingSocketAdapter.SocketAdapterFactory

class ConscryptSocketAdapter : SocketAdapter {
  override fun isSupportedSocket(sslSocket: SSLSocket): Boolean = Conscrypt.isConscrypt(sslSocket)

  /**
   * A socket that is not a Conscrypt socket gives null and is never passed to Conscrypt.
   */
  override fun getSelectedProtocol(sslSocket: SSLSocket) =
      if (isSupportedSocket(sslSocket)) Conscrypt.getApplicationProtocol(sslSocket) else null

  override fun configureSocket(
    sslSocket: SSLSocket,
    hostname: String?,
    protocols: List<Protocol>
  ) {
    // Non-Conscrypt sockets are left unchanged.
    if (isSupportedSocket(sslSocket)) {
      Conscrypt.setUseSessionTickets(sslSocket, true)

      Conscrypt.setApplicationProtocols(sslSocket, ProtocolNegotiation.encode(protocols).toTypedArray())
    }
  }

  override fun isSupported(): Boolean = ConscryptPlatform.isSupported

  companion object {
    fun getFactory(): SocketAdapterFactory = FACTORY

    private val FACTORY = object : SocketAdapterFactory {
      override fun matchesSocket(sslSocket: SSLSocket): Boolean =
        ConscryptPlatform.isSupported && Conscrypt.isConscrypt(sslSocket)

      override fun create(sslSocket: SSLSocket): SocketAdapter = ConscryptSocketAdapter()
    }
  }
}
