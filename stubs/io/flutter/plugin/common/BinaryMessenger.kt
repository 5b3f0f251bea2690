// Stand-in for the Flutter engine's messenger (the host is not served): an in-process loopback
// that hands each method call to the handler registered for its channel name, whichever side
// registered it.
package io.flutter.plugin.common

open class BinaryMessenger {
    private val handlers = java.util.concurrent.ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()

    fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        // Flutter answers notImplemented when nothing listens on the other side.
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
