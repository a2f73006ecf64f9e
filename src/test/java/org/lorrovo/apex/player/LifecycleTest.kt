/*
 * Drives the player activity through lifecycle events, memory trims and key presses via Host
 * script lines. It checks what reaches Flutter, what is saved in the LORROVO preferences and the
 * libvlc player's state. play starts a VOD or live stream and waits ten seconds. toasts keeps both
 * the showToast calls to Flutter and native toasts. position reads the number at the end of the
 * getPosition reply, and mmss formats milliseconds as the minutes and seconds text of the seek
 * toast. The private mediaPlayer field is read by reflection to check whether it is playing and
 * whether its views are attached.
 */
package org.lorrovo.apex.player

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.videolan.libvlc.MediaPlayer

/** Jobs 13-14: the activity's lifecycle and keys, as Android and the user drive them. */
@RunWith(RobolectricTestRunner::class)
class LifecycleTest {
    private val ch = "org.lorrovo.player/communicate"
    private lateinit var host: Host
    private val activity get() = host.activity
    private val prefs get() = activity.getSharedPreferences("LORROVO", Context.MODE_PRIVATE)
    /**
     * Reflection on a private field: renaming mediaPlayer in the activity breaks every test that
     * uses player.
     */
    private val player get() = MainActivity::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(activity) as MediaPlayer

    @Before
    fun launch() {
        host = Host(echo = false).launch()
    }

    private fun run(vararg lines: String) = host.player(*lines)

    /**
     * A stream length of -1 makes the stream live; the ten-second wait gives a VOD position of
     * several seconds to save.
     */
    private fun play(live: Boolean) = run("stream length ${if (live) -1 else 600000}", "setMedia {\"URL\": \"http://127.0.0.1:8080/a.mp4\", \"isLiveStream\": $live}", "wait 10000")
    private fun flutter(method: String, args: String) = "flutter $ch $method $args"
    private fun toasts(out: List<String>) = out.filter { it.startsWith(flutter("showToast", "")) || it.startsWith("toast") }
    private fun position() = run("getPosition").first().substringAfterLast(' ').toLong()
    /**
     * For example, 75000 ms gives "01:15".
     */
    private fun mmss(ms: Long) = "%02d:%02d".format(ms / 60000, ms % 60000 / 1000)

    @Test
    fun launchPlaysSplashThenResumesSavedUrlAndReportsCrash() {
        // The launch reports display metrics at density 1.0 and 320 pixels wide, and the splash
        // starts playing.
        assertTrue(host.output.any { it.startsWith(flutter("reportMetrics", "{\"density\":1.0,\"densityDpi\":160")) && it.contains("\"widthPixels\":320") })
        assertTrue(host.output.contains(flutter("mediaPlayerStateChanged", "\"Playing\"")))
        run("life pause")
        // While only the splash has played, its resource URL is what a pause saves.
        assertEquals("android.resource://org.lorrovo.apex.player/assets/apexsplash.m4v", prefs.getString("currentUrl", null))
        run("life resume")
        play(live = false)
        run("life pause")
        val saved = prefs.getLong("currentPositionMs", 0)

        // The last run died before it stopped: the next launch reports it, and resumes its stream where it was.
        host = Host(echo = false).launch()
        assertTrue(host.output.any { it.startsWith(flutter("showToast", "{\"message\":\"Recovered from crash (last: ")) })
        assertTrue(host.output.any { it.startsWith(flutter("appEvent", "{\"type\":\"nativeCrashRecovered\"")) })
        // The first toast is the crash report; the only other one announces the seek to the saved
        // position.
        assertEquals(listOf(flutter("showToast", "{\"message\":\"Seeking to ${mmss(saved)}...\"}")), toasts(host.output).drop(1))
        assertTrue(position() >= saved)

        // A run that exits stops the player, and leaves nothing to report.
        val out = run("requestAppExit", "life pause", "life stop", "life destroy")
        assertTrue(activity.isFinishing && out.contains("reply requestAppExit true"))
        assertTrue(out.containsAll(listOf(flutter("appEvent", "\"onStop\""), flutter("mediaPlayerStateChanged", "\"Stopped\""))))
        // Exiting also detaches the video views.
        assertFalse(player.vlcVout.areViewsAttached())
        host = Host(echo = false).launch()
        assertTrue(host.output.none { it.contains("nativeCrashRecovered") })

        // Nor does one that the user sent to the background after an action.
        run("isAndroidTV", "life pause", "life stop")
        host = Host(echo = false).launch()
        assertTrue(host.output.none { it.contains("nativeCrashRecovered") })
    }

    @Test
    fun pauseSavesVodStateAndResumeRestoresIt() {
        play(live = false)
        assertEquals(listOf(flutter("appEvent", "\"onPause\"")), run("life pause"))
        val saved = prefs.getLong("currentPositionMs", 0)
        // After ten seconds of play the saved position is at least 9000 ms, with the playing and
        // VOD flags stored.
        assertTrue(saved >= 9000 && prefs.getBoolean("wasPlayingBeforePause", false) && !prefs.getBoolean("isLiveStream", true))
        assertEquals(listOf(flutter("showToast", "{\"message\":\"Resuming playback...\"}")), toasts(run("life resume")))

        // Stopped in the background, it is brought back to where the user left it, and plays on.
        run("life pause", "wait 3000", "key down 86")
        val left = prefs.getLong("currentPositionMs", 0)
        assertEquals(listOf(flutter("showToast", "{\"message\":\"Seeking to ${mmss(left)}...\"}")), toasts(run("life resume")))
        run("wait 1000")
        // After one second of play, the position must be within 1.5 s past the saved one.
        assertTrue(player.isPlaying && position() in left..left + 1500)
    }

    @Test
    fun resumeRestartsLiveUnlessUserPaused() {
        play(live = true)
        // Key 127, media pause, arrives while in the background and does not count as a user
        // pause, so resume restarts the live stream.
        run("life pause", "key down 127")
        assertFalse(player.isPlaying)
        val out = run("life resume")
        assertEquals(listOf("toast Resuming live stream..."), toasts(out))
        assertTrue(player.isPlaying)

        // A pause sent by Flutter counts as the user's, so resume neither toasts nor plays.
        run("pause", "life pause")
        assertEquals(emptyList<String>(), toasts(run("life resume", "wait 1000")))
        assertFalse(player.isPlaying)
    }

    @Test
    fun stopBackgroundsAndRestartReattaches() {
        play(live = false)
        // A stop right after a pause (a screensaver) keeps the views.
        assertTrue(run("life pause", "life stop").contains(flutter("appEvent", "\"onStop\"")))
        assertTrue(player.vlcVout.areViewsAttached())
        run("life restart", "life resume", "wait 1000")

        // Six seconds between pause and stop is not a screensaver: the views detach, but playback
        // continues.
        run("life pause", "wait 6000", "life stop")
        assertFalse(player.vlcVout.areViewsAttached())
        assertTrue(player.isPlaying)
        val out = run("life restart", "wait 1000")
        // Restarting reattaches the views and sends a left-key pulse to Flutter.
        assertTrue(out.containsAll(listOf(flutter("appEvent", "\"onRestart\""), "flutterKey down 21")))
        assertTrue(player.vlcVout.areViewsAttached())
    }

    @Test
    fun trimMemoryTellsFlutter() {
        run("wait 1100")
        // Trim level 5 is moderate and reports no pressure; level 15 is critical and also clears
        // Flutter's image cache.
        assertEquals(listOf(flutter("onMemoryPressure", "false")), run("life trimMemory 5", "wait 1000"))
        // Under pressure while playing, nothing is released.
        assertEquals(listOf(flutter("onMemoryPressure", "true"), flutter("clearImageCache", "\"memory_pressure\"")),
            run("life trimMemory 15", "wait 1000"))
        run("pause")
        // When paused, a critical trim also sends the key pulse; reply and Paused lines are
        // filtered out before comparing.
        assertEquals(listOf(flutter("onMemoryPressure", "true"), flutter("clearImageCache", "\"memory_pressure\""), "flutterKey down 21"),
            run("life trimMemory 15", "wait 1000").filter { !it.contains("reply") && !it.contains("Paused") })
    }

    @Test
    fun mediaKeysPlayOtherKeysGoToFlutterWhileForwarding() {
        // Key 22 (right) is forwarded to Flutter as down and up lines while forwarding is on.
        assertEquals(listOf("flutterKey down 22", "flutterKey up 22"), run("key down 22", "key up 22"))
        // Key 85, play/pause, is handled natively: it toggles the player, and its key-up is not
        // forwarded.
        assertTrue(run("key down 85", "key up 85").let { it.contains(flutter("mediaPlayerStateChanged", "\"Paused\"")) && "flutterKey up 85" !in it })
        assertTrue(run("key down 85").contains(flutter("mediaPlayerStateChanged", "\"Playing\"")))
        assertTrue(run("key down 86").contains(flutter("mediaPlayerStateChanged", "\"Stopped\"")))
        // The key pulse, a second after resume.
        assertEquals(listOf("flutterKey down 21"), run("wait 1000"))
        // Forwarding ends five seconds after resume, and the next resume turns it on again.
        assertEquals(emptyList<String>(), run("wait 4000", "key down 22"))
        assertTrue(run("life pause", "life resume", "key down 22").contains("flutterKey down 22"))

        // Back becomes popRoute to Flutter, and the activity does not finish.
        assertEquals(listOf("flutter popRoute"), run("life back"))
        assertFalse(activity.isFinishing)
    }
}
