package org.lorrovo.apex.player

import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Rational
import androidx.appcompat.app.AppCompatActivity
import app.dbkey.PipParamsFactory
import app.dbkey.PipSupport
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.IMedia
import org.videolan.libvlc.util.VLCVideoLayout

class MainActivity : AppCompatActivity() {
    private val logTag = "MainActivity"
    private val channelName = "org.lorrovo.apex/player_channel"

    // LibVLC & Player
    private lateinit var libVlc: LibVLC
    private lateinit var mediaPlayer: MediaPlayer
    private lateinit var videoLayout: VLCVideoLayout
    private var allowPiP = false
    private var currentAudioTracks = listOf<org.videolan.libvlc.MediaPlayer.TrackDescription>()

    private val TOO_SLOW_LIMIT = 30
    internal var stallCount = 0

    private var flutterReady = false
    private var methodChannelRetryLimit = 0

    private lateinit var channel: MethodChannel
    private var isEnteringPiP = false

    private lateinit var handlerThread: HandlerThread
    private lateinit var handler: Handler
    private lateinit var flutterEngine: FlutterEngine
    private lateinit var flutterView: FlutterView
    private lateinit var executor: ExecutorService

    private var backgroundPlayerState = 0 // Store player state when going to background

    private var lastPauseTime: Long = 0

    private var clientInitiated = false

    private var userPaused = false

    companion object

    // Polls VLC statistics every interval and calls onTooSlow once playback has looked frozen long enough
    private class PlaybackCallback(
        private val player: MediaPlayer,
        private val handler: Handler,
        private val onTooSlow: () -> Unit
    ) {
        private val INTERVAL_MS = 1000L

        private var prevDisplayedPictures = 0L
        private var prevLostPictures = 0L
        private var prevDecodedVideo = 0L
        private var prevPlayedABuffers = 0L
        private var prevDecodedAudio = 0L
        private var prevReadBytes = 0L

        private var badStreakMillis = 0L
        private val FREEZE_RATIO_THRESHOLD = 0.40f
        private val NO_VIDEO_GRACE_MILLISECONDS = 3 * INTERVAL_MS

        private val task = object : Runnable {
            override fun run() {
                // A released player ends polling, since nothing is reposted.
                if (player.isReleased) return
                
                // Missing media or stats keep polling without touching the streak or the counters.
                val media = player.media ?: run {
                    handler.postDelayed(this, INTERVAL_MS)
                    return
                }
                
                val stats = media.stats ?: run {
                    handler.postDelayed(this, INTERVAL_MS)
                    return
                }

                val displayed = stats.displayedPictures.toLong()
                val lost = stats.lostPictures.toLong()
                val decodedVideo = stats.decodedVideo.toLong()
                val playedBuffers = stats.playedAbuffers.toLong()
                val decodedAudio = stats.decodedAudio.toLong()
                val readBytes = stats.readBytes.toLong()

                // While paused or buffering, the counters are still snapshotted and the streak
                // cleared. This way the first poll after resuming measures only new progress, not
                // what built up during the pause.
                if (!player.isPlaying || player.playerState == MediaPlayer.Event.Buffering) {
                    prevDisplayedPictures = displayed
                    prevLostPictures = lost
                    prevDecodedVideo = decodedVideo
                    prevPlayedABuffers = playedBuffers
                    prevDecodedAudio = decodedAudio
                    prevReadBytes = readBytes
                    badStreakMillis = 0
                    handler.postDelayed(this, INTERVAL_MS)
                    return
                }

                val deltaDisplayed = displayed - prevDisplayedPictures
                val deltaLost = lost - prevLostPictures
                val deltaDecodedVideo = decodedVideo - prevDecodedVideo
                val deltaPlayedBuffers = playedBuffers - prevPlayedABuffers
                val deltaDecodedAudio = decodedAudio - prevDecodedAudio
                val deltaReadBytes = readBytes - prevReadBytes

                prevDisplayedPictures = displayed
                prevLostPictures = lost
                prevDecodedVideo = decodedVideo
                prevPlayedABuffers = playedBuffers
                prevDecodedAudio = decodedAudio
                prevReadBytes = readBytes

                var frozen = false
                val totalDelta = deltaDisplayed + deltaLost

                // Example: 10 pictures displayed and 8 lost in one interval give 8 / 18 ≈ 0.44,
                // which is above 0.40 and counts as frozen. A ratio of 0.40 or less clears the
                // streak.
                if (totalDelta > 0) {
                    val freezeRatio = deltaLost.toFloat() / totalDelta.toFloat()
                    if (freezeRatio > FREEZE_RATIO_THRESHOLD) {
                        frozen = true
                    } else {
                        badStreakMillis = 0
                    }
                } else if (player.isPlaying && (displayed > 0L || decodedVideo > 0L)) {
                    if (deltaDecodedVideo > 0L) {
                        badStreakMillis = 0
                    } else if (deltaPlayedBuffers <= 0L && deltaDecodedAudio <= 0L) {
                        handler.postDelayed(this, INTERVAL_MS)
                        return
                    } else if (deltaReadBytes <= 0L) {
                        android.util.Log.d("PlaybackHealthMonitor", "No video progress; no data read (deltaReadBytes=$deltaReadBytes, inputBitrate=${stats.inputBitrate}), ignoring")
                        badStreakMillis = 0
                    } else {
                        // Data keeps arriving while no video is decoded, so this interval counts
                        // toward the streak.
                        android.util.Log.w("PlaybackHealthMonitor", "Hard freeze with data flowing (deltaReadBytes=$deltaReadBytes, inputBitrate=${stats.inputBitrate})")
                        frozen = true
                    }
                } else {
                    badStreakMillis = 0
                }

                if (frozen) {
                    badStreakMillis += INTERVAL_MS
                    android.util.Log.w("PlaybackHealthMonitor", "Playback health poor: badStreak=${badStreakMillis}ms " +
                            "(totalDelta=$totalDelta, displayed=$displayed)")
                }

                // The grace is 3 × 1000 = 3000 ms, so three frozen polls in a row fire onTooSlow.
                // After firing, the task does not repost itself, so polling stays off until
                // start() is called again.
                if (badStreakMillis >= NO_VIDEO_GRACE_MILLISECONDS) {
                    onTooSlow()
                } else {
                    handler.postDelayed(this, INTERVAL_MS)
                }
            }
        }

        /**
         * The previous counters are zeroed, so on the first playing poll each delta equals the
         * absolute VLC total.
         */
        fun start() {
            badStreakMillis = 0
            prevDisplayedPictures = 0L
            prevLostPictures = 0L
            prevDecodedVideo = 0L
            prevPlayedABuffers = 0L
            prevDecodedAudio = 0L
            prevReadBytes = 0L
            handler.post(task)
        }

        fun stop() {
            handler.removeCallbacks(task)
        }
    }

    override fun onStop() {
        super.onStop()

        try {
            android.util.Log.v("MainActivity.kt", "LIFECYCLE: onStop() - isEnteringPip: $isEnteringPiP, isInPiP: ${isInPipMode()}")
            
            // Critical: Don't stop the player if we're actively entering PiP
            if (isEnteringPiP) {
                android.util.Log.d(logTag, "onStop(): Entering PiP, so not stopping player to allow playback to continue.")
                isEnteringPiP = false
                return
            }

            if (isInPipMode()) {
                android.util.Log.d(logTag, "onStop(): In PiP mode, not stopping player.")
                return
            }

            stopStallCheck() // Stop checking for stalled playback

            invokeFlutter2("appEvent", "onStop")
            
            // Determine if this is a user-initiated exit or background
            val isExiting = isFinishing || isDestroyed
            // lastPauseTime starts at 0, so with no recorded pause the gap is huge and the
            // screensaver branch is not taken.
            val timeSinceLastPause = System.currentTimeMillis() - lastPauseTime
            // A stop within 5000 ms of a pause the user did not make, with playback still running,
            // is treated as a screensaver. In that case the views stay attached.
            val likelyScreensaverScenario = timeSinceLastPause < 5000 && !userPaused && mediaPlayer.isPlaying

            if (isExiting) {
                android.util.Log.d(logTag, "onStop(): Activity is finishing - stopping player completely")
                clientInitiated = true
                mediaPlayer.stop()
                mediaPlayer.detachViews()
            } else if (likelyScreensaverScenario) {
                android.util.Log.d(logTag, "onStop(): Likely screensaver scenario - keeping player AND views attached for instant recovery")
                // Don't detach - let it continue seamlessly
            } else {
                // App is being backgrounded by user, preserve playback state
                android.util.Log.d(logTag, "onStop(): App backgrounding - preserving player state for background playback")
                backgroundPlayerState = mediaPlayer.playerState
                android.util.Log.d(logTag, "onStop(): Stored player state: $backgroundPlayerState, isPlaying: ${mediaPlayer.isPlaying}")
                
                // If user had paused before backgrounding, ensure player stays paused
                if (userPaused) {
                    if (mediaPlayer.isPlaying) {
                        mediaPlayer.pause()
                        android.util.Log.d(logTag, "onStop(): Paused player as user had paused before background")
                    } else {
                        android.util.Log.d(logTag, "onStop(): Keeping player running for background playback")
                    }
                } else {
                    // Keep playing in background - this is the normal case
                    android.util.Log.d(logTag, "onStop(): Keeping player running for background playback")
                }
                // DON'T stop the media player - let it continue in background
                mediaPlayer.detachViews()
            }
        } catch (e: Exception) {
            reportError("onStop", e)
        }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        android.util.Log.d(logTag, "onTrimMemory called with level: $level")

        // The trim levels are ordered numerically, so UI_HIDDEN and the background levels are also
        // at or above RUNNING_LOW and RUNNING_CRITICAL here.
        val isMemoryCritical = level >= android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW

        if (flutterReady) {
            invokeFlutter2("onMemoryPressure", isMemoryCritical)
            android.util.Log.d(logTag, "Sent onMemoryPressure($isMemoryCritical) to Flutter")
        } else {
            android.util.Log.w(logTag, "Flutter engine not ready, cannot send onMemoryPressure event.")
        }

        if (isMemoryCritical) {
            android.util.Log.i(logTag, "Device is under memory pressure. Consider releasing resources.")
            
            // Ask Flutter to clear its image cache as well
            android.util.Log.w(logTag, "Clearing Flutter image cache due to memory pressure")
            invokeFlutter2("clearImageCache", "memory_pressure")
            
            // On critical pressure, lower VLC's network caching and suggest a garbage collection
            if (level >= android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
                android.util.Log.w(logTag, "Critical memory pressure - forcing VLC resource cleanup")
                try {
                    // The option is added only to the media currently set on the player, if there
                    // is one.
                    mediaPlayer.media?.addOption(":network-caching=1000") // Reduce network caching
                    System.gc() // Suggest garbage collection
                } catch (e: Exception) {
                    android.util.Log.e(logTag, "Error during VLC cleanup: ${e.message}")
                }
            }

            val isPlayerActive = mediaPlayer.isPlaying

            // Resources are released only when nothing is playing and the level is at least
            // RUNNING_CRITICAL. The release is posted 500 ms later on the main looper.
            if (!isPlayerActive && level >= android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
                android.util.Log.w(logTag, "Critical memory pressure and player not active. Releasing some VLC resources.")
                val activity: MainActivity = this
                Handler(Looper.getMainLooper()).postDelayed({
                    handleMemoryPressure(activity)
                }, 500) // 500ms delay
            }
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        android.util.Log.v(logTag, "LIFECYCLE: onUserLeaveHint() - Player isPlaying: ${mediaPlayer.isPlaying}")
        // PiP requires API 26 or later, allowPiP to be set, and active playback. Paused content
        // never enters PiP.
        if (allowPiP && mediaPlayer.isPlaying && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This is set before enterPiP() so the onStop that follows leaves the player running.
            isEnteringPiP = true
            // Immediately notify Flutter to prepare for PiP layout
            invokeFlutter2("onPrepareForPiP", null)
            enterPiP()
        } else {
            android.util.Log.v(logTag, "onUserLeaveHint: PiP not entered (allowPiP=$allowPiP, isPlaying=${mediaPlayer.isPlaying})")
        }
    }

    fun enterPiP() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                PipSupport.a()
                var builder = PipParamsFactory.a()
                    .setAspectRatio(Rational(16, 9))
                // Auto-enter exists only from API 31.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    builder.setAutoEnterEnabled(true)
                }
                val entered = enterPictureInPictureMode(builder.build())
                android.util.Log.v(logTag, "enterPiPMode(): requested, entered=$entered, isInPiP=${isInPictureInPictureMode}")
                // A rejected or failed request clears the flag, so a later onStop is not skipped
                // by mistake.
                if (!entered) {
                    android.util.Log.w(logTag, "enterPiPMode(): request rejected by system")
                    isEnteringPiP = false
                }
            } catch (e: Exception) {
                android.util.Log.e(logTag, "enterPiPMode(): failed to enter PiP: ${e.message}")
                isEnteringPiP = false
            }
        }
    }

    private data class RectI(val left: Int, val top: Int, val width: Int, val height: Int)

    data class MVTile(
        val layout: VLCVideoLayout,
        val player: MediaPlayer,
        var name: String,
        var url: String,
        val isOriginal: Boolean
    )
}
