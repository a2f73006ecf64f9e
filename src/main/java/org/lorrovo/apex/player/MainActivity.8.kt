package org.lorrovo.apex.player

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.HandlerThread
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import io.flutter.plugin.common.MethodCall
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout
import views.ViewIds

class MainActivity: AppCompatActivity() {
    private var vlcThread: HandlerThread? = null
    private var pendingIndex: Int? = null
    private var pendingSeekMs: Long? = null
    private var trackList: List<Video>? = null
    private var screenWidth: Int = 0
    private var screenHeight: Int = 0
    private val retryLimit: Int = 3

    private var multiViewEnabled: Boolean = false

    private var initialSeekDone: Boolean = false
    private var multiViewContainer: FrameLayout? = null

    private var pendingResume: Boolean = false
    private var savedVolume: Int? = null

    private lateinit var mediaPlayer: MediaPlayer
    private lateinit var videoLayout: VLCVideoLayout

    private val logTag = "MainActivity"

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Log.v("MainActivity.kt", "onConfigurationChanged()")
    }

    private fun attachMultiView(root: ViewGroup): FrameLayout {
        // One container is kept for the activity's lifetime and only re-parented, so slots inside
        // it survive a move between roots.
        val container = multiViewContainer ?: FrameLayout(this).apply {
            multiViewContainer = this
            setBackgroundColor(Color.TRANSPARENT)
        }
        val c = container
        if (c.parent != root) {
            (c.parent as? ViewGroup)?.removeView(c)

            // Inserting at the anchor's index puts the container just below the anchor in drawing
            // order; with no anchor it is appended on top of the other children.
            val anchor = root.findViewById<View>(ViewIds.video_anchor)
            val idx = anchor?.let { root.indexOfChild(it) } ?: root.childCount

            root.addView(c, idx, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT))

            // The slot layout follows the container's size, so it is redone after every layout
            // change, posted so it runs after the current pass.
            c.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                if (multiViewEnabled) {
                    c.post { layoutVideoSlots() }
                }
            }
        }
        return c
    }

    fun checkStale(now: Long, started: Long): Boolean =
        isStale(now, started)

    private fun reapplyTracks() {
        // A stored value of -1 means nothing to re-apply.
        pendingIndex?.takeIf { it != -1 }?.let { id ->
            Log.d(logTag, "[Reconnect] Re-applying stored audio track ID: $id")
            if (!callIntSetter(mediaPlayer, "audioTrack", id)) {
                Log.w(logTag, "[Reconnect] Unable to re-apply audio track (API mismatch)")
            }
        }
        savedVolume?.takeIf { it != -1 }?.let { id ->
            Log.d(logTag, "[Reconnect] Re-applying stored SPU track ID: $id")
            if (!callIntSetter(mediaPlayer, "spuTrack", id)) {
                Log.w(logTag, "[Reconnect] Unable to re-apply subtitle track (API mismatch)")
            }
        }
        // Cleared even when a setter fails, so a failed re-apply is not retried.
        pendingResume = false
    }

    private fun seekMediaTime(targetMs: Long) {
        mediaPlayer.setTime(targetMs)
    }

    private fun onPlayerEvent(event: MediaPlayer.Event) {
        // Events are ignored unless a seek is pending.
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

    private fun vlcViewFront() {
        Log.v("MyApplication.kt", "vlcViewFront - not done")
    }

    private fun vlcViewBack () {
        Log.v("MyApplication.kt", "vlcViewBack - not done")
    }

    private fun resizeVlcSmall(call: MethodCall) {
        Log.v("MyApplication.kt", "resizeVlcSmall")
        val width = call.argument<Int>("width")
        val height = call.argument<Int>("height")
        val x = call.argument<Double>("x")
        val y = call.argument<Double>("y")
        // Missing arguments fall back to 0, so an incomplete call yields a zero-size layout at the
        // origin.
        positionVideoLayout(x ?: 0.0, y ?: 0.0, width ?: 0, height ?: 0)
    }

    private fun resizeVLCFull() {
        Log.v("MyApplication.kt", "resizeVLCFull")
        // If the screen size has not been recorded yet, both values are 0 and the layout
        // collapses.
        positionVideoLayout(0.0, 0.0, screenWidth, screenHeight)
    }

    private fun setVideoLayoutBounds(x: Int, y: Int, width: Int, height: Int) {
        val layoutParams = videoLayout.layoutParams
        layoutParams.width = width
        layoutParams.height = height
        videoLayout.layoutParams = layoutParams
        // Position is applied as translation, which moves drawing without changing the laid-out
        // bounds.
        videoLayout.translationX = x.toFloat()
        videoLayout.translationY = y.toFloat()
        // A layout request made during a layout pass may not take effect, so it is posted to run
        // once the pass ends.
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
    private fun readStringValue(target: Any, propName: String): String? {
        // The first letter is upper-cased, so "audioTrack" becomes "getAudioTrack"; an empty name
        // gives just "get".
        val getter = "get" + (if (propName.isNotEmpty()) propName.substring(0, 1).uppercase() + propName.substring(1) else propName)
        val v = invokeGetter(target, getter) ?: try {
            // getDeclaredField only sees fields of the runtime class itself, not inherited ones.
            val f = target.javaClass.getDeclaredField(propName)
            f.isAccessible = true
            f.get(target)
        } catch (_: Exception) { null }
        return v?.toString()
    }

    private fun readIntGetter(target: Any, getterBase: String): Int? {
        val getterName = "get" + getterBase.replaceFirstChar { it.uppercase() }
        return try {
            val m = target.javaClass.methods.firstOrNull { it.name == getterName && it.parameterTypes.isEmpty() }
            val r = m?.invoke(target)
            // Other numbers are converted with toInt, so 3.9 becomes 3 and a Long keeps only its
            // low 32 bits.
            when (r) {
                is Int -> r
                is Number -> r.toInt()
                else -> null
            }
        } catch (_ : Exception) { null }
    }

    // Reads a property through its getter, falling back to the declared field.
    private fun readIntValue(target: Any, propName: String): Int? {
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


}
