/*
 * Declares what every handle must provide to DnsPacketProxy. Priority and the should-handle checks
 * choose the handle for a query, remapDestination names its real upstream, and the forward and
 * send methods carry the query out. The modify pair may then rewrite the answer before it goes
 * back to the device. The proxy calls injectPacketProxy from its constructor and cleanup from its
 * own cleanup.
 */
package com.velvanix.dnstunnelproxy

import com.velvanix.vpntunnelproxy.DeviceWriteToken
import com.velvanix.vpntunnelproxy.FutureAnswer
import com.velvanix.vpntunnelproxy.ReceivedAnswer
import java.net.DatagramPacket
import java.net.InetAddress
import org.minidns.dnsmessage.DnsMessage
import org.pcap4j.packet.IpV4Packet

/** The IP envelope of a device packet. */
typealias Packet = IpV4Packet

/** Handles are asked in this order. */
enum class Priority { OVERRIDE_ALL, NORMAL }

data class UpstreamAddress(val address: InetAddress, val port: Int)

abstract class DnsHandle {
    abstract fun name(): String
    abstract fun priority(): Priority
    /**
     * Chooses which check the proxy makes: true calls shouldHandleRequest on the parsed message,
     * and false calls shouldHandleDestination with the query's IP address and UDP port.
     */
    abstract val handlesSpecificRequests: Boolean

    abstract suspend fun shouldHandleRequest(dnsMessage: DnsMessage): Boolean
    abstract suspend fun shouldHandleDestination(destinationAddress: InetAddress, port: Int): Boolean
    abstract suspend fun remapDestination(destinationAddress: InetAddress, port: Int): UpstreamAddress

    abstract suspend fun forwardDnsQuestion(
        deviceWriteToken: DeviceWriteToken,
        dnsMessage: DnsMessage,
        originalEnvelope: Packet?,
        realDestination: UpstreamAddress
    )

    abstract suspend fun sendPacketToUpstreamDNSServer(
        deviceWriteToken: DeviceWriteToken,
        outgoingPacket: DatagramPacket,
        originalEnvelope: Packet?
    )

    abstract suspend fun shouldModifyUpstreamResponse(answer: ReceivedAnswer, receivedPayload: ByteArray): Boolean
    abstract suspend fun modifyUpstreamResponse(dnsMessage: DnsMessage): DnsMessage
    abstract fun informFailedRequest(request: FutureAnswer, failureReason: Throwable)
    abstract fun injectPacketProxy(packetProxy: DnsPacketProxy)
    abstract fun cleanup()

    /**
     * Takes only the address; the port stays in the UpstreamAddress for the caller to use.
     */
    fun selectAddress(upstreamAddress: UpstreamAddress): InetAddress = upstreamAddress.address
}
