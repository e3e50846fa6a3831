/*
 * Lets the user start and stop a VPN-based DNS service and keeps a start button and a status label
 * in step with it. On creation it sets the UI from the real service state using the
 * isServiceRunning extension, registers a receiver that resets the UI when a "stopservice"
 * broadcast arrives, and wires the buttons. Starting runs through startVpn, which first asks for
 * VPN consent; when consent is needed, onActivityResult calls startVpn again. Stopping sends a
 * "stop_kill" broadcast instead of stopping the service directly. A one-time check, kept in
 * preferences, offers to uninstall another package.
 */
package tv.galvovex.dnschangermini

import android.app.ActivityManager
import android.app.AlertDialog
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity() {
    // Registered in onCreate and unregistered in onDestroy, so it only updates views while the
    // activity exists.
    private val stopservice = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if ("stopservice" == intent.action) {
                start.text = getString(R.string.StartDNS)
                status.text = getString(R.string.DNSNotConnected)
                status.setTextColor(resources.getColor(R.color.red))

            }
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        showVersion()
        checkForOldApp()
        registerReceiver(stopservice, IntentFilter("stopservice"))
        // The service can outlive the activity, so the initial UI comes from the running-service
        // check rather than from a default.
        when {isServiceRunning(DnsVpnService::class.java) -> {
            start.text = getString(R.string.StopDNS)
            status.text = getString(R.string.DNSConnected)
            status.setTextColor(resources.getColor(R.color.green))
        }
            else -> {
                start.text = getString(R.string.StartDNS)
                status.text = getString(R.string.DNSNotConnected)
                status.setTextColor(resources.getColor(R.color.red))

            }
        }


        start.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (isServiceRunning(DnsVpnService::class.java)) {
                    // The UI is switched to stopped right away instead of waiting for the
                    // "stopservice" broadcast.
                    sendBroadcast(Intent("stop_kill"))
                    start.text = getString(R.string.StartDNS)
                    status.text = getString(R.string.DNSNotConnected)
                    status.setTextColor(resources.getColor(R.color.red))
                } else {
                    startVpn()
                }
            }
        })

        minimize.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onBackPressed()
            }
        })
    }

    private fun showVersion() {
        version.text = getString(R.string.Version, BuildConfig.VERSION_NAME)
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(stopservice)
    }

    private fun startVpn() {
        // prepare returns a consent intent while the user has not yet granted VPN permission, and
        // null once it is granted.
        val consentIntent: Intent? = VpnService.prepare(this)

        if (consentIntent != null) {
            startActivityForResult(consentIntent, 10)
        } else {
            val serviceIntent = Intent(this, DnsVpnService::class.java)

            // From API 26 a service started this way must use startForegroundService, and the
            // service is then expected to call startForeground shortly after.
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(serviceIntent)
            } else {
                startService(serviceIntent)
            }
            // The UI shows running as soon as the start request is sent, before the service has
            // confirmed anything.
            start.text = getString(R.string.StopDNS)
            status.text = getString(R.string.DNSConnected)
            status.setTextColor(resources.getColor(R.color.green))
        }
    }

    override fun onActivityResult(request: Int, result: Int, data: Intent?) {
        // Calling prepare again checks the real grant instead of the result code. If the user
        // refused, prepare is still non-null, so the call goes to super and startVpn is not called
        // again.
        if (request == 10 && VpnService.prepare(this) == null) {
            startVpn()
        } else {
            super.onActivityResult(request, result, data)
        }
    }

    private fun checkForOldApp() {
        val prefs = getPreferences(Context.MODE_PRIVATE)
        if (!prefs.getBoolean("oldAppUninstalled", false)) {
            uninstallOldApp()
            // The flag is set whatever the user chooses or even if the package is absent, so the
            // prompt appears at most once.
            prefs.edit().putBoolean("oldAppUninstalled", true).apply()
        }
    }

    private fun uninstallOldApp() {
        try {
            val packageName = "com.velvanix.dnschangermini"
            val packageURI = Uri.parse("package:$packageName")
            if (packageInstalled(packageName)) {
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.UninstallOldAppTitle))
                    .setMessage(getString(R.string.UninstallOldAppBody))
                    .setPositiveButton(android.R.string.ok,
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                val uninstall = Intent(Intent.ACTION_DELETE, packageURI)
                                startActivity(uninstall)
                            }
                        })
                    .setNegativeButton(android.R.string.cancel, null)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show()
            }
        } catch (e: Exception) {
            // Any failure while building or showing the dialog only produces a toast with the
            // exception message.
            Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
        }
    }


    private fun packageInstalled(name: String): Boolean {
        try {
            // getPackageInfo throws NameNotFoundException when the package is missing, and that is
            // the only signal used here.
            packageManager.getPackageInfo(name, PackageManager.GET_ACTIVITIES)
            return true
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }
    }

}

/**
 * Matches the class name against the services reported by ActivityManager. From API 26
 * getRunningServices lists only the caller's own services, which is enough for this check.
 */
fun <T : Service> Context.isServiceRunning(serviceClass: Class<T>): Boolean {
    val manager = this.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    @Suppress("DEPRECATION")
    return manager.getRunningServices(Integer.MAX_VALUE).any { runningServiceInfo ->
        serviceClass.name == runningServiceInfo.service.className
    }
}
