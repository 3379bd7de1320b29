/*
 * Two model kinds, each with its integer code.
 */
package modeltype

enum class ModelType(val value: Int) {
    LocalModel(0),
    RemoteModel(1),
}
