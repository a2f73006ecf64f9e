/*
 * Checks the views and players MainActivity keeps for the video surface, the Flutter view, the
 * multi-view grid and picture-in-picture. Calls go through Host.player, and the test then reads
 * view geometry, Robolectric state and private fields. Each test starts from a launched activity
 * that has played a.mp4 for 1 s. The mediaPlayer and multiViewEntries fields of MainActivity, and
 * the volume field of MediaPlayer, are read by reflection, so renaming any of them breaks these
 * tests. Most assertions compare box values: x, y, width and height as ints.
 */
package org.lorrovo.apex.player

import android.view.View
import android.view.ViewGroup
import io.flutter.embedding.android.FlutterView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

/** Jobs 9-12: video surface, Flutter view, multi-view, picture-in-picture, through the channel as Flutter calls it. */
@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    private val ch = "org.lorrovo.player/communicate"
    private lateinit var host: Host
    private val activity get() = host.activity
    private val video get() = activity.findViewById<VLCVideoLayout>(R.id.video_layout_cont)!!
    /**
     * Stacking is read from the order of this parent's children: a higher index draws on top.
     */
    private val root get() = video.parent as ViewGroup
    /**
     * Valid only while multi-view is on and the tile container is the root's second child.
     */
    private val container get() = root.getChildAt(1) as ViewGroup

    @Before
    fun launch() {
        host = Host(echo = false).launch()
        // Lines need no channel prefix, because player() adds it to any line that does not start
        // with a step verb.
        run("setMedia {\"URL\": \"http://127.0.0.1:8080/a.mp4\", \"isLiveStream\": false}", "wait 1000")
    }

    /**
     * Returns only the lines printed during these steps, so assertions see none of the earlier
     * output.
     */
    private fun run(vararg lines: String) = host.player(*lines)

    /**
     * The cast is unchecked; a wrong T fails only where the value is later used.
     */
    private fun <T> field(name: String): T = MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(activity) as T
    private val player get() = field<MediaPlayer>("mediaPlayer")
    private val tiles get() = field<List<MainActivity.MultiViewEntry>>("multiViewEntries")
    /**
     * Reads the player's volume field directly; this is how audibility is checked per tile.
     */
    private fun volume(p: MediaPlayer) = MediaPlayer::class.java.getDeclaredField("volume").apply { isAccessible = true }.getInt(p)
    /**
     * One volume per multi-view entry, in the order of the entries list.
     */
    private fun volumes() = tiles.map { volume(it.player) }
    private fun box(v: View) = listOf(v.x.toInt(), v.y.toInt(), v.width, v.height)
    /**
     * Adds a tile playing <name>.mp4 from the local test URL.
     */
    private fun add(name: String) = run("mvAddStream {\"url\": \"http://127.0.0.1:8080/$name.mp4\"}")

    @Test
    fun videoSurfaceMovesSizesAndReleases() {
        val flutter = activity.findViewById<View>(R.id.flutter_fragment_container)!!
        run("vlcViewFront")
        // Front and back are judged by child index in the root.
        assertTrue(root.indexOfChild(video) > root.indexOfChild(flutter))
        run("vlcViewBack")
        assertTrue(root.indexOfChild(video) < root.indexOfChild(flutter) && player.isPlaying)
        run("resizeVLC {\"x\": 10.0, \"y\": 20.0, \"width\": 100, \"height\": 50}")
        // Position arrives as doubles and size as ints; the box reads both back as ints.
        assertEquals(listOf(10, 20, 100, 50), box(video))
        run("resizeVLCFull")
        assertEquals(listOf(0, 0, root.width, root.height), box(video))
        // A non-zero root width keeps the full-size check from passing on an empty layout.
        assertTrue(root.width > 0)

        val out = run("releaseResources")
        // Exactly one reply, even though release also sends a state change to Flutter.
        assertEquals(1, out.count { it.startsWith("reply releaseResources") })
        assertTrue(out.contains("flutter $ch mediaPlayerStateChanged \"Stopped\""))
        // The media is cleared, but the same player keeps its views attached.
        assertNull(player.media)
        // The same player and layout take the next media.
        assertTrue(player.vlcVout.areViewsAttached())
        // After 1 s, the last line printed for the new media carries tracksInfo.
        assertTrue(run("setMedia {\"URL\": \"http://127.0.0.1:8080/b.mp4\"}", "wait 1000").last().contains("tracksInfo"))
        assertTrue(player.isPlaying)
    }

    @Test
    fun flutterViewAlphaHideShow() {
        val view = activity.findViewById<ViewGroup>(R.id.flutter_fragment_container)!!.getChildAt(0) as FlutterView
        run("setAlphaFlutterView {\"level\": 0.25}")
        // Alpha is applied to the FlutterView inside the container, not to the container.
        assertEquals(0.25f, view.alpha)
        run("hideFlutterView")
        assertEquals(View.INVISIBLE, view.visibility)
        // Focus is moved away so the check can show that showFlutterView gives focus back.
        video.requestFocus()
        run("showFlutterView")
        assertEquals(listOf(View.VISIBLE, 1f, true), listOf(view.visibility, view.alpha, view.isFocused))
    }

    @Test
    fun multiViewLaysOutUpToFourTilesOnlyActiveAudible() {
        assertEquals(listOf("reply enableMultiView true"), run("enableMultiView"))
        // The tiles' container sits between the video layout and the anchor, below the Flutter UI.
        assertSame(activity.findViewById(R.id.video_anchor), root.getChildAt(2))
        val container = container
        // Integer halves of the root. Two streams sit side by side at full height. Three put the
        // video across the top with two tiles below. Four make a 2×2 grid.
        val (w, h) = root.width / 2 to root.height / 2
        add("b")
        assertEquals(listOf(0, 0, w, 2 * h), box(video))
        assertEquals(listOf(w, 0, w, 2 * h), box(container.getChildAt(0)))
        add("c")
        assertEquals(listOf(0, 0, 2 * w, h), box(video))
        assertEquals(listOf(listOf(0, h, w, h), listOf(w, h, w, h)), (0..1).map { box(container.getChildAt(it)) })
        add("d")
        add("e")
        // The fifth add is not placed: the container keeps three tiles, four views in all.
        assertEquals(3, container.childCount)
        assertEquals(listOf(listOf(0, 0, w, h), listOf(w, 0, w, h), listOf(0, h, w, h), listOf(w, h, w, h)),
            listOf(box(video)) + (0..2).map { box(container.getChildAt(it)) })
        // Only the active entry, index 0, is audible at 100; the others are at 0.
        assertEquals(listOf(100, 0, 0, 0), volumes())

        assertEquals(listOf("reply mvSetActiveIndex true"), run("mvSetActiveIndex {\"index\": 2}", "wait 500"))
        assertEquals(listOf(0, 0, 100, 0), volumes())
        // An index past the end leaves the active entry and the volumes unchanged.
        run("mvSetActiveIndex {\"index\": 7}")
        assertEquals(listOf(0, 0, 100, 0), volumes())

        val players = tiles.map { it.player }
        assertEquals(listOf("reply disableMultiView true"), run("disableMultiView"))
        // Disabling detaches the container, restores the video to full size and volume 100, and
        // releases every entry after the first.
        assertNull(container.parent)
        assertEquals(listOf(0, 0, root.width, root.height), box(video))
        assertEquals(100, volume(player))
        assertTrue(players.drop(1).all { it.isReleased })
    }

    @Test
    fun fullscreenTileStaysFullOnRelayout() {
        run("enableMultiView")
        listOf("b", "c", "d").forEach { add(it) }
        // Container child 1 is the third view overall, after the video and the first tile, so it
        // is entry index 2.
        val tile = container.getChildAt(1)
        assertEquals("reply mvEnterFullscreen true", run("mvSetActiveIndex {\"index\": 2}", "mvEnterFullscreen").last())
        val full = listOf(0, 0, root.width, root.height)
        assertEquals(full, box(tile))
        // In fullscreen only the active tile stays visible.
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE, View.INVISIBLE), (0..2).map { container.getChildAt(it).visibility })
        // The video is moved to a 1×1 box at -2, -2.
        assertEquals(listOf(-2, -2, 1, 1), box(video))
        // A relayout (here the swap's) keeps the active tile, which the swap moves to slot 1, full.
        run("mvSwapTiles {\"from\": 2, \"to\": 1}")
        assertEquals(full, box(tile))
        // The swap moves the active entry from index 2 to 1, and its volume moves with it.
        assertEquals(listOf(0, 100, 0, 0), volumes())
        assertEquals(listOf("reply mvExitFullscreen true"), run("mvExitFullscreen"))
        // After exit the tile occupies slot 1 of the 2×2 grid, the top-right quarter.
        assertEquals(listOf(root.width / 2, 0, root.width / 2, root.height / 2), box(tile))
        assertEquals(listOf(0, 0, root.width / 2, root.height / 2), box(video))
    }

    @Test
    fun activeTileIsReplacedRemovedAndPromoted() {
        // Fullscreen is refused while multi-view is off.
        assertEquals(listOf("reply mvEnterFullscreen false"), run("mvEnterFullscreen"))
        run("enableMultiView")
        val container = container
        listOf("b", "c").forEach { add(it) }
        // The first entry is active at this point, and removing it is refused.
        assertEquals(listOf("reply mvRemoveActive false"), run("mvRemoveActive"))
        run("mvSetActiveIndex {\"index\": 1}", "mvReplaceActive {\"url\": \"http://127.0.0.1:8080/f.mp4\"}", "wait 500")
        assertEquals("http://127.0.0.1:8080/f.mp4", tiles[1].url)
        // The replaced entry stays active and audible.
        assertEquals(listOf(0, 100, 0), volumes())

        assertEquals(listOf("reply mvRemoveActive true"), run("mvRemoveActive"))
        assertEquals(1, container.childCount)
        // With one tile left, the first entry becomes active again.
        assertEquals(listOf(100, 0), volumes())

        val (promoted, url) = tiles[1].player to tiles[1].url
        val out = run("mvSetActiveIndex {\"index\": 1}", "mvEnterFullscreen", "mvPromoteActiveAndExit", "wait 1000")
        // The stopped players send nothing; the wakelock stays on and the promoted url is current.
        assertEquals("reply mvPromoteActiveAndExit true", out.dropWhile { !it.contains("mvPromote") }.single())
        val status = run("testWakelockStatus").single()
        assertTrue(status, status.contains("\"wakelockEnabled\":true") && status.contains("\"currentUrl\":\"$url\""))
        assertNull(container.parent)
        assertSame(video, root.getChildAt(0))
        assertSame(promoted, player)
        assertEquals(listOf(true, true, 100), listOf(promoted.isPlaying, promoted.vlcVout.areViewsAttached(), volume(promoted)))
        // Flutter follows the promoted player, and a later multi-view lays out the grid again.
        assertTrue(run("pause").contains("flutter $ch mediaPlayerStateChanged \"Paused\""))
        run("enableMultiView")
        add("g")
        // One tile added after the promotion gives the side-by-side layout again.
        assertEquals(listOf(0, 0, root.width / 2, root.height), box(video))
    }

    @Test
    fun togglePiPWhileResumedAndPlaying() {
        // PiP is not prepared while PiP is disallowed, paused, or the activity is not resumed; it
        // is prepared only when all three conditions hold.
        assertTrue(run("togglePiP").none { it.contains("onPrepareForPiP") })
        run("setAllowPiP {\"enabled\": true}", "pause")
        assertTrue(run("togglePiP").none { it.contains("onPrepareForPiP") })
        run("play", "life pause")
        assertTrue(run("togglePiP").none { it.contains("onPrepareForPiP") })
        run("life resume")
        assertTrue(run("togglePiP").contains("flutter $ch onPrepareForPiP null"))
        assertTrue(activity.isInPictureInPictureMode)
        // The stop that follows leaves the player playing, with its views.
        assertTrue(run("life pause", "life stop", "wait 1000").none { it.contains("appEvent") })
        assertTrue(player.isPlaying && player.vlcVout.areViewsAttached())
    }

    @Test
    fun leavingTheAppWhilePlayingEntersPiP() {
        // With PiP disabled, leaving does nothing. A bare setAllowPiP is expected to enable it, as
        // the PiP after play shows.
        run("setAllowPiP {\"enabled\": false}", "life userLeaveHint")
        assertFalse(activity.isInPictureInPictureMode)
        run("setAllowPiP", "pause", "life userLeaveHint")
        assertFalse(activity.isInPictureInPictureMode)
        assertTrue(run("play", "life userLeaveHint").contains("flutter $ch onPrepareForPiP null"))
        assertTrue(activity.isInPictureInPictureMode)
        run("life pause", "life stop", "wait 1000")
        assertTrue(player.isPlaying && player.vlcVout.areViewsAttached())
    }
}
