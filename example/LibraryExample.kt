/*
 * Exercises each library class the way an outside caller would and prints what comes back: the
 * document-picker and permission contracts, the ViewModel factory, the DataStore delegate, the
 * coroutine helpers, the random sources and the colour ribbon detector. The single test method
 * runs these sections in order against the Robolectric application context, and each section
 * builds its own inputs. One piece of state carries over: the permission grant made through the
 * shadow stays in force for the rest of the run. The file-level Suppress is what lets the code
 * refer to ScopeCoroutine, which kotlinx.coroutines does not expose publicly.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package example

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras
import app.contract.OpenMultipleUris
import app.contract.RequestMultiplePermissions
import app.coroutines.CoroutineUtils
import app.ribbon.ColorRibbonDetector
import app.viewmodel.MutableCreationExtras
import app.viewmodel.ViewModelFactoryBuilder
import datastore.createDataStoreDelegate
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.runBlocking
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

val Context.settings by createDataStoreDelegate("settings")

/**
 * The nullable text is filled from the creation extras by the factory's initializer, so it is null
 * when the key is absent.
 */
class Greeting(val text: String?) : ViewModel()

/**
 * Anonymous key object: extras look values up by this instance, so only this exact object finds
 * "hello from extras".
 */
val GREETING = object : CreationExtras.Key<String> {}

/** Calls each library class as code outside this repository would, printing what each returns. */
@RunWith(RobolectricTestRunner::class)
class LibraryExample {
    /**
     * Every section below shares this Robolectric application context.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        val uris = OpenMultipleUris()
        println("OpenMultipleUris intent: ${uris.createIntent(context, "image/*").let { "${it.action} ${it.type} multiple=${it.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)}" }}")
        val a = Uri.parse("content://docs/a")
        // Uri a sits both in data and as the first clip item, and b is a second clip item;
        // LibraryTest expects the parsed list [a, b], so a appears once.
        val picked = Intent().setData(a).apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(Uri.parse("content://docs/b"))) } }
        println("OpenMultipleUris result: ${uris.parseResult(Activity.RESULT_OK, picked)}")

        // Both the synchronous path and the parsed-result path of the permission contract are
        // shown here.
        val permissions = RequestMultiplePermissions()
        val asked = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        println("RequestMultiplePermissions intent: ${permissions.createIntent(context, asked).action}")
        // Granting through the shadow is what lets getSynchronousResult answer at once; with only
        // some permissions granted it returns null, hence the ?. below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*asked)
        println("RequestMultiplePermissions all granted: ${permissions.getSynchronousResult(context, asked)?.value}")
        // Permissions and grant results pair by index: CAMERA with GRANTED and RECORD_AUDIO with
        // DENIED, which parses to {CAMERA=true, RECORD_AUDIO=false}.
        val answer = Intent().putExtra("androidx.activity.result.contract.extra.PERMISSIONS", asked)
            .putExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS", intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        println("RequestMultiplePermissions mixed: ${permissions.parseResult(Activity.RESULT_OK, answer)}")

        // The only initializer registered is for Greeting, and it reads GREETING from whatever
        // extras create receives.
        val factory = ViewModelFactoryBuilder().apply { addInitializer(Greeting::class) { Greeting(it[GREETING]) } }.build()
        val extras = MutableCreationExtras().apply { put(GREETING, "hello from extras") }
        println("ViewModel: ${factory.create(Greeting::class.java, extras).text}")
        // ViewModel itself has no initializer, so create throws; runCatching turns that into the
        // printed exception.
        println("ViewModel without initializer: ${runCatching { factory.create(ViewModel::class.java, extras) }.exceptionOrNull()}")

        // runBlocking is needed because edit and first are suspending calls.
        runBlocking {
            val key = stringPreferencesKey("name")
            // Writes "LDN" under "name", so the following read prints LDN.
            context.settings.edit { it[key] = "LDN" }
            println("DataStore: ${context.settings.data.first()[key]}, same store: ${context.settings === context.settings}")
        }

        // Builds a completion that prints the Result it receives, labelled so the two runs below
        // can be told apart.
        val completion = { label: String -> Continuation<Int>(EmptyCoroutineContext) { println("CoroutineUtils.startCoroutine $label: $it") } }
        // The argument becomes the block's receiver: 21 * 2 gives Success(42).
        CoroutineUtils.startCoroutine<Int, Int>({ this * 2 }, 21, completion("block"))
        // error throws IllegalStateException("boom 1"), which reaches the completion as a Failure
        // rather than propagating here.
        CoroutineUtils.startCoroutine<Int, Int>({ error("boom $this") }, 1, completion("throwing block"))
        runBlocking {
            // The raw continuation is wrapped in a ScopeCoroutine; runUndispatched runs the block
            // on this thread, and its value 20 + 1 = 21 comes straight back.
            val undispatched = suspendCoroutineUninterceptedOrReturn<Int> { uCont ->
                CoroutineUtils.runUndispatched<Int, Int>(ScopeCoroutine(uCont.context, uCont), 20) { this + 1 }
            }
            println("CoroutineUtils.runUndispatched: $undispatched")
            // Here the block's exception comes out of the suspend call as a throw, which
            // runCatching captures for printing.
            val thrown = runCatching {
                suspendCoroutineUninterceptedOrReturn<Int> { uCont ->
                    CoroutineUtils.runUndispatched<Int, Int>(ScopeCoroutine(uCont.context, uCont), 0) { error("boom") }
                }
            }
            println("CoroutineUtils.runUndispatched throwing: ${thrown.exceptionOrNull()}")
        }

        // Each source draws from 0 until 10, so every printed number lies in 0..9.
        println("Random2.Default: ${Random2.Default.nextIntUntil(10)}, ThreadLocalRandomSource: ${ThreadLocalRandomSource().nextIntUntil(10)}, PerThreadRandom: ${PerThreadRandom().nextIntUntil(10)}")

        // Loads the OpenCV native library before the detector runs, as LibraryTest also does.
        System.loadLibrary("opencv_java4")
        // The relative path resolves against the working directory; decodeFile gives null if the
        // file cannot be read.
        val ribbon = BitmapFactory.decodeFile("example/ribbon.png")
        // scan is suspending, hence runBlocking; BITMAP tells the detector that the data is a
        // Bitmap.
        val colours = runBlocking { ColorRibbonDetector(context).scan(ScanInput(InputType.BITMAP, ribbon)) }
        // Each result prints as its map, which holds a colour code and a confidence.
        println("ColorRibbonDetector: ${colours.map { it.toMap() }}")
    }
}
