package com.fenmerel.screenpal_android

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.fenmerel.screenpal_android.testing.appComposeRule
import androidx.test.core.app.ApplicationProvider
import com.fenmerel.screenpal_android.data.preference.PreferencesRepository
import com.fenmerel.screenpal_android.service.ScreenPalAccessibilityService
import com.fenmerel.screenpal_android.stubs.modelfiles.ModelFileServer
import com.fenmerel.screenpal_android.stubs.speech.SpeechSynthesisServer
import com.fenmerel.screenpal_android.testing.AppDriver
import com.fenmerel.screenpal_android.testing.shownWindows
import com.fenmerel.screenpal_android.testing.HttpsHosts
import com.fenmerel.screenpal_android.testing.chatModelConfig
import com.fenmerel.screenpal_android.testing.startBackendStandIn
import com.fenmerel.screenpal_android.testing.startChatModelStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/**
 * Starts the app the way a phone's launcher would, under Robolectric (its host here), and lets a
 * person use it from standard input. Robolectric's sandbox is only entered through its JUnit
 * runner, so main() runs this class with JUnitCore; its name ends in no *Test, so surefire skips it.
 *
 * Before MainActivity starts, it starts the stand-ins in stubs/servers on this machine and points
 * the app at them: the backend (its URL setting; this device is a skill reviewer), the chat model
 * (handed out by the backend's init_config, and behind the constant dashscope host), the aliyun
 * voice package's speech synthesis (the model base URL setting, whose host it is taken from; it takes
 * the API key [SPEECH_API_KEY]) and the on-device model files (behind their constant host; see
 * testing/HttpsHosts). The accessibility service, overlays and the microphone are on, as a person
 * turns them on in Android's settings.
 *
 * Commands: `click <text>`, `hold <text>` (long press), `type <text>`, `enter` (the keyboard's
 * action key, e.g. search, on the focused text field of the top window that takes focus),
 * `scroll [text]` (until the text is in view; without one, the largest list down by a screen),
 * `wait <text>` (until what a command prints shows it: screen, overlay windows or a new toast),
 * `tree`, `shot <file.png>`, `back` (at an activity's root it finishes it),
 * `pick <file.png> [more.png ...]` (answers the picker the app opened), `quit`.
 * After each command it prints the texts the screen then shows ([clickable], <text field>, a switch's
 * {on}/{off}), then those of the windows the app's services show over other apps, which `click` and
 * `type` reach first, then the toasts shown since the last command. `click` and `hold` take a
 * clickable whose text is exactly the given one before the first that contains it, on the top window
 * (a popup over it that takes no focus, such as a cursor handle, doesn't hide it).
 * Between commands and while `wait` waits, the main thread's clock runs with the time that passed.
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
        val speech = SpeechSynthesisServer(apiKey = SPEECH_API_KEY).start()
        runBlocking { PreferencesRepository(ApplicationProvider.getApplicationContext()).saveBaseUrl(speech.baseUrl) }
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
            speech.stop()
            backend.stop()
            model.stop()
        }
    }

    private fun use() {
        AppDriver(compose).launch().use { app ->
            show(app)
            for (line in generateSequence { readLine() }) {
                val (cmd, arg) = (line.trim() + " ").split(" ", limit = 2).let { it[0] to it[1].trim() }
                tick()
                try {
                    when (cmd) {
                        "click" -> overlayView(arg) { it.isClickable }?.performClick() ?: app.click(arg)
                        "hold" -> overlayView(arg) { it.isLongClickable }?.performLongClick() ?: app.hold(arg)
                        "type" -> (overlayView("") { it is EditText } as EditText?)?.setText(arg) ?: app.type(arg)
                        "enter" -> app.enter()
                        "scroll" -> app.scroll(arg)
                        "wait" -> {
                            val until = System.currentTimeMillis() + 10_000
                            while ((screen(app) + newToasts()).none { it.contains(arg) }) {
                                if (System.currentTimeMillis() > until) throw AssertionError("\"$arg\" did not appear")
                                Thread.sleep(100)
                                tick()
                            }
                        }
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
                        else -> { println("commands: click, hold, type, enter, scroll, wait, tree, shot, back, pick, quit"); continue }
                    }
                } catch (e: Throwable) {
                    println("! ${e.message?.lineSequence()?.firstOrNull()}")
                }
                show(app)
            }
        }
    }

    private val services = HashMap<String, ServiceController<out Service>>()
    private var clock = System.nanoTime()
    private var toastsShown = 0

    /** Lets the main thread run what fell due in the real time that passed since the last call (delays, timers). */
    private fun tick() {
        val now = System.nanoTime()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock))
        clock = now
    }

    /**
     * Runs the services this app started or stopped (Robolectric only records the requests), as
     * Android would: the floating assistant, recording and playback put their windows on screen.
     */
    @Suppress("UNCHECKED_CAST")
    private fun followServices() {
        val shadow = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        while (true) {
            val intent = shadow.nextStartedService ?: break
            val name = intent.component?.className ?: continue
            services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
                .withIntent(intent).startCommand(0, 1)
        }
        while (true) services.remove(shadow.nextStoppedService?.component?.className ?: break)?.destroy()
        services.entries.removeAll { (_, controller) ->
            shadowOf(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() }
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The windows the app shows over other apps (the floating ball and panel, the recording and playback controls). */
    private fun overlayViews(): List<View> = shownWindows(overApps = true)

    /** Each view's text (<text field>) or description, in drawing order. */
    private fun walk(view: View, visit: (View, String) -> Unit) {
        if (!view.isShown) return
        val label = when {
            view is EditText -> "<${view.text}${if (view.hint != null) " | ${view.hint}" else ""}>"
            view is TextView && view.text.isNotEmpty() -> view.text.toString()
            !view.contentDescription.isNullOrEmpty() -> "(${view.contentDescription})"
            else -> null
        }
        if (label != null) visit(view, label)
        if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it), visit) }
    }

    /** The first overlay view that passes [test] whose label is exactly [text], else the first whose label holds it. */
    private fun overlayView(text: String, test: (View) -> Boolean): View? {
        val views = ArrayList<Pair<View, String>>()
        overlayViews().forEach { root -> walk(root) { view, label -> if (test(view)) views += view to label } }
        return (views.firstOrNull { (_, label) -> label == text || label == "($text)" } ?: views.firstOrNull { (_, label) -> label.contains(text) })?.first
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
        // The app's work goes on on other threads after a command, as on a phone: look once the screen
        // has held still for 300 ms (at most 3 s).
        var lines = emptyList<String>()
        var still = 0
        val until = System.currentTimeMillis() + 3_000
        while (still < 3 && System.currentTimeMillis() < until) {
            Thread.sleep(100)
            tick()
            val now = screen(app)
            still = if (now == lines) still + 1 else 0
            lines = now
        }
        println("---- screen ----")
        val toasts = newToasts()
        (lines + toasts).forEach { println("  $it") }
        toastsShown += toasts.size
        println("----------------")
        System.out.flush()
    }

    /** The texts of the screen, then of the windows the app shows over other apps, once services and activities have run. */
    private fun screen(app: AppDriver): List<String> {
        followServices()
        app.follow()
        return app.texts() + overlayViews().flatMap { root ->
            ArrayList<String>().also { out -> walk(root) { view, label -> out += if (view.isClickable) "[$label]" else label } }
        }
    }

    /** The toasts shown since the last command. */
    private fun newToasts(): List<String> = shadowOf(ApplicationProvider.getApplicationContext<Application>()).shownToasts
        .drop(toastsShown).map { "toast: " + ReflectionHelpers.getField<String>(Shadow.extract(it), "text") }

    companion object {
        /** The API key the speech synthesis stand-in takes (enter it in settings for the aliyun voice package). */
        const val SPEECH_API_KEY = "sk-stand-in"

        @JvmStatic fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(RunApp::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
