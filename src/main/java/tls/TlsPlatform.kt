package tls

import okhttp3.Protocol

/**
 * TLS helpers of the platform; hands on to OkHttp's platform.
 */
object TlsPlatform {
    /** The ALPN names of the given protocols (HTTP/1.0 has none). */
    fun alpnProtocolNames(protocols: List<Protocol>): List<String> =
        okhttp3.internal.platform.Platform.alpnProtocolNames(protocols)
}
