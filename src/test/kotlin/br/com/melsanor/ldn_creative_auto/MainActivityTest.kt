/*
 * Drives the app's own channels, all named under the package name, and checks what each call
 * visibly does to the Robolectric activity: the task moved back, the requested orientation and a
 * written image file. The same channels are then checked with bad arguments, so each one's error
 * replies are pinned down.
 */
package br.com.melsanor.ldn_creative_auto

import android.content.pm.ActivityInfo
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import start.DartSide

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val dart = DartSide(out = {})
    private val app = "br.com.melsanor.ldn_creative_auto"

    @After
    fun tearDown() = dart.close()

    @Test
    fun sendToBackgroundMovesTheTaskBack() {
        assertEquals("success", dart.call("$app/app_retain", "sendToBackground")!!.kind)
        assertTrue(shadowOf(dart.activity).isTaskMovedToBack)
        // An unknown method on the same channel gets notImplemented, not an error.
        assertEquals("notImplemented", dart.call("$app/app_retain", "other")!!.kind)
    }

    @Test
    fun configureAppNeedsItsParams() {
        assertEquals("success", dart.call("$app/config", "configure_app", mapOf("appConfigParams" to mapOf("a" to 1)))!!.kind)
        // Without appConfigParams the call fails, and the message checked is the one the app sends
        // back.
        val error = dart.call("$app/config", "configure_app", emptyMap<String, Any>())!!
        assertEquals("Configuração Inválida", error.message)
    }

    @Test
    fun setScreenOrientationSetsTheActivityOrientation() {
        // Orientation 1 gives landscape; with no orientation argument the activity falls back to
        // portrait.
        dart.call("$app/screenOrientation", "setScreenOrientation", mapOf("orientation" to 1))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, dart.activity.requestedOrientation)
        dart.call("$app/screenOrientation", "setScreenOrientation", emptyMap<String, Any>())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, dart.activity.requestedOrientation)
    }

    @Test
    fun finalizarImagemWritesTheFinishedImage() {
        // createTempFile only reserves a unique path, and deleting the file means the image read
        // below can only be the one the plugin wrote.
        val out = File.createTempFile("finished", ".png").apply { delete() }
        val reply = dart.call("$app/image_process", "finalizarImagem", mapOf("path" to "example/qr.png", "options" to mapOf("outputPath" to out.path)))!!
        assertEquals(out.path, reply.value)
        assertEquals(240, ImageIO.read(out).width)
    }

    @Test
    fun finalizarImagemErrors() {
        // A missing path gives code "001"; an output path in a directory that does not exist gives
        // "002".
        assertEquals("001", dart.call("$app/image_process", "finalizarImagem", mapOf("options" to emptyMap<String, Any>()))!!.value)
        val unwritable = mapOf("path" to "example/qr.png", "options" to mapOf("outputPath" to "/no/such/dir/out.jpg"))
        assertEquals("002", dart.call("$app/image_process", "finalizarImagem", unwritable)!!.value)
        assertEquals("notImplemented", dart.call("$app/image_process", "rotate")!!.kind)
        // cropImage sends no reply within 200 ms, so call returns null.
        assertNull(dart.call("$app/image_process", "cropImage", timeoutMs = 200))
    }
}
