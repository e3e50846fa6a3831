package com.velvanix.dnstunnelproxy

import com.velvanix.vpntunnelproxy.DeviceWriteToken
import com.velvanix.vpntunnelproxy.FutureAnswer
import com.velvanix.vpntunnelproxy.ReceivedAnswer
import java.io.IOException
import java.net.DatagramPacket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.minidns.dnsmessage.DnsMessage

/**
 * A [DnsHandle] that redirects UDP requests to the selected DNS server over TCP, if the device has a
 * captive portal active.
 *
 * A captive portal is an active redirect to a site asking the user to sign into the wireless
 * network.
 *
 * The algorithm that checks whether a captive portal is active is based on one by Google. It
 * requires access to a status code.
 */
class CaptivePortalTcpDnsHandle(
    targetDnsServer: () -> InetAddress,
    val targetPort: Int = 53,
    val captivePortalURL: String = "https://clients3.google.com/generate_204",
    val expectedStatusCode: Int = 204,
    val urlTimeoutMs: Int = 10000,
    val checkIntervalMs: Long = 30000L,
    val checkDelayMs: Long = 3000L
) : AbstractTCPDnsHandle() {

    /**
     * Starts false, so requests pass through unchanged until the first check concludes otherwise.
     */
    @Volatile private var isCaptivePortalActive: Boolean = false
    @Volatile private var running: Boolean = true

    /**
     * Starts at construction. It waits checkDelayMs before the first check, then repeats every
     * checkIntervalMs until cleanup.
     */
    private val captivePortalJob: Job = GlobalScope.launch {
        delay(checkDelayMs)
        while (running) {
            var conn: HttpURLConnection? = null
            try {
                val url = URL(captivePortalURL)
                conn = url.openConnection() as HttpURLConnection
                // A followed redirect would report the final page's status instead of the portal's
                // redirect status.
                conn.instanceFollowRedirects = false
                conn.connectTimeout = urlTimeoutMs
                conn.readTimeout = urlTimeoutMs
                conn.useCaches = false
                conn.inputStream // Open the connection

                // We are in a captive portal if the status code does not match.
                isCaptivePortalActive = (conn.responseCode != expectedStatusCode)
            } catch (e: IOException) {
                // A failed check counts as no portal, so requests fall back to normal handling.
                isCaptivePortalActive = false
                e.printStackTrace()
            } finally {
                conn?.disconnect()
            }
            // Sleep for some time before next check.
            if (running) delay(checkIntervalMs)
        }
    }

    /**
     * Resolved on first use, not at construction.
     */
    private val target: InetAddress by lazy(targetDnsServer)

    override fun priority(): Priority = Priority.OVERRIDE_ALL

    override val handlesSpecificRequests: Boolean = false
    override fun name() = "CaptivePortalTcpDnsHandle"

    override suspend fun shouldHandleRequest(dnsMessage: DnsMessage): Boolean {
        throw IllegalStateException("Won't be called")
    }

    /**
     * While a portal is detected, every destination is sent to the target server on targetPort.
     */
    override suspend fun shouldHandleDestination(destinationAddress: InetAddress, port: Int): Boolean =
        isCaptivePortalActive

    override suspend fun remapDestination(destinationAddress: InetAddress, port: Int): UpstreamAddress =
        UpstreamAddress(target, targetPort)

    override suspend fun modifyUpstreamResponse(dnsMessage: DnsMessage): DnsMessage {
        throw IllegalStateException("Won't be called")
    }

    override suspend fun shouldModifyUpstreamResponse(answer: ReceivedAnswer, receivedPayload: ByteArray): Boolean = false

    override suspend fun forwardDnsQuestion(
        deviceWriteToken: DeviceWriteToken,
        dnsMessage: DnsMessage,
        originalEnvelope: Packet?,
        realDestination: UpstreamAddress
    ) {
        val data = dnsMessage.toArray()
        sendPacketToUpstreamDNSServer(
            deviceWriteToken,
            DatagramPacket(data, data.size, selectAddress(realDestination), realDestination.port),
            originalEnvelope
        )
    }

    override fun informFailedRequest(request: FutureAnswer, failureReason: Throwable) {

    }

    override fun cleanup() {
        super.cleanup()
        // The flag also ends the loop if cancellation arrives during the HTTP call, which cancel
        // does not interrupt.
        running = false
        captivePortalJob.cancel()
    }

}
