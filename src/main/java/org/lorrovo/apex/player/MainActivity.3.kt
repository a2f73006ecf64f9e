package org.lorrovo.apex.player

import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Debug
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import io.flutter.embedding.android.FlutterView
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CopyOnWriteArrayList
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.IMedia
import org.videolan.libvlc.util.VLCVideoLayout
import support.DeviceCheck

// Hosts the Flutter UI and drives LibVLC playback, including multi-view streams and picture-in-picture.
class MainActivity : AppCompatActivity() {
    private val logTag = "MainActivity"
    private val retryLimit = 10
    private val textRenderer: String = "svg"
    private val retryDelayMs = 5000L
    private val idleTimeoutMs = 20000L
    private val mediaSwitchTimeoutMs = 15000L
    private val debounceMs: Long = 200L
    private var networkCacheMs = 2000

    private lateinit var videoLayout: VLCVideoLayout
    private var flutterView: FlutterView? = null
    private lateinit var libVlc: LibVLC
    private lateinit var mediaPlayer: MediaPlayer
    private lateinit var channel: io.flutter.plugin.common.MethodChannel

    private var multiViewContainer: FrameLayout? = null
    private var vlcThread: HandlerThread? = null
    /**
     * VLC event listeners iterate this list while streams are added, so copy-on-write lets those
     * reads run without locking.
     */
    private val multiViewEntries = CopyOnWriteArrayList<MultiViewEntry>()
    private var multiViewEnabled: Boolean = false
    private var activeStreamIndex: Int = 0
    private lateinit var sharedPref: SharedPreferences
    private var enteringPip = false
    private var activityResumed = false
    private var allowPiP = false
    private var uiHandler: Handler? = null
    private var lastPositionMs: Long = 0L
    private var pendingSeekMs: Long? = null
    private var initialSeekDone = false
    private var pendingResume = false
    private var clientInitiated = false

    private var streamSelected: Boolean = false
    private var autoPipGuard: Boolean = false

    private val eventSerializer = Gson()
    private var lastBufferMs = 0L

    @Volatile private var mediaPending = false
    private var mediaSwitchStartMs = 0L

    // Audio/text track events
    private var trackList: List<Any> = emptyList()
    private var audioTracks: List<Any> = emptyList()
    private var currentUrl: String? = null

    private var adaptiveHighest: Boolean = false

    private fun setMediaUrl(streamUrl: String) {
        try {
            Log.d(logTag, "setMedia: Creating media on VLC thread for URL: $streamUrl")

            try {
                val now = System.currentTimeMillis()
                // If reading the current media throws, that is treated as no media, so the switch
                // still goes ahead.
                val hasMedia = try { mediaPlayer.media != null } catch (_: Exception) { false }
                val vlcState = mediaPlayer.playerState
                // Playback counts as active only with media attached and the player playing,
                // opening, buffering or paused. In any other state the old stream is neither
                // stopped nor paused.
                val isActive = hasMedia && (mediaPlayer.isPlaying || vlcState == MediaPlayer.Event.Opening || vlcState == MediaPlayer.Event.Buffering || vlcState == MediaPlayer.Event.Paused)

                // A stop is issued at most once per debounceMs (200 ms), with lastBufferMs holding
                // the time of the last stop. A second switch within that window only pauses, so
                // rapid switches never send back-to-back stops.
                if (isActive && (now - lastBufferMs >= debounceMs)) {
                    lastBufferMs = now
                    Log.d(logTag, "setMedia: Stopping current playback before switch")
                    mediaPlayer.stop()
                } else if (isActive) {
                    Log.d(logTag, "setMedia: Skipping stop (rate-limited); pausing instead")
                    mediaPlayer.pause()
                } else {
                    Log.d(logTag, "setMedia: No active playback to stop before switch")
                }
            } catch (stopException: Exception) {
                // If stop throws, a best-effort pause still quiets the old stream before the new
                // media is assigned.
                Log.w(logTag, "setMedia: stop failed, falling back to pause: ${stopException.message}")
                try { mediaPlayer.pause() } catch (_: Exception) {}
            }

            try {
                // A failure releasing the old media is only logged, and the new media is still
                // created and assigned.
                val oldMedia = mediaPlayer.media
                if (oldMedia != null && !oldMedia.isReleased) {
                    oldMedia.setEventListener(null) // Remove listener before release
                    oldMedia.release()
                    mediaPlayer.media = null // Detach the released media
                }
            } catch (e: Exception) {
                Log.w(logTag, "setMedia: Failed to release old media: ${e.message}")
            }

            val media = Media(libVlc, Uri.parse(streamUrl)).also { m ->
                m.setHWDecoderEnabled(true, false)
                // These options are set per Media, so every new Media must get them again. Caching
                // is in milliseconds, 2000 unless changed.
                m.addOption(":network-caching=$networkCacheMs")
                m.addOption(if (adaptiveHighest) ":adaptive-logic=highest" else ":adaptive-logic=default")
                m.addOption(":text-renderer=svg")
                // Every forward to Flutter is wrapped in runOnUiThread, because MethodChannel
                // calls must run on the main thread.
                m.setEventListener { event ->
                    when (event.type) {
                        IMedia.Event.MetaChanged -> runOnUiThread { forwardMediaStatus(event) }
                        IMedia.Event.SubItemAdded -> runOnUiThread { forwardMediaProgress(event) }
                        IMedia.Event.ParsedChanged -> {
                            if (m.isParsed) Log.v("mediaEvent", "media.isParsed")
                            runOnUiThread { onMediaParsedEvent(event) }
                        }
                        6 -> runOnUiThread { sendMediaEventToChannel(event) }
                        else -> Log.v("mediaEvent", "unknown:" + eventSerializer.toJson(event))
                    }
                }
            }

            Log.d(logTag, "setMedia: Assigning media and starting playback on VLC thread")
            mediaPlayer.media = media

            // Set the initial seek position before calling play()
            pendingSeekMs?.let { seekMs ->
                if (seekMs > 0) {
                    mediaPlayer.setTime(seekMs)
                    initialSeekDone = true
                    Log.d(logTag, "setMedia:  Set initial seek position to ${seekMs}ms BEFORE play (seek-before-play fix)")
                    // Clear pendingSeekMs after applying
                    pendingSeekMs = null
                }
            }

            // The string names the call site for canHandlePlay. The stall check below starts even
            // when play is refused.
            if (canHandlePlay("setMedia.autoplay")) mediaPlayer.play()

            startStallCheck()

        } catch (e: Exception) {
            Log.e(logTag, "setMedia: Error creating/setting media: ${e.message}", e)
            runOnUiThread { sendMediaCreationError(e) }
            // A creation failure goes through the same processPendingMedia path as a switch
            // timeout in checkMediaSwitchTimeout.
            processPendingMedia()
        }
    }

    private fun passesDeviceCheck(): Boolean {
        return DeviceCheck.check(this)
    }

    private fun runSeek(position: Long) {
        try {
            val distance = Math.abs(mediaPlayer.time - position)
            var pausedForSeek = false
            // Seeks of more than 30 s while playing pause first, sleep 50 ms on the calling
            // thread, and resume 200 ms after the seek. For example, from 10,000 ms to 50,000 ms
            // is 40,000 ms and takes the pause path, while from 10,000 ms to 35,000 ms seeks
            // directly.
            if (mediaPlayer.isPlaying && distance > 30000L) {
                Log.v("MainActivity", "Large seek distance ($distance ms), pausing temporarily")
                mediaPlayer.pause()
                Thread.sleep(50L)
                pausedForSeek = true
            }
            mediaPlayer.setTime(position)
            if (pausedForSeek) {
                Handler(Looper.getMainLooper()).postDelayed({ resumeAfterLargeSeek() }, 200L)
            }
            Log.v("MainActivity", "Seek completed to position: $position ms")
        } catch (e: Exception) {
            Log.e("MainActivity", "Error in seek runnable: ${e.message}")
        }
    }

    private fun isInPipMode(): Boolean {
        return isInPictureInPictureMode
    }

    private fun resumeAfterLargeSeek() {
        // Play is only called if the player is still stopped, so a play issued during the 200 ms
        // delay is not repeated.
        if (!mediaPlayer.isPlaying) {
            Log.v("MainActivity", "Resuming playback after large seek")
            if (canHandlePlay("seekTo.resumeAfterLargeSeek")) mediaPlayer.play()
        }
    }

    private fun forwardMediaStatus(event: IMedia.Event) {
        invokeFlutter2("mediaEvent", eventSerializer.toJson(event))
    }

    private fun forwardMediaProgress(event: IMedia.Event) {
        invokeFlutter2("mediaEvent", eventSerializer.toJson(event))
    }

    private fun sendMediaEventToChannel(event: IMedia.Event) {
        channel.invokeMethod("mediaEvent", eventSerializer.toJson(event))
    }

    private fun isMediaKeyCode(keyCode: Int): Boolean = when (keyCode) {
        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
        KeyEvent.KEYCODE_MEDIA_PLAY,
        KeyEvent.KEYCODE_MEDIA_PAUSE,
        KeyEvent.KEYCODE_MEDIA_STOP,
        KeyEvent.KEYCODE_MEDIA_NEXT,
        KeyEvent.KEYCODE_MEDIA_PREVIOUS,
        KeyEvent.KEYCODE_MEDIA_REWIND,
        KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> true
        else -> false
    }

    private fun releaseMediaResources(result: MethodChannel.Result) {
        var released = false
        var errorMessage: String? = null
        try {
            if (mediaPlayer.isPlaying) {
                mediaPlayer.stop()
            }
            // Views are detached before the media is released, then reattached on the UI thread so
            // the same player and layout can take the next media.
            mediaPlayer.detachViews()
            val currentMedia = mediaPlayer.media
            if (currentMedia != null && !currentMedia.isReleased) {
                clientInitiated = true // Set the flag before calling release()
                currentMedia.setEventListener(null)
                currentMedia.release()
                mediaPlayer.media = null // Detach the released media
                Log.v("MainActivity", "Released existing media object.")
            } else {
                Log.v("MainActivity", "No existing media object to release or already released.")
            }
            runOnUiThread {
                if (::videoLayout.isInitialized) {
                    mediaPlayer.attachViews(videoLayout, null, false, true)
                    scheduleSurfaceValidation()
                    Log.v("MainActivity", "Reattached views after releasing resources.")
                } else {
                    Log.w("MainActivity", "videoLayout not initialized, cannot reattach views.")
                }
            }
            released = true
            Log.v("MainActivity", "VLC resources successfully released and reset on background thread")
        } catch (e: Exception) {
            Log.e("MainActivity", "Error releasing resources on background thread: ${e.message}")
            e.printStackTrace()
            errorMessage = e.message
        }
        // Flutter gets exactly one reply, either success or RELEASE_ERROR. This block is posted
        // after the reattach block, so the views are reattached before the reply is sent.
        runOnUiThread {
            if (released) {
                result.success(null)
            } else {
                result.error("RELEASE_ERROR", "Error releasing VLC resources: $errorMessage", null)
            }
        }
    }

    private fun markNativeRunning() {
        try {
            if (::sharedPref.isInitialized) {
                val editor = sharedPref.edit()
                editor.putBoolean("native_running_marker", true)
                // The marker write is best effort. It is skipped before sharedPref is set, and any
                // error is swallowed.
                editor.apply()
            }
        } catch (_: Throwable) {}
    }

    private fun checkMediaSwitchTimeout() {
        val elapsed = System.currentTimeMillis() - mediaSwitchStartMs
        // The gate is released only while a switch is pending and at least 15 s have passed since
        // mediaSwitchStartMs. For example, a switch started at 1,000 ms is released by a check at
        // 16,000 ms or later.
        if (mediaPending && elapsed >= mediaSwitchTimeoutMs) {
            Log.w(logTag, "Media switch timeout after ${elapsed}ms - releasing gate")
            processPendingMedia()
        }
    }

    private fun sendMediaCreationError(e: Exception) {
        invokeFlutter2("onError", mapOf("error" to "Failed to create media: ${e.message}"))
    }

    private fun onMediaParsedEvent(event: IMedia.Event) {

        invokeFlutter2("mediaEvent", eventSerializer.toJson(event))

        sendTracksInfo()

        // A pending resume runs before the initial seek fallback.
        if (pendingResume) resumePlayback()

        if (!initialSeekDone && pendingSeekMs != null) {
            performInitialSeekIfNeeded(666)
        }
    }

    private fun addMultiViewStream(url: String, label: String) {
        try {
            // The call is silently ignored when multi-view is off, when four streams already
            // exist, or when there is no container.
            if (!multiViewEnabled) return
            if (multiViewEntries.size >= 4) return
            val container = multiViewContainer ?: return
            val vlcVideoLayout = VLCVideoLayout(this).apply {
                setBackgroundColor(android.graphics.Color.TRANSPARENT)
            }
            container.addView(vlcVideoLayout)

            val newPlayer = MediaPlayer(libVlc)
            newPlayer.media = Media(libVlc, Uri.parse(url))
            // Views are attached once after layout, then detached and reattached 200 ms later.
            // Errors in either step are ignored.
            vlcVideoLayout.post {
                try { newPlayer.attachViews(vlcVideoLayout, null, false, true) } catch (_: Exception) {}
            }
            vlcVideoLayout.postDelayed({
                try {
                    newPlayer.detachViews()
                    newPlayer.attachViews(vlcVideoLayout, null, false, true)
                } catch (_: Exception) {}
            }, 200)
            // Each added stream starts muted. The listener later sets 100 for the entry at
            // activeStreamIndex and 0 for every other entry.
            newPlayer.setVolume(0)
            newPlayer.play()

            newPlayer.setEventListener { ev ->
                if (ev.type == MediaPlayer.Event.Playing ||
                    ev.type == MediaPlayer.Event.MediaChanged ||
                    ev.type == MediaPlayer.Event.Opening ||
                    ev.type == MediaPlayer.Event.Buffering) {
                    // Only the active stream is audible
                    try {
                        val me = multiViewEntries.indexOfFirst { it.player === newPlayer }
                        if (me >= 0) {
                            newPlayer.setVolume(if (me == activeStreamIndex) 100 else 0)
                        } else {
                            newPlayer.setVolume(0)
                        }
                    } catch (_: Exception) {}
                }
            }
            // The entry is added after play() and the listener, so events that arrive before this
            // line find no index and keep the player at volume 0.
            multiViewEntries.add(MultiViewEntry(vlcVideoLayout, newPlayer, label, url, false))
            layoutVideoSlots()
            updateVolumes()
        } catch (e: Exception) {
            reportError("mvAddStream", e)
        }
    }

    private fun sendAppExitState(result: MethodChannel.Result) {
        result.success(handleRequestAppExit())
    }

    private fun togglePip() {
        if (!allowPiP) {
            Log.i(logTag, "togglePiP requested but allowPiP is false \u2013 ignoring.")
            return
        }
        // PiP needs allowPiP, a resumed activity, active playback and API 26 or higher. Flutter is
        // told before enterPip() so it can prepare its layout.
        if (activityResumed && mediaPlayer.isPlaying && Build.VERSION.SDK_INT >= 26) {
            enteringPip = true
            invokeFlutter2("onPrepareForPiP", null)
            enterPip()
            return
        }
        Log.w(logTag, "Skipping PiP toggle: activity not resumed, player not playing, or unsupported OS version.")
    }

    private fun positionVideoLayout(x: Double, y: Double, width: Int, height: Int) {
        videoLayout.x = x.toFloat()
        videoLayout.y = y.toFloat()
        setViewSize(videoLayout, width, height)
    }

    private fun reportMemoryUsage(result: MethodChannel.Result) {
        val nativeHeapAllocatedSize = Debug.getNativeHeapAllocatedSize()
        val runtime = Runtime.getRuntime()
        // The reported value is the native heap allocation plus the JVM heap in use (total minus
        // free), in bytes.
        result.success(nativeHeapAllocatedSize + (runtime.totalMemory() - runtime.freeMemory()))
    }

    private fun setupPlayer(uri: Uri?) {
        if (uri == null) {
            Log.v("setupPlayer()", "uri is null -- setupPlayer() abort!")
            return
        }
        try {
            mediaPlayer.attachViews(videoLayout, null, false, true)
            scheduleSurfaceValidation()

            // If already have a media, release before new
            try {
                val oldMedia = mediaPlayer.media
                if (oldMedia != null && !oldMedia.isReleased) {
                    oldMedia.release()
                    mediaPlayer.media = null
                }
            } catch (_: Exception) {}

            val media = Media(libVlc, uri).also { m ->
                m.setHWDecoderEnabled(true, false)
                m.addOption(":network-caching=$networkCacheMs")
                m.addOption(if (adaptiveHighest) ":adaptive-logic=highest" else ":adaptive-logic=default")
                m.addOption(":text-renderer=$textRenderer")
            }

            mediaPlayer.media = media

            if (currentUrl != "") {
                Log.v("setupPlayer()", "Fast Video Startup enabled, playing: $currentUrl")
                if (canHandlePlay("setupPlayer.fastStartup")) mediaPlayer.play()
                // The saved position is restored 500 ms after play, and only when it is greater
                // than 0.
                val saved = sharedPref.getLong("currentPositionMs", 0)
                if (saved > 0) {
                    Handler(Looper.getMainLooper()).postDelayed({ restorePosition(this, saved) }, 500)
                }
            }

        } catch (e: Exception) {
            Log.e(logTag, "setupPlayer: Error setting up media: ${e.message}", e)
            runOnUiThread { reportSetupError(this, e) }
        }
    }

    private fun onQualityTooHigh() {
        Log.w(logTag, "PlaybackHealthMonitor: Quality too high, stopping playback.")
        runOnUiThread { handleTooSlowPlayback(this) }
    }

}
