package org.lorrovo.apex.player

import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartSide
import io.flutter.plugin.common.MethodChannel
import keystore.AndroidKeyStoreProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.videolan.libvlc.Stream
import java.time.Duration

/**
 * The host around the app, as a device and a Flutter UI would be: Android is Robolectric here.
 * It launches MyApplication's engine and MainActivity, plays the Dart side and the user from steps
 * (one a line), and prints every reply, every call the app makes to Flutter, every key event sent
 * to Flutter and every toast.
 */
class Host(private val echo: Boolean = true) : DartSide {
    val output = ArrayList<String>()
    lateinit var controller: ActivityController<MainActivity>
    lateinit var engine: FlutterEngine
    private val gson = Gson()
    private val toastText = ShadowToast::class.java.getDeclaredField("text").apply { isAccessible = true }
    private var toastsSeen = 0
    private val verbs = setOf("wait", "sleep", "key", "quick", "life", "stream")

    val activity: MainActivity get() = controller.get()

    /** Installs what the device has, then starts MainActivity through create, start and resume. */
    fun launch(): Host {
        AndroidKeyStoreProvider.install()
        Stream.reset()
        // The device's wall clock, which the app reads, starts at a date as a device's does.
        SystemClock.setCurrentTimeMillis(1_700_000_000_000L)
        engine = FlutterEngineCache.getInstance().get("apex_engine")!!
        engine.dartExecutor.setDartSide(this)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        drain()
        return this
    }

    fun run(vararg lines: String): Host {
        lines.forEach { step(it) }
        return this
    }

    /** Steps in which a line that starts with no step verb is a call on the player's channel; gives what they printed. */
    fun player(vararg lines: String): List<String> {
        val from = output.size
        run(*lines.map { if (it.substringBefore(' ') in verbs) it else "org.lorrovo.player/communicate $it" }.toTypedArray())
        return output.drop(from)
    }

    fun step(line: String) {
        val text = line.trim()
        if (text.isEmpty() || text.startsWith("#")) return
        val words = text.split(Regex("\\s+"), limit = 3)
        when (words[0]) {
            // Time passes in short slices, so that the app's timers on its own threads keep pace.
            "wait" -> for (slice in 0 until words[1].toLong() step 250) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(250, words[1].toLong() - slice)))
                drain()
            }
            // Wall-clock time passes while the app's queued work runs (work on its own threads, such as the thumbnail worker).
            "sleep" -> System.currentTimeMillis().plus(words[1].toLong()).let { end -> while (System.currentTimeMillis() < end) drain() }
            "key" -> {
                val action = if (words[1] == "down") KeyEvent.ACTION_DOWN else KeyEvent.ACTION_UP
                activity.dispatchKeyEvent(KeyEvent(action, words[2].toInt()))
            }
            // A call whose work the app runs only with the next step, so that the next call comes in the middle of it (a quick zap).
            "quick" -> return text.substringAfter(' ').trim().split(Regex("\\s+"), limit = 3)
                .let { call(it[0], it[1], it.getOrNull(2)?.let { json -> toValue(JsonParser.parseString(json)) }) }
            "life" -> life(words[1], words.getOrNull(2))
            "stream" -> stream(words[1], words.getOrNull(2) ?: "")
            else -> call(words[0], words[1], words.getOrNull(2)?.let { toValue(JsonParser.parseString(it)) })
        }
        drain()
    }

    /** A call on a channel as Flutter sends it; the reply is printed when it comes. */
    fun call(channel: String, method: String, arguments: Any?) {
        engine.dartExecutor.callPlatform(channel, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) = print("reply $method ${gson.toJson(result)}")
            override fun error(code: String, message: String?, details: Any?) = print("error $method $code $message")
            override fun notImplemented() = print("notImplemented $method")
        })
    }

    private fun life(what: String, level: String?) {
        when (what) {
            "pause" -> controller.pause()
            "resume" -> controller.resume()
            "stop" -> controller.stop()
            "restart" -> controller.restart()
            "userLeaveHint" -> controller.userLeaving()
            "back" -> activity.onBackPressedDispatcher.onBackPressed()
            "destroy" -> controller.destroy()
            "trimMemory" -> activity.onTrimMemory(level!!.toInt())
            else -> throw IllegalArgumentException("life $what")
        }
    }

    /** What only a decoder would know about the stream being played. */
    private fun stream(what: String, rest: String) {
        when (what) {
            "length" -> Stream.length = rest.toLong()
            "track" -> rest.split(Regex("\\s+"), limit = 4).let {
                Stream.addTrack(listOf("audio", "video", "text").indexOf(it[0]), it[1].toInt(), it[2], it.getOrNull(3))
            }
            "error" -> Stream.errorLine = rest
            "timeStopped" -> Stream.timeStopped = rest.toBoolean()
            "videoStopped" -> Stream.videoStopped = rest.toBoolean()
            "audioStopped" -> Stream.audioStopped = rest.toBoolean()
            "reset" -> Stream.reset()
            else -> throw IllegalArgumentException("stream $what")
        }
    }

    /** Runs the app's queued work out: the loopers, the channel task queues, the executors. */
    fun drain() {
        repeat(4) {
            ShadowLooper.getAllLoopers().forEach { shadowOf(it).idle() }
            engine.dartExecutor.awaitIdle()
            Thread.sleep(5)
        }
        ShadowLooper.getAllLoopers().forEach { shadowOf(it).idle() }
        val toasts = Shadows.shadowOf(RuntimeEnvironment.getApplication()).shownToasts
        for (i in toastsSeen until toasts.size) print("toast ${toastText.get(Shadows.shadowOf(toasts[i]))}")
        toastsSeen = toasts.size
    }

    override fun onMethodCall(channel: String, method: String, arguments: Any?): Any? {
        print("flutter $channel $method ${gson.toJson(arguments)}")
        return null
    }

    override fun onKeyEvent(event: KeyEvent, isKeyUp: Boolean): Boolean {
        print("flutterKey ${if (isKeyUp) "up" else "down"} ${event.keyCode}")
        return true
    }

    override fun popRoute(): Boolean {
        print("flutter popRoute")
        return false
    }

    @Synchronized
    private fun print(line: String) {
        output.add(line)
        if (echo) println(line)
    }

    private fun shadowOf(looper: Looper) = Shadows.shadowOf(looper)

    /** JSON numbers with a point or exponent are Double, others Int, or Long when too big for Int. */
    private fun toValue(json: JsonElement): Any? = when {
        json.isJsonNull -> null
        json.isJsonObject -> json.asJsonObject.entrySet().associate { it.key to toValue(it.value) }
        json.isJsonArray -> json.asJsonArray.map { toValue(it) }
        json.asJsonPrimitive.isBoolean -> json.asBoolean
        json.asJsonPrimitive.isString -> json.asString
        json.asString.any { it in ".eE" } -> json.asDouble
        else -> json.asLong.let { if (it in Int.MIN_VALUE..Int.MAX_VALUE) it.toInt() else it }
    }
}
