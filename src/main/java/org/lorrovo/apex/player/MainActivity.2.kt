package org.lorrovo.apex.player

import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.systemchannels.KeyEventChannel
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import kotlin.math.abs
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

// This file shows part of the MainActivity class: the handling of media player events,
// the reporting of track information to Flutter, seek verification, restoring Flutter key input
// and the app exit request.
// Used here, declared in other parts:
//   private fun getAllTracks(): List<Any?>
//   private fun reconnectStream2()
//   private fun startStallCheck()
//   private fun parseTrack(o: Any?): Map<String, Any?>
//   private fun stopStallCheck()
//   private fun processPendingMedia()
//   private fun disableWakelock2()
//   private fun enableWakelock2()
//   private fun callIntGetter(o: Any, s: String): Int?
//   private fun resumePendingPlayback()
//   private class PlaybackCallback
class MainActivity : AppCompatActivity() {
    private var keyEventChannelEnabled = false
    private var pendingResume: Boolean = false
    private var playbackCallback: PlaybackCallback? = null
    private var pendingSeekMs: Long? = null
    private var initialSeekDone = false
    private var wakelockEnabled = false
    private var lastPositionMs: Long = -1L
    private var stallCheckHandler: Handler? = null
    private var stallStartTime: Long = 0L
    private var isReconnecting = false
    private var clientInitiated = false // Flag to track if action was user-initiated
    private lateinit var mediaPlayer: MediaPlayer
    private lateinit var videoLayout: VLCVideoLayout
    private lateinit var channel: MethodChannel
    private lateinit var vlcThread: HandlerThread
    private lateinit var vlcHandler: android.os.Handler
    private lateinit var flutterEngine: FlutterEngine
    private lateinit var flutterView: FlutterView
    private lateinit var keyEventChannel: KeyEventChannel
    private lateinit var executor: ExecutorService
    private val logTag: String
    private val retryLimit: Int
    private lateinit var cachedTracks: List<Any?>
    private lateinit var cachedSpuTracks: List<Any?>
    private var currentUrl: String = ""
    private val eventSerializer: Gson
    private var shouldReconnectPauseCase = false
    private val stallCheckIntervalMs = 4000L
    private var reconnectDelayMs = 3000L
    private val stallThresholdMs = 8000L

    private fun invokeFlutter(method: String, data: Any?) {
        // Method channel calls are made on the UI thread, which Flutter platform channels require.
        // Errors are only logged, so callers on any thread never see them.
        runOnUiThread {
            try {
                channel.invokeMethod(method, data)
            } catch (e: Exception) {
                Log.e(logTag, "invokeFlutter($method) error: ${e.message}", e)
            }
        }
    }

    private fun handleMediaPlayerEvent(event: MediaPlayer.Event) {
        when (event.type.toInt()) {
            256 -> {
                Log.d(logTag, "MediaPlayer event: MediaChanged")
                invokeFlutter("onMediaChanged", null)
            }
            258 -> {
                Log.d(logTag, "MediaPlayer event: Opening")
                invokeFlutter("mediaPlayerStateChanged", "Opening")
            }
            259 -> {
                invokeFlutter("mediaPlayerStateChanged", "Buffering")
                invokeFlutter("onBuffering", mapOf("level" to event.buffering))
                // Start stall check when buffering begins too
                startStallCheck()
            }
            260 -> {
                Log.d(logTag, "MediaPlayer event: Playing")
                invokeFlutter("mediaPlayerStateChanged", "Playing")
                // Resume stall tracking
                startStallCheck()
                // Set playback callback to playing
                playbackCallback?.start()
                // Cleared once playback runs, so a later Stopped or EncounteredError counts as not
                // user-initiated and may reconnect.
                clientInitiated = false
                // Enable wakelock when playback starts
                if (!wakelockEnabled) {
                    Log.d(logTag, "MediaPlayer Playing event: Enabling wakelock for active playback")
                    enableWakelock2()
                } else {
                    Log.d(logTag, "MediaPlayer Playing event: Wakelock already enabled")
                }
                // Track info is re-sent on every Playing event, including resumes after a pause.
                sendTracksInfo()
                // Execute pending resume
                if (pendingResume) resumePendingPlayback()
                processPendingMedia()
            }
            261 -> {
                Log.d(logTag, "MediaPlayer event: Paused")
                invokeFlutter("mediaPlayerStateChanged", "Paused")
                stopStallCheck() // Stop checking when paused
                // Set playback callback to stopped when paused
                playbackCallback?.stop()
                // Disable wakelock when playback pauses
                if (wakelockEnabled) {
                    Log.d(logTag, "MediaPlayer Paused event: Disabling wakelock")
                    disableWakelock2()
                }
            }
            262 -> {
                Log.d(logTag, "MediaPlayer event: Stopped")
                invokeFlutter("mediaPlayerStateChanged", "Stopped")
                stopStallCheck()
                // Set playback callback to stopped
                playbackCallback?.stop()
                // Disable wakelock when playback stops
                if (wakelockEnabled) {
                    Log.d(logTag, "MediaPlayer Stopped event: Disabling wakelock")
                    disableWakelock2()
                }
                // Reconnect unless the stop was client initiated
                if (!clientInitiated && shouldReconnectPauseCase && !isReconnecting) {
                    Log.w(logTag, "[Android] Stopped state detected and not client initiated. Attempting reconnect.")
                    if (!currentUrl.isBlank()) {
                        reconnectStream2()
                    } else {
                        Log.w(logTag, "[Android] Current URL is blank, not attempting reconnect from stopped state.")
                        invokeFlutter("hideBuffering", mapOf("reason" to "stopped_no_url"))
                        clientInitiated = false // Reset for next time
                    }
                } else {
                     // If a reconnect is already in progress, buffering stays visible for it. It
                     // is hidden only for user stops or when reconnecting is disabled.
                     if (clientInitiated || !shouldReconnectPauseCase) { // Hide buffering if client initiated or reconnecting is disabled
                        invokeFlutter("hideBuffering", mapOf("reason" to "stopped_state"))
                    }
                    clientInitiated = false // Reset after handling a user-initiated stop
                }
                processPendingMedia()
            }
            265 -> {
                Log.d(logTag, "MediaPlayer event: EndReached")
                invokeFlutter("onEndReached", null)
                stopStallCheck()
                // Set playback callback to stopped on end
                playbackCallback?.stop()
                clientInitiated = false // Reset after handling
                processPendingMedia()
            }
            266 -> {
                Log.d(logTag, "MediaPlayer event: EncounteredError")
                val data = mutableMapOf<String, Any>()
                var isClientError = false // Track if this is a 4xx client error
                try {
                    val errStr = eventSerializer.toJson(event)
                    Log.d(logTag, "EncounteredError details: $errStr")
                    
                    // Try to parse error for HTTP status codes
                    data["message"] = when {
                        errStr.contains("HTTP/1.1 4") -> "HTTP 4xx Error"
                        errStr.contains("HTTP/1.1 5") -> "HTTP 5xx Error"
                        errStr.contains("404") -> "HTTP 404 - Not Found"
                        errStr.contains("403") -> "HTTP 403 - Forbidden"
                        errStr.contains("401") -> "HTTP 401 - Unauthorized"
                        errStr.contains("500") -> "HTTP 500 - Internal Server Error"
                        errStr.contains("timeout") -> "Connection Timeout"
                        errStr.contains("network") -> "Network Error"
                        else -> "Media Error"
                    }
                    data["details"] = errStr
                    
                    // Look for HTTP status codes in the error string
                    val httpCodeRegex = Regex("HTTP/1\\.1 (\\d{3})")
                    // Only the first status line in the serialized event is used.
                    val matchResult = httpCodeRegex.find(errStr)
                    if (matchResult != null) {
                        val httpCode = matchResult.groupValues[1]
                        data["httpCode"] = httpCode
                        Log.d(logTag, "Extracted HTTP code: $httpCode")
                    }
                } catch (e: Exception) {
                    Log.w(logTag, "Error parsing error details: ${e.message}")
                    data["message"] = "Media playback error"
                }
                invokeFlutter("onError", data)
                invokeFlutter("hideBuffering", mapOf("reason" to "error_state"))
                stopStallCheck() // Ensure stall check is stopped on error
                // Set playback callback to stopped on error
                playbackCallback?.stop()
                // Check if this is a 4xx client error
                val httpCode = data["httpCode"] as? String
                if (httpCode != null) {
                    val code = httpCode.toIntOrNull() ?: 0
                    // The regex only captures three digits, so toIntOrNull always succeeds here.
                    // 408 and 429 are left retryable; any other 4xx, e.g. "HTTP/1.1 404" giving
                    // 404, blocks the reconnect.
                    isClientError = code in 400..499 && code != 408 && code != 429 // 408 = timeout, 429 = rate limit (retryable)

                    if (isClientError) {
                        Log.d(logTag, "[Android] HTTP $code error - not attempting reconnect (likely permanent)")
                    }
                }
                // Only reconnect if not a client error (4xx = permanent failure, don't retry)
                if (!clientInitiated && shouldReconnectPauseCase && !isReconnecting && !isClientError) {
                    Log.w(logTag, "[Android] EncounteredError and not client initiated. Attempting reconnect.")
                    reconnectStream2()
                } else {
                    clientInitiated = false // Reset
                }
                processPendingMedia()
            }
            // These types are listed so they skip the verbose log in the else branch.
            267, 268, 269, 270, 273 -> {
            }
            274 -> {
                Log.v(
                    "mediaPlayerEvent",
                    "Vout  ${eventSerializer.toJson(event)}",
                )
            }
            276 -> {
                Log.v(
                    "mediaPlayerEvent",
                    "ESAdded  ${eventSerializer.toJson(event)}",
                )
            }
            277 -> {
                Log.v(
                    "mediaPlayerEvent",
                    "ESDeleted  ${eventSerializer.toJson(event)}",
                )
            }
            278 -> {
                Log.v(
                    "mediaPlayerEvent",
                    "ESSelected  ${eventSerializer.toJson(event)}",
                )
            }
            else -> {
                Log.v(
                    "mediaPlayerEvent",
                    "Unknown or unhandled event type: ${event.type} data: ${eventSerializer.toJson(event)}",
                )
            }
        }
    }

    private fun verifySeekPosition(activity: MainActivity, timeMs: Long, handler: Handler) {
        val currentPosition = activity.mediaPlayer.time
        // With no pending seek this is 0, but the retry branch needs pendingSeekMs equal to
        // timeMs, so a null target never reaches setTime.
        val targetPosition = activity.pendingSeekMs ?: 0L

        // Retries only while this is still the pending initial seek and the player is more than
        // 5000 ms off. For example, target 60000 and current 53000 differ by 7000, so setTime is
        // posted again. If a newer seek has replaced pendingSeekMs, the timeMs comparison fails
        // and this pass does not retry.
        if (!activity.initialSeekDone && activity.pendingSeekMs == timeMs && abs(currentPosition - targetPosition) > 5000L) {
            Log.v(
                activity.logTag,
                "Seek verification failed. Current: $currentPosition, Target: $targetPosition. Retrying."
            )
            // setTime is posted to vlcHandler so that player calls run on the VLC thread, not the
            // caller's.
            activity.vlcHandler.post { activity.mediaPlayer.setTime(targetPosition) }

            // Schedule another verification
            handler.postDelayed({
                if (!activity.initialSeekDone && activity.pendingSeekMs == timeMs) {
                    Log.v(activity.logTag, "Final seek attempt to position $targetPosition ms")
                    activity.vlcHandler.post { activity.mediaPlayer.setTime(targetPosition) }
                    // Mark the seek as complete and notify Flutter
                    activity.initialSeekDone = true
                    activity.pendingSeekMs = null
                    activity.invokeFlutter("initialSeekComplete", timeMs)
                }
            }, 1000)
        } else {
            Log.v("MainActivity", "Seek verification passed or already handled.")
            // If we need to send the initialSeekComplete here as well
            if (!activity.initialSeekDone && activity.pendingSeekMs != null) {
                activity.initialSeekDone = true
                activity.pendingSeekMs = null
                activity.invokeFlutter("initialSeekComplete", timeMs)
            }
        }
    }

    private fun sendTracksInfo() {
        try {
            // Drops entries whose id is missing, not an Int, or -1.
            val tracksList = getAllTracks().map { parseTrack(it) }.filter { (it["id"] as? Int ?: -1) != -1 }.toMutableList()

            val hasVideo = tracksList.any { it["type"] == "video" }
            // If no parsed track is video, the player's current video track id is reported as a
            // synthetic entry, so Flutter still sees a video track.
            if (!hasVideo) {
                // Fall back to the player's current video track
                val videoTrack = callIntGetter(mediaPlayer, "videoTrack") ?: -1
                if (videoTrack != -1) {
                    tracksList.add(
                        mapOf(
                            "id" to videoTrack,
                            "name" to "Video Track $videoTrack",
                            "type" to "video"
                        )
                    )
                }
            }

            val tracksJson = eventSerializer.toJson(tracksList)
            Log.d(logTag, "Sending tracks info to Flutter: $tracksJson")
            // The list goes over the channel as a JSON string, not as a structured list.
            invokeFlutter("tracksInfo", tracksJson)
        } catch (e: Exception) {
            Log.e(logTag, "Error in sendTracksInfo: ${e.message}")
            e.printStackTrace()
            // Send empty tracks info
            invokeFlutter("tracksInfo", "[]")
        }
    }

    private fun sendSpuTracks() {
        // Unlike sendTracksInfo, this has no try/catch, so exceptions from getAllTracks or
        // parseTrack reach the caller.
        val spuTracks = getAllTracks().map { parseTrack(it) }.filter { it["type"] == "text" && (it["id"] as? Int ?: -1) != -1 }
        invokeFlutter("spuTracks", eventSerializer.toJson(spuTracks))
    }

    // Sends a key pulse through the key event channel so that Flutter handles input again
    private fun restoreFlutterInput(reason: String) {
        try {
            Log.e(logTag, " RESTORATION: Sending key pulse to restore Flutter input after: $reason ")
            // keyEventChannel is lateinit. Reading it before assignment would throw, so the pulse
            // is skipped instead.
            if (!::keyEventChannel.isInitialized) {
                Log.e(logTag, " RESTORATION: Skipping key pulse (channel not initialized)")
                return
            }
            // The pulse is sent even when the channel is disabled for normal keys.
            if (!keyEventChannelEnabled) {
                Log.w(logTag, " RESTORATION: Channel disabled for normal keys; sending pulse anyway")
            }
            // Only an ACTION_DOWN for DPAD_LEFT is sent. The callback result is only logged and
            // does not change state.
            val keyEvent = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)
            val flutterKeyEvent = KeyEventChannel.FlutterKeyEvent(keyEvent)
            keyEventChannel.sendFlutterKeyEvent(flutterKeyEvent, false) { handled ->
                if (handled) {
                    Log.e(logTag, " RESTORATION SUCCESS: Flutter input restored after: $reason ")
                } else {
                    Log.e(logTag, " RESTORATION FAILED: Flutter still not responding after: $reason ")
                }
            }
        } catch (e: Exception) {
            Log.e(logTag, " RESTORATION ERROR: Could not send key pulse after $reason: ${e.message} ")
        }
    }

    private fun handleRequestAppExit(): Boolean {
        return try {
            Log.i(logTag, "handleRequestAppExit: Flutter requested app exit.")

            // Stop the player on the VLC thread
            try {
                // mediaPlayer is lateinit. An uninitialized player throws here and is caught, so
                // exit goes ahead.
                if (mediaPlayer.isPlaying) {
                    // stop is posted to the VLC thread, so it may run after finishAndRemoveTask
                    // has been called.
                    vlcHandler.post { mediaPlayer.stop() }
                }
            } catch (e: Exception) {
                Log.w(logTag, "handleRequestAppExit: Unable to stop media player: ${e.message}")
            }

            try {
                // A failure to move the task back does not stop the activity from finishing.
                moveTaskToBack(true)
            } catch (e: Exception) {
                Log.w(logTag, "handleRequestAppExit: moveTaskToBack failed: ${e.message}")
            }

            finishAndRemoveTask()

            // True means finishAndRemoveTask returned without throwing. On any outer exception,
            // finish() is tried, its own failure is ignored, and false is returned.
            true

        } catch (e: Exception) {
            Log.e(logTag, "handleRequestAppExit error: ${e.message}")
            try {
                finish()
            } catch (inner: Exception) { }
            false // Indicate failure on exception
        }
    }

    // Helper to reflectively call an int setter on the target
    private fun callIntSetter(target: Any, propertyName: String, value: Int): Boolean {
        // For example, "videoTrack" becomes "setVideoTrack".
        val setterName = "set" + propertyName.replaceFirstChar { it.uppercase() }
        try {
            // Picks the first public method, inherited ones included, that has that name and a
            // single int or Integer parameter.
            val setter = target.javaClass.methods.firstOrNull {
                it.name == setterName && it.parameterTypes.size == 1 && (it.parameterTypes[0] == Int::class.javaPrimitiveType || it.parameterTypes[0] == Int::class.javaObjectType)
            }
            if (setter != null) {
                setter.invoke(target, value)
                return true
            }
        } catch (_: Exception) {}
        // False covers both a missing setter and an exception thrown by the call.
        return false
    }

    // Helper to set view dimensions
    private fun setViewSize(view: View, width: Int, height: Int) {
        // The view must already have layout params. Assigning them back through the setter
        // requests a new layout.
        val params = view.layoutParams
        params.width = width
        params.height = height
        view.layoutParams = params
    }
}
