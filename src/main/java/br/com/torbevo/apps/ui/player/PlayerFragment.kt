/*
 * Hosts one media player in a fragment and moves it between a big inline layout, a draggable mini
 * player, landscape fullscreen and picture-in-picture. A PlayerMediaData broadcast reaches
 * startPlayAudioOrVideo, which picks one of three IPlayerUI renderers and hands it
 * handlePlayerEvents as its callback. Each renderer event first updates local state (wake flag,
 * saved progress, layout), then goes to the background service and to FlutterBridge. The flags
 * isFullscreen, isMiniPlayer and isPiP are shared by the layout methods and by onSensorChanged,
 * which derives the requested screen orientation from them. binding, viewModel and sensorManager
 * are lateinit, so onViewCreated must run before any layout or event method.
 */
package br.com.torbevo.apps.ui.player

import android.animation.ObjectAnimator
import android.app.PictureInPictureParams
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Point
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import android.util.Rational
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import app.flutter.FlutterBridge
import app.ui.hide
import app.ui.shareText
import app.ui.show

import br.com.ibraph.uniaph.R
import br.com.torbevo.apps.databinding.FragmentPlayerBinding
import br.com.torbevo.apps.model.PlayerMediaData
import br.com.torbevo.apps.ui.player.render.IPlayerUI
import br.com.torbevo.apps.ui.player.render.PlayerBitmoving
import br.com.torbevo.apps.ui.player.render.PlayerExoPlayer
import br.com.torbevo.apps.ui.player.render.PlayerWebView
import br.com.torbevo.apps.util.OrientationSensor
import br.com.torbevo.apps.util.SwipeTouchListener
import br.com.torbevo.apps.util.WebViewSetup

import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastState

import org.json.JSONObject

import kotlin.math.ceil

/**
 * Implements SensorEventListener so that the rotation-vector sensor registered in onViewCreated
 * delivers readings to onSensorChanged.
 */
class PlayerFragment : Fragment(R.layout.fragment_player), SensorEventListener {
    companion object {
        /**
         * Action of the local broadcast that closeReceiver listens for; any local sender using it
         * closes the current media.
         */
        const val ACTION_CLOSE_PLAYER = "ACTION_CLOSE_PLAYER"
        const val MARGIN = 20f

        /**
         * Held in the companion, so it is shared by every instance of the fragment. It is set when
         * the service connects and cleared on disconnect, on binding death and in onDestroy; calls
         * to it are skipped while it is null.
         */
        private  var playerService: PlayerBackgroundService? = null
    }

    protected lateinit var binding: FragmentPlayerBinding
    private lateinit var sensorManager: SensorManager
    private lateinit var viewModel: PlayerViewModel

    /**
     * Set when configFullScreen forces an orientation. onSensorChanged then makes no change until
     * the device's tilt agrees with the forced orientation, and only then clears this flag.
     */
    private var ignoreScreenRotation: Boolean = false

    private val sensorOrientation = OrientationSensor()

    private var playerServiceConnection: ServiceConnection? = null

    var isFullscreen = false
        private set

    private var castContext: CastContext? = null

    /**
     * True from configMiniPlayer until the delayed callback in configBigPlayer runs; swipe and
     * touch routing depend on it.
     */
    private var isMiniPlayer = false

    /**
     * Read once in onViewCreated and sent to Flutter in the CAPS event that follows LOADED.
     */
    private var isPIPSupported = false

    var isPiP : Boolean = false
        private set

    /**
     * Milliseconds; used both for the translation animations and for the delay before
     * configBigPlayer clears isMiniPlayer.
     */
    private val animationDuration: Long = 400

    var playerUI: IPlayerUI? = null
    private var mediaData: PlayerMediaData? = null
    /**
     * Set from the "uiControls" key of the LOADED payload, and true when that key is absent.
     */
    private var enableUIControls: Boolean = true

    private var isPlaying: Boolean = false

    /**
     * Last value emitted by viewModel.progressSeconds after fetchProgress. On LOADED it is used in
     * place of mediaData.progressSeconds when it is positive.
     */
    private var seekToSeconds: Long? = null

    /**
     * Turning on adds the fullscreen window flag, sets sticky immersive mode with the navigation
     * and status bars hidden, and zeroes the decor view padding. Turning off clears the flag and
     * resets system UI visibility.
     */
    private fun activityToggleFullScreen(enable: Boolean) {
        activity?.window?.let { window ->
            if (enable) {
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_FULLSCREEN
                window.decorView.setPadding(0,0,0,0)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            }
        }
    }

    /**
     * Any earlier connection is unbound first, so this fragment holds at most one binding. The
     * service is then both bound (BIND_AUTO_CREATE) and started with ACTION_START and the current
     * mediaData, so it outlives the binding. On API 26+ it is started as a foreground service, and
     * the platform requires the service to call startForeground promptly.
     */
    private fun bindService() {
        playerServiceConnection?.let {
            activity?.unbindService(it)
        }

        playerServiceConnection = object : ServiceConnection {
            override fun onBindingDied(name: ComponentName) {
                playerService = null
            }

            override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                // Assumes the service's binder is a PlayerBackgroundService.ServiceBinder;
                // setPlayerFragment gives the service a way to call back into this fragment.
                playerService = (binder as PlayerBackgroundService.ServiceBinder).service
                playerService?.setPlayerFragment(this@PlayerFragment)
            }

            override fun onServiceDisconnected(name: ComponentName) {
                playerService = null
            }
        }

        activity?.let {
            it.bindService(
                Intent(activity, PlayerBackgroundService::class.java),
                playerServiceConnection as ServiceConnection,
                Context.BIND_AUTO_CREATE
            )
        }

        val intent = Intent(activity, PlayerBackgroundService::class.java)
        intent.putExtra(PlayerBackgroundService.ACTION, PlayerBackgroundService.ACTION_START)
        intent.putExtra(PlayerBackgroundService.EXTRA_DATA, mediaData)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity?.startForegroundService(intent)
        } else {
            activity?.startService(intent)
        }
    }

    /**
     * The share button appears only when shareUrl is non-null. The PiP button appears only for
     * web-view players. The fullscreen button appears only for web-view players whose mediaType is
     * "mycujoo"; other players get fullscreen by rotating the device.
     */
    private fun configControlButtons() {
        mediaData?.shareUrl?.let { shareUrl ->
            binding.btShare.setOnClickListener {
                requireActivity().shareText(shareUrl, "Compartilhar")
            }
            binding.btShare.show()
        } ?: binding.btShare.hide()


        if (mediaData?.useWebViewPlayer == true) {
            if (mediaData?.mediaType == "mycujoo") {
                binding.btFullscreen.show()
            } else {
                binding.btFullscreen.hide()
            }
            binding.btPIP.show()
        } else {
            binding.btFullscreen.hide()
            binding.btPIP.hide()
        }
    }

    /**
     * Writes duration and progress into the map passed in, which is mutated, or into a new map.
     * Both are 0 when no renderer exists.
     */
    private fun defaultFlutterEventExtraData(existingData: MutableMap<String, Any>? = null): MutableMap<String, Any> {
        val data = existingData ?: mutableMapOf()
        data.apply {
            put("duration", playerUI?.getDuration() ?: 0L)
            put("progress", playerUI?.getProgress() ?: 0L)
        }
        return data
    }

    /**
     * Reacts locally to each renderer event, then forwards every event, including ones with no
     * local branch, to the service and to Flutter with the current duration and progress. Any
     * exception is caught and printed, so a failure is never thrown back into the renderer.
     */
    fun handlePlayerEvents(
        event: PlayerEvent,
        data: JSONObject?
    ) {
        try {
            when (event) {
                PlayerEvent.OPEN -> {

                }
                PlayerEvent.LOADED -> {
                    // Live media never seeks. Otherwise a positive seekToSeconds wins, and else
                    // the stored progressSeconds is used: seekToSeconds 0 with progressSeconds 120
                    // seeks to 120, while seekToSeconds 30 seeks to 30.
                    if (mediaData?.live != true) {
                        (seekToSeconds?.takeIf { it > 0 } ?: mediaData?.progressSeconds)?.let {
                            if (it > 0) {
                                playerUI?.setProgress(it)
                            }
                        }
                    }

                    enableUIControls = if (data == null) true else {
                        if (data.has("uiControls")) {
                            data.getBoolean("uiControls")
                        } else {
                            true
                        }
                    }

                    configControlButtons()

                    // The CAPS event, carrying isPIPSupported, reaches Flutter before the LOADED
                    // event itself, which is forwarded at the end of this method.
                    val extraData = defaultFlutterEventExtraData(
                        mutableMapOf<String, Any>("isPIPSupported" to isPIPSupported)
                    )
                    mediaData?.let {
                        FlutterBridge.sendPlayerEvent(PlayerEvent.CAPS, it, extraData)
                    }
                }
                PlayerEvent.PLAY,
                PlayerEvent.UNPAUSE -> {
                    isPlaying = true
                    updateWakeLock(true)
                }
                PlayerEvent.PAUSE -> {
                    isPlaying = false
                    updateWakeLock(false)
                }
                PlayerEvent.COMPLETED,
                PlayerEvent.STOP -> {
                    isPlaying = false
                    // COMPLETED and STOP both mark the media completed in the view model and clear
                    // the keep-screen-on flag.
                    viewModel.completed()
                    updateWakeLock(false)
                }
                PlayerEvent.PROGRESS -> {
                    // Progress is saved on every PROGRESS event, but only for media that is not
                    // live.
                    if (mediaData?.live != true) {
                        val progressSeconds = playerUI?.getProgress() ?: 0L
                        viewModel.saveProgress(progressSeconds)
                    }
                }
                PlayerEvent.ERROR -> {
                    updateWakeLock(false)
                }
                PlayerEvent.CLOSE -> {
                    updateWakeLock(false)
                }
                PlayerEvent.SHOW_CONTROLS -> {

                }
                PlayerEvent.HIDE_CONTROLS -> {
                    binding.areaControl.hide()
                }
                PlayerEvent.FULLSCREEN -> {
                    // Only a payload with "state" changes the layout here. configFullScreen's
                    // inline branch sends FULLSCREEN with null data, which skips this branch and
                    // cannot recurse.
                    if (data != null && data.has("state")) {
                        val state = data.getBoolean("state")
                        configFullScreen(state, false)
                    }
                }
                PlayerEvent.TOGGLE_FULLSCREEN -> {
                    configFullScreen(!isFullscreen, false)
                }
                // Called with inline=false, so a toggle-on asks the activity to enter
                // picture-in-picture.
                PlayerEvent.TOGGLE_PIP -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        configPIP(!isPiP, false)
                    }
                }
                else -> {

                }
            }

            // Forwarded after the local handling, so the service and Flutter see the state already
            // updated.
            playerService?.handlePlayerEvents(event, data)

            val extraData = defaultFlutterEventExtraData()
            mediaData?.let {
                FlutterBridge.sendPlayerEvent(event, it, extraData)
            }
        } catch (e: Exception) {
            print(e)
        }
    }

    /**
     * An empty contentId is a request to minimize. Data equal to the current media is ignored; any
     * other data starts playback.
     */
    private val receiver: PlayerBroadcastReceiver = object : PlayerBroadcastReceiver() {
        override fun onReceive(context: Context, data: PlayerMediaData) {
            if (data.contentId.isEmpty()) {
                configMiniPlayer()
            } else {
                if (data == mediaData) return
                startPlayAudioOrVideo(data)
            }
        }
    }

    /**
     * Closes only while the fragment is attached to an activity.
     */
    private val closeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (activity != null) {
                close()
            }
        }
    }

    /**
     * Both the CONNECTED and CONNECTING states count as casting.
     */
    private fun isCasting(): Boolean {
        castContext ?: return false
        return castContext!!.castState == CastState.CONNECTED || castContext!!.castState == CastState.CONNECTING
    }

    /**
     * Non-video media is always treated as locked. Video is unlocked only when not casting and the
     * system auto-rotate setting is 1. If reading the setting fails, the value stays 0, so video
     * counts as locked.
     */
    private fun isRotationLocked(): Boolean {
        var systemRotation = 0
        try {
            systemRotation =
                Settings.System.getInt(activity?.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0)
        } catch (_: Exception) {

        }

        return if (mediaData?.video != true) true
        else !(!isCasting() && systemRotation == 1)
    }

    /**
     * Uses the fourth safe-area value, in dp, converted to pixels.
     */
    private fun marginBottom(): Float {
        val safeArea = safeArea()
        return WebViewSetup.dpToPx(safeArea[3], requireContext()).toFloat()
    }

    /**
     * Top offset is the second safe-area value plus mediaBarHeight, in dp: a safeArea of
     * "0,24,0,0" with a bar of 56 gives 80 dp before conversion. Any parse failure gives 0.
     */
    private fun marginTop(): Float {
        return try {
            val safeArea = safeArea()

            WebViewSetup.dpToPx(safeArea[1] + (mediaData?.mediaBarHeight ?: 0), requireContext()).toFloat()
        } catch (e: Exception) {
            0f
        }
    }

    /**
     * Splits a comma-separated string into floats; without safeArea it yields four zeros. A
     * non-numeric entry makes toFloat throw NumberFormatException.
     */
    private fun safeArea(): List<Float> {
        val area = mediaData?.safeArea ?: "0,0,0,0"
        return area.split(",").map { it.toFloat() }
    }

    /**
     * Keeps the screen awake through FLAG_KEEP_SCREEN_ON on the activity window rather than
     * through a system wake lock.
     */
    private fun updateWakeLock(enable: Boolean) {
        activity?.let {
            it.window?.let { window ->
                if (enable) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
            }
        }
    }

    /**
     * In fullscreen it first leaves fullscreen, then retries after 500 ms, so the layout is
     * restored before teardown. Duration and progress are captured before the renderer is
     * released, so CLOSE reports the final values. silent suppresses only the Flutter event.
     */
    fun close(
        silent: Boolean = false
    ) {
        if (isFullscreen) {
            configFullScreen(false)
            android.os.Handler().postDelayed({
                close(silent)
            }, 500)
            return
        }

        val data = mediaData ?: return

        val extraData = defaultFlutterEventExtraData()

        binding.areaVideoPlayer.hide()
        // Resets the position so the next media opens at the big-player offset.
        binding.areaVideoPlayer.y = marginTop()

        playerService?.stopPlayer(false)

        playerUI?.close()
        playerUI = null
        mediaData = null

        if (!silent) {
            FlutterBridge.sendPlayerEvent(
                PlayerEvent.CLOSE,
                data,
                extraData
            )
        }
    }

    /**
     * Does nothing without media or while in PiP. The player area spans the full display width
     * with height width × 0.564, rounded up: 1080 px wide gives 609.12, which becomes 610.
     */
    fun configBigPlayer() {
        mediaData ?: return

        if (isPiP) return

        val extraData = defaultFlutterEventExtraData()
        FlutterBridge.sendPlayerEvent(PlayerEvent.MAXIMIZE, mediaData!!, extraData)

        val windowManager = activity?.windowManager
        val display = windowManager?.defaultDisplay
        val size = Point()
        display?.getSize(size)

        val width = size.x
        val height = width * 0.564 // about 16:9

        val mylp = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ceil(height).toInt())
        mylp.setMargins(0, 0, 0, 0)
        binding.areaVideoPlayer.layoutParams = mylp
        binding.areaVideoPlayer.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))
        ViewCompat.setElevation(binding.areaVideoPlayer, 0f)

        val mylp2 = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ceil(height).toInt())
        mylp2.setMargins(0, 0, 0, 0)
        playerUI?.getPlayerView()?.layoutParams = mylp2

        binding.areaVideoPlayer.show()

        // Coming from the mini player, the area animates back to the top offset and left edge;
        // otherwise it jumps there directly.
        if (isMiniPlayer) {
            val animation2 = ObjectAnimator.ofFloat(binding.areaVideoPlayer, "translationY", marginTop())
            animation2.duration = animationDuration
            animation2.start()

            val animation = ObjectAnimator.ofFloat(binding.areaVideoPlayer, "translationX", 0f)
            animation.duration = animationDuration
            animation.start()
        } else {
            binding.areaVideoPlayer.x = 0f
            binding.areaVideoPlayer.y = marginTop()
        }

        // isMiniPlayer stays true until the animation ends, so touches during the animation are
        // still routed as mini-player touches.
        android.os.Handler().postDelayed({
            isMiniPlayer = false
            playerUI?.configBigPlayer()
        }, animationDuration)
    }

    /**
     * With inline=false it only requests landscape or portrait. onConfigurationChanged then calls
     * back with inline=true, and that call changes the layout. Does nothing without media or while
     * in PiP.
     */
    fun configFullScreen(
        enable: Boolean,
        inline: Boolean = false
    ) {
        mediaData ?: return

        if (isPiP) return

        isFullscreen = enable
        val playerView = playerUI?.getPlayerView()
        val myLayoutParams =
            playerView?.layoutParams as? ConstraintLayout.LayoutParams ?: ConstraintLayout.LayoutParams(0, 0)

        if (enable) {
            if (!inline) {
                // Stops onSensorChanged from overriding the forced orientation before the device
                // is physically turned.
                ignoreScreenRotation = true
                activity?.requestedOrientation =
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            } else {
                val mylp = ConstraintLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                mylp.setMargins(0, 0, 0, 0)
                binding.areaVideoPlayer.layoutParams = mylp
                binding.areaVideoPlayer.y = 0F

                myLayoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                myLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                playerView?.layoutParams = myLayoutParams
                binding.areaControl.hide()

                // Passes null data, so handlePlayerEvents only forwards the event and does not
                // call this method again.
                handlePlayerEvents(PlayerEvent.FULLSCREEN, null)
            }
        } else {
            if (!inline) {
                ignoreScreenRotation = true
                activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else {
                myLayoutParams.topToTop = ConstraintLayout.LayoutParams.UNSET
                playerView?.layoutParams = myLayoutParams

                // Leaving inline fullscreen rebuilds the big-player layout.
                configBigPlayer()
            }
        }

        // Window flags and the Flutter FULLSCREEN event happen on both the requesting call and the
        // inline call, so one rotation can report the state twice.
        activityToggleFullScreen(enable)

        playerUI?.configFullscreen(enable)

        if (mediaData != null) {
            FlutterBridge.sendPlayerEvent(
                PlayerEvent.FULLSCREEN,
                mediaData!!,
                mutableMapOf(
                    "state" to enable,
                )
            )
        }
    }

    /**
     * Leaves fullscreen first if needed. The area is 94 dp tall; the video is 1.77 × that height
     * wide, plus a 44 dp button column. If 94 dp converts to 282 px and 44 dp to 132 px, the video
     * is 499 px and the whole mini player 631 px.
     */
    fun configMiniPlayer() {
        mediaData ?: return

        if (isPiP) return

        if (isFullscreen) {
            configFullScreen(false, false)
        }

        isMiniPlayer = true

        val extraData = defaultFlutterEventExtraData()

        FlutterBridge.sendPlayerEvent(PlayerEvent.MINIMIZE, mediaData!!, extraData)

        val height = WebViewSetup.dpToPx(94f, requireContext())
        val mediaButtonsWidth = WebViewSetup.dpToPx(44f, requireContext())
        val mediaWidth = (height * 1.77).toInt()
        val miniPlayerWidth = mediaWidth + mediaButtonsWidth
        val margin = WebViewSetup.dpToPx(10f, requireContext())

        val mylp = ConstraintLayout.LayoutParams(miniPlayerWidth, height)
        mylp.setMargins(margin, margin, 0, margin)
        binding.areaVideoPlayer.layoutParams = mylp
        ViewCompat.setElevation(binding.areaVideoPlayer, 32f)

        val mymini = ConstraintLayout.LayoutParams(miniPlayerWidth, height)
        binding.areaMiniPlayer.layoutParams = mymini
        // Left padding equal to the video width plus 20 px places the mini area's own content to
        // the right of the video.
        binding.areaMiniPlayer.setPadding(mediaWidth + 20, 0, 0, 0)

        binding.areaControl.hide()

        playerUI?.getPlayerView()?.let { mView ->
            val mylpMini = ConstraintLayout.LayoutParams(mediaWidth, height)
            mView.layoutParams = mylpMini
        }

        // Tapping the mini area, or swiping up (which calls this listener), restores the big
        // player.
        binding.areaMiniPlayer.setOnClickListener {
            configBigPlayer()
        }

        val display = activity?.windowManager?.defaultDisplay
        display?.run {
            val size = Point()
            display.getSize(size)

            // Translations move the area to the bottom-right corner, raised by the bottom safe
            // area: y = display height − mini height − bottom margin, and x = display width − mini
            // width.
            val heightY = (size.y - height) - marginBottom()
            val animation2 = ObjectAnimator.ofFloat(binding.areaVideoPlayer, "translationY", heightY)
            animation2.duration = animationDuration
            animation2.start()

            val animation = ObjectAnimator.ofFloat(
                binding.areaVideoPlayer,
                "translationX",
                (size.x - miniPlayerWidth).toFloat()
            )
            animation.duration = animationDuration
            animation.start()
        }

        playerUI?.configMiniPlayer()
    }

    /**
     * isPiP is set first, which blocks configBigPlayer, configFullScreen and configMiniPlayer
     * while PiP is on. inline=true lays the player out to fill the window. inline=false asks the
     * activity to enter PiP using the player view's aspect ratio, or 16:9 when there is no view.
     */
    fun configPIP(
        enable: Boolean,
        inline: Boolean = false
    ) {
        isPiP = enable

        val playerView = playerUI?.getPlayerView()
        if (enable) {
            if (inline) {
                val mylp = ConstraintLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                mylp.setMargins(0, 0, 0, 0)

                binding.areaVideoPlayer.y = 0F
                ViewCompat.setElevation(binding.areaVideoPlayer, 32f)

                binding.areaVideoPlayer.layoutParams = mylp

                val playerLp = playerView?.layoutParams as? ConstraintLayout.LayoutParams ?: ConstraintLayout.LayoutParams(0, 0)

                playerLp.setMargins(0, 0, 0, 0)
                playerLp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                playerLp.height = ViewGroup.LayoutParams.MATCH_PARENT
                playerView?.layoutParams = playerLp

                binding.areaControl.hide()
            } else {
                // Within this fragment, this branch is reached only through the PiP button and
                // TOGGLE_PIP, both of which require API 26.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val params: PictureInPictureParams = PictureInPictureParams.Builder()
                        .setSourceRectHint(null)
                        .setAspectRatio(Rational(playerView?.width ?: 16, playerView?.height ?: 9))
                        .build()
                    activity?.enterPictureInPictureMode(params)
                }
            }
        } else {
            // isPiP is already false here, so configFullScreen is not blocked. With its default
            // inline=false it requests portrait.
            if (inline) {
                configFullScreen(false)
            }
        }

        playerUI?.configPiP(enable)
    }

    /**
     * Is true whenever the mini player is not active, which includes fullscreen and PiP.
     */
    val isBigPlayer: Boolean
        get() {
            return !isMiniPlayer
        }

    /**
     * Depends on visibility, which close() sets through hide().
     */
    val isOpen: Boolean
        get() {
            return binding.areaVideoPlayer.visibility == View.VISIBLE
        }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    /**
     * Landscape turns inline fullscreen on and any other orientation turns it off; this is the
     * second half of configFullScreen's rotation request.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        configFullScreen(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE, true)
    }

    /**
     * Releases the renderer, the sensor listener, both receivers and the service binding, and
     * clears the shared service reference. The service is not stopped here.
     */
    override fun onDestroy() {
        playerUI?.onDestroy()

        sensorManager.unregisterListener(this)
        PlayerBroadcastReceiver.unregister(context, receiver)
        LocalBroadcastManager.getInstance(requireContext())
            .unregisterReceiver(closeReceiver)

        playerServiceConnection?.let {
            activity?.unbindService(it)
            playerService = null
        }

        super.onDestroy()
    }

    override fun onPause() {
        playerUI?.onPause()

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        playerUI?.onResume()
    }

    /**
     * Does nothing while FlutterBridge.isLandscape is set. A closed player forces portrait. A
     * locked rotation forces landscape in fullscreen and portrait otherwise. The mini player stays
     * portrait, and only the big or fullscreen player follows the tilt.
     */
    override fun onSensorChanged(event: SensorEvent) {
        if (FlutterBridge.isLandscape) return

        val angle = sensorOrientation.calculateAngle(event)

        // Maps the tilt angle to an ActivityInfo orientation: portrait for -45..45, landscape for
        // angles above 45, and reverse landscape below -45. For example, an angle of 60 gives
        // landscape.
        val newStatus = if (angle >= -45 && angle <= 45) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            else if (angle > 0) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE

        val lockRotation = run {
            if (isFullscreen) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        val status = run {
            if (!isOpen) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            else if (isRotationLocked()) lockRotation
            else if (!isFullscreen && !isBigPlayer) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            else {
                // After a forced landscape, a device held upright (angle 0, portrait) returns here
                // unchanged. Once it tilts to 60, which maps to landscape, the flag clears and
                // tilt takes over again.
                if (ignoreScreenRotation) {
                    if (activity?.requestedOrientation != newStatus) return
                    ignoreScreenRotation = false
                }

                newStatus
            }
        }

        activity?.requestedOrientation = status
    }

    override fun onStart() {
        playerUI?.onStart()

        super.onStart()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = FragmentPlayerBinding.bind(view)

        // rotation sensor used to follow the device orientation
        sensorManager = requireActivity().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Registered at the normal rate, with the fourth argument passed as the maximum report
        // latency.
        val rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        sensorManager.registerListener(
            this,
            rotationSensor,
            SensorManager.SENSOR_DELAY_NORMAL,
            SensorManager.SENSOR_DELAY_UI
        )

        viewModel = ViewModelProvider(this).get(PlayerViewModel::class.java)
        // seekToSeconds is filled asynchronously after fetchProgress, and is read when the
        // renderer reports LOADED.
        viewModel.progressSeconds.observe(viewLifecycleOwner) {
            seekToSeconds = it
        }

        context?.let {
            PlayerBroadcastReceiver.register(it, receiver)
        }

        binding.btMinimize.setOnClickListener { configMiniPlayer() }
        binding.btFullscreen.setOnClickListener { configFullScreen(!isFullscreen) }

        isPIPSupported = context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE) == true
        binding.btPIP.setOnClickListener {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return@setOnClickListener
            configPIP(true, false)

        }
        binding.btDismiss.setOnClickListener { close() }
        binding.btClose.setOnClickListener { close() }

        // Swiping down minimizes unless in fullscreen, and swiping up from the mini player
        // restores it. Other touches go to the mini area, or to the controls and then the player
        // view.
        binding.areaTouch.setOnTouchListener(object : SwipeTouchListener(context) {
            override fun onSwipeBottom() {
                if (isFullscreen) return

                configMiniPlayer()
            }

            override fun onSwipeTop() {
                if (isMiniPlayer) {
                    binding.areaMiniPlayer.callOnClick()
                }
            }

            override fun onTouchProxy(motionEvent: MotionEvent) {
                if (isMiniPlayer) {
                    binding.areaMiniPlayer.dispatchTouchEvent(motionEvent)
                } else {
                    if (binding.areaControl.visibility != View.GONE) {
                        binding.areaControl.dispatchTouchEvent(motionEvent)
                        // While the controls are visible, touches within 120 px of the top go only
                        // to the controls.
                        if (motionEvent.y <= 120) return
                    }
                    
                    playerUI?.getPlayerView()?.dispatchTouchEvent(motionEvent)
                    if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                        // A touch-down also counts as a click on the player view, and each
                        // forwarded touch asks the renderer to show its controls.
                        playerUI?.getPlayerView()?.callOnClick()
                    }
                    playerUI?.showControls(true)
                }
            }
        })

        LocalBroadcastManager
            .getInstance(requireContext())
            .registerReceiver(closeReceiver, IntentFilter(ACTION_CLOSE_PLAYER))
    }

    /**
     * Both return null when no renderer exists.
     */
    fun pause(): Unit? = playerUI?.pause()

    fun play(): Unit? = playerUI?.play()

    /**
     * Returns early when the new media has the same mediaPathId as the current one. Otherwise the
     * previous media is closed silently, so Flutter receives no CLOSE for it. A web-view flag
     * selects PlayerWebView, otherwise video selects PlayerBitmoving, and anything else uses
     * PlayerExoPlayer.
     */
    fun startPlayAudioOrVideo(data: PlayerMediaData) {
        mediaData?.let {
            if (it.mediaPathId() == data.mediaPathId()) return
            // Left here, as close() would only retry 500 ms later and then close the new media.
            if (isFullscreen) configFullScreen(false)
            close(true)
            mediaData = data
        }

        mediaData = data

        // OPEN is sent before any renderer exists, so its duration and progress are 0.
        handlePlayerEvents(PlayerEvent.OPEN, null)

        viewModel.fetchProgress(data)

        playerUI = when {
            data.useWebViewPlayer -> PlayerWebView()
            data.video == true -> PlayerBitmoving()
            else -> PlayerExoPlayer()
        }

        // The renderer reports all later events through handlePlayerEvents.
        playerUI!!.onCreate(this, data, ::handlePlayerEvents)
        playerUI?.getPlayerView()?.let { it.show() }

        configBigPlayer()
        configControlButtons()

        // SHOW has no local branch, so it is only forwarded.
        handlePlayerEvents(PlayerEvent.SHOW, null)

        // Runs last, so the started service receives the new mediaData.
        bindService()

    }

    fun stop() {
        playerUI?.stop()
    }
}
