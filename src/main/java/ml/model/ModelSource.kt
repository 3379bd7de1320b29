/*
 * Base for model sources: a path plus a model type, built from a channel map by fromMap.
 */
package ml.model

import modeltype.ModelType

abstract class ModelSource(val modelPath: String) {
  abstract val modelType: ModelType

  companion object {
    fun fromMap(map: Map<String, Any>?): ModelSource? {
      if (map == null) return null
      // Any modelType other than the remote value, including a missing one, yields a local source.
      return if (map["modelType"] == ModelType.RemoteModel.value)
          RemoteModelSource(map["modelPath"] as String)
      else LocalModelSource(map["modelPath"] as String)
    }
  }
}
