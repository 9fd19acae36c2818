/*
 * Asks a remote JSON manifest for a build whose version code is higher than the running one,
 * offers it in a dialog, downloads the APK into the app cache and hands it to the system package
 * installer. check decides whether to look, fetch runs on a background thread, and the result
 * returns to the UI thread for prompt. download streams the file while showing a progress bar,
 * then install opens it through a FileProvider URI. The shared busy flag is set when the user taps
 * Update and cleared when the install permission is missing or the download ends, and check does
 * nothing while it is set.
 */
package com.telsarex.meeshowatch

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Self-updater: reads version.json, offers a newer build and downloads and installs the APK.
 */
object Updater {
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms, the minimum gap between automatic checks.
     */
    private const val AUTO_INTERVAL_MS = 6 * 60 * 60 * 1000L
    /**
     * Written only from UI-thread code: the dialog button handler and runOnUiThread blocks.
     */
    private var busy = false

    /**
     * code is compared with VERSION_CODE, and name appears in dialog titles. notes is "" when the
     * manifest has none, because optString returns an empty string.
     */
    data class Info(val code: Int, val name: String, val apkUrl: String, val notes: String)

    /** Returns null on any failure - offline, timeout, bad json - so it never crashes. */
    fun fetch(): Info? = try {
        /**
         * The timestamp makes each request URL unique, so a cache on the way cannot return an old
         * manifest.
         */
        val c = URL("https://downloads.example/meeshowatch/version.json?t=${System.currentTimeMillis()}")
            .openConnection() as HttpURLConnection
        c.connectTimeout = 8000
        c.readTimeout = 8000
        c.useCaches = false
        /**
         * Any non-200 status yields null; a missing versionCode, versionName or apkUrl makes
         * getInt/getString throw, which the catch also turns into null.
         */
        if (c.responseCode != 200) null else {
            c.inputStream.bufferedReader().use {
                val o = JSONObject(it.readText())
                Info(o.getInt("versionCode"), o.getString("versionName"), o.getString("apkUrl"), o.optString("notes"))
            }
        }
    } catch (e: Exception) {
        null
    }

    /**
     * Strictly greater, so an equal version code is not offered.
     */
    fun isNewer(i: Info) = i.code > BuildConfig.VERSION_CODE

    /**
     * manual=true always reports the result.
     * manual=false runs at most once every 6h and stays silent unless there is an update.
     * Both put up the same "Update available" dialog, so updating always takes a tap.
     */
    fun check(act: Activity, manual: Boolean) {
        // Returns without any message, even for a manual check, while a download is in progress.
        if (busy) return
        if (!manual) {
            val last = Prefs.sp(act).getLong(Prefs.LAST_UPDATE_CHECK, 0)
            // Example: last check 2 h ago gives 7,200,000 < 21,600,000, so it returns. With
            // nothing stored, last is 0, so the first check always runs.
            if (System.currentTimeMillis() - last < AUTO_INTERVAL_MS) return
        }
        // Stored before the network result, so a failed automatic check still waits six hours
        // before the next try.
        Prefs.set(act, Prefs.LAST_UPDATE_CHECK, System.currentTimeMillis())
        if (manual) Toast.makeText(act, "Checking for updates…", Toast.LENGTH_SHORT).show()

        thread {
            val i = fetch()
            act.runOnUiThread {
                // Skips the toast or dialog if the activity closed while the fetch ran.
                if (act.isFinishing || act.isDestroyed) return@runOnUiThread
                when {
                    i == null -> if (manual) toast(act, "Couldn't reach the update server")
                    !isNewer(i) -> if (manual) toast(act, "You're on the latest version (${BuildConfig.VERSION_NAME})")
                    else -> prompt(act, i)
                }
            }
        }
    }

    private fun prompt(act: Activity, i: Info) {
        AlertDialog.Builder(act)
            .setTitle("Update available: v${i.name}")
            .setMessage((if (i.notes.isNotBlank()) "${i.notes}\n\n" else "") + "You have v${BuildConfig.VERSION_NAME}.")
            .setPositiveButton("Update") { _, _ -> busy = true; download(act, i) }
            .setNegativeButton("Later", null)
            .show()
    }

    private fun download(act: Activity, i: Info) {
        // Android blocks installs from apps until the user allows that one app.
        if (!act.packageManager.canRequestPackageInstalls()) {
            busy = false
            toast(act, "Allow Meesho Seller Panel to install updates, then tap Update again")
            act.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${act.packageName}")))
            return
        }

        val bar = ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            setPadding(dp(act, 24), dp(act, 16), dp(act, 24), dp(act, 8))
        }
        val dlg = AlertDialog.Builder(act).setTitle("Downloading v${i.name}").setView(bar).setCancelable(false).show()

        thread {
            // Uses one fixed path and deletes any earlier file first; mkdirs creates the updates
            // folder on the first run.
            val apk = File(act.cacheDir, "updates/meeshowatch.apk").apply { parentFile?.mkdirs(); delete() }
            val ok = try {
                val c = URL(i.apkUrl).openConnection() as HttpURLConnection
                c.connectTimeout = 15000; c.readTimeout = 30000
                // This is -1 when the server sends no length; the bar then stays at 0.
                val total = c.contentLengthLong
                c.inputStream.use { inp ->
                    apk.outputStream().use { out ->
                        val buf = ByteArray(65536)
                        var done = 0L; var n: Int
                        while (inp.read(buf).also { n = it } >= 0) {
                            out.write(buf, 0, n); done += n
                            // Example: 3,000,000 of 12,000,000 bytes gives 300,000,000 /
                            // 12,000,000 = 25%. A progress update is posted after each chunk read.
                            if (total > 0) { val p = (done * 100 / total).toInt(); act.runOnUiThread { bar.progress = p } }
                        }
                    }
                }
                // Success needs status 200 and a non-empty file; any exception counts as failure.
                c.responseCode == 200 && apk.length() > 0
            } catch (e: Exception) {
                false
            }
            act.runOnUiThread {
                // Wrapped so that an error while dismissing cannot skip clearing busy.
                runCatching { dlg.dismiss() }
                busy = false
                if (ok) install(act, apk) else toast(act, "Download failed. Try again later.")
            }
        }
    }

    private fun install(ctx: Context, apk: File) {
        // getUriForFile throws IllegalArgumentException unless a FileProvider with this authority
        // exists and its paths cover the file.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", apk)
        val i = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI. NEW_TASK lets the intent
            // start from a plain Context.
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        ctx.startActivity(i)
    }

    /**
     * All messages use the long duration.
     */
    private fun toast(ctx: Context, s: String) = Toast.makeText(ctx, s, Toast.LENGTH_LONG).show()
}
