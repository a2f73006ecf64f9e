package app.dbkey

import android.app.PictureInPictureParams

/**
 * Hands out builders for the picture-in-picture parameters; each caller sets its own ratio and
 * auto-enter flag.
 */
object PipParamsFactory {
    fun newBuilder(): PictureInPictureParams.Builder = PictureInPictureParams.Builder()
}
