package org.lorrovo.apex.player

import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.systemchannels.KeyEventChannel
import java.util.concurrent.ExecutorService
import kotlin.math.abs

import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

/**
 * Hosts the Flutter engine and a libVLC MediaPlayer. Playback state is saved to SharedPreferences
 * in onPause and on entering PiP, then read back in onResume to decide whether to seek, play or
 * stay paused.
 */
class MainActivity : AppCompatActivity()
{

    /**
     * Some lifecycle logs use logTag and the rest use tag, so filtering on one tag shows only part
     * of the trace.
     */
    companion object {
        private const val logTag = "MainActivity.kt"
    }

    private val tag = "MainActivity"

    /**
     * Wall-clock milliseconds from System.currentTimeMillis. onResume subtracts the saved copy of
     * this value from the current time.
     */
    private var lastPauseTime: Long = 0L
    private var autoResume: Boolean = false
    private var enteringPip: Boolean = false
    private var supportsTimeshift: Boolean = false
    private var inTimeshiftMode: Boolean = false

    private lateinit var flutterEngine: FlutterEngine
    private var flutterReady = false
    private var isActive = true
    private var isResumed = false

    private lateinit var mediaPlayer: MediaPlayer
    private lateinit var videoLayout: VLCVideoLayout
    private var vlcThread: HandlerThread? = null

    // Live streaming detection
    private var isLiveStream: Boolean = false

    // Background player state tracking for screensaver scenarios
    private var backgroundPlayerState: Int = 0

    // App lifecycle state tracking
    private var currentUrl: String = ""
    private var userPaused: Boolean = false  // Track if user manually paused vs screensaver pause

    private var trackList: List<TVMediaHelper.MediaTrack> = listOf()

    private val maxRetries = 2

    private lateinit var keyEventChannel: KeyEventChannel
    private lateinit var sharedPref: SharedPreferences

    private var executor: ExecutorService? = null


    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.v(tag, "onNewIntent() Started")
    }

    override fun onPause() {
        super.onPause()
        // These two flags are set before the PiP check, so they change even when the PiP early
        // return skips everything else.
        try {
            isResumed = false
            autoResume = true

            Log.v(logTag, "LIFECYCLE: onPause() - isInPiP: ${isInPipMode()}")

            // For PIP mode, we should not stop the stalling checks
            if (isInPipMode()) {
                Log.v(logTag, "onPause() - Skipping stopStallCheckTimer due to PiP mode")
                // In PiP this return skips the state save, stopStallCheck and the Flutter onPause
                // event. The PiP save in onPictureInPictureModeChanged stands in for the state
                // save.
                return
            }

            lastPauseTime = System.currentTimeMillis()
            // Save current playback state for screensaver recovery
            try {
                // An exception here, including an uninitialized lateinit player, only skips the
                // save. stopStallCheck and the Flutter event still run.
                val currentPosition = mediaPlayer.time
                val isPlaying = mediaPlayer.isPlaying
                val currentPlayerState = mediaPlayer.playerState

                // Store state data including lastPauseTime for screensaver recovery
                sharedPref.edit().apply {
                    putLong("currentPositionMs", currentPosition)
                    putBoolean("wasPlayingBeforePause", isPlaying)
                    putLong("lastPauseTime", lastPauseTime)
                    putBoolean("isLiveStream", isLiveStream)
                    putBoolean("supportsTimeshift", supportsTimeshift)
                    putBoolean("isInTimeshiftMode", inTimeshiftMode)
                    // Save comprehensive app lifecycle state
                    putString("currentUrl", currentUrl)
                    putBoolean("wasUserPaused", userPaused)  // Did user manually pause?
                    putInt("playerState", currentPlayerState)  // Player state when backgrounded
                    // apply() updates the in-memory preferences at once, so onResume reads these
                    // values even if the disk write has not finished.
                    apply()
                }

                Log.d(tag, "onPause(): Saved comprehensive state - position: $currentPosition ms, playing: $isPlaying, userPaused: $userPaused, playerState: $currentPlayerState")
            } catch (e: Exception) {
                Log.e(tag, "onPause(): Error saving state: ${e.message}")
            }

            stopStallCheck()

            invokeFlutter("appEvent", "onPause")

            // The player is not paused here, so video keeps playing in background during screensaver
            if (!userPaused) {
                Log.d(tag, "onPause(): Not pausing player - allowing background playback for screensaver recovery")
            }
        } catch (e: Exception) {
            reportError("onPause", e)
        }
    }

    override fun onPictureInPictureModeChanged(isInPiP: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPiP, newConfig)

        Log.v(tag, "LIFECYCLE: onPictureInPictureModeChanged() - isInPiP: $isInPiP")

        // Recreate KeyEventChannel after leaving PiP
        if (!isInPiP) {
            try {
                Log.e(tag, " onPictureInPictureModeChanged(): RECREATING KeyEventChannel after PiP exit ")
                // The channel is recreated only on leaving PiP. Entering PiP leaves it as is.
                keyEventChannel = KeyEventChannel(flutterEngine.dartExecutor.binaryMessenger)
                Log.e(tag, " onPictureInPictureModeChanged(): KeyEventChannel recreated SUCCESSFULLY ")
            } catch (e: Exception) {
                Log.e(tag, " onPictureInPictureModeChanged(): FAILED to recreate KeyEventChannel: ${e.message} ")
            }
        }

        if (isInPiP) {
            // Entering PiP mode - save the pause time and playback state for onResume
            lastPauseTime = System.currentTimeMillis()
            // Only part of the state is written here. Timeshift flags, currentUrl, wasUserPaused
            // and playerState keep whatever onPause last stored.
            sharedPref.edit().apply {
                putLong("currentPositionMs", mediaPlayer.time)
                putBoolean("wasPlayingBeforePause", mediaPlayer.isPlaying)
                putLong("lastPauseTime", lastPauseTime)
                putBoolean("isLiveStream", isLiveStream)
                apply()
            }
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Metrics are sent only if flutterReady is already set. Otherwise a warning is logged and
        // nothing here retries.
        if (flutterReady) {
            val dm = resources.displayMetrics
            // Text density is the display density times the user font scale. For example, 2.0 ×
            // 1.15 = 2.3.
            val scaledDensity = dm.density * resources.configuration.fontScale

            val metricsMap = mapOf(
                "density" to dm.density,                      // logical density (dp multiplier)
                "densityDpi" to dm.densityDpi,                // dpi for systems that need it
                "scaledDensity" to scaledDensity,             // scaled density for text
                "widthPixels" to dm.widthPixels,
                "heightPixels" to dm.heightPixels,
                "xdpi" to dm.xdpi,
                "ydpi" to dm.ydpi
            )

            invokeFlutter("reportMetrics", metricsMap)
            Log.d(tag, "Sent display metrics to Flutter.")
        } else {
            Log.w(tag, "Flutter engine not ready, cannot send display metrics.")
        }
    }

    override fun onRestart() {
        super.onRestart()
        Log.v(logTag, "onRestart()")
        Log.e(tag, " DEBUGGING: onRestart() method called - KeyEventChannel fix should execute ")

        // Re-establish critical connections when returning to the app
        try {
            Log.d(tag, "onRestart(): Attempting KeyEventChannel recreation...")
            keyEventChannel = KeyEventChannel(flutterEngine.dartExecutor.binaryMessenger)
            Log.d(tag, "onRestart(): KeyEventChannel recreated successfully")

            // TV-specific wake-up handling
            Handler(Looper.getMainLooper()).postDelayed({
                // This post is inside the same try as the channel creation, so it is skipped when
                // creation throws.
                handleTvWakeRestart()
            }, 1000)

        } catch (e: Exception) {
            Log.e(tag, "onRestart(): CRITICAL ERROR recreating KeyEventChannel: ${e.message}")
            Log.e(tag, "onRestart(): Stack trace: ${e.stackTrace.joinToString()}")
        }

        // This is a separate try so the views are reattached even when channel recreation failed.
        try {
            // Reattach video views
            mediaPlayer.attachViews(videoLayout, null, false, true)

            // Validate surface state after restart
            scheduleSurfaceValidation()

            Log.d(tag, "onRestart(): Views reattached successfully")
        } catch (e: Exception) {
            Log.e(tag, "onRestart(): Error reattaching views: ${e.message}")
        }

        invokeFlutter("appEvent", "onRestart")
    }

    override fun onResume() {
        super.onResume()

        // Re-create KeyEventChannel on every resume, in case the channel was detached
        try {
            Log.e(tag, " onResume(): ATTEMPTING KeyEventChannel recreation - TV REMOTE FIX ")
            // onRestart also recreates the channel, so a return from the stopped state creates it
            // twice and schedules two delayed wake handlers.
            keyEventChannel = KeyEventChannel(flutterEngine.dartExecutor.binaryMessenger)
            Log.e(tag, " onResume(): KeyEventChannel recreated SUCCESSFULLY - REMOTE SHOULD WORK ")
            enableKeyForwardingTemporarily("TV sleep/wake resume", 5000L)

            // TV-specific wake-up handling for remote restoration
            Handler(Looper.getMainLooper()).postDelayed({
                handleTvWakeResume()
            }, 1000)

        } catch (e: Exception) {
            Log.e(tag, " onResume(): CRITICAL FAILURE recreating KeyEventChannel: ${e.message} ")
            Log.e(tag, " Stack trace: ${e.stackTraceToString()} ")
        }

        // These flags are set after the try, so they are updated even if channel recreation
        // failed.
        flutterReady = true
        isResumed = true
        autoResume = false
        enteringPip = false


        Log.v(tag, "LIFECYCLE: onResume()")

        Log.d(tag, "onResume(): Views remained attached during screensaver - instant video recovery")

        val focusedView = window.currentFocus
        if (focusedView != null) {
            Log.v(tag, "FOCUS: Current focus is: $focusedView")
        } else {
            Log.v(tag, "FOCUS: No view currently has focus.")
        }

        // Restore playback state if we were playing before
        try {
            val savedPosition = sharedPref.getLong("currentPositionMs", 0L)
            val wasPlaying = sharedPref.getBoolean("wasPlayingBeforePause", false)
            val lastPause = sharedPref.getLong("lastPauseTime", 0L)
            // This defaults to live when the key is absent. Any nonzero saved position was written
            // together with this key.
            val savedIsLiveStream = sharedPref.getBoolean("isLiveStream", true)
            val savedSupportsTimeshift = sharedPref.getBoolean("supportsTimeshift", false)
            val savedIsInTimeshiftMode = sharedPref.getBoolean("isInTimeshiftMode", false)
            val savedUrl = sharedPref.getString("currentUrl", "")
            val savedWasUserPaused = sharedPref.getBoolean("wasUserPaused", false)

            // If nothing was ever saved, lastPause is 0 and this is the full epoch time, far
            // beyond every threshold below. Screensaver recovery needs a pause under 600000 ms,
            // the same URL, no user pause and a saved position above 0.
            val timeSincePause = System.currentTimeMillis() - lastPause

            // Screensaver recovery detection
            val isScreenSaverRecovery = timeSincePause < (10 * 60 * 1000) && // 10 minutes
                                      savedUrl == currentUrl && // Same content
                                      !savedWasUserPaused && // Wasn't user paused
                                      savedPosition > 0    // Has position data

            Log.d(tag, "onResume(): Screensaver recovery analysis - " +
                  "timeSincePause: ${timeSincePause}ms, " +
                  "sameUrl: ${savedUrl == currentUrl}, " +
                  "wasUserPaused: $savedWasUserPaused, " +
                  "isScreenSaverRecovery: $isScreenSaverRecovery")

            // If the recovery conditions hold but no media is set, the next else-if runs instead,
            // because its conditions are a subset of these.
            if (isScreenSaverRecovery && mediaPlayer.media != null) {
                // Screensaver recovery scenario
                val currentPosition = mediaPlayer.getTime()
                // For example, saved 60000 and current 63000 give a diff of 3000. That is under
                // 5000, so playback resumes without a seek.
                val positionDiff = abs(currentPosition - savedPosition)

                Log.d(tag, "onResume(): Screensaver recovery detected - " +
                      "saved: ${savedPosition}ms, current: ${currentPosition}ms, diff: ${positionDiff}ms")

                if (!savedIsLiveStream) {
                    // VOD content - smart position handling for screensaver recovery
                    if (positionDiff < 5000) { // Less than 5 seconds = smart unpause
                        Log.d(tag, "onResume(): Position within 5s threshold, attempting smart unpause")
                        runOnUiThread {
                            showResumeToast()
                        }

                        if (wasPlaying && !mediaPlayer.isPlaying) {
                            if (canHandlePlay("onResume.smartUnpause")) {
                                mediaPlayer.play()
                            }
                            Log.d(tag, "onResume(): Smart unpause completed - no seeking needed")
                        } else if (!wasPlaying) {
                            Log.d(tag, "onResume(): Content was paused by user - staying paused")
                        } else {
                            Log.d(tag, "onResume(): Player is already playing - no action needed")
                        }
                    } else {
                        Log.d(tag, "onResume(): Position changed by ${positionDiff}ms, seeking to saved position $savedPosition ms")
                        val locale = resources.configuration.locales[0]
                        // onResume runs on the main thread, so runOnUiThread shows the toast right
                        // away, before the seek below.
                        runOnUiThread {
                            showSeekToast(savedPosition, locale)
                        }

                        // Seek back to where we left off
                        mediaPlayer.setTime(savedPosition)

                        // Only resume if we were playing before and player isn't playing
                        if (wasPlaying && !mediaPlayer.isPlaying) {
                            // When the callback fires 200 ms later, media and isPlaying are read
                            // again. A player that lost its media or already started is left
                            // alone.
                            Handler(Looper.getMainLooper()).postDelayed({
                                if (mediaPlayer.media != null && !mediaPlayer.isPlaying) {
                                    Log.d(tag, "onResume(): Attempting playback resume after seeking")
                                    if (canHandlePlay("onResume.seekAndResume")) {
                                        mediaPlayer.play()
                                    }
                                }
                            }, 200L)
                        }
                    }
                } else if (savedIsLiveStream) {
                    // Live streaming restoration for screensaver recovery
                    if (savedSupportsTimeshift && savedIsInTimeshiftMode) {
                        // Timeshift restore is allowed only under 120000 ms, which is narrower
                        // than the 10-minute recovery window. Past that, no seek is made.
                        val maxTimeshiftAge = 120000L // 2 minutes
                        if (timeSincePause < maxTimeshiftAge) {
                            Log.d(tag, "onResume(): Live stream with timeshift, restoring position $savedPosition ms")
                            val locale = resources.configuration.locales[0]
                            runOnUiThread {
                                showRewindToast(savedPosition, locale)
                            }
                            // Seek to saved timeshift position
                            mediaPlayer.setTime(savedPosition)
                        } else {
                            Log.d(tag, "onResume(): Timeshift position too old (${timeSincePause}ms), resuming live")
                        }
                    }

                    // For live streams, only resume if paused briefly
                    val maxLiveResumeTime = 60000L // 1 minute
                    // This check is separate from the timeshift one. A 90 s pause with timeshift
                    // restores the position (under 120000 ms) but does not start playback (not
                    // under 60000 ms).
                    if (wasPlaying && !mediaPlayer.isPlaying && timeSincePause < maxLiveResumeTime) {
                        Log.d(tag, "onResume(): Resuming live stream after brief screensaver pause")
                        runOnUiThread {
                            showLiveResumeToast()
                        }
                        if (canHandlePlay("onResume.liveResume")) {
                            mediaPlayer.play()
                        }
                    }
                }
            } else if (savedPosition > 0 && !savedWasUserPaused) {
                // Non-screensaver recovery for app lifecycle changes
                Log.d(tag, "onResume(): Non-screensaver recovery, checking if we should restore state")

                // Only VOD is restored here, within 1800000 ms. Live streams get no action in this
                // branch.
                if (!savedIsLiveStream && timeSincePause < 30 * 60 * 1000) { // 30 minutes
                    Log.d(tag, "onResume(): Restoring VOD position after app lifecycle change")
                    val locale = resources.configuration.locales[0]
                    runOnUiThread {
                        showRestoreToast(savedPosition, locale)
                    }
                    mediaPlayer.setTime(savedPosition)

                    // Resume playback if it was playing before
                    if (wasPlaying && !mediaPlayer.isPlaying) {
                        // resumePlaybackFallback runs 300 ms after the seek is issued.
                        Handler(Looper.getMainLooper()).postDelayed({
                            resumePlaybackFallback()
                        }, 300L)
                    }
                }

            } else if (savedWasUserPaused) {
                Log.d(tag, "onResume(): User had paused before - not auto-resuming")
            } else {
                // Background recovery scenario - player was kept playing during screensaver
                Log.d(tag, "onResume(): Checking if player needs to resume from background pause")

                Log.d(tag, "onResume(): Background player state was: $backgroundPlayerState, current playing: ${mediaPlayer.isPlaying}, wasPlayingBeforePause: $wasPlaying")

                if (!mediaPlayer.isPlaying && wasPlaying && mediaPlayer.media != null && !savedWasUserPaused) {
                    // Only resume if the background state indicates intent to play (states 260, 259, 261)
                    val shouldResume = when (backgroundPlayerState) {
                        // Only these three backgroundPlayerState values lead to play. Any other
                        // value, including the initial 0, leaves the player stopped.
                        260, 259, 261 -> true
                        else -> false
                    }

                    if (shouldResume) {
                        Log.d(tag, "onResume(): Resuming player that was paused during background")
                        if (canHandlePlay("onResume.backgroundResume")) {
                            mediaPlayer.play()
                        }
                    } else {
                        Log.d(tag, "onResume(): Not resuming - player state doesn't indicate it should play")
                    }
                } else if (mediaPlayer.isPlaying) {
                    Log.d(tag, "onResume(): Player is already playing in background - continuing playback")
                } else if (savedWasUserPaused) {
                    Log.d(tag, "onResume(): Player was paused by user - not auto-resuming")
                }
            }

        } catch (e: Exception) {
            Log.e(tag, "onResume(): Error in screensaver recovery logic: ${e.message}")
        }

        // Restart the stalling check timer when playing or in player state 259
        if (!mediaPlayer.isPlaying) {
            // This runs outside the restore try, so it runs even if restoring failed. It reads
            // isPlaying right after any play() above. The stall check starts when the player is
            // playing, or in state 259 when it is not.
            if (mediaPlayer.playerState == 259) {
                startStallCheck()
            }
        } else {
            startStallCheck()
        }

        // Flutter gets the onResume event only after the restore decisions and the stall check.
        invokeFlutter("appEvent", "onResume")
    }

    override fun onStart() {
        super.onStart()
        Log.v(logTag, "onStart()")
    }

}
