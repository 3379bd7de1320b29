/*
 * Exception carrying an ErrorType; ModuleInstaller turns it into a not-available event.
 */
package mlkit.plugin

class ModuleInstallException(
    message: String,
    private val errorType: ErrorType,
) : Exception(message) {
    fun getErrorType() = errorType
}
