/*
 * Keeps a media notification and a MediaSessionCompat in step with a PlayerFragment, both as a
 * started and as a bound service. Start commands carry an ACTION extra. ACTION_START stores the
 * PlayerMediaData, arms an optional auto-stop alarm and goes foreground. Pause, play and stop go
 * through the session callback to the attached fragment and then set the session's playback state.
 * Player events reported through handlePlayerEvents change the state without touching its actions
 * and repost the notification, whose play or pause button is picked from the session's current
 * state. Stopping releases the session, removes the notification and broadcasts a local close
 * request.
 */
package br.com.torbevo.apps.ui.player

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.app.NotificationManagerCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import br.com.ibraph.uniaph.R
import br.com.torbevo.apps.App
import br.com.torbevo.apps.model.PlayerMediaData
import br.com.torbevo.apps.services.AppPushService
import br.com.torbevo.apps.ui.main.MainActivity

import org.json.JSONException
import org.json.JSONObject

import androidx.localbroadcastmanager.content.LocalBroadcastManager

class PlayerBackgroundService : Service() {

    companion object {
        const val ACTION = "ACTION"
        const val ACTION_PAUSE = "ACTION_PAUSE"
        const val ACTION_PLAY = "ACTION_PLAY"
        const val ACTION_START = "ACTION_START"
        const val ACTION_STOP = "ACTION_STOP"
        const val EXTRA_DATA = "EXTRA_DATA"
        const val NOTIFICATION_ID = 5000

        private const val ACTION_STOP_SERVICE = "ACTION_STOP_SERVICE"
        private val PLAYBACK_SPEED = 1f
        const val CHANNEL_ID = "SD_PLAYER"

        /**
         * The global broadcast only reaches the receiver registered in onCreate, so it has an
         * effect only between the service's onCreate and onDestroy.
         */
        fun sendStopAction(context: Context) {
            context.sendBroadcast(Intent(ACTION_STOP_SERVICE))
        }

        /**
         * Create Notification Channels
         * > Android O
         */
        fun createNotificationChannel() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The id doubles as the user-visible channel name. Once a channel exists on a
                // device, creating it again does not change its importance, sound or vibration, so
                // edits to these settings reach only fresh installs.
                val channel = NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_LOW)
                channel.apply {
                    lightColor = Color.WHITE
                    enableVibration(true)
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                    setSound(Settings.System.DEFAULT_NOTIFICATION_URI, null)
                    setShowBadge(false)
                }
                (App.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
            }
        }
    }

    /**
     * Stays null until a bound client calls setPlayerFragment; every use is null-safe, so commands
     * before that only update the session state.
     */
    private var playerFragment: PlayerFragment? = null

    private val mBinder = ServiceBinder()

    private var mediaData: PlayerMediaData? = null

    private var mMediaSessionCompat: MediaSessionCompat? = null
    private val mSessionCallback = MediaSessionCallback()
    private val mPlaybackStateBuilder = PlaybackStateCompat.Builder()

    /**
     * Set from the "uiControls" key on LOADED; when false the notification carries only the Stop
     * action.
     */
    private var enableUIControls = true
    private var hasStarted = false

    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (ACTION_STOP_SERVICE == intent.action) {
                stopPlayer()
            }
        }
    }

    /**
     * Releases the session and removes the foreground notification; the service itself is not
     * stopped here.
     */
    private fun cancelServiceOnly() {
        mMediaSessionCompat?.release()
        stopForeground(true)
    }

    /**
     * AlarmManager matches the alarm by an equal PendingIntent, so this must build exactly the
     * intent and request code that setStopTimerEvent scheduled.
     */
    private fun clearStopTimerEvent() {
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(createStopPendingIntent())
    }

    private fun createStopPendingIntent(): PendingIntent {
        val intentAction = Intent(this, PlayerBackgroundService::class.java)
        intentAction.putExtra(ACTION, ACTION_STOP)

        // Request code 4 and the same ACTION_STOP extra are also used for the Stop button, so both
        // resolve to one PendingIntent.
        return PendingIntent.getService(this, 4, intentAction, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun notificationBuilder(): NotificationCompat.Builder {
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
        prepareNotification(builder, this)

        if (enableUIControls) {
            // Without a readable state, treat the player as playing
            val state = mMediaSessionCompat
                ?.controller
                ?.playbackState
                ?.state ?: PlaybackStateCompat.STATE_PLAYING

            // Add play/pause button
            if (state == PlaybackStateCompat.STATE_PLAYING) {
                // Pause and play use distinct request codes (2 and 3) because extras are not part
                // of a PendingIntent's identity; with a shared code, FLAG_UPDATE_CURRENT would
                // make both buttons carry whichever ACTION was set last.
                val pauseIntent = Intent(this, PlayerBackgroundService::class.java)
                pauseIntent.putExtra(ACTION, ACTION_PAUSE)

                builder.addAction(
                    R.drawable.exo_icon_pause,
                    "Pause",
                    PendingIntent.getService(this, 2, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                )
            } else {
                val playIntent = Intent(this, PlayerBackgroundService::class.java)
                playIntent.putExtra(ACTION, ACTION_PLAY)

                builder.addAction(
                    R.drawable.exo_icon_play,
                    "Play",
                    PendingIntent.getService(this, 3, playIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                )
            }
        }

        // Stop is added whether or not UI controls are enabled.
        val stopIntent = Intent(this, PlayerBackgroundService::class.java)
        stopIntent.putExtra(ACTION, ACTION_STOP)

        builder.addAction(
            R.drawable.exo_icon_stop,
            "Stop",
            PendingIntent.getService(this, 4, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        )

        return builder
    }

    private fun prepareNotification(builder: NotificationCompat.Builder, context: Context) {
        // Without media data the builder is left bare; showNotification already refuses to post in
        // that case.
        if (mediaData == null) return

        // Swiping the notification away sends ACTION_STOP to this service, which stops the player.
        val pendingIntent = PendingIntent.getService(
            context,
            0,
            Intent(context, PlayerBackgroundService::class.java).apply { putExtra(ACTION, ACTION_STOP) },
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Tapping the notification opens MainActivity with the NTF_PLAYER extra set to "maximize".
        val contentIntent = PendingIntent.getActivity(
            context,
            1,
            Intent(context, MainActivity::class.java).apply {
                putExtra(AppPushService.NTF_PLAYER, "maximize")
            },
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // PRIORITY_MAX only matters below Android O; from O on, the channel's low importance
        // governs.
        builder
            .setStyle(androidx.media.app.NotificationCompat.MediaStyle())
            .setContentTitle(mediaData!!.title)
            .setSubText(mediaData!!.headline)
            .setContentText(mediaData!!.headline)
            .setSmallIcon(R.drawable.ic_notification_svg)
            .setColor(ContextCompat.getColor(context, R.color.colorFore))
            .setContentIntent(contentIntent)
            .setDeleteIntent(pendingIntent)
            .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.ic_notification))
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setWhen(0)
    }

    /**
     * States other than the four listed leave the builder's previously set actions in place.
     */
    private fun setActions(state: Int) {
        when (state) {
            PlaybackStateCompat.STATE_PLAYING -> {
                mPlaybackStateBuilder.setActions(PlaybackStateCompat.ACTION_PAUSE)
            }

            PlaybackStateCompat.STATE_ERROR,
            PlaybackStateCompat.STATE_PAUSED,
            PlaybackStateCompat.STATE_STOPPED -> {
                mPlaybackStateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY)
            }
        }
    }

    /**
     * With keepActions true, as handlePlayerEvents passes, the advertised action stays at whatever
     * the last start command set.
     */
    private fun setPlaybackState(state: Int, keepActions: Boolean = false) {
        if (!keepActions) setActions(state)

        // The position is always reported as 1 ms at normal speed; no real position is tracked.
        mPlaybackStateBuilder.setState(
            state,
            1L,
            PLAYBACK_SPEED
        )

        mMediaSessionCompat?.setPlaybackState(mPlaybackStateBuilder.build())
    }

    private fun setStopTimerEvent() {
        // Clearing first makes a repeated ACTION_START replace the pending alarm rather than keep
        // the old deadline.
        clearStopTimerEvent()

        // Schedule the stop action after closeInSeconds, if set
        mediaData?.closeInSeconds?.toInt()?.let { seconds ->
            val triggerAt = System.currentTimeMillis() + 1000 * seconds
            val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager

            // RTC does not wake the device, so if it sleeps the stop is delivered at its next
            // wake-up.
            alarmManager.setExact(AlarmManager.RTC, triggerAt, createStopPendingIntent())
        }
    }

    private fun showNotification() {
        // The session is created in onCreate and the media data by ACTION_START; before both,
        // nothing is posted (a notification without the media's small icon is rejected).
        if (mMediaSessionCompat == null || mediaData == null) return

        with(NotificationManagerCompat.from(this)) {
            // Using the same id as startForeground replaces the foreground notification in place
            // rather than adding a second one.
            notify(NOTIFICATION_ID, notificationBuilder().build())
        }
    }

    /**
     * Throws JSONException when "uiControls" is present but holds neither a boolean nor the string
     * true or false.
     */
    @Throws(JSONException::class)
    fun handlePlayerEvents(event: PlayerEvent, message: JSONObject?) {
        when (event) {
            PlayerEvent.LOADED -> {
                // A null message or a missing key gives true; {"uiControls":false} gives false,
                // dropping the play/pause button on the next post.
                enableUIControls =
                    (message == null || !message.has("uiControls") || message.getBoolean("uiControls"))
                showNotification()
            }

            PlayerEvent.PLAY,
            PlayerEvent.UNPAUSE -> {
                setPlaybackState(PlaybackStateCompat.STATE_PLAYING, true)
                showNotification()
            }

            PlayerEvent.PAUSE -> {
                setPlaybackState(PlaybackStateCompat.STATE_PAUSED, true)
                showNotification()
            }

            PlayerEvent.COMPLETED,
            PlayerEvent.STOP -> {
                setPlaybackState(PlaybackStateCompat.STATE_STOPPED, true)
                showNotification()
            }

            // Unlike stopPlayer, an error leaves the fragment untouched and sends no close
            // broadcast; it only tears down the session and notification.
            PlayerEvent.ERROR -> {
                setPlaybackState(PlaybackStateCompat.STATE_STOPPED, true)
                cancelServiceOnly()
            }

            else -> Unit
        }
    }

    override fun onBind(intent: Intent): IBinder {
        return mBinder
    }

    override fun onCreate() {
        // The session is made active at once so that media buttons and controllers can reach
        // mSessionCallback.
        mMediaSessionCompat = MediaSessionCompat(this, PlayerBackgroundService::class.java.simpleName)
        mMediaSessionCompat?.setCallback(mSessionCallback)
        mMediaSessionCompat?.isActive = true
        // From Android 13 a context-registered receiver can declare its export state; NOT_EXPORTED
        // limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(receiver, IntentFilter(ACTION_STOP_SERVICE), RECEIVER_NOT_EXPORTED)
        else registerReceiver(receiver, IntentFilter(ACTION_STOP_SERVICE))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate; unregistering a receiver that was never
        // registered throws.
        unregisterReceiver(receiver)
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        val action = intent.getStringExtra(ACTION)

        // The session's callback is called in-process: its controller's transport controls go
        // through the system's session service, which a host without one never delivers.
        when (action) {
            ACTION_PAUSE -> {
                mSessionCallback.onPause()
                setPlaybackState(PlaybackStateCompat.STATE_PAUSED)
            }

            ACTION_PLAY -> {
                mSessionCallback.onPlay()
                setPlaybackState(PlaybackStateCompat.STATE_PLAYING)
            }

            ACTION_STOP -> {
                mSessionCallback.onStop()
                setPlaybackState(PlaybackStateCompat.STATE_STOPPED)
                stopPlayer()
            }

            ACTION_START -> {
                // Without the extra, the stored data and foreground state are unchanged, yet
                // playback is still requested below.
                intent.getParcelableExtra<PlayerMediaData>(EXTRA_DATA)?.also {
                    mediaData = it
                    setStopTimerEvent()
                    // A started service has to call startForeground promptly on newer Android
                    // versions, so this runs in the same command as the data arrives.
                    startForeground(NOTIFICATION_ID, notificationBuilder().build())

                    hasStarted = true
                }

                mSessionCallback.onPlay()
                setPlaybackState(PlaybackStateCompat.STATE_PLAYING)
            }
        }

        // Skipped after a stop, because stopPlayer has just removed the notification and reposting
        // would bring it back.
        if (ACTION_STOP != action) showNotification()
        // With NOT_STICKY the system does not restart the service with a null intent, which
        // matches the non-null intent parameter.
        return START_NOT_STICKY
    }

    fun setPlayerFragment(player: PlayerFragment) {
        playerFragment = player
    }

    /**
     * Pass false to tear down without broadcasting ACTION_CLOSE_PLAYER to local listeners.
     */
    fun stopPlayer(sendCloseBroadcast: Boolean = true) {
        playerFragment?.stop()
        cancelServiceOnly()
        if (sendCloseBroadcast) LocalBroadcastManager.getInstance(this)
            .sendBroadcast(Intent(PlayerFragment.ACTION_CLOSE_PLAYER))
    }

    /**
     * Gives bound clients in the same process the service instance, so they can call
     * setPlayerFragment and handlePlayerEvents.
     */
    inner class ServiceBinder : Binder() {
        val service: PlayerBackgroundService
            get() = this@PlayerBackgroundService
    }

    /**
     * Each callback forwards the command to the attached fragment before running the base
     * behaviour.
     */
    private inner class MediaSessionCallback : MediaSessionCompat.Callback() {

        override fun onPause() {
            playerFragment?.pause()
            super.onPause()
        }

        override fun onPlay() {
            playerFragment?.play()
            super.onPlay()
        }

        override fun onStop() {
            playerFragment?.stop()
            super.onStop()
        }
    }
}
