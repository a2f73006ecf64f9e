package org.lorrovo.apex.player

import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.util.Locale
import java.util.concurrent.ExecutorService
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout
import app.dbkey.SharedUtilities

class MainActivity : AppCompatActivity() {
    private val retryLimit: Int

    private lateinit var mediaPlayer: MediaPlayer
    private lateinit var videoLayout: VLCVideoLayout
    private var flutterEngine: FlutterEngine? = null
    private var wakelockEnabled = false
    private var isActive = false
    private var executor: ExecutorService? = null
    private lateinit var sharedPref: SharedPreferences
    private val keyForwardingHandler = Handler(Looper.getMainLooper())
    private var keyForwardingRunnable: Runnable? = null

    // Multi-View tracking
    private var multiViewEnabled: Boolean = false
    private var multiViewContainer: FrameLayout? = null
    private val mediaEvents = mutableListOf<MultiViewEntry>()
    private var activeIndex: Int = 0

    // Store current media URL for multi-view
    private var currentUrl: String = ""

    // Computes view bounds for given slot count and slot position
    private fun computeViewBounds(containerWidth: Int, containerHeight: Int, count: Int, index: Int): IntRect {
        // Integer division drops the odd pixel: a 1921-wide container gives halfW 960, so the
        // right slot covers 960 to 1919 and the last column stays uncovered.
        val halfW = containerWidth / 2
        val halfH = containerHeight / 2
        return when (count) {
            1 -> IntRect(0, 0, containerWidth, containerHeight)
            // The last two values are sizes, not edges: the right slot starts at halfW and is
            // halfW wide. Any index other than 0 gets the right half.
            2 -> {
                // 2 left/right
                if (index == 0) IntRect(0, 0, halfW, containerHeight)
                else IntRect(halfW, 0, halfW, containerHeight)
            }
            // Indices past 2 reuse the bottom-right slot, so an extra view would sit on top of it.
            3 -> {
                // Top span, then bottom-left and bottom-right
                when (index) {
                    0 -> IntRect(0, 0, containerWidth, halfH) // top span
                    1 -> IntRect(0, halfH, halfW, halfH) // bottom-left
                    2 -> IntRect(halfW, halfH, halfW, halfH) // bottom-right
                    else -> IntRect(halfW, halfH, halfW, halfH)
                }
            }
            else -> {
                // Regular grid: 2x2 (TL,TR,BL,BR)
                when (index) {
                    // Count 4, and any count other than 1, 2 or 3 (including 0 or more than 4),
                    // lands here. Indices 0 to 3 fill TL, TR, BL and BR, and higher indices
                    // overlap the bottom-right quarter.
                    0 -> IntRect(0, 0, halfW, halfH)
                    1 -> IntRect(halfW, 0, halfW, halfH)
                    2 -> IntRect(0, halfH, halfW, halfH)
                    3 -> IntRect(halfW, halfH, halfW, halfH)
                    else -> IntRect(halfW, halfH, halfW, halfH)
                }
            }
        }
    }

    private val logTag: String
    @Volatile
    private var mediaPending = false
    private var pendingSeekMs: Long? = null
    private var initialSeekDone = false
    private var audioTracks: List<Any>? = null
    @Volatile
    private var pendingCommand: String? = null
    private var trackList: List<Any>? = null

    private val idleHandler = Handler(Looper.getMainLooper())
    private val idleRunnable = Runnable {
    }

    private lateinit var vlcThread: HandlerThread
    private lateinit var vlcHandler: Handler

    private fun processPendingMedia() {
        // The flag and the idle callback are cleared first, even when nothing is queued.
        mediaPending = false
        idleHandler.removeCallbacks(idleRunnable)
        // Reads and clears the queued URL so it is handed over once. setMediaUrl runs on
        // vlcHandler, not the main thread.
        pendingCommand?.let {
            pendingCommand = null
            Log.d(logTag, "Processing queued setMedia for URL: $it")
            vlcHandler.post {
                setMediaUrl(it)
            }
        }
    }

    // Makes sure the video layout is opaque, visible and black-backed, then re-checks after 100 ms
    private fun validateVideoSurface() {
        try {
            if (!::videoLayout.isInitialized) {
                Log.w(logTag, "validateVideoSurface: videoLayout not initialized")
                return
            }
            // Runs after the current UI-thread work. The try/catch covers only scheduling, not the
            // posted blocks.
            videoLayout.post {
                if (videoLayout.alpha < 1.0f) {
                    Log.w(logTag, "validateVideoSurface: Fixing invalid alpha ${videoLayout.alpha}, setting to 1.0f")
                    videoLayout.alpha = 1.0f
                }
                if (videoLayout.visibility != View.VISIBLE) {
                    Log.w(logTag, "validateVideoSurface: Fixing invalid visibility ${videoLayout.visibility}, setting to VISIBLE")
                    videoLayout.visibility = View.VISIBLE
                }
                val background = videoLayout.background
                // Anything that is not a ColorDrawable counts as color 0, so it is replaced by
                // black.
                if ((if (background is ColorDrawable) background.color else 0) != Color.BLACK) {
                    Log.w(logTag, "validateVideoSurface: Setting background to BLACK for proper compositing")
                    videoLayout.setBackgroundColor(Color.BLACK)
                }
                videoLayout.invalidate()
                videoLayout.requestLayout()
                Log.v(logTag, "validateVideoSurface: Surface validation completed")
            }
            // A second pass 100 ms later forces alpha and visibility again if something changed
            // them after the first pass.
            videoLayout.postDelayed({
                if (videoLayout.alpha < 1.0f || videoLayout.visibility != View.VISIBLE) {
                    Log.e(logTag, "validateVideoSurface: CRITICAL - Surface still invalid after delayed verification")
                    videoLayout.alpha = 1.0f
                    videoLayout.visibility = View.VISIBLE
                    videoLayout.invalidate()
                } else {
                    Log.v(logTag, "validateVideoSurface: Delayed verification passed")
                }
            }, 100L)
        } catch (e: Exception) {
            Log.e(logTag, "validateVideoSurface: Error during validation: ${e.message}")
        }
    }

    private fun enableMultiView(): Boolean {
        try {
            // Calling twice changes nothing and still reports success.
            if (multiViewEnabled) {
                return true
            }
            // Without a parent view group there is nowhere to attach the container, so nothing
            // changes and false is returned.
            val parent = videoLayout.parent as? ViewGroup ?: return false
            val container = setupMultiViewContainer(parent)
            mediaEvents.clear()
            // The existing layout and player become entry 0, the primary slot that
            // disableMultiView keeps.
            mediaEvents.add(MultiViewEntry(videoLayout, mediaPlayer, "Primary", currentUrl, true))
            activeIndex = 0
            // Slots are laid out and volumes set only after the list and the flag reflect
            // multi-view.
            multiViewEnabled = true
            container.requestLayout()
            layoutVideoSlots()
            updateVolumes()
            return true
        } catch (e: Exception) {
            reportError("enableMultiView", e)
            return false
        }
    }

    private fun disableMultiView(): Boolean {
        try {
            if (multiViewEnabled) {
                // Release every entry except the primary one at index 0
                for (i in mediaEvents.size - 1 downTo 0) {
                    // Walks from the end and skips index 0. The primary layout and player are not
                    // released, only dropped from the list, because they keep playing after
                    // multi-view ends.
                    if (i != 0) {
                        val entry = mediaEvents[i]
                        releasePlayer(entry)
                        (entry.layout.parent as? ViewGroup)?.removeView(entry.layout)
                    }
                }
                mediaEvents.clear()
                activeIndex = 0
                (multiViewContainer?.parent as? ViewGroup)?.removeView(multiViewContainer)
                multiViewContainer = null
                multiViewEnabled = false
                // Volume is restored now and again after work already queued on the UI thread
                // runs, so it holds once that work has run.
                mediaPlayer.setVolume(100)
                videoLayout.post {
                    mediaPlayer.setVolume(100)
                }
                resizeVideoLayout()
            }
            // Also returns true when multi-view was already off.
            return true
        } catch (e: Exception) {
            reportError("disableMultiView", e)
            return false
        }
    }

    private fun disableWakelock2() {
        Log.d(logTag, "disableWakelock() called - current state: wakelockEnabled=$wakelockEnabled")
        // Cleared right away, before the window flag is changed on the UI thread. It stays false
        // even if clearing the flag throws.
        wakelockEnabled = false
        runOnUiThread {
            try {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                Log.d(logTag, "Wakelock disabled - FLAG_KEEP_SCREEN_ON cleared")
                
                // Verify the flag was actually cleared
                val flags = window.attributes.flags
                val isFlagSet = (flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0
                Log.d(logTag, "Wakelock flag verification after disable: isSet=$isFlagSet, currentFlags=$flags")
                
                // TV-specific logic: release audio focus when disabling wakelock
                if (isAutoPipSupported()) {
                    Log.d(logTag, "Android TV detected - releasing audio focus")
                    abandonAudioFocus()
                }
            } catch (e: Exception) {
                SharedUtilities.logError(logTag, "Error disabling wakelock: ${e.message}", e, "Wakelock")
            }
        }
    }

    private fun performInitialSeekIfNeeded(context: Int) {
        try {
            val pending = pendingSeekMs
            // Runs once: after it succeeds, later calls do nothing until initialSeekDone is reset.
            // The value is copied to a local so the same position is set, cleared and sent to
            // Flutter.
            if (pending != null && !initialSeekDone) {
                Log.i(logTag, "[Android] ($context): Performing pending initial seek to $pending ms")
                // If setTime throws, pendingSeekMs and initialSeekDone stay as they were, so a
                // later call retries.
                mediaPlayer.setTime(pending)
                initialSeekDone = true
                pendingSeekMs = null

                // Inform Flutter that the initial seek completed
                invokeFlutter2("initialSeekComplete", pending)
            }
        } catch (e: Exception) {
            reportError("performInitialSeekIfNeeded", e)
        }
    }

    /**
     * Copy cacert.pem from Flutter assets to app storage, rewriting it when its SHA-256 changes
     */
    private fun prepareCaBundle(): String? {
        try {
            val loader = FlutterInjector.instance().flutterLoader()
            val lookupKey = loader.getLookupKeyForAsset("assets/cacert.pem")
            // The asset is read and hashed on every call; only the disk write is skipped when
            // nothing changed.
            val pemBytes = applicationContext.assets.open(lookupKey).use { input -> input.readBytes() }
            val hash = sha256Hex(pemBytes)

            val certsDir = File(applicationContext.filesDir, "certs")
            // Returns null if the directory can't be created. Any other failure below also returns
            // null.
            if (!certsDir.exists() && !certsDir.mkdirs()) {
                Log.e(logTag, "Failed to create certs directory: ${certsDir.absolutePath}")
                return null
            }

            val bundleFile = File(certsDir, "cacert.pem")
            val hashFile = File(certsDir, "cacert.sha256")

            // Compared as exact text, so any extra whitespace in the hash file forces a rewrite.
            val existingHash = if (hashFile.exists()) hashFile.readText() else null
            // The bundle is written before its hash, so if writing stops between the two, the
            // stored hash no longer matches and the next call rewrites both. A missing bundle is
            // rewritten even when the hash matches.
            if (existingHash != hash || !bundleFile.exists()) {
                bundleFile.writeBytes(pemBytes)
                hashFile.writeText(hash)
                Log.d(logTag, "CA bundle updated at ${bundleFile.absolutePath}")
            }

            return bundleFile.absolutePath
        } catch (e: Exception) {
            Log.e(logTag, "Failed to prepare CA bundle: ${e.message}", e)
            return null
        }
    }

    private fun enableKeyForwardingTemporarily(reason: String, durationMs: Long) {
        // Cancel any existing key forwarding timeout
        keyForwardingRunnable?.let { keyForwardingHandler.removeCallbacks(it) }

        // Logged only when forwarding was off.
        if (!isActive) {
            Log.d(logTag, " KEY_FORWARDING: Temporarily enabling Flutter key forwarding ($reason)")
        }

        isActive = true

        // Disable Flutter key forwarding after specified duration
        val runnable = Runnable {
            isActive = false
            Log.d(logTag, " KEY_FORWARDING: Disabled Flutter key forwarding after ${durationMs}ms ($reason)")
        }
        keyForwardingRunnable = runnable

        keyForwardingHandler.postDelayed(runnable, durationMs)
    }

    private fun enableWakelock2() {
        Log.d(logTag, "enableWakelock() called - current state: wakelockEnabled=$wakelockEnabled")
        // Set before the UI-thread work runs, and reset to false if that work throws.
        wakelockEnabled = true
        runOnUiThread {
            try {
                // Both branches add the same flag; only the log text differs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    Log.d(logTag, "Wakelock enabled (Android 11+) - FLAG_KEEP_SCREEN_ON added")
                } else {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    Log.d(logTag, "Wakelock enabled (legacy) - FLAG_KEEP_SCREEN_ON added")
                }
                
                // Verify the flag was actually set
                val flags = window.attributes.flags
                val isFlagSet = (flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0
                Log.d(logTag, "Wakelock flag verification: isSet=$isFlagSet, currentFlags=$flags")

                // TV-specific logic: request audio focus when enabling wakelock
                if (isAutoPipSupported()) {
                    Log.d(logTag, "Android TV detected - wakelock should prevent screen timeout")
                    requestAudioFocus()
                }
            } catch (e: Exception) {
                SharedUtilities.logError(logTag, "Error enabling wakelock: ${e.message}", e, "Wakelock")
                wakelockEnabled = false
            }
        }
    }

    private fun setWindowTitle(title: String) {
        setTitle(title)
    }

    private fun seekToTime(timeMs: Long) {
        mediaPlayer.setTime(timeMs)
    }

    private fun resumePlaybackFallback() {
        if (!mediaPlayer.isPlaying && canHandlePlay("onResume.fallbackResumeAfterRestore")) {
            mediaPlayer.play()
        }
    }

    private fun resumeAfterPositionRestore() {
        if (!mediaPlayer.isPlaying) {
            if (canHandlePlay("onResume.resumeAfterPositionRestore")) {
                mediaPlayer.play()
            }
            Log.d(logTag, "onResume(): Resumed playback after position restore")
        }
    }

    private fun handleMemoryPressure() {
        restoreFlutterInput("memory pressure/VLC resource release")
    }

    private fun clearRunningMarker() {
        try {
            // Does nothing before sharedPref is set. apply writes in the background, and any error
            // here is ignored.
            if (::sharedPref.isInitialized) {
                with(sharedPref.edit()) {
                    putBoolean("native_running_marker", false)
                    apply()
                }
            }
        } catch (_: Throwable) {
        }
    }

    private fun replyWithEnableMultiView(result: MethodChannel.Result, activity: MainActivity) {
        result.success(activity.enableMultiView())
    }

    private fun replyWithDisableMultiView(result: MethodChannel.Result, activity: MainActivity) {
        result.success(activity.disableMultiView())
    }

    private fun replyWithV2(activity: MainActivity, mainArgs1: String, mainArgs2: String, result: MethodChannel.Result) {
        activity.addMultiViewStream(mainArgs1, mainArgs2)
        result.success(true)
    }

    private fun replyWithB3(result: MethodChannel.Result, activity: MainActivity) {
        result.success(activity.promoteActiveAndExit())
    }

    private fun replyWithC3(result: MethodChannel.Result, activity: MainActivity) {
        result.success(activity.removeActive())
    }

    private fun replyWithD3(activity: MainActivity, mainArgs1: String, mainArgs2: String, result: MethodChannel.Result) {
        activity.replaceActive(mainArgs1, mainArgs2)
        result.success(true)
    }

    private fun replyWithE3(activity: MainActivity, index: Int, result: MethodChannel.Result) {
        activity.setActiveIndex(index)
        result.success(true)
    }

    private fun replyWithF3(activity: MainActivity, x: Int, y: Int, result: MethodChannel.Result) {
        activity.swapSlots(x, y)
        result.success(true)
    }

    private fun replyWithZ2(result: MethodChannel.Result, activity: MainActivity) {
        result.success(activity.enableAutoResume())
    }

    private fun replyWithA3(result: MethodChannel.Result, activity: MainActivity) {
        result.success(activity.disableAutoResume())
    }

    private fun showResumeToast(activity: MainActivity) {
        activity.invokeFlutter2("showToast", mapOf("message" to "Resuming playback..."))
    }

    private fun showSeekToast(positionMs: Long, minSecFormat: Locale, activity: MainActivity) {
        // 125000 ms gives 2 minutes and 5 seconds, shown as "02:05". Minutes are not wrapped into
        // hours, so 3725000 ms shows "62:05".
        val minutes = positionMs / 60000
        val seconds = (positionMs % 60000) / 1000
        val timeStr = String.format(minSecFormat, "%02d:%02d", minutes, seconds)
        activity.invokeFlutter2("showToast", mapOf("message" to "Seeking to $timeStr..."))
    }

    private fun showRewindToast(positionMs: Long, minSecFormat: Locale, activity: MainActivity) {
        val minutes = positionMs / 60000
        val seconds = (positionMs % 60000) / 1000
        val timeStr = String.format(minSecFormat, "%02d:%02d", minutes, seconds)
        activity.invokeFlutter2("showToast", mapOf("message" to "Rewinding to $timeStr..."))
    }

    private fun showRestoreToast(lastPositionMs: Long, minSecFormat: Locale, activity: MainActivity) {
        val minutes = lastPositionMs / 60000
        val seconds = (lastPositionMs % 60000) / 1000
        val timeStr = String.format(minSecFormat, "%02d:%02d", minutes, seconds)
        activity.invokeFlutter2("showToast", mapOf("message" to "Restoring to $timeStr..."))
    }

    private fun showLiveResumeToast(activity: MainActivity) {
        // Shown as a native toast, unlike the other messages, which go through Flutter.
        Toast.makeText(activity, "Resuming live stream...", Toast.LENGTH_SHORT).show()
    }

    private fun handleTvWakeResume(activity: MainActivity) {
        activity.restoreFlutterInput("TV sleep/wake resume")
    }

    private fun handleTvWakeRestart(activity: MainActivity) {
        activity.restoreFlutterInput("TV sleep/wake restart")
    }
}
