// The start: the Android host's and Dart's part, played by Robolectric and this program. It starts
// MainActivity and reads lines from standard input (see README.md): calls on the app's channels as
// Dart makes them, platform views as Flutter widgets create them, and taps, back, waits and screen
// dumps as a user and the system would. It prints the replies, the app's calls to Dart, the
// activities that the app starts, and the log.
package host

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import ru.talvivik.amitabha_app.MainActivity
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/**
 * Drives MainActivity under Robolectric one input line at a time. run dispatches on the first word
 * and then idles the main looper so that posted work runs. It then calls started, even after a
 * step failed, and started drains the activities the app asked to start, launching those of the
 * app's own package through launch. launch and back keep the activities deque in order with the
 * top activity last, and window, tap and screen walk that activity's views unless a showing dialog
 * is on top. Channel calls go through the stub messenger, and reply prints each answer under the
 * channel and method names.
 */
@RunWith(RobolectricTestRunner::class)
class FlutterHost {
    private val activities = ArrayDeque<ActivityController<out Activity>>()
    private val looper by lazy { shadowOf(Looper.getMainLooper()) }
    private val app by lazy { RuntimeEnvironment.getApplication() }

    @Test
    fun run() {
        ShadowLog.stream = System.out
        val main = launch(Intent(app, MainActivity::class.java)) as MainActivity
        val engine = main.flutterEngine!!
        engine.dartExecutor.binaryMessenger.toDart = { channel, method, arguments ->
            println("$channel <- $method ${json(arguments)}")
        }
        System.`in`.bufferedReader().forEachLine { line ->
            val text = line.trim()
            if (text.isEmpty() || text.startsWith("#")) return@forEachLine
            println("> $text")
            val word = text.substringBefore(' ')
            val rest = text.substringAfter(' ', "").replace("\$cache", app.cacheDir.path)
            try {
                when (word) {
                    "wait" -> looper.idleFor(Duration.ofMillis(rest.toLong()))
                    "tap" -> tap(rest)
                    "back" -> back()
                    "screen" -> screen(window(), 0)
                    "copy" -> File(rest).copyTo(File(app.cacheDir, File(rest).name), true)
                    "view" -> {
                        val (type, id) = rest.split(' ')
                        val args = rest.split(' ', limit = 3).getOrNull(2)?.let(::dart)
                        val view = engine.platformViewsController.createView(main, type, id.toInt(), args).getView()
                        (main.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).addView(view)
                        println("view $id: ${view?.javaClass?.name}")
                    }
                    else -> {
                        val method = rest.substringBefore(' ')
                        val arguments = rest.substringAfter(' ', "").takeIf { it.isNotBlank() }?.let(::dart)
                        engine.dartExecutor.binaryMessenger.call(word, MethodCall(method, arguments), reply("$word $method"))
                    }
                }
                looper.idle()
            } catch (e: Exception) {
                println("! $e")
            }
            started()
        }
    }

    private fun launch(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<out Activity>
        val controller = Robolectric.buildActivity(type, intent).setup()
        activities.addLast(controller)
        return controller.get()
    }

    /** Prints each activity that the app started, and launches the app's own ones as Android would. */
    private fun started() {
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: return
            println("started ${describe(intent)}")
            if (intent.component?.packageName == app.packageName) launch(intent)
            looper.idle()
        }
    }

    private fun describe(intent: Intent): String {
        val extras = intent.extras?.let { bundle ->
            bundle.keySet().sorted().joinToString(", ", " extras={", "}") { key ->
                @Suppress("DEPRECATION")
                val value = when (val v = bundle.get(key)) {
                    is Intent -> "[${describe(v)}]"
                    is LongArray -> v.contentToString()
                    else -> v
                }
                "$key=$value"
            }
        }.orEmpty()
        return "${intent.component?.className ?: intent.action} type=${intent.type} data=${intent.data} " +
            "flags=0x${Integer.toHexString(intent.flags)}$extras"
    }

    private fun back() {
        val controller = activities.last()
        controller.get().onBackPressed()
        looper.idle()
        if (controller.get().isFinishing) {
            controller.pause().stop().destroy()
            activities.removeLast()
        }
    }

    /** The top window: an open dialog, or else the top activity's. */
    private fun window(): View = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
        ?: activities.last().get().window.decorView

    private fun views(view: View): Sequence<View> = sequence {
        yield(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) yieldAll(views(view.getChildAt(i)))
    }

    private fun tap(text: String) {
        val view = views(window()).firstOrNull { it.isShown && (it as? TextView)?.text?.toString() == text }
            ?: error("No visible view with text \"$text\"")
        val list = view.parent as? AdapterView<*>
        if (list == null) {
            view.performClick()
        } else {
            val position = list.getPositionForView(view)
            list.performItemClick(view, position, list.getItemIdAtPosition(position))
        }
    }

    private fun screen(view: View, depth: Int) {
        if (!view.isShown) return
        val id = if (view.id == View.NO_ID) "" else " #" + runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault("${view.id}")
        val text = (view as? TextView)?.text?.let { " \"$it\"" }.orEmpty()
        println("  ".repeat(depth) + view.javaClass.name + id + text)
        if (view is ViewGroup) for (i in 0 until view.childCount) screen(view.getChildAt(i), depth + 1)
    }

    private fun reply(call: String) = object : MethodChannel.Result {
        override fun success(result: Any?) = println("$call -> ${json(result)}")

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            println("$call -> error $errorCode: $errorMessage")

        override fun notImplemented() = println("$call -> not implemented")
    }

    /** JSON as Dart's codec delivers it: maps, lists, and Integer, Long or Double numbers. */
    private fun dart(json: String): Any? = value(JSONTokener(json).nextValue())

    private fun value(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { value(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { value(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    private fun json(value: Any?): String = if (value is String) JSONObject.quote(value) else JSONObject.wrap(value).toString()
}

fun main() {
    val result = JUnitCore().run(FlutterHost::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
