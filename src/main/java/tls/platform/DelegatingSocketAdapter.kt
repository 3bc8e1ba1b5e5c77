/*
 * Passes TLS calls to an adapter that the factory creates for the first socket it matches. That
 * delegate is cached and reused for every later socket without matching again; until one exists,
 * calls for non-matching sockets return null or do nothing.
 */
package tls.platform

import okhttp3.Protocol
import javax.net.ssl.SSLSocket

class DelegatingSocketAdapter(
    private val socketAdapterFactory: SocketAdapterFactory,
) : SocketAdapter {
    private var delegate: SocketAdapter? = null

    /**
     * Synchronized so two threads cannot each create a delegate.
     */
    @Synchronized
    private fun selectDelegate(sslSocket: SSLSocket): SocketAdapter? {
        if (delegate == null && socketAdapterFactory.matchesSocket(sslSocket))
            delegate = socketAdapterFactory.createDelegate(sslSocket)
        return delegate
    }

    /**
     * Asks the factory every time and never creates the delegate.
     */
    override fun isSupported(sslSocket: SSLSocket) = socketAdapterFactory.matchesSocket(sslSocket)

    override fun isAvailable() = true

    override fun getSelectedProtocol(sslSocket: SSLSocket) =
        selectDelegate(sslSocket)?.getSelectedProtocol(sslSocket)

    override fun configureTls(sslSocket: SSLSocket, hostname: String?, protocols: List<Protocol>) {
        selectDelegate(sslSocket)?.configureTls(sslSocket, hostname, protocols)
    }

    interface SocketAdapterFactory {
        fun matchesSocket(sslSocket: SSLSocket): Boolean
        fun createDelegate(sslSocket: SSLSocket): SocketAdapter
    }
}
