// Stand-in for the device's RenderScript: under Robolectric RenderScript runs but converts nothing.
// These Robolectric shadows keep the bytes copied into an Allocation and do
// ScriptIntrinsicYuvToRGB's NV21 to RGBA conversion, so that YuvToRgbConverter gives real pixels.
package standin

import android.graphics.Bitmap
import android.renderscript.Allocation
import android.renderscript.ScriptIntrinsicYuvToRGB
import com.google.mlkit.vision.common.internal.Nv21
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow

@Implements(Allocation::class)
class ShadowAllocation {
    var bytes: ByteArray? = null
    var pixels: IntArray? = null

    @Implementation
    fun copyFrom(d: ByteArray) {
        bytes = d.copyOf()
    }

    @Implementation
    fun copyTo(b: Bitmap) {
        // If forEach never filled pixels, the bitmap is left as it was, where a real Allocation
        // copies its contents into it.
        pixels?.let { b.setPixels(it, 0, b.width, 0, 0, b.width, b.height) }
    }
}

@Implements(ScriptIntrinsicYuvToRGB::class)
class ShadowScriptIntrinsicYuvToRGB {
    private var input: Allocation? = null

    @Implementation
    fun setInput(ain: Allocation) {
        input = ain
    }

    @Implementation
    fun forEach(aout: Allocation) {
        val nv21 = Shadow.extract<ShadowAllocation>(input).bytes ?: return
        Shadow.extract<ShadowAllocation>(aout).pixels = Nv21.toArgb(nv21, aout.type.x, aout.type.y)
    }
}
