/*
 * Each value is the integer sent under eventType.
 */
package camera2

/** Kinds of event sent on camera_ldn/event. */
enum class EventType(val value: Int) {
    ImageAvailable(0),
    ImageUnavailable(1),
    Results(2),
}
