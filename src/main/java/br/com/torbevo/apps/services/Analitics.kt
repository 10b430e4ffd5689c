/*
 * Sends a named event with its Bundle parameters to Firebase Analytics. If getting or using the
 * instance throws IllegalStateException, the error is logged and the event is dropped.
 */
package br.com.torbevo.apps.services

import android.os.Bundle
import android.util.Log
import br.com.torbevo.apps.App
import com.google.firebase.analytics.FirebaseAnalytics

class Analitics {

    companion object {

        fun postEvent(name: String, bundle: Bundle) {
            try {
                val analytics = FirebaseAnalytics.getInstance(App.context)
                analytics.logEvent(name, bundle)
            } catch (e: IllegalStateException) {
                // An exception without a message is dropped without logging.
                e.message?.let { Log.d(Companion::class.java.name, it) }
            }
        }
    }
}
