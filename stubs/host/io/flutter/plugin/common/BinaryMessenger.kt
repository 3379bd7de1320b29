// Stand-in for the Flutter engine's BinaryMessenger (the engine is not served by any registry).
// Channels register their handlers here by name; the Dart side reaches them through DartExecutor.
package io.flutter.plugin.common

interface BinaryMessenger {
    fun setMessageHandler(channel: String, handler: Any?)
}
