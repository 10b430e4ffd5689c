/*
 * Shows a player in a full-screen web view, launched either from a bare URL or from
 * PlayerMediaData. When the media data is given, the activity sends a CLOSE player event through
 * FlutterBridge as it is destroyed; a URL-only launch sends nothing.
 */
package br.com.torbevo.apps.ui.player

import android.content.Context
import android.content.Intent
import android.os.Bundle

import br.com.torbevo.apps.model.PlayerMediaData
import br.com.torbevo.apps.ui.webView.WebViewActivity

import app.flutter.FlutterBridge

class PlayerWebViewActivity : WebViewActivity() {
    private var data: PlayerMediaData? = null

    companion object {
        private const val PLAYER_DATA = "PLAYER_DATA"

        /**
         * Without FLAG_ACTIVITY_NEW_TASK, this overload needs an Activity context; the data
         * overload adds the flag so it can start from any context.
         */
        fun startFullScreen(context: Context, url: String) {
            context.startActivity(
                Intent(context, PlayerWebViewActivity::class.java)
                    .putExtra(WebViewActivity.URI, url)
                    .putExtra(WebViewActivity.FULLSCREEN, true)
            )
        }

        fun startFullScreen(context: Context, data: PlayerMediaData) {
            context.startActivity(
                Intent(context, PlayerWebViewActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(WebViewActivity.URI, data.url)
                    .putExtra(PLAYER_DATA, data)
                    .putExtra(WebViewActivity.FULLSCREEN, true)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Stays null for URL-only launches, which turns off the CLOSE event in onDestroy.
        data = intent.getParcelableExtra(PLAYER_DATA)
    }

    override fun onDestroy() {
        super.onDestroy()

        data?.also {
            FlutterBridge.sendPlayerEvent(PlayerEvent.CLOSE, it)
        }
    }
}
