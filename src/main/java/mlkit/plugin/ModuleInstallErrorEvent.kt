/*
 * Event reporting a module check or install failure, message only.
 */
package mlkit.plugin

class ModuleInstallErrorEvent(message: String): ModuleEvent(message) {
    override fun getEventType(): EventType = EventType.MODULE_INSTALL_EVENT_ERROR
}
