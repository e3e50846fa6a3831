/*
 * Drives the DNS tunnel end to end on Robolectric. One test starts DnsVpnService over a
 * socket-pair tun device and a local UDP server. Another feeds a single packet through
 * TunnelHandle to a captive-portal TCP handle and a failing UDP handle. The last checks
 * CacheStrategy's numbers, and answers are decoded back from IPv4/UDP to check their addresses and
 * ports.
 */
package com.velvanix.dnstunnelproxy

import android.content.Intent
import android.net.VpnService
import android.os.Looper
import android.preference.PreferenceManager
import com.sun.net.httpserver.HttpServer
import com.velvanix.vpntunnelproxy.TunnelHandle
import java.io.*
import java.net.*
import java.nio.ByteBuffer
import java.util.concurrent.*
import kotlin.concurrent.thread
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.minidns.dnsmessage.*
import org.minidns.record.Record
import org.pcap4j.packet.*
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.*
import tv.galvovex.dnschangermini.DnsVpnService
import tv.galvovex.dnschangermini.ServerDnsHandle

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowProtectingVpnService::class])
class DnsTunnelTest {
    private val loopback = InetAddress.getByName("127.0.0.1")
    private val dnsQuery = DnsMessage.builder().setId(7).setQuestion(Question("example.com", Record.TYPE.A)).build().toArray()

    // The device, 127.0.0.2 at port 40000, sends dnsQuery to 127.0.0.1 at port.
    private fun devicePacket(port: Int) = ByteBuffer.allocate(28 + dnsQuery.size)
        .put(byteArrayOf(0x45, 0, 0, (28 + dnsQuery.size).toByte(), 0, 0, 0, 0, 64, 17, 0, 0, 127, 0, 0, 2, 127, 0, 0, 1))
        .putShort(40000.toShort()).putShort(port.toShort()).putShort((8 + dnsQuery.size).toShort()).putShort(0)
        .put(dnsQuery).array()

    private fun answerPayload(answer: ByteArray, port: Int): String {
        val ip = IpSelector.newPacket(answer, 0, answer.size) as IpV4Packet
        val udp = ip.get(UdpPacket::class.java)
        assertEquals(listOf(loopback, InetAddress.getByName("127.0.0.2")), listOf(ip.header.srcAddr, ip.header.dstAddr))
        assertEquals(listOf(port, 40000), listOf(udp.header.srcPort.valueAsInt(), udp.header.dstPort.valueAsInt()))
        return udp.payload.rawData.decodeToString()
    }

    @Test
    @Config(shadows = [ShadowTunBuilder::class])
    @Suppress("DEPRECATION")
    fun serviceForwardsTheDevicesDnsToTheServerSettingAndStopsOnStopKill() {
        val app = RuntimeEnvironment.getApplication()
        // commit writes at once, so the service reads the test server's address when it starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("dns_server", "127.0.0.1").commit()
        // The timeout turns a lost query into a test failure instead of a hang.
        val server = DatagramSocket(0, loopback).apply { soTimeout = 10000 }
        val service = Robolectric.buildService(DnsVpnService::class.java).create().startCommand(0, 1)
        val device = ShadowTunBuilder.device!!
        // The destination port is the server's own port, which ServerDnsHandle keeps while
        // remapping the address to the preference.
        device.write(ByteBuffer.wrap(devicePacket(server.localPort)))

        val query = DatagramPacket(ByteArray(512), 512)
        server.receive(query)
        assertArrayEquals(dnsQuery, query.data.copyOf(query.length))
        // This is not a DNS message; ServerDnsHandle never parses answers, so the bytes reach the
        // device unchanged.
        server.send(DatagramPacket("answer".toByteArray(), 6, query.socketAddress))
        val answer = ByteBuffer.allocate(1500)
        device.read(answer)
        assertEquals("answer", answerPayload(answer.array().copyOf(answer.position()), server.localPort))

        app.sendBroadcast(Intent("stop_kill"))
        // Runs the queued broadcast so that the receiver's stopSelf takes effect.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "stopservice" })
    }

    // A UDP send to port 0 fails.
    private fun ask(handles: List<DnsHandle>): String {
        // TunnelHandle.run returns after the one packet because the byte stream then ends, while
        // the answer arrives later from a scope coroutine; the queue hands it to the waiting poll.
        val answers = LinkedBlockingQueue<ByteArray>()
        val device = object : OutputStream() {
            // Only the array write is expected, so a single-byte write would mean the answer was
            // split.
            override fun write(b: Int) = throw UnsupportedOperationException()
            override fun write(b: ByteArray, off: Int, len: Int) = answers.put(b.copyOfRange(off, off + len))
        }
        val proxy = DnsPacketProxy(handles)
        TunnelHandle(VpnService(), ByteArrayInputStream(devicePacket(0)), device, proxy).run()
        return answerPayload(answers.poll(10, TimeUnit.SECONDS)!!, 0).also { proxy.cleanup() }
    }

    @Test
    fun queriesGoOverTcpWhileACaptivePortalIsActiveAndFailedUdpSendsAnswerWithTheQuery() {
        // Serves one connection and prefixes its answer with tcp, so the test can tell which path
        // answered.
        val tcpServer = ServerSocket(0, 1, loopback)
        thread(isDaemon = true) {
            tcpServer.accept().use {
                val query = DataInputStream(it.getInputStream()).run { ByteArray(readUnsignedShort()).also(::readFully) }
                DataOutputStream(it.getOutputStream()).run { writeShort(query.size + 3); write("tcp".toByteArray() + query) }
            }
        }
        // A 302 makes the check see a portal and a 204 means none. With no portal the UDP send
        // fails and the answer is the query itself, hence the empty prefix.
        for ((status, answeredBy) in listOf(302 to "tcp", 204 to "")) {
            val checks = CountDownLatch(2)
            val portalCheck = HttpServer.create(InetSocketAddress(loopback, 0), 0)
            portalCheck.createContext("/") { it.sendResponseHeaders(status, -1); it.close(); checks.countDown() }
            portalCheck.start()
            val captivePortal = CaptivePortalTcpDnsHandle(
                { loopback }, tcpServer.localPort, "http://127.0.0.1:${portalCheck.address.port}/", checkIntervalMs = 50L, checkDelayMs = 0L
            )
            // The second check shows that the first one's result is in place.
            assertTrue(checks.await(10, TimeUnit.SECONDS))
            // ServerDnsHandle comes first in the list, so a tcp answer shows the priority sort
            // placing the portal handle ahead of it.
            assertEquals(answeredBy + dnsQuery.decodeToString(), ask(listOf(ServerDnsHandle(loopback), captivePortal)))
            portalCheck.stop(0)
        }
        tcpServer.close()
    }

    @Test
    fun cacheStrategyKeepsEightyPercentAndRefusesMoreThanTheMaximum() {
        // 80 is 80 percent of 100, and 5 comes from 7 × 0.8 = 5.6 rounded down. With a second
        // argument of 10 the count is 10, and 11, which is above the first argument, is refused.
        assertEquals(listOf(80, 5, 10), listOf(CacheStrategy(100), CacheStrategy(7), CacheStrategy(10, 10)).map { it.cacheCountAfterCleanup })
        assertThrows(IllegalArgumentException::class.java) { CacheStrategy(10, 11) }
    }
}
