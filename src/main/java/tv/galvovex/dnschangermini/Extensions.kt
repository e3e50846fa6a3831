/*
 * Zips the app's log files, exposes the zip through a FileProvider content URI and lets the user
 * send it either to a mail app or to any app that accepts a zip. The public extension builds the
 * URI and passes it to the private dialog builder. Each send button grants read access to every
 * matching app, attaches the URI as a stream and opens a chooser. The optional callback runs
 * whenever the dialog is dismissed.
 */
package tv.galvovex.dnschangermini

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import java.io.IOException

@Throws(IOException::class)
fun Context.showLogExportDialog(onDismiss: (() -> Unit)? = null) {
  this.log("Trying to send logs..")
  val zipFile = zipAllLogFiles()
  if (zipFile != null) {
    // The authority string must match the provider's declared authority, otherwise getUriForFile
    // throws instead of returning a URI.
    val zipUri = FileProvider.getUriForFile(
      this,
      "tv.galvovex.dnschangermini.LogZipProvider",
      zipFile
    )
    showLogExportDialog(zipUri, onDismiss)
  } else {
    this.log("Cannot send, zip file is null.")
  }

}

private fun Context.showLogExportDialog(zipUri: Uri, onDismiss: (() -> Unit)? = null) {
  val dialog = AlertDialog.Builder(this)
    .setTitle("Send logs")
    .setMessage("Choose general export to send with whatsapp/skype/telegram/...")
    .setPositiveButton("E-mail") { dialog: DialogInterface, _: Int ->
      this.log("User choose to send logs over E-Mail")
      // SENDTO with a mailto URI limits the matching activities to mail handlers.
      val emailIntent =
        Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@app-vendor.example", null))
      emailIntent.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.app_name) + " -- logs")
      emailIntent.putExtra(Intent.EXTRA_TEXT, "")
      emailIntent.putExtra(Intent.EXTRA_EMAIL, "support@app-vendor.example")

      // Grant read access to the zip for every app that can handle the intent
      val resInfoList: List<ResolveInfo> = this.packageManager
        .queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY)
      // The chosen target is not known in advance, so each candidate package gets read access to
      // the zip.
      for (resolveInfo in resInfoList) {
        this.grantUriPermission(
          resolveInfo.activityInfo.packageName,
          zipUri,
          Intent.FLAG_GRANT_READ_URI_PERMISSION
        )
      }
      emailIntent.putExtra(Intent.EXTRA_STREAM, zipUri)
      // Assigning flags replaces any flags set earlier rather than adding to them.
      emailIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
      this.startActivity(Intent.createChooser(emailIntent, "Send using"))
      this.log("Now choosing chooser for E-Mail intent")
      dialog.dismiss()
    }
    .setNeutralButton("General") { dialog: DialogInterface, _ ->
      this.log("User choose to send logs via general export")
      // SEND with a zip MIME type matches any app that accepts a zip share.
      val generalIntent = Intent(Intent.ACTION_SEND)
      generalIntent.putExtra(Intent.EXTRA_TEXT, "");
      generalIntent.type = "application/zip"
      generalIntent.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.app_name) + " -- logs")
      val resInfoList: List<ResolveInfo> = this.packageManager
        .queryIntentActivities(generalIntent, PackageManager.MATCH_DEFAULT_ONLY)
      for (resolveInfo in resInfoList) {
        this.grantUriPermission(
          resolveInfo.activityInfo.packageName,
          zipUri,
          Intent.FLAG_GRANT_READ_URI_PERMISSION
        )
      }
      generalIntent.putExtra(Intent.EXTRA_STREAM, zipUri)
      generalIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
      this.log("Now choosing chooser for general export")
      this.startActivity(Intent.createChooser(generalIntent, "Send using"))
      dialog.dismiss()
    }
    .setOnDismissListener {
      // Fires after either send button, Cancel or a back press, since each of these dismisses the
      // dialog.
      onDismiss?.invoke()
    }
    .setNegativeButton(android.R.string.cancel) { dialog: DialogInterface, _: Int ->
      dialog.dismiss()
    }
    .create()

  // Taps outside the dialog no longer close it, but the back key still can.
  dialog.setCanceledOnTouchOutside(false)
  dialog.show()
}
