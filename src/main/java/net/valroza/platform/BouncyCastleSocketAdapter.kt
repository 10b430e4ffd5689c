/*
 * Adapts Bouncy Castle JSSE sockets for ALPN. configureSocket stores the encoded protocol list in
 * the socket parameters, and getSelectedProtocol reads back the negotiated protocol. The factory
 * matches a socket only when it is a BCSSLSocket and the Bouncy Castle platform is supported.
 */
package net.valroza.platform

import okhttp3.internal.platform.BouncyCastlePlatform
import app.tls.ProtocolNegotiation
import javax.net.ssl.SSLSocket
import org.bouncycastle.jsse.BCSSLSocket
import okhttp3.Protocol
import net.valroza.platform.DelegatingSocketAdapter.SocketAdapterFactory

class BouncyCastleSocketAdapter : SocketAdapter {
  override fun isSupportedSocket(sslSocket: SSLSocket): Boolean = sslSocket is BCSSLSocket

  override fun getSelectedProtocol(sslSocket: SSLSocket): String? {
    val bcSocket = sslSocket as BCSSLSocket
    // Both a null and an empty protocol string mean nothing was negotiated, so each returns null.
    val applicationProtocol = bcSocket.applicationProtocol
        ?: return null

    return if (applicationProtocol == "") null else applicationProtocol
  }

  override fun configureSocket(
    sslSocket: SSLSocket,
    hostname: String?,
    protocols: List<Protocol>
  ) {
    if (isSupportedSocket(sslSocket)) {
      val bcSocket = sslSocket as BCSSLSocket
      // The parameters are read, changed and assigned back to the socket so the new application
      // protocols are applied.
      val params = bcSocket.parameters
      params.applicationProtocols = ProtocolNegotiation.encode(protocols).toTypedArray()
      bcSocket.parameters = params
    }
  }

  override fun isSupported(): Boolean = BouncyCastlePlatform.isSupported

  companion object {
    fun getFactory(): SocketAdapterFactory = FACTORY

    private val FACTORY = object : SocketAdapterFactory {
      override fun matchesSocket(sslSocket: SSLSocket): Boolean =
        BouncyCastlePlatform.isSupported && sslSocket is BCSSLSocket

      override fun create(sslSocket: SSLSocket): SocketAdapter = BouncyCastleSocketAdapter()
    }
  }
}
