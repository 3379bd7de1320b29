package lantatix

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicYuvToRGB
import android.renderscript.Type

/**
 * Helper class used to convert an [Image] object from
 * [ImageFormat.YUV_420_888] format to an RGB [Bitmap] object.
 */
class YuvToRgbConverter(context: Context) {
    private val rs = RenderScript.create(context)
    private val scriptYuvToRgb = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs))

    // Pré-alocações para otimização
    private var bytes: ByteArray? = null
    private var inputAllocation: Allocation? = null
    private var outputAllocation: Allocation? = null
    /**
     * Index where the interleaved V/U bytes start in the NV21 buffer, equal to width * height; -1
     * until the first conversion sizes the buffers.
     */
    private var chromaOffset: Int = -1

    /**
     * Copia os planos de um objeto [Image] para um array de bytes no formato NV21.
     *
     * @param image Imagem a ser copiada.
     * @param outputBuffer Array de destino dos dados da imagem.
     */
    private fun copyPlanes(image: Image, outputBuffer: ByteArray) {
        val imageCrop = Rect(0, 0, image.width, image.height)
        val imagePlanes = image.planes

        imagePlanes.forEachIndexed { planeIndex, plane ->
            // Calcula o deslocamento inicial para cada plano (V antes de U)
            val outputStride: Int
            var outputOffset: Int

            when (planeIndex) {
                0 -> {
                    outputStride = 1
                    outputOffset = 0
                }
                1 -> {
                    outputStride = 2
                    // Plane 1 (U) fills the odd chroma slots and plane 2 (V) the even ones,
                    // producing NV21's V-before-U order.
                    outputOffset = chromaOffset + 1
                }
                2 -> {
                    outputStride = 2
                    outputOffset = chromaOffset
                }
                else -> return@forEachIndexed
            }

            val planeBuffer = plane.buffer
            val rowStride = plane.rowStride
            val pixelStride = plane.pixelStride

            val planeCrop = if (planeIndex == 0) {
                imageCrop
            } else {
                // Chroma planes are subsampled by two both horizontally and vertically, so the
                // crop is halved.
                Rect(
                    imageCrop.left / 2,
                    imageCrop.top / 2,
                    imageCrop.right / 2,
                    imageCrop.bottom / 2
                )
            }

            val planeWidth = planeCrop.width()
            val planeHeight = planeCrop.height()
            val rowBuffer = ByteArray(plane.rowStride)

            // Packed luma rows are copied in one bulk read. Otherwise the read spans only from the
            // first to the last sample, e.g. width 320 with pixelStride 2 reads 639 bytes, so
            // trailing padding past the last sample is never required.
            val rowLength = if (pixelStride == 1 && outputStride == 1) {
                planeWidth
            } else {
                (planeWidth - 1) * pixelStride + 1
            }

            // Copia dados do plano para o buffer de saída
            for (row in 0 until planeHeight) {
                // Seek to every row start, because rowStride can be larger than the visible row
                // width.
                planeBuffer.position((row + planeCrop.top) * rowStride + planeCrop.left * pixelStride)

                if (pixelStride == 1 && outputStride == 1) {
                    planeBuffer.get(outputBuffer, outputOffset, rowLength)
                    outputOffset += rowLength
                } else {
                    planeBuffer.get(rowBuffer, 0, rowLength)
                    for (col in 0 until planeWidth) {
                        outputBuffer[outputOffset] = rowBuffer[col * pixelStride]
                        outputOffset += outputStride
                    }
                }
            }
        }
    }

    /**
     * Converte um objeto [Image] do formato [ImageFormat.YUV_420_888]
     * para um [Bitmap] RGB.
     *
     * @param image Imagem a ser convertida.
     * @param output Bitmap de saída.
     */
    @Synchronized
    fun convertToBitmap(image: Image, output: Bitmap) {
        // Buffers are sized from the first image only, and later images are assumed to share its
        // dimensions. Example: 640x480 gives chromaOffset 307200; YUV_420_888 is 12 bits per
        // pixel, so 460800 bytes.
        if (bytes == null) {
            chromaOffset = image.width * image.height
            bytes = ByteArray((chromaOffset * ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888)) / 8)
        }

        // Copia os planos da imagem para o buffer
        copyPlanes(image, bytes!!)

        // Caso as alocações ainda não tenham sido criadas
        if (inputAllocation == null) {
            val yuvType = Type.Builder(rs, Element.YUV(rs))
                .setYuvFormat(ImageFormat.NV21)
                .create()

            // Sized to the whole NV21 buffer so copyFrom can take it in one call.
            inputAllocation = Allocation.createSized(rs, yuvType.element, bytes!!.size)
        }

        // Created once from the first output bitmap, so it keeps that bitmap's size and config.
        if (outputAllocation == null) {
            outputAllocation = Allocation.createFromBitmap(rs, output)
        }

        // Conversão de YUV para RGB
        inputAllocation!!.copyFrom(bytes)
        // The input must be set before forEach; the intrinsic writes RGBA into outputAllocation,
        // which is then copied into output.
        scriptYuvToRgb.setInput(inputAllocation)
        scriptYuvToRgb.forEach(outputAllocation)
        outputAllocation!!.copyTo(output)
    }
}
