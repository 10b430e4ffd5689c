/*
 * Drives AppPushService directly, as Firebase would, inside the running app. A new token is
 * written to the Flutter shared preferences with a pending status and announced to Dart. A
 * received message is posted as a notification whose tap intent opens MainActivity, and that
 * intent's data reaches Dart as an on-execute-action. The service getter builds a new service on
 * each access, so nothing is kept in a service instance between calls.
 */
package br.com.torbevo.apps.services

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import br.com.ibraph.uniaph.R
import br.com.torbevo.apps.App
import br.com.torbevo.apps.AppHost
import br.com.torbevo.apps.ui.main.MainActivity
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppPushServiceTest {
    companion object {
        @BeforeClass @JvmStatic
        fun server() = AppHost.startServer()
    }

    private val service get() = Robolectric.buildService(AppPushService::class.java).create().get()
    /**
     * This is the file and key prefix (flutter.) that the Flutter shared_preferences plugin reads
     * on Android.
     */
    private val prefs get() = App.context.getSharedPreferences("FlutterSharedPreferences", 0)

    /**
     * Builds a RemoteMessage from string pairs; gcm.n.title and gcm.n.body carry the notification
     * fields, while keys such as id stay in the data.
     */
    private fun message(vararg entries: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage(Bundle().apply { entries.forEach { putString(it.first, it.second) } }))

    private fun posted() = shadowOf(App.context.getSystemService(NotificationManager::class.java)).allNotifications.last()

    @Test
    fun newTokenIsStoredOnceAndReachesDartAndATappedMessageOpensTheAppWithItsData() {
        val c = AppHost.coldStart()
        // Waits for the app's own token fetch to end in failure, so the token stored below comes
        // from onNewToken alone.
        AppHost.waitFor { ShadowLog.getLogsForTag("FireBase").any { it.msg == "Fetching FCM registration token failed" } }
        service.onNewToken("t1")
        AppHost.idleFor(10)
        assertEquals("t1", prefs.getString("flutter.fcm.token", null))
        assertEquals("pending", prefs.getString("flutter.fcm.token.status", null))
        assertEquals(1, AppHost.events("on-fcm-token").size)
        // With the status already sent, the same token arriving again is not marked pending again.
        prefs.edit().putString("flutter.fcm.token.status", "sent").commit()
        service.onNewToken("t1")
        AppHost.idleFor(10)
        assertEquals("sent", prefs.getString("flutter.fcm.token.status", null))

        message("gcm.n.e" to "1", "gcm.n.title" to "Hi", "gcm.n.body" to "News", "id" to "7")
        val n = posted()
        assertEquals(App.context.getString(R.string.default_notification_channel_id), n.channelId)
        assertEquals("Hi", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("News", n.extras.getString(Notification.EXTRA_TEXT))
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        // Delivering the tap intent to the running activity sends the message data to Dart as JSON
        // of its data keys only, so id 7 becomes {"id":"7"} without the gcm.n. fields.
        c.newIntent(tap)
        AppHost.waitFor { AppHost.events("on-execute-action").isNotEmpty() }
        assertEquals("{\"id\":\"7\"}", AppHost.events("on-execute-action").single()["action"])
    }

    @Test
    fun aDataOnlyMessageShowsEmptyTitleAndText() {
        // Even with no gcm.n. fields a notification is posted, with empty strings as title and
        // text.
        message("id" to "8")
        assertEquals("", posted().extras.getString(Notification.EXTRA_TITLE))
        assertEquals("", posted().extras.getString(Notification.EXTRA_TEXT))
    }
}
