/*
 * Event announcing that the requested module is ready to use.
 */
package mlkit.plugin

class ModuleAvailableEvent(message: String): ModuleEvent(message) {
    override fun getEventType(): EventType = EventType.MODULE_AVAILABLE_EVENT
}
