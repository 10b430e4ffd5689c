package app.videocompress

import android.content.Context
import android.util.Log
import app.flutter.MethodCallHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Writes Dart's log lines to Logcat under the tag "flutter", at the level named by the command.
 */
class LogHandler : MethodCallHandler {

    override fun onMethodCall(context: Context, call: MethodCall, result: MethodChannel.Result) {
        // A call without a command returns without sending any reply on result.
        val command = call.argument<String>("command") ?: return
        val message = "${call.argument<String>("message")}"
        when (command) {
            "debug" -> Log.d("flutter", message)
            "info" -> Log.i("flutter", message)
            "warning" -> Log.w("flutter", message)
            "error" -> Log.e("flutter", message)
            else -> return result.notImplemented()
        }
        result.success(true)
    }
}
