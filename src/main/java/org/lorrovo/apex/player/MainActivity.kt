/*
 * Hosts a Flutter UI over a LibVLC video surface and answers a method channel from the Dart side
 * that controls playback, tracks, seeking, window layout, picture-in-picture and a multi-view grid
 * of up to four players. Channel calls arrive on a background task queue. VLC work is posted to
 * the single VlcOps handler thread, view work goes through runOnUiThread, and messages go back to
 * Flutter through invokeFlutter on the UI thread. Player events pass through onPlayerEvent into
 * handleMediaPlayerEvent, which drives the stall detector, the health monitor, the screen-on flag,
 * reconnects and the queued-setMedia gate. Shared preferences hold the current URL, the playback
 * position and a running marker that lets the next launch report an unclean exit, while onPause
 * saves playback state and onResume uses it to resume.
 */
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
import com.google.gson.Gson
import kotlin.math.abs
import android.net.Uri
import android.os.Debug
import java.util.concurrent.CopyOnWriteArrayList
import org.videolan.libvlc.Media
import org.videolan.libvlc.interfaces.IMedia
import java.security.MessageDigest
import android.app.UiModeManager
import android.content.Intent
import android.view.WindowManager
import android.widget.Toast
import androidx.core.content.edit
import io.flutter.plugin.common.MethodCall
import app.dbkey.DatabaseKeyStore
import app.dbkey.SharedUtilities
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import io.flutter.FlutterInjector
import java.io.File
import java.util.Locale
import android.content.res.Configuration
import android.util.Rational
import android.view.WindowInsets
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.dbkey.PipParamsFactory
import app.dbkey.VodThumbnailPlugin
import io.flutter.embedding.android.FlutterFragment
import io.flutter.embedding.android.TransparencyMode
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.StandardMethodCodec
import java.util.concurrent.Executors

// Hosts the Flutter UI and drives LibVLC playback, including multi-view streams and picture-in-picture.
class MainActivity : AppCompatActivity() {
    // -------------------------------------------------------------------------
    // VLC + UI
    // -------------------------------------------------------------------------

    private lateinit var libVlc: LibVLC
    /**
     * Primary player. promoteActiveAndExit can swap it for a multi-view tile's player, and then
     * rebinds onPlayerEvent, the health monitor and videoLayout to that player, so code should
     * read this field each time rather than keep a reference.
     */
    private lateinit var mediaPlayer: MediaPlayer
    /**
     * Primary video surface, found in onCreate by R.id.video_layout_cont. In multi-view it serves
     * as slot 0. It stays in its own parent and is positioned by size and translation rather than
     * by moving it into the container.
     */
    private lateinit var videoLayout: VLCVideoLayout

    /**
     * Taken from FlutterEngineCache under backgroundEngineId, or created, started at its default
     * entrypoint and cached in onCreate. The FlutterFragment then attaches to that same cached
     * engine.
     */
    private lateinit var flutterEngine: FlutterEngine

    /**
     * Created lazily by attachMultiView and set back to null when multi-view ends. Layout helpers
     * return early while it is null.
     */
    private var multiViewContainer: FrameLayout? = null
    /**
     * Recorded by enableMultiView so that promoteActiveAndExit can put videoLayout back at the
     * same parent, index and size. All three fields are reset when it finishes.
     */
    private var originalParent: ViewGroup? = null
    private var originalLayoutParams: ViewGroup.LayoutParams? = null

    // -------------------------------------------------------------------------
    // Logging & Threads
    // -------------------------------------------------------------------------

    // Log tag for debugging
    private val logTag = "MainActivity"
    private val channelName = "apex_engine"

    /**
     * Started in onCreate under the name VlcOps. Its looper backs vlcHandler, and through that
     * stallCheckHandler and the health monitor.
     */
    private lateinit var vlcThread: HandlerThread
    /**
     * VLC calls are posted here so that they stay off the main thread.
     * Blocks posted to this handler run one at a time in posting order, so a queued setMediaUrl, seek
     * or stop executes in the order the calls arrived.
     */
    private lateinit var vlcHandler: Handler
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Non-null while a stall timer exists. startStallCheck creates a timer only when this is null,
     * and stopStallCheck removes the callback and clears the field.
     */
    private var stallCheckRunnable: Runnable? = null
    /**
     * Set to -1 here and not otherwise read or changed in this class.
     */
    private var lastPosition: Long = -1L
    /**
     * Prevents overlapping reconnects. reconnectStream sets it. It is cleared at the end of the
     * posted setMediaUrl block, or earlier by the first time or position update that onPlayerEvent
     * sees. While it is set, each stall tick only reschedules itself.
     */
    private var isReconnecting = false
    /**
     * Marks the next stop or error as caused by this code, so the Stopped and EncounteredError
     * handlers do not reconnect. setMedia, stop, reconnectStream, releaseMediaResources,
     * handleTooSlowPlayback and a finishing onStop set it. Playing, and the end of the Stopped,
     * EndReached and error handling, clear it.
     */
    private var clientInitiated = false

    // -------------------------------------------------------------------------
    // Media + Playlist
    // -------------------------------------------------------------------------

    private var userAgent: String = ""
    /**
     * Position in multiViewEntries of the tile that is audible and, in single-view mode, shown
     * full size. setActiveIndex, removeActive, swapSlots and promoteActiveAndExit keep it within
     * the list.
     */
    private var activeIndex = 0
    /**
     * Child index of videoLayout within originalParent, used to reinsert it at the same place. It
     * is -1 outside multi-view.
     */
    private var originalIndex: Int = -1

    // -------------------------------------------------------------------------
    // Lifecycle & PiP
    // -------------------------------------------------------------------------

    private var isResumed = false
    /**
     * Gate for sending key events to Flutter through keyEventChannel.
     * enableKeyForwardingTemporarily turns it on, for 5000 ms when called from onResume, and a
     * delayed runnable turns it off again. restoreFlutterInput sends its pulse without checking
     * it.
     */
    private var keyForwardingEnabled = false
    /**
     * Set by reconnectStream. The next Playing event or parsed-media event calls reapplyTracks,
     * which restores the stored audio and subtitle track ids and clears this flag.
     */
    private var pendingResume = false
    /**
     * Set once the channel exists in onCreate, and again on each resume. onPostCreate and
     * onTrimMemory send their messages to Flutter only while it is set.
     */
    private var flutterReady = false
    private var resumeRunnable: Runnable? = null

    // -------------------------------------------------------------------------
    // Playback State
    // -------------------------------------------------------------------------

    private var isInBackground = false

    private var retryCount = 0

    /**
     * Position in milliseconds to seek to once new media is ready. setMediaUrl applies a positive
     * value before play. Otherwise handlePendingSeek, onMediaParsedEvent or verifySeekPosition
     * applies it, and each of those sets initialSeekDone and clears this field.
     */
    private var pendingSeekMs: Long? = null
    private var reconnectCount = 0
    /**
     * Serves as the restart budget in checkForWedge. Restarts older than one minute are pruned
     * first, so a fourth stats-based restart within a rolling minute stops stall detection
     * instead.
     */
    private val maxReconnects = 3
    private var needsRelayout = false
    private var showStartTime = false

    // -------------------------------------------------------------------------
    // Resilience & Buffer Flow
    // -------------------------------------------------------------------------

    private var isPlayOnStart = true

    // -------------------------------------------------------------------------
    // Playback Confidence & Start
    // -------------------------------------------------------------------------

    private lateinit var sharedPref: SharedPreferences

    // Native lifecycle
    private var lastFrameMs = 0L
    /**
     * Audio decode count at the previous wedge check. checkForWedge compares the current stats
     * against this value and then stores the new count here.
     */
    private var lastDecodedAudio = 0L
    /**
     * The stall loop reconnects when no time or position update has arrived for more than 15000
     * ms.
     */
    private val bufferTimeoutMs = 15000L
    private var bufferStartMs = 0L
    private var lastBufferDurationMs = 0L
    /**
     * Time of the last stop issued by setMediaUrl, used for its 200 ms stop debounce.
     */
    private var lastStopMs = 0L
    /**
     * Displayed-picture count at the previous wedge check. checkForWedge overwrites it on every
     * tick.
     */
    private var lastDisplayedPictures: Long = 0L
    /**
     * Written in reconnectStream's posted block, which also seeds lastTimeUpdateMs from it. That
     * restarts the stall timeout from the moment of the reconnect.
     */
    private var lastReconnectTime = 0L
    /**
     * Gap between stall ticks after the first one, which instead waits stallCheckInitialDelayMs.
     */
    private val stallCheckIntervalMs = 1000L

    // -------------------------------------------------------------------------
    // Apex Fallback System
    // -------------------------------------------------------------------------

    private val reconnectDelayMs = 2000L
    private val retryDelayMs = 5000L
    private val maxRetries = 3
    /**
     * Holds the descriptor built by setMedia when its localProxy argument parses. A failed parse
     * leaves the previous value in place.
     */
    private var localProxy: LocalProxyDescriptor? = null
    /**
     * Written by setMedia from the originalUrl argument, else from the proxy descriptor's original
     * URL, else from the URL being played. setMedia persists it as currentUrl.
     */
    private var originalUrl: String? = null
    /**
     * Last position saved by getPosition. getPosition does not save the same value twice in a row.
     */
    private var lastSavedPositionMs = -1L
    /**
     * Subtitle track id chosen through setSpu. reapplyTracks sets it on the player again after a
     * reconnect.
     */
    private var storedSpuTrackId: Int? = null
    private var pendingTrackId: Int? = null
    /**
     * Stream hint from setMedia, defaulting to false. reconnectStream restores the old position on
     * a live stream only when this and inTimeshiftMode are both true.
     */
    private var supportsTimeshift = false
    /**
     * Written by setMedia and updateTimeshiftState. Together with supportsTimeshift it decides
     * whether a live reconnect seeks back or rejoins live.
     */
    private var inTimeshiftMode = false
    /**
     * False while a seek in pendingSeekMs still waits to be applied. Each seek path sets it to
     * true once it applies the seek, and setMedia, reconnectStream and seekToInitialPosition reset
     * it to false.
     */
    private var initialSeekDone = false
    private var stallCount = 0
    /**
     * In multi-view, true means only the active tile is shown, at full container size. The other
     * tiles shrink to 1x1 at -2,-2 and become invisible. enterFullscreen and exitFullscreen toggle
     * it.
     */
    private var singleViewMode = false
    private var playerFlags = 262
    private var networkCaching = 5000

    /**
     * Built lazily on API 26+ and reused, so that abandonAudioFocus releases the same request it
     * was granted for. It is cleared after each abandon.
     */
    private var audioFocusRequest: AudioFocusRequest? = null
    /**
     * Read from manifest meta-data in onCreate, empty if absent. The getFlutterVersion channel
     * call sends it back to Flutter.
     */
    private var flutterVersion = ""
    /**
     * Read from manifest meta-data in onCreate, empty if absent. The getBuildTime channel call
     * sends it back to Flutter.
     */
    private var buildTime = ""

    @Volatile private var commandRunning = false
    /**
     * Most recent URL that arrived while a media switch was in flight. A newer URL overwrites an
     * older one, so only the last one is kept, and processPendingMedia takes it and posts it to
     * setMediaUrl.
     */
    @Volatile
    private var pendingCommand: String? = null
    private var lastEventMs = 0L

    private val delayHandler = Handler(Looper.getMainLooper())
    private val delayMs = 4000L
    private val delayedTask = Runnable { }

    // -------------------------------------------------------------------------
    // Media Event Publishing
    // -------------------------------------------------------------------------

    private val pendingEvents = mutableListOf<Any?>()

    // -------------------------------------------------------------------------
    // Media Key Handling (TV Remotes)
    // -------------------------------------------------------------------------

    private val systemKeyCodes: Set<Int> = setOf(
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

    // -------------------------------------------------------------------------
    // Logging Helper
    // -------------------------------------------------------------------------

    private fun saveLastAction(action: String) {
        // Records the channel method name and a timestamp so that checkCrashMarker can name the
        // last action after an unclean exit. The running marker is set in the same write. Every
        // Throwable is swallowed, so saving this state cannot break the call it records.
        try {
            if (::sharedPref.isInitialized) {
                sharedPref.edit().apply {
                    putBoolean("native_running_marker", true)
                    putString("native_last_action", action)
                    putLong("native_last_action_ts", System.currentTimeMillis())
                    apply()
                }
            }
        } catch (_: Throwable) {}
    }

    /**
     * Logs the exception and sends Flutter an onError map of the form "tag failed: message". The
     * posted block catches channel errors, so reporting does not throw back into the caller.
     */
    private fun reportError(tag: String, e: Exception) {
        Log.e(logTag, "$tag failed: ${e.message}", e)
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

    /**
     * Asks for permanent media audio focus. enableWakelock calls it on TV devices. On API 26+ one
     * AudioFocusRequest is built and kept so that the later abandon refers to it. Older versions
     * use the stream-based call with a null listener. Failures are logged and otherwise ignored.
     */
    private fun requestAudioFocus() {
        try {
            val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (audioFocusRequest == null) {
                    audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                            .build())
                        .setOnAudioFocusChangeListener(audioFocusListener)
                        .build()
                }
                audioFocusRequest?.let { audioManager.requestAudioFocus(it) } ?: AudioManager.AUDIOFOCUS_REQUEST_FAILED
            } else {
                @Suppress("DEPRECATION")
                audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
            }
            Log.d(logTag, "Audio focus requested for Android TV wakelock, result: $result")
        } catch (e: Exception) {
            Log.w(logTag, "Failed to request audio focus for Android TV: ${e.message}")
        }
    }

    /**
     * On API 26+ it releases the stored request and clears it, so the next requestAudioFocus
     * builds a new one. With no stored request it skips the system call and just logs
     * AUDIOFOCUS_REQUEST_FAILED. Older versions abandon with a null listener.
     */
    private fun abandonAudioFocus() {
        try {
            val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val request = audioFocusRequest
                if (request != null) {
                    val abandoned = audioManager.abandonAudioFocusRequest(request)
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

    /**
     * Collects track objects by reflection, so this class does not depend on a fixed LibVLC track
     * API. It tries the media's getTracks first. If that yields nothing, it returns the player's
     * subtitle tracks followed by its audio tracks. Null entries are dropped, and with no media
     * and no tracks the list is empty.
     */
    private fun getAllTracks(): List<Any> {
        val media = mediaPlayer.media
        val mediaTracks = toIterable(if (media != null) invokeGetter(media, "getTracks") else null).filterNotNull()
        if (mediaTracks.isNotEmpty()) return mediaTracks
        return toIterable(invokeGetter(mediaPlayer, "getSpuTracks")).filterNotNull() +
            toIterable(invokeGetter(mediaPlayer, "getAudioTracks")).filterNotNull()
    }

    /**
     * Called once in onCreate after the channel exists. If native_running_marker is still true
     * from the previous process (onStop and a finishing onDestroy clear it), Flutter gets a toast
     * and a nativeCrashRecovered event naming the last recorded action. The marker is then set
     * again for this run, and canHandlePlay records "startup" as the last action.
     */
    private fun checkCrashMarker() {
        try {
            if (!::sharedPref.isInitialized) return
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
        // Closes and reopens currentUrl. The stall loop, checkForWedge, and the Stopped and
        // EncounteredError handlers call it. It returns early when there is no URL, when a
        // reconnect is already running, or when the user paused.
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
        // Set before any work so a second stall report cannot start a parallel reconnect. Cleared
        // once the new media is set below, or by the first time update after it.
        isReconnecting = true
        // Makes the next Playing or parsed event reapply the stored audio and subtitle tracks on
        // the new media.
        pendingResume = true
        // Read before stop() below, so it holds where playback was when the stall was detected.
        val currentPosition = mediaPlayer.time
        val shouldRestorePosition: Boolean
        // Decides whether to return to the old time. VOD, and live in timeshift mode, restore the
        // position, while plain live rejoins at the current live point.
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
        // Lets Flutter show its reconnect message while the old media is torn down.
        invokeFlutter("showReconnecting", mapOf("message" to "Reconnecting..."))
        // Marks the coming Stopped event as caused here, so that handler does not start a second
        // reconnect.
        clientInitiated = true
        // stop() runs on the calling thread. The new media is set later on vlcHandler, after any
        // VLC work already queued there.
        mediaPlayer.stop()
        vlcHandler.post {
            setMediaUrl(currentUrl)
            // These run after setMediaUrl has returned. The restore position set below is
            // therefore applied by handlePendingSeek on the next Opening, Buffering or Playing
            // event, or by onMediaParsedEvent, not by setMediaUrl's step that seeks before play.
            initialSeekDone = false
            // A position of 0 or less is not restored. For example, a VOD stalled at 120000 ms
            // gets pendingSeekMs 120000, while one stalled at 0 starts from the beginning.
            if (shouldRestorePosition && currentPosition > 0L) {
                pendingSeekMs = currentPosition
                Log.d(logTag, "[StallDetector] Will attempt to seek to $currentPosition ms after reconnect.")
            } else {
                Log.d(logTag, "[StallDetector] Not restoring position - reconnecting to live position.")
                pendingSeekMs = null
            }
            lastReconnectTime = System.currentTimeMillis()
            // A stream that still sends no time update is reconnected again after the full
            // timeout, counted from this reconnect.
            lastTimeUpdateMs = lastReconnectTime
            // Cleared here as well as by the first time update. A stream that never sends an
            // update can therefore be reconnected by a later stall timeout.
            isReconnecting = false
        }
    }

    // -------------------------------------------------------------------------
    // Method Channel Playback Controls
    // -------------------------------------------------------------------------

    private fun handlePause(result: MethodChannel.Result) {
        // Runs on the UI thread through runOnUiThread from the channel. userPaused stops the stall
        // loop and blocks reconnects, the health monitor stops, and the reply is true whether or
        // not the player was playing.
        userPaused = true
        mediaPlayer.pause()
        onPlaybackPaused()
        result.success(true)
    }

    /**
     * Clears userPaused, then plays on the VLC thread only if media is set. The reply is sent from
     * the UI thread once that check has run, and a refusal also shows a toast.
     */
    private fun handlePlay(result: MethodChannel.Result) {
        userPaused = false
        vlcHandler.post {
            if (canHandlePlay("methodChannel.play")) {
                mediaPlayer.play()
                runOnUiThread { result.success(true) }
            } else {
                invokeFlutter("showToast", mapOf("message" to "Video not ready yet"))
                runOnUiThread { result.success(false) }
            }
        }
        // Runs right after the post, before the posted play, so the health monitor restarts even
        // when play is then refused.
        onPlaybackResumed()
    }

    /**
     * Toggles based on isPlaying at call time, running on the UI thread. The pause branch replies
     * true. The resume branch replies true only when canHandlePlay finds media; otherwise it shows
     * a toast and replies false.
     */
    private fun handlePlayPause(result: MethodChannel.Result) {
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

    /**
     * Stops the health monitor's polling while paused.
     */
    private fun onPlaybackPaused() {
        healthMonitor?.stop()
    }

    /**
     * start() zeroes the monitor's counters and bad streak before posting its first poll.
     */
    private fun onPlaybackResumed() {
        healthMonitor?.start()
    }

    /**
     * Called from onKeyDown for media keys. Only key-down events act, so the matching key-up does
     * not trigger a second action. Player calls are posted to vlcHandler, and play goes through
     * canHandlePlay, so a key pressed with no media set has no effect. NEXT, PREVIOUS, REWIND and
     * FAST_FORWARD are consumed without an action.
     */
    private fun handleMediaKey(event: KeyEvent) {
        if (event.action != KeyEvent.ACTION_DOWN) return
        Log.d(logTag, "handleMediaKey: ${event.keyCode}")
        when (event.keyCode) {
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                // isPlaying is read on the calling thread. The pause or play it chooses runs later
                // on the VLC thread.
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
        // flutterView is captured in onCreate or by the fragment lifecycle callback. Before that,
        // this call only logs an error.
        if (flutterView != null) {
            flutterView!!.alpha = alpha.toFloat()
            return
        }
        Log.e(logTag, "actualFlutterView is null in setAlphaFlutterView")
    }

    /**
     * Makes the Flutter overlay visible and fully opaque and gives it focus, so remote keys reach
     * it again.
     */
    private fun showFlutterViewNow() {
        if (flutterView != null) {
            flutterView!!.visibility = View.VISIBLE
            flutterView!!.alpha = 1.0f
            flutterView!!.requestFocus()
            return
        }
        Log.e(logTag, "actualFlutterView is null in showFlutterView")
    }

    /**
     * INVISIBLE keeps the overlay's layout space and only stops drawing it, unlike GONE.
     */
    private fun hideFlutterViewNow() {
        if (flutterView != null) {
            flutterView!!.visibility = View.INVISIBLE
            return
        }
        Log.e(logTag, "actualFlutterView is null in hideFlutterView")
    }

    // -------------------------------------------------------------------------
    // App Meta Data
    // -------------------------------------------------------------------------

    @Throws(PackageManager.NameNotFoundException::class)
    private fun getMetaDataString(activity: AppCompatActivity, key: String): String? {
        // Returns a string from the application's manifest meta-data. The result is null when
        // there is no meta-data bundle or no such key.
        return getAppMetaData(activity)?.getString(key)
    }

    /**
     * Loads the application info with GET_META_DATA so that its metaData bundle is filled in.
     * metaData is null when the manifest declares none.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    private fun getAppMetaData(activity: AppCompatActivity): Bundle? {
        val metaData = activity.packageManager.
        getApplicationInfo(
        activity.packageName, PackageManager.GET_META_DATA).metaData
        return metaData
    }

    // -------------------------------------------------------------------------
    // Layout Sync
    // -------------------------------------------------------------------------

    private fun resizeVideoLayout() {
        // Sizes videoLayout to its parent's current pixel size and clears the translation that
        // layoutPrimaryVideo may have set. disableMultiView uses it. If the parent has not been
        // laid out yet, width and height are 0.
        val parent = videoLayout.parent as? ViewGroup ?: return
        val w = parent.width
        val h = parent.height

        videoLayout.layoutParams = videoLayout.layoutParams.apply {
            width = w
            height = h
        }
        videoLayout.translationX = 0f
        videoLayout.translationY = 0f
        videoLayout.requestLayout()
    }

    /**
     * Returns the declared layout height, which can be a pixel value or the MATCH_PARENT (-1) or
     * WRAP_CONTENT (-2) constant. onCreate stores it as screenHeight for resizeVLCFull.
     */
    private fun getLayoutHeight(v: View): Int {
        val layoutParams = v.layoutParams
        return layoutParams.height
    }
    /**
     * Same as getLayoutHeight for the width. onCreate stores it as screenWidth.
     */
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

        // Each step has its own try, so one failing call does not skip the rest. The order is:
        // drop the player listener so no events reach a half-released player, release the media,
        // detach surfaces, stop, then release the player.
        try {
            entry.player.setEventListener(null)
        } catch (_: Exception) {}

        try {
            val media = entry.player.media
            if (media != null && !media.isReleased()) {
                try {
                    media.setEventListener(null)
                } catch (_: Exception) {}

                media.release()
                entry.player.media = null
            }
        } catch (_: Exception) {}

        try {
            entry.player.detachViews()
        } catch (_: Exception) {}

        try {
            entry.player.stop()
        } catch (_: Exception) {}

        try {
            entry.player.release()
        } catch (_: Exception) {}
    }

    /**
     * Created in onCreate on stallCheckHandler, and recreated in promoteActiveAndExit for the
     * promoted player. It stays null if creating the player failed, so every use goes through a
     * safe call.
     */
    private var healthMonitor: PlaybackHealthMonitor? = null
    /**
     * Time of the last stall log line, used to throttle those lines to one per stallThresholdMs.
     */
    private var lastStallLogMs: Long = -1L
    private var stallStartTime: Long = 0L
    /**
     * Uses a background task queue, so handleMethodCall runs off the UI thread.
     */
    private lateinit var channel: MethodChannel
    /**
     * Recreated in onResume, onRestart and after leaving PiP. Key sends and restoreFlutterInput
     * use whichever instance is current.
     */
    private lateinit var keyEventChannel: KeyEventChannel
    private lateinit var cachedTracks: List<Any?>
    private lateinit var cachedSpuTracks: List<Any?>
    /**
     * The Stopped and EncounteredError handlers reconnect automatically only while this is true.
     * While it is false, a Stopped event just hides the buffering indicator.
     */
    private var shouldReconnectPauseCase = false
    /**
     * Minimum gap between stall log lines, unless the elapsed time has moved by reconnectDelayMs
     * since the last one was logged.
     */
    private val stallThresholdMs = 8000L

    /**
     * Each outbound call is posted to the UI thread, since MethodChannel.invokeMethod must run on
     * the platform thread. Calls keep their posting order. Failures, including a channel not yet
     * initialised, are logged rather than thrown.
     */
    private fun invokeFlutter(method: String, data: Any?) {
        runOnUiThread {
            try {
                channel.invokeMethod(method, data)
            } catch (e: Exception) {
                Log.e(logTag, "invokeFlutter($method) error: ${e.message}", e)
            }
        }
    }

    /**
     * Maps each VLC player event to Flutter messages and to native side effects: the stall check,
     * the health monitor, the screen-on flag, reconnects and the media-switch gate. Playing,
     * Stopped, EndReached and EncounteredError all end with processPendingMedia, which releases
     * the gate and starts any setMedia queued during the switch.
     */
    private fun handleMediaPlayerEvent(event: MediaPlayer.Event) {
        when (event.type) {
            MediaPlayer.Event.MediaChanged -> {
                Log.d(logTag, "MediaPlayer event: MediaChanged")
                invokeFlutter("onMediaChanged", null)
            }
            MediaPlayer.Event.Opening -> {
                Log.d(logTag, "MediaPlayer event: Opening")
                invokeFlutter("mediaPlayerStateChanged", "Opening")
            }
            MediaPlayer.Event.Buffering -> {
                invokeFlutter("mediaPlayerStateChanged", "Buffering")
                // event.buffering is the buffer fill level reported by LibVLC, sent to Flutter
                // unchanged.
                invokeFlutter("onBuffering", mapOf("level" to event.buffering))
                // Start stall check when buffering begins too
                startStallCheck()
            }
            // Playing ends a switch: clientInitiated is reset so a later unexpected stop can
            // reconnect, and processPendingMedia releases the setMedia gate.
            MediaPlayer.Event.Playing -> {
                Log.d(logTag, "MediaPlayer event: Playing")
                invokeFlutter("mediaPlayerStateChanged", "Playing")
                // Resume stall tracking
                startStallCheck()
                // Start the health monitor
                healthMonitor?.start()
                // Reset here so that a stop after playback has started counts as unexpected unless
                // some caller marks it again.
                clientInitiated = false
                // Enable wakelock when playback starts
                if (!wakelockEnabled) {
                    Log.d(logTag, "MediaPlayer Playing event: Enabling wakelock for active playback")
                    enableWakelock()
                } else {
                    Log.d(logTag, "MediaPlayer Playing event: Wakelock already enabled")
                }
                sendTracksInfo()
                // Execute pending resume
                if (pendingResume) reapplyTracks()
                // A URL queued during this switch starts now, on the VLC thread.
                processPendingMedia()
            }
            MediaPlayer.Event.Paused -> {
                Log.d(logTag, "MediaPlayer event: Paused")
                invokeFlutter("mediaPlayerStateChanged", "Paused")
                stopStallCheck() // Stop checking when paused
                // Stop the health monitor when paused
                healthMonitor?.stop()
                // Disable wakelock when playback pauses
                if (wakelockEnabled) {
                    Log.d(logTag, "MediaPlayer Paused event: Disabling wakelock")
                    disableWakelock()
                }
            }
            MediaPlayer.Event.Stopped -> {
                Log.d(logTag, "MediaPlayer event: Stopped")
                invokeFlutter("mediaPlayerStateChanged", "Stopped")
                stopStallCheck()
                // Stop the health monitor
                healthMonitor?.stop()
                // Disable wakelock when playback stops
                if (wakelockEnabled) {
                    Log.d(logTag, "MediaPlayer Stopped event: Disabling wakelock")
                    disableWakelock()
                }
                // Reconnect unless the stop was client initiated
                if (!clientInitiated && shouldReconnectPauseCase && !isReconnecting) {
                    Log.w(logTag, "[Android] Stopped state detected and not client initiated. Attempting reconnect.")
                    // A blank URL gives nothing to reopen, so buffering is hidden instead and the
                    // flag is reset.
                    if (!currentUrl.isBlank()) {
                        reconnectStream()
                    } else {
                        Log.w(logTag, "[Android] Current URL is blank, not attempting reconnect from stopped state.")
                        invokeFlutter("hideBuffering", mapOf("reason" to "stopped_no_url"))
                        clientInitiated = false // Reset for next time
                    }
                } else {
                     if (clientInitiated || !shouldReconnectPauseCase) { // Hide buffering if client initiated or reconnecting is disabled
                        invokeFlutter("hideBuffering", mapOf("reason" to "stopped_state"))
                    }
                    clientInitiated = false // Reset after handling a user-initiated stop
                }
                // Releases the switch gate even when the stop came from a new setMedia, so a
                // queued URL can run.
                processPendingMedia()
            }
            MediaPlayer.Event.EndReached -> {
                Log.d(logTag, "MediaPlayer event: EndReached")
                invokeFlutter("onEndReached", null)
                stopStallCheck()
                // Stop the health monitor on end
                healthMonitor?.stop()
                clientInitiated = false // Reset after handling
                processPendingMedia()
            }
            // The event is serialised with Gson and searched as text. The first matching pattern,
            // in the listed order, picks the message. For example, text containing both "404" and
            // "timeout" is reported as HTTP 404.
            MediaPlayer.Event.EncounteredError -> {
                Log.d(logTag, "MediaPlayer event: EncounteredError")
                val data = mutableMapOf<String, Any>()
                var isClientError = false // Track if this is a 4xx client error
                try {
                    // The JSON text of the event is also sent to Flutter as details.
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
                    // Only the first "HTTP/1.1 NNN" match is used. For example, text holding
                    // "HTTP/1.1 403 Forbidden" gives httpCode "403".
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
                // Stop the health monitor on error
                healthMonitor?.stop()
                // Check if this is a 4xx client error
                val httpCode = data["httpCode"] as? String
                if (httpCode != null) {
                    // Examples: 404 is a client error and no reconnect follows, while 408, 429 and
                    // any 5xx still allow one. A code that doesn't parse becomes 0 and is treated
                    // as retryable.
                    val code = httpCode.toIntOrNull() ?: 0
                    isClientError = code in 400..499 && code != 408 && code != 429 // 408 = timeout, 429 = rate limit (retryable)

                    if (isClientError) {
                        Log.d(logTag, "[Android] HTTP $code error - not attempting reconnect (likely permanent)")
                    }
                }
                // Only reconnect if not a client error (4xx = permanent failure, don't retry)
                if (!clientInitiated && shouldReconnectPauseCase && !isReconnecting && !isClientError) {
                    Log.w(logTag, "[Android] EncounteredError and not client initiated. Attempting reconnect.")
                    reconnectStream()
                } else {
                    clientInitiated = false // Reset
                }
                processPendingMedia()
            }
            // Time and position updates are already handled in onPlayerEvent before this call, so
            // nothing more is needed here.
            MediaPlayer.Event.TimeChanged, MediaPlayer.Event.PositionChanged, MediaPlayer.Event.SeekableChanged,
            MediaPlayer.Event.PausableChanged, MediaPlayer.Event.LengthChanged -> {
            }
            // Video-output and elementary-stream events are only logged verbosely, with their
            // serialised form.
            MediaPlayer.Event.Vout -> {
                Log.v(
                    "mediaPlayerEvent",
                    "Vout  ${eventSerializer.toJson(event)}",
                )
            }
            MediaPlayer.Event.ESAdded -> {
                Log.v(
                    "mediaPlayerEvent",
                    "ESAdded  ${eventSerializer.toJson(event)}",
                )
            }
            MediaPlayer.Event.ESDeleted -> {
                Log.v(
                    "mediaPlayerEvent",
                    "ESDeleted  ${eventSerializer.toJson(event)}",
                )
            }
            MediaPlayer.Event.ESSelected -> {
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

    /**
     * Builds the track list sent to Flutter as a JSON string under tracksInfo. Tracks with no
     * readable id (-1) are dropped. If none is a video track, the player's current video track is
     * added from its videoTrack getter. For example, a getter result of 0 adds {id 0, "Video Track
     * 0", video}. On any error Flutter receives "[]".
     */
    private fun sendTracksInfo() {
        try {
            val tracksList = getAllTracks().map { parseTrack(it) }.filter { (it["id"] as? Int ?: -1) != -1 }.toMutableList()

            val hasVideo = tracksList.any { it["type"] == "video" }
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

            // Sent as a JSON string rather than a list, so the Dart side decodes it itself.
            val tracksJson = eventSerializer.toJson(tracksList)
            Log.d(logTag, "Sending tracks info to Flutter: $tracksJson")
            invokeFlutter("tracksInfo", tracksJson)
        } catch (e: Exception) {
            Log.e(logTag, "Error in sendTracksInfo: ${e.message}")
            e.printStackTrace()
            // Send empty tracks info
            invokeFlutter("tracksInfo", "[]")
        }
    }

    /**
     * Same source as sendTracksInfo, but keeps only text-type tracks (type 2 in parseTrack) with a
     * valid id, serialised as JSON under spuTracks.
     */
    private fun sendSpuTracks() {
        val spuTracks = getAllTracks().map { parseTrack(it) }.filter { it["type"] == "text" && (it["id"] as? Int ?: -1) != -1 }
        invokeFlutter("spuTracks", eventSerializer.toJson(spuTracks))
    }

    // Sends a key pulse through the key event channel so that Flutter handles input again
    private fun restoreFlutterInput(reason: String) {
        // Sends a synthetic DPAD_LEFT key-down directly through keyEventChannel, without checking
        // keyForwardingEnabled. The reply callback only logs whether Flutter handled it. It runs 1
        // s after onResume and onRestart, and after critical memory pressure when nothing is
        // playing.
        try {
            Log.e(logTag, " RESTORATION: Sending key pulse to restore Flutter input after: $reason ")
            if (!::keyEventChannel.isInitialized) {
                Log.e(logTag, " RESTORATION: Skipping key pulse (channel not initialized)")
                return
            }
            if (!keyForwardingEnabled) {
                Log.w(logTag, " RESTORATION: Channel disabled for normal keys; sending pulse anyway")
            }
            // A key-down only. No matching key-up is sent for this pulse.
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

    /**
     * Runs on the UI thread. It stops the player on the VLC thread if playing, moves the task to
     * the back, then calls finishAndRemoveTask, and returns true once the finish was requested. If
     * something throws outside the inner tries, it falls back to finish() and returns false.
     */
    private fun handleRequestAppExit(): Boolean {
        return try {
            Log.i(logTag, "handleRequestAppExit: Flutter requested app exit.")

            // Stop the player on the VLC thread
            try {
                if (mediaPlayer.isPlaying) {
                    vlcHandler.post { mediaPlayer.stop() }
                }
            } catch (e: Exception) {
                Log.w(logTag, "handleRequestAppExit: Unable to stop media player: ${e.message}")
            }

            try {
                moveTaskToBack(true)
            } catch (e: Exception) {
                Log.w(logTag, "handleRequestAppExit: moveTaskToBack failed: ${e.message}")
            }

            // Removes the task from recents as well as finishing the activity. The stop posted
            // above may still be queued on the VLC thread at this point.
            finishAndRemoveTask()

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
        // Builds "set" plus the capitalised name, so "audioTrack" becomes setAudioTrack, and
        // invokes the first public one-argument method taking int or Integer. Returns false when
        // no such method exists or invoking it throws, which callers log as an API mismatch.
        val setterName = "set" + propertyName.replaceFirstChar { it.uppercase() }
        try {
            val setter = target.javaClass.methods.firstOrNull {
                it.name == setterName && it.parameterTypes.size == 1 && (it.parameterTypes[0] == Int::class.javaPrimitiveType || it.parameterTypes[0] == Int::class.javaObjectType)
            }
            if (setter != null) {
                setter.invoke(target, value)
                return true
            }
        } catch (_: Exception) {}
        return false
    }

    // Helper to set view dimensions
    private fun setViewSize(view: View, width: Int, height: Int) {
        // Assigning layoutParams back to the view makes it lay out again. Changing the params
        // object alone would not.
        val params = view.layoutParams
        params.width = width
        params.height = height
        view.layoutParams = params
    }
    /**
     * Passed to LibVLC globally in onCreate and per media in setupPlayer.
     */
    private val textRenderer: String = "svg"
    /**
     * Delay after a setMedia before idleRunnable runs checkMediaSwitchTimeout.
     */
    private val idleTimeoutMs = 20000L
    /**
     * Age a pending switch must reach before checkMediaSwitchTimeout releases the gate. With the
     * 20000 ms idle delay, a switch that is still pending is released 20 s after it started.
     */
    private val mediaSwitchTimeoutMs = 15000L
    /**
     * Minimum gap between stops issued by setMediaUrl.
     */
    private val debounceMs: Long = 200L
    /**
     * Per-media :network-caching value in milliseconds. setMedia sets it from Flutter, falling
     * back to defaultNetworkCacheMs (30000).
     */
    private var networkCacheMs = 2000

    /**
     * Captured from the FlutterFragment's view in onCreate or by the fragment lifecycle callback.
     * It stays null until then, and the view helpers only log in that case.
     */
    private var flutterView: FlutterView? = null

    /**
     * Tiles in slot order, with slot 0 being the primary player and videoLayout, marked
     * isOriginal. The list is copy-on-write, so tile event listeners on VLC threads can iterate it
     * while the UI thread edits it.
     */
    private val multiViewEntries = CopyOnWriteArrayList<MultiViewEntry>()
    private var uiHandler: Handler? = null

    private var streamSelected: Boolean = false
    private var autoPipGuard: Boolean = false

    /**
     * Shared Gson instance for event, track and error serialisation.
     */
    private val eventSerializer = Gson()

    /**
     * Start time of the current media switch, set by resetIdleTimer and read by
     * checkMediaSwitchTimeout.
     */
    private var mediaSwitchStartMs = 0L

    // Audio/text track events
    private var trackList: List<Any> = emptyList()
    private var audioTracks: List<Any> = emptyList()

    /**
     * Runs on vlcHandler. It stops or pauses whatever is playing, releases the old media, builds a
     * new Media with per-item options, applies a pending positive seek before play, plays if media
     * is set, and arms the stall check. On failure Flutter gets onError and the switch gate is
     * released.
     */
    private fun setMediaUrl(streamUrl: String) {
        try {
            Log.d(logTag, "setMedia: Creating media on VLC thread for URL: $streamUrl")

            try {
                val now = System.currentTimeMillis()
                val hasMedia = try { mediaPlayer.media != null } catch (_: Exception) { false }
                val vlcState = mediaPlayer.playerState
                // Active means media is set and the player is playing, opening, buffering or
                // paused. A stopped or ended player gets no stop call.
                val isActive = hasMedia && (mediaPlayer.isPlaying || vlcState == MediaPlayer.Event.Opening || vlcState == MediaPlayer.Event.Buffering || vlcState == MediaPlayer.Event.Paused)

                // A stop is issued at most once per debounceMs (200 ms). A second switch within that
                // window only pauses, so rapid switches never send back-to-back stops.
                if (isActive && (now - lastStopMs >= debounceMs)) {
                    // Example: switches at t=0 and t=150 ms. The first switch stops, and the
                    // second only pauses because 150 is less than 200.
                    lastStopMs = now
                    Log.d(logTag, "setMedia: Stopping current playback before switch")
                    mediaPlayer.stop()
                } else if (isActive) {
                    Log.d(logTag, "setMedia: Skipping stop (rate-limited); pausing instead")
                    mediaPlayer.pause()
                } else {
                    Log.d(logTag, "setMedia: No active playback to stop before switch")
                }
            } catch (stopException: Exception) {
                Log.w(logTag, "setMedia: stop failed, falling back to pause: ${stopException.message}")
                try { mediaPlayer.pause() } catch (_: Exception) {}
            }

            try {
                // The listener is removed before release, so events from the media being released
                // don't reach the forwarding methods below.
                val oldMedia = mediaPlayer.media
                if (oldMedia != null && !oldMedia.isReleased) {
                    oldMedia.setEventListener(null) // Remove listener before release
                    oldMedia.release()
                    mediaPlayer.media = null // Detach the released media
                }
            } catch (e: Exception) {
                Log.w(logTag, "setMedia: Failed to release old media: ${e.message}")
            }

            // Hardware decoding is enabled but not forced. Options come from networkCacheMs, from
            // adaptive-logic highest when preferHighestQuality was set, and from the svg text
            // renderer.
            val media = Media(libVlc, Uri.parse(streamUrl)).also { m ->
                m.setHWDecoderEnabled(true, false)
                m.addOption(":network-caching=$networkCacheMs")
                m.addOption(if (adaptiveHighest) ":adaptive-logic=highest" else ":adaptive-logic=default")
                m.addOption(":text-renderer=svg")
                // Media events arrive on a LibVLC thread, so each handled one is posted to the UI
                // thread before it reaches the channel.
                m.setEventListener { event ->
                    when (event.type) {
                        IMedia.Event.MetaChanged -> runOnUiThread { forwardMediaStatus(event) }
                        IMedia.Event.SubItemAdded -> runOnUiThread { forwardMediaProgress(event) }
                        IMedia.Event.ParsedChanged -> {
                            if (m.isParsed) Log.v("mediaEvent", "media.isParsed")
                            runOnUiThread { onMediaParsedEvent(event) }
                        }
                        IMedia.Event.SubItemTreeAdded -> runOnUiThread { sendMediaEventToChannel(event) }
                        else -> Log.v("mediaEvent", "unknown:" + eventSerializer.toJson(event))
                    }
                }
            }

            Log.d(logTag, "setMedia: Assigning media and starting playback on VLC thread")
            mediaPlayer.media = media

            // Set the initial seek position before calling play()
            pendingSeekMs?.let { seekMs ->
                if (seekMs > 0) {
                    // Example: pendingSeekMs 90000 leads to setTime(90000) before play, and
                    // initialSeekDone makes the later seek handlers skip it. A value of 0 or less
                    // stays pending here and is left to handlePendingSeek.
                    mediaPlayer.setTime(seekMs)
                    initialSeekDone = true
                    Log.d(logTag, "setMedia:  Set initial seek position to ${seekMs}ms BEFORE play (seek-before-play fix)")
                    // Clear pendingSeekMs after applying
                    pendingSeekMs = null
                }
            }

            // canHandlePlay fails here only if the media did not attach. The switch gate stays set
            // until a Playing, Stopped, EndReached or error event, or the switch timeout.
            if (canHandlePlay("setMedia.autoplay")) mediaPlayer.play()

            // Arms the stall timer. It does nothing when a timer already exists or the user has
            // paused.
            startStallCheck()

        } catch (e: Exception) {
            Log.e(logTag, "setMedia: Error creating/setting media: ${e.message}", e)
            runOnUiThread { sendMediaCreationError(e) }
            // A failed switch releases the gate at once so a queued URL can still run.
            processPendingMedia()
        }
    }

    /**
     * Delegates to SharedUtilities. The isAndroidTV channel method makes its own feature checks
     * instead.
     */
    private fun isAndroidTv(): Boolean {
        return SharedUtilities.isAndroidTv(this)
    }

    /**
     * Runs on the UI thread from seekTo. For jumps of more than 30000 ms while playing, it pauses,
     * sleeps 50 ms on the calling thread, seeks, and resumes 200 ms later. Example: at 10000 ms,
     * seeking to 50000 is a 40000 ms jump, so it pauses, seeks and resumes, while seeking to 30000
     * is a plain setTime.
     */
    private fun runSeek(position: Long) {
        try {
            val distance = Math.abs(mediaPlayer.time - position)
            var pausedForSeek = false
            if (mediaPlayer.isPlaying && distance > 30000L) {
                Log.v("MainActivity", "Large seek distance ($distance ms), pausing temporarily")
                mediaPlayer.pause()
                Thread.sleep(50L)
                pausedForSeek = true
            }
            mediaPlayer.setTime(position)
            if (pausedForSeek) {
                // Only jumps that paused are resumed here. A plain seek leaves the play state as
                // it was.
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

    /**
     * Plays again only if playback has not already resumed and media is still set.
     */
    private fun resumeAfterLargeSeek() {
        if (!mediaPlayer.isPlaying) {
            Log.v("MainActivity", "Resuming playback after large seek")
            if (canHandlePlay("seekTo.resumeAfterLargeSeek")) mediaPlayer.play()
        }
    }

    /**
     * Sends the serialised media event under mediaEvent. forwardMediaProgress does the same for
     * sub-items.
     */
    private fun forwardMediaStatus(event: IMedia.Event) {
        invokeFlutter("mediaEvent", eventSerializer.toJson(event))
    }

    private fun forwardMediaProgress(event: IMedia.Event) {
        invokeFlutter("mediaEvent", eventSerializer.toJson(event))
    }

    /**
     * Calls the channel directly instead of going through invokeFlutter, so it must run on the UI
     * thread. Its caller posts it there.
     */
    private fun sendMediaEventToChannel(event: IMedia.Event) {
        channel.invokeMethod("mediaEvent", eventSerializer.toJson(event))
    }

    /**
     * onKeyDown and onKeyUp consume all of these keys, but handleMediaKey acts only on play/pause,
     * play, pause and stop.
     */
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

    /**
     * Runs on a throwaway thread started by releaseResources. It stops if playing, detaches
     * surfaces and releases the current media, then reattaches videoLayout on the UI thread so the
     * next setMedia has a surface. The reply is posted to the UI thread: null on success,
     * RELEASE_ERROR with the message otherwise.
     */
    private fun releaseMediaResources(result: MethodChannel.Result) {
        var released = false
        var errorMessage: String? = null
        try {
            if (mediaPlayer.isPlaying) {
                mediaPlayer.stop()
            }
            // Views are detached before the media goes away and reattached below, after the media
            // is gone.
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
            // The reattach is posted, so it may run after the reply below has been posted.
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
        // The reply is made on the UI thread, like every other channel reply from this class that
        // is sent off the channel queue.
        runOnUiThread {
            if (released) {
                result.success(null)
            } else {
                result.error("RELEASE_ERROR", "Error releasing VLC resources: $errorMessage", null)
            }
        }
    }

    /**
     * Sets the marker that checkCrashMarker reads at the next launch. onStop and a finishing
     * onDestroy clear it, so a process that ends while it is set is reported as a crash.
     */
    private fun markNativeRunning() {
        try {
            if (::sharedPref.isInitialized) {
                val editor = sharedPref.edit()
                editor.putBoolean("native_running_marker", true)
                editor.apply()
            }
        } catch (_: Throwable) {}
    }

    /**
     * Runs from idleRunnable 20000 ms after resetIdleTimer. If the switch is still pending and at
     * least 15000 ms have passed since it started, the gate is released and any queued URL starts.
     * Example: setMedia at t=0 with no Playing, Stopped or error by t=20 s gives elapsed 20000 ≥
     * 15000, so processPendingMedia runs.
     */
    private fun checkMediaSwitchTimeout() {
        val elapsed = System.currentTimeMillis() - mediaSwitchStartMs
        if (mediaPending && elapsed >= mediaSwitchTimeoutMs) {
            Log.w(logTag, "Media switch timeout after ${elapsed}ms - releasing gate")
            processPendingMedia()
        }
    }

    private fun sendMediaCreationError(e: Exception) {
        invokeFlutter("onError", mapOf("error" to "Failed to create media: ${e.message}"))
    }

    /**
     * On a parse change it forwards the event, sends the track list again, reapplies the stored
     * tracks after a reconnect, and applies any initial seek that setMediaUrl did not.
     */
    private fun onMediaParsedEvent(event: IMedia.Event) {
        invokeFlutter("mediaEvent", eventSerializer.toJson(event))

        sendTracksInfo()

        // Shares pendingResume with the Playing handler. Whichever runs first reapplies the tracks
        // and clears the flag.
        if (pendingResume) reapplyTracks()

        if (!initialSeekDone && pendingSeekMs != null) {
            performInitialSeekIfNeeded(666)
        }
    }

    /**
     * Adds a tile only when multi-view is on, fewer than four tiles exist, and the container
     * exists. Otherwise it returns silently, and replyWithAddStream still answers true. A new
     * VLCVideoLayout goes into the container, and a new MediaPlayer on the shared LibVLC plays the
     * URL. The surface is attached once the layout has been posted and attached again 200 ms
     * later.
     */
    private fun addMultiViewStream(url: String, label: String) {
        try {
            if (!multiViewEnabled) return
            // Four tiles including the primary, matching the 2x2 grid in computeViewBounds.
            if (multiViewEntries.size >= 4) return
            val container = multiViewContainer ?: return
            val vlcVideoLayout = VLCVideoLayout(this).apply {
                setBackgroundColor(android.graphics.Color.TRANSPARENT)
            }
            container.addView(vlcVideoLayout)

            // Tile players get the URL with none of the per-media options that setMediaUrl adds.
            val newPlayer = MediaPlayer(libVlc)
            newPlayer.media = Media(libVlc, Uri.parse(url))
            vlcVideoLayout.post {
                try { newPlayer.attachViews(vlcVideoLayout, null, false, true) } catch (_: Exception) {}
            }
            // The second attach runs after the tile has gone through layout. Errors from either
            // attach are ignored.
            vlcVideoLayout.postDelayed({
                try {
                    newPlayer.detachViews()
                    newPlayer.attachViews(vlcVideoLayout, null, false, true)
                } catch (_: Exception) {}
            }, 200)
            // Each added stream starts muted. The listener later sets 100 for the entry at
            // activeIndex and 0 for every other entry.
            newPlayer.setVolume(0)
            newPlayer.play()

            // The slot is looked up on each event, so the volume follows swaps and removals. A
            // player not in the list is muted.
            newPlayer.setEventListener { ev ->
                if (ev.type == MediaPlayer.Event.Playing ||
                    ev.type == MediaPlayer.Event.MediaChanged ||
                    ev.type == MediaPlayer.Event.Opening ||
                    ev.type == MediaPlayer.Event.Buffering) {
                    // Only the active stream is audible
                    try {
                        val slot = multiViewEntries.indexOfFirst { it.player === newPlayer }
                        if (slot >= 0) {
                            newPlayer.setVolume(if (slot == activeIndex) 100 else 0)
                        } else {
                            newPlayer.setVolume(0)
                        }
                    } catch (_: Exception) {}
                }
            }
            // Added after play() and the listener, so an early event may find no slot and mute.
            // updateVolumes below then sets the correct level.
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

    /**
     * Runs on the UI thread. Setting isEnteringPiP makes onStop keep the player running while the
     * window shrinks, and enterPiP clears it again if the system refuses.
     */
    private fun togglePip() {
        if (!allowPiP) {
            Log.i(logTag, "togglePiP requested but allowPiP is false \u2013 ignoring.")
            return
        }
        // PiP needs allowPiP, a resumed activity, active playback and API 26 or higher. Flutter is
        // told before enterPiP() so it can prepare its layout.
        if (isResumed && mediaPlayer.isPlaying && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Cleared in onResume, in onStop, or by enterPiP on refusal.
            isEnteringPiP = true
            invokeFlutter("onPrepareForPiP", null)
            enterPiP()
            return
        }
        Log.w(logTag, "Skipping PiP toggle: activity not resumed, player not playing, or unsupported OS version.")
    }

    /**
     * Sets the view's x and y and resizes it. The resizeVLC and resizeVLCFull channel calls use
     * it.
     */
    private fun positionVideoLayout(x: Double, y: Double, width: Int, height: Int) {
        videoLayout.x = x.toFloat()
        videoLayout.y = y.toFloat()
        setViewSize(videoLayout, width, height)
    }

    /**
     * Replies with one byte count: the native heap allocated plus the used Java heap (total minus
     * free).
     */
    private fun reportMemoryUsage(result: MethodChannel.Result) {
        val nativeHeapAllocatedSize = Debug.getNativeHeapAllocatedSize()
        val runtime = Runtime.getRuntime()
        result.success(nativeHeapAllocatedSize + (runtime.totalMemory() - runtime.freeMemory()))
    }

    /**
     * Runs in onCreate with the saved or splash URL. It attaches videoLayout and replaces any
     * media with a new one carrying the same options as setMediaUrl. It then plays and, if a
     * positive position was saved, restores it 500 ms later. Errors reach Flutter as onError.
     */
    private fun setupPlayer(uri: Uri?) {
        if (uri == null) {
            Log.v("setupPlayer()", "uri is null -- setupPlayer() abort!")
            return
        }
        try {
            // Runs on the main thread, before the VLC thread or any setMedia exists.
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
                val saved = sharedPref.getLong("currentPositionMs", 0)
                if (saved > 0) {
                    // restorePosition seeks only if playback has started by then. Otherwise the
                    // saved position is not applied by this path.
                    Handler(Looper.getMainLooper()).postDelayed({ restorePosition(this, saved) }, 500)
                }
            }

        } catch (e: Exception) {
            Log.e(logTag, "setupPlayer: Error setting up media: ${e.message}", e)
            runOnUiThread { notifyMediaSetupError(this, e) }
        }
    }

    /**
     * Callback from PlaybackHealthMonitor on the VlcOps thread. The stop and the messages are done
     * on the UI thread.
     */
    private fun onQualityTooHigh() {
        Log.w(logTag, "PlaybackHealthMonitor: Quality too high, stopping playback.")
        runOnUiThread { handleTooSlowPlayback(this) }
    }

    // Stall detector state
    private lateinit var stallCheckHandler: Handler
    private val stallCheckInitialDelayMs: Long = 5000L
    /**
     * Elapsed value printed in the last stall log line. A new line is allowed once the elapsed
     * time has moved by reconnectDelayMs from it.
     */
    private var lastLoggedStallMs: Long = 0L

    /**
     * Returns false when multi-view is off. Otherwise it switches to single view around
     * activeIndex.
     */
    private fun enterFullscreen(): Boolean {
        if (!multiViewEnabled) return false
        singleViewMode = true
        layoutSingleView()
        return true
    }

    /**
     * Returns false when multi-view is off. Otherwise it goes back to the grid for all tiles.
     */
    private fun exitFullscreen(): Boolean {
        if (!multiViewEnabled) return false
        singleViewMode = false
        layoutVideoSlots()
        return true
    }

    /**
     * Schedules a self-rescheduling runnable on stallCheckHandler, the VlcOps thread. It needs
     * isPlayOnStart, no existing timer, and no user pause. Each tick waits during a reconnect,
     * stops on a user pause or when the player is neither playing nor buffering, runs
     * checkForWedge, and reconnects once lastTimeUpdateMs is more than bufferTimeoutMs old.
     */
    private fun startStallCheck() {
        if (!::stallCheckHandler.isInitialized) {
            if (!::vlcHandler.isInitialized) {
                Log.w(
                    logTag,
                    "[StallDetector] Not starting stall check - handlers not initialized yet"
                )
                return
            }
            // Falls back to vlcHandler if this runs before onCreate assigns the handler.
            stallCheckHandler = vlcHandler
        }
        // isPlayOnStart starts true and no code in this class changes it.
        if (isPlayOnStart && stallCheckRunnable == null && !userPaused) {
            Log.d(logTag, "[StallDetector] Starting stall check timer.")
            lastPauseTime = System.currentTimeMillis()
            stallCheckRunnable = object : Runnable {
                override fun run() {
                    // During a reconnect the timer keeps ticking without checks, and resumes
                    // checking once isReconnecting clears.
                    if (isReconnecting) {
                        stallCheckHandler.postDelayed(this, stallCheckIntervalMs)
                        return
                    }
                    // Returning here does not clear stallCheckRunnable. startStallCheck cannot arm
                    // a new timer until stopStallCheck runs, which the Paused and Stopped handlers
                    // call.
                    if (userPaused) {
                        Log.d(
                            logTag,
                            "[StallDetector] User has paused - stopping stall check"
                        )
                        return
                    }
                    // Stopped, paused or ended players end the loop. The next Playing or Buffering
                    // event arms a fresh one.
                    if (!mediaPlayer.isPlaying && mediaPlayer.playerState != MediaPlayer.Event.Buffering) {
                        Log.d(
                            logTag,
                            "[StallDetector] Player not playing/buffering. Not rescheduling stall check for now."
                        )
                        // Clearing the runnable here lets the next startStallCheck call
                        // start a fresh timer once playback resumes.
                        stopStallCheck()
                        return
                    }
                    if (checkForWedge()) {
                        // Not posted again when the wedge check stopped stall detection (budget used up).
                        if (stallCheckRunnable === this) stallCheckHandler.postDelayed(this, stallCheckIntervalMs)
                        return
                    }
                    // elapsed comes from lastTimeUpdateMs, not from the lastPauseTime field set
                    // when the timer starts.
                    val elapsed = System.currentTimeMillis() - lastTimeUpdateMs
                    // lastTimeUpdateMs starts at 0, so until the first time update or reconnect
                    // sets it, elapsed is far above the timeout. Log example: elapsed 4000 with
                    // 2500 last logged moves by 1500, less than 2000, so a line is written only if
                    // 8000 ms have passed since the last one.
                    val now = System.currentTimeMillis()
                    // Log at most once per threshold period or when the elapsed time moved noticeably
                    if (elapsed >= reconnectDelayMs &&
                        (now - lastStallLogMs >= stallThresholdMs ||
                            abs(elapsed - lastLoggedStallMs) >= reconnectDelayMs)
                    ) {
                        lastStallLogMs = now
                        lastLoggedStallMs = elapsed
                        Log.d(
                            logTag,
                            "[StallDetector] Time since last update: ${elapsed}ms. Timeout: ${bufferTimeoutMs}ms"
                        )
                    }
                    // After the timeout is passed, the reconnect is handed to reconnectStream
                    // and this loop is not posted again.
                    if (elapsed > bufferTimeoutMs) {
                        // Example: the last update came 16000 ms ago, 16000 > 15000, so reconnect.
                        // At 9000 ms the tick is logged and rescheduled.
                        Log.w(logTag, "[StallDetector] Stream stalled. Attempting reconnect.")
                        reconnectStream()
                        return
                    }
                    // Next tick in 1000 ms.
                    stallCheckHandler.postDelayed(this, stallCheckIntervalMs)
                }
            }
            // Only the first tick waits stallCheckInitialDelayMs. Later ticks use
            // stallCheckIntervalMs.
            stallCheckHandler.postDelayed(stallCheckRunnable!!, stallCheckInitialDelayMs)
            return
        }
        if (userPaused) {
            Log.d(logTag, "[StallDetector] Not starting stall check - user has paused")
        }
    }

    /**
     * Does nothing when no timer exists. Clearing stallCheckRunnable lets the next startStallCheck
     * arm a fresh timer with the 5000 ms first delay.
     */
    private fun stopStallCheck() {
        if (stallCheckRunnable != null) {
            Log.d(logTag, "[StallDetector] Stopping stall check timer.")
            stallCheckHandler.removeCallbacks(stallCheckRunnable!!)
            stallCheckRunnable = null
            // retryCount is only reset here.
            retryCount = 0
        }
    }

    /**
     * Gate used before play, seeks and track changes. It returns true only when the player exists
     * and has media. It also records the caller's source name as the last native action, which
     * checkCrashMarker reports after an unclean exit.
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

        // mediaPlayer is lateinit and set in onCreate's second try, so this guards calls that come
        // earlier or after that creation failed.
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

    /**
     * Marks the stop as caused here so the Stopped handler does not reconnect, stops if playing,
     * and tells Flutter with a qualityTooHigh appEvent and a toast.
     */
    private fun handleTooSlowPlayback(activity: MainActivity) {
        try {
            activity.clientInitiated = true
            if (activity.mediaPlayer.isPlaying) activity.mediaPlayer.stop()
            activity.invokeFlutter(
                "appEvent",
                mapOf("type" to "qualityTooHigh")
            )
            activity.invokeFlutter(
                "showToast",
                mapOf("message" to "Playback stopped: Quality too high for this device.")
            )
        } catch (ex: Exception) {
            Log.e(activity.logTag, "Error handling too slow playback: ${ex.message}")
        }
    }

    private fun notifyMediaSetupError(activity: MainActivity, e: Exception) {
        activity.invokeFlutter(
            "onError",
            mapOf("error" to "Failed to setup media: ${e.message}")
        )
    }

    private fun logKeyResponse(activity: MainActivity, keyCode: Int, handled: Boolean) {
        Log.d( activity.logTag, "onKeyDown: Flutter onFrameworkResponse isHandled=$handled for key $keyCode")
    }

    /**
     * Runs on the UI thread. The false argument marks a key-down for the channel, and the reply
     * callback only logs.
     */
    private fun sendKeyDownToFlutter(activity: MainActivity, keyCode: Int, timestamp: Long, event: KeyEventChannel.FlutterKeyEvent) {
        try {
            Log.d(activity.logTag, "onKeyDown: Sending to Flutter on main thread - keyCode=$keyCode at $timestamp")
            activity.keyEventChannel.sendFlutterKeyEvent(event, false) { handled -> logKeyResponse(activity, keyCode, handled) }
        } catch (e: Exception) {
            Log.e(activity.logTag, "onKeyDown: Error sending key event to Flutter on main thread - keyCode=$keyCode", e)
        }
    }

    /**
     * Runs on the single key executor and posts the send to the UI thread, where the channel call
     * is made. Posting order keeps presses in arrival order.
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

    /**
     * The true argument marks a key-up. The reply is logged by the companion helper.
     */
    private fun sendKeyUpToFlutter(activity: MainActivity, keyCode: Int, timestamp: Long, event: KeyEventChannel.FlutterKeyEvent) {
        try {
            Log.d(activity.logTag, "onKeyUp: Sending to Flutter on main thread - keyCode=$keyCode at $timestamp")
            activity.keyEventChannel.sendFlutterKeyEvent(event, true) { handled -> logKeyUpResponse(activity, keyCode, handled) }
        } catch (e: Exception) {
            Log.e(activity.logTag, "onKeyUp: Error sending key event to Flutter on main thread - keyCode=$keyCode", e)
        }
    }

    /**
     * Same hop as queueKeyDown, on the same executor, so a key-up follows the key-down it belongs
     * to.
     */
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
     * Starts the switch clock for checkMediaSwitchTimeout and replaces any earlier timeout with
     * one 20000 ms away.
     */
    private fun resetIdleTimer() {
        mediaSwitchStartMs = System.currentTimeMillis()
        idleHandler.removeCallbacks(idleRunnable)
        idleHandler.postDelayed(idleRunnable, idleTimeoutMs)
    }

    /**
     * Out-of-range indexes are ignored. When singleViewMode is set, the single-view layout is rebuilt
     * around the new active slot.
     */
    private fun setActiveIndex(index: Int) {
        // Also returns silently when multi-view is off. replyWithSetActiveIndex answers true in
        // every case.
        if (!multiViewEnabled) return
        if (index < 0 || index >= multiViewEntries.size) return
        activeIndex = index
        updateVolumes()
        if (singleViewMode) {
            layoutSingleView()
        }
    }

    // Only the active multi-view player is audible
    private fun updateVolumes() {
        // Example: three tiles with activeIndex 2 give volumes 0, 0, 100. An error on one tile's
        // player is ignored and the others are still set.
        multiViewEntries.forEachIndexed { i, entry ->
            try { entry.player.setVolume(if (i == activeIndex) 100 else 0) } catch (_: Exception) {}
        }
    }

    /**
     * Seeks only while playing. It runs on the main thread 500 ms after setupPlayer started
     * playback.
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
        // Removes the active tile unless multi-view is off, only one tile remains, or the primary
        // (slot 0) is active. The tile's player is released, its view removed, and activeIndex
        // moves to the previous slot. Example: tiles 0 to 3 with active 2 leave three tiles with
        // active 1, laid out with the three-tile pattern.
        try {
            if (!multiViewEnabled) return false
            if (multiViewEntries.size <= 1) return false
            val idx = activeIndex
            if (idx == 0) return false
            // The list removal comes first, so tile listeners that still fire see no slot and
            // mute.
            val removed = multiViewEntries.removeAt(idx)
            releasePlayer(removed)
            // Remove layout from parent
            (removed.layout.parent as? ViewGroup)?.removeView(removed.layout)
            // Cannot drop below 1 here, since index 0 returned earlier.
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
     * Loads a new URL into the active tile's existing player and makes it audible. The entry is
     * then replaced by a copy with the new name and URL. For slot 0 this changes the primary
     * player's media without touching currentUrl or the stall and switch state.
     */
    private fun replaceActive(newUrl: String, newName: String?) {
        try {
            if (!multiViewEnabled) return
            val entry = multiViewEntries.getOrNull(activeIndex) ?: return
            // Swap media on existing player
            try {
                val oldMedia = entry.player.media
                if (oldMedia != null && !oldMedia.isReleased) {
                    oldMedia.release()
                    entry.player.media = null
                }
            } catch (_: Exception) {}
            val newMedia = Media(libVlc, Uri.parse(newUrl))
            entry.player.media = newMedia
            entry.player.play()
            entry.player.setVolume(100)
            // Update model
            multiViewEntries[activeIndex] = entry.copy(name = newName, url = newUrl)
            updateVolumes()
        } catch (e: Exception) {
            reportError("mvReplaceActive", e)
        }
    }

    /**
     * Leaves multi-view while keeping the active tile's stream. With slot 0 active it just calls
     * disableMultiView. Otherwise the active tile's player becomes mediaPlayer and is rebound to
     * onPlayerEvent, a new health monitor and videoLayout. The other players are detached and
     * stopped and their views removed, and videoLayout returns to its original parent and index.
     */
    private fun promoteActiveAndExit(): Boolean {
        try {
            if (!multiViewEnabled) return false
            val idx = activeIndex
            if (idx == 0) return disableMultiView()
            val active = multiViewEntries[idx]
            // Detach current player from videoLayout
            try { mediaPlayer.detachViews() } catch (_: Exception) {}
            // Use active player as the primary
            try {
                // From here on, every use of mediaPlayer refers to the promoted tile's player.
                mediaPlayer = active.player
                currentUrl = active.url
                mediaPlayer.setEventListener { event: MediaPlayer.Event -> onPlayerEvent(event) }
                healthMonitor?.stop()
                // The old monitor polled the previous player, so a new one is built on the same
                // VlcOps handler.
                healthMonitor = PlaybackHealthMonitor(mediaPlayer, stallCheckHandler) { onQualityTooHigh() }
                healthMonitor?.start()
                mediaPlayer.attachViews(videoLayout, null, false, true)
                scheduleSurfaceValidation()
                mediaPlayer.setVolume(100)
            } catch (e: Exception) {
                Log.e(logTag, "mvPromoteActiveAndExit error: ${e.message}")
            }

            // Stop and remove the other players
            for (i in multiViewEntries.size - 1 downTo 0) {
                // Walks from the end. Slot 0's view is videoLayout itself, so the removal below
                // takes it out of its parent, and it is re-added further down.
                if (i == activeIndex) continue
                val entry = multiViewEntries[i]
                try { entry.player.setEventListener(null) } catch (_: Exception) {}
                try { entry.player.detachViews(); entry.player.stop() } catch (_: Exception) {}
                (entry.layout.parent as? ViewGroup)?.removeView(entry.layout)
            }
            // The promoted tile's own VLCVideoLayout leaves the screen with the container, and
            // videoLayout shows its player from here on.
            multiViewEntries.clear()
            activeIndex = 0
            // Restore original parent
            (videoLayout.parent as? ViewGroup)?.removeView(videoLayout)
            val parent = originalParent
            val lp = originalLayoutParams
            (multiViewContainer?.parent as? ViewGroup)?.removeView(multiViewContainer)
            // Falls back to addContentView at full size when the original parent was not recorded.
            if (parent != null && lp != null) {
                parent.addView(videoLayout, originalIndex, lp)
            } else {
                addContentView(videoLayout, ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                ))
            }
            multiViewContainer = null
            multiViewEnabled = false
            singleViewMode = false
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
        // Turns a reflected result into an Iterable. Iterables and arrays pass through, and
        // anything else, including null, becomes empty.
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
     * Lowercase hex of the SHA-256 digest, two characters per byte, 64 characters in total.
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
     * Reads id, name, type and audio details from a track object by getter or field name. A
     * missing id becomes -1, which callers filter out, and a missing name becomes "Track <id>".
     * Only audio entries also carry channelsNumber, language and description, each defaulting to 0
     * or empty.
     */
    private fun parseTrack(track: Any): Map<String, Any?> {
        val id = getInt(track, "id") ?: -1
        val name = getString(track, "name") ?: "Track $id"
        val typeInt = getInt(track, "type")
        // The type code is read from the track's own type value. Any code other than 0, 1 or 2, or
        // a missing one, gives "unknown".
        val type = when (typeInt) { 0 -> "audio"; 1 -> "video"; 2 -> "text"; else -> "unknown" }
        val channels = getInt(track, "channels") ?: getInt(track, "channelsNumber") ?: 0
        val language = getString(track, "language") ?: ""
        val description = getString(track, "description") ?: ""
        val map = mutableMapOf<String, Any?>("id" to id, "name" to name, "type" to type)
        if (type == "audio") {
            map["channelsNumber"] = channels
            map["language"] = language
            map["description"] = description
        }
        return map
    }

    // Stall Detection Properties
    private val restartTimestamps = mutableListOf<Long>() // Times of stream restarts triggered by the stall detector
    private val maxStalledTicks: Int = 3   // Number of consecutive wedged ticks before the stall detector intervenes
    private var lastTimeUpdateMs = 0L // Timestamp of the last time/position update from the player

    private var lastPlayedAudioBuffers = 0L  // Played audio buffer count at the previous check
    private var lastDecodedVideo       = 0L   // Decoded video count at the previous check
    private var stalledTicks           = 0   // Consecutive checks in which playback looked wedged
    private var lastNudgeTimeMs        = 0L   // The timestamp of the last pause/resume nudge

    // Compares the media statistics against the previous check and nudges or restarts
    // the stream when video or audio stops progressing. Returns true when it intervened.
    private fun checkForWedge(): Boolean {
        // Without media or stats it reports no intervention, and the stall loop falls back to the
        // time-update timeout.
        val media = mediaPlayer.media ?: return false
        val stats = media.stats ?: return false
        // Track ids come through the reflective getInt. A value of -1, meaning no such track or no
        // getter, disables the wedge rule that needs it.
        val videoTrack = getInt(mediaPlayer, "videoTrack") ?: -1
        val audioTrack = getInt(mediaPlayer, "audioTrack") ?: -1
        val displayedPictures = stats.displayedPictures.toLong()
        val decodedVideo = stats.decodedVideo.toLong()
        val playedAudioBuffers = stats.playedAbuffers.toLong()
        val decodedAudio = stats.decodedAudio.toLong()
        val videoProgressing = displayedPictures > lastDisplayedPictures
        val audioPlaying = playedAudioBuffers > lastPlayedAudioBuffers
        val audioDecoding = decodedAudio > lastDecodedAudio
        val audioStalled = !audioPlaying && !audioDecoding
        // Video is wedged when a video track exists and the audio counters advance but no new
        // pictures were shown. Audio is wedged when both tracks exist and pictures advance but the
        // audio counters stand still. Example: displayed stays at 500 while playedAudio rises from
        // 800 to 850, which is video_wedged.
        val videoWedged = videoTrack != -1 && (audioPlaying || audioDecoding) && !videoProgressing
        val audioWedged = audioTrack != -1 && videoTrack != -1 && videoProgressing && audioStalled
        val wedged = videoWedged || audioWedged
        val reason = if (videoWedged) {
            "video_wedged"
        } else if (audioWedged) {
            "audio_wedged"
        } else {
            null
        }
        // Only consecutive wedged checks count. Any check that is not wedged, or that finds the
        // player neither playing nor buffering, resets the run to zero.
        if ((mediaPlayer.isPlaying || mediaPlayer.playerState == MediaPlayer.Event.Buffering) && wedged) {
            stalledTicks++
            Log.d(
                logTag,
                "[StallDetector]  Wedge tick (" + (reason ?: "unknown") + "): displayed=" + displayedPictures +
                    " decodedVideo=" + decodedVideo + " playedAudio=" + playedAudioBuffers +
                    " decodedAudio=" + decodedAudio + " stalledTicks=" + stalledTicks
            )
        } else {
            if (stalledTicks > 0) {
                Log.d(
                    logTag,
                    "[StallDetector]  Wedge reset (displayed=" + displayedPictures + " decodedVideo=" + decodedVideo +
                        " playedAudio=" + playedAudioBuffers + " decodedAudio=" + decodedAudio + ")"
                )
            }
            stalledTicks = 0
        }
        // Baselines are updated on every tick, so each comparison is against the tick before, one
        // stall interval earlier.
        lastDisplayedPictures = displayedPictures
        lastDecodedVideo = decodedVideo
        lastPlayedAudioBuffers = playedAudioBuffers
        lastDecodedAudio = decodedAudio
        // Example with maxStalledTicks 3: wedged ticks 1, 2 and 3 intervene at tick 3, while a
        // clean tick 2 resets the run and needs three more.
        if (stalledTicks < maxStalledTicks) {
            return false
        }
        Log.d(logTag, "[StallDetector]  Wedge detected after $stalledTicks ticks")
        // Reset here so that the next intervention again needs three consecutive wedged ticks.
        stalledTicks = 0
        val now = System.currentTimeMillis()
        val lastNudge = lastNudgeTimeMs
        // The first wedge gets a pause and resume, and a second wedge within 10000 ms of that
        // nudge restarts the stream. Example: a nudge at t=0 and another wedge at t=4 s causes a
        // restart, while a wedge at t=12 s gets another nudge instead.
        if (lastNudge != 0L && now - lastNudge < 10000L) {
            // The nudge did not help: restart the stream, within the restart budget
            restartTimestamps.removeAll { isOutsideRestartWindow(now, it) }
            // Restarts older than 60 s are pruned first, so the budget is three restarts per
            // rolling minute. A fourth stops stall detection and shows a toast.
            if (restartTimestamps.size >= maxReconnects) {
                Log.w(logTag, "[StallDetector]  Stats-based restart budget exceeded \u2013 stopping stall detection")
                stopStallCheck()
                invokeFlutter(
                    "showToast",
                    mapOf("message" to "Playback issue detected. Please try again.", "short" to "false")
                )
                return true
            }
            // Recorded before reconnectStream, so a reconnect that returns early still counts
            // against the budget.
            restartTimestamps.add(now)
            Log.d(logTag, "[StallDetector]  Wedge persisted after cheap nudge \u2013 calling reconnectStream()")
            reconnectStream()
        } else {
            lastNudgeTimeMs = now
            Log.d(logTag, "[StallDetector]  Wedge detected \u2013 performing cheap pause/resume nudge")
            mediaPlayer.pause()
            // The resume runs 300 ms later on the same VlcOps handler, through canHandlePlay.
            stallCheckHandler.postDelayed({ resumeAfterNudge(this) }, 300L)
        }
        return true
    }

    // EVENT LISTENER
    private fun onPlayerEvent(event: MediaPlayer.Event) {
        // Entry point for all primary-player events, on a LibVLC thread. It tries any pending
        // seek, refreshes lastTimeUpdateMs on time or position updates, dispatches to
        // handleMediaPlayerEvent, and then saves the playback position to preferences.
        handlePendingSeek(event)
        val type = event.type
        if (type == MediaPlayer.Event.TimeChanged || type == MediaPlayer.Event.PositionChanged) {
            lastTimeUpdateMs = System.currentTimeMillis()
            // The first time update after a reconnect shows that the new stream is flowing.
            if (isReconnecting) {
                Log.d(logTag, "[StallDetector] Received time update after reconnecting.")
                isReconnecting = false
            }
        }
        handleMediaPlayerEvent(event)
        // While an initial seek is still pending, time updates skip position saving.
        if (type == MediaPlayer.Event.TimeChanged && !initialSeekDone && pendingSeekMs != null) {
            Log.v(logTag, "TimeChanged event detected with pending initial seek - attempting seek now")
            handlePendingSeek(event)
            return
        }
        if (type == MediaPlayer.Event.PositionChanged && mediaPlayer.isPlaying) {
            val time = mediaPlayer.time
            // PositionChanged saves only when the time modulo 5000 is below 1000, that is in the
            // first second of each 5-second block. Example: 12300 ms leaves 2300, so it is not
            // saved, while 15400 leaves 400, so it is saved.
            if (time > 0L && time % 5000 < 1000L) {
                val editor = sharedPref.edit()
                editor.putLong("currentPositionMs", time)
                editor.putLong("lastPositionUpdateTime", System.currentTimeMillis())
                editor.apply()
            }
            return
        }
        if (event.type == MediaPlayer.Event.TimeChanged && mediaPlayer.isPlaying) {
            val time = mediaPlayer.time
            if (time > 0L) {
                val lastUpdate = sharedPref.getLong("lastPositionUpdateTime", 0L)
                val now = System.currentTimeMillis()
                // TimeChanged saves at most once per 3000 ms, measured from the
                // lastPositionUpdateTime stored by either path.
                if (now - lastUpdate > 3000L) {
                    val editor = sharedPref.edit()
                    editor.putLong("currentPositionMs", time)
                    editor.putLong("lastPositionUpdateTime", now)
                    editor.apply()
                }
            }
        }
    }

    /**
     * Lays out every tile from the container's current size. Slot 0 moves videoLayout by size and
     * translation, and the other tiles get size and margins as FrameLayout children. Single-view
     * mode hands off to layoutSingleView. Before the container is measured, every slot gets size
     * 0.
     */
    private fun layoutVideoSlots() {
        val container = multiViewContainer ?: return
        if (singleViewMode) {
            layoutSingleView()
            return
        }
        // The tile count picks the pattern in computeViewBounds.
        val count = multiViewEntries.size
        for ((index, entry) in multiViewEntries.withIndex()) {
            val bounds = computeViewBounds(container.width, container.height, count, index)
            if (index == 0) {
                layoutPrimaryVideo(bounds.left, bounds.top, bounds.width, bounds.height)
            } else {
                val params = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                params.width = bounds.width
                params.height = bounds.height
                params.leftMargin = bounds.left
                params.topMargin = bounds.top
                entry.layout.layoutParams = params
                entry.layout.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Shows the active tile at full container size and parks the others as 1x1 at -2,-2, then
     * applies the volumes again. Slot 0 is moved and resized but keeps its visibility, while the
     * other parked tiles are made invisible.
     */
    private fun layoutSingleView() {
        val container = multiViewContainer ?: return
        for ((index, entry) in multiViewEntries.withIndex()) {
            if (index == 0) {
                // Slot 0 fills the container when active, otherwise it is moved off-screen.
                if (activeIndex == 0) {
                    layoutPrimaryVideo(0, 0, container.width, container.height)
                } else {
                    // A 1x1 view just off the top-left corner, which keeps its surface.
                    layoutPrimaryVideo(-2, -2, 1, 1)
                }
            } else {
                val params = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                if (index == activeIndex) {
                    params.width = container.width
                    params.height = container.height
                    params.leftMargin = 0
                    params.topMargin = 0
                    entry.layout.visibility = View.VISIBLE
                } else {
                    params.width = 1
                    params.height = 1
                    params.leftMargin = -2
                    params.topMargin = -2
                    entry.layout.visibility = View.INVISIBLE
                }
                entry.layout.layoutParams = params
            }
        }
        updateVolumes()
    }

    /**
     * Swaps two tiles in the list and keeps activeIndex on the same tile. Example: with active 1,
     * swapping 1 and 3 makes active 3. Out-of-range, missing (-1) or equal indexes change nothing,
     * and the reply is still true.
     */
    private fun swapSlots(fromIndex: Int, toIndex: Int) {
        if (!multiViewEnabled) return
        if (fromIndex !in multiViewEntries.indices || toIndex !in multiViewEntries.indices) return
        if (fromIndex == toIndex) return
        val temp = multiViewEntries[fromIndex]
        multiViewEntries[fromIndex] = multiViewEntries[toIndex]
        multiViewEntries[toIndex] = temp
        // activeIndex follows the tile that moved, so the same stream stays audible.
        if (activeIndex == fromIndex) activeIndex = toIndex
        else if (activeIndex == toIndex) activeIndex = fromIndex
        layoutVideoSlots()
        updateVolumes()
    }

    /**
     * Audio track id chosen through setAudioTrack. reapplyTracks sets it on the player again after
     * a reconnect.
     */
    private var storedAudioTrackId: Int? = null

    private var adaptiveHighest = false          // prefer highest quality variant
    /**
     * Persisted by setMedia and read back in onCreate.
     */
    private var lastLocalProxyEnabled: Boolean = false

    /**
     * True from a setMedia call until a Playing, Stopped, EndReached or error event, a media
     * creation failure, or the switch timeout. setMedia calls that arrive meanwhile are queued in
     * pendingCommand. It is volatile because channel calls on the background queue set it while
     * player events on VLC threads clear it.
     */
    @Volatile
    private var mediaPending = false

// Debounce for saving current position
    private var lastCheckMs = 0L

    // Native wakelock tracking
    private var wakelockEnabled = false

    /**
     * Starts false, so PiP stays off until Flutter calls setAllowPiP.
     */
    private var allowPiP = false // allow Picture-in-Picture mode
    private var pendingAction: Int = 0

    // Background executor
    private var executor: ExecutorService? = null

    /**
     * Runs on the main looper, where the timeout that turns key forwarding off is posted.
     */
    private val keyForwardingHandler = Handler(Looper.getMainLooper())
    /**
     * Kept so that a new enableKeyForwardingTemporarily call can cancel the earlier timeout.
     */
    private var keyForwardingRunnable: Runnable? = null

    // Multi-View tracking
    private var multiViewEnabled: Boolean = false
    // Store current media URL for multi-view
    private var currentUrl: String = ""

    // Computes view bounds for given slot count and slot position
    private fun computeViewBounds(containerWidth: Int, containerHeight: Int, count: Int, index: Int): IntRect {
        // Example: a 1920x1080 container with three tiles gives slot 0 at 0,0 1920x540, slot 1 at
        // 0,540 960x540 and slot 2 at 960,540 960x540. Counts of 0 or above 3 use the 2x2 grid,
        // and indexes past the pattern share the bottom-right cell.
        val halfW = containerWidth / 2
        val halfH = containerHeight / 2
        return when (count) {
            1 -> IntRect(0, 0, containerWidth, containerHeight)
            2 -> {
                // 2 left/right
                if (index == 0) IntRect(0, 0, halfW, containerHeight)
                else IntRect(halfW, 0, halfW, containerHeight)
            }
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
                    0 -> IntRect(0, 0, halfW, halfH)
                    1 -> IntRect(halfW, 0, halfW, halfH)
                    2 -> IntRect(0, halfH, halfW, halfH)
                    3 -> IntRect(halfW, halfH, halfW, halfH)
                    else -> IntRect(halfW, halfH, halfW, halfH)
                }
            }
        }
    }

    /**
     * Main-looper handler for the media-switch timeout.
     */
    private val idleHandler = Handler(Looper.getMainLooper())
    /**
     * Scheduled by resetIdleTimer and cancelled by processPendingMedia.
     */
    private val idleRunnable = Runnable {
        checkMediaSwitchTimeout()
    }

    /**
     * Releases the switch gate and cancels its timeout. A queued URL is taken and setMediaUrl runs
     * for it on the VLC thread. mediaPending stays false for that switch, and currentUrl and the
     * stream hints keep the values from the earlier setMedia.
     */
    private fun processPendingMedia() {
        mediaPending = false
        idleHandler.removeCallbacks(idleRunnable)
        pendingCommand?.let {
            pendingCommand = null
            Log.d(logTag, "Processing queued setMedia for URL: $it")
            vlcHandler.post {
                setMediaUrl(it)
            }
        }
    }

    // Makes sure the video layout is opaque, visible and black-backed, then re-checks after 100 ms
    private fun scheduleSurfaceValidation() {
        // Both checks run on the UI thread through the view's message queue, the first soon and
        // the second 100 ms later. A background that is not a ColorDrawable counts as not black
        // and is replaced.
        try {
            if (!::videoLayout.isInitialized) {
                Log.w(logTag, "validateVideoSurface: videoLayout not initialized")
                return
            }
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
                // Example: a transparent ColorDrawable is not BLACK, so the background is replaced
                // with solid black.
                if ((if (background is ColorDrawable) background.color else 0) != Color.BLACK) {
                    Log.w(logTag, "validateVideoSurface: Setting background to BLACK for proper compositing")
                    videoLayout.setBackgroundColor(Color.BLACK)
                }
                videoLayout.invalidate()
                videoLayout.requestLayout()
                Log.v(logTag, "validateVideoSurface: Surface validation completed")
            }
            // The delayed check repeats only the alpha and visibility part, not the background.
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

    /**
     * A second call returns true at once. It records videoLayout's parent, index and a copy of its
     * layout params, inserts the container into that parent, and makes the primary player slot 0.
     * videoLayout itself stays in its original parent, and layoutPrimaryVideo moves it to match
     * slot 0.
     */
    private fun enableMultiView(): Boolean {
        try {
            if (multiViewEnabled) {
                return true
            }
            val parent = videoLayout.parent as? ViewGroup ?: return false
            originalParent = parent
            originalIndex = parent.indexOfChild(videoLayout)
            // A copy is kept, since layoutPrimaryVideo later mutates videoLayout's own params
            // object.
            originalLayoutParams = ViewGroup.LayoutParams(videoLayout.layoutParams)
            val container = attachMultiView(parent)
            multiViewEntries.clear()
            // Slot 0 takes currentUrl as its URL and is marked isOriginal, so releasePlayer leaves
            // it alone.
            multiViewEntries.add(MultiViewEntry(videoLayout, mediaPlayer, "Primary", currentUrl, true))
            activeIndex = 0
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

    /**
     * Returns true even when multi-view was already off. It releases every tile except slot 0,
     * removes the container, and gives the primary player full volume and videoLayout its parent's
     * size.
     */
    private fun disableMultiView(): Boolean {
        try {
            if (multiViewEnabled) {
                // Release every entry except the primary one at index 0
                for (i in multiViewEntries.size - 1 downTo 0) {
                    if (i != 0) {
                        val entry = multiViewEntries[i]
                        releasePlayer(entry)
                        (entry.layout.parent as? ViewGroup)?.removeView(entry.layout)
                    }
                }
                multiViewEntries.clear()
                activeIndex = 0
                (multiViewContainer?.parent as? ViewGroup)?.removeView(multiViewContainer)
                multiViewContainer = null
                multiViewEnabled = false
                singleViewMode = false
                // Set now and once more after videoLayout's next posted message.
                mediaPlayer.setVolume(100)
                videoLayout.post {
                    mediaPlayer.setVolume(100)
                }
                // Also clears the translation left by layoutPrimaryVideo.
                resizeVideoLayout()
            }
            return true
        } catch (e: Exception) {
            reportError("disableMultiView", e)
            return false
        }
    }

    /**
     * Clears FLAG_KEEP_SCREEN_ON on the UI thread and, on TV, releases audio focus.
     * wakelockEnabled is cleared at once, before the posted window change runs.
     */
    private fun disableWakelock() {
        Log.d(logTag, "disableWakelock() called - current state: wakelockEnabled=$wakelockEnabled")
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
                if (isAndroidTv()) {
                    Log.d(logTag, "Android TV detected - releasing audio focus")
                    abandonAudioFocus()
                }
            } catch (e: Exception) {
                SharedUtilities.logError(logTag, "Error disabling wakelock: ${e.message}", e, "Wakelock")
            }
        }
    }

    /**
     * Applies pendingSeekMs once, marks it done and clears it, then sends initialSeekComplete with
     * the position. The context argument is only logged. A pending value of 0 is applied as a seek
     * to 0.
     */
    private fun performInitialSeekIfNeeded(context: Int) {
        try {
            val pending = pendingSeekMs
            if (pending != null && !initialSeekDone) {
                Log.i(logTag, "[Android] ($context): Performing pending initial seek to $pending ms")
                mediaPlayer.setTime(pending)
                initialSeekDone = true
                pendingSeekMs = null

                // Inform Flutter that the initial seek completed
                invokeFlutter("initialSeekComplete", pending)
            }
        } catch (e: Exception) {
            reportError("performInitialSeekIfNeeded", e)
        }
    }

    /**
     * Copy cacert.pem from Flutter assets to app storage, rewriting it when its SHA-256 changes
     */
    private fun prepareCaBundle(): String? {
        // Reads the bundled asset through the Flutter asset lookup key. It writes certs/cacert.pem
        // and its hash file only when the stored hash differs or the bundle file is missing, then
        // returns the absolute path. It returns null if the directory can't be made or anything
        // throws.
        try {
            val loader = FlutterInjector.instance().flutterLoader()
            val lookupKey = loader.getLookupKeyForAsset("assets/cacert.pem")
            val pemBytes = applicationContext.assets.open(lookupKey).use { input -> input.readBytes() }
            val hash = sha256Hex(pemBytes)

            val certsDir = File(applicationContext.filesDir, "certs")
            if (!certsDir.exists() && !certsDir.mkdirs()) {
                Log.e(logTag, "Failed to create certs directory: ${certsDir.absolutePath}")
                return null
            }

            val bundleFile = File(certsDir, "cacert.pem")
            val hashFile = File(certsDir, "cacert.sha256")

            val existingHash = if (hashFile.exists()) hashFile.readText() else null
            // The hash is written after the bundle. If the second write fails, the stored hash
            // differs on the next call and both files are written again.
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

    /**
     * Each call cancels the previous timeout, so forwarding stays on until durationMs after the
     * latest call. Example: calls at 0 and 3 s with 5000 ms turn it off at 8 s.
     */
    private fun enableKeyForwardingTemporarily(reason: String, durationMs: Long) {
        // Cancel any existing key forwarding timeout
        keyForwardingRunnable?.let { keyForwardingHandler.removeCallbacks(it) }

        if (!keyForwardingEnabled) {
            Log.d(logTag, " KEY_FORWARDING: Temporarily enabling Flutter key forwarding ($reason)")
        }

        keyForwardingEnabled = true

        // Disable Flutter key forwarding after specified duration
        val runnable = Runnable {
            keyForwardingEnabled = false
            Log.d(logTag, " KEY_FORWARDING: Disabled Flutter key forwarding after ${durationMs}ms ($reason)")
        }
        keyForwardingRunnable = runnable

        keyForwardingHandler.postDelayed(runnable, durationMs)
    }

    /**
     * Sets FLAG_KEEP_SCREEN_ON on the UI thread, and both API branches add the same flag. On TV it
     * also takes audio focus. If the window change throws, wakelockEnabled is set back to false.
     */
    private fun enableWakelock() {
        Log.d(logTag, "enableWakelock() called - current state: wakelockEnabled=$wakelockEnabled")
        wakelockEnabled = true
        runOnUiThread {
            try {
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
                if (isAndroidTv()) {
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

    /**
     * rewindBy posts this to the VLC thread.
     */
    private fun seekToTime(timeMs: Long) {
        mediaPlayer.setTime(timeMs)
    }

    /**
     * Runs 300 ms after onResume restores a VOD position. It plays if playback is still off and
     * media is set.
     */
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

    /**
     * Sends the input-restoring key pulse. onTrimMemory calls it 500 ms after a critical trim
     * while nothing is playing.
     */
    private fun handleMemoryPressure() {
        restoreFlutterInput("memory pressure/VLC resource release")
    }

    /**
     * Records a normal exit, so checkCrashMarker stays silent at the next launch. onStop and a
     * finishing onDestroy call it.
     */
    private fun clearRunningMarker() {
        try {
            if (::sharedPref.isInitialized) {
                with(sharedPref.edit()) {
                    putBoolean("native_running_marker", false)
                    apply()
                }
            }
        } catch (_: Throwable) {
        }
    }

    private fun showResumeToast(activity: MainActivity) {
        activity.invokeFlutter("showToast", mapOf("message" to "Resuming playback..."))
    }

    /**
     * Formats mm:ss with the given locale. Minutes do not wrap at 60, so 3725000 ms shows "62:05".
     * showRewindToast and showRestoreToast use the same arithmetic.
     */
    private fun showSeekToast(positionMs: Long, minSecFormat: Locale, activity: MainActivity) {
        val minutes = positionMs / 60000
        val seconds = (positionMs % 60000) / 1000
        val timeStr = String.format(minSecFormat, "%02d:%02d", minutes, seconds)
        activity.invokeFlutter("showToast", mapOf("message" to "Seeking to $timeStr..."))
    }

    private fun showRewindToast(positionMs: Long, minSecFormat: Locale, activity: MainActivity) {
        val minutes = positionMs / 60000
        val seconds = (positionMs % 60000) / 1000
        val timeStr = String.format(minSecFormat, "%02d:%02d", minutes, seconds)
        activity.invokeFlutter("showToast", mapOf("message" to "Rewinding to $timeStr..."))
    }

    private fun showRestoreToast(lastPositionMs: Long, minSecFormat: Locale, activity: MainActivity) {
        val minutes = lastPositionMs / 60000
        val seconds = (lastPositionMs % 60000) / 1000
        val timeStr = String.format(minSecFormat, "%02d:%02d", minutes, seconds)
        activity.invokeFlutter("showToast", mapOf("message" to "Restoring to $timeStr..."))
    }

    /**
     * Uses a native Toast on the calling thread instead of Flutter's showToast. onResume posts it
     * to the UI thread.
     */
    private fun showLiveResumeToast(activity: MainActivity) {
        Toast.makeText(activity, "Resuming live stream...", Toast.LENGTH_SHORT).show()
    }

    private fun handleTvWakeResume(activity: MainActivity) {
        activity.restoreFlutterInput("TV sleep/wake resume")
    }

    private fun handleTvWakeRestart(activity: MainActivity) {
        activity.restoreFlutterInput("TV sleep/wake restart")
    }
    /**
     * Taken from videoLayout's declared layout params in onCreate, which may be a pixel size or a
     * MATCH_PARENT or WRAP_CONTENT constant. resizeVLCFull uses these values.
     */
    private var screenWidth: Int = 0
    private var screenHeight: Int = 0

    /**
     * Only logs. The configuration change brings no layout or player work here.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Log.v("MainActivity.kt", "onConfigurationChanged()")
    }

    /**
     * Creates the container once and inserts it into root just before the view with id
     * video_anchor, or at the end if there is none, filling the root.
     */
    private fun attachMultiView(root: ViewGroup): FrameLayout {
        val container = multiViewContainer ?: FrameLayout(this).apply {
            multiViewContainer = this
            setBackgroundColor(Color.TRANSPARENT)
        }
        if (container.parent != root) {
            (container.parent as? ViewGroup)?.removeView(container)

            // Taking the anchor's index places the container below the anchor in drawing order.
            val anchor = root.findViewById<View>(R.id.video_anchor)
            val idx = anchor?.let { root.indexOfChild(it) } ?: root.childCount

            root.addView(container, idx, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT))

            // The slot layout follows the container's size, so it is redone after every layout
            // change of size (the slot layout itself lays the container out again), posted so it
            // runs after the current pass.
            container.addOnLayoutChangeListener { _, l, t, r, b, oldL, oldT, oldR, oldB ->
                if (multiViewEnabled) {
                    if (r - l != oldR - oldL || b - t != oldB - oldT) container.post { layoutVideoSlots() }
                }
            }
        }
        return container
    }

    /**
     * Public wrapper over the one-minute restart window. It returns true when started is 60000 ms
     * or more before now.
     */
    fun checkStale(now: Long, started: Long): Boolean =
        isOutsideRestartWindow(now, started)

    /**
     * Sets the audio and subtitle track ids chosen through setAudioTrack and setSpu on the current
     * player again after a reconnect. Unset or -1 ids are skipped.
     */
    private fun reapplyTracks() {
        storedAudioTrackId?.takeIf { it != -1 }?.let { id ->
            Log.d(logTag, "[Reconnect] Re-applying stored audio track ID: $id")
            if (!callIntSetter(mediaPlayer, "audioTrack", id)) {
                Log.w(logTag, "[Reconnect] Unable to re-apply audio track (API mismatch)")
            }
        }
        storedSpuTrackId?.takeIf { it != -1 }?.let { id ->
            Log.d(logTag, "[Reconnect] Re-applying stored SPU track ID: $id")
            if (!callIntSetter(mediaPlayer, "spuTrack", id)) {
                Log.w(logTag, "[Reconnect] Unable to re-apply subtitle track (API mismatch)")
            }
        }
        // Cleared even when a setter is missing, so the reapply is not retried on later events.
        pendingResume = false
    }

    /**
     * fastForwardBy posts this to the VLC thread.
     */
    private fun seekMediaTime(targetMs: Long) {
        mediaPlayer.setTime(targetMs)
    }

    /**
     * Applies a pending initial seek on the first Opening, Buffering or Playing event after it was
     * set. The event type is passed as the context number that gets logged.
     */
    private fun handlePendingSeek(event: MediaPlayer.Event) {
        if (pendingSeekMs == null) return
        if (!initialSeekDone &&
            (event.type == MediaPlayer.Event.Playing ||
                    event.type == MediaPlayer.Event.Buffering ||
                    event.type == MediaPlayer.Event.Opening)
        ) {
            performInitialSeekIfNeeded(event.type)
        }
    }

    private fun showToast(ctx: Context, msg: String, len: Int) {
        Toast.makeText(ctx, msg, len).show()
    }

    /**
     * Brings videoLayout above its siblings.
     */
    private fun vlcViewFront() {
        Log.v("MyApplication.kt", "vlcViewFront")
        videoLayout.bringToFront()
    }

    /**
     * Brings the Flutter fragment container to the front, which places the video behind the
     * Flutter UI.
     */
    private fun vlcViewBack () {
        Log.v("MyApplication.kt", "vlcViewBack")
        findViewById<View>(R.id.flutter_fragment_container)?.bringToFront()
    }

    /**
     * Missing arguments become 0, so a call without width and height gives a zero-size video view
     * at the given or zero position.
     */
    private fun resizeVlcSmall(call: MethodCall) {
        Log.v("MyApplication.kt", "resizeVlcSmall")
        val width = call.argument<Int>("width")
        val height = call.argument<Int>("height")
        val x = call.argument<Double>("x")
        val y = call.argument<Double>("y")
        // x and y are applied as the view's x and y, and width and height as its layout size.
        positionVideoLayout(x ?: 0.0, y ?: 0.0, width ?: 0, height ?: 0)
    }

    private fun resizeVLCFull() {
        Log.v("MyApplication.kt", "resizeVLCFull")
        positionVideoLayout(0.0, 0.0, screenWidth, screenHeight)
    }

    /**
     * Position is applied by translation rather than by margins, because videoLayout stays in its
     * own parent.
     */
    private fun layoutPrimaryVideo(x: Int, y: Int, width: Int, height: Int) {
        val layoutParams = videoLayout.layoutParams
        layoutParams.width = width
        layoutParams.height = height
        videoLayout.layoutParams = layoutParams
        videoLayout.translationX = x.toFloat()
        videoLayout.translationY = y.toFloat()
        // During a layout pass, the layout request is posted to the next message instead of being
        // made now.
        if (videoLayout.isInLayout) {
            videoLayout.post {
                requestVideoLayout()
            }
        } else {
            videoLayout.requestLayout()
        }
    }
    private fun requestVideoLayout() {
        videoLayout.requestLayout()
    }

    // Reads a property through its getter, falling back to the declared field.
    private fun getString(target: Any, propName: String): String? {
        // Example: "language" tries getLanguage() first, then a field named language declared in
        // the object's own class, not in superclasses.
        val getter = "get" + (if (propName.isNotEmpty()) propName.substring(0, 1).uppercase() + propName.substring(1) else propName)
        val v = invokeGetter(target, getter) ?: try {
            val f = target.javaClass.getDeclaredField(propName)
            f.isAccessible = true
            f.get(target)
        } catch (_: Exception) { null }
        return v?.toString()
    }

    /**
     * Looks only at public methods, so unlike getInt it has no field fallback. A returned Long or
     * other Number is narrowed to Int.
     */
    private fun callIntGetter(target: Any, getterBase: String): Int? {
        val getterName = "get" + getterBase.replaceFirstChar { it.uppercase() }
        return try {
            val m = target.javaClass.methods.firstOrNull { it.name == getterName && it.parameterTypes.isEmpty() }
            val r = m?.invoke(target)
            when (r) {
                is Int -> r
                is Number -> r.toInt()
                else -> null
            }
        } catch (_ : Exception) { null }
    }

    // Reads a property through its getter, falling back to the declared field.
    private fun getInt(target: Any, propName: String): Int? {
        // Same lookup as getString. A Number result is narrowed with toInt, and anything else
        // gives null.
        val getter = "get" + (if (propName.isNotEmpty()) propName.substring(0, 1).uppercase() + propName.substring(1) else propName)
        val v = invokeGetter(target, getter) ?: try {
            val f = target.javaClass.getDeclaredField(propName)
            f.isAccessible = true
            f.get(target)
        } catch (_: Exception) { null }
        return when (v) {
            is Int -> v
            is Number -> v.toInt()
            else -> null
        }
    }

    // Calls a public no-argument method by name; null if it is missing or fails.
    private fun invokeGetter(target: Any, methodName: String): Any? {
        return try {
            val method = target.javaClass.methods.firstOrNull { it.name == methodName && it.parameterTypes.isEmpty() }
            method?.invoke(target)
        } catch (_: Exception) { null }
    }

    /**
     * Single daemon thread that queues key sends, so key-down and key-up keep their order.
     */
    private lateinit var keyEventExecutor: ExecutorService

    /**
     * Builds LibVLC, reads manifest meta-data and saved preferences, selects the splash video on
     * first launch, sets the layout, and gets or creates the cached Flutter engine. It then
     * creates the method channel, the VlcOps thread and the player, starts the saved URL, and
     * attaches the Flutter fragment. The channel and VLC thread are set up after the first try
     * block, so a failure inside that block still reaches them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.v(logTag, "onCreate() Started")
        // On API 31+ the PiP params are set up front with auto-enter, so the system can enter PiP
        // on its own when the user leaves.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) setPictureInPictureParams(PipParamsFactory.newBuilder().setAutoEnterEnabled(true).setAspectRatio(Rational(16, 9)).build())
        setVolumeControlStream(AudioManager.STREAM_MUSIC)
        try {
            val options = ArrayList<String>()
            // Lets LibVLC reconnect HTTP streams on its own.
            options.add("--http-reconnect")
            // network-caching is in milliseconds, so 30000 buffers 30 s.
            options.add("--network-caching=$defaultNetworkCacheMs")
            options.add("--text-renderer=$textRenderer")

            try {
                 // If LibVLC rejects these options it is retried with defaults. If that also
                 // fails, libVlc stays unset, and the player creation below fails inside its own
                 // try.
                 libVlc = LibVLC(this, options)
            } catch (e: Exception) {
                 Log.e(logTag, "CRITICAL: Failed to initialize LibVLC with options: $options. Retrying with default options.", e)
                 try {
                     libVlc = LibVLC(this)
                 } catch (ex: Exception) { Log.e(logTag, "CRITICAL: Failed to initialize LibVLC with default options. App cannot play video.", ex) }
            }
            // Missing meta-data keys give empty strings.
            buildTime = getMetaDataString(this, "org.lorrovo.flplayer.build_time") ?: ""
            flutterVersion = getMetaDataString(this, "org.lorrovo.flplayer.flutterVersion") ?: ""
            Log.v(logTag, "onCreate() buildtime: $buildTime flutterVersion: $flutterVersion")
            Log.d(logTag, "Context class: ${MainActivity::class.java.name}")
            // Private preferences file shared by every saved value in this class.
            sharedPref = getSharedPreferences("LORROVO", Context.MODE_PRIVATE)
            Log.v(logTag, "onCreate() sharedPref: $sharedPref")
            // getString's null default becomes the text "null" through toString. An empty saved
            // value stays empty.
            currentUrl = sharedPref.getString("currentUrl", "").toString()
            userAgent = sharedPref.getString("userAgent", "").toString()
            lastLocalProxyEnabled = sharedPref.getBoolean("lastLocalProxyEnabled", false)
            Log.v(logTag, "onCreate() currentUrl: $currentUrl userAgent: $userAgent lastLocalProxyEnabled: $lastLocalProxyEnabled")
            // An empty saved URL, or the splash itself, selects the bundled splash video, so
            // setupPlayer below has a URL.
            if (currentUrl.isEmpty() || currentUrl == "android.resource://" + packageName + "/assets/apexsplash.m4v") {
                 currentUrl = "android.resource://" + packageName + "/assets/apexsplash.m4v"
                 Log.v(logTag, "onCreate: First launch detected, setting splash video")
            } else {
                 Log.v(logTag, "onCreate: Found saved URL for auto-resume: $currentUrl")
            }
            supportActionBar?.hide()
            @Suppress("DEPRECATION")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { window.insetsController?.hide(WindowInsets.Type.statusBars()) } else { window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN) }
            Log.d(logTag, "Setting content view with R.layout.activity_main")
            setContentView(R.layout.activity_main)
            // Reuses an engine warmed elsewhere under backgroundEngineId. Otherwise it starts one
            // here and caches it for the fragment.
            val pre = FlutterEngineCache.getInstance().get(backgroundEngineId)
            if (pre != null) {
                 flutterEngine = pre
                 Log.d(logTag, "Retrieved pre-warmed FlutterEngine ($backgroundEngineId) from cache. HashCode: ${flutterEngine.hashCode()}")
            } else {
                 Log.w(logTag, "Pre-warmed engine not found in cache. Creating new FlutterEngine.")
                 flutterEngine = FlutterEngine(this)
                 flutterEngine.dartExecutor.executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault())
                 FlutterEngineCache.getInstance().put(backgroundEngineId, flutterEngine)
            }
            // The plugin is added to whichever engine was chosen, including a reused one.
            flutterEngine.plugins.add(VodThumbnailPlugin())
            Log.d(logTag, "VodThumbnailWorkerPlugin registered")
            // First key channel. onResume, onRestart and PiP exit replace it.
            keyEventChannel = KeyEventChannel(flutterEngine.dartExecutor.binaryMessenger)
            // Threads come from createKeyEventSenderThread, which makes them daemon threads.
            keyEventExecutor = Executors.newSingleThreadExecutor { runnable -> createKeyEventSenderThread(runnable) }

            // Back is fully consumed here. It goes to the Flutter navigator, and if Flutter
            // doesn't pop, nothing else happens, so back does not finish the activity.
            onBackPressedDispatcher.addCallback(this, object: OnBackPressedCallback(true) {
                    override fun handleOnBackPressed() { Log.i(logTag, "OnBackPressedDispatcher callback triggered in MainActivity."); val fragment = supportFragmentManager.findFragmentByTag("flutter_fragment") as FlutterFragment?; if (fragment?.popSystemNavigator() == true) { Log.i(logTag, "OnBackPressedDispatcher: FlutterFragment handled the back navigation.") } else { Log.i(logTag, "OnBackPressedDispatcher: FlutterFragment did not handle back navigation; skipping default back behavior.") } }
                })

            @Suppress("DEPRECATION")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { window.insetsController?.hide(WindowInsets.Type.statusBars()) } else { window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN) }
        } catch (e: Exception) { Log.e(logTag, "On Create error: ${e.message}"); e.printStackTrace() }

        // Outside the try, so if the engine was never assigned this line throws and onCreate
        // fails.
        val binaryMessenger = flutterEngine.dartExecutor.binaryMessenger
        // Channel calls run on this background queue, which is why handleMethodCall wraps its UI
        // work in runOnUiThread.
        val taskQueue = binaryMessenger.makeBackgroundTaskQueue()
        channel = MethodChannel(binaryMessenger, "org.lorrovo.player/communicate", StandardMethodCodec.INSTANCE, taskQueue)
        // Set before the crash check below, which sends messages to Flutter.
        flutterReady = true
        Log.d(logTag, "MethodChannel org.lorrovo.player/communicate setup (background task queue) on FlutterEngine HashCode: ${flutterEngine.hashCode()}")

        // Runs before anything sets the marker in this process, so it still sees the value left by
        // the previous run.
        checkCrashMarker()
        // VLC work is serialised on this one thread: media switches, seeks, stops, the stall loop
        // and the health monitor.
        vlcThread = HandlerThread("VlcOps")
        vlcThread.start()
        vlcHandler = Handler(vlcThread.looper)
        // The stall loop and the health monitor share the VLC thread, so their ticks never run at
        // the same time as a posted setMediaUrl.
        stallCheckHandler = vlcHandler
        channel.setMethodCallHandler { call: MethodCall, result: MethodChannel.Result -> handleMethodCall(this, call, result) }
        try {
            // An empty saved user agent leaves LibVLC's default.
            if (userAgent != "") libVlc.setUserAgent("LorroVo", userAgent)
            // Player creation is in its own try. On failure, reportError sends onError and
            // mediaPlayer stays uninitialised.
            mediaPlayer = MediaPlayer(libVlc)
            // The monitor posts on the shared VlcOps handler and calls onQualityTooHigh through
            // the lambda.
            healthMonitor = PlaybackHealthMonitor(mediaPlayer, stallCheckHandler) { onQualityTooHigh() }
            mediaPlayer.setEventListener { event: MediaPlayer.Event -> onPlayerEvent(event) }
        } catch (e: Exception) { reportError("initMediaPlayer", e) }

        // The full-size values for resizeVLCFull are read from the declared layout params, not
        // from the measured size.
        videoLayout = findViewById<VLCVideoLayout>(R.id.video_layout_cont)!!
        screenWidth = getLayoutWidth(videoLayout)
        screenHeight = getLayoutHeight(videoLayout)

        // Starts playback before the Flutter fragment is attached.
        if (currentUrl.isNotEmpty()) {
             setupPlayer(Uri.parse(currentUrl))
             Log.v("MainActivity", "onCreate: Auto-playing last URL: $currentUrl")
        } else {
             Log.v("MainActivity", "onCreate: No previous URL found to auto-play")
        }

        // Create or reuse FlutterFragment
        val existingFlutterFragment = supportFragmentManager.findFragmentByTag("flutter_fragment") as FlutterFragment?
        if (existingFlutterFragment != null) Log.d(logTag, "Existing FlutterFragment found.")
        // On recreation the fragment manager restores the existing fragment by tag, so no second
        // one is added.
        val fragmentToUse = existingFlutterFragment ?: run {
            Log.d(logTag, "FlutterFragment not found, creating a new one.")
            FlutterFragment.withCachedEngine(backgroundEngineId)
                .transparencyMode(TransparencyMode.transparent)
                .build<FlutterFragment>().also { newFragment ->
                    supportFragmentManager.beginTransaction()
                        .add(R.id.flutter_fragment_container, newFragment, "flutter_fragment")
                        .commitNow()
                    Log.d(logTag, "FlutterFragment added to container (commitNow).")
                }
        }
        // Process any fragment transactions still pending.
        supportFragmentManager.executePendingTransactions()

        // Capture FlutterView immediately if available; this helps with early focus attempts.
        try {
            // The view may not exist yet, in which case the lifecycle callback below captures it
            // later.
            val view = fragmentToUse.view // Use the correct fragment instance
            if (view is FlutterView) {
                flutterView = view
                flutterView?.isFocusable = true
                flutterView?.isFocusableInTouchMode = true
                flutterView?.requestFocus()
                Log.d(logTag, "Captured FlutterView and requested focus immediately.")
            }
        } catch (e: Exception) {
            Log.w(logTag, "Could not capture FlutterView immediately: ${e.message}")
        }

        // Register a lifecycle callback to capture FlutterView as soon as it's created
        supportFragmentManager.registerFragmentLifecycleCallbacks(
            object : FragmentManager.FragmentLifecycleCallbacks() {
                // Fires for every fragment view. Only the tagged Flutter fragment with a
                // FlutterView is captured.
                override fun onFragmentViewCreated(
                    fm: FragmentManager,
                    f: Fragment,
                    v: View,
                    savedInstanceState: Bundle?
                ) {
                    // Ensure we're dealing with the Flutter fragment instance we expect
                    if (f.tag == "flutter_fragment" && v is FlutterView) {
                        flutterView = v
                        // Try to focus early
                        flutterView?.isFocusable = true
                        flutterView?.isFocusableInTouchMode = true
                        flutterView?.requestFocus()
                        Log.d(logTag, "FlutterView created; requested focus.")
                    }
                }
            },
            false
        )

        // Make the VLC video layout focusable and request focus on FlutterView, or on the layout as fallback.
        try {
            // videoLayout is made focusable so that it can take focus when no FlutterView has been
            // captured yet.
            videoLayout.isFocusable = true
            videoLayout.isFocusableInTouchMode = true
            // Try FlutterView first, then video layout
            if (flutterView != null) {
                flutterView?.requestFocus()
            } else {
                videoLayout.requestFocus()
            }
            Log.v(logTag, "Focus requested on startup (FlutterView preferred, VLC fallback).")
        } catch (e: Exception) {
            Log.w(logTag, "Unable to request initial focus: ${e.message}")
        }

        Log.v("MainActivity.kt", "onCreate() Finished")
    }

    /**
     * Also the fallback for setMedia's networkCacheMs when Flutter omits it or sends a value of 0
     * or less.
     */
    private val defaultNetworkCacheMs = 30000
    /**
     * Cache key shared by the engine lookup and FlutterFragment.withCachedEngine.
     */
    private val backgroundEngineId = "apex_engine"

    /**
     * Shuts down the key executor and the stall timer, and stops playback unless a stop was
     * already marked as caused by this code. LibVLC and the player are not released here.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            Log.v("MainActivity.kt", "onDestroy()")
            // onStop cleared the running marker; a real finish clears it again, as a channel call
            // since then may have set it.
            if (isFinishing) clearRunningMarker()
            // The executor is lateinit, so the check covers an onCreate that failed before
            // creating it.
            if (::keyEventExecutor.isInitialized) {
                keyEventExecutor.shutdown()
                Log.d(logTag, "onDestroy() Key event executor shutdown")
            }
            stopStallCheck()
            // After a finishing onStop, clientInitiated is already true, so no second stop is
            // issued.
            try { if (!clientInitiated && mediaPlayer.isPlaying) mediaPlayer.stop() } catch (e: Exception) { Log.w(logTag, "onDestroy(): Error stopping mediaPlayer before teardown: ${e.message}") }
            Log.v("MainActivity.kt", "onDestroy() Skipping LibVLC/mediaPlayer release by design")
        } catch (e: Exception) { reportError("onDestroy", e) }
    }

    /**
     * Media keys are acted on first, then super runs for every key. While keyForwardingEnabled is
     * set, non-system keys also go to Flutter, through the executor and then the UI thread. Media
     * keys are consumed (true), and system and other keys return super's result.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val nativeTime = System.currentTimeMillis(); val eventTime = event.eventTime
        Log.d(logTag, " INPUT_LATENCY_DEBUG: onKeyDown keyCode=$keyCode, nativeTime=$nativeTime, eventTime=$eventTime, nativeLatency=${nativeTime - eventTime}ms")
        Log.d(logTag, "onKeyDown: keyCode=$keyCode, event=$event")
        if (isMediaKeyCode(keyCode)) { Log.d(logTag, "onKeyDown: Media key pressed, processing..."); handleMediaKey(event) }
        // Super runs before the forwarding check, so the activity's default handling happens even
        // for keys that also go to Flutter.
        val superResult = super.onKeyDown(keyCode, event)
        if (!::flutterEngine.isInitialized) { Log.d(logTag, "onKeyDown: flutterEngine is not initialized, returning superResult ($superResult)"); return superResult }
        // System keys leave here. They are never forwarded to Flutter and are
        // consumed only if super consumed them.
        if (systemKeyCodes.contains(keyCode)) { Log.d(logTag, "onKeyDown: System key $keyCode - returning superResult ($superResult) to ensure system handling"); return superResult }
        val flutterEvent = KeyEventChannel.FlutterKeyEvent(event)
        val beforeFlutter = System.currentTimeMillis()
        Log.d(logTag, " INPUT_LATENCY_DEBUG: Sending to Flutter keyCode=$keyCode at $beforeFlutter (${beforeFlutter - nativeTime}ms after native)")
        // Keys are forwarded only while key forwarding is enabled; otherwise they are dropped. The
        // single-thread executor keeps each key-down ahead of its key-up.
        if (keyForwardingEnabled) { keyEventExecutor.execute { queueKeyDown(this, keyCode, beforeFlutter, flutterEvent) }; Log.d(logTag, "onKeyDown: Queued key event for background Flutter sending - keyCode=$keyCode") }
        // Media keys are consumed so the system does not act on them a second time.
        if (isMediaKeyCode(keyCode)) { Log.d(logTag, "onKeyDown: Media key ($keyCode). Returning true to consume it."); return true }
        Log.d(logTag, "onKeyDown: Regular key ($keyCode). Returning superResult ($superResult) to allow system handling and typing."); return superResult
    }

    /**
     * Media keys return true before super runs, since the action already happened on key-down.
     * Other non-system keys follow the same forwarding gate as in onKeyDown.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        val nativeTime = System.currentTimeMillis(); val eventTime = event.eventTime
        Log.d(logTag, " INPUT_LATENCY_DEBUG: onKeyUp keyCode=$keyCode, nativeTime=$nativeTime, eventTime=$eventTime, nativeLatency=${nativeTime - eventTime}ms")
        Log.d(logTag, "onKeyUp: keyCode=$keyCode, event=$event")
        // Media key-ups are never forwarded to Flutter, even while forwarding is on.
        if (isMediaKeyCode(keyCode)) { Log.d(logTag, "onKeyUp: Media key ($keyCode). Returning true to consume it (assuming handled on ACTION_DOWN)."); return true }
        val superResult = super.onKeyUp(keyCode, event)
        if (!::flutterEngine.isInitialized) { Log.d(logTag, "onKeyUp: flutterEngine is not initialized, returning superResult ($superResult)"); return superResult }
        if (systemKeyCodes.contains(keyCode)) { Log.d(logTag, "onKeyUp: System key $keyCode - returning superResult ($superResult) to ensure system handling"); return superResult }
        val flutterEvent = KeyEventChannel.FlutterKeyEvent(event)
        val beforeFlutter = System.currentTimeMillis()
        Log.d(logTag, " INPUT_LATENCY_DEBUG: Sending to Flutter keyCode=$keyCode at $beforeFlutter (${beforeFlutter - nativeTime}ms after native)")
        // Forwarding uses the same executor as onKeyDown, so each key-up is queued after its
        // key-down.
        if (keyForwardingEnabled) { keyEventExecutor.execute { queueKeyUp(this, keyCode, beforeFlutter, flutterEvent) }; Log.d(logTag, "onKeyUp: Queued key event for background Flutter sending - keyCode=$keyCode") }
        Log.d(logTag, "onKeyUp: Regular key ($keyCode). Returning superResult ($superResult) to allow system handling."); return superResult
    }

    private val tag = "MainActivity"

    /**
     * Set by onPause, on PiP entry and by startStallCheck. onStop uses it to detect a likely
     * screensaver case.
     */
    private var lastPauseTime: Long = 0L

    // Live streaming detection
    private var isLive = true

    // Background player state tracking for screensaver scenarios
    private var backgroundPlayerState: Int = 0

    // App lifecycle state tracking
    private var userPaused: Boolean = false  // Track if user manually paused vs screensaver pause

    /**
     * Only logs. A new intent does not change the media.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.v(tag, "onNewIntent() Started")
    }

    /**
     * In PiP it returns before saving, so playback and the stall checks continue. Otherwise it
     * saves position, playing state, stream kind, URL, pause source and player state for onResume,
     * stops the stall timer and notifies Flutter. The player keeps running.
     */
    override fun onPause() {
        super.onPause()
        try {
            isResumed = false
            isInBackground = true

            Log.v(logTag, "LIFECYCLE: onPause() - isInPiP: ${isInPipMode()}")

            // For PIP mode, we should not stop the stalling checks
            if (isInPipMode()) {
                Log.v(logTag, "onPause() - Skipping stopStallCheckTimer due to PiP mode")
                return
            }

            // onStop compares against this time: a stop within 5 s of it while playing counts as a
            // likely screensaver case.
            lastPauseTime = System.currentTimeMillis()
            // Save current playback state for screensaver recovery
            try {
                // Read together just before the write, so the saved values describe the same
                // moment.
                val currentPosition = mediaPlayer.time
                val isPlaying = mediaPlayer.isPlaying
                val currentPlayerState = mediaPlayer.playerState

                // Store state data including lastPauseTime for screensaver recovery
                sharedPref.edit().apply {
                    putLong("currentPositionMs", currentPosition)
                    putBoolean("wasPlayingBeforePause", isPlaying)
                    putLong("lastPauseTime", lastPauseTime)
                    putBoolean("isLiveStream", isLive)
                    putBoolean("supportsTimeshift", supportsTimeshift)
                    putBoolean("isInTimeshiftMode", inTimeshiftMode)
                    // Save comprehensive app lifecycle state
                    putString("currentUrl", currentUrl)
                    putBoolean("wasUserPaused", userPaused)  // Did user manually pause?
                    putInt("playerState", currentPlayerState)  // Player state when backgrounded
                    apply()
                }

                Log.d(tag, "onPause(): Saved comprehensive state - position: $currentPosition ms, playing: $isPlaying, userPaused: $userPaused, playerState: $currentPlayerState")
            } catch (e: Exception) {
                Log.e(tag, "onPause(): Error saving state: ${e.message}")
            }

            // The stall timer is restarted in onResume if the player is playing or buffering.
            stopStallCheck()

            // Flutter receives the lifecycle name as a plain string under appEvent.
            invokeFlutter("appEvent", "onPause")

            // The player is not paused here, so video keeps playing in background during screensaver
            if (!userPaused) {
                Log.d(tag, "onPause(): Not pausing player - allowing background playback for screensaver recovery")
            }
        } catch (e: Exception) {
            reportError("onPause", e)
        }
    }

    /**
     * Leaving PiP recreates the key channel. Entering PiP saves position, playing state, pause
     * time and stream kind, like the non-PiP path of onPause.
     */
    override fun onPictureInPictureModeChanged(isInPiP: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPiP, newConfig)

        Log.v(tag, "LIFECYCLE: onPictureInPictureModeChanged() - isInPiP: $isInPiP")

        // Recreate KeyEventChannel after leaving PiP
        if (!isInPiP) {
            try {
                Log.e(tag, " onPictureInPictureModeChanged(): RECREATING KeyEventChannel after PiP exit ")
                keyEventChannel = KeyEventChannel(flutterEngine.dartExecutor.binaryMessenger)
                Log.e(tag, " onPictureInPictureModeChanged(): KeyEventChannel recreated SUCCESSFULLY ")
            } catch (e: Exception) {
                Log.e(tag, " onPictureInPictureModeChanged(): FAILED to recreate KeyEventChannel: ${e.message} ")
            }
        }

        if (isInPiP) {
            // Entering PiP mode - save the pause time and playback state for onResume
            lastPauseTime = System.currentTimeMillis()
            sharedPref.edit().apply {
                putLong("currentPositionMs", mediaPlayer.time)
                putBoolean("wasPlayingBeforePause", mediaPlayer.isPlaying)
                putLong("lastPauseTime", lastPauseTime)
                putBoolean("isLiveStream", isLive)
                apply()
            }
        }
    }

    /**
     * Sends display metrics once the channel exists. scaledDensity is density times the font
     * scale, for example 2.0 × 1.15 = 2.3.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        if (flutterReady) {
            val dm = resources.displayMetrics
            // The font scale comes from the current configuration, so a user text-size setting is
            // included.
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

    /**
     * Recreates the key channel and sends the input pulse 1 s later. It also reattaches the
     * player's views to videoLayout, since onStop detaches them when backgrounding, and checks the
     * surface again.
     */
    override fun onRestart() {
        super.onRestart()
        Log.v(logTag, "onRestart()")
        // Back in the foreground, so a crash from here on is reported at the next launch.
        markNativeRunning()
        Log.e(tag, " DEBUGGING: onRestart() method called - KeyEventChannel fix should execute ")

        // Re-establish critical connections when returning to the app
        try {
            Log.d(tag, "onRestart(): Attempting KeyEventChannel recreation...")
            keyEventChannel = KeyEventChannel(flutterEngine.dartExecutor.binaryMessenger)
            Log.d(tag, "onRestart(): KeyEventChannel recreated successfully")

            // TV-specific wake-up handling
            Handler(Looper.getMainLooper()).postDelayed({
                handleTvWakeRestart(this)
            }, 1000)

        } catch (e: Exception) {
            Log.e(tag, "onRestart(): CRITICAL ERROR recreating KeyEventChannel: ${e.message}")
            Log.e(tag, "onRestart(): Stack trace: ${e.stackTrace.joinToString()}")
        }

        // Its own try, so a key channel failure above does not stop the reattach.
        try {
            // Reattach video views
            mediaPlayer.attachViews(videoLayout, null, false, true)

            // Validate surface state after restart
            scheduleSurfaceValidation()

            Log.d(tag, "onRestart(): Views reattached successfully")
        } catch (e: Exception) {
            Log.e(tag, "onRestart(): Error reattaching views: ${e.message}")
        }

        // Flutter receives the lifecycle name as a plain string under appEvent.
        invokeFlutter("appEvent", "onRestart")
    }

    /**
     * Recreates the key channel and opens key forwarding for 5000 ms, then resumes from the state
     * onPause saved. Cases: screensaver recovery (same URL, under 10 minutes, not paused by the
     * user, a saved position), a VOD restore within 30 minutes, a user pause with no action, or a
     * player left in the background. It then arms the stall check and notifies Flutter.
     */
    override fun onResume() {
        super.onResume()

        // Re-create KeyEventChannel on every resume, in case the channel was detached
        try {
            Log.e(tag, " onResume(): ATTEMPTING KeyEventChannel recreation - TV REMOTE FIX ")
            keyEventChannel = KeyEventChannel(flutterEngine.dartExecutor.binaryMessenger)
            Log.e(tag, " onResume(): KeyEventChannel recreated SUCCESSFULLY - REMOTE SHOULD WORK ")
            // Lets remote keys reach Flutter right after wake. The timeout then turns forwarding
            // off again.
            enableKeyForwardingTemporarily("TV sleep/wake resume", 5000L)

            // TV-specific wake-up handling for remote restoration
            Handler(Looper.getMainLooper()).postDelayed({
                handleTvWakeResume(this)
            }, 1000)

        } catch (e: Exception) {
            Log.e(tag, " onResume(): CRITICAL FAILURE recreating KeyEventChannel: ${e.message} ")
            Log.e(tag, " Stack trace: ${e.stackTraceToString()} ")
        }

        flutterReady = true
        isResumed = true
        isInBackground = false
        isEnteringPiP = false

        Log.v(tag, "LIFECYCLE: onResume()")

        Log.d(tag, "onResume(): Views remained attached during screensaver - instant video recovery")

        // Only logged, and focus is not changed here.
        val focusedView = window.currentFocus
        if (focusedView != null) {
            Log.v(tag, "FOCUS: Current focus is: $focusedView")
        } else {
            Log.v(tag, "FOCUS: No view currently has focus.")
        }

        // Restore playback state if we were playing before
        try {
            // Defaults describe a live stream with nothing saved, which takes none of the restore
            // branches.
            val savedPosition = sharedPref.getLong("currentPositionMs", 0L)
            val wasPlaying = sharedPref.getBoolean("wasPlayingBeforePause", false)
            val lastPause = sharedPref.getLong("lastPauseTime", 0L)
            val savedIsLiveStream = sharedPref.getBoolean("isLiveStream", true)
            val savedSupportsTimeshift = sharedPref.getBoolean("supportsTimeshift", false)
            val savedIsInTimeshiftMode = sharedPref.getBoolean("isInTimeshiftMode", false)
            val savedUrl = sharedPref.getString("currentUrl", "")
            val savedWasUserPaused = sharedPref.getBoolean("wasUserPaused", false)

            // With no saved pause time this is the whole clock value, so none of the time-limited
            // branches apply.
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

            // Example: paused 4 minutes ago on the same URL at 600000 ms, not by the user, with
            // media set, is screensaver recovery.
            if (isScreenSaverRecovery && mediaPlayer.media != null) {
                // Screensaver recovery scenario
                val currentPosition = mediaPlayer.getTime()
                // Compares where the player is now with where onPause saved it.
                val positionDiff = abs(currentPosition - savedPosition)

                Log.d(tag, "onResume(): Screensaver recovery detected - " +
                      "saved: ${savedPosition}ms, current: ${currentPosition}ms, diff: ${positionDiff}ms")

                // VOD resumes in place or seeks back. Live may seek back only in timeshift, and
                // then resumes only after a short pause.
                if (!savedIsLiveStream) {
                    // VOD content - smart position handling for screensaver recovery
                    if (positionDiff < 5000) { // Less than 5 seconds = smart unpause
                        Log.d(tag, "onResume(): Position within 5s threshold, attempting smart unpause")
                        runOnUiThread {
                            showResumeToast(this)
                        }

                        // wasPlaying false means playback was already paused when onPause ran, so
                        // it stays paused.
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
                        // Example: saved 600000 and current 0 give a diff of 600000, so seek back
                        // to 600000 first.
                        Log.d(tag, "onResume(): Position changed by ${positionDiff}ms, seeking to saved position $savedPosition ms")
                        val locale = resources.configuration.locales[0]
                        runOnUiThread {
                            showSeekToast(savedPosition, locale, this)
                        }

                        // Seek back to where we left off
                        mediaPlayer.setTime(savedPosition)

                        // Only resume if we were playing before and player isn't playing
                        if (wasPlaying && !mediaPlayer.isPlaying) {
                            // Plays 200 ms after the seek, and only if media is still set and
                            // nothing else has started it.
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
                        // Example: a timeshift pause of 90 s seeks back to the saved spot, while
                        // one of 3 minutes skips the seek and rejoins live.
                        val maxTimeshiftAge = 120000L // 2 minutes
                        if (timeSincePause < maxTimeshiftAge) {
                            Log.d(tag, "onResume(): Live stream with timeshift, restoring position $savedPosition ms")
                            val locale = resources.configuration.locales[0]
                            runOnUiThread {
                                showRewindToast(savedPosition, locale, this)
                            }
                            // Seek to saved timeshift position
                            mediaPlayer.setTime(savedPosition)
                        } else {
                            Log.d(tag, "onResume(): Timeshift position too old (${timeSincePause}ms), resuming live")
                        }
                    }

                    // For live streams, only resume if paused briefly
                    val maxLiveResumeTime = 60000L // 1 minute
                    // A live stream resumes only after a pause under 60 s. Longer gaps leave it
                    // stopped.
                    if (wasPlaying && !mediaPlayer.isPlaying && timeSincePause < maxLiveResumeTime) {
                        Log.d(tag, "onResume(): Resuming live stream after brief screensaver pause")
                        runOnUiThread {
                            showLiveResumeToast(this)
                        }
                        if (canHandlePlay("onResume.liveResume")) {
                            mediaPlayer.play()
                        }
                    }
                }
            } else if (savedPosition > 0 && !savedWasUserPaused) {
                // Non-screensaver recovery for app lifecycle changes
                Log.d(tag, "onResume(): Non-screensaver recovery, checking if we should restore state")

                // Live streams are not restored in this branch, and VOD only within 30 minutes of
                // the pause.
                if (!savedIsLiveStream && timeSincePause < 30 * 60 * 1000) { // 30 minutes
                    Log.d(tag, "onResume(): Restoring VOD position after app lifecycle change")
                    val locale = resources.configuration.locales[0]
                    runOnUiThread {
                        showRestoreToast(savedPosition, locale, this)
                    }
                    // The seek runs on the main thread without the large-jump pause that runSeek
                    // uses.
                    mediaPlayer.setTime(savedPosition)

                    // Resume playback if it was playing before
                    if (wasPlaying && !mediaPlayer.isPlaying) {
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

                // backgroundPlayerState was stored by onStop. A Playing, Buffering or Paused state
                // counts as meant to play.
                if (!mediaPlayer.isPlaying && wasPlaying && mediaPlayer.media != null && !savedWasUserPaused) {
                    // Only resume if the background state indicates intent to play (playing, buffering or paused)
                    val shouldResume = when (backgroundPlayerState) {
                        MediaPlayer.Event.Playing, MediaPlayer.Event.Buffering, MediaPlayer.Event.Paused -> true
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

        // Restart the stalling check timer when playing or buffering
        if (!mediaPlayer.isPlaying) {
            // This runs outside the restore try, so it runs even if restoring failed. It reads
            // isPlaying right after any play() above. The stall check starts when the player is
            // playing, or buffering when it is not.
            if (mediaPlayer.playerState == MediaPlayer.Event.Buffering) {
                startStallCheck()
            }
        } else {
            startStallCheck()
        }

        // Flutter receives the lifecycle name as a plain string under appEvent.
        invokeFlutter("appEvent", "onResume")
    }

    override fun onStart() {
        super.onStart()
        Log.v(logTag, "onStart()")
    }

    // LibVLC & Player
    private var currentAudioTracks = listOf<org.videolan.libvlc.MediaPlayer.TrackDescription>()

    private val TOO_SLOW_LIMIT = 30

    private var methodChannelRetryLimit = 0

    /**
     * Set just before enterPiP is called. onStop consumes it once to skip stopping, and onResume
     * or a refused request clears it.
     */
    private var isEnteringPiP = false

    private lateinit var handlerThread: HandlerThread
    private lateinit var handler: Handler

    // Polls VLC statistics every interval and calls onTooSlow once playback has looked frozen long enough
    private class PlaybackHealthMonitor(
        private val player: MediaPlayer,
        private val handler: Handler,
        private val onTooSlow: () -> Unit
    ) {
        /**
         * Poll period. Each frozen poll adds this amount to badStreakMillis.
         */
        private val INTERVAL_MS = 1000L

        /**
         * Counter values from the previous poll. The freeze check uses the differences between
         * polls.
         */
        private var prevDisplayedPictures = 0L
        private var prevLostPictures = 0L
        private var prevDecodedVideo = 0L
        private var prevPlayedABuffers = 0L
        private var prevDecodedAudio = 0L
        private var prevReadBytes = 0L

        /**
         * Accumulated frozen time. Reaching NO_VIDEO_GRACE_MILLISECONDS, 3000 ms or three frozen
         * polls with no resetting poll in between, fires onTooSlow.
         */
        private var badStreakMillis = 0L
        /**
         * A lost share above 40% of the pictures in a poll counts as frozen. Example: 6 displayed
         * and 5 lost give 5/11 ≈ 0.45, which is frozen, while 10 displayed and 2 lost give 0.17,
         * which resets the streak.
         */
        private val FREEZE_RATIO_THRESHOLD = 0.40f
        private val NO_VIDEO_GRACE_MILLISECONDS = 3 * INTERVAL_MS

        /**
         * Runs on the handler it was given, the VlcOps thread. Missing media or stats just
         * reschedule. While not playing, or while buffering, the baselines are refreshed and the
         * streak cleared, so that time does not count as frozen.
         */
        private val task = object : Runnable {
            override fun run() {
                // A released player ends the loop without rescheduling.
                if (player.isReleased) return
                
                // No media means nothing to measure yet. The loop keeps polling until media
                // appears.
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

                // Baselines are refreshed here so that the first playing poll measures only its
                // own interval.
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

                // Differences since the previous poll, taken before the baselines are overwritten
                // below.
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
                // Pictures shown plus pictures lost in this poll. When it is 0, the checks below
                // decide from decode and read progress instead.
                val totalDelta = deltaDisplayed + deltaLost

                // The ratio is only computed when pictures moved, which avoids dividing by zero.
                if (totalDelta > 0) {
                    val freezeRatio = deltaLost.toFloat() / totalDelta.toFloat()
                    if (freezeRatio > FREEZE_RATIO_THRESHOLD) {
                        frozen = true
                    } else {
                        badStreakMillis = 0
                    }
                } else if (player.isPlaying && (displayed > 0L || decodedVideo > 0L)) {
                    // No pictures this poll, but video was seen before. Decode progress clears the
                    // streak. Silent audio skips the poll without changing the streak. No bytes
                    // read counts as a network stall rather than a freeze. Bytes arriving with
                    // nothing decoded counts as frozen.
                    if (deltaDecodedVideo > 0L) {
                        badStreakMillis = 0
                    } else if (deltaPlayedBuffers <= 0L && deltaDecodedAudio <= 0L) {
                        handler.postDelayed(this, INTERVAL_MS)
                        return
                    } else if (deltaReadBytes <= 0L) {
                        android.util.Log.d("PlaybackHealthMonitor", "No video progress; no data read (deltaReadBytes=$deltaReadBytes, inputBitrate=${stats.inputBitrate}), ignoring")
                        badStreakMillis = 0
                    } else {
                        android.util.Log.w("PlaybackHealthMonitor", "Hard freeze with data flowing (deltaReadBytes=$deltaReadBytes, inputBitrate=${stats.inputBitrate})")
                        frozen = true
                    }
                } else {
                    badStreakMillis = 0
                }

                // The streak grows one interval per frozen poll.
                if (frozen) {
                    badStreakMillis += INTERVAL_MS
                    android.util.Log.w("PlaybackHealthMonitor", "Playback health poor: badStreak=${badStreakMillis}ms " +
                            "(totalDelta=$totalDelta, displayed=$displayed)")
                }

                // After onTooSlow the loop is not rescheduled. start() must be called again to
                // resume monitoring.
                if (badStreakMillis >= NO_VIDEO_GRACE_MILLISECONDS) {
                    onTooSlow()
                } else {
                    handler.postDelayed(this, INTERVAL_MS)
                }
            }
        }

        /**
         * Zeroes baselines and streak and posts the task right away.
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

        /**
         * Removes any queued poll from the handler.
         */
        fun stop() {
            handler.removeCallbacks(task)
        }
    }

    /**
     * Does nothing while entering or in PiP. Otherwise it clears the running marker, stops the
     * stall timer and notifies Flutter. A finishing activity stops and detaches. A stop within 5 s
     * of onPause while playing and not paused by the user keeps everything attached. Any other
     * move to the background keeps playing but detaches views and stores the player state for
     * onResume.
     */
    override fun onStop() {
        super.onStop()

        try {
            android.util.Log.v("MainActivity.kt", "LIFECYCLE: onStop() - isEnteringPip: $isEnteringPiP, isInPiP: ${isInPipMode()}")
            
            // Critical: Don't stop the player if we're actively entering PiP
            if (isEnteringPiP) {
                android.util.Log.d(logTag, "onStop(): Entering PiP, so not stopping player to allow playback to continue.")
                // Cleared so the next onStop, after PiP ends, is handled normally.
                isEnteringPiP = false
                return
            }

            // Covers later stops while PiP is already showing.
            if (isInPipMode()) {
                android.util.Log.d(logTag, "onStop(): In PiP mode, not stopping player.")
                return
            }

            // Leaving the foreground is a normal close: a process that ends after this did not crash.
            clearRunningMarker()
            stopStallCheck() // Stop checking for stalled playback

            invokeFlutter("appEvent", "onStop")
            
            // Determine if this is a user-initiated exit or background
            val isExiting = isFinishing || isDestroyed
            // lastPauseTime is set by onPause, PiP entry and the stall timer start. A very old
            // value makes this large.
            val timeSinceLastPause = System.currentTimeMillis() - lastPauseTime
            // Example: onPause 2 s ago, still playing and not paused by the user, is treated as a
            // screensaver, so the player and views stay attached.
            val likelyScreensaverScenario = timeSinceLastPause < 5000 && !userPaused && mediaPlayer.isPlaying

            // Finishing marks the stop as caused by this code, so the Stopped handler does not
            // reconnect.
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
                // onResume reads this to decide whether a background resume is intended.
                backgroundPlayerState = mediaPlayer.playerState
                android.util.Log.d(logTag, "onStop(): Stored player state: $backgroundPlayerState, isPlaying: ${mediaPlayer.isPlaying}")
                
                // If user had paused before backgrounding, ensure player stays paused
                if (userPaused) {
                    // A user pause is enforced here in case playback started again in the
                    // meantime.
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

    /**
     * Levels at or above TRIM_MEMORY_RUNNING_LOW count as pressure: Flutter is told and asked to
     * clear its image cache. At RUNNING_CRITICAL, a smaller network cache option is added to the
     * current media and a garbage collection is suggested. If nothing is playing, the input key
     * pulse follows 500 ms later.
     */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        android.util.Log.d(logTag, "onTrimMemory called with level: $level")

        // Flutter receives this boolean as onMemoryPressure whether or not the level counts as
        // pressure.
        val isMemoryCritical = level >= android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW

        if (flutterReady) {
            invokeFlutter("onMemoryPressure", isMemoryCritical)
            android.util.Log.d(logTag, "Sent onMemoryPressure($isMemoryCritical) to Flutter")
        } else {
            android.util.Log.w(logTag, "Flutter engine not ready, cannot send onMemoryPressure event.")
        }

        // Each step below needs at least RUNNING_LOW, and the VLC cleanup and the delayed pulse
        // also need RUNNING_CRITICAL.
        if (isMemoryCritical) {
            android.util.Log.i(logTag, "Device is under memory pressure. Consider releasing resources.")
            
            // Ask Flutter to clear its image cache as well
            android.util.Log.w(logTag, "Clearing Flutter image cache due to memory pressure")
            // The string argument is the reason label sent along with the request.
            invokeFlutter("clearImageCache", "memory_pressure")
            
            // On critical pressure, lower VLC's network caching and suggest a garbage collection
            if (level >= android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
                // Applies only to the media set now. The next setMediaUrl builds its media with
                // networkCacheMs again.
                android.util.Log.w(logTag, "Critical memory pressure - forcing VLC resource cleanup")
                try {
                    // The option is added to the current media object. No new media is created
                    // here.
                    mediaPlayer.media?.addOption(":network-caching=1000") // Reduce network caching
                    System.gc() // Suggest garbage collection
                } catch (e: Exception) {
                    android.util.Log.e(logTag, "Error during VLC cleanup: ${e.message}")
                }
            }

            // Read after the cleanup above, just before deciding on the delayed pulse.
            val isPlayerActive = mediaPlayer.isPlaying

            // Runs only at critical level with the player idle.
            if (!isPlayerActive && level >= android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
                android.util.Log.w(logTag, "Critical memory pressure and player not active. Releasing some VLC resources.")
                Handler(Looper.getMainLooper()).postDelayed({
                    handleMemoryPressure()
                }, 500) // 500ms delay
            }
        }
    }

    /**
     * Enters PiP when the user leaves, for example with the home button, if PiP is allowed,
     * playback is running and the API is 26+. Unlike togglePip, it does not require isResumed.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        android.util.Log.v(logTag, "LIFECYCLE: onUserLeaveHint() - Player isPlaying: ${mediaPlayer.isPlaying}")
        // Flutter is told before enterPiP, so it can prepare its PiP layout.
        if (allowPiP && mediaPlayer.isPlaying && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            isEnteringPiP = true
            // Immediately notify Flutter to prepare for PiP layout
            invokeFlutter("onPrepareForPiP", null)
            enterPiP()
        } else {
            android.util.Log.v(logTag, "onUserLeaveHint: PiP not entered (allowPiP=$allowPiP, isPlaying=${mediaPlayer.isPlaying})")
        }
    }

    /**
     * Requests 16:9 PiP, and on API 31+ sets auto-enter again. A refused or failed request clears
     * isEnteringPiP so onStop handles the stop normally.
     */
    fun enterPiP() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                var builder = PipParamsFactory.newBuilder()
                    .setAspectRatio(Rational(16, 9))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    builder.setAutoEnterEnabled(true)
                }
                // The result tells whether the system accepted the request.
                val entered = enterPictureInPictureMode(builder.build())
                android.util.Log.v(logTag, "enterPiPMode(): requested, entered=$entered, isInPiP=${isInPictureInPictureMode}")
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

    /**
     * Slot rectangle in container pixels, as left, top, width and height rather than right and
     * bottom.
     */
    private data class IntRect(val left: Int, val top: Int, val width: Int, val height: Int)

    /**
     * One multi-view tile. isOriginal marks the primary player, which releasePlayer leaves alone,
     * and name and url are replaced through copy in replaceActive.
     */
    data class MultiViewEntry(
        val layout: VLCVideoLayout,
        val player: MediaPlayer,
        var name: String?,
        var url: String,
        val isOriginal: Boolean
    )

    /**
     * Static helpers that take the activity as an argument, including the channel dispatcher and
     * its reply helpers.
     */
    companion object {
        private const val logTag = "MainActivity.kt"

        private fun logKeyUpResponse(activity: MainActivity, keyCode: Int, isHandled: Boolean) {
            Log.d(activity.logTag, "onKeyUp: Flutter onFrameworkResponse isHandled=$isHandled for key $keyCode")
        }

        // Restart timestamps older than one minute no longer count against the budget
        private fun isOutsideRestartWindow(now: Long, timestamp: Long): Boolean {
            return now - timestamp >= 60000L
        }

        /**
         * A daemon thread does not keep the process alive on its own.
         */
        private fun createKeyEventSenderThread(runnable: Runnable): Thread {
            val thread = Thread(runnable, "FlutterKeyEventSender")
            thread.isDaemon = true
            return thread
        }

        /**
         * Second half of the wedge nudge, 300 ms after the pause. It plays only if media is still
         * set.
         */
        private fun resumeAfterNudge(activity: MainActivity) {
            if (activity.canHandlePlay("stallDetector.cheapNudgeResume")) {
                activity.mediaPlayer.play()
            }
        }

        /**
         * Dispatches every call from the Dart side on the channel's background queue. Each call's
         * name is first stored as the last native action for crash reporting. Calls that touch
         * views or need the UI thread post to it and reply from there, and VLC seeks and stops go
         * through vlcHandler. Unknown names reply notImplemented.
         */
        private fun handleMethodCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            // This write also sets the running marker, so any channel call marks the process as
            // running.
            activity.saveLastAction(call.method)
            when (call.method) {
                "setAllowPiP" -> {
                    // A missing argument enables PiP.
                    val enabled = call.argument<Boolean>("enabled") ?: true
                    activity.allowPiP = enabled
                    Log.i(activity.logTag, "Received setAllowPiP: $enabled")
                    result.success(null)
                }

                "launchVlcWithIntent" -> {
                    try {
                        val url = call.argument<String>("url")
                        val title = call.argument<String>("title") ?: "MediaBox Video"
                        val mimeType = call.argument<String>("mimeType") ?: "video/*"

                        if (url != null) {
                            Log.v("MainActivity", "Launching VLC with URL: $url")
                            val intent = Intent(Intent.ACTION_VIEW).apply {
                                setDataAndType(Uri.parse(url), mimeType)
                                putExtra("title", title)
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                setPackage("org.videolan.vlc")
                            }
                            // A null resolve result means no installed activity in that package
                            // accepts this intent.
                            if (intent.resolveActivity(activity.packageManager) != null) {
                                activity.startActivity(intent)
                                result.success(true)
                            } else {
                                Log.e("MainActivity", "VLC app not installed")
                                result.success(false)
                            }
                        } else {
                            Log.e("MainActivity", "No URL provided for launchVlcWithIntent")
                            result.success(false)
                        }
                    } catch (e: Exception) {
                        Log.e("MainActivity", "Error launching VLC: ${e.message}")
                        e.printStackTrace()
                        result.success(false)
                    }
                }

                "isAndroidTV" -> {
                    // True if any check says TV: leanback, leanback-only (API 26+), the legacy
                    // television feature (below API 33) or a television UI mode.
                    try {
                        val hasLeanback = activity.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK)
                        val hasLeanbackOnly = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            activity.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK_ONLY)
                        } else {
                            false
                        }
                        val hasTvLegacyFeature = if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
                            @Suppress("DEPRECATION")
                            activity.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_TELEVISION)
                        } else {
                            false
                        }
                        val uiModeManager = activity.getSystemService(android.content.Context.UI_MODE_SERVICE) as UiModeManager
                        val uiModeIsTv = uiModeManager.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION

                        Log.v("MainActivity", "Device TV check: FEATURE_LEANBACK=$hasLeanback, " +
                                "FEATURE_LEANBACK_ONLY=$hasLeanbackOnly, " +
                                "FEATURE_TELEVISION_LEGACY=$hasTvLegacyFeature, " +
                                "UI_MODE_TV=$uiModeIsTv")

                        // One positive check is enough.
                        result.success(hasLeanback || hasLeanbackOnly || hasTvLegacyFeature || uiModeIsTv)
                    } catch (e: Exception) {
                        Log.e("MainActivity", "Error checking if device is Android TV: ${e.message}")
                        result.success(false)
                    }
                }

                "isPlaying" -> result.success(activity.mediaPlayer.isPlaying)

                "fireKeyBoard" ->{
                    // Echoes the initial value back, or an empty string. No keyboard is shown from
                    // here.
                    val initialValue = call.argument<String>("initialValue")
                    result.success(initialValue ?: "")
                }

                "checkOS" -> {
                    try {
                        // Manufacturer, model and release version in one string, with "Android" as
                        // the fallback on error.
                        val os = "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL} ${android.os.Build.VERSION.RELEASE}"
                        result.success(os)
                    } catch (e: Exception) {
                        Log.e(activity.logTag, "Error checking OS: ${e.message}")
                        result.success("Android")
                    }
                }

                "getFlutterVersion" -> {
                    // The value arrives in a separate flutterVersion call to Flutter, and the
                    // reply itself is null.
                    activity.invokeFlutter("flutterVersion", activity.flutterVersion)
                    result.success(null)
                }

                "getBuildTime" -> {
                    activity.invokeFlutter("buildTime", activity.buildTime)
                    result.success(null)
                }

                "getDatabaseEncryptionKey" -> {
                    // Replies with the key bytes only if exactly 32 bytes came back. Otherwise it
                    // replies DB_KEY_ERROR.
                    try {
                        // Create instance of DatabaseKeyStore with the application context
                        val keyStore = DatabaseKeyStore(activity.applicationContext)
                        val key = keyStore.getOrCreateKey()
                        // A null key or any other length is reported the same way as a load
                        // failure.
                        if (key != null && key.size == 32) {
                            result.success(key)
                        } else {
                            result.error("DB_KEY_ERROR", "Failed to load database encryption key", null)
                        }
                    } catch (e: Exception) {
                        Log.e(activity.logTag, "getDatabaseEncryptionKey failed: ${e.message}")
                        result.error("DB_KEY_ERROR", e.message, null)
                    }
                }

                "getCaBundlePath" -> {
                    // A null or empty path is reported as CA_BUNDLE_ERROR.
                    try {
                        val path = activity.prepareCaBundle()
                        if (path.isNullOrEmpty()) {
                            result.error("CA_BUNDLE_ERROR", "Failed to prepare CA bundle", null)
                        } else {
                            result.success(path)
                        }
                    } catch (e: Exception) {
                        Log.e(activity.logTag, "getCaBundlePath failed: ${e.message}", e)
                        result.error("CA_BUNDLE_ERROR", e.message, null)
                    }
                }

                "requestAppExit" -> {
                    // No reply is sent here; sendAppExitState answers the result on the UI thread.
                    activity.runOnUiThread {
                        activity.sendAppExitState(result)
                    }
                }

                "disableNativeWakelock" -> {
                    // Replies true at once. The window flag change runs later on the UI thread.
                    activity.disableWakelock()
                    result.success(true)
                }

                "getDisplayDensity" -> {
                    // Like getFlutterVersion, the value arrives as a separate displayDensity call
                    // and the reply is null.
                    activity.invokeFlutter("displayDensity", activity.resources.displayMetrics.density)
                    result.success(null)
                }

                "setFontSize" -> {
                    // Replies true when size is positive and media is set, but does not change
                    // rendering. With no media it shows a toast and replies false.
                    val size = call.argument<Int>("size")
                    if (size != null && size > 0) {
                        // The media check runs before the size is used.
                        if (!activity.canHandlePlay("setFontSize")) {
                            activity.invokeFlutter("showToast", mapOf("message" to "Video not ready yet"))
                            result.success(false)
                            return
                        }
                        Log.v(activity.logTag, "setFontSize requested: $size (not directly supported)")
                        result.success(true)
                    } else {
                        activity.invokeFlutter("showToast", mapOf("message" to "Invalid font size"))
                        result.success(false)
                    }
                }

                "showToast" -> {
                    try {
                        // "short" is a string argument. Anything other than "true", in any case,
                        // gives a long toast.
                        val message = call.argument<String>("message") ?: ""
                        val shortStr = call.argument<String>("short") ?: "true"
                        val t = if (shortStr.equals("true", ignoreCase = true)) Toast.LENGTH_SHORT else Toast.LENGTH_LONG
                        activity.runOnUiThread {
                            Toast.makeText(activity, message, t).show()
                        }
                        result.success(null)
                    } catch (e: Exception) {
                        Log.e(activity.logTag, "Error showing toast: ${e.message}")
                        result.error("TOAST_ERROR", e.message, null)
                    }
                }

                "playPause" -> {
                    // handlePlayPause replies from the UI thread, so this branch returns without
                    // replying.
                    activity.runOnUiThread {
                        activity.handlePlayPause(result)
                    }
                    // Leaves the dispatcher without replying, since the posted handler sends the
                    // reply.
                    return
                }

                "getTracksInfo" -> {
                    // The reply is null, and the list itself arrives through the tracksInfo call.
                    activity.sendTracksInfo()
                    result.success(null)
                }

                "getSpuTracks" -> {
                    // The reply is null, and the list itself arrives through the spuTracks call.
                    activity.sendSpuTracks()
                    result.success(null)
                }

                "getMemoryFootprint" -> {
                    // reportMemoryUsage replies from the UI thread.
                    activity.runOnUiThread {
                        activity.reportMemoryUsage(result)
                    }
                }

                "fastForwardBy" -> {
                    try {
                        // The target is capped at the length when the length is known. Example: at
                        // 100000 ms, +30 s gives 130000, or 120000 if the length is 120000. A
                        // length of 0 or less leaves it uncapped.
                        val seconds = call.argument<Int>("seconds") ?: 0
                        val ms = seconds * 1000L

                        val currentTime = activity.mediaPlayer.time
                        val len = activity.mediaPlayer.length
                        var target = currentTime + ms
                        // No lower bound, so a negative seconds value can give a negative target.
                        if (len > 0) target = target.coerceAtMost(len)

                        Log.v(activity.logTag, "fastForwardBy: ${seconds}s -> from $currentTime to $target")
                        // The seek runs later on the VLC thread, while the reply below reports
                        // only that it was queued.
                        activity.vlcHandler.post { activity.seekMediaTime(target) }

                        result.success(true)
                    } catch (e: Exception) {
                        Log.e(activity.logTag, "Error in fastForwardBy: ${e.message}")
                        result.success(false)
                    }
                }

                "setVolume" -> {
                    val level = call.argument<Int>("level")
                    if (level != null) {
                        // Only the primary player's volume changes, not the multi-view tiles.
                        activity.mediaPlayer.setVolume(level)
                    }
                    result.success(null)
                }

                "setMediaTitle" -> {
                    try {
                        // The title goes to the window title and is saved to preferences as
                        // currentMediaTitle.
                        val title = call.argument<String>("title") ?: ""
                        Log.v(activity.logTag, "setMediaTitle: $title")

                        activity.runOnUiThread {
                            activity.setWindowTitle(title)
                        }

                        // Save media title to SharedPreferences
                        val editor = activity.sharedPref.edit()
                        // Saved with apply, so the disk write happens in the background.
                        editor.putString("currentMediaTitle", title)
                        editor.apply()

                        result.success(null)
                    } catch (e: Exception) {
                        Log.e(activity.logTag, "Error in setMediaTitle: ${e.message}")
                        result.error("SET_MEDIA_TITLE_ERROR", e.message, null)
                    }
                }

                "rewindBy" -> {
                    try {
                        // Example: at 8000 ms, rewinding 10 s gives 0 because of the lower bound.
                        val seconds = call.argument<Int>("seconds") ?: 0
                        val ms = seconds * 1000L

                        val currentTime = activity.mediaPlayer.time
                        // No upper bound is needed, since the target cannot exceed the current
                        // time.
                        val target = (currentTime - ms).coerceAtLeast(0L)

                        Log.v(activity.logTag, "rewindBy: ${seconds}s -> from $currentTime to $target")
                        activity.vlcHandler.post { activity.seekToTime(target) }

                        result.success(true)
                    } catch (e: Exception) {
                        Log.e(activity.logTag, "Error in rewindBy: ${e.message}")
                        result.success(false)
                    }
                }

                "setVideoTrack" -> {
                    // Reflective setVideoTrack. A failure is only logged, and the reply is null
                    // either way.
                    val index = call.argument<Int>("index")
                    if (index != null) {
                        val ok = activity.callIntSetter(activity.mediaPlayer, "videoTrack", index)
                        if (!ok) Log.w(activity.logTag, "setVideoTrack: Unable to set video track (API mismatch)")
                    }
                    result.success(null)
                }

                "addSlave" -> {
                    // type and selected are required. The URL may be null and is passed through
                    // unchanged.
                    val type = call.argument<Int>("type")
                    val uri  = call.argument<String>("url")
                    val sel  = call.argument<Boolean>("selected")
                    if (type != null && sel != null) {
                        activity.mediaPlayer.addSlave(type, uri, sel)
                    }
                    result.success(null)
                }

                "clearSlaves" -> {
                    // No media means nothing to clear, and the reply is still null.
                    activity.mediaPlayer.media?.clearSlaves()
                    result.success(null)
                }
                "getCodecList" -> {
                    // Replies with an empty string.
                    result.success("")
                }

                "getDuration" -> result.success(activity.mediaPlayer.length)

                "getPosition" -> {
                    // Replies with the current time. While not playing, it also saves a positive
                    // position that differs from the last save, at most once every 2000 ms.
                    try {
                        val currentPosition = activity.mediaPlayer.time
                        val currentMs = System.currentTimeMillis()

                        // Save current position to SharedPreferences when it's valid and differs
                        // Only save if position is > 0 and different from last saved position
                        if (currentPosition > 0 && !activity.mediaPlayer.isPlaying &&
                            currentPosition != activity.lastSavedPositionMs &&
                            (currentMs - activity.lastCheckMs) > 2000) {
                            val editor = activity.sharedPref.edit()
                            editor.putLong("currentPositionMs", currentPosition)
                            editor.apply()

                            activity.lastSavedPositionMs = currentPosition
                            activity.lastCheckMs = currentMs
                            Log.v("MainActivity", "Saved current position: ${currentPosition} ms")
                        }
                        // The reply is the time as a Long in milliseconds.
                        result.success(currentPosition) // Return as milliseconds (Long)
                    } catch (e: Exception) {
                        Log.e("MainActivity", "Error getting position: ${e.message}")
                        result.error("POSITION_ERROR", "Error getting position: ${e.message}", null)
                    }
                }

                "getTimeshiftPosition" -> {
                    // Timeshift position is not tracked natively; always 0
                    result.success(0)
                }

                "isInTimeshiftMode" -> {
                    // Returns the flag last set by setMedia or updateTimeshiftState.
                    result.success(activity.inTimeshiftMode)
                }

                "jumpToTimeshiftPosition" -> {
                    // The argument is only logged, and the reply is false.
                    val secondsBehindLive = call.argument<Int>("secondsBehindLive") ?: 0
                    Log.v(activity.logTag, "jumpToTimeshiftPosition requested: ${secondsBehindLive}s behind live (supportsTimeshift=${activity.supportsTimeshift}, isLive=${activity.isLive})")
                    // Timeshift jumps are not supported: always reports false
                    result.success(false)
                }

                "returnToLive" -> {
                    Log.v(activity.logTag, "returnToLive requested")
                    // Replies true but takes no player action.
                    result.success(true)
                }

                "enableNativeWakelock" -> {
                    // Replies true at once. The flag change runs later on the UI thread.
                    activity.enableWakelock()
                    result.success(true)
                }

                "isNativeWakelockEnabled" -> {
                    // Reports this class's flag, not the window state. testWakelockStatus reports
                    // both.
                    result.success(activity.wakelockEnabled)
                }

                "seekTo" -> {
                    try {
                        // The position is saved to preferences before the seek runs, so a restart
                        // uses the new spot. The seek itself runs on the UI thread in runSeek.
                        val positionMs = call.argument<Number>("positionMs")?.toLong()
                        if (positionMs != null) {
                            // With no media set, nothing is saved or seeked.
                            if (!activity.canHandlePlay("seekTo")) {
                                activity.invokeFlutter("showToast", mapOf("message" to "Video not ready yet"))
                                result.success(false)
                                return
                            }
                            Log.v("MainActivity", "Performing seek to position: $positionMs ms")

                            // Save the seek position immediately
                            val editor = activity.sharedPref.edit()
                            // Saved before the seek, so a restart resumes at the requested spot
                            // even if the seek never ran.
                            editor.putLong("currentPositionMs", positionMs)
                            editor.apply()
                            // runSeek may pause and sleep 50 ms on the UI thread for large jumps.
                            activity.runOnUiThread {
                                activity.runSeek(positionMs)
                            }

                            result.success(true)
                        } else {
                            activity.invokeFlutter("showToast", mapOf("message" to "Invalid seek position"))
                            result.success(false)
                        }
                    } catch (e: Exception) {
                        SharedUtilities.logError(activity.logTag, "Error during seek: ${e.message}", e, "VLC Seek")
                        activity.invokeFlutter("showToast", mapOf("message" to "Seek failed"))
                        result.success(false)
                    }
                }

                "setAudioDelay" -> {
                    // The delay is passed to LibVLC unchanged, and a missing value is ignored.
                    val delay = call.argument<Number>("delay")?.toLong()
                    if (delay != null) {
                        activity.mediaPlayer.setAudioDelay(delay)
                    }
                    result.success(null)
                }

                "setSpu" -> {
                    // The id is stored even when the setter is missing, so reapplyTracks tries it
                    // again after a reconnect.
                    val index = call.argument<Int>("index")
                    if (index != null) {
                        if (!activity.canHandlePlay("setSpu")) {
                            activity.invokeFlutter("showToast", mapOf("message" to "Video not ready yet"))
                            result.success(false)
                            return
                        }
                        val ok = activity.callIntSetter(activity.mediaPlayer, "spuTrack", index)
                        if (!ok) Log.w(activity.logTag, "setSpu: Unable to set subtitle track (API mismatch)")
                        // Stored after the attempt, whatever its result.
                        activity.storedSpuTrackId = index
                        result.success(true)
                    } else {
                        activity.invokeFlutter("showToast", mapOf("message" to "Invalid subtitle track"))
                        result.success(false)
                    }
                }

                "vlcViewBack" -> {
                    // The reply does not wait for the posted view change.
                    activity.runOnUiThread { activity.vlcViewBack() }
                    result.success(null)
                }

                "vlcViewFront" -> {
                    activity.runOnUiThread { activity.vlcViewFront() }
                    result.success(null)
                }

                "resizeVLC" -> {
                    // The call object is read later on the UI thread, when resizeVlcSmall runs.
                    activity.runOnUiThread {
                        activity.resizeVlcSmall(call)
                    }
                    result.success(null)
                }

                "resizeVLCFull" -> {
                    // Uses the sizes stored in onCreate.
                    activity.runOnUiThread {
                        activity.resizeVLCFull()
                    }
                    result.success(null)
                }

                "hideBuffering" -> {
                    // Forward the hide buffering request to Flutter
                    val reason = call.argument<String>("reason") ?: "android_hide"
                    // Passes the request back to Flutter as a hideBuffering call with the same
                    // reason, "android_hide" by default.
                    Log.d(activity.logTag, "hideBuffering called with reason: $reason")
                    activity.invokeFlutter("hideBuffering", mapOf("reason" to reason))
                    result.success(null)
                }

                "showAvailableSubtitles" -> {
                    // Selects the first text track with a valid id. With none, nothing changes and
                    // the reply is still null.
                    val tracks = activity.getAllTracks()
                        .map { activity.parseTrack(it) }
                    val text = tracks
                        .firstOrNull { it["type"] == "text" && (it["id"] as? Int ?: -1) != -1 }
                        ?.get("id") as? Int
                    text?.let {
                        Log.v("nacomm", "showAvailableSubtitles: $it")
                        activity.callIntSetter(activity.mediaPlayer, "spuTrack", it)
                    }
                    result.success(null)
                }
                "setAudioTrack" -> {
                    // Mirrors setSpu for audio, including storing the id for reapplyTracks.
                    val index = call.argument<Int>("index")
                    if (index != null) {
                        if (!activity.canHandlePlay("setAudioTrack")) {
                            activity.invokeFlutter("showToast", mapOf("message" to "Video not ready yet"))
                            result.success(false)
                            return
                        }
                        val ok = activity.callIntSetter(activity.mediaPlayer, "audioTrack", index)
                        if (!ok) Log.w(activity.logTag, "setAudioTrack: Unable to set audio track (API mismatch)")
                        // Stored after the attempt, whatever its result.
                        activity.storedAudioTrackId = index
                        result.success(true)
                    } else {
                        activity.invokeFlutter("showToast", mapOf("message" to "Invalid audio track"))
                        result.success(false)
                    }
                }

                "setChapter" -> {
                    // Applied directly on the calling queue, and a missing chapter is ignored.
                    val chapter = call.argument<Int>("chapter")
                    if (chapter != null) {
                        activity.mediaPlayer.setChapter(chapter)
                    }
                    result.success(null)
                }

                "setAlphaFlutterView" -> {
                    // A missing level means fully opaque (1.0).
                    val level = call.argument<Double>("level") ?: 1.0
                    Log.d(activity.logTag, "setAlphaFlutterView to $level on actualFlutterView")
                    activity.runOnUiThread { activity.applyFlutterViewAlpha(level) }
                    result.success(null)
                }

                "showFlutterView" -> {
                    Log.d(activity.logTag, "showFlutterView on actualFlutterView")
                    // Also gives the FlutterView focus.
                    activity.runOnUiThread { activity.showFlutterViewNow() }
                    result.success(null)
                }

                "hideFlutterView" -> {
                    Log.d(activity.logTag, "hideFlutterView on actualFlutterView")
                    // Keeps the layout space and only stops drawing.
                    activity.runOnUiThread { activity.hideFlutterViewNow() }
                    result.success(null)
                }

                "setUserAgent" -> {
                    // Saves the UA string and applies it to LibVLC under a fixed application name.
                    // The next onCreate applies the saved value under the name used there.
                    val localUserAgentName = "MediaBox"
                    val localUserAgentVersion = call.argument<String?>("UA")
                    if (localUserAgentVersion != null) {
                        Log.v("setUserAgent", "User Agent: $localUserAgentVersion")
                        // The field is set before saving, so the saved value and the one applied
                        // below are the same.
                        activity.userAgent = localUserAgentVersion
                        
                        // Store user agent in SharedPreferences
                        val editor = activity.sharedPref.edit()
                        editor.putString("userAgent", activity.userAgent)
                        editor.apply()
                        
                        // Apply the user agent to LibVLC
                        activity.libVlc.setUserAgent(localUserAgentName, activity.userAgent)
                        
                    } else {
                        Log.v("setUserAgent", "Failed get get UA from setUserAgent")
                    }
                    result.success(null)
                }

                "setMedia" -> {
                    // Starts a media switch. If one is in flight, the URL replaces any queued one
                    // and the reply is true at once. Otherwise it sets the gate and its timeout,
                    // records the URL and hints, the local proxy descriptor and the URL to
                    // persist, takes an optional initial seek, and posts setMediaUrl to the VLC
                    // thread.
                    val url = call.argument<String?>("URL")
                    if (url != null) {
                        // Race guard: queue the URL while a switch is in flight
                        if (activity.mediaPending) {
                            // The queued URL runs later with the hints from the earlier call,
                            // since the hints below are not read for it.
                            activity.pendingCommand = url
                            Log.d(activity.logTag, "setMedia queued (switch in-flight): $url")
                            result.success(true)
                            return
                        }
                        // Set before anything else, so a second call arriving meanwhile queues
                        // instead of starting a parallel switch.
                        activity.mediaPending = true
                        // Arms the 20 s timeout that releases the gate if no ending event arrives.
                        activity.resetIdleTimer()

                        // Used by reconnectStream and multi-view, and saved by onPause.
                        activity.currentUrl = url
                        // Reset stop flags for new media
                        activity.clientInitiated = true
                        // Lets the stall loop and reconnects act again for the new media.
                        activity.userPaused = false
// read optional hints from Flutter (keep current values as fallbacks)
                        activity.isLive = call.argument<Boolean>("isLiveStream") ?: true
                        // Missing timeshift hints mean no timeshift, so live reconnects rejoin at
                        // the live point.
                        activity.supportsTimeshift = call.argument<Boolean>("supportsTimeshift") ?: false
                        activity.inTimeshiftMode = call.argument<Boolean>("isInTimeshiftMode") ?: false
                        // Unlike the other hints, a missing value keeps the previous setting.
                        activity.adaptiveHighest = call.argument<Boolean>("preferHighestQuality") ?: activity.adaptiveHighest
                        // A missing, zero or negative cache value falls back to defaultNetworkCacheMs
                        // (30000). The field therefore ends up positive.
                        activity.networkCacheMs = (call.argument<Number>("networkCacheMs")?.toInt()) ?: activity.defaultNetworkCacheMs
                        if (activity.networkCacheMs <= 0) activity.networkCacheMs = activity.defaultNetworkCacheMs
                        // The profile is only logged.
                        call.argument<String?>("playerProfile")?.let { prof ->
                            if (prof == "android_fullscreen") {
                                Log.d(activity.logTag, "[setMedia] Player profile matches ($prof)")
                            } else {
                                Log.d(activity.logTag, "[setMedia]  Unexpected player profile '$prof' (expected 'android_fullscreen')")
                            }
                        }
                        // The flag alone only affects what is persisted below.
                        val localProxyFlag = call.argument<Boolean>("localVodProxyEnabled") ?: false
                        val rawLocalProxy = call.argument<Map<Any?, Any?>?>("localProxy")
                        // A descriptor that doesn't parse leaves the previous localProxy in place.
                        val parsedDescriptor = LocalProxyDescriptor.fromMap(rawLocalProxy)
                        if (parsedDescriptor != null) {
                            activity.localProxy = parsedDescriptor
                            Log.d(activity.logTag, "[setMedia] Local proxy enabled (id: ${parsedDescriptor.mediaId}, host: ${parsedDescriptor.host}:${parsedDescriptor.port}) original: ${parsedDescriptor.originalUrl}")
                        } else if (rawLocalProxy != null) {
                            Log.d(activity.logTag, "[setMedia] Local proxy args were supplied but failed to parse: $rawLocalProxy")
                        } else if (localProxyFlag) {
                            Log.d(activity.logTag, "[setMedia] Local proxy flag was set but no descriptor supplied")
                        }
                        // Precedence: the explicit argument, then the descriptor's original URL,
                        // then the played URL.
                        activity.originalUrl = call.argument<String?>("originalUrl")
                            ?: parsedDescriptor?.originalUrl
                                    ?: url

                        // Persisted as true when either the flag or a parsed descriptor is
                        // present.
                        val proxyPersisted = localProxyFlag || parsedDescriptor != null
                        // Saved with apply, together with the field below.
                        activity.sharedPref.edit {
                            putBoolean("lastLocalProxyEnabled", proxyPersisted)
                        }
                        activity.lastLocalProxyEnabled = proxyPersisted
                        Log.d(activity.logTag, "[setMedia] Persisted lastLocalProxyEnabled=${proxyPersisted}")

                        Log.d(activity.logTag, "setMedia: URL=$url, isLive=${activity.isLive}, supportsTimeshift=${activity.supportsTimeshift}, inTimeshiftMode=${activity.inTimeshiftMode}, networkCacheMs=${activity.networkCacheMs}")
                        // Persist current & original URLs
                        val effectiveForPrefs = activity.originalUrl ?: activity.currentUrl
                        activity.sharedPref.edit {
                            putString("currentUrl", effectiveForPrefs)
                            if (activity.originalUrl != null) {
                                putString("currentOriginalUrl", activity.originalUrl)
                            } else remove("currentOriginalUrl")
                        }

                        // Reset so that setMediaUrl, or the new media's first Opening, Buffering
                        // or Playing event, can apply the seek.
                        activity.initialSeekDone = false
                        // Capture optional initial seek
                        activity.pendingSeekMs = call.argument<Number>("initialSeekPositionMs")?.toLong()
                        // Only logged here. setMediaUrl applies the value, or leaves 0 or less for
                        // the event handlers.
                        activity.pendingSeekMs?.let { seekMs ->
                            if (seekMs > 0) {
                                Log.d(
                                    activity.logTag,
                                    "[setMedia] Received initialSeekPositionMs=${seekMs}ms - will seek before play"
                                )
                            }
                        }

                        // setMediaUrl runs later on the vlcHandler thread. The true reply below only
                        // means the switch was queued, not that playback started.
                        activity.vlcHandler.post {
                            // Runs after any VLC work already queued.
                            activity.setMediaUrl(
                                url
                            )
                        }

                        // This true means the switch was queued, not that playback started.
                        result.success(true)
                    } else {
                        Log.v("setMedia", "Failed get get URL from setMedia")
                        activity.invokeFlutter("showToast", mapOf("message" to "Missing URL"))
                        result.success(false)
                    }
                }

                "seekToInitialPosition" -> {
                    // Stores the position as the pending initial seek. If the player is already
                    // playing, opening or buffering, it also seeks at once on the VLC thread and
                    // checks 500 ms later through verifySeekPosition. Otherwise the event handlers
                    // apply the seek.
                    try {
                        val positionMs = call.argument<Number>("positionMs")?.toLong()
                        if (positionMs != null) {
                            if (!activity.canHandlePlay("seekToInitialPosition")) {
                                activity.invokeFlutter("showToast", mapOf("message" to "Video not ready yet"))
                                result.success(false)
                                return
                            }
                            Log.v(activity.logTag, "Received seekToInitialPosition: positionMs = $positionMs ms")

                            // Store the seek position
                            activity.pendingSeekMs = positionMs
                            // Reset so the event handlers treat this as a new pending seek.
                            activity.initialSeekDone = false

                            // Main-looper handler for the verification and its retry.
                            val mainHandler = Handler(Looper.getMainLooper())

                            // Try an immediate seek if the player is ready
                            if (activity.mediaPlayer.isPlaying ||
                                activity.mediaPlayer.playerState == MediaPlayer.Event.Opening ||
                                activity.mediaPlayer.playerState == MediaPlayer.Event.Buffering) {
                                // The immediate seek leaves pendingSeekMs set, and
                                // verifySeekPosition decides when to mark it done.
                                Log.v(activity.logTag, "Player appears ready, attempting immediate seek")
                                activity.vlcHandler.post {
                                    activity.seekMediaTime(positionMs)
                                }

                                // Verify the position after 500ms
                                mainHandler.postDelayed({
                                    // verifySeekPosition checks again 500 ms after the immediate
                                    // seek.
                                    verifySeekPosition(activity, positionMs, mainHandler)
                                }, 500)

                            } else {
                                Log.v("MainActivity", "Player not ready yet, will seek when prepared")
                            }

                            // Replies true whether the seek ran now or was left pending.
                            result.success(true)
                        } else {
                            activity.invokeFlutter("showToast", mapOf("message" to "Invalid seek position"))
                            result.success(false)
                        }
                    } catch (e: Exception) {
                        Log.e("MainActivity", "Error in seekToInitialPosition: ${e.message}")
                        activity.invokeFlutter("showToast", mapOf("message" to "Seek failed"))
                        result.success(false)
                    }
                }

                "play" -> activity.runOnUiThread { activity.handlePlay(result) }

                "pause" -> { activity.runOnUiThread { activity.handlePause(result) } }

                "stop" -> {
                    // Only stop if not in background (to avoid canceling scheduled recovery)
                    if (!activity.isInBackground || activity.isFinishing) {
                        // Marks the stop as caused by this code and as a user pause, so neither
                        // the Stopped handler nor the stall loop reconnects.
                        activity.clientInitiated = true
                        activity.userPaused = true
                        activity.stopStallCheck()
                        // The stop runs on the VLC thread after any queued media work.
                        activity.vlcHandler.post { activity.mediaPlayer.stop() }
                        Log.d(activity.logTag, "stop(): Player stop requested (isInBackground: ${activity.isInBackground}, isFinishing: ${activity.isFinishing})")
                    } else {
                        Log.d(activity.logTag, "stop(): Ignoring stop call while in background recovery")
                    }
                    // Replies true even when the stop was ignored in the background.
                    result.success(true)
                }

                "updateTimeshiftState" -> {
                    // A missing argument turns timeshift mode off.
                    val inTimeshiftModeState = call.argument<Boolean>("inTimeshiftMode") ?: false
                    activity.inTimeshiftMode = inTimeshiftModeState
                    Log.d(activity.logTag, "updateTimeshiftState: inTimeshiftMode=$inTimeshiftModeState")
                    result.success(null)
                }

                "disableMultiView" -> {
                    // Multi-view calls change views, so they run and reply on the UI thread, and
                    // this branch returns without replying.
                    activity.runOnUiThread {
                        replyWithDisableMultiView(result, activity)
                    }
                    return
                }

                "enableMultiView" -> {
                    activity.runOnUiThread {
                        replyWithEnableMultiView(result, activity)
                    }
                    return
                }

                "mvReplaceActive" -> {
                    val url = call.argument<String?>("url")
                    // The default name uses the active index, for example "Tile 2".
                    val name = call.argument<String?>("name") ?: "Tile ${activity.activeIndex}"
                    if (url == null) {
                        result.success(false)
                        return
                    }
                    activity.runOnUiThread {
                        // The reply is true even when no active tile exists.
                        replyWithReplaceActive(activity, url, name, result)
                    }
                    return
                }

                "mvPromoteActiveAndExit" -> {
                    activity.runOnUiThread {
                        replyWithPromoteActiveAndExit(result, activity)
                    }
                    return
                }

                "mvRemoveActive" -> {
                    activity.runOnUiThread {
                        replyWithRemoveActive(result, activity)
                    }
                    return
                }

                "mvSwapTiles" -> {
                    // Missing indexes arrive at replyWithSwapSlots as -1.
                    val from = call.argument<Int>("from") ?: -1
                    val to = call.argument<Int>("to") ?: -1
                    activity.runOnUiThread {
                        replyWithSwapSlots(activity, from, to, result)
                    }
                    return
                }

                "mvSetActiveIndex" -> {
                    // A missing index selects tile 0.
                    val index = call.argument<Int>("index") ?: 0
                    activity.runOnUiThread {
                        replyWithSetActiveIndex(activity, index, result)
                    }
                    return
                }

                "mvAddStream" -> {
                    val url = call.argument<String>("url")
                    // The default name uses the tile count plus one, for example "Tile 3" with two
                    // tiles.
                    val name = call.argument<String?>("name") ?: "Tile ${activity.multiViewEntries.size + 1}"

                    if (url == null) {
                        result.success(false)
                        return
                    }

                    activity.runOnUiThread {
                        replyWithAddStream(activity, url, name, result)
                    }
                    return
                }

                "mvEnterFullscreen" -> {
                    activity.runOnUiThread {
                        replyWithEnterFullscreen(result, activity)
                    }
                    return
                }

                "mvExitFullscreen" -> {
                    activity.runOnUiThread {
                        replyWithExitFullscreen(result, activity)
                    }
                    return
                }

                "togglePiP" -> {
                    // The toggle runs on the UI thread.
                    activity.runOnUiThread {
                        activity.togglePip()
                    }
                    // Replies null before the posted toggle runs. Flutter learns of an entry
                    // through onPrepareForPiP instead.
                    result.success(null)
                }

                "debugInputLatency" -> {
                    try {
                        // Logs the difference between this device's clock and flutterTime. Missing
                        // arguments default to 0 or "Unknown".
                        val keyCode = call.argument<Int>("keyCode") ?: 0
                        val keyName = call.argument<String>("keyName") ?: "Unknown"
                        val flutterTime = call.argument<Long>("flutterTime") ?: 0L
                        
                        val androidTime = System.currentTimeMillis()
                        // With no flutterTime this is the whole clock value.
                        val latency = androidTime - flutterTime
                        
                        Log.d(activity.logTag, " INPUT_LATENCY_CORRELATION: KeyCode=$keyCode ($keyName) - Flutter->Native latency: ${latency}ms")
                        
                        result.success(null)
                    } catch (e: Exception) {
                        Log.e(activity.logTag, "Error in debugInputLatency: ${e.message}")
                        result.error("DEBUG_INPUT_LATENCY_ERROR", e.message, null)
                    }
                }

                "releaseResources" -> {
                    // Runs the release on a new thread so the channel queue is not held.
                    // releaseMediaResources replies itself from the UI thread.
                    try {
                        Log.v("MainActivity", "releaseResources called - cleaning up VLC components")
                    
                        // Execute cleanup on a separate thread to avoid blocking the main thread
                        val cleanupThread = Thread {
                            // The thread owns the reply, so this branch sends none.
                            activity.releaseMediaResources(result)
                        }
                        cleanupThread.start()
                    } catch (e: Exception) {
                        Log.e("MainActivity", "Error initiating resource release: ${e.message}")
                        e.printStackTrace()
                        result.error("RELEASE_INIT_ERROR", "Error initiating VLC resource release: ${e.message}", null)
                    }
                }

                "launchVlcExternallyNative" -> {
                    try {
                        val url = call.argument<String>("url")
                        val title = call.argument<String>("title") ?: "MediaBox Video"

                        if (url != null) {
                            Log.v("MainActivity", "[Native Handler] Launching VLC externally with URL: $url")
                            val intent = Intent(Intent.ACTION_VIEW).apply {
                                setDataAndType(Uri.parse(url), "video/*")
                                putExtra("title", title)
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                setPackage("org.videolan.vlc")
                            }
                            if (intent.resolveActivity(activity.packageManager) != null) {
                                activity.startActivity(intent)
                                Log.i("MainActivity", "[Native Handler] Successfully launched VLC intent.")
                                result.success(true)
                            } else {
                                Log.e("MainActivity", "[Native Handler] VLC app not installed or cannot handle intent.")
                                result.success(false)
                            }
                        } else {
                            Log.e("MainActivity", "[Native Handler] URL argument missing for launchVlcExternallyNative")
                            // A missing URL is an error reply here, not false.
                            result.error("INVALID_ARGUMENT", "URL argument missing", null)
                        }
                    } catch (e: Exception) {
                        Log.e("MainActivity", "[Native Handler] Error launching VLC externally: ${e.message}")
                        e.printStackTrace()
                        result.error("EXTERNAL_LAUNCH_ERROR", "Error launching VLC externally: ${e.message}", null)
                    }
                }

                "testWakelockStatus" -> {
                    // Test native wakelock status
                    val flags = activity.window.attributes.flags
                    // Reports whether FLAG_KEEP_SCREEN_ON is actually set on the window,
                    // independent of wakelockEnabled.
                    val keepScreenOnFlag = (flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0
                    // This entry is the leanback check of isAndroidTv(), not the feature checks of
                    // the isAndroidTV method.
                    val isTv = activity.isAndroidTv()
                    
                    // Reports this class's flag next to the actual window flag, the TV check, and
                    // the player's current state and URL.
                    val status = mapOf(
                        "wakelockEnabled" to activity.wakelockEnabled,
                        "flagSet" to keepScreenOnFlag,
                        "windowFlags" to flags,
                        "isAndroidTV" to isTv,
                        "isPlaying" to activity.mediaPlayer.isPlaying,
                        "playerState" to activity.mediaPlayer.playerState.toString(),
                        "currentUrl" to activity.currentUrl
                    )
                    
                    Log.d(activity.logTag, "Wakelock status test: $status")
                    // The map is sent as the reply, not through a separate call.
                    result.success(status)
                }

                else -> {
                    Log.v("nacomm","UNKNOWN flutter method call: " + call.method)
                    // Unknown names are logged and answered with notImplemented.
                    result.notImplemented()
                }
            }
        }

        /**
         * Runs on the main thread 500 ms after an immediate initial seek. If the seek is still
         * pending for this position and the player is more than 5000 ms away, it seeks again, and
         * 1000 ms later seeks a final time and marks the seek done whatever the result. Example:
         * target 300000 with the player at 2000 triggers the retry, while the player at 298500
         * completes.
         */
        private fun verifySeekPosition(activity: MainActivity, timeMs: Long, handler: Handler) {
            val currentPosition = activity.mediaPlayer.time
            val targetPosition = activity.pendingSeekMs ?: 0L

            // A handler that already applied the seek has cleared pendingSeekMs, so that case
            // falls to the else branch.
            if (!activity.initialSeekDone && activity.pendingSeekMs == timeMs && abs(currentPosition - targetPosition) > 5000L) {
                Log.v(
                    activity.logTag,
                    "Seek verification failed. Current: $currentPosition, Target: $targetPosition. Retrying."
                )
                // The retry runs on the VLC thread.
                activity.vlcHandler.post { activity.mediaPlayer.setTime(targetPosition) }

                // Schedule another verification
                handler.postDelayed({
                    // A seek path that ran in the meantime cleared the pending value, and then
                    // this block does nothing.
                    if (!activity.initialSeekDone && activity.pendingSeekMs == timeMs) {
                        Log.v(activity.logTag, "Final seek attempt to position $targetPosition ms")
                        activity.vlcHandler.post { activity.mediaPlayer.setTime(targetPosition) }
                        // Mark the seek as complete and notify Flutter
                        activity.initialSeekDone = true
                        // Marked done after queuing the final seek, so no later handler seeks
                        // again.
                        activity.pendingSeekMs = null
                        activity.invokeFlutter("initialSeekComplete", timeMs)
                    }
                }, 1000)
            } else {
                Log.v("MainActivity", "Seek verification passed or already handled.")
                // If we need to send the initialSeekComplete here as well
                if (!activity.initialSeekDone && activity.pendingSeekMs != null) {
                    // Completes the pending seek without another setTime, because the player is
                    // already within 5000 ms of the target or another path has taken over.
                    activity.initialSeekDone = true
                    activity.pendingSeekMs = null
                    activity.invokeFlutter("initialSeekComplete", timeMs)
                }
            }
        }

        /**
         * Reply helpers run on the UI thread. Enable, disable, promote, remove and the fullscreen
         * calls reply with the operation's boolean.
         */
        private fun replyWithEnableMultiView(result: MethodChannel.Result, activity: MainActivity) {
            result.success(activity.enableMultiView())
        }

        private fun replyWithDisableMultiView(result: MethodChannel.Result, activity: MainActivity) {
            result.success(activity.disableMultiView())
        }

        /**
         * Replies true even when addMultiViewStream returned early without adding a tile.
         */
        private fun replyWithAddStream(activity: MainActivity, url: String, name: String, result: MethodChannel.Result) {
            activity.addMultiViewStream(url, name)
            result.success(true)
        }

        private fun replyWithPromoteActiveAndExit(result: MethodChannel.Result, activity: MainActivity) {
            result.success(activity.promoteActiveAndExit())
        }

        private fun replyWithRemoveActive(result: MethodChannel.Result, activity: MainActivity) {
            result.success(activity.removeActive())
        }

        /**
         * Replies true even when there was no active tile or the replacement failed.
         */
        private fun replyWithReplaceActive(activity: MainActivity, url: String, name: String, result: MethodChannel.Result) {
            activity.replaceActive(url, name)
            result.success(true)
        }

        /**
         * Replies true even for an out-of-range index or when multi-view is off.
         */
        private fun replyWithSetActiveIndex(activity: MainActivity, index: Int, result: MethodChannel.Result) {
            activity.setActiveIndex(index)
            result.success(true)
        }

        /**
         * Replies true even when the indexes were invalid and nothing moved.
         */
        private fun replyWithSwapSlots(activity: MainActivity, from: Int, to: Int, result: MethodChannel.Result) {
            activity.swapSlots(from, to)
            result.success(true)
        }

        private fun replyWithEnterFullscreen(result: MethodChannel.Result, activity: MainActivity) {
            result.success(activity.enterFullscreen())
        }

        private fun replyWithExitFullscreen(result: MethodChannel.Result, activity: MainActivity) {
            result.success(activity.exitFullscreen())
        }
    }
}
