package it.blackout.mesh

import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import javax.net.SocketFactory
import okhttp3.Dns

/**
 * Tiny SOCKS5 (RFC 1928) client, CONNECT only, with user name/password
 * authentication.  Sockets are tunnelled through a SOCKS port on 127.0.0.1.
 */
object Socks5 {
    fun factory(port: Int, user: String): SocketFactory = object : SocketFactory() {
        override fun createSocket(h: String, p: Int): Socket = no()
        override fun createSocket(h: String, p: Int, l: InetAddress, lp: Int): Socket = no()
        override fun createSocket(h: InetAddress, p: Int): Socket = no()
        override fun createSocket(h: InetAddress, p: Int, l: InetAddress, lp: Int): Socket = no()
        // Only the no-argument form works, because the other forms would connect at once and skip
        // the tunnel.
        override fun createSocket(): Socket = Tunnel(port, user)
        private fun no(): Nothing =
            throw UnsupportedOperationException("OkHttp makes unconnected sockets")
    }

    /** Socket whose connect() negotiates the SOCKS5 tunnel to the destination. */
    private class Tunnel(private val proxy: Int, private val user: String) : Socket() {
        override fun connect(to: SocketAddress, timeout: Int) {
            val a = to as InetSocketAddress
            super.connect(InetSocketAddress("127.0.0.1", proxy), timeout)
            // A 60-second read timeout covers the handshake, and the caller's own soTimeout is
            // restored afterwards.
            val t = soTimeout
            soTimeout = 60_000
            handshake(getInputStream(), getOutputStream(), a.hostString, a.port, user)
            soTimeout = t
        }
    }

    val noDns: Dns = object : Dns {
        override fun lookup(hostname: String): List<InetAddress> =
            listOf(InetAddress.getByAddress(hostname, ByteArray(4))) // placeholder; never dials
    }

    fun handshake(i: InputStream, o: OutputStream,
                  host: String, port: Int, user: String) {
        val din = DataInputStream(i)
        o.write(byteArrayOf(5, 1, 2)); o.flush()                 // greeting: user/pass
        val sel = readExact(din, 2)
        if (!sel.contentEquals(byteArrayOf(5, 2))) throw IOException("SOCKS: no user name method")
        val u = user.toByteArray(Charsets.UTF_8)
        // Sub-negotiation version 1, then the length-prefixed user name and a fixed one-byte
        // password.
        o.write(byteArrayOf(1, u.size.toByte()) + u + byteArrayOf(1, 'x'.code.toByte())); o.flush()
        if (readExact(din, 2)[1] != 0.toByte()) throw IOException("SOCKS: user name refused")
        val h = host.toByteArray(Charsets.UTF_8)
        // CONNECT with address type 3 (domain name) and the port in big-endian order; for example,
        // 443 is sent as 0x01 0xBB.
        o.write(byteArrayOf(5, 1, 0, 3, h.size.toByte())
            + h + byteArrayOf((port ushr 8).toByte(), port.toByte())); o.flush()
        val rep = readExact(din, 4)
        if (rep[1] != 0.toByte()) throw IOException("SOCKS: connection refused (${rep[1]})")
        // Works out the length of the bound address: 4 bytes for IPv4, 16 for IPv6, or a length
        // byte followed by the name.
        val tail = when (rep[3].toInt()) {
            1 -> 4; 4 -> 16
            3 -> readExact(din, 1)[0].toInt() and 0xff
            else -> throw IOException("SOCKS: bad address type")
        }
        // Reads and discards the rest of the reply so the stream starts exactly at the tunnelled
        // data.
        readExact(din, tail + 2)                                  // bnd.addr + bnd.port
    }

    private fun readExact(d: DataInputStream, n: Int) = ByteArray(n).also { d.readFully(it) }
}
