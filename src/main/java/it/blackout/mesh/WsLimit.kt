/*
 * Configures an OkHttp client so WebSocket traffic negotiates no extensions and the bytes it reads
 * pass through a WsFrameGuard. apply is the entry point: it adds the noExtensions interceptor,
 * builds a TLS context on the platform's default trust store, installs GuardedTls as the TLS
 * socket factory and, when asked, GuardedPlain for plain sockets. Sockets from both factories
 * return a GuardedInput from getInputStream, created once per socket on first use, so each
 * connection keeps its own guard state. Output streams are never wrapped, so writes go straight to
 * the underlying socket.
 */
package it.blackout.mesh

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.Socket
import java.net.SocketAddress
import java.net.SocketException
import java.security.KeyStore
import java.security.NoSuchAlgorithmException
import javax.net.SocketFactory
import javax.net.ssl.HandshakeCompletedListener
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLParameters
import javax.net.ssl.SSLSession
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Interceptor
import okhttp3.OkHttpClient

object WsLimit {

    /**
     * Removes the Sec-WebSocket-Extensions header from both the outgoing
     * request and the incoming response, so no WebSocket extension is
     * ever negotiated.
     */
    val noExtensions: Interceptor = Interceptor { chain ->
        // a RuntimeException from the chain is reported as an IOException
        try {
            // Stripping the request header means the relay is never offered an extension;
            // stripping the response header too means the WebSocket code sees no accepted
            // extension even if the relay sends one anyway.
            chain.proceed(
                chain.request().newBuilder()
                    .removeHeader("Sec-WebSocket-Extensions")
                    .build(),
            ).newBuilder()
                .removeHeader("Sec-WebSocket-Extensions")
                .build()
        } catch (e: RuntimeException) {
            // Callers that handle only IOException then still see this as a failed call.
            throw IOException("relay's answer broke the link", e)
        }
    }

    /**
     * Call on a builder before build(); only clients built afterwards get the interceptor and
     * factories. With plain false, plain connections keep the builder's existing socket factory
     * and their bytes do not pass through a guard.
     */
    fun apply(b: OkHttpClient.Builder, plain: Boolean) {
        b.addInterceptor(noExtensions)
        // A null key store makes the factory load the platform's default trusted certificates;
        // first() throws NoSuchElementException if no X509 trust manager results.
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(null as KeyStore?)
        val tm = tmf.trustManagers.filterIsInstance<X509TrustManager>().first()
        // prefer a TLS 1.3 context, fall back to TLS 1.2 where it is missing
        val sc = try {
            SSLContext.getInstance("TLSv1.3")
        } catch (_: NoSuchAlgorithmException) {
            SSLContext.getInstance("TLSv1.2")
        }
        sc.init(null, arrayOf(tm), null)
        // OkHttp requires the trust manager together with a custom factory and uses it for its own
        // certificate chain handling, so both must come from the same setup.
        b.sslSocketFactory(GuardedTls(sc.socketFactory), tm)
        if (plain) b.socketFactory(GuardedPlain)
    }

    /** Input stream that passes every chunk read through a [WsFrameGuard]. */
    internal class GuardedInput(s: InputStream) : FilterInputStream(s) {
        /**
         * One guard per stream, so its state carries across reads of the same connection and never
         * mixes connections.
         */
        private val guard = WsFrameGuard()
        private val one = ByteArray(1)
        /**
         * Single-byte reads go through the array overload so they also reach the guard; the mask
         * turns the signed byte into 0..255, e.g. byte -1 becomes 255.
         */
        override fun read(): Int = if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            // n is -1 at end of stream; only positive counts are handed on, and only the n bytes
            // actually filled starting at off, never the whole buffer.
            val n = super.read(b, off, len)
            if (n > 0) guard.look(b, off, n)
            return n
        }
    }

    /**
     * Plain socket factory whose sockets read through [GuardedInput].
     * Only the unconnected createSocket() is supported.
     */
    internal object GuardedPlain : SocketFactory() {
        /**
         * OkHttp connects this unconnected socket itself, then asks for its input stream.
         */
        override fun createSocket(): Socket = object : Socket() {
            // Lazy so the underlying stream is fetched only after connect, when
            // Socket.getInputStream no longer throws, and the same GuardedInput is returned on
            // every call.
            private val input by lazy { GuardedInput(super.getInputStream()) }
            override fun getInputStream(): InputStream = input
        }
        /**
         * The connecting overloads throw, so this factory only works with callers that create the
         * socket unconnected and connect it themselves.
         */
        override fun createSocket(h: String, p: Int) = throw UnsupportedOperationException()
        override fun createSocket(h: String, p: Int, l: InetAddress, lp: Int) = throw UnsupportedOperationException()
        override fun createSocket(h: InetAddress, p: Int) = throw UnsupportedOperationException()
        override fun createSocket(h: InetAddress, p: Int, l: InetAddress, lp: Int) = throw UnsupportedOperationException()
    }

    /**
     * TLS sockets from the delegate, limited to TLS 1.3/1.2 where supported
     * and wrapped in [GuardedSocket] so incoming bytes pass through [GuardedInput].
     */
    private class GuardedTls(private val delegate: SSLSocketFactory) : SSLSocketFactory() {
        /**
         * Every socket the delegate creates passes through here; the cast requires the delegate to
         * return an SSLSocket and throws ClassCastException otherwise.
         */
        private fun guardSocket(s: Socket): Socket {
            val tls = s as SSLSocket
            // keep only the modern protocol versions the socket supports
            val modern = listOf("TLSv1.3", "TLSv1.2").filter { it in tls.supportedProtocols }
            // For example, a socket supporting TLSv1.2 and TLSv1.1 ends up with only TLSv1.2
            // enabled; one supporting neither keeps its own enabled list.
            if (modern.isNotEmpty()) tls.enabledProtocols = modern.toTypedArray()
            return GuardedSocket(tls)
        }

        override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites
        override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites
        override fun createSocket(s: Socket, h: String, p: Int, auto: Boolean) =
            guardSocket(delegate.createSocket(s, h, p, auto))
        override fun createSocket(h: String, p: Int) = guardSocket(delegate.createSocket(h, p))
        override fun createSocket(h: String, p: Int, l: InetAddress, lp: Int) =
            guardSocket(delegate.createSocket(h, p, l, lp))
        override fun createSocket(h: InetAddress, p: Int) = guardSocket(delegate.createSocket(h, p))
        override fun createSocket(h: InetAddress, p: Int, l: InetAddress, lp: Int) =
            guardSocket(delegate.createSocket(h, p, l, lp))
    }

    /**
     * Forwards everything to the wrapped socket, except getInputStream,
     * which reads through [GuardedInput].
     */
    private class GuardedSocket(private val socket: SSLSocket) : SSLSocket() {
        /**
         * The wrapped SSLSocket's stream yields decrypted application data, so the guard sees
         * plaintext rather than TLS records; lazy keeps one guard per connection.
         */
        private val input by lazy { GuardedInput(socket.inputStream) }

        override fun getInputStream(): InputStream = input
        override fun getOutputStream(): OutputStream = socket.outputStream
        override fun getSupportedCipherSuites(): Array<String> = socket.supportedCipherSuites
        override fun getEnabledCipherSuites(): Array<String> = socket.enabledCipherSuites
        override fun setEnabledCipherSuites(v: Array<String>) { socket.enabledCipherSuites = v }
        override fun getSupportedProtocols(): Array<String> = socket.supportedProtocols
        override fun getEnabledProtocols(): Array<String> = socket.enabledProtocols
        override fun setEnabledProtocols(v: Array<String>) { socket.enabledProtocols = v }
        /**
         * Session and handshake calls reach the real socket, so hostname and certificate checks
         * after the handshake see the actual peer.
         */
        override fun getSession(): SSLSession = socket.session
        override fun getHandshakeSession(): SSLSession? = socket.handshakeSession
        override fun addHandshakeCompletedListener(l: HandshakeCompletedListener) =
            socket.addHandshakeCompletedListener(l)
        override fun removeHandshakeCompletedListener(l: HandshakeCompletedListener) =
            socket.removeHandshakeCompletedListener(l)
        @Throws(IOException::class)
        override fun startHandshake() = socket.startHandshake()
        override fun setUseClientMode(v: Boolean) { socket.useClientMode = v }
        override fun getUseClientMode() = socket.useClientMode
        override fun setNeedClientAuth(v: Boolean) { socket.needClientAuth = v }
        override fun getNeedClientAuth() = socket.needClientAuth
        override fun setWantClientAuth(v: Boolean) { socket.wantClientAuth = v }
        override fun getWantClientAuth() = socket.wantClientAuth
        override fun setEnableSessionCreation(v: Boolean) { socket.enableSessionCreation = v }
        override fun getEnableSessionCreation() = socket.enableSessionCreation
        override fun getSSLParameters(): SSLParameters = socket.sslParameters
        override fun setSSLParameters(p: SSLParameters) { socket.sslParameters = p }
        @Throws(IOException::class)
        override fun close() = socket.close()
        override fun isClosed() = socket.isClosed
        override fun isConnected() = socket.isConnected
        override fun isBound() = socket.isBound
        override fun isInputShutdown() = socket.isInputShutdown
        override fun isOutputShutdown() = socket.isOutputShutdown
        @Throws(IOException::class)
        override fun shutdownInput() = socket.shutdownInput()
        @Throws(IOException::class)
        override fun shutdownOutput() = socket.shutdownOutput()
        @Throws(SocketException::class)
        override fun getSoTimeout() = socket.soTimeout
        @Throws(SocketException::class)
        override fun setSoTimeout(t: Int) { socket.soTimeout = t }
        @Throws(SocketException::class)
        override fun getTcpNoDelay() = socket.tcpNoDelay
        @Throws(SocketException::class)
        override fun setTcpNoDelay(v: Boolean) { socket.tcpNoDelay = v }
        @Throws(SocketException::class)
        override fun getKeepAlive() = socket.keepAlive
        @Throws(SocketException::class)
        override fun setKeepAlive(v: Boolean) { socket.keepAlive = v }
        override fun getInetAddress(): InetAddress? = socket.inetAddress
        override fun getLocalAddress(): InetAddress? = socket.localAddress
        override fun getPort() = socket.port
        override fun getLocalPort() = socket.localPort
        override fun getRemoteSocketAddress(): SocketAddress? = socket.remoteSocketAddress
        override fun getLocalSocketAddress(): SocketAddress? = socket.localSocketAddress
    }
}
