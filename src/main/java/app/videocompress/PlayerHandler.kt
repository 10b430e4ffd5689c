package app.videocompress

import android.content.Context
import app.flutter.FlutterBridge
import app.flutter.MethodCallHandler
import br.com.torbevo.apps.model.PlayerMediaData
import br.com.torbevo.apps.ui.player.PlayerBackgroundService
import br.com.torbevo.apps.ui.player.PlayerBroadcastReceiver
import br.com.torbevo.apps.ui.player.PlayerWebViewActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject

/**
 * Drives the player for Dart: media items go to PlayerFragment through PlayerBroadcastReceiver.
 */
class PlayerHandler : MethodCallHandler {

    override fun onMethodCall(context: Context, call: MethodCall, result: MethodChannel.Result) {
        // A call without a command returns without sending any reply on result.
        val command = call.argument<String>("command") ?: return
        when (command) {
            "open" -> PlayerBroadcastReceiver.send(context, mediaData(call.argument<String>("media")!!))
            // An empty contentId is the receiver's request to minimize.
            "minimize" -> PlayerBroadcastReceiver.send(context, PlayerMediaData("", "", "", "", "", "", false))
            "close" -> PlayerBroadcastReceiver.closePlayer(context)
            "stop" -> PlayerBackgroundService.sendStopAction(context)
            "play" -> FlutterBridge.activity?.playerFragment?.play()
            "pause" -> FlutterBridge.activity?.playerFragment?.pause()
            "open-fullscreen" -> PlayerWebViewActivity.startFullScreen(context, mediaData(call.argument<String>("media")!!))
            else -> return result.notImplemented()
        }
        result.success(true)
    }

    /**
     * Reads a media item from its JSON, whose keys are named as PlayerMediaData's fields; the JSON
     * is kept whole in originalJson. contentId, mediaType, mediaId, url, title and video are
     * required; a missing or null optional key leaves its field at null or false.
     */
    private fun mediaData(json: String): PlayerMediaData {
        val it = JSONObject(json)
        return PlayerMediaData(
            json,
            it.getString("contentId"),
            it.getString("mediaType"),
            it.getString("mediaId"),
            it.getString("url"),
            it.getString("title"),
            it.getBoolean("video"),
            it.optOrNull("headline") as String?,
            it.optOrNull("coverLarge") as String?,
            it.optOrNull("coverSmall") as String?,
            it.optBoolean("useWebViewPlayer"),
            it.optBoolean("fromStart"),
            it.optOrNull("shareUrl") as String?,
            (it.optOrNull("closeInSeconds") as Number?)?.toInt(),
            it.optOrNull("live") as Boolean?,
            it.optOrNull("safeArea") as String?,
            (it.optOrNull("mediaBarHeight") as Number?)?.toInt(),
            (it.optOrNull("progressSeconds") as Number?)?.toLong()
        )
    }

    private fun JSONObject.optOrNull(key: String): Any? = if (isNull(key)) null else get(key)
}
