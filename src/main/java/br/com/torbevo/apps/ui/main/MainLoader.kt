/*
 * Drives startup by playing a splash animation while app capabilities are fetched and the Flutter
 * engine is initialized, revealing the main UI only when both are done. finishedAnimation and
 * flutterEngineIsReady act as two gates: each completion path sets its own flag and then calls
 * showMainActivity, so whichever path finishes last removes the splash and invokes the callback
 * stored by appStart. appStart must therefore run first, since onLoadCompleted is lateinit. Launch
 * intents are turned into a JSON action for Flutter, taken from a push payload, from
 * action/target/id extras or from a dynamic link.
 */
package br.com.torbevo.apps.ui.main

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import app.flutter.FlutterBridge
import app.ui.show
import br.com.ibraph.uniaph.R
import br.com.torbevo.apps.model.sharedPreferences.AppCapabilitiesPreferences
import br.com.torbevo.apps.services.Api
import br.com.torbevo.apps.services.AppPushService
import com.android.volley.VolleyError
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import org.json.JSONObject

class MainLoader(private val mainActivity: MainActivity, private val attachFlutter: () -> Unit) {

    private var finishedAnimation = false

    internal var flutterEngineIsReady = false

    private lateinit var onLoadCompleted: () -> Unit

    /**
     * Fails with a dialog only when the response is null or empty and nothing is cached; otherwise
     * a non-null result replaces the stored capabilities. attachFlutter runs right after init is
     * started, before the ready callback.
     */
    private fun getCapabilities() {
        Api.getCapabilities { appCapabilities, error ->
            if (appCapabilities.isNullOrEmpty() && !AppCapabilitiesPreferences.hasCachedAppCapabilities()) {
                showFatalError(error)
            } else {
                if (appCapabilities != null) {
                    AppCapabilitiesPreferences.setAppCapabilities(appCapabilities)
                }
                FlutterBridge.init(mainActivity) {
                    flutterEngineIsReady = true
                    showMainActivity()
                }
                attachFlutter()
            }
        }
    }

    @Suppress("SameParameterValue")
    private fun prepareAndExecIntentAction(intent: Intent, dynamicLink: Uri?) {
        // Sources are tried in order: the notification payload, then an "action" extra, then the
        // link's "id" parameter. With action "open" and no target or id extras, t.toString() gives
        // the text "null", producing {"action": "open", "target": "null", "id": "null"}.
        val action = intent.getStringExtra(AppPushService.NTF_ACTION_PAYLOAD) ?: run {
            val a = intent.getStringExtra("action")
            val t = intent.getStringExtra("target")
            val id = intent.getStringExtra("id")
            if (a != null) "{\"action\": ${JSONObject.quote(a)}, \"target\": ${JSONObject.quote(t.toString())}, \"id\": ${JSONObject.quote(id.toString())}}" else null
        } ?: run {
            // A link carrying ?id=7 yields {"action": "open", "target": null, "id": "7"}, with
            // target as a JSON null.
            dynamicLink?.let { link ->
                link.getQueryParameter("id")?.let {
                    "{\"action\": \"open\", \"target\": null, \"id\": ${JSONObject.quote(it)}}"
                }
            }
        }

        if (action != null) {
            Log.d("App", "MainActivity: execIntentAction: $action")
            FlutterBridge.sendExecuteAction(action)
        }

        // "maximize" enlarges the player of the activity registered in FlutterBridge, unless that
        // player is already fullscreen.
        val playerAction = intent.getStringExtra(AppPushService.NTF_PLAYER)
        if (playerAction != null && playerAction == "maximize") {
            val pF = FlutterBridge.activity?.playerFragment
            if (pF != null && pF.isFullscreen) {
                // nada
            } else {
                pF?.configBigPlayer()
            }
        }
    }

    /**
     * A null error shows the fatal message and any other error the connection message; the retry
     * button repeats the whole capability fetch.
     */
    private fun showFatalError(error: VolleyError?) {
        AlertDialog.Builder(mainActivity)
            .setTitle(R.string.error_capabalitites_title)
            .setMessage(if(error == null) R.string.error_fatal else R.string.error_connection)
            .setPositiveButton(R.string.try_again) { _, _ -> getCapabilities() }
            .create().show()
    }

    /**
     * Does nothing until both gates are open, and it runs its body again on every call made once
     * they are.
     */
    internal fun showMainActivity() {
        if (finishedAnimation && flutterEngineIsReady) {
            mainActivity.binding.container.removeView(mainActivity.binding.splashView)
            onLoadCompleted.invoke()
        }
    }

    /**
     * Plays at double speed; the end is detected when the current frame equals maxFrame truncated
     * to an int, and the progress bar then covers the wait for the engine. Any exception marks the
     * animation finished so startup is not blocked.
     */
    private fun startAnimation() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mainActivity.binding.splashAnimation.setForceDarkAllowed(false)
            }

            val lottieAnimationView = mainActivity.binding.splashAnimation

            lottieAnimationView.playAnimation()
            lottieAnimationView.setSpeed(2f)
            lottieAnimationView.addAnimatorUpdateListener {
                if (lottieAnimationView.frame == lottieAnimationView.maxFrame.toInt()) {
                    finishedAnimation = true
                    mainActivity.binding.splashProgressBar.show()
                    showMainActivity()
                }
            }
        } catch (e: Exception) {
            finishedAnimation = true
            showMainActivity()
        }
    }

    fun appStart(onReady: () -> Unit) {
        onLoadCompleted = onReady
        // A ready bridge without a cached engine is reset so startup takes the full splash and
        // init path.
        if (FlutterBridge.isReady && !FlutterBridge.hasCachedEngine()) {
            FlutterBridge.reset()
        }
        FlutterBridge.activity = mainActivity
        // When the engine survives from an earlier activity, the splash and capability fetch are
        // skipped and both gates open at once.
        if (FlutterBridge.isReady) {
            finishedAnimation = true
            flutterEngineIsReady = true
            attachFlutter()
            showMainActivity()
        } else {
            startAnimation()
            getCapabilities()
        }
    }

    /**
     * The dynamic link resolves asynchronously; success (with or without a link) and failure both
     * process the intent, and the listeners are bound to the activity's lifecycle.
     */
    fun checkAndProcessLaunchIntentAction(intent: Intent) {
        FirebaseDynamicLinks.getInstance()
            .getDynamicLink(intent)
            .addOnSuccessListener(mainActivity) { pendingDynamicLinkData: PendingDynamicLinkData? ->
                prepareAndExecIntentAction(intent, pendingDynamicLinkData?.link)
            }
            .addOnFailureListener(mainActivity) {
                prepareAndExecIntentAction(intent, null)
            }
    }
}
