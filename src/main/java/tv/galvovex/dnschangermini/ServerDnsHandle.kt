/*
 * Acts as the catch-all handle: with NORMAL priority and both checks true, it takes any query that
 * an earlier handle in the sorted list declined. It rebuilds the datagram from the parsed message
 * and passes it to sendPacketToUpstreamDNSServer. Answers go back unmodified, and failures are
 * ignored.
 */
package tv.galvovex.dnschangermini

import com.velvanix.dnstunnelproxy.AbstractUDPDnsHandle
import com.velvanix.dnstunnelproxy.Packet
import com.velvanix.dnstunnelproxy.Priority
import com.velvanix.dnstunnelproxy.UpstreamAddress
import com.velvanix.vpntunnelproxy.DeviceWriteToken
import com.velvanix.vpntunnelproxy.FutureAnswer
import com.velvanix.vpntunnelproxy.ReceivedAnswer
import java.net.DatagramPacket
import java.net.InetAddress
import org.minidns.dnsmessage.DnsMessage

/** Forwards every query unchanged over UDP to [server], at the query's own port. */
class ServerDnsHandle(private val server: InetAddress) : AbstractUDPDnsHandle() {
    override fun priority() = Priority.NORMAL
    override val handlesSpecificRequests = false
    override suspend fun shouldHandleRequest(dnsMessage: DnsMessage) = true
    override suspend fun shouldHandleDestination(destinationAddress: InetAddress, port: Int) = true
    override suspend fun remapDestination(destinationAddress: InetAddress, port: Int) = UpstreamAddress(server, port)

    override suspend fun forwardDnsQuestion(
        deviceWriteToken: DeviceWriteToken,
        dnsMessage: DnsMessage,
        originalEnvelope: Packet?,
        realDestination: UpstreamAddress
    ) = dnsMessage.toArray().let {
        // The bytes come from toArray on the parsed message, not from the device's datagram.
        sendPacketToUpstreamDNSServer(deviceWriteToken, DatagramPacket(it, it.size, selectAddress(realDestination), realDestination.port), originalEnvelope)
    }

    override suspend fun shouldModifyUpstreamResponse(answer: ReceivedAnswer, receivedPayload: ByteArray) = false
    override suspend fun modifyUpstreamResponse(dnsMessage: DnsMessage) = dnsMessage
    override fun informFailedRequest(request: FutureAnswer, failureReason: Throwable) {}
}
