/*
 * Declares the operations a player backend provides: setup with a host fragment, media and an
 * event callback, plus playback, progress, control visibility, layout modes, view access and
 * shutdown.
 */
package br.com.torbevo.apps.ui.player.render

import android.view.View
import androidx.fragment.app.Fragment
import br.com.torbevo.apps.model.PlayerMediaData
import br.com.torbevo.apps.ui.player.PlayerEvent
import org.json.JSONObject

interface IPlayerUI {
    fun getProgress(): Long
    /**
     * Defaults to 0. The ExoPlayer backend reads the value as seconds.
     */
    fun setProgress(progress: Long = 0)
    fun onCreate(hostFragment: Fragment, mediaData: PlayerMediaData, eventHandler: (event: PlayerEvent, params: JSONObject?) -> Unit)
    fun onStart()
    fun onResume()
    fun onPause()
    fun onDestroy()
    fun play()
    fun pause()
    fun stop()
    fun showControls(show: Boolean)
    fun getDuration(): Long
    fun configFullscreen(fullscreen: Boolean)
    fun configPiP(pip: Boolean)
    fun configMiniPlayer()
    fun configBigPlayer()
    fun getPlayerView(): View?
    fun close()
}
