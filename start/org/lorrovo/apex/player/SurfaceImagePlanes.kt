package org.lorrovo.apex.player

import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowImageReader

/**
 * Stand-in for the device's image buffers: Robolectric's images from an ImageReader have no planes,
 * so each gets one RGBA plane of its size, as the device's would.
 */
@Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
class SurfaceImagePlanes : ShadowImageReader.ShadowSurfaceImage() {
    @RealObject
    lateinit var image: Any

    @Implementation
    protected fun nativeCreatePlanes(numPlanes: Int, hardwareBufferFormat: Int, readerUsage: Long): Any {
        val planeClass = Class.forName("android.media.ImageReader\$SurfaceImage\$SurfacePlane", false, image.javaClass.classLoader)
        val constructor = planeClass.getDeclaredConstructor(image.javaClass, Int::class.java, Int::class.java, ByteBuffer::class.java)
        constructor.isAccessible = true
        val planes = java.lang.reflect.Array.newInstance(planeClass, 1)
        java.lang.reflect.Array.set(planes, 0, constructor.newInstance(image, width * 4, 4, ByteBuffer.allocateDirect(width * height * 4)))
        return planes
    }
}
