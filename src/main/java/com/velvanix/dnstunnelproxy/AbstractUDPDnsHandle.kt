/*
 * Forwards DNS queries upstream over UDP using a fresh DatagramSocket for each query, with the
 * PacketProxy set by injectPacketProxy and cleared by cleanup. When an original envelope exists,
 * the socket is handed to the tunnel so the reply can be read later; otherwise it is closed right
 * after sending.
 */
package com.velvanix.dnstunnelproxy

import com.velvanix.vpntunnelproxy.DeviceWriteToken
import com.velvanix.vpntunnelproxy.PacketProxy
import com.velvanix.vpntunnelproxy.ReceivedAnswer
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket

abstract class AbstractUDPDnsHandle : DnsHandle() {
    override fun name(): String = AbstractUDPDnsHandle::class.java.simpleName
    var dnsPacketProxy: PacketProxy? = null

    override suspend fun sendPacketToUpstreamDNSServer(
        deviceWriteToken: DeviceWriteToken,
        outgoingPacket: DatagramPacket,
        originalEnvelope: Packet?
    ) {
        val udpSocket = DatagramSocket()
        try{
            dnsPacketProxy?.tunnelHandle?.protectSocket(udpSocket)
            udpSocket.send(outgoingPacket)
            // The socket is not closed here, because FutureDnsAnswer keeps it open to read the
            // upstream reply.
            if(originalEnvelope != null) dnsPacketProxy?.tunnelHandle?.addForwardedPacket(FutureDnsAnswer(deviceWriteToken, udpSocket))
            else udpSocket.close()
        }catch (ex: IOException){
            ex.printStackTrace()
            if (originalEnvelope != null) {
                // If sending fails, the outgoing query bytes and the socket go straight to
                // processUpstreamResponse.
                dnsPacketProxy?.processUpstreamResponse(deviceWriteToken, ReceivedAnswer(outgoingPacket.data, udpSocket))
            } else udpSocket.close()
        }
    }

    override fun injectPacketProxy(packetProxy: DnsPacketProxy) {
        this.dnsPacketProxy = packetProxy
    }

    override fun cleanup() {
        dnsPacketProxy = null
    }
}
