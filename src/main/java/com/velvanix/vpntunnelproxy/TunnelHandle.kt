/*
 * Reads IP packets from the VPN interface in a loop on the caller's thread and launches one
 * coroutine per packet on an I/O scope. Answers come back through writeToDevice, and
 * addForwardedPacket waits for a pending answer in its own coroutine. stop ends the loop and
 * cancels the scope.
 */
package com.velvanix.vpntunnelproxy

import android.net.VpnService
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramSocket
import java.net.Socket
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** The tunnel: hands the device's IP packets to the [PacketProxy] and writes the answers back. */
class TunnelHandle(
    private val vpnService: VpnService,
    private val deviceInput: InputStream,
    private val deviceOutput: OutputStream,
    private val packetProxy: PacketProxy,
    val answerTimeoutMs: Int = 10000
) {
    @Volatile
    private var running = true
    /**
     * SupervisorJob keeps one failed packet coroutine from cancelling the others; the handler only
     * prints what escapes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, ex -> ex.printStackTrace() })

    init {
        packetProxy.tunnelHandle = this
    }

    /** Reads until stopped or the interface closes; no packet waits for the one before. */
    fun run() {
        val buffer = ByteArray(32767)
        while (running) {
            val length = try { deviceInput.read(buffer) } catch (ex: IOException) { -1 }
            if (length < 0) break
            // The data is copied because the next read reuses buffer while the launched coroutine
            // may still be using it.
            val data = buffer.copyOf(length)
            scope.launch { packetProxy.handleDevicePacket(DeviceWriteToken(), data) }
        }
    }

    fun protectSocket(socket: DatagramSocket) = vpnService.protect(socket)

    fun protectSocket(socket: Socket) = vpnService.protect(socket)

    fun addForwardedPacket(request: FutureAnswer) {
        scope.launch {
            val answer = try {
                request.receive(answerTimeoutMs)
            } catch (ex: IOException) {
                request.socket.close()
                packetProxy.informFailedRequest(request, ex)
                return@launch
            }
            packetProxy.processUpstreamResponse(request.deviceWriteToken, answer)
        }
    }

    /**
     * Packet coroutines write concurrently, and the lock keeps one packet's bytes from mixing with
     * another's.
     */
    @Synchronized
    fun writeToDevice(data: ByteArray) = deviceOutput.write(data)

    fun stop() {
        running = false
        scope.cancel()
    }
}
