/*
 * Defines the link between the tunnel and a packet proxy: the tunnel passes each device packet
 * with a new token, and the proxy answers that token through processUpstreamResponse or
 * informFailedRequest.
 */
package com.velvanix.vpntunnelproxy

import java.io.Closeable

/** Marks the device packet that an answer is written back for. */
class DeviceWriteToken

/** An upstream answer and the socket it came on. */
class ReceivedAnswer(val data: ByteArray, val socket: Closeable)

/** An answer still awaited on [socket] for the device packet of [deviceWriteToken]. */
abstract class FutureAnswer(val deviceWriteToken: DeviceWriteToken, val socket: Closeable) {
    abstract fun receive(timeoutMs: Int): ReceivedAnswer
}

interface PacketProxy {
    /**
     * Set by the TunnelHandle constructor.
     */
    var tunnelHandle: TunnelHandle?

    suspend fun handleDevicePacket(deviceWriteToken: DeviceWriteToken, data: ByteArray)
    suspend fun processUpstreamResponse(deviceWriteToken: DeviceWriteToken, answer: ReceivedAnswer)
    fun informFailedRequest(request: FutureAnswer, failureReason: Throwable)
}
