/*
 * Progress event whose map adds a "progress" key, the integer percentage ModuleInstaller computes
 * from downloaded bytes.
 */
package mlkit.plugin

class ModuleInstallProgressEvent(
    message: String,
    private val progress: Int,
) : ModuleEvent(message) {
    override fun getEventType(): EventType = EventType.MODULE_INSTALL_EVENT_INSTALL_PROGRESS
    override fun toMap(): Map<String, Any> {
        return super.toMap() + mapOf(
            "progress" to progress,
        )
    }
}
