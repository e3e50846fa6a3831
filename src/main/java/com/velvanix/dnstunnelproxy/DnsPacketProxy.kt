/*
 * Parses each device packet into an IPv4 envelope, a UDP datagram and a DNS message, picks a
 * handle, and records the envelope and handle under the packet's DeviceWriteToken. When
 * processUpstreamResponse arrives for that token, the entry is removed. The answer, possibly
 * rewritten by the handle, is then wrapped in a reply envelope and written through tunnelHandle.
 * informFailedRequest also removes the entry, so each token is answered or failed at most once.
 */
package com.velvanix.dnstunnelproxy

import com.velvanix.vpntunnelproxy.DeviceWriteToken
import com.velvanix.vpntunnelproxy.FutureAnswer
import com.velvanix.vpntunnelproxy.PacketProxy
import com.velvanix.vpntunnelproxy.ReceivedAnswer
import com.velvanix.vpntunnelproxy.TunnelHandle
import java.util.concurrent.ConcurrentHashMap
import org.minidns.dnsmessage.DnsMessage
import org.pcap4j.packet.IpSelector
import org.pcap4j.packet.IpV4Packet
import org.pcap4j.packet.UdpPacket
import org.pcap4j.packet.UnknownPacket

/** Hands each DNS query to the first handle by priority that wants it; answers go back in its envelope. */
class DnsPacketProxy(handles: List<DnsHandle>) : PacketProxy {
    override var tunnelHandle: TunnelHandle? = null
    /**
     * sortedBy is stable and compares enum ordinals, so OVERRIDE_ALL handles come first and
     * handles of equal priority keep their list order.
     */
    private val handles = handles.sortedBy { it.priority() }
    private val requests = ConcurrentHashMap<DeviceWriteToken, Pair<Packet, DnsHandle>>()

    init {
        // Inside init the name resolves to the constructor parameter, which is the unsorted list
        // holding the same handles.
        handles.forEach { it.injectPacketProxy(this) }
    }

    /** Anything but an IPv4/UDP packet holding a DNS message is dropped. */
    override suspend fun handleDevicePacket(deviceWriteToken: DeviceWriteToken, data: ByteArray) {
        val envelope = runCatching { IpSelector.newPacket(data, 0, data.size) }.getOrNull() as? Packet ?: return
        val udpPacket = envelope.get(UdpPacket::class.java) ?: return
        val dnsMessage = runCatching { DnsMessage(udpPacket.payload.rawData) }.getOrNull() ?: return
        val destination = envelope.header.dstAddr
        val port = udpPacket.header.dstPort.valueAsInt()
        val handle = handles.firstOrNull {
            if (it.handlesSpecificRequests) it.shouldHandleRequest(dnsMessage)
            else it.shouldHandleDestination(destination, port)
        } ?: return
        // The entry is stored before forwarding because a handle may deliver the answer before
        // forwardDnsQuestion returns, as the TCP handle does, and the entry must already exist to
        // be removed.
        requests[deviceWriteToken] = envelope to handle
        handle.forwardDnsQuestion(deviceWriteToken, dnsMessage, envelope, handle.remapDestination(destination, port))
    }

    override suspend fun processUpstreamResponse(deviceWriteToken: DeviceWriteToken, answer: ReceivedAnswer) {
        answer.socket.close()
        // No entry means the token was already answered, failed or cleared; the socket was closed
        // above in any case.
        val (envelope, handle) = requests.remove(deviceWriteToken) ?: return
        var payload = answer.data
        if (handle.shouldModifyUpstreamResponse(answer, payload)) {
            payload = handle.modifyUpstreamResponse(DnsMessage(payload)).toArray()
        }
        val udpPacket = envelope.get(UdpPacket::class.java)
        val udpAnswer = UdpPacket.Builder(udpPacket)
            .srcAddr(envelope.header.dstAddr).dstAddr(envelope.header.srcAddr)
            .srcPort(udpPacket.header.dstPort).dstPort(udpPacket.header.srcPort)
            .payloadBuilder(UnknownPacket.Builder().rawData(payload))
            .correctChecksumAtBuild(true).correctLengthAtBuild(true)
        val ipAnswer = IpV4Packet.Builder(envelope)
            .srcAddr(envelope.header.dstAddr).dstAddr(envelope.header.srcAddr)
            .payloadBuilder(udpAnswer)
            .correctChecksumAtBuild(true).correctLengthAtBuild(true)
            .build()
        tunnelHandle?.writeToDevice(ipAnswer.rawData)
    }

    override fun informFailedRequest(request: FutureAnswer, failureReason: Throwable) {
        requests.remove(request.deviceWriteToken)?.second?.informFailedRequest(request, failureReason)
    }

    fun cleanup() {
        handles.forEach { it.cleanup() }
        requests.clear()
    }
}
