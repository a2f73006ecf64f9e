/*
 * Connects a Flutter method channel to one thumbnail worker that this plugin owns. Attaching to
 * the engine registers the handler. "initialize" creates the worker if needed and reports its
 * setup result. "getFrame" checks its arguments and starts generation in a coroutine. "dispose",
 * or detaching from the engine, releases the worker. Calls must follow that order, since
 * "getFrame" before "initialize" gets a NOT_INITIALIZED error. Failures during setup or generation
 * come back as normal success replies carrying false or an error map, not as channel errors.
 */
package app.dbkey

import android.content.Context
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Platform Channel Plugin for VOD Thumbnail Generation
 */
class VodThumbnailPlugin : FlutterPlugin, MethodCallHandler {

    private lateinit var channel: MethodChannel
    /**
     * Null until "initialize" runs, and set back to null by "dispose" or detachment; "getFrame"
     * checks it first.
     */
    private var worker: VodThumbnailWorker? = null
    private lateinit var appContext: Context

    companion object {
        private const val CHANNEL_NAME = "org.lorrovo.thumbnail/worker"
        private const val TAG = "VodThumbnailWorker"
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        appContext = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, CHANNEL_NAME)
        channel.setMethodCallHandler(this)

        Log.i(TAG, "Plugin attached to engine")
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Unregisters the handler before releasing the worker.
        channel.setMethodCallHandler(null)
        worker?.dispose()
        worker = null
        Log.i(TAG, "Plugin detached from engine")
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "initialize" -> {
                try {
                    // A repeated "initialize" reuses the existing worker, whose own initialize
                    // returns true when it is already set up.
                    if (worker == null) {
                        worker = VodThumbnailWorker(appContext)
                    }
                    val success = worker!!.initialize()
                    result.success(success)
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to initialize worker", e)
                    result.success(false)
                }
            }

            "getFrame" -> {
                if (worker == null) {
                    result.error("NOT_INITIALIZED", "Worker not initialized", null)
                    return
                }

                val mediaId = call.argument<String>("mediaId")
                val proxyUrl = call.argument<String>("proxyUrl")
                val timeSeconds = call.argument<Double>("timeSeconds")
                val width = call.argument<Int>("width")
                val height = call.argument<Int>("height")

                // If any of the five arguments is missing, the call replies INVALID_ARGS and no
                // generation starts.
                if (mediaId == null || proxyUrl == null || timeSeconds == null ||
                    width == null || height == null) {
                    result.error("INVALID_ARGS", "Missing required arguments", null)
                    return
                }

                // The coroutine starts on the main thread, but generateThumbnail switches to the
                // worker's single-thread dispatcher, so the reply comes back here without blocking
                // the main thread.
                CoroutineScope(Dispatchers.Main).launch {
                    try {
                        val thumbnailResult = worker!!.generateThumbnail(
                            mediaId = mediaId,
                            proxyUrl = proxyUrl,
                            timeSeconds = timeSeconds,
                            width = width,
                            height = height
                        )
                        result.success(thumbnailResult)
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to generate thumbnail", e)
                        result.success(
                            mapOf(
                                "success" to false,
                                "error" to (e.message ?: "Unknown error")
                            )
                        )
                    }
                }
            }

            "dispose" -> {
                // When no worker exists this is a no-op, and the call still replies null.
                worker?.dispose()
                worker = null
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }
}
