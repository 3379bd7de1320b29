/*
 * Reads the script file, drops blank lines and lines that start with #, echoes each remaining line
 * and hands it to one DartSide according to its first word; the work and state commands inspect
 * the activity that the DartSide exposes. JSON arguments go through the companion's fromJson
 * before they are sent, so the app receives maps, lists and scalars rather than org.json objects.
 * The DartSide is closed in a finally block, so it is released even when a line throws and stops
 * the run.
 */
package start

import androidx.work.WorkManager
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The program's start: launches MainActivity under Robolectric with the app's manifest and
 * resources, then plays the Dart side from the script named by -Dscript (example/start.script by
 * default). Script lines:
 *   call CHANNEL METHOD [JSON]   send a method call and print its reply
 *   send CHANNEL METHOD [JSON]   send a call that is not answered (waits 1 s)
 *   listen CHANNEL               print every event of an event channel
 *   permission grant|deny        answer the permission dialog
 *   frame IMAGE_FILE [DEGREES]   the camera sees the image (turned: it needs DEGREES clockwise to stand
 *                                upright) and sends a frame of it to the analysis stream, if one is open
 *   wait MILLISECONDS            let the app run
 *   work NAME                    print the WorkManager work registered under a unique name
 *   state                        print the activity's requested orientation and whether its task went back
 * In JSON arguments whole numbers arrive as Int and decimals as Double, as from Dart.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun play() {
        val script = System.getProperty("script").takeUnless { it.isNullOrBlank() } ?: "example/start.script"
        val dart = DartSide()
        try {
            File(script).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
                println("> $line")
                // limit = 4 keeps everything after the third word as one piece, so a JSON argument
                // may contain spaces: call ch m {"a": 1} gives call, ch, m and {"a": 1}.
                val parts = line.split(Regex("\\s+"), limit = 4)
                // A command given too few words, such as a bare wait, throws at parts[1] and ends
                // the run, and a non-numeric DEGREES or MILLISECONDS throws NumberFormatException
                // the same way; unknown commands are only reported and the script goes on.
                when (parts[0]) {
                    "call" -> dart.call(parts[1], parts[2], parts.getOrNull(3)?.let(::fromJson))
                    "send" -> dart.call(parts[1], parts[2], parts.getOrNull(3)?.let(::fromJson), timeoutMs = 1000)
                    "listen" -> dart.listen(parts[1])
                    "permission" -> dart.answerPermission(parts[1] == "grant")
                    "frame" -> dart.frame(File(parts[1]), parts.getOrNull(2)?.toInt() ?: 0)
                    "wait" -> dart.waitFor(parts[1].toLong())
                    "work" -> println("work ${parts[1]}: " + WorkManager.getInstance(dart.activity)
                        .getWorkInfosForUniqueWork(parts[1]).get().map { "${it.id} ${it.state} ${if (it.periodicityInfo != null) "periodic" else "one-off"}" })
                    "state" -> println("activity requestedOrientation=${dart.activity.requestedOrientation} " +
                        "taskMovedToBack=${shadowOf(dart.activity).isTaskMovedToBack}")
                    else -> println("unknown script command: ${parts[0]}")
                }
            }
        } finally {
            dart.close()
        }
    }

    companion object {
        /**
         * nextValue reads one JSON value of any kind, so an argument may be an object, an array, a
         * string, a number, true, false or null; any text after that first value is ignored.
         */
        fun fromJson(text: String): Any? = convert(JSONTokener(text).nextValue())

        /**
         * Recurses so that nested objects and arrays become Map and List at every depth; other
         * values are returned as the tokener produced them.
         */
        private fun convert(value: Any?): Any? = when (value) {
            is JSONObject -> value.keys().asSequence().associateWith { convert(value.get(it)) }
            is JSONArray -> (0 until value.length()).map { convert(value.get(it)) }
            // JSONObject.NULL is a sentinel object rather than Kotlin null, so this equality
            // branch turns it into null, also inside arrays and objects.
            JSONObject.NULL -> null
            else -> value
        }
    }
}
