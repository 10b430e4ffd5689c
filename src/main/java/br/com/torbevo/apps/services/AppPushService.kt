/*
 * Receives Firebase Cloud Messaging tokens and messages and turns them into stored state and
 * system notifications. A new token is posted to the main thread, saved through
 * PushTokenPreferences and then announced through FlutterBridge. syncPushToken can also fetch the
 * current token itself when none is passed. Each incoming message becomes a notification, and
 * tapping it opens MainActivity with the message data as a JSON string under NTF_ACTION_PAYLOAD.
 * The helpers live in the companion so activities can call them without a service instance.
 */
package br.com.torbevo.apps.services

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.flutter.FlutterBridge
import br.com.ibraph.uniaph.R
import br.com.torbevo.apps.model.sharedPreferences.PushTokenPreferences
import br.com.torbevo.apps.ui.main.MainActivity
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject

class AppPushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // This runs the save and the Flutter event on the main thread instead of the thread that
        // delivered the token.
        Handler(Looper.getMainLooper()).post {
            syncPushToken(token)
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val title = remoteMessage.notification?.title
        val text = remoteMessage.notification?.body
        // Every data-map entry goes into one JSON object string, for example {"id":"42"}. A
        // message without a notification block still produces a notification, with an empty title
        // and text.
        val payload = JSONObject(remoteMessage.data).toString()

        Log.d("FireBase", "onMessageReceived: title: $title, payload: $payload")

        showNotification(this, title ?: "", text ?: "", payload)
    }

    companion object {
        const val NTF_ACTION_PAYLOAD = "exec-action-payload"
        const val NTF_PLAYER = "player-action"


        private fun setPushToken(t: String) {
            PushTokenPreferences.setFcmToken(t)
            FlutterBridge.sendFcmTokenEvent()
        }

        fun askNotificationPermission(activity: AppCompatActivity) {
            // Below Android 13, or when the permission is already granted, nothing is requested.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {

                // The answer comes back to the activity with request code 1.
                ActivityCompat.requestPermissions(activity,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    1)
            }
        }

        fun showNotification(useContext: Context, title: String, body: String, payload: String) {
            val intent = Intent(useContext, MainActivity::class.java)
            intent.putExtra(NTF_ACTION_PAYLOAD, payload)

            // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with a matching intent and
            // request code. FLAG_ONE_SHOT lets this one fire only once. FLAG_MUTABLE leaves its
            // extras open to change by the system.
            val pendingIntent = PendingIntent.getActivity(
                useContext,
                NotificationID.getID(), intent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_MUTABLE)

            val channelId = useContext.getString(R.string.default_notification_channel_id)
            val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            val builder = NotificationCompat.Builder(useContext, channelId)
                .setSmallIcon(R.drawable.ic_notification_svg)
                .setColor(ContextCompat.getColor(useContext, R.color.colorFore))
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(body)
                .setSound(soundUri)
                .setContentIntent(pendingIntent)

            val nManager = useContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel with an id that already exists only updates its name. The
                // importance and sound the user chose stay as they are.
                val notificationChannel = NotificationChannel(
                    channelId,
                    "Apps.Channel.00000000-0000-0000-0000-000000000000",
                    NotificationManager.IMPORTANCE_DEFAULT)

                nManager.createNotificationChannel(notificationChannel)
            }

            // The notification id comes from a separate NotificationID call, not the request code
            // used above.
            nManager.notify(NotificationID.getID(), builder.build())
        }

        fun syncPushToken(t: String? = null) {
            if(t != null) {
                // A token passed in, as from onNewToken, is stored directly without asking
                // Firebase.
                setPushToken(t)
            } else {
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        // On failure the token is neither stored nor sent to Flutter.
                        Log.w("FireBase", "Fetching FCM registration token failed", task.exception)
                        return@addOnCompleteListener
                    }

                    // After a successful task the result is asserted non-null, so a null token
                    // throws here.
                    setPushToken(task.result!!)
                }
            }
        }
    }
}
