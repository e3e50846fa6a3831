/*
 * Checks MainActivity on Robolectric: its button and status follow whether DnsVpnService is listed
 * as running, and starting goes through VPN consent. Stopping broadcasts stop_kill, and an
 * installed package of the old name is offered for removal only once. The log export dialog shares
 * the zipped logs by email or through any app.
 */
package tv.galvovex.dnschangermini

import android.app.*
import android.content.*
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import java.util.zip.ZipInputStream
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
@Suppress("DEPRECATION")
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    // The activity learns the service state from ActivityManager's running services, so the
    // shadow's list decides it.
    private fun launch(serviceRunning: Boolean = false): MainActivity {
        val service = ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, DnsVpnService::class.java) }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(if (serviceRunning) listOf(service) else listOf())
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun MainActivity.assertConnected(connected: Boolean) {
        assertEquals(getString(if (connected) R.string.StopDNS else R.string.StartDNS), start.text)
        assertEquals(getString(if (connected) R.string.DNSConnected else R.string.DNSNotConnected), status.text)
        assertEquals(getColor(if (connected) R.color.green else R.color.red), status.currentTextColor)
    }

    @Test
    fun launchShowsVersionAndServiceState() {
        val activity = launch()
        assertEquals("Version 1.1", activity.version.text)
        activity.assertConnected(false)
        // No old package is installed here, so no uninstall dialog appears.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        launch(serviceRunning = true).assertConnected(true)
    }

    @Test
    fun startAsksConsentThenStartsTheService() {
        val activity = launch()
        activity.start.performClick()
        val consent = shadowOf(activity).nextStartedActivityForResult
        assertEquals(10, consent.requestCode)
        // A null prepare result means consent is already given, so the returned RESULT_OK leads
        // straight to starting the service.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        assertEquals(DnsVpnService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        activity.assertConnected(true)
    }

    @Test
    fun stopBroadcastsStopKillAndStopServiceShowsNotConnected() {
        val activity = launch(serviceRunning = true)
        activity.start.performClick()
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "stop_kill" })
        activity.assertConnected(false)

        val other = launch(serviceRunning = true)
        // This is the broadcast DnsVpnService sends from onDestroy, and a second activity must
        // also switch to not connected on it.
        app.sendBroadcast(Intent("stopservice"))
        shadowOf(Looper.getMainLooper()).idle()
        other.assertConnected(false)
    }

    @Test
    fun minimizeGoesBack() {
        val activity = launch()
        activity.minimize.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun oldAppIsOfferedForUninstallOnce() {
        // Installs a package under the old name so the launch offers to remove it.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.velvanix.dnschangermini" })
        val activity = launch()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val uninstall = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_DELETE, "package:com.velvanix.dnschangermini"), listOf(uninstall.action, uninstall.dataString))

        ShadowAlertDialog.reset()
        // A second launch with the package still installed shows no dialog, so the offer is made
        // only once.
        launch()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun eMailAndGeneralShareTheZippedLogs() {
        val activity = launch()
        activity.log("first line")
        // The positive button shares by email with ACTION_SENDTO and no type; the neutral one
        // shares through any app with ACTION_SEND and a zip type.
        for ((button, action, type) in listOf(
            Triple(DialogInterface.BUTTON_POSITIVE, Intent.ACTION_SENDTO, null),
            Triple(DialogInterface.BUTTON_NEUTRAL, Intent.ACTION_SEND, "application/zip")
        )) {
            var dismissed = false
            activity.showLogExportDialog { dismissed = true }
            (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(dismissed)

            // The started activity is a chooser, and the share intent itself is carried in
            // EXTRA_INTENT.
            val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(listOf(action, type), listOf(share.action, share.type))
            val zipUri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            // The path matches zipAllLogFiles, which writes logs/logs.zip under the cache
            // directory.
            assertEquals("content://tv.galvovex.dnschangermini.LogZipProvider/logs/logs.zip", zipUri.toString())
            // The first entry must hold the line logged above.
            ZipInputStream(activity.contentResolver.openInputStream(zipUri)).use { zip ->
                zip.nextEntry
                assertTrue(zip.readBytes().decodeToString().contains("first line"))
            }
        }
    }
}
