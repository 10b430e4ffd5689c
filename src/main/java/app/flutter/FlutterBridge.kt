/*
 * Hosts one Flutter engine and one MethodChannel named "app/native", plus the Android-side
 * plumbing around them. init creates the engine and sends every incoming Dart call through
 * ChannelRouter to the handlers registered there. It then starts the Dart entrypoint and caches
 * the engine, so that getOrCreateFragment can attach a FlutterFragment to it by cache key.
 * Outgoing native events are maps with a "type" key, sent as the "event" method only after
 * showUiCallback sets isReady; until then they are re-posted on the main looper. reset clears the
 * engine, the channel and the ready flag.
 */
package app.flutter

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.fragment.app.FragmentManager
import app.channel.ChannelRouter
import app.ui.setFullScreen
import app.videocompress.AppHandler
import app.videocompress.CompressionEvent
import app.videocompress.EventHandler
import app.videocompress.LogHandler
import app.videocompress.PlayerHandler
import app.videocompress.VideoCompressPlugin
import br.com.torbevo.apps.model.PlayerMediaData
import br.com.torbevo.apps.ui.main.MainActivity
import br.com.torbevo.apps.ui.player.PlayerEvent
import io.flutter.embedding.android.FlutterFragment
import io.flutter.embedding.android.RenderMode
import io.flutter.embedding.android.TransparencyMode
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Central bridge for managing the single global Flutter engine.
 *
 * Channel setup is centralized in [registerChannels] (called once during [init]).
 */
object FlutterBridge {

    /**
     * Set only by init and cleared by reset; the same instance is also held in FlutterEngineCache,
     * which reset does not touch.
     */
    var engine: FlutterEngine? = null
        private set

    /**
     * Target for setLandscape; while it is null, the orientation and full-screen calls are
     * skipped, but the landscape flag still changes.
     */
    var activity: MainActivity? = null

    /**
     * Null before init and after reset, so invokeMethod in sendEvent does nothing then, even if
     * isReady is true.
     */
    private var channel: MethodChannel? = null
    private var landscape: Boolean = false

    /**
     * Gate for sendEvent; within this object only showUiCallback sets it true, and reset sets it
     * back to false.
     */
    var isReady: Boolean = false
    /**
     * The default only marks readiness; init replaces it with a wrapper that sets readiness before
     * running the caller's callback.
     */
    var showUiCallback: () -> Unit = {
        isReady = true
    }
        private set

    // ====================
    // Channel registration
    // ====================

    // Register the channel handlers and forward method calls to the ChannelRouter
    private fun registerChannels(context: Context) {
        ChannelRouter.register("event", EventHandler())
        ChannelRouter.register("player", PlayerHandler())
        ChannelRouter.register("video-compressor", VideoCompressPlugin())
        ChannelRouter.register("app", AppHandler())
        ChannelRouter.register("log", LogHandler())

        // Replaces any earlier handler on this channel; the closure captures the init context,
        // which every routed call then receives.
        channel?.setMethodCallHandler { call, result ->
            handleCall(context, call, result)
        }
    }

    // Route incoming calls to the owning handler via ChannelRouter
    private fun handleCall(context: Context, call: MethodCall, result: MethodChannel.Result) {
        ChannelRouter.route(context, call, result)
    }

    // ====================
    // Event dispatching
    // ====================

    private fun sendEvent(map: Map<String, Any?>) {
        // When not ready, the same map is re-posted every 500 ms until isReady turns true. For
        // example, an event sent 1.2 s before readiness is retried at 0.5 s and 1.0 s, and is
        // delivered on the third retry at 1.5 s.
        if (isReady) {
            channel?.invokeMethod("event", map)
        } else {
            Log.d("FlutterEngine", "Not ready, trying send event, ${map["type"]}...")
            Handler(Looper.getMainLooper()).postDelayed({
                sendEventDeferred(map)
            }, 500)
        }
    }

    /**
     * Serves as the delayed retry target and simply re-enters sendEvent with the unchanged map.
     */
    private fun sendEventDeferred(args: Map<String, Any?>) {
        sendEvent(args)
    }

    /**
     * Checks the same cache key that init stores the engine under.
     */
    fun hasCachedEngine(): Boolean {
        return FlutterEngineCache.getInstance().contains("main_flutter_engine")
    }

    fun getOrCreateFragment(
        fragmentManager: FragmentManager,
        activity: Activity,
        flutterEngine: FlutterEngine,
        containerId: Int,
        engineName: String,
        fragmentTag: String
    ): FlutterFragment {
        // Reuses a fragment already added under fragmentTag, so repeated calls with one tag do not
        // stack fragments. engineName must already be a key in FlutterEngineCache, such as the one
        // init stores.
        var fragment = fragmentManager.findFragmentByTag(fragmentTag) as FlutterFragment?

        if (fragment == null) {
            fragment = FlutterFragment.withCachedEngine(engineName)
                .transparencyMode(TransparencyMode.opaque)
                .renderMode(RenderMode.surface)
                .build()

            fragmentManager.beginTransaction()
                .add(containerId, fragment, fragmentTag)
                .commit()
        }

        return fragment
    }

    // ====================
    // UI state
    // ====================

    val isLandscape: Boolean get() = landscape

    fun init(context: Context, showUICallback: () -> Unit) {

        // Readiness is set before the caller's callback, so events waiting in sendEvent go out on
        // their next retry.
        this.showUiCallback = {
            isReady = true;
            showUICallback();
        }

        val flutterEngine = FlutterEngine(context)
        engine = flutterEngine

        val messenger = flutterEngine.dartExecutor.binaryMessenger
        channel = MethodChannel(messenger, "app/native")

        // Handlers are registered before the Dart entrypoint runs.
        registerChannels(context)

        flutterEngine.dartExecutor.executeDartEntrypoint(
            DartExecutor.DartEntrypoint.createDefault()
        )

        // The engine is cached only after the entrypoint starts, so hasCachedEngine stays false
        // until init reaches this line.
        FlutterEngineCache.getInstance().put("main_flutter_engine", flutterEngine)
    }

    fun sendExecuteAction(action: String) {
        val event = mutableMapOf<String, Any>()
        event["type"] = "on-execute-action"
        event["action"] = action
        sendEvent(event)
    }

    fun sendFcmTokenEvent() {
        val event = mutableMapOf<String, Any>()
        event["type"] = "on-fcm-token"
        sendEvent(event)
    }

    fun sendHostFrameReadyEvent() {
        val event = mutableMapOf<String, Any>()
        event["type"] = "on-host-frame-ready"
        sendEvent(event)
    }

    fun sendPlayerEvent(event: PlayerEvent, data: PlayerMediaData, args: Map<String, Any>? = null) {

        val dict = mutableMapOf<String, Any>(
            "type" to "on-player",
            "event" to event.name
        )

        // Extra args are copied after "type" and "event", so an args key with either of those
        // names overwrites the preset value.
        args?.let { source ->
            for ((key, value) in source) {
                dict.put(key, value)
            }
        }

        sendEvent(dict)
    }

    fun sendVideoCompressorEvent(event: CompressionEvent, args: Map<String, Any>?) {

        val dict = mutableMapOf<String, Any>(
            "type" to "on-video-compressor",
            "event" to event.name
        )

        // Uses the same merge as sendPlayerEvent: args keys override "type" and "event".
        args?.let { source ->
            for ((key, value) in source) {
                dict.put(key, value)
            }
        }

        sendEvent(dict)
    }

    // ====================
    // Orientation
    // ====================

    fun setLandscape(isLandscape: Boolean) {

        // Entering landscape turns on full screen before rotating. Leaving it reverses that order:
        // the screen rotates to portrait first and full screen is turned off after.
        if (isLandscape) {
            this.landscape = true

            activity?.setFullScreen(true)
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            this.landscape = false

            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            activity?.setFullScreen(false)
        }
    }

    /**
     * The engine stays in FlutterEngineCache, and any pending retries from sendEvent keep
     * re-posting until a later init makes the bridge ready again.
     */
    fun reset() {
        isReady = false
        engine = null
        channel = null
        showUiCallback = {
            isReady = true
        }
    }
}
