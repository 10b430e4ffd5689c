/*
 * Tests AndroidTlsPlatform against real TLS handshakes on loopback. LocalTls creates a self-signed
 * localhost RSA certificate and a key store that holds it both as the key entry and as a trusted
 * entry. A server thread answers with ALPN, preferring h2 over http/1.1. Client sockets from
 * either the BouncyCastle or the Conscrypt provider trust only that certificate. The tests cover
 * protocol negotiation, cleartext policy lookup and chain cleaning.
 */
package app.tls

import android.app.Application
import android.security.NetworkSecurityPolicy
import okhttp3.Protocol.HTTP_1_1
import okhttp3.Protocol.HTTP_2
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.conscrypt.Conscrypt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.math.BigInteger
import java.net.InetAddress
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Provider
import java.util.Date
import javax.net.ssl.*
import kotlin.concurrent.thread

/** A TLS server on loopback, key made here, preferring h2; it stops after 30 s idle. */
object LocalTls {
    val bc = BouncyCastleJsseProvider(BouncyCastleProvider()) // own crypto: else Conscrypt 2.8 (first) makes X25519 keys SunEC can't agree on
    private val pw = "p".toCharArray()
    /**
     * A 2048-bit RSA key is generated on every run, so no key material is stored with the tests.
     */
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
    /**
     * Issuer and subject are both CN=localhost with serial 1, valid from now for one day
     * (86,400,000 ms).
     */
    val cert = X500Name("CN=localhost").let { n ->
        JcaX509CertificateConverter().getCertificate(JcaX509v3CertificateBuilder(n, BigInteger.ONE, Date(),
            Date(System.currentTimeMillis() + 86_400_000), n, keys.public).build(JcaContentSignerBuilder("SHA256withRSA").build(keys.private)))
    }
    /**
     * The same certificate serves as the server's chain and as a trusted entry, so the trust
     * manager below accepts the server.
     */
    private val store = KeyStore.getInstance("PKCS12").apply { load(null); setKeyEntry("k", keys.private, pw, arrayOf(cert)); setCertificateEntry("c", cert) }
    val trust = TrustManagerFactory.getInstance("PKIX", bc).apply { init(store) }.trustManagers[0] as X509TrustManager
    /**
     * Port 0 lets the system choose a free port; the socket is bound to loopback only, with a
     * backlog of 5.
     */
    private val port = SSLContext.getInstance("TLS", bc).apply { init(KeyManagerFactory.getInstance("PKIX", bc).apply { init(store, pw) }.keyManagers, null, null) }
        .serverSocketFactory.createServerSocket(0, 5, InetAddress.getLoopbackAddress()).let { s ->
            s.soTimeout = 30_000
            // One daemon thread handles connections one after another. A failed handshake is
            // swallowed so the loop goes on. An accept timeout escapes to the outer runCatching,
            // which ends the loop and closes the server socket.
            thread(isDaemon = true) { runCatching { s.use { while (true) (s.accept() as SSLSocket).use { c -> runCatching {
                // h2 is listed first, so a client that offers both protocols gets h2.
                c.sslParameters = c.sslParameters.apply { applicationProtocols = arrayOf("h2", "http/1.1") }
                c.startHandshake() } } } } }
            s.localPort
        }

    /**
     * A TLSv1.2 client with no key manager, trusting only LocalTls's certificate; each call opens
     * a new connection.
     */
    fun socket(p: Provider) = SSLContext.getInstance("TLSv1.2", p).apply { init(null, arrayOf(trust), null) }
        .socketFactory.createSocket("127.0.0.1", port) as SSLSocket
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AndroidTlsPlatformTest {
    private val platform = AndroidTlsPlatform()

    @Test
    fun socketsOfEachProviderNegotiateTheAskedProtocolThroughTheirAdapter() {
        // Here create() yields no platform, so the test builds AndroidTlsPlatform directly.
        assertNull(AndroidTlsPlatform.create())
        for (p in listOf(LocalTls.bc, Conscrypt.newProvider()))
            // Offering h2 and http/1.1 must select h2; offering only http/1.1 must select
            // http/1.1.
            for ((asked, got) in listOf(listOf(HTTP_2, HTTP_1_1) to "h2", listOf(HTTP_1_1) to "http/1.1"))
                LocalTls.socket(p).use {
                    // Extensions must be set before the handshake, and the selected protocol can
                    // be read only after it.
                    platform.configureTlsExtensions(it, "localhost", asked)
                    it.startHandshake()
                    assertEquals(got, platform.getSelectedProtocol(it))
                }
    }

    @Test
    fun cleartextIsAnsweredByTheNetworkSecurityPolicy() {
        for (allowed in listOf(false, true)) {
            // The platform must report whatever the policy currently says, for both values.
            NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted = allowed
            assertEquals(allowed, platform.isCleartextTrafficPermitted("example.com"))
        }
    }

    @Test
    fun certificateChainCleanerEndsTheChainAtTheTrustedRoot() =
        assertEquals(listOf(LocalTls.cert), platform.buildCertificateChainCleaner(LocalTls.trust).clean(listOf(LocalTls.cert), "localhost"))
}
