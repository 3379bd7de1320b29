/*
 * Not-available error event whose map adds an "errorType" key with the error type's value, used
 * for Play services problems.
 */
package mlkit.plugin

class ModuleNotAvailableErrorEvent(
    message: String,
    private val errorType: ErrorType,
) : ModuleEvent(message) {
    override fun getEventType(): EventType = EventType.MODULE_NOT_AVAILABLE_EVENT_ERROR
    override fun toMap(): Map<String, Any> {
        return super.toMap() + mapOf(
            "errorType" to errorType.value,
        )
    }
}
