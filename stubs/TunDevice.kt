// Stand-in for the VPN interface, a tun device that this machine lacks, for Robolectric tests:
// establish() hands the service one end of a Unix-domain socket pair; the other end, [device], is
// the device. Like a device, it takes any DNS server and route, this machine's too.
package stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.FileDescriptor
import java.net.*
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowVpnService

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @RealObject
    lateinit var builder: VpnService.Builder

    @Implementation fun addDnsServer(address: InetAddress) = builder

    @Implementation fun addRoute(address: InetAddress, prefixLength: Int) = builder

    @Implementation fun establish(): ParcelFileDescriptor {
        val address = UnixDomainSocketAddress.of(Files.createTempDirectory("tun").resolve("tun"))
        val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(address)
        device = SocketChannel.open(address)
        val tunnelEnd = server.accept()
        server.close()
        val fd = Class.forName("sun.nio.ch.SelChImpl").getMethod("getFD").invoke(tunnelEnd) as FileDescriptor
        return ParcelFileDescriptor(ParcelFileDescriptor(fd))
    }

    companion object {
        var device: SocketChannel? = null
    }
}

@Implements(VpnService::class)
class ShadowProtectingVpnService : ShadowVpnService() {
    /**
     * Always returns true and touches no socket, while Android's protect keeps the socket out of
     * the VPN and returns false when that fails.
     */
    @Implementation fun protect(socket: DatagramSocket) = true
}
