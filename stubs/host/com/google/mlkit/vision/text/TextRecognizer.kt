// Stand-in for ML Kit's TextRecognizer: the image goes to Debian's tesseract (English), whose TSV
// output gives the blocks, lines and words with their boxes. Like ML Kit's, it is an optional
// Play services module API.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.android.gms.common.Feature
import com.google.android.gms.common.api.OptionalModuleApi
import com.google.mlkit.vision.common.internal.VisionClient
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

class TextRecognizer : VisionClient<Text>(), OptionalModuleApi {
    override fun getOptionalFeatures(): Array<Feature> = arrayOf(Feature("mlkit.ocr", 1L))

    override fun detect(bitmap: Bitmap): Text {
        val image = BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_INT_RGB)
        image.setRGB(0, 0, bitmap.width, bitmap.height, pixels(bitmap), 0, bitmap.width)
        val file = File.createTempFile("ocr", ".png")
        try {
            ImageIO.write(image, "png", file)
            val process = ProcessBuilder("tesseract", file.path, "-", "-l", "eng", "tsv").redirectErrorStream(false).start()
            val tsv = process.inputStream.bufferedReader().readLines()
            check(process.waitFor() == 0) { "tesseract failed: ${process.errorStream.bufferedReader().readText()}" }
            return parse(tsv.drop(1).map { it.split('\t') })
        } finally {
            file.delete()
        }
    }

    /** TSV rows: level page block par line word left top width height conf text. */
    private fun parse(rows: List<List<String>>): Text {
        val words = rows.filter { it.size >= 12 && it[0] == "5" && it[11].isNotBlank() }
        val blocks = words.groupBy { it[2] }.values.map { blockWords ->
            val lines = blockWords.groupBy { Triple(it[2], it[3], it[4]) }.values.map { lineWords ->
                val elements = lineWords.map { Text.Element(it[11], box(listOf(it))) }
                Text.Line(elements.joinToString(" ") { it.text }, box(lineWords), elements)
            }
            Text.TextBlock(lines.joinToString("\n") { it.text }, box(blockWords), lines)
        }
        return Text(blocks.joinToString("\n") { it.text }, blocks)
    }

    private fun box(words: List<List<String>>): Rect {
        val r = words.map { w -> w.subList(6, 10).map { it.toInt() }.let { Rect(it[0], it[1], it[0] + it[2], it[1] + it[3]) } }
        return Rect(r.minOf { it.left }, r.minOf { it.top }, r.maxOf { it.right }, r.maxOf { it.bottom })
    }
}
