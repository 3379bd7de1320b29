/*
 * Packs an analysis type and its scan results into one string-keyed map, turning each result into
 * its own map.
 */
package app.result

import types.ReaderFormat
import reader.ScanResult

class AnalysisPayload(
	private val tiposAnalise: ReaderFormat,
	private val lista: ArrayList<ScanResult>
) {
	fun toMap(): Map<String, Any?> {
		val map = HashMap<String, Any?>()
		map["tipoDeAnalise"] = tiposAnalise.value
		// Results keep the list's order, and an empty list gives an empty list under this key.
		map["visionData"] = lista.map { it.toMap() }

		return map
	}
}
