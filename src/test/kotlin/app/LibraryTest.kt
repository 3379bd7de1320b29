/*
 * Checks the library classes under Robolectric, with one test per class: the picker and permission
 * contracts, the ViewModel factory, the DataStore delegate and its corruption handler, the
 * coroutine helpers, the random sources and the colour ribbon detector. Each test builds its own
 * inputs. Permission grants made through the shadow, and files written under the application's
 * storage, last in the application object the tests share. The file-level Suppress is what lets
 * the coroutine test build ScopeCoroutine directly.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.mutablePreferencesOf
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras
import app.contract.OpenMultipleUris
import app.contract.RequestMultiplePermissions
import app.coroutines.CoroutineUtils
import app.ribbon.ColorRibbonDetector
import app.viewmodel.MutableCreationExtras
import app.viewmodel.ViewModelFactoryBuilder
import datastore.createDataStoreDelegate
import java.io.File
import java.nio.file.Files
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.runBlocking
import mlkit.plugin.models.VisionDataResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import random.PerThreadRandom
import random.Random2
import randomsource.ThreadLocalRandomSource
import reader.ScanInput
import types.InputType

/**
 * Only the corruption handler ever writes this key, so reading "yes" proves the handler ran.
 */
private val replaced = stringPreferencesKey("replaced")
/**
 * The store's name matches the file corrupted in the delegate test, so that test reads this
 * store's own file.
 */
private val Context.store by createDataStoreDelegate(
    "library-test",
    corruptionHandler = ReplaceFileCorruptionHandler { mutablePreferencesOf(replaced to "yes") },
)

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun openMultipleUrisCollectsEachUriOnce() {
        // a sits both in data and as the first clip item, with b as a second item.
        val a = Uri.parse("content://a")
        val intent = Intent().setData(a).apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(Uri.parse("content://b"))) } }
        // The expected list holds a only once, so a URI appearing in both places is collected a
        // single time.
        assertEquals(listOf(a, Uri.parse("content://b")), OpenMultipleUris().parseResult(Activity.RESULT_OK, intent))
        // A cancelled result gives an empty list rather than null.
        assertEquals(emptyList<Uri>(), OpenMultipleUris().parseResult(Activity.RESULT_CANCELED, intent))
    }

    @Test
    fun requestMultiplePermissionsAnswersAtOnceOnlyWhenAllAreGranted() {
        val contract = RequestMultiplePermissions()
        val asked = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // With only CAMERA granted, not every permission is held, so the synchronous answer must
        // be null.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        assertNull(contract.getSynchronousResult(context, asked))
        // Results pair with permissions by index: the first is granted and the second denied.
        val answer = Intent().putExtra("androidx.activity.result.contract.extra.PERMISSIONS", asked)
            .putExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS", intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        assertEquals(mapOf(asked[0] to true, asked[1] to false), contract.parseResult(Activity.RESULT_OK, answer))
        // Once both permissions are granted, the synchronous answer appears and maps both to true.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*asked)
        assertEquals(mapOf(asked[0] to true, asked[1] to true), contract.getSynchronousResult(context, asked)!!.value)
    }

    class Named(val name: String?) : ViewModel()

    @Test
    fun theFactoryBuildsFromItsInitializersWithTheExtras() {
        val key = object : CreationExtras.Key<String> {}
        val builder = ViewModelFactoryBuilder()
        /**
         * Both initializers target Named; the expected "extra" shows that the second one replaces
         * the first.
         */
        builder.addInitializer(Named::class) { Named("first") }
        builder.addInitializer(Named::class) { Named(it[key]) }
        val factory = builder.build()
        assertEquals("extra", factory.create(Named::class.java, MutableCreationExtras().apply { put(key, "extra") }).name)
        /**
         * A class with no initializer makes create throw IllegalArgumentException.
         */
        assertThrows(IllegalArgumentException::class.java) { factory.create(ViewModel::class.java, MutableCreationExtras()) }
    }

    @Test
    fun theDelegateKeepsOneStorePerNameAndItsCorruptionHandler() {
        // Two reads through the delegate return the same store instance.
        assertSame(context.store, context.store)
        // The directory may not exist yet, hence mkdirs; this store's data is first read only
        // after the file has been overwritten with bytes that are not valid preferences.
        context.preferencesDataStoreFile("library-test").apply { parentFile!!.mkdirs() }.writeText("not a protobuf")
        // Reading the corrupt file goes through the handler, which supplies replaced = "yes".
        assertEquals("yes", runBlocking { context.store.data.first()[replaced] })
    }

    @Test
    fun coroutinesStartUndispatchedAndPassOnFailures() {
        val results = ArrayList<Result<Int>>()
        // One completion collects both outcomes in order, so results[0] belongs to the first call.
        val completion = Continuation<Int>(EmptyCoroutineContext) { results.add(it) }
        // The argument is the receiver: 21 * 2 gives 42.
        CoroutineUtils.startCoroutine<Int, Int>({ this * 2 }, 21, completion)
        // The block's exception reaches the completion as a Failure instead of being thrown here.
        CoroutineUtils.startCoroutine<Int, Int>({ error("boom") }, 0, completion)
        assertEquals(42, results[0].getOrNull())
        assertEquals("boom", results[1].exceptionOrNull()!!.message)
        val undispatched = runBlocking {
            // The block runs on this thread, and 20 + 1 = 21 is returned directly.
            suspendCoroutineUninterceptedOrReturn<Int> { CoroutineUtils.runUndispatched<Int, Int>(ScopeCoroutine(it.context, it), 20) { this + 1 } }
        }
        assertEquals(21, undispatched)
        // On this path the block's error is thrown out of runBlocking as the IllegalStateException
        // that error() raised.
        assertThrows(IllegalStateException::class.java) {
            runBlocking { suspendCoroutineUninterceptedOrReturn<Int> { CoroutineUtils.runUndispatched<Int, Int>(ScopeCoroutine(it.context, it), 0) { error("x") } } }
        }
    }

    @Test
    fun everyRandomSourceStaysWithinItsBound() {
        for (source in listOf(Random2.Default, ThreadLocalRandomSource(), PerThreadRandom())) {
            // Equality with {0, 1, 2} shows both that every draw stays below 3 and that all three
            // values appear; the chance of 200 draws missing one value is about 3·(2/3)^200, close
            // to 6e-36.
            assertTrue((1..200).map { source.nextIntUntil(3) }.toSet() == setOf(0, 1, 2))
        }
    }

    @Test
    fun colorRibbonDetectorReportsConfidencesFromZeroToOne() {
        // The detector needs the OpenCV native library loaded before the scan.
        System.loadLibrary("opencv_java4")
        val colours = runBlocking { ColorRibbonDetector(context).scan(ScanInput(InputType.BITMAP, BitmapFactory.decodeFile("example/ribbon.png"))) }
            .map { it as VisionDataResult }
        assertTrue(colours.all { it.confidence in 0f..1f })
        // The sample image is expected to give VERMELHA the highest confidence.
        assertEquals(cor.Cor.VERMELHA, colours.maxByOrNull { it.confidence }!!.color)
        // the debug image it writes is closed once written
        val open = File("/proc/self/fd").listFiles()!!.mapNotNull { runCatching { Files.readSymbolicLink(it.toPath()).toString() }.getOrNull() }
        // No open descriptor may point at a file with that name.
        assertTrue(open.none { it.endsWith("preprocessada.png") })
    }
}
