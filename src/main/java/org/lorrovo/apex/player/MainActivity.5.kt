package org.lorrovo.apex.player

import android.content.SharedPreferences
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import org.videolan.libvlc.MediaPlayer

class MainActivity : AppCompatActivity() {

    private val logTag: String
    private lateinit var vlcThread: HandlerThread

    private lateinit var sharedPref: SharedPreferences  // Holds a reference to the app's SharedPreferences for saving and restoring persistent settings
    private lateinit var mediaPlayer: MediaPlayer  // The main media player instance for video playback


    private val videoSlots = mutableListOf<MultiViewEntry>() // video playback containers
    private var multiViewContainer: FrameLayout? = null

    private var pendingSeekMs: Long? = null    // Track the time position we need to seek to (if any)
    private var initialSeekDone = false    // Flag to track if we've successfully processed the pending seek

    // Stall Detection Properties
    private lateinit var stallCheckHandler: Handler
    private val restartTimestamps = mutableListOf<Long>() // Times of stream restarts triggered by the stall detector
    private val maxStalledTicks: Int   // Number of consecutive wedged ticks before the stall detector intervenes
    private var isReconnecting = false  // Set while waiting for the first time update after a reconnect
    private var lastTimeUpdateMs = 0L // Timestamp of the last time/position update from the player

    private var lastDisplayedPictures = 0L // Displayed picture count at the previous check
    private var lastPlayedAudioBuffers = 0L  // Played audio buffer count at the previous check
    private var lastDecodedAudio       = 0L   // Decoded audio count at the previous check
    private var lastDecodedVideo       = 0L   // Decoded video count at the previous check
    private var stalledTicks           = 0   // Consecutive checks in which playback looked wedged
    private var lastNudgeTimeMs        = 0L   // The timestamp of the last pause/resume nudge



    private val restartBudget: Int   // Maximum number of restarts before showing failure to the user
    private var audioTracks: MutableList<org.videolan.libvlc.interfaces.ITrack>? = null     // List of available audio tracks

    private var multiViewEnabled = false
    private var activeIndex = 0
    private var singleViewMode = false

    // Compares the media statistics against the previous check and nudges or restarts
    // the stream when video or audio stops progressing. Returns true when it intervened.
    private fun checkForWedge(): Boolean {
        val media = mediaPlayer.media ?: return false
        val stats = media.stats ?: return false
        // A missing field reads as -1, the same as no track selected, so neither wedge can fire
        // without a known track.
        val videoTrack = getIntField(mediaPlayer, "videoTrack") ?: -1
        val audioTrack = getIntField(mediaPlayer, "audioTrack") ?: -1
        val displayedPictures = stats.displayedPictures.toLong()
        val decodedVideo = stats.decodedVideo.toLong()
        val playedAudioBuffers = stats.playedAbuffers.toLong()
        val decodedAudio = stats.decodedAudio.toLong()
        val videoProgressing = displayedPictures > lastDisplayedPictures
        val audioPlaying = playedAudioBuffers > lastPlayedAudioBuffers
        val audioDecoding = decodedAudio > lastDecodedAudio
        val audioStalled = !audioPlaying && !audioDecoding
        // Video counts as wedged only when a video track is selected, audio is still moving, and
        // no new picture was displayed. With audio idle too, it is not treated as a wedge.
        val videoWedged = videoTrack != -1 && (audioPlaying || audioDecoding) && !videoProgressing
        // Audio counts as wedged only when both tracks are selected, pictures are advancing, and
        // audio neither played nor decoded anything since the last check.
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
        // player neither playing nor in state 259, resets the run to zero.
        if ((mediaPlayer.isPlaying || mediaPlayer.playerState == 259) && wedged) {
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
        // The baselines are refreshed on every call, so each check compares against the one just
        // before it.
        lastDisplayedPictures = displayedPictures
        lastDecodedVideo = decodedVideo
        lastPlayedAudioBuffers = playedAudioBuffers
        lastDecodedAudio = decodedAudio
        if (stalledTicks < maxStalledTicks) {
            return false
        }
        Log.d(logTag, "[StallDetector]  Wedge detected after $stalledTicks ticks")
        // After an intervention the run starts again from zero, so a full run of maxStalledTicks
        // checks is needed before the next one.
        stalledTicks = 0
        val now = System.currentTimeMillis()
        val lastNudge = lastNudgeTimeMs
        // Zero means no nudge yet. A wedge within 10 s of a nudge escalates to a reconnect, while
        // a wedge after that gets a fresh nudge first.
        if (lastNudge != 0L && now - lastNudge < 10000L) {
            // The nudge did not help: restart the stream, within the restart budget
            restartTimestamps.removeAll { isOutsideRestartWindow(now, it) }
            if (restartTimestamps.size >= restartBudget) {
                Log.w(logTag, "[StallDetector]  Stats-based restart budget exceeded \u2013 stopping stall detection")
                // Once the budget is used up, stall detection stops, so no further nudges or
                // restarts follow.
                stopStallCheck()
                invokeFlutter2(
                    "showToast",
                    mapOf("message" to "Playback issue detected. Please try again.", "short" to "false")
                )
                return true
            }
            restartTimestamps.add(now)
            Log.d(logTag, "[StallDetector]  Wedge persisted after cheap nudge \u2013 calling reconnectStream()")
            reconnectStream2()
        } else {
            lastNudgeTimeMs = now
            Log.d(logTag, "[StallDetector]  Wedge detected \u2013 performing cheap pause/resume nudge")
            mediaPlayer.pause()
            // Resume runs 300 ms later on the stall-check handler, and only when canHandlePlay
            // returns true.
            stallCheckHandler.postDelayed({ resumeAfterNudge(this) }, 300L)
        }
        return true
    }

    // EVENT LISTENER
    private fun onPlayerEvent(event: MediaPlayer.Event) {
        handlePendingSeek(event)
        val type = event.type
        // Recorded before other handling so the stall detector sees every time update. The first
        // one after a reconnect clears isReconnecting.
        if (type == MediaPlayer.Event.TimeChanged || type == MediaPlayer.Event.PositionChanged) {
            lastTimeUpdateMs = System.currentTimeMillis()
            if (isReconnecting) {
                Log.d(logTag, "[StallDetector] Received time update after reconnecting.")
                isReconnecting = false
            }
        }
        handleMediaPlayerEvent(event)
        val eventType = event.type
        // A TimeChanged with an unfinished initial seek retries the seek and returns, so no
        // position is saved until the seek is done.
        if (eventType == MediaPlayer.Event.TimeChanged && !initialSeekDone && pendingSeekMs != null) {
            Log.v(logTag, "TimeChanged event detected with pending initial seek - attempting seek now")
            handlePendingSeek(event)
            return
        }
        // PositionChanged returns here whether or not it saved, so the TimeChanged block below
        // only ever sees TimeChanged events.
        if (eventType == MediaPlayer.Event.PositionChanged && mediaPlayer.isPlaying) {
            val time = mediaPlayer.time
            // Saves only in the first second of each 5 s block, e.g. 10400 ms is saved and 12000
            // ms is not. Several events inside that second can each write.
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
                // Shares lastPositionUpdateTime with the PositionChanged path, so a save there
                // also holds this one back for 3 s.
                if (now - lastUpdate > 3000L) {
                    val editor = sharedPref.edit()
                    editor.putLong("currentPositionMs", time)
                    editor.putLong("lastPositionUpdateTime", now)
                    editor.apply()
                }
            }
        }
    }

    private fun layoutVideoSlots() {
        val container = multiViewContainer ?: return
        if (singleViewMode) {
            layoutSingleView()
            return
        }
        val count = videoSlots.size
        for ((index, entry) in videoSlots.withIndex()) {
            val bounds = computeViewBounds(container.width, container.height, count, index)
            // Slot 0 is placed through layoutPrimaryVideo. The others are positioned by margins
            // inside the FrameLayout.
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

    private fun layoutSingleView() {
        val container = multiViewContainer ?: return
        for ((index, entry) in videoSlots.withIndex()) {
            if (index == 0) {
                // Slot 0 fills the container when active, otherwise it is moved off-screen.
                if (activeIndex == 0) {
                    layoutPrimaryVideo(0, 0, container.width, container.height)
                } else {
                    // Inactive slots are shrunk to 1x1 at -2,-2 rather than removed, so they stay
                    // attached. Slot 0 is only moved, never made invisible.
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
        // Volumes are recomputed after every single-view layout.
        updateVolumes()
    }

    private fun swapSlots(fromIndex: Int, toIndex: Int) {
        if (!multiViewEnabled) return
        // Out-of-range or identical indices, or multi-view being off, leave the slots untouched.
        if (fromIndex !in videoSlots.indices || toIndex !in videoSlots.indices) return
        if (fromIndex == toIndex) return
        val temp = videoSlots[fromIndex]
        videoSlots[fromIndex] = videoSlots[toIndex]
        videoSlots[toIndex] = temp
        // activeIndex follows the moved entry, so the same stream stays active after the swap.
        if (activeIndex == fromIndex) activeIndex = toIndex
        else if (activeIndex == toIndex) activeIndex = fromIndex
        layoutVideoSlots()
        updateVolumes()
    }

    companion object {
        private fun logKeyUpResponse(activity: MainActivity, keyCode: Int, isHandled: Boolean) {
            Log.d(activity.logTag, "onKeyUp: Flutter onFrameworkResponse isHandled=$isHandled for key $keyCode")
        }

        // Restart timestamps older than one minute no longer count against the budget
        private fun isOutsideRestartWindow(now: Long, timestamp: Long): Boolean {
            // An entry exactly 60000 ms old already counts as outside the window.
            return now - timestamp >= 60000L
        }

        private fun createKeyEventSenderThread(runnable: Runnable): Thread {
            val thread = Thread(runnable, "FlutterKeyEventSender")
            // As a daemon thread it does not keep the process alive on its own.
            thread.isDaemon = true
            return thread
        }

        private fun resumeAfterNudge(activity: MainActivity) {
            if (activity.canHandlePlay("stallDetector.cheapNudgeResume")) {
                activity.mediaPlayer.play()
            }
        }
    }
}
