/*
 * Sends one DNS query to its upstream server over a new TCP connection and hands the answer to the
 * proxy given through injectPacketProxy, which closes the socket when it takes the answer. Without
 * an envelope the query is only written and nothing is read. Every IOException is caught here, so
 * no failure leaves this method.
 */
package com.velvanix.dnstunnelproxy

import com.velvanix.vpntunnelproxy.DeviceWriteToken
import com.velvanix.vpntunnelproxy.PacketProxy
import com.velvanix.vpntunnelproxy.ReceivedAnswer
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.Socket

/** Sends each query over TCP, with DNS's 2-byte length prefix. */
abstract class AbstractTCPDnsHandle : DnsHandle() {
    override fun name(): String = AbstractTCPDnsHandle::class.java.simpleName
    var dnsPacketProxy: PacketProxy? = null

    override suspend fun sendPacketToUpstreamDNSServer(
        deviceWriteToken: DeviceWriteToken,
        outgoingPacket: DatagramPacket,
        originalEnvelope: Packet?
    ) {
        val socket = Socket()
        try {
            // Protection has to come before connect so that the connection goes out past the VPN
            // instead of looping back into it. When no proxy or tunnel handle is set, the ?. chain
            // skips this step.
            dnsPacketProxy?.tunnelHandle?.protectSocket(socket)
            socket.connect(outgoingPacket.socketAddress)
            val output = DataOutputStream(socket.getOutputStream())
            output.writeShort(outgoingPacket.length)
            output.write(outgoingPacket.data, outgoingPacket.offset, outgoingPacket.length)
            if (originalEnvelope == null) {
                socket.close()
                return
            }
            val input = DataInputStream(socket.getInputStream())
            // The unsigned prefix gives 0 to 65535; for example, the bytes 0x00 0x1D give a
            // 29-byte buffer. If the stream ends sooner, readFully throws EOFException, which is
            // an IOException.
            val answer = ByteArray(input.readUnsignedShort())
            input.readFully(answer)
            dnsPacketProxy?.processUpstreamResponse(deviceWriteToken, ReceivedAnswer(answer, socket))
        } catch (ex: IOException) {
            ex.printStackTrace()
            // As in the UDP handle, the query bytes are handed back as the answer.
            if (originalEnvelope != null) {
                dnsPacketProxy?.processUpstreamResponse(deviceWriteToken, ReceivedAnswer(outgoingPacket.data, socket))
            } else socket.close()
        }
    }

    override fun injectPacketProxy(packetProxy: DnsPacketProxy) {
        this.dnsPacketProxy = packetProxy
    }

    override fun cleanup() {
        dnsPacketProxy = null
    }
}
