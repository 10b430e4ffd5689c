package br.com.torbevo.apps.ui.player.render

import android.view.View
import androidx.fragment.app.Fragment
import br.com.torbevo.apps.model.PlayerMediaData
import br.com.torbevo.apps.ui.player.PlayerEvent
import org.json.JSONObject

/**
 * This class only stores mediaData. Playback calls do nothing, progress and duration read 0, and
 * getPlayerView returns null.
 */
class PlayerJWPlayer : IPlayerUI {

    override fun getProgress(): Long {
        return 0L
    }

    override fun setProgress(progress: Long) {

    }

    private var mediaData: PlayerMediaData? = null

    /**
     * The fragment and event handler are not kept, so this class never sends PlayerEvent
     * callbacks.
     */
    override fun onCreate(hostFragment: Fragment, mediaData: PlayerMediaData, eventHandler: (event: PlayerEvent, params: JSONObject?) -> Unit) {
        this.mediaData = mediaData
    }

    override fun onStart() {
        //nothing to do
    }

    override fun onResume() {
        //nothing to do
    }

    override fun onPause() {
        //nothing to do
    }

    override fun onDestroy() {
        //nothing to do
    }

    override fun play() {
        //nothing to do
    }

    override fun pause() {
        //nothing to do
    }

    override fun stop() {
        //nothing to do
    }

    override fun showControls(show: Boolean) {
        //nothing to do
    }

    override fun getDuration(): Long {
        return 0L
    }

    override fun configFullscreen(fullscreen: Boolean) {
        //nothing to do
    }

    override fun configPiP(pip: Boolean) {
        //nothing to do
    }

    override fun configMiniPlayer() {
        //nothing to do
    }

    override fun configBigPlayer() {
        //nothing to do
    }


    override fun getPlayerView(): View? {
        return null
    }

    override fun close() {
        //nothing to do
    }

    private fun addJWPlayerListeners() {
    }

    private fun removeJWPlayerListeners() {
    }
}
