package app.tls

import okhttp3.Protocol
import okhttp3.internal.platform.Platform

object ProtocolNegotiation {

    /** The ALPN names of [protocols], without HTTP_1_0 (ALPN has none for it), as OkHttp sends them. */
    fun encode(protocols: List<Protocol>): List<String> = Platform.alpnProtocolNames(protocols)
}
