package app.channel

import android.content.Context
import app.flutter.MethodCallHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Hands each call to the handler registered under the call's method name.
 */
object ChannelRouter {

    private val handlers = mutableMapOf<String, MethodCallHandler>()

    fun register(name: String, handler: MethodCallHandler) {
        handlers[name] = handler
    }

    // A method no handler is registered under answers not-implemented.
    fun route(context: Context, call: MethodCall, result: MethodChannel.Result) {
        handlers[call.method]?.onMethodCall(context, call, result) ?: result.notImplemented()
    }
}
