package app.flutter

import android.content.Context
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * A handler of the "app/native" channel; ChannelRouter hands it the calls whose method is the name
 * it was registered under.
 */
interface MethodCallHandler {
    fun onMethodCall(context: Context, call: MethodCall, result: MethodChannel.Result)
}
