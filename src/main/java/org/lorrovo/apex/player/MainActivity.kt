package org.lorrovo.apex.player

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.systemchannels.KeyEventChannel
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout
import com.google.gson.e_2
import support.KeyStore

class MainActivity : AppCompatActivity() {

    companion object

    // -------------------------------------------------------------------------
    // VLC + UI
    // -------------------------------------------------------------------------

    private lateinit var libVlc: LibVLC
    private lateinit var mediaPlayer: MediaPlayer
    private lateinit var videoLayout: VLCVideoLayout

    private var actualFlutterView: FlutterView? = null
    private lateinit var flutterEngine: FlutterEngine

    private var keyEventChannel: KeyEventChannel? = null

    private var channel: MethodChannel? = null

    private var multiViewContainer: FrameLayout? = null
    private var originalParent: ViewGroup? = null
    private var originalLayoutParams: ViewGroup.LayoutParams? = null

    // -------------------------------------------------------------------------
    // Logging & Threads
    // -------------------------------------------------------------------------

    private val logTag = "MainActivity"
    private val channelName = "apex_engine"

    private lateinit var vlcThread: HandlerThread
    /**
     * VLC calls are posted here so that they stay off the main thread.
     */
    private lateinit var vlcHandler: Handler
    private val mainHandler = Handler(Looper.getMainLooper())
    private var stallCheckHandler: Handler? = null
    private var stallCheckRunnable: Runnable? = null
    /**
     * -1 means no position has been sampled yet.
     */
    private var lastPosition: Long = -1L
    private var isReconnecting = false
    private var clientInitiated = false
    private var userPaused = false

    private var executor: ExecutorService? = null

    // -------------------------------------------------------------------------
    // Media + Playlist
    // -------------------------------------------------------------------------

    private var currentUrl: String = ""
    private var userAgent: String = ""
    private var trackList: List<Any> = ArrayList()
    private var audioTracks: List<Any> = ArrayList()
    private var activeIndex = 0
    /**
     * -1 means no index has been recorded.
     */
    private var originalIndex: Int = -1

    // -------------------------------------------------------------------------
    // Lifecycle & PiP
    // -------------------------------------------------------------------------

    private var isResumed = false
    private var enteringPip = false
    private var isActive = false
    private var pendingResume = false
    private var flutterReady = false
    private var resumeRunnable: Runnable? = null

    // -------------------------------------------------------------------------
    // Playback State
    // -------------------------------------------------------------------------

    private var eventHandler: PlaybackCallback? = null
    private var lastPauseTime = 0L
    /**
     * Events closer together than 500 ms are treated as one.
     */
    private val debounceMs = 500L
    private var isLive = true

    private var autoResume = false

    private var retryCount = 0

    private var pendingSeekMs: Long? = null
    private var reconnectCount = 0
    /**
     * Reconnect attempts are capped at 3.
     */
    private val maxReconnects = 3
    private var mediaPending = false
    private var needsRelayout = false
    private var showStartTime = false
    private var allowPiP = true

    // -------------------------------------------------------------------------
    // Resilience & Buffer Flow
    // -------------------------------------------------------------------------

    private var adaptiveHighest = true
    private var isPlayOnStart = true

    // -------------------------------------------------------------------------
    // Playback Confidence & Start
    // -------------------------------------------------------------------------

    private lateinit var sharedPref: SharedPreferences

    // Native lifecycle
    private var lastActivityTime = 0L
    private var lastFrameMs = 0L
    private var lastDecodedAudio = 0L
    private val bufferTimeoutMs = 15000L
    private var bufferStartMs = 0L
    private var lastBufferDurationMs = 0L
    private var lastBufferMs = 0L
    private var lastDisplayedPictures: Long = 0L
    private var lastReconnectTime = 0L
    private val stallCheckIntervalMs = 1000L

    // -------------------------------------------------------------------------
    // Apex Fallback System
    // -------------------------------------------------------------------------

    private val reconnectDelayMs = 2000L
    private val retryDelayMs = 5000L
    private val retryLimit = 5000
    private val maxRetries = 3
    private val textRenderer = "freetype"
    private var localProxy: LocalProxyDescriptor? = null
    private var originalUrl: String? = null
    /**
     * -1 means no position has been saved yet.
     */
    private var lastSavedPositionMs = -1L
    private var savedVolume: Int? = null
    private var pendingTrackId: Int? = null
    private var supportsTimeshift = false
    private var inTimeshiftMode = false
    private var initialSeekDone = false
    private var stallCount = 0
    private var isMuted = false
    private var playerFlags = 262
    private var networkCaching = 5000

    private var audioFocusRequest: AudioFocusRequest? = null
    private var flutterVersion = ""
    private var buildTime = ""

    private val eventSerializer = e_2()

    /**
     * Volatile because these fields are read and written from both the main thread and the VLC
     * thread.
     */
    @Volatile private var commandRunning = false
    @Volatile private var pendingCommand: String? = null
    private var lastCheckMs = 0L
    private var lastEventMs = 0L

    private val delayHandler = Handler(Looper.getMainLooper())
    private val delayMs = 4000L
    private val delayedTask = Runnable { }

    // -------------------------------------------------------------------------
    // Media Event Publishing
    // -------------------------------------------------------------------------

    private val mediaEvents = mutableListOf<Any?>()
    private val pendingEvents = mutableListOf<Any?>()

    // -------------------------------------------------------------------------
    // Media Key Handling (TV Remotes)
    // -------------------------------------------------------------------------

    private val mediaKeyCodes: Set<Int> = setOf(
        KeyEvent.KEYCODE_HOME,
        KeyEvent.KEYCODE_MENU,
        KeyEvent.KEYCODE_POWER,
        KeyEvent.KEYCODE_VOLUME_UP,
        KeyEvent.KEYCODE_VOLUME_DOWN,
        KeyEvent.KEYCODE_VOLUME_MUTE,
        KeyEvent.KEYCODE_SETTINGS,
        KeyEvent.KEYCODE_ASSIST,
        KeyEvent.KEYCODE_VOICE_ASSIST,
        KeyEvent.KEYCODE_GUIDE,
        KeyEvent.KEYCODE_INFO,
        KeyEvent.KEYCODE_CHANNEL_UP,
        KeyEvent.KEYCODE_CHANNEL_DOWN,
        KeyEvent.KEYCODE_PROG_RED,
        KeyEvent.KEYCODE_PROG_GREEN,
        KeyEvent.KEYCODE_PROG_YELLOW,
        KeyEvent.KEYCODE_PROG_BLUE,
        KeyEvent.KEYCODE_SEARCH,
        KeyEvent.KEYCODE_NOTIFICATION,
    )

    private val keyStore = KeyStore()

    // -------------------------------------------------------------------------
    // Logging Helper
    // -------------------------------------------------------------------------

    private fun saveLastAction(action: String) {
        // Any failure is swallowed so that recording the last action can never break the caller.
        try {
            // Can be called before sharedPref is assigned, so the write is skipped until then.
            if (::sharedPref.isInitialized) {
                sharedPref.edit().apply {
                    // The marker is set to true on every action. checkCrashMarker treats a true
                    // marker found at startup as a previous crash.
                    putBoolean("native_running_marker", true)
                    putString("native_last_action", action)
                    putLong("native_last_action_ts", System.currentTimeMillis())
                    apply()
                }
            }
        } catch (_: Throwable) {}
    }

    private fun reportError(tag: String, e: Exception) {
        Log.e(logTag, "$tag failed: ${e.message}", e)
        // Posted to the main thread because Flutter platform channels must be called from it.
        runOnUiThread {
            // Try to send error to Flutter
            try {
                invokeFlutter("onError", mapOf("error" to "$tag failed: ${e.message}"))
            } catch (flutterError: Exception) {
                Log.e(logTag, "Failed to report error to Flutter: ${flutterError.message}", flutterError)
            }
        }
    }

    // -------------------------------------------------------------------------
    // Audio Focus
    // -------------------------------------------------------------------------

    private val audioFocusListener = AudioManager.OnAudioFocusChangeListener { }

    private fun requestAudioFocus() {
        try {
            val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The request is built once and reused. abandonAudioFocus() clears it so that the
                // next request builds a fresh one.
                if (audioFocusRequest == null) {
                    audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                            .build())
                        .setOnAudioFocusChangeListener(audioFocusListener)
                        .build()
                }
                // Reports failure without calling the system only when no request object exists.
                audioFocusRequest?.let { audioManager.requestAudioFocus(it) } ?: AudioManager.AUDIOFOCUS_REQUEST_FAILED
            } else {
                // Before API 26 focus is requested through the stream-based call without a
                // listener, so focus changes are not delivered.
                @Suppress("DEPRECATION")
                audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
            }
            Log.d(logTag, "Audio focus requested for Android TV wakelock, result: $result")
        } catch (e: Exception) {
            Log.w(logTag, "Failed to request audio focus for Android TV: ${e.message}")
        }
    }

    private fun abandonAudioFocus() {
        try {
            val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val request = audioFocusRequest
                if (request != null) {
                    val abandoned = audioManager.abandonAudioFocusRequest(request)
                    // Cleared even if abandoning failed, so the next request always starts from a
                    // new builder.
                    audioFocusRequest = null
                    abandoned
                } else {
                    AudioManager.AUDIOFOCUS_REQUEST_FAILED
                }
            } else {
                @Suppress("DEPRECATION")
                audioManager.abandonAudioFocus(null)
            }
            Log.d(logTag, "Audio focus abandoned for Android TV, result: $result")
        } catch (e: Exception) {
            Log.w(logTag, "Failed to abandon audio focus for Android TV: ${e.message}")
        }
    }

    private fun getAllTracks(): List<Any> {
        val media = mediaPlayer.media
        // Tracks from the media take precedence. Only when that list is empty are the player's
        // subtitle and audio lists joined, with subtitles first.
        val mediaTracks = toIterable(if (media != null) callMethod(media, "getTracks") else null).toList()
        if (mediaTracks.isNotEmpty()) return mediaTracks
        return toIterable(callMethod(mediaPlayer, "getSpuTracks")).toList() +
            toIterable(callMethod(mediaPlayer, "getAudioTracks")).toList()
    }

    private fun checkCrashMarker() {
        try {
            if (!::sharedPref.isInitialized) return
            // Read before markNativeRunning() below so that the previous run's state is reported
            // before it is overwritten.
            val crashed = sharedPref.getBoolean("native_running_marker", false)
            if (crashed) {
                val lastAction = sharedPref.getString("native_last_action", "unknown") ?: "unknown"
                invokeFlutter("showToast", mapOf("message" to "Recovered from crash (last: $lastAction)", "short" to "false"))
                invokeFlutter("appEvent", mapOf("type" to "nativeCrashRecovered", "platform" to "android", "lastAction" to lastAction))
            }
            markNativeRunning()
            canHandlePlay("startup")
        } catch (e: Throwable) {
            Log.w(logTag, "Crash marker check failed: ${e.message}")
        }
    }

    // -------------------------------------------------------------------------
    // Reconnect Pipeline
    // -------------------------------------------------------------------------

    private fun reconnectStream() {
        // Each guard returns before isReconnecting is set, so a skipped call leaves no state
        // behind.
        if (currentUrl.isBlank()) {
            Log.w(logTag, "[StallDetector] No current URL to reconnect to.")
            return
        }
        if (isReconnecting) {
            Log.d(logTag, "[StallDetector] Already in the process of reconnecting.")
            return
        }
        if (userPaused) {
            Log.d(logTag, "[StallDetector] User has paused - skipping reconnection")
            return
        }
        // Set before any work so a second stall report cannot start a parallel reconnect. Nothing
        // in this method clears it again.
        isReconnecting = true
        // Read before stop() so the saved position belongs to the stream that stalled.
        val currentPosition = mediaPlayer.time
        val shouldRestorePosition: Boolean
        // Position is restored only for on-demand content or for live content being watched in
        // timeshift. Any other live stream rejoins at the live position.
        if (!isLive) {
            Log.d(logTag, "[StallDetector] VOD content detected - will restore position $currentPosition ms")
            shouldRestorePosition = true
        } else if (supportsTimeshift && inTimeshiftMode) {
            Log.d(logTag, "[StallDetector] Live stream with active timeshift detected - will restore position $currentPosition ms")
            shouldRestorePosition = true
        } else {
            shouldRestorePosition = false
            if (!supportsTimeshift) {
                Log.d(logTag, "[StallDetector] Regular live stream detected - will NOT restore position (reconnecting to live)")
            } else if (!inTimeshiftMode) {
                Log.d(logTag, "[StallDetector] Live stream with timeshift capability detected but not in timeshift mode - will NOT restore position (reconnecting to live)")
            } else {
                Log.d(logTag, "[StallDetector] Unknown stream configuration - defaulting to NOT restore position")
            }
        }
        Log.w(logTag, "[StallDetector] Reconnecting to $currentUrl (isLive: $isLive, supportsTimeshift: $supportsTimeshift, inTimeshiftMode: $inTimeshiftMode, shouldRestorePosition: $shouldRestorePosition)")
        invokeFlutter("showReconnecting", mapOf("message" to "Reconnecting..."))
        // Set before stop() so that the stop below is marked as triggered here rather than by the
        // user.
        clientInitiated = true
        mediaPlayer.stop()
        // The new media is prepared on the VLC thread, after the stop() call above has already run
        // on this thread.
        vlcHandler.post {
            setMediaUrl(currentUrl)
            initialSeekDone = false
            // A time of 0 or below means there is no usable position, so the stream starts from
            // the beginning or the live position.
            if (shouldRestorePosition && currentPosition > 0L) {
                pendingSeekMs = currentPosition
                Log.d(logTag, "[StallDetector] Will attempt to seek to $currentPosition ms after reconnect.")
            } else {
                Log.d(logTag, "[StallDetector] Not restoring position - reconnecting to live position.")
                pendingSeekMs = null
            }
            lastReconnectTime = System.currentTimeMillis()
        }
    }

    // -------------------------------------------------------------------------
    // Method Channel Playback Controls
    // -------------------------------------------------------------------------

    private fun handlePause(result: MethodChannel.Result) {
        // userPaused stops reconnectStream from restarting playback that the user paused.
        userPaused = true
        mediaPlayer.pause()
        onPlaybackPaused()
        result.success(true)
    }

    private fun handlePlay(result: MethodChannel.Result) {
        userPaused = false
        // The play attempt runs on the VLC thread, so the channel reply is posted back to the main
        // thread.
        vlcHandler.post {
            if (canHandlePlay("methodChannel.play")) {
                mediaPlayer.play()
                runOnUiThread { result.success(true) }
            } else {
                invokeFlutter("showToast", mapOf("message" to "Video not ready yet"))
                runOnUiThread { result.success(false) }
            }
        }
        // Runs right away on the calling thread, without waiting for the posted play attempt or
        // its result.
        onPlaybackResumed()
    }

    private fun handlePlayPause(result: MethodChannel.Result) {
        // Unlike handlePlay, both branches run on the calling thread and reply at once.
        if (mediaPlayer.isPlaying) {
            userPaused = true
            mediaPlayer.pause()
            onPlaybackPaused()
            result.success(true)
            return
        }
        userPaused = false
        if (canHandlePlay("methodChannel.playPause")) {
            mediaPlayer.play()
            onPlaybackResumed()
            result.success(true)
            return
        }
        invokeFlutter("showToast", mapOf("message" to "Video not ready yet"))
        result.success(false)
    }

    private fun handleMediaKey(event: KeyEvent) {
        // Only key-down acts, so one press toggles once instead of on both down and up.
        if (event.action != KeyEvent.ACTION_DOWN) return
        Log.d(logTag, "handleMediaKey: ${event.keyCode}")
        // Unlike the channel handlers, these keys do not change userPaused.
        when (event.keyCode) {
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                if (mediaPlayer.isPlaying) {
                    vlcHandler.post { mediaPlayer.pause() }
                } else {
                    vlcHandler.post {
                        if (canHandlePlay("mediaKey.playPause")) {
                            mediaPlayer.play()
                        }
                    }
                }
            }
            KeyEvent.KEYCODE_MEDIA_STOP -> vlcHandler.post { mediaPlayer.stop() }
            KeyEvent.KEYCODE_MEDIA_PLAY -> vlcHandler.post {
                if (canHandlePlay("mediaKey.play")) {
                    mediaPlayer.play()
                }
            }
            KeyEvent.KEYCODE_MEDIA_PAUSE -> vlcHandler.post { mediaPlayer.pause() }
        }
    }

    // -------------------------------------------------------------------------
    // Flutter View Visibility
    // -------------------------------------------------------------------------

    private fun applyFlutterViewAlpha(alpha: Double) {
        if (actualFlutterView != null) {
            // The channel delivers a Double, and View.alpha takes a Float.
            actualFlutterView!!.alpha = alpha.toFloat()
            return
        }
        Log.e(logTag, "actualFlutterView is null in setAlphaFlutterView")
    }

    private fun showFlutterViewNow() {
        if (actualFlutterView != null) {
            actualFlutterView!!.visibility = View.VISIBLE
            actualFlutterView!!.alpha = 1.0f
            // Focus moves to the Flutter view so that remote key events reach it.
            actualFlutterView!!.requestFocus()
            return
        }
        Log.e(logTag, "actualFlutterView is null in showFlutterView")
    }

    private fun hideFlutterViewNow() {
        if (actualFlutterView != null) {
            // INVISIBLE keeps the view's layout space, unlike GONE, so showing it again does not
            // trigger a relayout.
            actualFlutterView!!.visibility = View.INVISIBLE
            return
        }
        Log.e(logTag, "actualFlutterView is null in hideFlutterView")
    }

    // -------------------------------------------------------------------------
    // App Meta Data
    // -------------------------------------------------------------------------

    @Throws(PackageManager.NameNotFoundException::class)
    private fun getMetaDataString(activity: AppCompatActivity, s: String): String? {
        // Returns null when the manifest has no entry for this key.
        return getAppMetaData(activity).getString(s)
    }

    @Throws(PackageManager.NameNotFoundException::class)
    private fun getAppMetaData(activity: AppCompatActivity): Bundle {
        val metaData = activity.packageManager.
        getApplicationInfo(
        activity.packageName, PackageManager.GET_META_DATA).metaData
        return metaData
    }

    // -------------------------------------------------------------------------
    // Layout Sync
    // -------------------------------------------------------------------------

    private fun resizeVideoLayout() {
        // Returns without changes while the layout is detached.
        val parent = videoLayout.parent as? ViewGroup ?: return
        // These are the parent's current pixel sizes, which are 0 if the parent has not been laid
        // out yet.
        val w = parent.width
        val h = parent.height

        videoLayout.layoutParams = videoLayout.layoutParams.apply {
            width = w
            height = h
        }
        // Any earlier offset is reset so that the video lines up with the parent's origin.
        videoLayout.translationX = 0f
        videoLayout.translationY = 0f
        videoLayout.requestLayout()
    }

    private fun getLayoutHeight(v: View): Int {
        val layoutParams = v.layoutParams
        // Returns the layout parameter, not the measured size. It can be MATCH_PARENT (-1) or
        // WRAP_CONTENT (-2).
        return layoutParams.height
    }
    private fun getLayoutWidth(v: View): Int {
        val layoutParams = v.layoutParams
        return layoutParams.width
    }

    // -------------------------------------------------------------------------
    // VLC Multi-View
    // -------------------------------------------------------------------------

    private fun releasePlayer(entry: MultiViewEntry) {
        // Never touch the primary/original player; only clean up auxiliary players
        if (entry.isOriginal) {
            return
        }

        try {
            // Listeners are removed first so that no events fire into this class while the player
            // is torn down.
            entry.player.setEventListener(null)
        } catch (_: Exception) {}

        // Every step has its own try, so one failure does not skip the remaining cleanup.
        try {
            val media = entry.player.media
            if (media != null && !media.isReleased()) {
                try {
                    media.setEventListener(null)
                } catch (_: Exception) {}

                media.release()
                // The media is detached from the player after it is released, so the player keeps
                // no reference to freed media.
                entry.player.media = null
            }
        } catch (_: Exception) {}

        try {
            // Views are detached before stop() and release() so that the surfaces are not used
            // after the player is gone.
            entry.player.detachViews()
        } catch (_: Exception) {}

        try {
            entry.player.stop()
        } catch (_: Exception) {}

        try {
            entry.player.release()
        } catch (_: Exception) {}
    }

}
