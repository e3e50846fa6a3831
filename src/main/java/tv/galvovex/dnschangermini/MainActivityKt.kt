@file:JvmName("MainActivityKt")

package tv.galvovex.dnschangermini

import android.app.ActivityManager
import android.app.Service
import android.content.Context

/**
 * Matches by class name only; newer Android lists just the caller's own services.
 */
fun <T : Service> Context.isServiceRunning(serviceClass: Class<T>): Boolean {
    val manager = this.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    @Suppress("DEPRECATION")
    return manager.getRunningServices(Integer.MAX_VALUE).any { runningServiceInfo ->
        serviceClass.name == runningServiceInfo.service.className
    }
}
