/*
 * Runs the VPN as a foreground service. On the first start it builds an interface whose only route
 * and DNS server is the chosen server, so only that traffic enters the tunnel. It then starts a
 * TunnelHandle with a DnsPacketProxy on its own thread. A "stop_kill" broadcast stops the service,
 * and onDestroy tears the chain down and announces "stopservice".
 */
package tv.galvovex.dnschangermini

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.preference.PreferenceManager
import androidx.core.app.NotificationCompat
import com.velvanix.dnstunnelproxy.CaptivePortalTcpDnsHandle
import com.velvanix.dnstunnelproxy.DnsPacketProxy
import com.velvanix.vpntunnelproxy.TunnelHandle
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.InetAddress

/** Makes one DNS server the device's DNS server, routed into the VPN, and forwards its queries. */
class DnsVpnService : VpnService() {
    private var vpnInterface: ParcelFileDescriptor? = null
    private var dnsPacketProxy: DnsPacketProxy? = null
    private var tunnelHandle: TunnelHandle? = null

    private val stopKill = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = stopSelf()
    }

    override fun onCreate() {
        super.onCreate()
        registerReceiver(stopKill, IntentFilter("stop_kill"))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel("dns", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            )
        }
        startForeground(1, NotificationCompat.Builder(this, "dns").setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(getString(R.string.app_name)).setContentText(getString(R.string.DNSConnected)).build())
        // The foreground notification is posted on every start, but an existing interface is kept,
        // so a repeated start builds no second tunnel.
        if (vpnInterface != null) return START_STICKY

        @Suppress("DEPRECATION")
        val server = InetAddress.getByName(PreferenceManager.getDefaultSharedPreferences(this).getString("dns_server", "1.1.1.1"))
        // establish gives null when the app is not prepared for VPN, and in that case the service
        // stops itself.
        val established = Builder().setSession(getString(R.string.app_name))
            .addAddress(InetAddress.getByName("10.111.222.1"), 32)
            .addDnsServer(server).addRoute(server, 32)
            .establish() ?: return START_NOT_STICKY.also { stopSelf() }
        val proxy = DnsPacketProxy(listOf(CaptivePortalTcpDnsHandle({ server }), ServerDnsHandle(server)))
        val tunnel = TunnelHandle(this, FileInputStream(established.fileDescriptor), FileOutputStream(established.fileDescriptor), proxy)
        vpnInterface = established
        dnsPacketProxy = proxy
        tunnelHandle = tunnel
        // run blocks until stop is called or input ends, so it gets its own thread.
        Thread(tunnel::run).start()
        return START_STICKY
    }

    override fun onDestroy() {
        unregisterReceiver(stopKill)
        tunnelHandle?.stop()
        dnsPacketProxy?.cleanup()
        vpnInterface?.close()
        // MainActivityTest checks that this broadcast switches the activity to not connected.
        sendBroadcast(Intent("stopservice"))
        super.onDestroy()
    }
}
