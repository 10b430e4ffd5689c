/*
 * Wraps a SocketAdapterFactory, builds the real adapter lazily from the first socket the factory
 * matches, and forwards protocol calls to it.
 */
package net.valroza.platform

import javax.net.ssl.SSLSocket
import okhttp3.Protocol

class DelegatingSocketAdapter(
  private val socketAdapterFactory: SocketAdapterFactory
) : SocketAdapter {

  private var delegate: SocketAdapter? = null

  /** Creates the delegate the first time a matching socket is seen. */
  @Synchronized private fun selectDelegate(socket: SSLSocket): SocketAdapter? {
    // Once created, the delegate is reused for all later sockets without checking them again;
    // @Synchronized stops concurrent callers from creating two.
    if (delegate == null && socketAdapterFactory.matchesSocket(socket)) {
      delegate = socketAdapterFactory.create(socket)
    }
    return delegate
  }

  override fun isSupportedSocket(sslSocket: SSLSocket): Boolean =
      socketAdapterFactory.matchesSocket(sslSocket)

  override fun getSelectedProtocol(sslSocket: SSLSocket): String? =
      selectDelegate(sslSocket)?.getSelectedProtocol(sslSocket)

  override fun configureSocket(
    sslSocket: SSLSocket,
    hostname: String?,
    protocols: List<Protocol>
  ) {
    selectDelegate(sslSocket)?.configureSocket(sslSocket, hostname, protocols)
  }

  /**
   * Always true, because support is decided per socket by the factory.
   */
  override fun isSupported(): Boolean = true

  interface SocketAdapterFactory {
    fun matchesSocket(sslSocket: SSLSocket): Boolean
    fun create(sslSocket: SSLSocket): SocketAdapter
  }
}
