package org.lorrovo.apex.player

import android.app.UiModeManager
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer
import app.dbkey.DatabaseKeyStore
import util.PlayerSupport
import app.dbkey.SharedUtilities

class MainActivity : AppCompatActivity() {

    private lateinit var mediaPlayer: MediaPlayer
    private var vlcThread: HandlerThread? = null
    private var currentUrl: String? = null
    private var originalUrl: String? = null
    private var localProxy: LocalProxyDescriptor? = null
    private var userAgent: String? = null
    private var savedVolume: Int? = null
    private var pendingIndex: Int? = null

    private var isLive = true
    private var supportsTimeshift = false        // has timeshift capability
    private var inTimeshiftMode = false          // currently in timeshift window
    private var networkCacheMs = 0              // current network cache setting
    private var adaptiveHighest = false          // prefer highest quality variant
    private var lastLocalProxyEnabled: Boolean = false

    private var pendingSeekMs: Long? = null
    /**
     * Volatile so the in-flight flag and queued URL written on one thread are seen by the channel
     * thread and by blocks posted to vlcHandler.
     */
    @Volatile private var mediaPending = false
    private var initialSeekDone = false
    @Volatile private var pendingCommand: String? = null

// Debounce for saving current position
    private var lastSavedPositionMs = 0L
    private var lastCheckMs = 0L

    // Native wakelock tracking
    private var nativeWakelockEnabled = false

    private lateinit var sharedPref: SharedPreferences
    private lateinit var libVlc: LibVLC

    private var autoResume = false // true while the app is in the background
    private var clientInitiated = false
    private val retryLimit = 0
    private var allowPiP = false // allow Picture-in-Picture mode
    private var userPaused = false
    private var pendingAction: Int = 0

    private lateinit var flutterEngine: FlutterEngine
    private lateinit var channelName: String
    private var flutterVersion: String? = null

    private var buildTime: String? = null

    private lateinit var playerSupport: PlayerSupport

    private var trackList: List<Any?>? = null
    private var audioTracks: List<Any?>? = null

    // Log tag for debugging
    private lateinit var logTag: String

    // Background executor
    private var executor: ExecutorService? = null

    private var activeIndex = 0
    private lateinit var mediaEvents: MutableList<MediaEvent>

    /**
     * Blocks posted to this handler run one at a time in posting order, so a queued playUrl, seek
     * or stop executes in the order the calls arrived.
     */
    private lateinit var vlcHandler: Handler


    /**
     * Each branch must answer the channel result exactly once. Branches that post to the UI thread
     * and then return leave that answer to the posted block.
     */
    companion object {
        private fun handleMethodCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            // Every call, including unknown ones that end in notImplemented, is recorded through
            // saveLastAction before dispatch.
            activity.saveLastAction(call.method)
            when (call.method) {

                "setAllowPiP" -> {
                    // A call without the argument enables PiP.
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
                                // NEW_TASK is needed to start the player as a separate task from
                                // this context.
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                // Restricting to the one package makes resolveActivity return null
                                // when it is not installed. That gives a false reply instead of an
                                // ActivityNotFoundException.
                                setPackage("org.videolan.vlc")
                            }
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
                    try {
                        val hasLeanback = activity.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK)
                        // FEATURE_LEANBACK_ONLY is queried only on API 26 and above.
                        // FEATURE_TELEVISION is queried only below API 33, because it is
                        // deprecated there. On other levels each counts as false.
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

                        // Any single signal is enough to report a TV.
                        result.success(hasLeanback || hasLeanbackOnly || hasTvLegacyFeature || uiModeIsTv)
                    } catch (e: Exception) {
                        Log.e("MainActivity", "Error checking if device is Android TV: ${e.message}")
                        result.success(false)
                    }
                }

                "isPlaying" -> result.success(activity.mediaPlayer.isPlaying)

                "fireKeyBoard" ->{
                    val initialValue = call.argument<String>("initialValue")
                    // Echoes the initial value back, with an empty string when it is absent.
                    result.success(initialValue ?: "")
                }

                "checkOS" -> {
                    try {
                        val os = "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL} ${android.os.Build.VERSION.RELEASE}"
                        result.success(os)
                    } catch (e: Exception) {
                        Log.e(activity.logTag, "Error checking OS: ${e.message}")
                        result.success("Android")
                    }
                }

                "getFlutterVersion" -> {
                    // The value is delivered through a separate call to Flutter, and the direct
                    // reply is null.
                    activity.invokeFlutter2("flutterVersion", activity.flutterVersion)
                    result.success(null)
                }

                "getBuildTime" -> {
                    activity.invokeFlutter2("buildTime", activity.buildTime)
                    result.success(null)
                }

                "getDatabaseEncryptionKey" -> {
                    try {
                        // Create instance of DatabaseKeyStore with the application context
                        val keyStore = DatabaseKeyStore(activity.applicationContext)
                        val key = keyStore.getOrCreateKey()
                        // Only a key of exactly 32 bytes is returned. A null or differently sized
                        // key becomes DB_KEY_ERROR.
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
                    try {
                        val path = activity.prepareCaBundle()
                        // A null or empty path is reported as an error rather than returned.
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
                    // No reply is sent here; replyInPipState answers the result on the UI thread.
                    activity.runOnUiThread {
                        replyInPipState(result, activity)
                    }
                }

                "disableNativeWakelock" -> {
                    activity.disableWakelock2()
                    result.success(true)
                }

                "getDisplayDensity" -> {
                    activity.invokeFlutter2("displayDensity", activity.resources.displayMetrics.density)
                    result.success(null)
                }

                "setFontSize" -> {
                    val size = call.argument<Int>("size")
                    // A valid size is only logged and acknowledged with true. Nothing is applied
                    // to the player.
                    if (size != null && size > 0) {
                        if (!activity.canHandlePlay("setFontSize")) {
                            activity.invokeFlutter2("showToast", mapOf("message" to "Video not ready yet"))
                            result.success(false)
                            return
                        }
                        Log.v(activity.logTag, "setFontSize requested: $size (not directly supported)")
                        result.success(true)
                    } else {
                        activity.invokeFlutter2("showToast", mapOf("message" to "Invalid font size"))
                        result.success(false)
                    }
                }

                "showToast" -> {
                    try {
                        val message = call.argument<String>("message") ?: ""
                        // The short argument is a string, not a boolean. Any value other than
                        // "true", ignoring case, selects LENGTH_LONG.
                        val shortStr = call.argument<String>("short") ?: "true"
                        val t = if (shortStr.equals("true", ignoreCase = true)) Toast.LENGTH_SHORT else Toast.LENGTH_LONG
                        // Toast must be shown on the UI thread. The reply below is sent without
                        // waiting for it.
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
                    activity.runOnUiThread {
                        togglePlayPause(activity, result)
                    }
                    return
                }

                "getTracksInfo" -> {
                    activity.sendTracksInfo()
                    result.success(null)
                }

                "getSpuTracks" -> {
                    activity.sendSpuTracks()
                    result.success(null)
                }

                "getMemoryFootprint" -> {
                    activity.runOnUiThread {
                        replyMemoryUsage(result)
                    }
                }

                "fastForwardBy" -> {
                    try {
                        val seconds = call.argument<Int>("seconds") ?: 0
                        // Multiplying by a Long keeps large second counts from overflowing Int.
                        // For example, 3,000,000 s gives 3,000,000,000 ms.
                        val ms = seconds * 1000L

                        val currentTime = activity.mediaPlayer.time
                        val len = activity.mediaPlayer.length
                        var target = currentTime + ms
                        // The clamp applies only when the length is known (> 0). With time 50,000,
                        // length 60,000 and seconds 30, the target becomes 60,000. For live
                        // streams with no length the target is unbounded.
                        if (len > 0) target = target.coerceAtMost(len)

                        Log.v(activity.logTag, "fastForwardBy: ${seconds}s -> from $currentTime to $target")
                        // The target is computed from a snapshot on the calling thread. The seek
                        // runs later on vlcHandler, so playback may have moved by then. True means
                        // posted, not completed.
                        activity.vlcHandler.post { fastForwardTo(activity, target) }


                        result.success(true)
                    } catch (e: Exception) {
                        Log.e(activity.logTag, "Error in fastForwardBy: ${e.message}")
                        result.success(false)
                    }
                }

                "setVolume" -> {
                    val level = call.argument<Int>("level")
                    if (level != null) {
                        // The level is passed to the player unchanged, with no clamping.
                        activity.mediaPlayer.setVolume(level)
                    }
                    result.success(null)
                }

                "setMediaTitle" -> {
                    try {
                        val title = call.argument<String>("title") ?: ""
                        Log.v(activity.logTag, "setMediaTitle: $title")

                        activity.runOnUiThread {
                            setWindowTitle(activity, title)
                        }

                        // Save media title to SharedPreferences
                        val editor = activity.sharedPref.edit()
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
                        val seconds = call.argument<Int>("seconds") ?: 0
                        val ms = seconds * 1000L

                        val currentTime = activity.mediaPlayer.time
                        // Clamped at 0. With time 5,000 and seconds 10, the target is 0, not
                        // -5,000.
                        val target = (currentTime - ms).coerceAtLeast(0L)

                        Log.v(activity.logTag, "rewindBy: ${seconds}s -> from $currentTime to $target")
                        activity.vlcHandler.post { seekToTime(activity, target) }


                        result.success(true)
                    } catch (e: Exception) {
                        Log.e(activity.logTag, "Error in rewindBy: ${e.message}")
                        result.success(false)
                    }
                }

                "setVideoTrack" -> {
                    val index = call.argument<Int>("index")
                    if (index != null) {
                        // callIntSetter returns false when the setter cannot be called. The reply
                        // is null either way.
                        val ok = activity.callIntSetter(activity.mediaPlayer, "videoTrack", index)
                        if (!ok) Log.w(activity.logTag, "setVideoTrack: Unable to set video track (API mismatch)")
                    }
                    result.success(null)
                }

                "addSlave" -> {
                    val type = call.argument<Int>("type")
                    val uri  = call.argument<String>("url")
                    val sel  = call.argument<Boolean>("selected")
                    // The URL may be null; only type and selected are required.
                    if (type != null && sel != null) {
                        activity.mediaPlayer.addSlave(type, uri, sel)
                    }
                    result.success(null)
                }

                "clearSlaves" -> {
                    // Does nothing when no media is set.
                    activity.mediaPlayer.media?.clearSlaves()
                    result.success(null)
                }
                "getCodecList" -> {
                    // Always an empty string.
                    result.success("")
                }


                "getDuration" -> result.success(activity.mediaPlayer.length)

                "getPosition" -> {
                    try {
                        val currentPosition = activity.mediaPlayer.time
                        val currentMs = System.currentTimeMillis()

                        // Save current position to SharedPreferences when it's valid and differs
                        // Only save if position is > 0 and different from last saved position
                        if (currentPosition > 0 && !activity.mediaPlayer.isPlaying &&
                            currentPosition != activity.lastSavedPositionMs &&
                            (currentMs - activity.lastCheckMs) > 2000) {

                            // Reached only when the position is above 0, the player is not
                            // playing, the position differs from the last save, and more than 2000
                            // ms of wall time passed since the last save. lastCheckMs moves only
                            // on a save, so a poll 1,500 ms after a save is skipped even if the
                            // position changed.
                            val editor = activity.sharedPref.edit()
                            editor.putLong("currentPositionMs", currentPosition)
                            editor.apply()

                            activity.lastSavedPositionMs = currentPosition
                            activity.lastCheckMs = currentMs
                            Log.v("MainActivity", "Saved current position: ${currentPosition} ms")
                        }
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
                    // Reflects the last value set by setMedia or updateTimeshiftState.
                    result.success(activity.inTimeshiftMode)
                }

                "jumpToTimeshiftPosition" -> {
                    // The offset is only logged.
                    val secondsBehindLive = call.argument<Int>("secondsBehindLive") ?: 0
                    Log.v(activity.logTag, "jumpToTimeshiftPosition requested: ${secondsBehindLive}s behind live (supportsTimeshift=${activity.supportsTimeshift}, isLive=${activity.isLive})")
                    // Timeshift jumps are not supported: always reports false
                    result.success(false)
                }

                "returnToLive" -> {
                    Log.v(activity.logTag, "returnToLive requested")
                    // Reports true without changing playback.
                    result.success(true)
                }

                "enableNativeWakelock" -> {
                    activity.enableWakelock2()
                    result.success(true)
                }

                "isNativeWakelockEnabled" -> {
                    result.success(activity.nativeWakelockEnabled)
                }

                "seekTo" -> {
                    try {
                        // Read as Number so either an Int or a Long from Dart is accepted.
                        val positionMs = call.argument<Number>("positionMs")?.toLong()
                        if (positionMs != null) {
                            if (!activity.canHandlePlay("seekTo")) {
                                activity.invokeFlutter2("showToast", mapOf("message" to "Video not ready yet"))
                                result.success(false)
                                return
                            }
                            Log.v("MainActivity", "Performing seek to position: $positionMs ms")

                            // Save the seek position immediately
                            val editor = activity.sharedPref.edit()
                            // Persisted before the seek is performed. The stored value therefore
                            // reflects the request even if the seek later does not take effect.
                            editor.putLong("currentPositionMs", positionMs)
                            editor.apply()
                            activity.runOnUiThread {
                                // This seek runs on the UI thread, unlike fastForwardBy and
                                // rewindBy, which post to vlcHandler.
                                seekToPosition(activity, positionMs)
                            }

                            result.success(true)
                        } else {
                            activity.invokeFlutter2("showToast", mapOf("message" to "Invalid seek position"))
                            result.success(false)
                        }
                    } catch (e: Exception) {
                        SharedUtilities.logError(activity.logTag, "Error during seek: ${e.message}", e, "VLC Seek")
                        activity.invokeFlutter2("showToast", mapOf("message" to "Seek failed"))
                        result.success(false)
                    }
                }

                "setAudioDelay" -> {
                    val delay = call.argument<Long>("delay")
                    if (delay != null) {
                        activity.mediaPlayer.setAudioDelay(delay)
                    }
                    result.success(null)
                }

                "setSpu" -> {
                    val index = call.argument<Int>("index")
                    if (index != null) {
                        if (!activity.canHandlePlay("setSpu")) {
                            activity.invokeFlutter2("showToast", mapOf("message" to "Video not ready yet"))
                            result.success(false)
                            return
                        }
                        val ok = activity.callIntSetter(activity.mediaPlayer, "spuTrack", index)
                        if (!ok) Log.w(activity.logTag, "setSpu: Unable to set subtitle track (API mismatch)")
                        activity.savedVolume = index
                        result.success(true)
                    } else {
                        activity.invokeFlutter2("showToast", mapOf("message" to "Invalid subtitle track"))
                        result.success(false)
                    }
                }

                "vlcViewBack" -> {
                    activity.runOnUiThread { sendVlcViewToBack() }
                    result.success(null)
                }

                "vlcViewFront" -> {
                    activity.runOnUiThread { bringVlcViewToFront() }
                    result.success(null)
                }

                "resizeVLC" -> {
                    activity.runOnUiThread {
                        resizeVlcView(call, activity)
                    }
                    result.success(null)
                }

                "resizeVLCFull" -> {
                    activity.runOnUiThread {
                        resizeVlcViewFull(activity)
                    }
                    result.success(null)
                }

                "hideBuffering" -> {
                    // Forward the hide buffering request to Flutter
                    val reason = call.argument<String>("reason") ?: "android_hide"
                    Log.d(activity.logTag, "hideBuffering called with reason: $reason")
                    activity.invokeFlutter2("hideBuffering", mapOf("reason" to reason))
                    result.success(null)
                }

                "showAvailableSubtitles" -> {
                    // Picks the first text track whose id is present and not -1; a missing id
                    // counts as -1. With no such track, nothing is selected and the reply is still
                    // null.
                    val tracks = activity.getAllTracks()
                        .map { activity.toMap(it) }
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
                    val index = call.argument<Int>("index")
                    if (index != null) {
                        if (!activity.canHandlePlay("setAudioTrack")) {
                            activity.invokeFlutter2("showToast", mapOf("message" to "Video not ready yet"))
                            result.success(false)
                            return
                        }
                        val ok = activity.callIntSetter(activity.mediaPlayer, "audioTrack", index)
                        if (!ok) Log.w(activity.logTag, "setAudioTrack: Unable to set audio track (API mismatch)")
                        // The requested index is kept even when the setter call failed.
                        activity.pendingIndex = index
                        result.success(true)
                    } else {
                        activity.invokeFlutter2("showToast", mapOf("message" to "Invalid audio track"))
                        result.success(false)
                    }
                }


                "setChapter" -> {
                    val chapter = call.argument<Int>("chapter")
                    if (chapter != null) {
                        activity.mediaPlayer.setChapter(chapter)
                    }
                    result.success(null)
                }



                "setAlphaFlutterView" -> {
                    // Defaults to fully opaque when the level is absent.
                    val level = call.argument<Double>("level") ?: 1.0
                    Log.d(activity.logTag, "setAlphaFlutterView to $level on actualFlutterView")
                    activity.runOnUiThread { setFlutterAlpha(activity, level) }
                    result.success(null)
                }

                "showFlutterView" -> {
                    Log.d(activity.logTag, "showFlutterView on actualFlutterView")
                    activity.runOnUiThread { showFlutterView(activity) }
                    result.success(null)
                }

                "hideFlutterView" -> {
                    Log.d(activity.logTag, "hideFlutterView on actualFlutterView")
                    activity.runOnUiThread { hideFlutterView(activity) }
                    result.success(null)
                }

                "setUserAgent" -> {
                    // The name part is fixed; only the version part comes from Flutter. It is
                    // persisted before being applied to LibVLC, and a missing value leaves the
                    // previous user agent untouched.
                    val localUserAgentName = "MediaBox"
                    val localUserAgentVersion = call.argument<String?>("UA")
                    if (localUserAgentVersion != null) {
                        Log.v("setUserAgent", "User Agent: $localUserAgentVersion")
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
                    // While a switch is in flight, only the URL is queued. A later call overwrites
                    // an earlier queued one, and the other arguments of the queued call (hints,
                    // proxy, initial seek) are not kept. The caller still gets true.
                    val url = call.argument<String?>("URL")
                    if (url != null) {
                        // Race guard: queue the URL while a switch is in flight
                        if (activity.mediaPending) {
                            activity.pendingCommand = url
                            Log.d(activity.logTag, "setMedia queued (switch in-flight): $url")
                            result.success(true)
                            return
                        }
                        // Set before any state is touched, so a second setMedia arriving during
                        // this setup takes the queued path instead of starting another switch.
                        activity.mediaPending = true
                        activity.resetIdleTimer()

                        activity.currentUrl = url
                        // Reset stop flags for new media
                        activity.clientInitiated = true
                        activity.userPaused = false
// read optional hints from Flutter (keep current values as fallbacks)
                        activity.isLive = call.argument<Boolean>("isLiveStream") ?: true
                        activity.supportsTimeshift = call.argument<Boolean>("supportsTimeshift") ?: false
                        activity.inTimeshiftMode = call.argument<Boolean>("isInTimeshiftMode") ?: false
                        activity.adaptiveHighest = call.argument<Boolean>("preferHighestQuality") ?: activity.adaptiveHighest
                        // A missing, zero or negative cache value falls back to retryLimit, which
                        // is 0. The field therefore ends up either positive or 0.
                        activity.networkCacheMs = (call.argument<Number>("networkCacheMs")?.toInt()) ?: activity.retryLimit
                        if (activity.networkCacheMs <= 0) activity.networkCacheMs = activity.retryLimit
                        call.argument<String?>("playerProfile")?.let { prof ->
                            if (prof == "android_fullscreen") {
                                Log.d(activity.logTag, "[setMedia] Player profile matches ($prof)")
                            } else {
                                Log.d(activity.logTag, "[setMedia]  Unexpected player profile '$prof' (expected 'android_fullscreen')")
                            }
                        }
                        val localProxyFlag = call.argument<Boolean>("localVodProxyEnabled") ?: false
                        val rawLocalProxy = call.argument<Map<Any?, Any?>?>("localProxy")
                        // fromMap yields null when the map is absent or unparseable. A null result
                        // leaves any localProxy from an earlier call in place.
                        val parsedDescriptor = LocalProxyDescriptor.fromMap(rawLocalProxy)
                        if (parsedDescriptor != null) {
                            activity.localProxy = parsedDescriptor
                            Log.d(activity.logTag, "[setMedia] Local proxy enabled (id: ${parsedDescriptor.mediaId}, host: ${parsedDescriptor.host}:${parsedDescriptor.port}) original: ${parsedDescriptor.originalUrl}")
                        } else if (rawLocalProxy != null) {
                            Log.d(activity.logTag, "[setMedia] Local proxy args were supplied but failed to parse: $rawLocalProxy")
                        } else if (localProxyFlag) {
                            Log.d(activity.logTag, "[setMedia] Local proxy flag was set but no descriptor supplied")
                        }
                        // Precedence is the explicit originalUrl, then the descriptor's
                        // originalUrl, then the URL being played. Since url is non-null here,
                        // originalUrl is never null after this line.
                        activity.originalUrl = call.argument<String?>("originalUrl")
                            ?: parsedDescriptor?.originalUrl
                                    ?: url

                        // The persisted flag is true when either the flag was passed or a
                        // descriptor parsed, even if the other is missing.
                        val proxyPersisted = localProxyFlag || parsedDescriptor != null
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

                        // Reset on every new media, so an initial seek from a previous item is
                        // never treated as already done. A seek value of 0 or below is still
                        // stored in pendingSeekMs but is not logged.
                        activity.initialSeekDone = false
                        // Capture optional initial seek
                        activity.pendingSeekMs = call.argument<Number>("initialSeekPositionMs")?.toLong()
                        activity.pendingSeekMs?.let { seekMs ->
                            if (seekMs > 0) {
                                Log.d(
                                    activity.logTag,
                                    "[setMedia] Received initialSeekPositionMs=${seekMs}ms - will seek before play"
                                )
                            }
                        }

                        // playUrl runs later on the vlcHandler thread. The true reply below only
                        // means the switch was queued, not that playback started.
                        activity.vlcHandler.post {
                            playUrl(
                                activity, url
                            )
                        }

                        result.success(true)
                    } else {
                        Log.v("setMedia", "Failed get get URL from setMedia")
                        activity.invokeFlutter2("showToast", mapOf("message" to "Missing URL"))
                        result.success(false)
                    }
                }


                "seekToInitialPosition" -> {
                    try {
                        val positionMs = call.argument<Number>("positionMs")?.toLong()
                        if (positionMs != null) {
                            if (!activity.canHandlePlay("seekToInitialPosition")) {
                                activity.invokeFlutter2("showToast", mapOf("message" to "Video not ready yet"))
                                result.success(false)
                                return
                            }
                            Log.v(activity.logTag, "Received seekToInitialPosition: positionMs = $positionMs ms")

                            // Store the seek position
                            activity.pendingSeekMs = positionMs
                            activity.initialSeekDone = false

                            val mainHandler = Handler(Looper.getMainLooper())

                            // Try an immediate seek if the player is ready
                            if (activity.mediaPlayer.isPlaying ||
                                activity.mediaPlayer.playerState == 258 ||
                                activity.mediaPlayer.playerState == 259) {

                                Log.v(activity.logTag, "Player appears ready, attempting immediate seek")
                                activity.vlcHandler.post {
                                    seekPlayer(activity, positionMs)
                                }

                                // Verify the position after 500ms
                                mainHandler.postDelayed({
                                    verifySeekPosition(activity, positionMs, mainHandler)
                                }, 500)

                            } else {
                                Log.v("MainActivity", "Player not ready yet, will seek when prepared")
                            }

                            result.success(true)
                        } else {
                            activity.invokeFlutter2("showToast", mapOf("message" to "Invalid seek position"))
                            result.success(false)
                        }
                    } catch (e: Exception) {
                        Log.e("MainActivity", "Error in seekToInitialPosition: ${e.message}")
                        activity.invokeFlutter2("showToast", mapOf("message" to "Seek failed"))
                        result.success(false)
                    }
                }

                "play" -> activity.runOnUiThread { resumePlayback(activity, result) }

                "pause" -> { activity.runOnUiThread { pausePlayback(activity, result) } }

                "stop" -> {
                    // Only stop if not in background (to avoid canceling scheduled recovery)
                    if (!activity.autoResume || activity.isFinishing) {
                        activity.clientInitiated = true
                        activity.userPaused = true
                        activity.stopStallCheck()
                        activity.vlcHandler.post { stopPlayer(activity) }
                        Log.d(activity.logTag, "stop(): Player stop requested (isInBackground: ${activity.autoResume}, isFinishing: ${activity.isFinishing})")
                    } else {
                        Log.d(activity.logTag, "stop(): Ignoring stop call while in background recovery")
                    }
                    result.success(true)
                }

                "updateTimeshiftState" -> {
                    val inTimeshiftModeState = call.argument<Boolean>("inTimeshiftMode") ?: false
                    activity.inTimeshiftMode = inTimeshiftModeState
                    Log.d(activity.logTag, "updateTimeshiftState: inTimeshiftMode=$inTimeshiftModeState")
                    result.success(null)
                }

                "disableMultiView" -> {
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
                    // The default name uses the active tile index, while mvAddStream numbers from
                    // the tile count plus one.
                    val name = call.argument<String?>("name") ?: "Tile ${activity.activeIndex}"
                    if (url == null) {
                        result.success(false)
                        return
                    }
                    activity.runOnUiThread {
                        replaceActiveTile(activity, url, name, result)
                    }
                    return
                }

                "mvPromoteActiveAndExit" -> {
                    activity.runOnUiThread {
                        promoteActiveAndExit(result, activity)
                    }
                    return
                }

                "mvRemoveActive" -> {
                    activity.runOnUiThread {
                        removeActiveTile(result, activity)
                    }
                    return
                }

                "mvSwapTiles" -> {
                    // Missing indexes arrive at swapTiles as -1.
                    val from = call.argument<Int>("from") ?: -1
                    val to = call.argument<Int>("to") ?: -1
                    activity.runOnUiThread {
                        swapTiles(activity, from, to, result)
                    }
                    return
                }

                "mvSetActiveIndex" -> {
                    // A missing index selects tile 0.
                    val index = call.argument<Int>("index") ?: 0
                    activity.runOnUiThread {
                        setActiveTile(activity, index, result)
                    }
                    return
                }

                "mvAddStream" -> {
                    val url = call.argument<String>("url")
                    // The default name numbers tiles from 1, for example "Tile 3" when two tiles
                    // exist.
                    val name = call.argument<String?>("name") ?: "Tile ${activity.mediaEvents.size + 1}"

                    if (url == null) {
                        result.success(false)
                        return
                    }

                    activity.runOnUiThread {
                        addStreamTile(activity, url, name, result)
                    }
                    return
                }

                "mvEnterFullscreen" -> {
                    activity.runOnUiThread {
                        enterMultiViewFullscreen(result, activity)
                    }
                    return
                }

                "mvExitFullscreen" -> {
                    activity.runOnUiThread {
                        exitMultiViewFullscreen(result, activity)
                    }
                    return
                }

                "togglePiP" -> {
                    activity.runOnUiThread {
                        togglePip(activity)
                    }
                    result.success(null)
                }

                "debugInputLatency" -> {
                    try {
                        val keyCode = call.argument<Int>("keyCode") ?: 0
                        val keyName = call.argument<String>("keyName") ?: "Unknown"
                        val flutterTime = call.argument<Long>("flutterTime") ?: 0L
                        
                        val androidTime = System.currentTimeMillis()
                        // Compares wall clocks on both sides. Without flutterTime the latency
                        // equals the current epoch milliseconds.
                        val latency = androidTime - flutterTime
                        
                        Log.d(activity.logTag, " INPUT_LATENCY_CORRELATION: KeyCode=$keyCode ($keyName) - Flutter->Native latency: ${latency}ms")
                        
                        result.success(null)
                    } catch (e: Exception) {
                        Log.e(activity.logTag, "Error in debugInputLatency: ${e.message}")
                        result.error("DEBUG_INPUT_LATENCY_ERROR", e.message, null)
                    }
                }

                "releaseResources" -> {
                    try {
                        Log.v("MainActivity", "releaseResources called - cleaning up VLC components")
                    
                        // Execute cleanup on a separate thread to avoid blocking the main thread
                        val cleanupThread = Thread {
                            releaseVlcResources(activity, result)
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
                                // The MIME type is fixed here, and a missing URL is an error reply
                                // rather than false, unlike launchVlcWithIntent.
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
                    // independent of nativeWakelockEnabled.
                    val keepScreenOnFlag = (flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0
                    // This entry comes from isAutoPipSupported, not from the feature checks used
                    // by isAndroidTV.
                    val isTv = activity.isAutoPipSupported()
                    
                    val status = mapOf(
                        "wakelockEnabled" to activity.nativeWakelockEnabled,
                        "flagSet" to keepScreenOnFlag,
                        "windowFlags" to flags,
                        "isAndroidTV" to isTv,
                        "isPlaying" to activity.mediaPlayer.isPlaying,
                        "playerState" to activity.mediaPlayer.playerState.toString(),
                        "currentUrl" to activity.currentUrl
                    )
                    
                    Log.d(activity.logTag, "Wakelock status test: $status")
                    result.success(status)
                }

                else -> {
                    Log.v("nacomm","UNKNOWN flutter method call: " + call.method)
                    // Unknown methods get notImplemented, so the Dart side receives a
                    // MissingPluginException.
                    result.notImplemented()
                }
            }
        }
    }


}
