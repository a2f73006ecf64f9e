/*
 * Small helpers for detecting a TV device through the leanback feature and for logging errors with
 * an optional context label.
 */
package app.dbkey

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

object SharedUtilities {
    fun isAndroidTv(context: Context): Boolean {
        return try {
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        } catch (e: Exception) {
            logError("SharedUtilities", "Error in checking Android TV status: ${e.message}", e, "System")
            false
        }
    }

    fun logError(tag: String, message: String, e: Exception?, context: String) {
        // An empty context gives "ERROR: message"; "System" gives "ERROR [System]: message".
        val prefix = if (context.isEmpty()) "ERROR" else "ERROR [$context]"
        // The exception is attached only when one is given.
        e?.let { Log.e(tag, "$prefix: $message", it) } ?: Log.e(tag, "$prefix: $message")
    }
}
