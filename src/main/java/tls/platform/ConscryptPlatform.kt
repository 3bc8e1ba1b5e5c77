/*
 * Sets ALPN protocols and session tickets on sockets that Conscrypt recognises, and reads back the
 * negotiated protocol. Its companion factory lets DelegatingSocketAdapter build one only when
 * ConscryptSupport.isAvailable holds and the socket is a Conscrypt socket.
 */
package tls.platform

import okhttp3.Protocol
import javax.net.ssl.SSLSocket
import org.conscrypt.Conscrypt
import tls.ConscryptSupport
import tls.TlsPlatform

class ConscryptPlatform : SocketAdapter {
    companion object Factory {
        private val adapter = object : DelegatingSocketAdapter.SocketAdapterFactory {
            override fun matchesSocket(sslSocket: SSLSocket) =
                ConscryptSupport.isAvailable && Conscrypt.isConscrypt(sslSocket)
            override fun createDelegate(sslSocket: SSLSocket) = ConscryptPlatform()
        }

        val adapterFactory: DelegatingSocketAdapter.SocketAdapterFactory
            get() = adapter
    }

    override fun isSupported(sslSocket: SSLSocket) =
        Conscrypt.isConscrypt(sslSocket)

    override fun isAvailable() = ConscryptSupport.isAvailable

    /**
     * Null for sockets that Conscrypt does not recognise.
     */
    override fun getSelectedProtocol(sslSocket: SSLSocket) =
        if (isSupported(sslSocket)) Conscrypt.getApplicationProtocol(sslSocket) else
        null

    override fun configureTls(sslSocket: SSLSocket, hostname: String?, protocols: List<Protocol>) {
        if (isSupported(sslSocket)) {
            Conscrypt.setUseSessionTickets(sslSocket, true)
            // The Protocol list becomes ALPN names through TlsPlatform.alpnProtocolNames; other
            // sockets are left as they are.
            Conscrypt.setApplicationProtocols(
                sslSocket,
                TlsPlatform.alpnProtocolNames(protocols).toTypedArray<String?>(),
            )
        }
    }
}
