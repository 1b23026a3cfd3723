/*
 * The host's part of the start command, in place of a device: Launcher.main starts the update-server
 * stand-in and runs Start in Robolectric through JUnitCore. Host launches MainActivity, prints each
 * dialog that appears and each activity the app starts, and presses the buttons named in -Dpress,
 * in order, each as soon as it shows, running the app's main looper and waiting for its worker
 * threads meanwhile. Its device offers a browser, the "Install unknown apps" settings page and,
 * unless -Dinstaller=none, a stand-in installer that reads the APK through the app's provider.
 * Steps beside the app's buttons: "Tillåt" grants install permission on the settings page and
 * returns to the app, "Tillbaka" returns without it, "Vänta" waits until the app is idle.
 */
package com.minozo.game.stubs

import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.widget.Button
import com.minozo.game.MainActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import kotlin.system.exitProcess

object Launcher {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(Start::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val host = Host(installer = System.getProperty("installer") != "none")
        System.getProperty("press").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
            .forEach { host.press(it) }
        host.settle()
    }
}

class Host(installer: Boolean = true) {
    val controller = Robolectric.buildActivity(MainActivity::class.java)
    val activity: MainActivity get() = controller.get()
    /** Every activity the app started, in order. */
    val started = mutableListOf<Intent>()
    private var shownDialog: AlertDialog? = null
    private var shownMessage: CharSequence? = null
    private var printedRequests = 0

    init {
        UpdateServer.start()
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(false)
        offer("Browser", Intent.ACTION_VIEW, "https", null)
        offer("Settings", "android.settings.MANAGE_UNKNOWN_APP_SOURCES", "package", null)
        if (installer) offer("Installer", Intent.ACTION_VIEW, "content", "application/vnd.android.package-archive")
        controller.setup()
        settle()
    }

    private fun offer(name: String, action: String, scheme: String, type: String?) {
        val component = ComponentName("device.$name", name)
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        packageManager.addActivityIfNotPresent(component)
        packageManager.addIntentFilterForActivity(component, IntentFilter(action).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme(scheme)
            if (type != null) addDataType(type)
        })
    }

    /** Runs the main looper and waits for the app's worker threads until both are done. */
    fun settle() {
        while (step()) Unit
        report()
    }

    private fun step(): Boolean {
        // Read before the looper: a worker that posts and ends in between leaves the looper busy.
        val workersDone = Thread.getAllStackTraces().keys.none { it.name.startsWith("MinoZoUpdate") && it.isAlive }
        if (!shadowOf(Looper.getMainLooper()).isIdle) runMainLooper()
        else if (workersDone) return false
        else Thread.sleep(10)
        return true
    }

    private fun runMainLooper() {
        val looper = shadowOf(Looper.getMainLooper())
        while (!looper.isIdle) {
            looper.runOneTask()
            report()
        }
    }

    fun press(step: String) {
        when (step) {
            "Vänta" -> settle()
            "Tillåt", "Tillbaka" -> {
                settle()
                if (step == "Tillåt") shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
                println("> $step: back in the app")
                controller.pause().resume()
            }
            else -> {
                while (button(step) == null && step()) Unit
                val button = button(step) ?: error("No button \"$step\" is showing")
                println("> $step")
                button.performClick()
            }
        }
        runMainLooper()
        report()
    }

    private fun showingDialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    private fun buttons(dialog: AlertDialog): List<Button> =
        listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE)
            .mapNotNull { dialog.getButton(it) }.filter { it.text.isNotEmpty() }

    private fun button(text: String): Button? =
        showingDialog()?.let { dialog -> buttons(dialog).firstOrNull { it.text.toString() == text } }

    private fun report() {
        while (printedRequests < UpdateServer.requests.size) println("Server: GET ${UpdateServer.requests[printedRequests++]}")
        val dialog = showingDialog()
        val message = dialog?.let { shadowOf(it).message }
        if (dialog != null && dialog !== shownDialog) {
            val buttons = buttons(dialog).joinToString("] [") { it.text }
            println("Dialog: ${shadowOf(dialog).title}\n  $message\n  [$buttons]")
        } else if (dialog != null && message != shownMessage) {
            println("  $message")
        }
        shownDialog = dialog
        shownMessage = message
        while (true) {
            val intent = shadowOf(activity.application).nextStartedActivity ?: break
            started += intent
            println("Activity: ${intent.action} data=${intent.data} type=${intent.type} flags=0x${Integer.toHexString(intent.flags)}")
            if (intent.type == "application/vnd.android.package-archive") {
                val bytes = activity.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes() }
                val header = if (bytes.take(2) == listOf<Byte>(0x50, 0x4B)) "PK" else "no PK"
                println("Installer: read ${bytes.size} bytes through the app's provider, starting with $header")
            }
        }
    }
}
