/*
 * Plays one media item with ExoPlayer inside a host fragment's layout and turns player state
 * changes into PlayerEvent callbacks. onCreate has to run first: it finds the layout's views,
 * builds and prepares the player, picks HLS or progressive loading from the URL, attaches the
 * listener and starts loading the cover art. Until then player is null and every control call does
 * nothing. Live media replaces the standard controller with a custom play/pause button and live
 * views, and the mini and big layouts hide or restore those controls. close detaches the listener,
 * releases the player and hides the host view.
 */
package br.com.torbevo.apps.ui.player.render

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import app.ui.hide
import app.ui.show
import br.com.ibraph.uniaph.R
import br.com.torbevo.apps.model.PlayerMediaData
import br.com.torbevo.apps.ui.player.PlayerEvent
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.BaseMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import org.json.JSONObject

class PlayerExoPlayer : IPlayerUI {

    /**
     * Returns milliseconds while setProgress takes seconds: at a position of 90 s this returns
     * 90000, and setProgress(90) seeks back to 90000.
     */
    override fun getProgress(): Long {
        return player?.currentPosition ?: 0
    }

    override fun setProgress(progress: Long) {
        // progress is in seconds (progressSeconds); ExoPlayer seeks in milliseconds.
        player?.seekTo(progress * 1000)
    }

    /**
     * Stays null until onCreate, so all calls made before it are skipped by the safe calls.
     */
    private var player: SimpleExoPlayer? = null
    private var playerCustomViewHost: View? = null
    /**
     * Kept so the listener object can forward player events to the host.
     */
    private var eventHandler: ((event: PlayerEvent, params: JSONObject?) -> Unit)? = null
    private var mediaData: PlayerMediaData? = null
    private var exoPlayerView: PlayerView? = null
    private var exoLiveControllers: ConstraintLayout? = null
    private var btPlayLive: ImageButton? = null
    private var liveView: LinearLayout? = null

    /**
     * A single instance, so close can remove the same object that onCreate added.
     */
    private val exoListener = object : Player.Listener {

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {

            // Fires on every state change, so moving from buffering to ready with playWhenReady
            // true sends PLAY again; the host can receive the same event twice in a row.
            if (playWhenReady) {
                eventHandler?.invoke(PlayerEvent.PLAY, null)
            } else {
                eventHandler?.invoke(PlayerEvent.PAUSE, null)
            }

            // Only IDLE and ENDED produce an extra event. BUFFERING and READY send only the PLAY
            // or PAUSE event above.
            when (playbackState) {
                Player.STATE_IDLE -> {
                    eventHandler?.invoke(PlayerEvent.OPEN, null)
                }
                Player.STATE_ENDED -> {
                    //complete
                    eventHandler?.invoke(PlayerEvent.COMPLETED, null)
                }
                else -> {
                    //not mapped
                }
            }

            // The icon follows playWhenReady rather than actual frame output, so it shows pause
            // while the player is buffering with playback requested.
            val icon = if (playWhenReady) {
                R.drawable.ic_pause_video_white
            } else {
                R.drawable.ic_play_video_white
            }

            btPlayLive?.setImageResource(icon)
        }

        // Only the event type is reported; no details from the exception reach the handler.
        override fun onPlayerError(error: PlaybackException) {
            this@PlayerExoPlayer.eventHandler?.invoke(PlayerEvent.ERROR, null)
        }
    }

    /**
     * Used by the mini layout, which shows neither the standard controller nor the live controls.
     */
    private fun hideExoPlayerControllers() {
        exoPlayerView?.hideController()
        this.liveView?.hide()
        this.exoLiveControllers?.hide()
    }

    private fun showExoPlayerControllers() {
        // If live is null, neither set of controls is changed. When live is true the custom live
        // views show and the default controller is hidden; when it is false the reverse happens.
        this.mediaData?.live?.let {
            if (it) {
                this.liveView?.show()
                this.exoLiveControllers?.show()
                exoPlayerView?.hideController()
            } else {
                exoPlayerView?.showController()
                this.liveView?.hide()
                this.exoLiveControllers?.hide()
            }
        }
    }


    /**
     * The fullscreen flag is not read; this only restores the controls that match the media type.
     */
    override fun configFullscreen(fullscreen: Boolean) {
        this.showExoPlayerControllers()
    }

    override fun configPiP(pip: Boolean) {
        //nothing to do for ExoPlayer
    }

    override fun configMiniPlayer() {
        this.hideExoPlayerControllers()
    }

    override fun configBigPlayer() {
        this.showExoPlayerControllers()
    }

    /**
     * The listener is removed before release so that no further events reach eventHandler.
     */
    override fun close() {
        player?.removeListener(this.exoListener)
        player?.release()
        playerCustomViewHost?.hide()
    }

    override fun getPlayerView(): View? {
        return playerCustomViewHost
    }

    override fun onCreate(hostFragment: Fragment, mediaData: PlayerMediaData, eventHandler: (event: PlayerEvent, params: JSONObject?) -> Unit) {

        this.eventHandler = eventHandler
        // These lookups need the fragment's view to exist already; if it does not, every view
        // field stays null and the later view calls are skipped.
        playerCustomViewHost = hostFragment.view?.findViewById(R.id.exoPlayerCustomView)
        this.exoPlayerView = hostFragment.view?.findViewById(R.id.exoPlayerView)
        this.exoLiveControllers = hostFragment.view?.findViewById(R.id.exoLiveControllers)
        this.btPlayLive = hostFragment.view?.findViewById(R.id.btPlayLive)
        this.liveView = hostFragment.view?.findViewById(R.id.liveView)
        this.mediaData = mediaData

        playerCustomViewHost?.show()

        //player
        val context = hostFragment.requireContext()
        val player = SimpleExoPlayer.Builder(context).build()
        // Playback starts on its own as soon as the prepared source has enough data.
        player.playWhenReady = true
        this.player = player
        exoPlayerView?.player = player

        //exoplayer line
        val isLive = mediaData.live ?: false
        // Live streams turn off the built-in controller so that only the custom live controls
        // appear.
        exoPlayerView?.useController = !isLive
        if (isLive) {
            // An empty listener makes the container clickable, so taps on it are consumed there.
            this.exoLiveControllers?.setOnClickListener {
                //nothing
            }

            this.btPlayLive?.setOnClickListener {
                // Follows playWhenReady, as the button's icon does, so a tap while buffering pauses.
                if (this.player?.playWhenReady == true) {
                    pause()
                } else {
                    play()
                }
            }
        } else {
            // Non-live media clear any handlers left on these views from earlier.
            this.btPlayLive?.setOnClickListener(null)
            this.exoLiveControllers?.setOnClickListener(null)
        }

        val dataSourceFactory = DefaultDataSourceFactory(context, Util.getUserAgent(context, hostFragment.getString(R.string.app_name)))
        val defaultMediaItem = MediaItem.fromUri(Uri.parse(mediaData.url))

        // The HLS loader is chosen by a substring match, so "live/index.m3u8?x=1" goes to HLS,
        // while "clip.mp4" is loaded progressively.
        val mediaSource: BaseMediaSource = if (mediaData.url.contains(".m3u8")) {
            HlsMediaSource.Factory(dataSourceFactory).createMediaSource(defaultMediaItem)
        } else {
            ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(defaultMediaItem)
        }

        player.prepare(mediaSource)
        this.showExoPlayerControllers()

        player.addListener(exoListener)

        // LOADED is sent as soon as setup finishes, not when the first frame or the metadata is
        // ready.
        eventHandler.invoke(PlayerEvent.LOADED, null)

        val target = object : Target {
            override fun onBitmapFailed(errorDrawable: Drawable?) {
                //nothing to do
            }

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                //nothing to do
            }

            override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom?) {
                exoPlayerView?.defaultArtwork = BitmapDrawable(hostFragment.resources, bitmap)
            }
        }

        // Picasso keeps only a weak reference to a Target, so it is stored in the view's tag; this
        // keeps it alive until the bitmap arrives.
        exoPlayerView?.tag = target

        // Cover art is requested only for a non-empty URL. The bitmap becomes the default artwork
        // that PlayerView can show when there is no video.
        mediaData.coverLarge?.let {
            if (it.isNotEmpty()) {
                Picasso.with(context)
                        .load(mediaData.coverLarge)
                        .into(target)
            }
        }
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
        player?.play()
    }

    override fun pause() {
        player?.pause()
    }

    override fun stop() {
        player?.stop()
    }

    override fun showControls(show: Boolean) {
        //nothing to do
    }

    /**
     * Returns milliseconds. While the duration is unknown, ExoPlayer's unset constant is passed
     * through unchanged; 0 is returned only when there is no player.
     */
    override fun getDuration(): Long {
        return player?.duration ?: 0
    }
}
