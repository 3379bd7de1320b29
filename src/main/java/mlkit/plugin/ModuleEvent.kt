/*
 * Base of events sent to Dart; toMap yields eventType and message, and subclasses add keys.
 */
package mlkit.plugin

abstract class ModuleEvent(private val message: String) {
    abstract fun getEventType(): EventType
    open fun toMap(): Map<String, Any> {
        return mapOf(
            "eventType" to getEventType().value,
            "message" to message
        )
    }
}
