/*
 * Supplies OkHttp with a platform for Android 10 and above, which hands TLS extension setup and
 * negotiated-protocol lookup to an ordered list of socket adapters. Each instance builds the list
 * once and drops adapters that are null or report themselves unsupported. For each socket, the
 * first matching adapter wins, in the order built-in Android 10, Play provider, Conscrypt, then
 * BouncyCastle. Certificate chain cleaning reuses OkHttp's Android10Platform, and cleartext checks
 * go to the system network security policy.
 */
package app.tls

import android.os.Build
import android.security.NetworkSecurityPolicy
import okhttp3.Protocol
import okhttp3.internal.platform.Android10Platform
import okhttp3.internal.platform.Platform
import okhttp3.internal.platform.android.Android10SocketAdapter
import okhttp3.internal.platform.android.AndroidSocketAdapter
import net.valroza.platform.BouncyCastleSocketAdapter
import net.valroza.platform.ConscryptSocketAdapter
import net.valroza.platform.DelegatingSocketAdapter
import okhttp3.internal.platform.android.DeferredSocketAdapter
import okhttp3.internal.platform.android.SocketAdapter
import okhttp3.internal.tls.CertificateChainCleaner
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager

/**
 * Platform for Android API 29 and above. TLS socket setup is handed to the first
 * supported adapter that matches the socket.
 */
class AndroidTlsPlatform : Platform() {

    private val supportedProviders: List<SocketAdapter>

    init {
        // listOfNotNull drops a null result from buildIfSupported, and filter then removes any
        // adapter whose isSupported is false.
        supportedProviders = listOfNotNull(
            Android10SocketAdapter.buildIfSupported(),
            DeferredSocketAdapter(AndroidSocketAdapter.playProviderFactory),
            ValrozaSocketAdapter(ConscryptSocketAdapter.getFactory()),
            ValrozaSocketAdapter(BouncyCastleSocketAdapter.getFactory())
        ).filter { it.isSupported() }
    }

    override fun buildCertificateChainCleaner(trustManager: X509TrustManager): CertificateChainCleaner =
        Android10Platform().buildCertificateChainCleaner(trustManager)

    override fun configureTlsExtensions(sslSocket: SSLSocket, hostname: String?, protocols: List<Protocol>) {
        // When no adapter matches the socket, the call returns without configuring any TLS
        // extensions.
        supportedProviders.firstOrNull { it.matchesSocket(sslSocket) }
            ?.configureTlsExtensions(sslSocket, hostname, protocols)
    }

    override fun getSelectedProtocol(sslSocket: SSLSocket): String? {
        // Returns null when no adapter matches, which OkHttp reads as no negotiated protocol.
        return supportedProviders.firstOrNull { it.matchesSocket(sslSocket) }
            ?.getSelectedProtocol(sslSocket)
    }

    override fun isCleartextTrafficPermitted(hostname: String): Boolean {
        return NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(hostname)
    }

    companion object {
        /** Android SDK supported? */
        val isSdkSupported: Boolean = isAndroid && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

        /**
         * Returns null below API 29, so a caller can fall back to another platform.
         */
        fun create(): Platform? = if (isSdkSupported) AndroidTlsPlatform() else null
    }
}

/** A [net.valroza.platform] adapter over [factory] (a [DelegatingSocketAdapter]) that answers OkHttp's calls. */
private class ValrozaSocketAdapter(factory: DelegatingSocketAdapter.SocketAdapterFactory) : SocketAdapter,
    net.valroza.platform.SocketAdapter by DelegatingSocketAdapter(factory) {
    /**
     * Maps OkHttp's adapter calls onto the delegate's methods; isSupported and getSelectedProtocol
     * come straight from the DelegatingSocketAdapter delegate.
     */
    override fun matchesSocket(sslSocket: SSLSocket) = isSupportedSocket(sslSocket)

    override fun configureTlsExtensions(sslSocket: SSLSocket, hostname: String?, protocols: List<Protocol>) =
        configureSocket(sslSocket, hostname, protocols)
}
