/*
 * Checks a method-channel call and converts it into either a task or a failure carrying a reason.
 * Only registerOneOffTask and registerPeriodicTask are accepted, and a uniqueName is always
 * required. A periodic call must also bring frequencyInSeconds, which is what makes its task
 * periodic.
 */
package app.workmanager

import io.flutter.plugin.common.MethodCall

/** A channel call converted: a task to register, or a call that could not be converted. */
sealed class WorkManagerCall {
    class Default(val value: Task) : WorkManagerCall()
    class Failed(val reason: String) : WorkManagerCall()

    /** Unique background work; one-off unless [frequencyInSeconds] is set. */
    data class Task(val uniqueName: String, val frequencyInSeconds: Long?, val requestedBackoffDelay: Long)

    companion object {
        fun from(call: MethodCall): WorkManagerCall {
            if (call.method != "registerOneOffTask" && call.method != "registerPeriodicTask") {
                return Failed("Método desconhecido: ${call.method}")
            }
            val uniqueName = call.argument<String>("uniqueName") ?: return Failed("uniqueName ausente")
            // Reading the value as a Number accepts either Int or Long from Dart; an absent delay
            // becomes 0.
            val backoffDelay = call.argument<Number>("backoffDelayInMillis")?.toLong() ?: 0L
            val frequency = if (call.method == "registerPeriodicTask") {
                // This return leaves from() at once, so a periodic call without a frequency never
                // builds a Task.
                call.argument<Number>("frequencyInSeconds")?.toLong() ?: return Failed("frequencyInSeconds ausente")
            } else null
            return Default(Task(uniqueName, frequency, backoffDelay))
        }
    }
}
