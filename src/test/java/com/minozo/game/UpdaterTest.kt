/*
 * Runs the whole update flow under Robolectric, with each scenario started through start(). start
 * writes version.json and optionally an APK into a fresh folder for UpdateServer, resets
 * UpdateChecker's static session state, and builds a Host, whose constructor launches MainActivity
 * and runs the startup check. Tests then press dialog buttons by label through Host. They assert
 * on the showing dialog's title, the request paths the server recorded and the intents Host
 * collected in started. Calling start again discards the earlier host's state, so each scenario
 * after a second start begins as a fresh launch.
 */
package com.minozo.game

import android.app.AlertDialog
import android.content.Intent
import com.minozo.game.stubs.Host
import com.minozo.game.stubs.UpdateServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    /**
     * Read relative to the working directory; later compared byte for byte with what the provider
     * serves.
     */
    private val apk = File("stubs/server/army-run/army-run.apk").readBytes()
    /**
     * Code 2 is above the installed code 1 asserted below, so it triggers the prompt; with no
     * apkUrl the parser falls back to DEFAULT_APK_URL.
     */
    private val newer = """{"versionCode":2,"versionName":"1.1","notes":"Snabbare."}"""
    /**
     * Names the same file that updateFile points at, under the provider's authority.
     */
    private val installerUri = "content://com.minozo.game.apkprovider/army-run-update.apk"

    /** Serves a fresh folder and starts the app as a new process would. */
    private fun start(json: String?, apkBytes: ByteArray? = apk, installer: Boolean = true): Host {
        val folder = Files.createTempDirectory("serve").toFile()
        File(folder, "army-run").mkdir()
        json?.let { File(folder, "army-run/version.json").writeText(it) }
        apkBytes?.let { File(folder, "army-run/army-run.apk").writeBytes(it) }
        UpdateServer.folder = folder
        UpdateServer.requests.clear()
        for ((name, value) in listOf("alreadyCheckedThisSession" to false, "pendingInstallApk" to null)) {
            // These statics outlive a test in one JVM; without the reset a second start would skip
            // the check, and the single-request assertions would fail.
            UpdateChecker::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
        // Drops the previous start's dialog so dialogTitle cannot report it.
        ShadowAlertDialog.reset()
        return Host(installer)
    }

    /**
     * Null when no dialog was shown or the latest one is dismissed, so tests read null as no
     * prompt.
     */
    private fun dialogTitle(): CharSequence? =
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { shadowOf(it).title }

    private val Host.updateFile get() = File(activity.cacheDir, "updates/army-run-update.apk")

    /**
     * settle returns only once no thread named MinoZoUpdate is alive and the main looper is idle.
     */
    private fun Host.download(): File {
        press("Uppdatera")
        settle()
        return updateFile
    }

    @Test
    fun launcherStartsWithTheIdsOfRJavaAndSendsTheCheck() {
        // With no version.json the server answers 404, yet exactly one check request is still
        // recorded.
        val activity = start(null).activity
        assertEquals(R.style.Theme_MinoZo, activity.applicationInfo.theme)
        assertEquals("Army Run", activity.getString(activity.applicationInfo.labelRes))
        assertEquals(R.mipmap.ic_launcher, activity.applicationInfo.icon)
        assertEquals(1, UpdateChecker.getInstalledVersionCode(activity))
        assertTrue(UpdateServer.requests.single().startsWith("/army-run/version.json?t="))
    }

    @Test
    fun startupCheckPromptsOnlyForAHigherCode() {
        start(newer)
        val dialog: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Ny uppdatering tillgänglig", shadowOf(dialog).title)
        val message = shadowOf(dialog).message.toString()
        assertTrue(message, "(1.1)" in message && "Nyheter:\nSnabbare." in message)
        // Equal code 1 (not strictly higher), truncated JSON and a missing file each send the
        // check once but show no dialog.
        for (json in listOf("""{"versionCode":1,"versionName":"1.1"}""", """{"versionCode":2""", null)) {
            start(json)
            assertEquals(1, UpdateServer.requests.size)
            assertEquals(null, dialogTitle())
        }
    }

    @Test
    fun downloadKeepsOnlyAValidArchiveOfThisPackage() {
        val foreign = File.createTempFile("foreign", ".apk")
        // Packs the app's own manifest and resources renamed to com.other.game, giving a
        // well-formed archive of another package.
        ProcessBuilder(
            "aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res",
            "-I", "/usr/share/android-framework-res/framework-res.apk", "--rename-manifest-package",
            "com.other.game", "-F", foreign.path, "target/classes"
        ).inheritIO().start().waitFor()
        // The first byte no longer matches the archive's leading signature.
        val wrongHeader = apk.copyOf().also { it[0] = 'X'.code.toByte() }
        // The foreign archive goes first: Robolectric caches a parsed archive by its path.
        for (bytes in listOf(foreign.readBytes(), apk.copyOf(10_000), wrongHeader)) {
            // Each bad archive is removed rather than kept, and the failure dialog follows.
            assertFalse(start(newer, bytes).download().exists())
            assertEquals("Kunde inte ladda ner direkt", dialogTitle())
        }
    }

    @Test
    fun cancellingTheDownloadDeletesThePartialFileQuietly() {
        val host = start(newer)
        host.press("Uppdatera")
        // Pressed before settling, while the throttled body is still arriving.
        host.press("Avbryt")
        host.settle()
        assertFalse(host.updateFile.exists())
        assertEquals(null, dialogTitle())
    }

    @Test
    fun failedDownloadOffersTheDownloadPageInTheBrowser() {
        // With this http apkUrl the download does not succeed, and the offered button opens
        // FALLBACK_PAGE_URL rather than apkUrl.
        val host = start("""{"versionCode":2,"apkUrl":"http://minozo.example/army-run/army-run.apk"}""")
        host.download()
        host.press("Öppna minozo.example")
        assertEquals(Intent.ACTION_VIEW, host.started.single().action)
        assertEquals(UpdateChecker.FALLBACK_PAGE_URL, host.started.single().dataString)
        // No APK on the server gives a 404 and the same failure dialog.
        start(newer, apkBytes = null).download()
        assertEquals("Kunde inte ladda ner direkt", dialogTitle())
    }

    @Test
    fun installerReadsTheDownloadThroughTheProvider() {
        val host = start(newer)
        // Host starts with the permission denied; granting it here makes the installer intent
        // follow the download directly.
        shadowOf(host.activity.packageManager).setCanRequestPackageInstalls(true)
        host.download()
        val intent = host.started.single()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(installerUri, intent.dataString)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags)
        // Reading through the content resolver goes through ApkProvider.openFile.
        assertArrayEquals(apk, host.activity.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes() })
    }

    @Test
    fun withoutAnInstallerTheBrowserGetsTheApk() {
        // Without an activity for content APK views, the app opens DEFAULT_APK_URL in the browser
        // instead.
        val host = start(newer, installer = false)
        shadowOf(host.activity.packageManager).setCanRequestPackageInstalls(true)
        host.download()
        assertEquals(UpdateChecker.DEFAULT_APK_URL, host.started.single().dataString)
    }

    @Test
    fun installWaitsForPermissionFromTheSettingsPage() {
        var host = start(newer)
        host.download()
        host.press("Fortsätt")
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", host.started.single().action)
        assertEquals("package:com.minozo.game", host.started.single().dataString)
        // Returning without the grant starts nothing; returning after "Tillåt" resumes the parked
        // install in onResume.
        host.press("Tillbaka")
        assertEquals(1, host.started.size)
        host.press("Tillåt")
        assertEquals(installerUri, host.started.last().dataString)

        // The file vanishes while on the settings page: the resume starts nothing, and restoring
        // it before a later return still starts nothing, so the parked install is dropped.
        host = start(newer)
        val file = host.download()
        host.press("Fortsätt")
        val bytes = file.readBytes()
        file.delete()
        host.press("Tillåt")
        file.writeBytes(bytes)
        host.press("Tillbaka")
        assertEquals(1, host.started.size)

        host = start(newer)
        host.download()
        // Cancelling at the permission dialog leaves nothing parked for a later grant.
        host.press("Avbryt")
        host.press("Tillåt")
        assertTrue(host.started.isEmpty())
    }
}
