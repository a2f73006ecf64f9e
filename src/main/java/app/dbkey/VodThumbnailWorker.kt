package app.dbkey

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.media.Image
import android.media.ImageReader
import android.net.Uri
import android.util.Log
import android.view.Surface
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer

/**
 * Hidden libVLC player for VOD thumbnail generation
 * Captures frames through an ImageReader surface with MediaCodec hardware decoding
 */
class VodThumbnailWorker(private val context: Context) {

    private var libVlc: LibVLC? = null
    private var mediaPlayer: MediaPlayer? = null
    private var snapshotDir: File? = null
    private var initialized = false

    // Dispatcher for worker operations (single thread); dispose closes it and a later initialize
    // opens a new one.
    private var dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    // Held by a running thumbnail request, so dispose releases the player only after it.
    private val playerLock = Mutex()

    companion object {
        private const val TAG = "VodThumbnailWorker"
        private const val SEEK_DELAY_MS = 100L  // Short delay for VLC to buffer the frame at new position
    }

    /**
     * Initialize the hidden VLC player
     */
    fun initialize(): Boolean {
        // A second call keeps the existing player and still reports success.
        if (initialized) {
            Log.i(TAG, "Already initialized")
            return true
        }

        return try {
            Log.i(TAG, "Initializing hidden VLC player...")

            // Create snapshot directory
            snapshotDir = File(context.cacheDir, "lorrovo_thumbnails")

            // The result of mkdirs is not checked, so an existing cache directory is reused
            // without error.
            snapshotDir?.mkdirs()
            Log.i(TAG, "Created snapshot directory: ${snapshotDir?.path}")

            // Initialize libVLC with optimal options
            val options = arrayListOf(
                "--no-audio",                   // No audio for thumbnails
                "--network-caching=1000",       // Reduced buffer for fast extraction
                "--avcodec-hw=mediacodec",      // Use MediaCodec hardware decoding
                "--no-video-title-show",        // No title overlay
                "--vout=android_display",       // Output to Android display
                "--verbose=0",                  // Minimal logging
            )

            if ((dispatcher.executor as ExecutorService).isShutdown) {
                dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
            }
            // If either constructor throws, initialized stays false and the caller gets false.
            libVlc = LibVLC(context, options)
            mediaPlayer = MediaPlayer(libVlc)

            initialized = true
            Log.i(TAG, " Hidden VLC player initialized successfully")

            true
        } catch (e: Exception) {
            Log.e(TAG, " Failed to initialize", e)
            false
        }
    }

    /**
     * Dispose and release VLC resources
     */
    fun dispose() {
        // Calling dispose before initialize, or twice, does nothing.
        if (!initialized) return

        Log.i(TAG, "Disposing hidden VLC player...")

        // The player is stopped before release, once a running request is done with it; a failure
        // here is logged and directory cleanup still runs.
        runBlocking { playerLock.lock() }
        try {
            mediaPlayer?.apply {
                stop()
                release()
            }
            mediaPlayer = null

            libVlc?.release()
            libVlc = null

        } catch (e: Exception) {
            Log.e(TAG, " Dispose failed: ${e.message}", e)
        } finally {
            playerLock.unlock()
        }
        dispatcher.close()

        // Clean up snapshot directory
        snapshotDir?.let { dir ->
            dir.deleteRecursively()
        }

        // Resetting the flag lets a later initialize build a fresh player.
        initialized = false
        Log.i(TAG, " Disposed successfully")
    }

    /**
     * Generate thumbnail at specific time position
     */
    suspend fun generateThumbnail(
        mediaId: String,
        proxyUrl: String,
        timeSeconds: Double,
        width: Int,
        height: Int
    ): Map<String, Any> = withContext(dispatcher) { playerLock.withLock {
        // A missing player and an uninitialized worker give the same failure map.
        val player = mediaPlayer ?: return@withContext mapOf(
            "success" to false,
            "error" to "Worker not initialized"
        )

        if (!initialized) {
            return@withContext mapOf(
                "success" to false,
                "error" to "Worker not initialized"
            )
        }

        Log.i(TAG, " Generating thumbnail: $mediaId at ${timeSeconds}s (${width}x${height})")

        try {
            // Release previous media if any
            try {
                // Errors while freeing the previous media are ignored so a stale item cannot block
                // the next request.
                player.media?.let {
                    if (!it.isReleased) {
                        it.release()
                        player.media = null
                    }
                }
            } catch (_: Exception) {}

            // Create media from HTTP URL
            val media = Media(libVlc, parseUri(proxyUrl))
            media.addOption(":network-caching=1000")
            media.addOption(":no-audio")
            media.addOption(":avcodec-hw=mediacodec")                // Use MediaCodec hardware decoding

            // Media is attached before play, so play starts this URL rather than the previous one.
            player.media = media
            media.parseAsync()  // Ensure media is parsed
            // Start playback
            player.play()

            // Wait briefly for initial playback to start
            delay(100)

            // Seek to desired timestamp
            val seekMs = (timeSeconds * 1000).toLong()
            // 12.5 s becomes 12500 ms; fractions of a millisecond are truncated.
            player.time = seekMs

            // Give VLC time to buffer frame at new position
            delay(SEEK_DELAY_MS * 5)

            // Total fixed wait per thumbnail is about 900 ms: 100 ms start, 500 ms after seek
            // (SEEK_DELAY_MS × 5), 300 ms in captureFrame.
            Log.i(TAG, "Capturing frame at ${timeSeconds}s...")
            
            // Capture thumbnail using ImageReader for hardware decoders
            val thumbnailBytes = captureFrame(player, width, height)


            // Null or empty bytes become an exception so the catch below builds the failure map.
            if (thumbnailBytes == null || thumbnailBytes.isEmpty()) {
                throw Exception("Failed to capture frame")
            }
            Log.i(TAG, " Generated thumbnail: ${thumbnailBytes.size} bytes")

            player.stop()

            // Success maps carry "bytes"; failure maps carry "error"; both carry "success".
            mapOf(
                "success" to true,
                "bytes" to thumbnailBytes
            )

        } catch (e: Exception) {
            Log.e(TAG, " Failed to generate thumbnail", e)
            mapOf(
                "success" to false,
                "error" to (e.message ?: "Unknown error")
            )
        }
    } }

    /**
     * Returns null on any failure instead of throwing.
     */
    private suspend fun captureFrame(player: MediaPlayer, width: Int, height: Int): ByteArray? = withContext(Dispatchers.Default) {
        var imageReader: ImageReader? = null
        var surface: Surface? = null
        try {
            // Non-positive width or height makes newInstance throw, which ends in null. At most
            // two images can be held at once.
            imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)

            // Initialize surface for vout
            surface = imageReader?.surface

            // Attach surface to VLC
            val vlcVout = player.vlcVout
            // Views that are already attached are left on their current surface.
            if (!vlcVout.areViewsAttached()) {
                vlcVout.setVideoSurface(surface, null)
                vlcVout.attachViews()
            }

            // Wait for frame to render
            // 300ms is typically enough for the first frame at the new timestamp
            delay(300)

            // Takes the newest frame and drops older ones; null if nothing has rendered yet.
            val image = imageReader?.acquireLatestImage()
            if (image != null) {
                try {
                    val bitmap = planeToBitmap(image, width, height)
                    val outputStream = java.io.ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, outputStream)
                    val bytes = outputStream.toByteArray()
                    bitmap.recycle()
                    bytes
                } finally {
                    // Closing returns the buffer to the reader, which holds at most two images.
                    image.close()
                }
            } else {
                throw Exception("Failed to acquire image from ImageReader")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to capture frame", e)
            null
        } finally {
            try {
                val vlcVout = player.vlcVout
                // Views are detached before the surface is released so VLC stops rendering into
                // it.
                if (vlcVout.areViewsAttached()) {
                    vlcVout.detachViews()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error detaching views", e)
            }
            // VLC's vlcVout might hold onto the surface, so we only release our local reference
            // but we ensure we don't hold the ImageReader
            surface?.release()
            imageReader?.close()
        }
    }

    /**
     * Example: width 100, pixelStride 4, rowStride 448 gives rowPadding 48, a 112-pixel-wide
     * bitmap, then a crop to 100.
     */
    private fun planeToBitmap(image: Image, width: Int, height: Int): Bitmap {
        val planes = image.planes
        val buffer = planes[0].buffer
        val pixelStride = planes[0].pixelStride
        val rowStride = planes[0].rowStride
        val rowPadding = rowStride - pixelStride * width

        // ImageReader Image pixels might have padding on the right
        // We create a bitmap and then crop/copy to match the target width
        val paddingWidth = width + (rowPadding / pixelStride)
        val bitmap = Bitmap.createBitmap(paddingWidth, height, Bitmap.Config.ARGB_8888)
        // Throws if the buffer holds fewer bytes than the padded bitmap needs.
        bitmap.copyPixelsFromBuffer(buffer)

        // Without padding, the bitmap is returned as is, with no extra copy.
        return if (rowPadding > 0) {
            Bitmap.createBitmap(bitmap, 0, 0, width, height)
        } else {
            bitmap
        }
    }

    private fun parseUri(url: String): Uri {
        return Uri.parse(url)
    }
}
