package org.lorrovo.apex.player

import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import io.flutter.embedding.engine.systemchannels.KeyEventChannel
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import kotlin.math.abs
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

class MainActivity : AppCompatActivity() {
    private val logTag: String
    private val idleHandler: Handler
    private val idleTimeoutMs: Long
    private var lastActivityTime: Long = 0L
    private val idleRunnable: Runnable
    private lateinit var libVlc: LibVLC
    private lateinit var mediaPlayer: MediaPlayer
    private lateinit var videoLayout: VLCVideoLayout
    private var vlcThread: HandlerThread? = null
    private lateinit var vlcHandler: Handler
    private var multiViewEnabled: Boolean = false
    private var userAgent: String? = null

    private var multiViewContainer: FrameLayout? = null
    private val mediaEvents: MutableList<MultiViewEntry>
    private var activeIndex: Int = 0
    private var originalParent: ViewGroup? = null
    private var originalIndex: Int = -1
    private var originalLayoutParams: ViewGroup.LayoutParams? = null

    private lateinit var sharedPref: SharedPreferences
    private var isPlayOnStart: Boolean = false

    private var isMuted: Boolean = false

    private lateinit var keyEventChannel: KeyEventChannel
    private var executor: ExecutorService? = null

    private var clientInitiated: Boolean = false
    private var userPaused: Boolean = false

    // Stall detector state
    private lateinit var stallCheckHandler: Handler
    private var stallCheckRunnable: Runnable? = null
    private val stallCheckInitialDelayMs: Long
    private var lastPauseTime: Long = 0L
    private var lastLoggedStallMs: Long = 0L
    private var retryCount: Int = 0

    @Suppress("unused")
    private fun enableAutoResume(): Boolean {
        if (!multiViewEnabled) return false
        isMuted = true
        layoutSingleView()
        return true
    }

    @Suppress("unused")
    private fun disableAutoResume(): Boolean {
        if (!multiViewEnabled) return false
        isMuted = false
        layoutVideoSlots()
        return true
    }

    private fun scheduleReconnectIfStuck() {
        // Falls back to vlcHandler so the checks run on the VLC thread. If neither handler exists
        // yet, nothing is scheduled.
        if (!::stallCheckHandler.isInitialized) {
            if (!::vlcHandler.isInitialized) {
                Log.w(
                    logTag,
                    "[StallDetector] Not starting stall check - handlers not initialized yet"
                )
                return
            }
            stallCheckHandler = vlcHandler
        }
        // The null check allows only one stall timer at a time. stopStallCheck clears the field so
        // a later call can start a new one.
        if (isPlayOnStart && stallCheckRunnable == null && !userPaused) {
            Log.d(logTag, "[StallDetector] Starting stall check timer.")
            lastPauseTime = System.currentTimeMillis()
            stallCheckRunnable = object : Runnable {
                override fun run() {
                    // Branches that post this runnable again keep the loop alive. A branch that
                    // returns without posting ends it.
                    if (isStarted(this@MainActivity)) {
                        stallCheckHandler.postDelayed(this, getReconnectDelayMs(this@MainActivity))
                        return
                    }
                    if (isResumeOnStart(this@MainActivity)) {
                        Log.d(
                            logTag,
                            "[StallDetector] User has paused - stopping stall check"
                        )
                        return
                    }
                    // 259 is the buffering player state
                    if (!mediaPlayer.isPlaying && mediaPlayer.playerState != 259) {
                        Log.d(
                            logTag,
                            "[StallDetector] Player not playing/buffering. Not rescheduling stall check for now."
                        )
                        // Clearing the runnable here lets the next scheduleReconnectIfStuck call
                        // start a fresh timer once playback resumes.
                        stopStallCheck()
                        return
                    }
                    if (isPlayerReady(this@MainActivity)) {
                        stallCheckHandler.postDelayed(this, getReconnectDelayMs(this@MainActivity))
                        return
                    }
                    // elapsed comes from getLastPauseTime, not from the lastPauseTime field set
                    // when the timer starts.
                    val elapsed = System.currentTimeMillis() - getLastPauseTime(this@MainActivity)
                    val now = System.currentTimeMillis()
                    // Log at most once per threshold period or when the elapsed time moved noticeably
                    if (elapsed >= getMaxReconnectDelayMs(this@MainActivity) &&
                        (now - getLastPositionUpdate(this@MainActivity) >= getStuckThresholdMs(this@MainActivity) ||
                            abs(elapsed - getLastStopTime(this@MainActivity)) >= getMaxReconnectDelayMs(this@MainActivity))
                    ) {
                        setLastPositionMs(this@MainActivity, now)
                        lastLoggedStallMs = elapsed
                        Log.d(
                            logTag,
                            "[StallDetector] Time since last update: ${elapsed}ms. Timeout: ${getInitialSeekMs(this@MainActivity)}ms"
                        )
                    }
                    // After the timeout is passed, the reconnect is handed to runPostLaunchTask
                    // and this loop is not posted again.
                    if (elapsed > getInitialSeekMs(this@MainActivity)) {
                        Log.w(logTag, "[StallDetector] Stream stalled. Attempting reconnect.")
                        runPostLaunchTask(this@MainActivity)
                        return
                    }
                    stallCheckHandler.postDelayed(this, getReconnectDelayMs(this@MainActivity))
                }
            }
            // Only the first tick waits stallCheckInitialDelayMs. Later ticks use
            // getReconnectDelayMs.
            stallCheckHandler.postDelayed(stallCheckRunnable!!, stallCheckInitialDelayMs)
            return
        }
        if (userPaused) {
            Log.d(logTag, "[StallDetector] Not starting stall check - user has paused")
        }
    }

    private fun stopStallCheck() {
        if (stallCheckRunnable != null) {
            Log.d(logTag, "[StallDetector] Stopping stall check timer.")
            // retryCount is reset only when a timer was actually running.
            stallCheckHandler.removeCallbacks(stallCheckRunnable!!)
            stallCheckRunnable = null
            retryCount = 0
        }
    }

    /**
     * The action source and its timestamp are recorded before any check. Preference failures are
     * swallowed so they never block the decision.
     */
    private fun canHandlePlay(source: String): Boolean {
        try {
            if (::sharedPref.isInitialized) {
                sharedPref.edit().apply {
                    putString("native_last_action", source)
                    putLong("native_last_action_ts", System.currentTimeMillis())
                    apply()
                }
            }
        } catch (_: Throwable) { }

        // Returns false when there is no player or no media. A media getter that throws counts as
        // no media.
        val lp = if (::mediaPlayer.isInitialized) mediaPlayer else null
        if (lp == null) {
            Log.w(logTag, "Ignoring play ($source): mediaPlayer not initialized")
            return false
        }
        val hasMedia = try { lp.media != null } catch (e: Throwable) {
            Log.w(logTag, "Ignoring play ($source): error checking media: ${e.message}")
            false
        }
        if (!hasMedia) {
            Log.w(logTag, "Ignoring play ($source): no media set")
            return false
        }
        return true
    }

    private fun handleTooSlowPlayback(activity: MainActivity) {
        try {
            // The flag is set first, so it is already true when stop() runs and the Flutter events
            // are sent.
            activity.clientInitiated = true
            if (activity.mediaPlayer.isPlaying) activity.mediaPlayer.stop()
            activity.invokeFlutter2(
                "appEvent",
                mapOf("type" to "qualityTooHigh")
            )
            activity.invokeFlutter2(
                "showToast",
                mapOf("message" to "Playback stopped: Quality too high for this device.")
            )
        } catch (ex: Exception) {
            Log.e(activity.logTag, "Error handling too slow playback: ${ex.message}")
        }
    }

    private fun notifyMediaSetupError(activity: MainActivity, e: Exception) {
        activity.invokeFlutter2(
            "onError",
            mapOf("error" to "Failed to setup media: ${e.message}")
        )
    }

    private fun logKeyResponse(activity: MainActivity, keyCode: Int, handled: Boolean) {
        Log.d( activity.logTag, "onKeyDown: Flutter onFrameworkResponse isHandled=$handled for key $keyCode")
    }

    private fun sendKeyDownToFlutter(activity: MainActivity, keyCode: Int, timestamp: Long, event: KeyEventChannel.FlutterKeyEvent) {
        try {
            Log.d(activity.logTag, "onKeyDown: Sending to Flutter on main thread - keyCode=$keyCode at $timestamp")
            // false marks this as a key-down event for Flutter.
            activity.keyEventChannel.sendFlutterKeyEvent(event, false) { handled -> logKeyResponse(activity, keyCode, handled) }
        } catch (e: Exception) {
            Log.e(activity.logTag, "onKeyDown: Error sending key event to Flutter on main thread - keyCode=$keyCode", e)
        }
    }

    /**
     * Only posts to the UI thread. sendFlutterKeyEvent is called from there, and only failures of
     * the posting itself are caught here.
     */
    private fun queueKeyDown(activity: MainActivity, keyCode: Int, timestamp: Long, event: KeyEventChannel.FlutterKeyEvent) {
        try {
            Log.d(activity.logTag, "onKeyDown: Queuing Flutter communication on background thread - keyCode=$keyCode")
            activity.runOnUiThread {
                sendKeyDownToFlutter(activity, keyCode, timestamp, event)
            }
        } catch (e: Exception) {
            Log.e(activity.logTag, "onKeyDown: Error queuing Flutter key event - keyCode=$keyCode", e)
        }
    }

    private fun sendKeyUpToFlutter(activity: MainActivity, keyCode: Int, timestamp: Long, event: KeyEventChannel.FlutterKeyEvent) {
        try {
            Log.d(activity.logTag, "onKeyUp: Sending to Flutter on main thread - keyCode=$keyCode at $timestamp")
            // true marks this as a key-up event for Flutter.
            activity.keyEventChannel.sendFlutterKeyEvent(event, true) { handled -> logKeyUpResult(activity, keyCode, handled) }
        } catch (e: Exception) {
            Log.e(activity.logTag, "onKeyUp: Error sending key event to Flutter on main thread - keyCode=$keyCode", e)
        }
    }

    private fun queueKeyUp(activity: MainActivity, keyCode: Int, timestamp: Long, event: KeyEventChannel.FlutterKeyEvent) {
        try {
            Log.d(activity.logTag, "onKeyUp: Queuing Flutter communication on background thread - keyCode=$keyCode")
            activity.runOnUiThread {
                sendKeyUpToFlutter(activity, keyCode, timestamp, event)
            }
        } catch (e: Exception) {
            Log.e(activity.logTag, "onKeyUp: Error queuing Flutter key event - keyCode=$keyCode", e)
        }
    }

    /**
     * Removing the pending callback first keeps at most one idle callback queued, with the timeout
     * counted from now.
     */
    private fun resetIdleTimer() {
        lastActivityTime = System.currentTimeMillis()
        idleHandler.removeCallbacks(idleRunnable)
        idleHandler.postDelayed(idleRunnable, idleTimeoutMs)
    }

    /**
     * Out-of-range indexes are ignored. When isMuted is set, the single-view layout is rebuilt
     * around the new active slot.
     */
    private fun setActiveIndex(index: Int) {
        if (!multiViewEnabled) return
        if (index < 0 || index >= mediaEvents.size) return
        activeIndex = index
        updateVolumes()
        if (isMuted) {
            layoutSingleView()
        }
    }

    // Only the active multi-view player is audible
    private fun updateVolumes() {
        // A failure on one player is ignored so the remaining players still get their volume.
        mediaEvents.forEachIndexed { i, entry ->
            try { entry.player.setVolume(if (i == activeIndex) 100 else 0) } catch (_: Exception) {}
        }
    }

    /**
     * Seeks only when the player is already playing. Otherwise the position is dropped.
     */
    private fun restorePosition(activity: MainActivity, position: Long) {
        try {
            val lp = activity.mediaPlayer
            if (lp.isPlaying) {
                lp.setTime(position)
                Log.v("setupPlayer()", "Restored position to $position ms")
            }
        } catch (e: Exception) {
            Log.e("setupPlayer()", "Error restoring position: ${e.message}")
        }
    }

    // Multi-view helpers
    private fun removeActive(): Boolean {
        try {
            if (!multiViewEnabled) return false
            if (mediaEvents.size <= 1) return false
            val idx = activeIndex
            if (idx == 0) return false
            val b_ = mediaEvents.removeAt(idx)
            // The player is released before its layout is detached.
            releasePlayer(b_)
            // Remove layout from parent
            (b_.layout.parent as? ViewGroup)?.removeView(b_.layout)
            // The active index steps back one slot, never below 0.
            activeIndex = (activeIndex - 1).coerceAtLeast(0)
            layoutVideoSlots()
            updateVolumes()
            return true
        } catch (e: Exception) {
            reportError("mvRemoveActive", e)
            return false
        }
    }

    /**
     * Keeps the existing player and layout and swaps only the media. The old media is released
     * before the new one is attached.
     */
    private fun replaceActive(newUrl: String, newName: String?) {
        try {
            if (!multiViewEnabled) return
            val b_ = mediaEvents.getOrNull(activeIndex) ?: return
            // Swap media on existing player
            try {
                val m = b_.player.media
                if (m != null && !m.isReleased) {
                    m.release()
                    b_.player.media = null
                }
            } catch (_: Exception) {}
            val m2 = Media(libVlc, Uri.parse(newUrl))
            b_.player.media = m2
            // This player is set to full volume right away. updateVolumes then mutes every other
            // slot.
            b_.player.play()
            b_.player.setVolume(100)
            // Update model
            mediaEvents[activeIndex] = b_.copy(name = newName, url = newUrl)
            updateVolumes()
        } catch (e: Exception) {
            reportError("mvReplaceActive", e)
        }
    }

    @Suppress("unused")
    private fun promoteActiveAndExit(): Boolean {
        try {
            if (!multiViewEnabled) return false
            val idx = activeIndex
            // When slot 0 is active, the exit is delegated to disableMultiView.
            if (idx == 0) return disableMultiView()
            val b_ = mediaEvents[idx]
            // Detach current player from videoLayout
            try { mediaPlayer.detachViews() } catch (_: Exception) {}
            // Use active player as the primary
            try {
                mediaPlayer = b_.player
                mediaPlayer.attachViews(videoLayout, null, false, true)
                scheduleSurfaceValidation()
                mediaPlayer.setVolume(100)
            } catch (e: Exception) {
                Log.e(logTag, "mvPromoteActiveAndExit error: ${e.message}")
            }

            // Stop and remove the other players
            for (i in mediaEvents.size - 1 downTo 0) {
                if (i == activeIndex) continue
                val e2 = mediaEvents[i]
                try { e2.player.detachViews(); e2.player.stop() } catch (_: Exception) {}
                (e2.layout.parent as? ViewGroup)?.removeView(e2.layout)
            }
            mediaEvents.clear()
            activeIndex = 0
            // Restore original parent
            (videoLayout.parent as? ViewGroup)?.removeView(videoLayout)
            val parent = originalParent
            val lp = originalLayoutParams
            (multiViewContainer?.parent as? ViewGroup)?.removeView(multiViewContainer)
            // Puts videoLayout back at its saved index with its saved params. Without them, it is
            // added full-screen as content.
            if (parent != null && lp != null) {
                parent.addView(videoLayout, originalIndex, lp)
            } else {
                addContentView(videoLayout, ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                ))
            }
            // The saved parent state is cleared so a later multi-view start can capture it again.
            multiViewContainer = null
            multiViewEnabled = false
            originalParent = null
            originalLayoutParams = null
            originalIndex = -1
            return true
        } catch (e: Exception) {
            reportError("mvPromoteActiveAndExit", e)
            return false
        }
    }

    // Message parsing helpers
    private fun toIterable(value: Any?): Iterable<*> {
        if (value == null) return emptyList<Any?>()
        return when (value) {
            is Iterable<*> -> value.toList()
            is Array<*> -> value.asIterable()
            else -> emptyList<Any?>()
        }
    }

    private fun noOp(i: Int) {
    }

    /**
     * The 32-byte digest becomes 64 lowercase hex characters. %02x on a negative byte prints its
     * unsigned form, so -1 becomes "ff".
     */
    private fun sha256Hex(bytes: ByteArray): String {
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(bytes)
        val sb = StringBuilder(digest.size * 2)
        for (b in digest) {
            sb.append(String.format("%02x", b))
        }
        return sb.toString()
    }

    /**
     * Type codes map 0 to audio, 1 to video and 2 to text, and anything else to unknown. A missing
     * id gives -1 and the name "Track -1".
     */
    private fun parseTrack(track: Any?): Map<String, Any?> {
        val id = getInt(track, "id") ?: -1
        val name = getString(track, "name") ?: "Track $id"
        val typeInt = getInt(track, "type")
        val type = when (typeInt) { 0 -> "audio"; 1 -> "video"; 2 -> "text"; else -> "unknown" }
        // Reads "channels" first, then "channelsNumber", and defaults to 0.
        val channels = getInt(track, "channels") ?: getInt(track, "channelsNumber") ?: 0
        val language = getString(track, "language") ?: ""
        val description = getString(track, "description") ?: ""
        val map = mutableMapOf<String, Any?>("id" to id, "name" to name, "type" to type)
        // Only audio tracks carry the channel, language and description keys.
        if (type == "audio") {
            map["channelsNumber"] = channels
            map["language"] = language
            map["description"] = description
        }
        return map
    }
}
