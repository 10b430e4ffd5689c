package app.videocompress

import android.content.Context
import android.content.Intent
import app.flutter.FlutterBridge
import app.flutter.MethodCallHandler
import app.ui.encodeLaunchScreenImage
import app.ui.openWhatsApp
import app.ui.shareText
import br.com.torbevo.apps.model.sharedPreferences.AppCapabilitiesPreferences
import br.com.torbevo.apps.ui.player.PlayerWebViewActivity
import br.com.torbevo.apps.ui.webView.WebViewActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * App services for Dart: capabilities and app state, screen size, the launch-screen image, sharing,
 * WhatsApp, web pages and landscape. Activity work goes to the current MainActivity.
 */
class AppHandler : MethodCallHandler {

    override fun onMethodCall(context: Context, call: MethodCall, result: MethodChannel.Result) {
        // A call without a command returns without sending any reply on result.
        val command = call.argument<String>("command") ?: return
        // Commands that only act answer true.
        result.success(when (command) {
            // An empty string when nothing is cached.
            "capabilities" -> AppCapabilitiesPreferences.getAppCapabilities()
            "ready-on-store" -> AppCapabilitiesPreferences.appReadyOnStore()
            // [width, height] in dp.
            "screen-size" -> FlutterBridge.activity?.getFlutterScreenSize()
            // Base64 JPEG for type "image" and name "launchscreen.background", null otherwise.
            "launch-screen-image" -> FlutterBridge.activity?.encodeLaunchScreenImage(
                call.argument<String>("type")!!,
                call.argument<String>("name")!!
            )
            "share-text" -> {
                FlutterBridge.activity?.shareText(call.argument<String>("text")!!, call.argument<String>("title")!!)
                true
            }
            "open-whatsapp" -> {
                FlutterBridge.activity?.openWhatsApp(call.argument<String>("phone")!!)
                true
            }
            // fullscreen defaults to false and handleNewWindow to true, as in WebViewActivity.
            "open-web-page" -> {
                context.startActivity(
                    Intent(context, WebViewActivity::class.java)
                        .putExtra(WebViewActivity.URI, call.argument<String>("uri"))
                        .putExtra(WebViewActivity.TITLE, call.argument<String>("title"))
                        .putExtra(WebViewActivity.FULLSCREEN, call.argument<Boolean>("fullscreen") == true)
                        .putExtra(WebViewActivity.HANDLE_NEWWINDOW, call.argument<Boolean>("handleNewWindow") != false)
                )
                true
            }
            "open-web-player" -> {
                PlayerWebViewActivity.startFullScreen(context, call.argument<String>("url")!!)
                true
            }
            "set-landscape" -> {
                FlutterBridge.setLandscape(call.argument<Boolean>("landscape")!!)
                true
            }
            else -> return result.notImplemented()
        })
    }
}
