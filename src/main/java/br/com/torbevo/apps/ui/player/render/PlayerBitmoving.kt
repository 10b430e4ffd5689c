package br.com.torbevo.apps.ui.player.render

import android.view.View
import androidx.fragment.app.Fragment
import br.com.torbevo.apps.model.PlayerMediaData
import br.com.torbevo.apps.ui.player.PlayerEvent
import org.json.JSONObject

/**
 * Every method here does nothing. Progress and duration always read 0 and getPlayerView always
 * returns null, so callers must cope with zero values and no view.
 */
class PlayerBitmoving : IPlayerUI {

    override fun getProgress(): Long {
        return 0L
    }

    override fun setProgress(progress: Long) {
        //nothing to do
    }

    override fun onCreate(hostFragment: Fragment, mediaData: PlayerMediaData, eventHandler: (event: PlayerEvent, params: JSONObject?) -> Unit) {
        //nothing to do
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

    /**
     * A null view means there is nothing to attach or show for this backend.
     */
    override fun getPlayerView(): View? {
        return null
    }

    override fun close() {
        //nothing to do
    }
}
