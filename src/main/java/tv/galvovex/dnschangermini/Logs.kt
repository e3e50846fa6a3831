/*
 * Keeps an append-only text log under the app's files directory and packs all log files into one
 * zip in the cache for sharing.
 */
package tv.galvovex.dnschangermini

import android.content.Context
import java.io.File
import java.util.Date
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Creates the folder on every call, so neither function fails on a fresh install.
 */
private fun Context.logDirectory() = File(filesDir, "logs").apply { mkdirs() }

/** Appends the message, with the time, to the app's log file. */
fun Context.log(message: String) {
    File(logDirectory(), "app.log").appendText("${Date()} $message\n")
}

/** Zips every log file into the FileProvider's logs folder; null when there is none. */
fun Context.zipAllLogFiles(): File? {
    val logFiles = logDirectory().listFiles().orEmpty()
    if (logFiles.isEmpty()) return null
    val zipFile = File(cacheDir, "logs/logs.zip")
    zipFile.parentFile?.mkdirs()
    // Writes over any earlier zip, and reads each log file whole into memory.
    ZipOutputStream(zipFile.outputStream()).use { zip ->
        for (file in logFiles) {
            zip.putNextEntry(ZipEntry(file.name))
            zip.write(file.readBytes())
            zip.closeEntry()
        }
    }
    return zipFile
}
