/*
 * Model source tagged as remote whose model name is stored as modelPath.
 */
package ml.model

import modeltype.ModelType

class RemoteModelSource(modelName: String) : ModelSource(modelName) {
  override val modelType = ModelType.RemoteModel
}
