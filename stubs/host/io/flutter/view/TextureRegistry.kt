// Stand-in for Flutter's TextureRegistry: hands out real SurfaceTextures, numbered from 0, and keeps
// those not yet released, so that what the app holds can be seen.
package io.flutter.view

import android.graphics.SurfaceTexture

class TextureRegistry {
    private var nextId = 0L
    val held = LinkedHashSet<SurfaceTextureEntry>()

    fun createSurfaceTexture(): SurfaceTextureEntry = SurfaceTextureEntry(nextId++, SurfaceTexture(0)).also { held += it }

    inner class SurfaceTextureEntry(private val id: Long, private val texture: SurfaceTexture) {
        fun id(): Long = id
        fun surfaceTexture(): SurfaceTexture = texture
        fun release() {
            texture.release()
            held -= this
        }
    }
}
