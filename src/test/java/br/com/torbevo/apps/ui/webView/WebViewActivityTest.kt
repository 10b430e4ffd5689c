/*
 * Drives WebViewActivity and PlayerWebViewActivity under Robolectric as the app reaches them. Each
 * launch cold-starts AppHost, plays Dart calling a command on the app/native channel, and builds
 * the activity that call started. Tests then feed WebViewClient callbacks straight through the
 * WebView shadow. They check the action bar title, which views are shown, reloads, outside intents
 * and the player events recorded under on-player.
 */
package br.com.torbevo.apps.ui.webView

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.view.View
import android.view.WindowManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import br.com.ibraph.uniaph.R
import br.com.torbevo.apps.AppHost
import br.com.torbevo.apps.ui.player.PlayerWebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    companion object {
        const val URI = "https://site.example/page"

        @BeforeClass @JvmStatic
        fun server() = AppHost.startServer()
    }

    @Before
    fun freshEngine() = AppHost.freshEngine()

    /**
     * The method and args become the Dart call. nextStartedActivity is the intent its handler
     * started, and setup() takes the activity through create, start and resume so its views can be
     * checked.
     */
    private fun <T : Activity> launch(type: Class<T>, method: String, vararg args: Pair<String, Any>): ActivityController<T> {
        AppHost.coldStart()
        AppHost.dart.callFromDart("app/native", method, mapOf(*args))
        return Robolectric.buildActivity(type, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup()
    }

    private fun open(vararg args: Pair<String, Any>) =
        launch(WebViewActivity::class.java, "app", "command" to "open-web-page", "uri" to URI, "title" to "Page", *args).get()

    /**
     * A minimal GET request for the client callbacks. main marks it as a main-frame load, which
     * the error test uses to tell a failed subresource from a failed page.
     */
    private fun request(url: String, main: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = main
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private val Activity.web get() = findViewById<WebView>(R.id.webview)!!
    private val Activity.error get() = findViewById<View>(R.id.areaError)!!
    private fun Activity.shown(id: Int) = findViewById<View>(id)!!.isShown

    @Test
    fun pageShowsLoadingUntilFinishedThenItsTitle() {
        val a = open()
        // URI loads at once, but the WebView stays hidden and the title reads the loading message
        // until onPageFinished. After that the "title" argument shows, and the progress bar and
        // background image are hidden.
        assertEquals(URI, shadowOf(a.web).lastLoadedUrl)
        assertEquals(a.getString(R.string.message_loading), a.supportActionBar!!.title)
        assertFalse(a.web.isShown)
        shadowOf(a.web).webViewClient.onPageFinished(a.web, URI)
        assertEquals("Page", a.supportActionBar!!.title)
        assertTrue(a.web.isShown)
        assertFalse(a.shown(R.id.progressBar) || a.shown(R.id.backgroundImg))
    }

    @Test
    fun failedLoadOrSslErrorShowsTheErrorAreaAndATapReloads() {
        val a = open()
        val client = shadowOf(a.web).webViewClient
        val failure = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // Traced in order, a subresource error (main false) leaves the error area hidden, and a
        // 404 on a main-frame request shows it. A main-frame error followed by onPageFinished
        // keeps it shown and the WebView hidden, so finishing does not clear a failure.
        client.onReceivedError(a.web, request("$URI/style.css", false), failure)
        assertFalse(a.error.isShown)
        client.onReceivedHttpError(a.web, request("$URI/"), WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null))
        assertTrue(a.error.isShown)
        client.onReceivedError(a.web, request(URI), failure)
        client.onPageFinished(a.web, URI)
        assertTrue(a.error.isShown)
        assertFalse(a.web.isShown)
        // A tap reloads exactly once and shows the progress bar; only the next onPageFinished
        // hides the error and shows the WebView.
        a.error.performClick()
        assertEquals(1, shadowOf(a.web).reloadInvocations)
        assertTrue(a.shown(R.id.progressBar))
        client.onPageFinished(a.web, URI)
        assertTrue(a.web.isShown)
        assertFalse(a.error.isShown)
        var cancelled = false
        // An untrusted certificate gets cancel() on its handler and shows the same error area.
        client.onReceivedSslError(a.web, object : SslErrorHandler() { override fun cancel() { cancelled = true } },
            SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, URI))
        assertTrue(cancelled && a.error.isShown)
    }

    @Test
    fun outsideLinksGoToAnotherAppWhenNewWindowsAreNotHandled() {
        // With handleNewWindow false, a link to another host returns true and goes out as an
        // ACTION_VIEW intent, while URI stays in the WebView. Opened without the flag, the same
        // outside link loads in the page.
        val a = open("handleNewWindow" to false)
        val client = shadowOf(a.web).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(a.web, request("https://other.example/")))
        val view = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://other.example/", view.action to view.dataString)
        client.shouldOverrideUrlLoading(a.web, request(URI))
        assertEquals(URI, shadowOf(a.web).lastLoadedUrl)
        val b = open()
        shadowOf(b.web).webViewClient.shouldOverrideUrlLoading(b.web, request("https://other.example/"))
        assertEquals("https://other.example/", shadowOf(b.web).lastLoadedUrl)
    }

    @Test
    fun fullScreenPlayerReportsCloseWhenItEnds() {
        val media = """{"contentId":"1","mediaType":"video","mediaId":"2","url":"https://p.example/","title":"T","video":true}"""
        val player = launch(PlayerWebViewActivity::class.java, "player", "command" to "open-fullscreen", "media" to media)
        val a = player.get()
        assertEquals("https://p.example/", shadowOf(a.web).lastLoadedUrl)
        assertFalse(a.shown(R.id.toolbar))
        assertTrue(a.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        // Nothing is sent on on-player while the player is open, and destroying it sends one
        // CLOSE. Destroying a player opened with open-web-player from the app channel adds none,
        // so the count stays 1.
        assertTrue(AppHost.events("on-player").isEmpty())
        player.pause().stop().destroy()
        assertEquals(listOf("CLOSE"), AppHost.events("on-player").map { it["event"] })
        launch(PlayerWebViewActivity::class.java, "app", "command" to "open-web-player", "url" to URI).pause().stop().destroy()
        assertEquals(1, AppHost.events("on-player").size)
    }
}
