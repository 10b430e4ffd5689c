package br.com.torbevo.apps.util

import android.annotation.SuppressLint
import android.content.Context
import android.util.TypedValue
import android.webkit.CookieManager
import android.webkit.WebView

object WebViewSetup {

    fun dpToPx(dp: Float, context: Context): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()

    /**
     * Settings a web player page needs: JavaScript, DOM storage and media that starts without a tap.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun setup(webView: WebView) {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.mediaPlaybackRequiresUserGesture = false
    }

    /**
     * Called right after loadUrl: writes the cookies held in memory to storage.
     */
    fun afterLoadUrl() {
        CookieManager.getInstance().flush()
    }
}
