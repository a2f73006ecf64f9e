package org.lorrovo.apex.player

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start: `mvn -q test -Dtest=Start -Dsteps=FILE` launches the app in Robolectric and plays the
 * steps in FILE (see README.md), printing what the app answers and sends.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SurfaceImagePlanes::class])
class Start {
    @Test
    fun run() {
        val steps = System.getProperty("steps") ?: return
        val host = Host().launch()
        File(steps).readLines().forEach { host.step(it) }
    }
}
