/*
 * Drives MainActivity through Host with channel calls and stream conditions, then checks the lines
 * Host printed: replies, calls the app made to Flutter, toasts, and saved preferences. Each test
 * builds a fresh Host with echo off, runs its steps in order, and reads host.output afterwards.
 * The assertions therefore depend on Host's exact formats: "reply <method> <json>" for replies and
 * "flutter <channel> <method> <json>" for calls out to Flutter. A wait step advances the main
 * looper in 250 ms slices, which lets the app's stall and health timers fire inside a test.
 */
package org.lorrovo.apex.player

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Jobs 5-8 (player settings, timeshift, player events, stall and health watch) and checkStale.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerWatchTest {
    /**
     * Channel name that every player call is prefixed with.
     */
    private val ch = "org.lorrovo.player/communicate"
    /**
     * The exact line printed when the app asks Flutter to show its reconnect message; counting
     * these lines counts reconnect attempts.
     */
    private val reconnecting = "flutter $ch showReconnecting {\"message\":\"Reconnecting...\"}"

    /**
     * Launches a new activity and runs the steps in order; returns the Host so a test can read
     * both its output and its activity.
     */
    private fun launch(vararg steps: String) = Host(echo = false).launch().run(*steps)

    /**
     * The args text is spliced inside the JSON object after the URL, so it must begin with a
     * comma; an empty string gives a call with the URL only.
     */
    private fun setMedia(args: String) = "$ch setMedia {\"URL\": \"http://127.0.0.1:8080/a\"$args}"

    /**
     * Counts exact matches only, so a line whose JSON differs by any character is not counted.
     */
    private fun Host.count(line: String) = output.count { it == line }

    /**
     * Takes the number after the last space of the latest getPosition reply; throws
     * NoSuchElementException if no such reply was printed.
     */
    private fun Host.position() = output.last { it.startsWith("reply getPosition ") }.substringAfterLast(' ').toLong()

    @Test
    fun playerSettingsAreAppliedAndTheUserAgentIsSaved() {
        val host = launch(
            "$ch setVolume {\"level\": 50}",
            "$ch setAudioDelay {\"delay\": 200000}",
            "$ch setChapter {\"chapter\": 1}",
            "$ch addSlave {\"type\": 0, \"url\": \"http://127.0.0.1:8080/a.srt\", \"selected\": true}",
            "$ch clearSlaves",
            "$ch setUserAgent {\"UA\": \"Agent/1.0\"}",
            "$ch setFontSize {\"size\": 20}",
            "$ch setFontSize {\"size\": 0}",
        )
        // Each of these calls must reply with a null result, which Gson prints as "null"; the
        // method name is the assertion message.
        listOf("setVolume", "setAudioDelay", "setChapter", "addSlave", "clearSlaves", "setUserAgent")
            .forEach { assertTrue(it, host.output.contains("reply $it null")) }
        // A size of 20 is accepted and a size of 0 is rejected, in that order; the filter keeps
        // only the setFontSize replies.
        assertEquals(listOf("reply setFontSize true", "reply setFontSize false"), host.output.filter { it.startsWith("reply setFontSize") })
        assertTrue(host.output.contains("flutter $ch showToast {\"message\":\"Invalid font size\"}"))
        // The user agent must persist in the LORROVO preferences under the userAgent key.
        val prefs = host.activity.getSharedPreferences("LORROVO", Context.MODE_PRIVATE)
        assertEquals("Agent/1.0", prefs.getString("userAgent", null))
    }

    @Test
    fun timeshiftStateIsKeptAndALiveReconnectInTimeshiftRestoresThePosition() {
        // Time stops 20 s after setMedia, and then 25 s more pass for the watch to react.
        val host = launch(
            setMedia(", \"supportsTimeshift\": true"),
            "$ch updateTimeshiftState {\"inTimeshiftMode\": true}",
            "$ch isInTimeshiftMode",
            "$ch getTimeshiftPosition",
            "$ch jumpToTimeshiftPosition {\"secondsBehindLive\": 30}",
            "$ch returnToLive",
            "wait 20000",
            "stream timeStopped true",
            "wait 25000",
        )
        // Jumping 30 s behind live is refused, while returning to live is accepted.
        assertTrue(host.output.containsAll(listOf("reply isInTimeshiftMode true", "reply getTimeshiftPosition 0",
            "reply jumpToTimeshiftPosition false", "reply returnToLive true")))
        // Exactly one reconnect happens in the 25 s after time stops.
        assertEquals(1, host.count(reconnecting))
        // The reconnect seeks back to 20000 ms, the 20 s of waits that passed before the stream
        // stopped.
        assertTrue(host.output.contains("flutter $ch initialSeekComplete 20000"))
    }

    @Test
    fun playbackEventsReachFlutter() {
        val host = launch(
            "stream track video 0 Video",
            "stream length 5000",
            setMedia(", \"isLiveStream\": false"),
            "wait 6000",
        )
        // Escaped quotes appear because the app sends a string that itself holds JSON, and Gson
        // quotes that string again. Presence is checked, not order.
        val expected = listOf(
            "flutter $ch onMediaChanged null",
            "flutter $ch mediaPlayerStateChanged \"Opening\"",
            "flutter $ch mediaEvent \"{\\\"type\\\":3}\"",
            "flutter $ch mediaPlayerStateChanged \"Buffering\"",
            "flutter $ch onBuffering {\"level\":100.0}",
            "flutter $ch mediaPlayerStateChanged \"Playing\"",
            "flutter $ch tracksInfo \"[{\\\"id\\\":0,\\\"name\\\":\\\"Video\\\",\\\"type\\\":\\\"video\\\"}]\"",
            "flutter $ch onEndReached null",
        )
        // Only output after the setMedia reply counts; if that reply is missing, indexOf gives -1
        // and drop throws.
        val after = host.output.drop(host.output.indexOf("reply setMedia true"))
        expected.forEach { assertTrue(it, it in after) }
    }

    @Test
    fun anHttpErrorIsReportedWithItsCodeAndNotRetried() {
        // single fails on zero matches or on more than one, so the error must be reported exactly
        // once.
        val host = launch(setMedia(""), "wait 1000", "stream error HTTP/1.1 404 Not Found", "wait 2000", "$ch isPlaying")
        val error = host.output.single { it.startsWith("flutter $ch onError") }
        assertTrue(error, error.contains("\"message\":\"HTTP 4xx Error\"") && error.contains("\"httpCode\":\"404\""))
        assertTrue(host.output.contains("flutter $ch hideBuffering {\"reason\":\"error_state\"}"))
        // No reconnect line may appear: an HTTP 4xx error ends playback instead of being retried.
        assertEquals(0, host.count(reconnecting))
        assertTrue(host.output.contains("reply isPlaying false"))
    }

    @Test
    fun theStallTimerReconnectsVodToItsPositionAndLiveToLive() {
        // The first half stalls a stream flagged as not live after 20 s. The second setMedia
        // carries no isLiveStream flag and stalls the same way.
        val host = launch(
            setMedia(", \"isLiveStream\": false"), "wait 20000", "stream timeStopped true", "wait 25000",
            "stream timeStopped false", setMedia(""), "wait 20000", "stream timeStopped true", "wait 25000",
            "stream timeStopped false", "wait 1000", "$ch getPosition",
        )
        // Both stalls reconnect, once each.
        assertEquals(2, host.count(reconnecting))
        // Only the first reconnect seeks, to 20000 ms. The second restarts without a seek, so 1 s
        // after the resume the position is below 5000.
        assertEquals(listOf("flutter $ch initialSeekComplete 20000"), host.output.filter { it.contains("initialSeekComplete") })
        assertTrue(host.position() < 5000)
    }

    @Test
    fun aReconnectThatBringsNoTimeIsTriedAgainAfterTheTimeout() {
        // Time stays stopped through the 40 s, so the first reconnect brings no time and a second
        // attempt follows.
        val host = launch(setMedia(""), "wait 20000", "stream timeStopped true", "wait 40000")
        assertEquals(2, host.count(reconnecting))
    }

    @Test
    fun aWedgedStreamIsNudgedThenReconnectedWithinItsBudget() {
        // Audio stops 10 s after setMedia while time is not stopped; 90 s are left for the watch
        // to act.
        val steps = listOf("stream track video 0 Video", "stream track audio 1 English", setMedia(""), "wait 10000",
            "stream audioStopped true", "wait 90000")
        val host = launch(*steps.toTypedArray())
        val watched = host.output.subList(host.output.indexOf("reply setMedia true") + 1, host.output.size)
        val paused = watched.indexOf("flutter $ch mediaPlayerStateChanged \"Paused\"")
        // indexOf gives -1 when a line is missing, and the range 0 until -1 is empty. This check
        // therefore also fails if either Paused or a reconnect is absent.
        assertTrue(paused in 0 until watched.indexOf(reconnecting))
        // Three reconnects, then a single toast, once the attempts are used up.
        assertEquals(3, host.count(reconnecting))
        assertEquals(1, host.count("flutter $ch showToast {\"message\":\"Playback issue detected. Please try again.\",\"short\":\"false\"}"))
    }

    @Test
    fun theHealthMonitorStopsAFrozenStream() {
        // Video stops 1.5 s in, and 6 s are allowed for the health check to notice.
        val host = launch(setMedia(""), "wait 1500", "stream videoStopped true", "wait 6000", "$ch isPlaying")
        assertTrue(host.output.contains("flutter $ch appEvent {\"type\":\"qualityTooHigh\"}"))
        assertTrue(host.output.contains("flutter $ch showToast {\"message\":\"Playback stopped: Quality too high for this device.\"}"))
        assertTrue(host.output.contains("reply isPlaying false"))
    }

    @Test
    fun checkStaleTellsARestartOutsideTheOneMinuteWindow() {
        val activity = launch().activity
        // The two calls differ by 1 ms. At a difference of 59 999 ms the result is false, and at
        // exactly 60 000 ms it is true.
        assertFalse(activity.checkStale(100_000L, 40_001L))
        assertTrue(activity.checkStale(100_000L, 40_000L))
    }
}
