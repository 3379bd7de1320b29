/*
 * Model source tagged as local that keeps the given path unchanged.
 */
package ml.model

import modeltype.ModelType

class LocalModelSource(modelPath: String) : ModelSource(modelPath) {
  override val modelType = ModelType.LocalModel
}
