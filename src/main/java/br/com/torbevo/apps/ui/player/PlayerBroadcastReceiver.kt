/*
 * Passes PlayerMediaData to in-process listeners that open the player. send wraps the data in a
 * local broadcast; register subscribes a subclass to that action; onReceive unpacks the extra and
 * hands it to the subclass's abstract onReceive. Intents without the extra are dropped.
 */
package br.com.torbevo.apps.ui.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import br.com.torbevo.apps.model.PlayerMediaData

import androidx.localbroadcastmanager.content.LocalBroadcastManager

abstract class PlayerBroadcastReceiver : BroadcastReceiver() {
    companion object {
        private const val ACTION_SHOW = "br.com.torbevo.apps.ACTION_OPEN_VIDEO"

        const val EXTRA_PLAYER_MEDIA_DATA = "extra_player_media_data"

        /**
         * Goes to listeners of PlayerFragment.ACTION_CLOSE_PLAYER, not to receivers registered
         * here, whose filter only matches ACTION_SHOW.
         */
        fun closePlayer(context: Context) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(PlayerFragment.ACTION_CLOSE_PLAYER))
        }

        fun register(context: Context, broadcastReceiver: PlayerBroadcastReceiver) {
            LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, IntentFilter(ACTION_SHOW))
        }

        fun send(context: Context, data: PlayerMediaData) {
            val intent = Intent(ACTION_SHOW)
            intent.putExtra(EXTRA_PLAYER_MEDIA_DATA, data)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }

        /**
         * A null context, such as a detached fragment's, makes this a no-op.
         */
        fun unregister(context: Context?, broadcastReceiver: PlayerBroadcastReceiver) {
            context?.let {
                LocalBroadcastManager.getInstance(it).unregisterReceiver(broadcastReceiver)
            }
        }
    }

    /**
     * A null intent, or one missing the media extra, never reaches the subclass.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        intent?.getParcelableExtra<PlayerMediaData>(EXTRA_PLAYER_MEDIA_DATA)?.let { mediaData ->
            onReceive(context, mediaData)
        }
    }

    abstract fun onReceive(context: Context, data: PlayerMediaData)
}
