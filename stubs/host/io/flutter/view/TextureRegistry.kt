// Stand-in for Flutter's TextureRegistry: hands out real SurfaceTextures, numbered from 0.
package io.flutter.view

import android.graphics.SurfaceTexture

class TextureRegistry {
    private var nextId = 0L

    fun createSurfaceTexture(): SurfaceTextureEntry = SurfaceTextureEntry(nextId++, SurfaceTexture(0))

    class SurfaceTextureEntry(private val id: Long, private val texture: SurfaceTexture) {
        fun id(): Long = id
        fun surfaceTexture(): SurfaceTexture = texture
        fun release() = texture.release()
    }
}
