package com.fenmerel.screenpal_android

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.provider.Settings
import com.fenmerel.screenpal_android.testing.appComposeRule
import androidx.test.core.app.ApplicationProvider
import com.fenmerel.screenpal_android.service.ScreenPalAccessibilityService
import com.fenmerel.screenpal_android.stubs.modelfiles.ModelFileServer
import com.fenmerel.screenpal_android.testing.AppDriver
import com.fenmerel.screenpal_android.testing.HttpsHosts
import com.fenmerel.screenpal_android.testing.chatModelConfig
import com.fenmerel.screenpal_android.testing.startBackendStandIn
import com.fenmerel.screenpal_android.testing.startChatModelStandIn
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings
import org.robolectric.util.ReflectionHelpers
import java.io.File
import kotlin.system.exitProcess

/**
 * Starts the app the way a phone's launcher would, under Robolectric (its host here), and lets a
 * person use it from standard input. Robolectric's sandbox is only entered through its JUnit
 * runner, so main() runs this class with JUnitCore; its name ends in no *Test, so surefire skips it.
 *
 * Before MainActivity starts, it starts the stand-ins in stubs/servers on this machine and points
 * the app at them: the backend (its URL setting; this device is a skill reviewer), the chat model
 * (handed out by the backend's init_config, and behind the constant dashscope host) and the
 * on-device model files (behind their constant host; see testing/HttpsHosts). The accessibility
 * service, overlays and the microphone are on, as a person turns them on in Android's settings.
 *
 * Commands: `click <text>`, `type <text>`, `wait <text>`, `tree`, `shot <file.png>`, `back`,
 * `pick <file.png> [more.png ...]` (answers the picker the app opened), `quit`.
 * After each command it prints the texts the screen then shows ([clickable], <text field>).
 * `shot` draws real pixels only with NATIVE graphics (`-DgraphicsMode=NATIVE`; x86_64, Arm lacks that library).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class RunApp {
    @get:Rule val compose = appComposeRule()

    @Test fun session() {
        val model = startChatModelStandIn()
        val backend = startBackendStandIn(
            ApplicationProvider.getApplicationContext(),
            thisDeviceReviews = true,
            executorModel = chatModelConfig(model),
        )
        HttpsHosts.start(mapOf(
            "models.example" to ModelFileServer(),
            "dashscope.aliyuncs.com" to HttpsHosts.forwardTo(model.baseUrl.removeSuffix("/v1")),
        ))
        // The phone's owner has turned on, in Android's settings, what the permission guide asks
        // for: this app's accessibility service (connected as Android connects it), overlays and
        // the microphone.
        val app: Application = ApplicationProvider.getApplicationContext()
        Settings.Secure.putString(
            app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, ScreenPalAccessibilityService::class.java).flattenToString(),
        )
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val service = Robolectric.buildService(ScreenPalAccessibilityService::class.java).create().get()
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
        try {
            use()
        } finally {
            HttpsHosts.stop()
            backend.stop()
            model.stop()
        }
    }

    private fun use() {
        AppDriver(compose).launch().use { app ->
            show(app)
            for (line in generateSequence { readLine() }) {
                val (cmd, arg) = (line.trim() + " ").split(" ", limit = 2).let { it[0] to it[1].trim() }
                try {
                    when (cmd) {
                        "click" -> app.click(arg)
                        "type" -> app.type(arg)
                        "wait" -> app.waitFor(arg)
                        "back" -> app.back()
                        "pick" -> app.onTop { a -> pick(a, arg.split(" ").filter { it.isNotBlank() }) }
                        "tree" -> {}
                        "shot" -> app.onTop { a ->
                            val v = a.window.decorView
                            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                            v.draw(Canvas(bmp))
                            File(arg).outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                            println("wrote $arg")
                        }
                        "quit" -> return
                        "" -> continue
                        else -> { println("commands: click, type, wait, tree, shot, back, pick, quit"); continue }
                    }
                } catch (e: Throwable) {
                    println("! ${e.message?.lineSequence()?.firstOrNull()}")
                }
                show(app)
            }
        }
    }

    /** Answers the activity's last request for a result (a picker) with the given files. */
    private fun pick(activity: Activity, paths: List<String>) {
        val request = shadowOf(activity).nextStartedActivityForResult ?: error("nothing asked for a file")
        val uris = paths.map { Uri.fromFile(File(it).absoluteFile) }
        val data = Intent().setData(uris.first())
        if (uris.size > 1) {
            data.clipData = ClipData.newRawUri("", uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data)
    }

    private fun show(app: AppDriver) {
        compose.waitForIdle()
        println("---- screen ----")
        app.texts().forEach { println("  $it") }
        println("----------------")
        System.out.flush()
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(RunApp::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
