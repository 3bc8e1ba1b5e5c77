package tls

/**
 * Whether Conscrypt can serve TLS sockets here; hands on to OkHttp's own check.
 */
object ConscryptSupport {
    val isAvailable: Boolean
        get() = okhttp3.internal.platform.ConscryptPlatform.isSupported
}
