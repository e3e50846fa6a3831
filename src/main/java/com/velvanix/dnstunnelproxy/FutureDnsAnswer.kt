/*
 * Receives one UDP answer for a forwarded query, waiting at most timeoutMs. A timeout throws
 * SocketTimeoutException, an IOException. The copy is trimmed to the datagram's length, and
 * anything past 4096 bytes is cut off by the receive.
 */
package com.velvanix.dnstunnelproxy

import com.velvanix.vpntunnelproxy.DeviceWriteToken
import com.velvanix.vpntunnelproxy.FutureAnswer
import com.velvanix.vpntunnelproxy.ReceivedAnswer
import java.net.DatagramPacket
import java.net.DatagramSocket

class FutureDnsAnswer(deviceWriteToken: DeviceWriteToken, val udpSocket: DatagramSocket) :
    FutureAnswer(deviceWriteToken, udpSocket) {

    override fun receive(timeoutMs: Int): ReceivedAnswer {
        val packet = DatagramPacket(ByteArray(4096), 4096)
        udpSocket.soTimeout = timeoutMs
        udpSocket.receive(packet)
        return ReceivedAnswer(packet.data.copyOf(packet.length), udpSocket)
    }
}
