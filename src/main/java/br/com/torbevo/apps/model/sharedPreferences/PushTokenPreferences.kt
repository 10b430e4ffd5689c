/*
 * Writes the FCM token into the shared-preferences file FlutterSharedPreferences under
 * flutter.-prefixed keys and sets its status to pending whenever the token changes.
 */
package br.com.torbevo.apps.model.sharedPreferences

import android.content.Context
import br.com.torbevo.apps.App

object PushTokenPreferences {

    private val pref =
        App.context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    private const val prefFcmToken = "flutter.fcm.token"
    private const val prefFcmTokenStatus = "flutter.fcm.token.status"

    fun setFcmToken(token: String) {
        val t = pref.getString(prefFcmToken, null)

        // An unchanged token leaves both keys alone, so a status set elsewhere is not reset.
        // commit writes synchronously, before the method returns.
        if (t == null || t != token) {
            pref.edit()
                .putString(prefFcmToken, token)
                .putString(prefFcmTokenStatus, "pending")
                .commit()
        }
    }
}
