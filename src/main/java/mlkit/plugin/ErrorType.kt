/*
 * Integer codes for the Play services states, sent in place of the names.
 */
package mlkit.plugin

/** The Play services state that keeps a module from being available. */
enum class ErrorType(val value: Int) {
    GOOGLE_PLAY_SERVICES_MISSING(0),
    GOOGLE_PLAY_SERVICES_UPDATING(1),
    GOOGLE_PLAY_SERVICES_UPDATE_REQUIRED(2),
    GOOGLE_PLAY_SERVICES_INVALID(3),
    GOOGLE_PLAY_SERVICES_DISABLED(4),
}
