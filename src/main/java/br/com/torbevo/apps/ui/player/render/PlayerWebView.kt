package br.com.torbevo.apps.ui.player.render

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import br.com.ibraph.uniaph.R
import br.com.torbevo.apps.model.PlayerMediaData
import br.com.torbevo.apps.ui.player.PlayerEvent
import br.com.torbevo.apps.util.WebViewSetup
import org.json.JSONObject

/**
 * Plays media through a web page in the fragment's player area. The page posts
 * {"event": "<PlayerEvent name>", "params": {...}} as JSON to window.AndroidPlayer.postMessage, and
 * defines window.player with play(), pause(), stop() and seek(seconds). Positions are in seconds.
 */
class PlayerWebView : IPlayerUI {
    companion object {
        const val JS_INTERFACE = "AndroidPlayer"
    }

    private var webView: WebView? = null
    private var eventHandler: ((event: PlayerEvent, params: JSONObject?) -> Unit)? = null
    private var progress = 0L
    private var duration = 0L

    @JavascriptInterface
    fun postMessage(json: String) {
        val message = JSONObject(json)
        val event = PlayerEvent.valueOf(message.getString("event"))
        val params = message.optJSONObject("params")
        if (event == PlayerEvent.PROGRESS) {
            progress = params?.optLong("position") ?: progress
            duration = params?.optLong("duration") ?: duration
        }
        // The page calls in on the WebView's bridge thread; the fragment works on the main thread.
        Handler(Looper.getMainLooper()).post { eventHandler?.invoke(event, params) }
    }

    private fun runScript(script: String) {
        webView?.evaluateJavascript(script, null)
    }

    override fun getProgress(): Long = progress

    override fun setProgress(progress: Long) = runScript("player.seek($progress)")

    override fun onCreate(hostFragment: Fragment, mediaData: PlayerMediaData, eventHandler: (event: PlayerEvent, params: JSONObject?) -> Unit) {
        this.eventHandler = eventHandler
        val area = hostFragment.view?.findViewById<ViewGroup>(R.id.areaVideoPlayer) ?: return
        val webView = WebView(hostFragment.requireContext())
        WebViewSetup.setup(webView)
        webView.addJavascriptInterface(this, JS_INTERFACE)
        // Index 1: above areaMiniPlayer (the area's first child), below the controls and the touch area.
        area.addView(webView, 1, ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        this.webView = webView
        webView.loadUrl(mediaData.url)
        WebViewSetup.afterLoadUrl()
    }

    override fun onStart() {
        //nothing to do
    }

    override fun onResume() {
        webView?.onResume()
    }

    override fun onPause() {
        webView?.onPause()
    }

    override fun onDestroy() {
        close()
    }

    override fun play() = runScript("player.play()")

    override fun pause() = runScript("player.pause()")

    override fun stop() = runScript("player.stop()")

    override fun showControls(show: Boolean) {
        //the page draws its own controls
    }

    override fun getDuration(): Long = duration

    override fun configFullscreen(fullscreen: Boolean) {
        //nothing to do: the page fills the view
    }

    override fun configPiP(pip: Boolean) {
        //nothing to do: the page fills the view
    }

    override fun configMiniPlayer() {
        //nothing to do: the page fills the view
    }

    override fun configBigPlayer() {
        //nothing to do: the page fills the view
    }

    override fun getPlayerView(): View? = webView

    override fun close() {
        webView?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            it.destroy()
        }
        webView = null
        eventHandler = null
    }
}
