/*
 * Integer codes identifying each module install event sent to Dart.
 */
package mlkit.plugin

/** Kinds of event sent on the module install checker's event channel. */
enum class EventType(val value: Int) {
    MODULE_AVAILABLE_EVENT(0),
    MODULE_INSTALL_EVENT_INSTALL_PROGRESS(1),
    MODULE_INSTALL_EVENT_ERROR(2),
    MODULE_NOT_AVAILABLE_EVENT_ERROR(3),
}
