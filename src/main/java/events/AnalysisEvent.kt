/*
 * Base event whose map holds only the integer code of its type.
 */
package events

import camera2.EventType

open class AnalysisEvent(private val eventType: EventType) {
    open fun toMap(): Map<String, Any?> = mapOf("eventType" to eventType.value)
}
