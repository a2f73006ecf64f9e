package org.lorrovo.apex.player

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Rational
import android.view.KeyEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.dbkey.PipParamsFactory
import app.dbkey.VodThumbnailPlugin
import io.flutter.embedding.android.FlutterFragment
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.android.TransparencyMode
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.systemchannels.KeyEventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMethodCodec
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

class MainActivity : AppCompatActivity() {
    private lateinit var flutterEngine: FlutterEngine
    private lateinit var channel: MethodChannel
    private val logTag = MainActivity::class.java.simpleName
    private var flutterView: FlutterView? = null
    private lateinit var keyEventExecutor: ExecutorService
    private var trackList: List<FindPlaylistModelItem>? = null
    private var audioTracks: List<FindPlaylistModelItem>? = null
    private lateinit var sharedPref: SharedPreferences
    private lateinit var keyEventChannel: KeyEventChannel

    private val mediaKeyCodes = setOf(KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.v(logTag, "onCreate() Started")
        // Auto-enter for picture-in-picture is only available from API 31. The window is kept at
        // 16:9.
        if (Build.VERSION.SDK_INT >= 31) setPictureInPictureParams(PipParamsFactory.newBuilder().setAutoEnterEnabled(true).setAspectRatio(Rational(16, 9)).build())
        // Volume keys adjust the music stream even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC)
        try {
            val options = ArrayList<String>()
            options.add("--http-reconnect")
            // network-caching is in milliseconds, so retryLimit of 30000 buffers 30 s.
            options.add("--network-caching=$retryLimit")
            options.add("--text-renderer=$textRenderer")

            // If LibVLC rejects these options, it is retried with defaults. If both attempts fail,
            // libVlc stays uninitialized, and the player setup below throws into reportError.
            try {
                 libVlc = LibVLC(this, options)
            } catch (e: Exception) {
                 Log.e(logTag, "CRITICAL: Failed to initialize LibVLC with options: $options. Retrying with default options.", e)
                 try {
                     libVlc = LibVLC(this)
                 } catch (ex: Exception) { Log.e(logTag, "CRITICAL: Failed to initialize LibVLC with default options. App cannot play video.", ex) }
            }
            buildTime = getMetaDataString(this, "org.lorrovo.flplayer.build_time") ?: ""
            flutterVersion = getMetaDataString(this, "org.lorrovo.flplayer.flutterVersion") ?: ""
            Log.v(logTag, "onCreate() buildtime: $buildTime flutterVersion: $flutterVersion")
            Log.d(logTag, "Context class: ${MainActivity::class.java.name}")
            sharedPref = getSharedPreferences("LORROVO", Context.MODE_PRIVATE)
            Log.v(logTag, "onCreate() sharedPref: $sharedPref")
            currentUrl = sharedPref.getString("currentUrl", "").toString()
            userAgent = sharedPref.getString("userAgent", "").toString()
            lastLocalProxyEnabled = sharedPref.getBoolean("lastLocalProxyEnabled", false)
            Log.v(logTag, "onCreate() currentUrl: $currentUrl userAgent: $userAgent lastLocalProxyEnabled: $lastLocalProxyEnabled")
            // An empty saved URL, or the splash URL itself, means first launch. After this,
            // currentUrl is non-empty unless the try threw earlier.
            if (currentUrl.isEmpty() || currentUrl == "android.resource://" + packageName + "/assets/apexsplash.m4v") {
                 currentUrl = "android.resource://" + packageName + "/assets/apexsplash.m4v"
                 Log.v(logTag, "onCreate: First launch detected, setting splash video")
            } else {
                 Log.v(logTag, "onCreate: Found saved URL for auto-resume: $currentUrl")
            }
            supportActionBar?.k()
            supportActionBar?.k()
            @Suppress("DEPRECATION")
            if (Build.VERSION.SDK_INT >= 30) { window.insetsController?.hide(WindowInsets.Type.statusBars()) } else { window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN) }
            Log.d(logTag, "Setting content view with R.layout.activity_main")
            setContentView(R.layout.activity_main)
            val pre = FlutterEngineCache.getInstance().get(backgroundEngineId)
            if (pre != null) {
                 flutterEngine = pre
                 Log.d(logTag, "Retrieved pre-warmed FlutterEngine ($backgroundEngineId) from cache. HashCode: ${flutterEngine.hashCode()}")
            } else {
                 Log.w(logTag, "Pre-warmed engine not found in cache. Creating new FlutterEngine.")
                 flutterEngine = FlutterEngine(this)
                 flutterEngine.dartExecutor.executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault())
                 // The engine is cached under backgroundEngineId because withCachedEngine below
                 // looks it up by that id. Without this, the fragment would not find it.
                 FlutterEngineCache.getInstance().put(backgroundEngineId, flutterEngine)
            }
            flutterEngine.plugins.add(VodThumbnailPlugin())
            Log.d(logTag, "VodThumbnailWorkerPlugin registered")
            keyEventChannel = KeyEventChannel(flutterEngine.dartExecutor.binaryMessenger)
            // One thread keeps key events in arrival order on their way to Flutter.
            keyEventExecutor = Executors.newSingleThreadExecutor { runnable -> createKeySenderThread(runnable) }

            onBackPressedDispatcher.addCallback(this, object: OnBackPressedCallback(true) {
                    // Back never finishes the activity. When Flutter has nothing to pop, the press
                    // is swallowed.
                    override fun handleOnBackPressed() { Log.i(logTag, "OnBackPressedDispatcher callback triggered in MainActivity."); val fragment = supportFragmentManager.findFragmentByTag("flutter_fragment") as FlutterFragment?; if (fragment?.popSystemNavigator() == true) { Log.i(logTag, "OnBackPressedDispatcher: FlutterFragment handled the back navigation.") } else { Log.i(logTag, "OnBackPressedDispatcher: FlutterFragment did not handle back navigation; skipping default back behavior.") } }
                })

            @Suppress("DEPRECATION")
            if (Build.VERSION.SDK_INT >= 30) { window.insetsController?.hide(WindowInsets.Type.statusBars()) } else { window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN) }
        } catch (e: Exception) { Log.e(logTag, "On Create error: ${e.message}"); e.printStackTrace() }

        // This runs outside the try above, so it needs flutterEngine to have been assigned there;
        // if not, the lateinit access throws here.
        val binaryMessenger = flutterEngine.dartExecutor.binaryMessenger
        // The background task queue makes handleMethodCall run off the main thread, so anything it
        // does to views must be posted back to the UI thread.
        val taskQueue = binaryMessenger.makeBackgroundTaskQueue()
        channel = MethodChannel(binaryMessenger, "org.lorrovo.player/communicate", StandardMethodCodec.INSTANCE, taskQueue)
        Log.d(logTag, "MethodChannel org.lorrovo.player/communicate setup (background task queue) on FlutterEngine HashCode: ${flutterEngine.hashCode()}")

        checkCrashMarker()
        vlcThread = HandlerThread("VlcOps")
        vlcThread.start()
        vlcHandler = Handler(vlcThread.looper)
        // Stall checks share the VlcOps handler, so they run in order with VLC operations and
        // never at the same time.
        stallCheckHandler = vlcHandler
        // The handler is set only after vlcHandler exists, because a call can arrive as soon as it
        // is registered.
        channel.setMethodCallHandler { call: MethodCall, result: MethodChannel.Result -> handleMethodCall(this, call, result) }
        try {
            // The user agent must be set on LibVLC before the MediaPlayer is created from it.
            if (userAgent != "") libVlc.setUserAgent("LorroVo", userAgent)
            mediaPlayer = MediaPlayer(libVlc)
            // The callback posts on the shared VlcOps handler and calls stopForHighQuality through
            // the lambda.
            eventHandler = PlaybackCallback(mediaPlayer, stallCheckHandler) { stopForHighQuality(this) }
            mediaPlayer.setEventListener { event: MediaPlayer.Event -> onPlayerEvent(event) }
        } catch (e: Exception) { reportError("initMediaPlayer", e) }

        videoLayout = findViewById(R.id.video_layout_cont)
        videoWidth = getLayoutWidth(videoLayout)
        videoHeight = getLayoutHeight(videoLayout)

        // currentUrl is empty only when the try block threw before the saved URL was restored.
        if (currentUrl.isNotEmpty()) {
             setupPlayer2(Uri.parse(currentUrl))
             Log.v("MainActivity", "onCreate: Auto-playing last URL: $currentUrl")
        } else {
             Log.v("MainActivity", "onCreate: No previous URL found to auto-play")
        }

        // Create or reuse FlutterFragment
        val existingFlutterFragment = supportFragmentManager.findFragmentByTag("flutter_fragment") as FlutterFragment?
        if (existingFlutterFragment != null) Log.d(logTag, "Existing FlutterFragment found.")
        // After recreation the FragmentManager restores the fragment under its tag. Reusing it
        // avoids stacking a second Flutter fragment.
        val fragmentToUse = existingFlutterFragment ?: run {
            Log.d(logTag, "FlutterFragment not found, creating a new one.")
            FlutterFragment.withCachedEngine(backgroundEngineId)
                .transparencyMode(TransparencyMode.transparent)
                .build<FlutterFragment>().also { newFragment ->
                    supportFragmentManager.p()
                        .b(R.id.flutter_fragment_container, newFragment, "flutter_fragment")
                        .f()
                    Log.d(logTag, "FlutterFragment added to container (commitNow).")
                }
        }
        // Use the determined fragment for subsequent operations
        val flutterFragmentInstance = fragmentToUse

        // Process any fragment transactions still pending.
        supportFragmentManager.g0()

        // Capture FlutterView immediately if available; this helps with early focus attempts.
        try {
            // The view can still be null here. In that case the lifecycle callback below captures
            // it when it is created.
            val view = flutterFragmentInstance.view // Use the correct fragment instance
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
                // Registered non-recursively, so only fragments added directly to this manager are
                // seen.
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
     * Used as the LibVLC network-caching value in milliseconds.
     */
    private val retryLimit = 30000
    private val textRenderer = "Quartz"
    private val backgroundEngineId = "background_engine"
    private var lastLocalProxyEnabled = false
    private val audioFocusListener = AudioManager.OnAudioFocusChangeListener { }

    private var currentUrl = ""
    private var userAgent = ""
    private var buildTime = ""
    private var flutterVersion = ""

    private lateinit var libVlc: LibVLC
    private var lastDecodedAudio: Long = 0
    private lateinit var mediaPlayer: MediaPlayer
    private lateinit var videoLayout: VLCVideoLayout
    private var videoWidth = 0
    private var videoHeight = 0
    private lateinit var vlcThread: HandlerThread
    private lateinit var vlcHandler: Handler
    private lateinit var stallCheckHandler: Handler
    private var eventHandler: PlaybackCallback? = null
    private var isActive = false
    private var userPaused = false
    private var clientInitiated = false

    override fun onDestroy() {
        super.onDestroy()
        try {
            Log.v("MainActivity.kt", "onDestroy()")
            // The running marker is cleared only on a real finish. A destroy for configuration
            // change keeps it.
            if (isFinishing) clearRunningMarker()
            if (::keyEventExecutor.isInitialized) {
                keyEventExecutor.shutdown()
                Log.d(logTag, "onDestroy() Key event executor shutdown")
            }
            stopStallCheck()
            // The player is stopped only when the client did not start the teardown. If
            // mediaPlayer was never initialized, the access throws and is caught here.
            try { if (!clientInitiated && mediaPlayer.isPlaying) mediaPlayer.stop() } catch (e: Exception) { Log.w(logTag, "onDestroy(): Error stopping mediaPlayer before teardown: ${e.message}") }
            Log.v("MainActivity.kt", "onDestroy() Skipping LibVLC/mediaPlayer release by design")
        } catch (e: Exception) { reportError("onDestroy", e) }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val nativeTime = System.currentTimeMillis(); val eventTime = event.eventTime
        Log.d(logTag, " INPUT_LATENCY_DEBUG: onKeyDown keyCode=$keyCode, nativeTime=$nativeTime, eventTime=$eventTime, nativeLatency=${nativeTime - eventTime}ms")
        Log.d(logTag, "onKeyDown: keyCode=$keyCode, event=$event")
        // Media keys are handled natively first, before super and before any Flutter forwarding.
        if (isMediaKeyCode(keyCode)) { Log.d(logTag, "onKeyDown: Media key pressed, processing..."); handleMediaKey(event) }
        val superResult = super.onKeyDown(keyCode, event)
        if (!::flutterEngine.isInitialized) { Log.d(logTag, "onKeyDown: flutterEngine is not initialized, returning superResult ($superResult)"); return superResult }
        // Play, pause and play/pause leave here. They are never forwarded to Flutter and are
        // consumed only if super consumed them.
        if (mediaKeyCodes.contains(keyCode)) { Log.d(logTag, "onKeyDown: System key $keyCode - returning superResult ($superResult) to ensure system handling"); return superResult }
        val flutterEvent = KeyEventChannel.FlutterKeyEvent(event)
        val beforeFlutter = System.currentTimeMillis()
        Log.d(logTag, " INPUT_LATENCY_DEBUG: Sending to Flutter keyCode=$keyCode at $beforeFlutter (${beforeFlutter - nativeTime}ms after native)")
        // Keys are forwarded only while isActive; otherwise they are dropped. The single-thread
        // executor keeps each key-down ahead of its key-up.
        if (isActive) { keyEventExecutor.execute { queueKeyDown(this, keyCode, beforeFlutter, flutterEvent) }; Log.d(logTag, "onKeyDown: Queued key event for background Flutter sending - keyCode=$keyCode") }
        if (isMediaKeyCode(keyCode)) { Log.d(logTag, "onKeyDown: Media key ($keyCode). Returning true to consume it."); return true }
        Log.d(logTag, "onKeyDown: Regular key ($keyCode). Returning superResult ($superResult) to allow system handling and typing."); return superResult
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        val nativeTime = System.currentTimeMillis(); val eventTime = event.eventTime
        Log.d(logTag, " INPUT_LATENCY_DEBUG: onKeyUp keyCode=$keyCode, nativeTime=$nativeTime, eventTime=$eventTime, nativeLatency=${nativeTime - eventTime}ms")
        Log.d(logTag, "onKeyUp: keyCode=$keyCode, event=$event")
        // Every media key-up returns before super and before forwarding, so neither the system nor
        // Flutter sees it.
        if (isMediaKeyCode(keyCode)) { Log.d(logTag, "onKeyUp: Media key ($keyCode). Returning true to consume it (assuming handled on ACTION_DOWN)."); return true }
        val superResult = super.onKeyUp(keyCode, event)
        if (!::flutterEngine.isInitialized) { Log.d(logTag, "onKeyUp: flutterEngine is not initialized, returning superResult ($superResult)"); return superResult }
        if (mediaKeyCodes.contains(keyCode)) { Log.d(logTag, "onKeyUp: System key $keyCode - returning superResult ($superResult) to ensure system handling"); return superResult }
        val flutterEvent = KeyEventChannel.FlutterKeyEvent(event)
        val beforeFlutter = System.currentTimeMillis()
        Log.d(logTag, " INPUT_LATENCY_DEBUG: Sending to Flutter keyCode=$keyCode at $beforeFlutter (${beforeFlutter - nativeTime}ms after native)")
        if (isActive) { keyEventExecutor.execute { queueKeyUp(this, keyCode, beforeFlutter, flutterEvent) }; Log.d(logTag, "onKeyUp: Queued key event for background Flutter sending - keyCode=$keyCode") }
        Log.d(logTag, "onKeyUp: Regular key ($keyCode). Returning superResult ($superResult) to allow system handling."); return superResult
    }

    companion object
}
