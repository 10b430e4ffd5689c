package net.valroza.platform

import javax.net.ssl.SSLSocket
import okhttp3.Protocol

/**
 * Access to the TLS features of a platform's native socket implementation.
 */
interface SocketAdapter {
  /** Returns true if this adapter is available for `sslSocket`. */
  fun isSupportedSocket(sslSocket: SSLSocket): Boolean

  /** Returns the negotiated ALPN protocol, or null if none was negotiated. */
  fun getSelectedProtocol(sslSocket: SSLSocket): String?

  /** Configure TLS extensions on `sslSocket` for the given `protocols`. */
  fun configureSocket(
    sslSocket: SSLSocket,
    hostname: String?,
    protocols: List<Protocol>)

  /** Returns true if the socket implementation behind this adapter is available. */
  fun isSupported(): Boolean
}
