/*
 * A Results event that adds each payload's map under results, alongside the base eventType key.
 */
package events

import app.result.AnalysisPayload
import camera2.EventType

/** One frame's results, one payload per analyzer that succeeded. */
class ResultsEvent(private val results: List<AnalysisPayload>) : AnalysisEvent(EventType.Results) {
    override fun toMap(): Map<String, Any?> = super.toMap() + ("results" to results.map { it.toMap() })
}
