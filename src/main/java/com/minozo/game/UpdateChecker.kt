/*
 * Checks a remote JSON manifest for a newer build and, with the user's consent, downloads the APK,
 * verifies it and hands it to the system installer. checkOnStartup fetches and parses the manifest
 * on a worker thread, compares its versionCode with the installed one, and posts a prompt back
 * through mainHandler. Confirming runs downloadAndInstall, which streams the file into the cache
 * directory and then calls promptInstallOrPermission. If install permission is missing, the file
 * is parked in pendingInstallApk until a later call to resumePendingInstallIfPermitted completes
 * the install. The two volatile fields are the only state shared between the worker threads and
 * the main thread.
 */
package com.minozo.game

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Lightweight in-house OTA updater.
 *
 * Flow:
 *  1. On launch, a background thread fetches version.json from the update server.
 *  2. If the remote versionCode is higher than the installed versionCode, we
 *     show a Swedish dialog asking the user to update.
 *  3. On confirm, the APK is downloaded into the app's private cache dir.
 *  4. We then launch Android's package installer with a content:// URI, which
 *     prompts the user to confirm the actual install.
 *
 * If the app may not yet install packages, the user is first asked to allow
 * "Install unknown apps" in the system settings.
 *
 * Failures of the startup check are swallowed silently; a failed download
 * offers to open the download page in the browser instead.
 */
object UpdateChecker {

    /**
     * checkOnStartup appends a millisecond timestamp query to this address, so each request uses a
     * distinct URL.
     */
    const val VERSION_JSON_URL = "https://minozo.example/army-run/version.json"
    /**
     * Used when the manifest has neither apkUrl nor url. It is also the browser fallback when a
     * parked install is resumed.
     */
    const val DEFAULT_APK_URL  = "https://minozo.example/army-run/army-run.apk"
    /**
     * Opened only from the dialog shown after a failed download.
     */
    const val FALLBACK_PAGE_URL = "https://minozo.example/army-run/"

    /**
     * Set before the worker thread starts, so a check that fails is not retried while this object
     * lives.
     */
    @Volatile
    private var alreadyCheckedThisSession = false

    /**
     * APK waiting for install permission. promptInstallOrPermission sets it, and it is cleared
     * when the installer is launched, the user refuses, the settings page cannot open, or the file
     * is gone.
     */
    @Volatile
    private var pendingInstallApk: File? = null

    /**
     * Created lazily on the main looper. Both worker threads post all dialog work through it,
     * because dialogs must be touched on the main thread.
     */
    private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    /** Parses {"versionCode":N,"versionName":"...","apkUrl":"...","notes":"..."}. */
    fun parseVersionJson(jsonText: String): RemoteVersionInfo? {
        // This is only a shape check that the text is wrapped in braces. The regexes below take
        // the first match anywhere in the text, including inside nested objects.
        val trimmed = jsonText.trim()
        if (!trimmed.startsWith("{") || !trimmed.endsWith("}")) return null
        // versionCode is the only required field. If it is missing, quoted or non-numeric, the
        // result is null and the caller treats that as no update.
        val versionCode = extractInt(trimmed, "versionCode") ?: return null
        // The name falls back to version, then to the number itself, so {"versionCode":7} gives
        // the name "7".
        val versionName = extractString(trimmed, "versionName")
            ?: extractString(trimmed, "version")
            ?: versionCode.toString()
        // The URL scheme is not checked here. downloadAndInstall rejects non-HTTPS addresses
        // later.
        val apkUrl = extractString(trimmed, "apkUrl")
            ?: extractString(trimmed, "url")
            ?: DEFAULT_APK_URL
        val notes = extractString(trimmed, "notes") ?: ""
        return RemoteVersionInfo(versionCode, versionName, apkUrl, notes)
    }

    /**
     * The key is inserted into the pattern unescaped, so it must be a plain identifier. The
     * capture allows backslash escapes, so "a\"b" is captured whole and then unescaped to a"b.
     */
    private fun extractString(trimmed: String, key: String): String? {
        // Matches "key" : "value"; unescapes \n, \" and \\ only.
        val regex = Regex("\"$key\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"")
        // Returns null when the key is absent or its value is not a quoted string, for example
        // "notes":null.
        val match = regex.find(trimmed) ?: return null
        return Regex("\\\\([n\"\\\\])").replace(match.groupValues[1]) {
            if (it.groupValues[1] == "n") "\n" else it.groupValues[1]
        }
    }

    private fun extractInt(trimmed: String, key: String): Int? {
        // Only unsigned digits directly after the colon match, so a negative or quoted number is
        // treated as absent.
        val regex = Regex("\"$key\"\\s*:\\s*(\\d+)")
        val raw = regex.find(trimmed)?.groupValues?.get(1) ?: return null
        // A digit run beyond Int range, such as 9999999999, makes toIntOrNull return null, which
        // rejects the whole manifest.
        return raw.toIntOrNull()
    }

    fun isUpdateAvailable(installedVersionCode: Int, remote: RemoteVersionInfo?): Boolean {
        if (remote == null) return false
        // The comparison is strict, so an equal code gives no prompt and a lower remote code is
        // never offered.
        return remote.versionCode > installedVersionCode
    }

    fun getInstalledVersionCode(activity: Activity): Int {
        return try {
            val pInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
            // From API 28 the long code is read and truncated to Int. Older releases read the int
            // field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pInfo.longVersionCode.toInt()
            else pInfo.versionCode
        } catch (e: Throwable) {
            // Any lookup failure falls back to 1, so any manifest with versionCode 2 or higher
            // would then be offered.
            1
        }
    }

    /**
     * Fire-and-forget update check. Runs on a background thread so it never
     * blocks the game's boot. Safe to call multiple times — only checks
     * once per process lifetime.
     */
    fun checkOnStartup(activity: Activity) {
        if (alreadyCheckedThisSession) return
        alreadyCheckedThisSession = true
        // The installed code is read on the calling thread before the worker starts, so the worker
        // does not touch the package manager.
        val installedCode = getInstalledVersionCode(activity)
        Thread({
            val conn: HttpURLConnection = try {
                // The timestamp query, together with useCaches = false and the no-cache header,
                // keeps caches along the way from returning a stale manifest.
                val url = URL(VERSION_JSON_URL + "?t=" + System.currentTimeMillis())
                val c = url.openConnection() as HttpURLConnection
                c.connectTimeout = 4500
                c.readTimeout = 4500
                c.requestMethod = "GET"
                c.useCaches = false
                c.setRequestProperty("Cache-Control", "no-cache")
                c.setRequestProperty("Accept", "application/json")
                c
            } catch (e: Throwable) {
                // Building the connection can throw. The worker then just ends, and no prompt
                // appears.
                return@Thread
            }
            try {
                // Reading responseCode sends the request. Any status other than 200 ends the check
                // silently.
                if (conn.responseCode != 200) return@Thread
                val text = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                val remote = parseVersionJson(text) ?: return@Thread
                if (!isUpdateAvailable(installedCode, remote)) return@Thread
                // The activity may have closed during the network wait, so the posted block checks
                // it before building the dialog.
                mainHandler.post {
                    if (activity.isFinishing || activity.isDestroyed) return@post
                    showUpdatePrompt(activity, remote)
                }
            } catch (e: Throwable) {
                // Quiet — no internet or server down.
            } finally {
                conn.disconnect()
            }
        }, "MinoZoUpdateCheck").start()
    }

    /**
     * If the user came back from the "Install unknown apps" system settings
     * page with a pending APK queued, kick the installer.
     */
    fun resumePendingInstallIfPermitted(activity: Activity) {
        val apk = pendingInstallApk ?: return
        // A file deleted since it was parked clears the slot, so later calls return at once.
        if (!apk.exists()) { pendingInstallApk = null; return }
        // While permission is still missing the APK stays parked, so a later call can try again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
        ) return
        pendingInstallApk = null
        // The manifest's apkUrl is not kept, so the default APK URL serves as the browser fallback
        // here.
        launchApkInstaller(activity, apk, DEFAULT_APK_URL)
    }

    private fun showUpdatePrompt(activity: Activity, remote: RemoteVersionInfo) {
        // The notes section is added only when the manifest's notes are non-blank.
        val msg = buildString {
            append("En ny version av Army Run (")
            append(remote.versionName)
            append(") finns att hämta på minozo.example.")
            if (remote.notes.isNotBlank()) {
                append("\n\nNyheter:\n")
                append(remote.notes)
            }
            append("\n\nVill du ladda ner och uppdatera nu?")
        }
        AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("Ny uppdatering tillgänglig")
            .setMessage(msg)
            .setCancelable(true)
            .setPositiveButton("Uppdatera") { _, _ ->
                downloadAndInstall(activity, remote)
            }
            .setNegativeButton("Senare", null)
            .show()
    }

    private fun downloadAndInstall(activity: Activity, remote: RemoteVersionInfo) {
        // Shared between the cancel button on the main thread and the read loop on the worker
        // thread.
        val cancelled = AtomicBoolean(false)
        // Not cancelable, so tapping outside the dialog or pressing back does not dismiss it. Only
        // the negative button stops the download.
        val progressDialog = AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("Laddar ner Army Run ${remote.versionName}")
            .setMessage("Ansluter till minozo.example…")
            .setCancelable(false)
            .setNegativeButton("Avbryt") { d, _ ->
                cancelled.set(true); d.dismiss()
            }
            .create()
        progressDialog.show()

        Thread({
            try {
                // The file name is fixed, so each download overwrites the last one, and the
                // content URI in launchApkInstaller is built from this name.
                val updatesDir = File(activity.cacheDir, "updates").apply { mkdirs() }
                val outFile = File(updatesDir, "army-run-update.apk")
                val url = URL(remote.apkUrl)
                // A non-HTTPS address throws IllegalStateException, which reaches the outer catch
                // and shows the browser-fallback dialog.
                if (!url.protocol.equals("https", ignoreCase = true)) {
                    error("Ogiltig nedladdningsadress")
                }
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8000
                    readTimeout = 15000
                    instanceFollowRedirects = true
                    useCaches = false
                    setRequestProperty("Cache-Control", "no-cache")
                }
                try {
                    if (conn.responseCode != 200) {
                        error("HTTP ${conn.responseCode}")
                    }
                    // conn.url gives the address after any redirects, so a redirect that leaves
                    // HTTPS is rejected as well.
                    if (!conn.url.protocol.equals("https", ignoreCase = true)) {
                        error("Ogiltig nedladdningsadress")
                    }
                    // This is -1 when the server sends no length. Progress messages are then
                    // skipped, but the download continues.
                    val totalBytes = conn.contentLengthLong
                    var readBytes = 0L
                    var lastPct = -1
                    conn.inputStream.use { input ->
                        FileOutputStream(outFile).use { output ->
                            val buf = ByteArray(16384)
                            // Cancellation is checked once per read of up to 16 KB, so it takes
                            // effect after the current read returns.
                            while (!cancelled.get()) {
                                val n = input.read(buf)
                                if (n < 0) break
                                output.write(buf, 0, n)
                                readBytes += n
                                if (totalBytes > 0) {
                                    // The division is done in Long before narrowing. For example,
                                    // 5,000,000 of 20,000,000 bytes gives 25. The clamp keeps the
                                    // value at 100 if the body is longer than the declared length.
                                    val pct = ((100 * readBytes) / totalBytes).toInt().coerceIn(0, 100)
                                    // Posting only when the percentage changes limits the UI
                                    // messages to at most 101 per download.
                                    if (pct != lastPct) {
                                        lastPct = pct
                                        mainHandler.post {
                                            if (progressDialog.isShowing) {
                                                progressDialog.setMessage("Laddar ner uppdatering… $pct %")
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // After a cancel, the partial file is removed and the worker returns without
                    // throwing, so no error dialog appears.
                    if (cancelled.get()) {
                        outFile.delete()
                        return@Thread
                    }
                    // Sanity: must look like an APK (>10 KB and PK header).
                    val valid = outFile.length() > 10_000L && FileInputStream(outFile).use { ins ->
                        val hdr = ByteArray(4)
                        ins.read(hdr) == 4 && hdr[0] == 0x50.toByte() && hdr[1] == 0x4B.toByte() &&
                            hdr[2] == 0x03.toByte() && hdr[3] == 0x04.toByte()
                    }
                    // A file of 10,000 bytes or less, or one with a short or wrong header, is
                    // deleted. The resulting error leads to the browser dialog.
                    if (!valid) {
                        outFile.delete()
                        error("Ogiltig APK-fil")
                    }
                    // The archive must be an update of this very package, so the
                    // system installer enforces a matching signing certificate.
                    val archiveInfo = activity.packageManager.getPackageArchiveInfo(outFile.path, 0)
                    // getPackageArchiveInfo gives null for an archive it cannot parse. A null
                    // result or a different package name rejects the file.
                    if (archiveInfo == null || archiveInfo.packageName != activity.packageName) {
                        outFile.delete()
                        error("Ogiltig APK-fil")
                    }
                    // The progress dialog is dismissed first. The install step then runs only if
                    // the activity can still host dialogs.
                    mainHandler.post {
                        if (progressDialog.isShowing) progressDialog.dismiss()
                        if (activity.isFinishing || activity.isDestroyed) return@post
                        promptInstallOrPermission(activity, outFile, remote.apkUrl)
                    }
                } finally {
                    conn.disconnect()
                }
            } catch (e: Throwable) {
                // Once the user has cancelled, any exception that follows is dropped without a
                // dialog.
                if (!cancelled.get()) {
                    mainHandler.post {
                        if (progressDialog.isShowing) progressDialog.dismiss()
                        if (activity.isFinishing || activity.isDestroyed) return@post
                        AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                            .setTitle("Kunde inte ladda ner direkt")
                            .setMessage("Vill du öppna nedladdningssidan på minozo.example i webbläsaren i stället?")
                            .setPositiveButton("Öppna minozo.example") { _, _ ->
                                openInBrowser(activity, FALLBACK_PAGE_URL)
                            }
                            .setNegativeButton("Avbryt", null)
                            .show()
                    }
                }
            }
        }, "MinoZoUpdateDownload").start()
    }

    private fun promptInstallOrPermission(activity: Activity, apkFile: File, fallbackUrl: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
        ) {
            // The file is parked before the dialog, so resumePendingInstallIfPermitted can find it
            // when the user returns from settings.
            pendingInstallApk = apkFile
            AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Tillåt installation av uppdatering")
                .setMessage(
                    "För att installera uppdateringen behöver du tillåta att Army Run " +
                        "uppdaterar sig själv i nästa steg."
                )
                .setPositiveButton("Fortsätt") { _, _ ->
                    try {
                        // The package: URI opens the settings page for this app only.
                        val intent = Intent(
                            "android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                            Uri.parse("package:${activity.packageName}")
                        )
                        activity.startActivity(intent)
                    } catch (e: Throwable) {
                        pendingInstallApk = null
                        // If no settings screen can be opened, the parked file is dropped and the
                        // download URL is opened in the browser instead.
                        openInBrowser(activity, fallbackUrl)
                    }
                }
                .setNegativeButton("Avbryt") { _, _ ->
                    pendingInstallApk = null
                }
                .show()
            return
        }
        launchApkInstaller(activity, apkFile, fallbackUrl)
    }

    private fun launchApkInstaller(activity: Activity, apkFile: File, fallbackUrl: String) {
        try {
            // content:// URI built by hand for the app's "apkprovider" authority.
            val contentUri = Uri.parse(
                "content://${activity.packageName}.apkprovider/${apkFile.name}"
            )
            // ACTION_VIEW with the package-archive MIME type asks the system to install the file.
            // NEW_TASK lets the installer start in its own task, and the read grant lets it open
            // the content URI.
            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(contentUri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // If no activity can handle the intent, or the launch throws, the user is sent to
            // fallbackUrl in the browser.
            activity.startActivity(installIntent)
        } catch (e: Throwable) {
            openInBrowser(activity, fallbackUrl)
        }
    }

    private fun openInBrowser(activity: Activity, url: String) {
        try {
            // Hands the URL to whatever app handles ACTION_VIEW for it.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Throwable) {
            // No browser installed? Just swallow.
        }
    }
}
