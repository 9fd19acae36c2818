/*
 * Robolectric tests for Updater against UpdateServer on the loopback. Each check() launches
 * MainActivity, routes the download host to a given server or to none, and calls Updater.check.
 * The update check runs off the main thread, so results are awaited with waitFor, which idles the
 * looper between polls. The tests follow the path from the update dialog through the APK download
 * to the install intent or the settings screen. They also cover the toasts for the latest version
 * and an unreachable server, and the silent automatic check.
 */
package com.telsarex.meeshowatch

import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.widget.TextView
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.UpdateServer

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    /**
     * Polls every 10 ms for up to 10 s, idling the looper so posted results land. It throws on
     * timeout through !!.
     */
    private fun <T> waitFor(what: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        var got = what()
        while (got == null && System.currentTimeMillis() < end) { Thread.sleep(10); idle(); got = what() }
        return got!!
    }
    /**
     * launch() has just stamped last_update_check, so only the call made here checks. A null base
     * leaves the host unreachable.
     */
    private fun check(base: String?, manual: Boolean = true) = launch().also {
        UpdateServer.route("downloads.example", base)
        ShadowToast.reset()
        Updater.check(it, manual)
    }

    @Test fun updateDownloadsAndInstallsThroughTheFileProvider() {
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        val a = check(UpdateServer.start())
        waitFor { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        assertEquals("Update available: v1.0.16", dialogTitle())
        assertTrue(dialog().findViewById<TextView>(android.R.id.message)!!.text.startsWith("Order checks recover"))
        // Update downloads the APK into cacheDir/updates. It then starts an install intent for the
        // APK's FileProvider URI, and its bytes must equal the served file.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val install = waitFor { shadowOf(a).nextStartedActivity }
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.telsarex.meeshowatch.files/updates/meeshowatch.apk", install.dataString)
        assertTrue(File(UpdateServer.files, "meeshowatch/meeshowatch-1.0.16.apk").readBytes()
            .contentEquals(File(a.cacheDir, "updates/meeshowatch.apk").readBytes()))
    }

    @Test fun withoutInstallPermissionTheSettingsScreenOpens() {
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(false)
        val a = check(UpdateServer.start())
        waitFor { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        // Without install permission, Update opens the unknown-sources settings page and explains
        // why in a toast instead of downloading.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).nextStartedActivity.action)
        assertEquals("Allow Meesho Seller Panel to install updates, then tap Update again", ShadowToast.getTextOfLatestToast())
    }

    @Test fun aPromptGoneWithItsScreenLeavesLaterChecksWorking() {
        check(UpdateServer.start())
        waitFor { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        // The prompt's activity is replaced. A new manual check must still start and report
        // Checking for updates… rather than being blocked by the old prompt.
        check(UpdateServer.start())   // the screen made anew, as after a rotation
        assertEquals("Checking for updates…", ShadowToast.getTextOfLatestToast())
    }

    @Test fun upToDateUnreachableAndTheSilentAutomaticCheck() {
        val dir = Files.createTempDirectory("stub").toFile()
        File(dir, "meeshowatch").mkdirs()
        File(dir, "meeshowatch/version.json").writeText(
            File(UpdateServer.files, "meeshowatch/version.json").readText().replace("116", "115"))
        val latest = UpdateServer.start(dir)
        check(latest)
        assertEquals("You're on the latest version (1.0.15)", waitFor { ShadowToast.getTextOfLatestToast()?.takeIf { it.startsWith("You") } })
        val a = check(null)
        assertEquals("Couldn't reach the update server", waitFor { ShadowToast.getTextOfLatestToast()?.takeIf { it.startsWith("Couldn") } })

        // Automatic: silent when up to date, and not again within 6 h even with an update out.
        UpdateServer.route("downloads.example", latest)
        ShadowToast.reset()
        // Resetting last_update_check makes the automatic check run. When up to date it shows
        // nothing but records the time.
        sp.edit().putLong("last_update_check", 0).apply()
        Updater.check(a, false)
        waitFor { sp.getLong("last_update_check", 0).takeIf { it > 0 } }
        UpdateServer.route("downloads.example", UpdateServer.start())
        // Within the 6 h window, even a newer release is not checked again, so no toast and no
        // dialog appear.
        Updater.check(a, false)
        Thread.sleep(300); idle()
        assertNull(ShadowToast.getLatestToast())
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
    }
}
