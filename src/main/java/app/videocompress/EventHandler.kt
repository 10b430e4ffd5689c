package app.videocompress

import android.content.Context
import android.os.Bundle
import app.flutter.FlutterBridge
import app.flutter.MethodCallHandler
import br.com.torbevo.apps.services.Analitics
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Dart's events: its UI is shown, and analytics events for Firebase Analytics.
 */
class EventHandler : MethodCallHandler {

    override fun onMethodCall(context: Context, call: MethodCall, result: MethodChannel.Result) {
        // A call without a command returns without sending any reply on result.
        val command = call.argument<String>("command") ?: return
        when (command) {
            // The cold start waits for this to remove the splash.
            "ui-shown" -> FlutterBridge.showUiCallback()

            "analytics" -> {
                // Whole numbers go as Long and fractions as Double, the number types Analytics
                // takes; anything else goes as text.
                val bundle = Bundle()
                call.argument<Map<String, Any>>("parameters")?.forEach { (key, value) ->
                    when (value) {
                        is Int -> bundle.putLong(key, value.toLong())
                        is Long -> bundle.putLong(key, value)
                        is Double -> bundle.putDouble(key, value)
                        else -> bundle.putString(key, value.toString())
                    }
                }
                Analitics.postEvent(call.argument<String>("name")!!, bundle)
            }

            else -> return result.notImplemented()
        }
        result.success(true)
    }
}
