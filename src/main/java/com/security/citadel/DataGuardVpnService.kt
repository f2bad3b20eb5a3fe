/*
 * Runs a VPN in one of two modes chosen by start actions: a blockade that routes all IPv4 and IPv6
 * traffic into a tunnel nothing reads, or a DNS mode that routes only two resolver addresses into
 * the tunnel. In DNS mode a daemon thread reads packets from the tunnel descriptor and keeps IPv4
 * UDP queries to port 53. It relays each query payload through a protected socket to the primary
 * resolver and writes a hand-built IPv4/UDP reply back into the tunnel. vpnInterface and dnsThread
 * are the shared state, and both establish and tearDown interrupt the thread and close the
 * interface first.
 */
package com.security.citadel

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

class DataGuardVpnService : VpnService() {

    companion object {
        const val ACTION_STOP        = "com.security.citadel.VPN_STOP"
        const val ACTION_START_FILTER = "com.security.citadel.START_FILTER"
        const val ACTION_START_BLOCK  = "com.security.citadel.START_BLOCK"

        private const val TAG            = "CaldaliaVPN"
        private const val DNS_PRIMARY    = "1.1.1.2"      // Cloudflare
        private const val DNS_SECONDARY  = "1.0.0.2"
        private const val DNS_PORT       = 53
        /**
         * Packages listed here are excluded with addDisallowedApplication, so their traffic
         * bypasses the tunnel in both modes.
         */
        private val ANDROID_AUTO_PACKAGES = listOf(
            "com.google.android.projection.gearhead",
        )
    }

    private var vpnInterface: ParcelFileDescriptor? = null
    private var dnsThread: Thread? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // A sticky restart delivers a null intent: the protection service, which owns the
            // mode, is started so it sends the start action for the mode again.
            null                -> { startService(Intent(this, DataGuardService::class.java)); return START_STICKY }
            // Every branch returns START_STICKY, so after the process is killed the system may
            // restart the service with a null intent.
            ACTION_STOP         -> { tearDown(); return START_STICKY }
            ACTION_START_FILTER -> { establish(blockAll = false); return START_STICKY }
            ACTION_START_BLOCK  -> { establish(blockAll = true); return START_STICKY }
        }
        return START_STICKY
    }

    /**
     * Blockade:    all traffic stopped (addRoute 0.0.0.0/0, no DNS servers → black hole).
     * Web Shield: only DNS traffic routed through VPN tunnel to Cloudflare.
     *              Non-DNS traffic is not routed through the tunnel.
     */
    private fun establish(blockAll: Boolean) {
        // Releasing the old thread and tunnel first lets a second start action switch modes
        // without leaving the previous interface open.
        dnsThread?.interrupt(); dnsThread = null
        vpnInterface?.close(); vpnInterface = null

        val builder = Builder()
            .setSession("Caldalia Shield")
            .addAddress("10.255.255.2", 32)
            .setMtu(1500)

        if (blockAll) {
            // Default routes for both address families send every packet into the tunnel, and
            // because no thread reads the descriptor in this mode, those packets are dropped.
            builder.addRoute("0.0.0.0", 0).addRoute("::", 0)
            Log.d(TAG, "VPN: Blockade mode — all traffic stopped")
        } else {
            // Only the two /32 routes enter the tunnel, so other traffic leaves normally, while
            // the DNS server settings make queries go to exactly those routed addresses.
            builder
                .addDnsServer(DNS_PRIMARY)
                .addDnsServer(DNS_SECONDARY)
                .addRoute(DNS_PRIMARY, 32)
                .addRoute(DNS_SECONDARY, 32)
            Log.d(TAG, "VPN: Web Shield — DNS filtered via Cloudflare")
        }

        // addDisallowedApplication throws for a package that is not installed, and the catch lets
        // the tunnel come up anyway.
        ANDROID_AUTO_PACKAGES.forEach { pkg ->
            try { builder.addDisallowedApplication(pkg) } catch (_: Exception) {}
        }

        try {
            vpnInterface = builder.establish()
            // builder.establish() can return null, and in that case startDnsForwarding returns
            // early without starting a thread.
            if (!blockAll) startDnsForwarding()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to establish VPN", e)
        }
    }

    private fun startDnsForwarding() {
        val pfd = vpnInterface ?: return
        dnsThread = Thread {
            val inStream  = FileInputStream(pfd.fileDescriptor)
            val outStream = FileOutputStream(pfd.fileDescriptor)
            val buf       = ByteArray(65535)

            while (!Thread.currentThread().isInterrupted) {
                try {
                    val len = inStream.read(buf)
                    // 28 bytes is a 20-byte minimum IPv4 header plus the 8-byte UDP header, and a
                    // shorter read cannot hold a UDP datagram.
                    if (len < 28) continue

                    // IPv4 only
                    val version = (buf[0].toInt() and 0xFF) shr 4
                    if (version != 4) continue

                    // The low nibble counts 32-bit words, so a first byte of 0x45 gives 5 × 4 = 20
                    // and the UDP header starts at byte 20.
                    val ipHdrLen = (buf[0].toInt() and 0x0F) * 4
                    val protocol = buf[9].toInt() and 0xFF
                    if (protocol != 17) continue // UDP only

                    val dstPort = ((buf[ipHdrLen + 2].toInt() and 0xFF) shl 8) or
                                  (buf[ipHdrLen + 3].toInt() and 0xFF)
                    if (dstPort != DNS_PORT) continue

                    val srcPort = ((buf[ipHdrLen].toInt() and 0xFF) shl 8) or
                                  (buf[ipHdrLen + 1].toInt() and 0xFF)
                    val dnsOff  = ipHdrLen + 8
                    // The payload length comes from the read length, not from the IP total-length
                    // field.
                    val dnsLen  = len - dnsOff
                    if (dnsLen <= 0) continue

                    val dnsQuery = buf.copyOfRange(dnsOff, dnsOff + dnsLen)
                    val srcIp    = buf.copyOfRange(12, 16) // client IP = original source of DNS packet
                    val serverIp = buf.copyOfRange(16, 20) // the DNS server the client asked

                    // When relaying fails or times out, the query is dropped with no reply
                    // written.
                    val dnsReply = relayDns(dnsQuery) ?: continue
                    // The reply goes back to the client's address and port and carries the server
                    // the client asked as its source, even though relayDns always queries
                    // DNS_PRIMARY.
                    val packet   = buildIpUdpPacket(srcIp, srcPort, dnsReply, serverIp)
                    outStream.write(packet)
                } catch (e: InterruptedException) {
                    break
                } catch (_: Exception) {
                }
            }
        }.also { it.isDaemon = true; it.name = "citadel-dns"; it.start() }
    }

    private fun relayDns(query: ByteArray): ByteArray? {
        var socket: DatagramSocket? = null
        return try {
            // protect keeps this socket outside the VPN, because otherwise its packet to
            // DNS_PRIMARY would match the /32 route and loop back into the tunnel.
            socket       = DatagramSocket().apply { protect(this) }
            val server   = InetAddress.getByName(DNS_PRIMARY)
            // Queries are handled one at a time, so this 3000 ms limit also bounds how long later
            // queries wait.
            socket.soTimeout = 3000
            socket.send(DatagramPacket(query, query.size, server, DNS_PORT))
            val resp = ByteArray(65535)
            val dp   = DatagramPacket(resp, resp.size)
            socket.receive(dp)
            resp.copyOf(dp.length)
        } catch (_: Exception) { null } finally { socket?.close() }
    }

    private fun buildIpUdpPacket(dstIp: ByteArray, dstPort: Int, payload: ByteArray, srcIp: ByteArray): ByteArray {
        val totalLen = 20 + 8 + payload.size
        val pkt      = ByteArray(totalLen)

        // IPv4
        pkt[0] = 0x45.toByte()
        pkt[1] = 0x00.toByte()
        pkt[2] = (totalLen shr 8).toByte()
        pkt[3] = (totalLen and 0xFF).toByte()
        pkt[6] = 0x40.toByte()  // DF flag
        pkt[8] = 0x40.toByte()  // TTL 64
        pkt[9] = 0x11.toByte()  // UDP
        // Source: the server the query was sent to (1.1.1.2 or 1.0.0.2), so the client accepts the reply
        pkt[12] = srcIp[0]; pkt[13] = srcIp[1]; pkt[14] = srcIp[2]; pkt[15] = srcIp[3]
        pkt[16] = dstIp[0]; pkt[17] = dstIp[1]; pkt[18] = dstIp[2]; pkt[19] = dstIp[3]

        // IP header checksum
        var sum = 0
        // The ten header words are summed while the checksum field is still zero, carries are
        // folded and the result is inverted, so 0x2A3B4 folds to 0xA3B6 and gives a checksum of
        // 0x5C49.
        for (i in 0..18 step 2) sum += ((pkt[i].toInt() and 0xFF) shl 8) or (pkt[i + 1].toInt() and 0xFF)
        while (sum shr 16 != 0) sum = (sum and 0xFFFF) + (sum shr 16)
        val cksum = sum.inv() and 0xFFFF
        pkt[10] = (cksum shr 8).toByte(); pkt[11] = (cksum and 0xFF).toByte()

        // UDP
        val udpLen = 8 + payload.size
        val u = 20
        // Source port 53 mirrors the query's destination port, and the destination port is the
        // client's original source port.
        pkt[u]     = 0x00.toByte(); pkt[u + 1] = DNS_PORT.toByte()
        pkt[u + 2] = (dstPort shr 8).toByte(); pkt[u + 3] = (dstPort and 0xFF).toByte()
        pkt[u + 4] = (udpLen shr 8).toByte(); pkt[u + 5] = (udpLen and 0xFF).toByte()

        // The UDP checksum bytes stay zero, which in IPv4 means no checksum.
        System.arraycopy(payload, 0, pkt, 28, payload.size)
        return pkt
    }

    /**
     * After a stop action, onDestroy calls this again, and the second call finds both fields null
     * and only calls stopSelf.
     */
    private fun tearDown() {
        dnsThread?.interrupt(); dnsThread = null
        vpnInterface?.close(); vpnInterface = null
        stopSelf()
    }

    override fun onDestroy()  { super.onDestroy(); tearDown() }
    override fun onRevoke()   { tearDown() }
}
