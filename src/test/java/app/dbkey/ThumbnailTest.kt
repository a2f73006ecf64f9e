/*
 * Drives the thumbnail worker's method channel from a Robolectric host the way Flutter calls it,
 * and checks the answers. A getFrame answers a JPEG of the asked size. Calls answer error codes
 * before initialize or when an argument is missing. Dispose or engine teardown removes the
 * snapshot directory. send posts a call and returns a closure that waits for the answer, so a test
 * can start a getFrame, act while it runs, then collect the result; call sends and waits in one
 * step.
 */
package app.dbkey

import android.graphics.BitmapFactory
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.lorrovo.apex.player.Host
import org.lorrovo.apex.player.SurfaceImagePlanes
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SurfaceImagePlanes::class])
class ThumbnailTest {
    private lateinit var host: Host
    /**
     * The full argument set getFrame needs; one test removes timeSeconds from it to get
     * INVALID_ARGS.
     */
    private val frameArgs = mapOf("mediaId" to "m1", "proxyUrl" to "http://127.0.0.1:8080/vod/m1.mp4",
        "timeSeconds" to 12.5, "width" to 160, "height" to 90)

    /** A call on the thumbnail channel as Flutter sends it; gives a wait (the worker runs on the wall clock) for its answer. */
    private fun send(method: String, arguments: Any? = null): () -> Any? {
        var answer: Any? = null
        var answered = false
        // error and notImplemented store their code or a fixed word as the answer, so a test
        // compares failures the same way as results.
        host.engine.dartExecutor.callPlatform("org.lorrovo.thumbnail/worker", method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result; answered = true }
            override fun error(code: String, message: String?, details: Any?) { answer = code; answered = true }
            override fun notImplemented() { answer = "notImplemented"; answered = true }
        })
        return {
            val end = System.currentTimeMillis() + 10_000
            // Polls for up to ten seconds, pumping the host between checks, because the answer
            // comes from the worker running on real time.
            while (!answered && System.currentTimeMillis() < end) {
                host.drain()
                Thread.sleep(20)
            }
            assertTrue("no answer to $method", answered)
            answer
        }
    }

    private fun call(method: String, arguments: Any? = null) = send(method, arguments)()

    @Before
    fun launch() {
        host = Host(echo = false).launch()
    }

    /**
     * The worker's snapshot directory in the activity cache; whether it exists is how the tests
     * tell whether a worker is live.
     */
    private val snapshots get() = File(host.activity.cacheDir, "lorrovo_thumbnails")

    @Test
    fun getFrameAnswersAJpegOfTheAskedSize() {
        assertEquals(true, call("initialize"))
        // A second initialize on a live worker still answers true.
        assertEquals(true, call("initialize"))
        val frame = call("getFrame", frameArgs) as Map<*, *>
        assertEquals(true, frame["success"])
        val bytes = frame["bytes"] as ByteArray
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(160 to 90, bitmap.width to bitmap.height)
    }

    @Test
    fun getFrameNeedsAWorkerAndEveryArgument() {
        assertEquals("NOT_INITIALIZED", call("getFrame", frameArgs))
        call("initialize")
        assertEquals("INVALID_ARGS", call("getFrame", frameArgs - "timeSeconds"))
    }

    @Test
    fun disposeWaitsForTheRunningGetFrame() {
        call("initialize")
        val frame = send("getFrame", frameArgs)
        // Gives the getFrame time to start, so dispose arrives while it runs; the frame must still
        // answer success after dispose has replied.
        host.step("sleep 300")
        assertEquals(null, call("dispose"))
        assertEquals(true, (frame() as Map<*, *>)["success"])
    }

    @Test
    fun disposeAndEngineDetachReleaseTheWorker() {
        call("initialize")
        assertTrue(snapshots.isDirectory)
        assertEquals(null, call("dispose"))
        assertFalse(snapshots.exists())
        assertEquals("NOT_INITIALIZED", call("getFrame", frameArgs))

        call("initialize")
        assertTrue(snapshots.isDirectory)
        // Destroying the engine must clean up the worker as dispose does, removing the snapshot
        // directory.
        host.engine.destroy()
        assertFalse(snapshots.exists())
    }
}
