/*
 * Checks playback control through the communicate channel as Flutter calls it. It covers
 * setMedia's persistence and proxy rules and queuing during a switch, refusal without media,
 * transport, seek clamping, initial-seek verification, track listing and selection, and track
 * reapplication after a stall reconnect. Each test launches a Host scripted with a 600000 ms
 * stream carrying one video, two audio and one text track. run sends script lines through
 * host.player and returns what the app printed. position takes the number from the single
 * getPosition reply, and player reads the private mediaPlayer field by reflection.
 */
package org.lorrovo.apex.player

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.videolan.libvlc.MediaPlayer

/** Jobs 1-4: setMedia, transport, seeking and position, tracks, through the channel as Flutter calls it. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val ch = "org.lorrovo.player/communicate"
    private lateinit var host: Host
    @Before
    fun launch() {
        // Each track line gives its kind, id and name, and audio and text tracks a language.
        host = Host(echo = false).launch().run(
            "stream length 600000", "stream track video 0 Video", "stream track audio 1 English en",
            "stream track audio 2 French fr", "stream track text 3 Subs en",
        )
    }

    private fun run(vararg lines: String) = host.player(*lines)

    private fun play(url: String = "http://127.0.0.1:8080/a.mp4") = run("setMedia {\"URL\": \"$url\", \"isLiveStream\": false}", "wait 1000")
    private fun flutter(method: String, args: String) = "flutter $ch $method $args"
    /**
     * Other lines may print alongside; exactly one of them must be the getPosition reply.
     */
    private fun position() = run("getPosition").single { it.startsWith("reply getPosition") }.substringAfterLast(' ').toLong()
    private val prefs get() = host.activity.getSharedPreferences("LORROVO", Context.MODE_PRIVATE)
    private val player get() = MainActivity::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(host.activity) as MediaPlayer

    @Test
    fun setMediaPlaysPersistsAndSeeksBeforePlay() {
        val out = run(
            "setMedia {\"URL\": \"http://127.0.0.1:8080/a.mp4\", \"isLiveStream\": false, \"localVodProxyEnabled\": true, " +
                "\"originalUrl\": \"http://origin/a.mp4\", \"initialSeekPositionMs\": 30000}",
            "wait 1000",
        )
        // The reply comes before any state change is pushed to Flutter.
        assertEquals("reply setMedia true", out[0])
        val states = out.filter { it.startsWith(flutter("mediaPlayerStateChanged", "")) }.map { it.substringAfterLast(' ') }
        // Only the last three states are compared, since earlier ones may come from the splash.
        assertEquals(listOf("\"Opening\"", "\"Buffering\"", "\"Playing\""), states.takeLast(3))
        // tracksInfo sends the list as a JSON string inside the argument, hence the escaped
        // quotes.
        assertTrue(out.last { it.startsWith(flutter("tracksInfo", "")) }.contains("{\\\"id\\\":3,\\\"name\\\":\\\"Subs\\\",\\\"type\\\":\\\"text\\\"}"))
        // originalUrl is what is persisted (and resumed on the next launch), with the proxy flag.
        assertEquals("http://origin/a.mp4", prefs.getString("currentUrl", null))
        assertTrue(prefs.getBoolean("lastLocalProxyEnabled", false))
        // The initial seek of 30000 ms is applied before play, so after one second the position is
        // between 30000 and 32000 ms.
        assertTrue(position() in 30000L..32000L)
    }

    @Test
    fun setMediaProxyDescriptorRules() {
        // A parsed descriptor sets the flag without localVodProxyEnabled, and its originalUrl is persisted.
        run("setMedia {\"URL\": \"http://127.0.0.1:9000/p\", \"localProxy\": {\"mediaId\": \"m\", \"localUrl\": \"http://127.0.0.1:9000/p\", " +
            "\"originalUrl\": \"http://origin/p.mkv\", \"mediaType\": \"vod\", \"host\": \"127.0.0.1\", \"port\": 9000}}", "wait 500")
        assertEquals("http://origin/p.mkv", prefs.getString("currentUrl", null))
        assertTrue(prefs.getBoolean("lastLocalProxyEnabled", false))
        // Neither: the flag is persisted false again.
        play("http://127.0.0.1:8080/b.mp4")
        assertEquals("http://127.0.0.1:8080/b.mp4", prefs.getString("currentUrl", null))
        // The default given is true, so a false result proves false was stored.
        assertEquals(false, prefs.getBoolean("lastLocalProxyEnabled", true))
    }

    @Test
    fun secondSetMediaDuringSwitchIsQueuedAndPlayedAfter() {
        play()
        val from = host.output.size
        // Both calls are handled before the app's main thread runs on, as when the user zaps quickly.
        host.call(ch, "setMedia", mapOf("URL" to "http://127.0.0.1:8080/b.mp4", "isLiveStream" to false))
        host.call(ch, "setMedia", mapOf("URL" to "http://127.0.0.1:8080/c.mp4", "initialSeekPositionMs" to 90000))
        host.engine.dartExecutor.awaitIdle()
        run("wait 1000")
        val out = host.output.subList(from, host.output.size)
        // Both calls are accepted, including the queued one.
        assertEquals(listOf("reply setMedia true", "reply setMedia true"), out.filter { it.startsWith("reply") })
        // The queued call starts no switch of its own (nothing persisted) but is played after b.
        assertEquals("http://127.0.0.1:8080/b.mp4", prefs.getString("currentUrl", null))
        // Two Opening states: one for b, then one for the queued c.
        assertEquals(2, out.count { it == flutter("mediaPlayerStateChanged", "\"Opening\"") })
        assertEquals(flutter("mediaPlayerStateChanged", "\"Playing\""), out.last { it.contains("mediaPlayerStateChanged") })
    }

    @Test
    fun refusedWithoutUrlOrMedia() {
        assertEquals(listOf("reply setMedia false", flutter("showToast", "{\"message\":\"Missing URL\"}")), run("setMedia {\"isLiveStream\": true}"))
        // After releaseResources and a short sleep there is no media for the player, so each
        // control is refused.
        run("releaseResources", "sleep 300")
        for (method in listOf("play", "playPause", "seekTo {\"positionMs\": 1000}", "setAudioTrack {\"index\": 1}")) {
            val out = run(method)
            assertTrue(method, out.contains(flutter("showToast", "{\"message\":\"Video not ready yet\"}")))
            // Each refused method also replies false.
            assertTrue(method, out.any { it.startsWith("reply") && it.endsWith(" false") })
        }
    }

    @Test
    fun transport() {
        play()
        assertEquals(listOf("reply isPlaying true"), run("isPlaying"))
        assertEquals(listOf("reply pause true", flutter("mediaPlayerStateChanged", "\"Paused\""), "reply isPlaying false"), run("pause", "isPlaying"))
        // Only two lines are taken, since resuming may print more after Playing.
        assertEquals(listOf("reply playPause true", flutter("mediaPlayerStateChanged", "\"Playing\"")), run("playPause").take(2))
        assertEquals(listOf("reply playPause true", flutter("mediaPlayerStateChanged", "\"Paused\"")), run("playPause"))
        assertEquals("reply play true", run("play")[0])
        assertTrue(player.isPlaying)
        // After stop comes the Stopped state, then hideBuffering with reason stopped_state.
        assertEquals(listOf("reply stop true", flutter("mediaPlayerStateChanged", "\"Stopped\""), flutter("hideBuffering", "{\"reason\":\"stopped_state\"}"), "reply isPlaying false"), run("stop", "wait 500", "isPlaying"))
    }

    @Test
    fun seekingAndPosition() {
        play()
        run("pause")
        assertEquals(listOf("reply seekTo true"), run("seekTo {\"positionMs\": 100000}"))
        assertEquals(100000L, position())
        // 100000 ms plus 1000 s would be past the length; the wait passes the two-second save
        // interval so the next getPosition saves.
        assertEquals(listOf("reply fastForwardBy true"), run("fastForwardBy {\"seconds\": 1000}", "wait 2100"))
        assertEquals(600000L, position()) // clamped to the length
        assertEquals(600000L, prefs.getLong("currentPositionMs", 0)) // getPosition saved it (at most one save in 2 s)
        assertEquals(listOf("reply rewindBy true"), run("rewindBy {\"seconds\": 1000}"))
        // 600000 ms minus 1000 s would be negative, so the position clamps at 0.
        assertEquals(0L, position()) // clamped at 0
        assertEquals(listOf("reply getDuration 600000"), run("getDuration"))
    }

    @Test
    fun seekToInitialPositionIsVerified() {
        play()
        val out = run("seekToInitialPosition {\"positionMs\": 50000}", "wait 600")
        // The seek is reported complete with its position once the player is seen there.
        assertEquals(listOf("reply seekToInitialPosition true", flutter("initialSeekComplete", "50000")), out)
        assertTrue(position() in 50000L..51000L)
        // Not ready (paused): the seek waits for the next Playing.
        run("pause")
        assertEquals(listOf("reply seekToInitialPosition true"), run("seekToInitialPosition {\"positionMs\": 200000}", "wait 600"))
        // The pending seek runs when play brings Playing, and only then reports complete.
        assertTrue(run("play").contains(flutter("initialSeekComplete", "200000")))
        assertTrue(position() in 200000L..201000L)
    }

    @Test
    fun tracks() {
        play()
        run("getTracksInfo").let { out ->
            assertEquals("reply getTracksInfo null", out[0])
            assertEquals(flutter("tracksInfo", "\"[{\\\"id\\\":0,\\\"name\\\":\\\"Video\\\",\\\"type\\\":\\\"video\\\"}," +
                "{\\\"id\\\":1,\\\"name\\\":\\\"English\\\",\\\"type\\\":\\\"audio\\\",\\\"channelsNumber\\\":0,\\\"language\\\":\\\"en\\\",\\\"description\\\":\\\"\\\"}," +
                "{\\\"id\\\":2,\\\"name\\\":\\\"French\\\",\\\"type\\\":\\\"audio\\\",\\\"channelsNumber\\\":0,\\\"language\\\":\\\"fr\\\",\\\"description\\\":\\\"\\\"}," +
                "{\\\"id\\\":3,\\\"name\\\":\\\"Subs\\\",\\\"type\\\":\\\"text\\\"}]\""), out[1])
        }
        assertEquals(listOf("reply getSpuTracks null", flutter("spuTracks", "\"[{\\\"id\\\":3,\\\"name\\\":\\\"Subs\\\",\\\"type\\\":\\\"text\\\"}]\"")), run("getSpuTracks"))
        // setVideoTrack replies null instead of a boolean; index -1 turns video off.
        assertEquals(listOf("reply setAudioTrack true", "reply setSpu true", "reply setVideoTrack null"),
            run("setAudioTrack {\"index\": 2}", "setSpu {\"index\": 3}", "setVideoTrack {\"index\": -1}"))
        assertEquals(listOf(2, 3, -1), listOf(player.audioTrack, player.spuTrack, player.videoTrack))
        run("setSpu {\"index\": -1}", "showAvailableSubtitles")
        // After subtitles are turned off, showAvailableSubtitles selects the only text track, 3,
        // again.
        assertEquals(3, player.spuTrack)
    }

    @Test
    fun storedTracksReappliedAfterReconnect() {
        play()
        // Stops the stream's time from advancing, as a stalled stream would.
        run("setAudioTrack {\"index\": 2}", "setSpu {\"index\": 3}", "stream timeStopped true")
        // The stall timer (on its own thread) reconnects after 15 s without time: the media is set and played afresh.
        val out = run(*Array(17) { "wait 1000" })
        val reconnect = out.indexOf(flutter("showReconnecting", "{\"message\":\"Reconnecting...\"}"))
        assertTrue(reconnect >= 0 && out.subList(reconnect, out.size).contains(flutter("mediaPlayerStateChanged", "\"Playing\"")))
        // The stored audio and subtitle choices are set again on the reconnected media.
        assertEquals(listOf(2, 3), listOf(player.audioTrack, player.spuTrack))
    }
}
