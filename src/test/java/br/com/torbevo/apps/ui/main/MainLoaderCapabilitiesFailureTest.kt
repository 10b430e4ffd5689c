/*
 * Covers a capabilities request that fails at start. First comes a refused connection, then an
 * answer holding an empty JSON object, each shown as an error dialog whose positive button tries
 * again. Once the served file holds real data, the engine starts and the splash goes after Dart's
 * ui-shown.
 */
package br.com.torbevo.apps.ui.main

import android.app.AlertDialog
import app.flutter.FlutterBridge
import br.com.ibraph.uniaph.R
import br.com.torbevo.apps.AppHost
import capabilities.CapabilitiesServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** Points Api at a loopback port where nothing listens; returns that port. */
fun apiDown(data: File) = CapabilitiesServer(data).start().run { stop(); System.setProperty("api.base.url", baseUrl); baseUrl.substringAfterLast(':').toInt() }

@RunWith(RobolectricTestRunner::class)
class MainLoaderCapabilitiesFailureTest {
    companion object {
        /**
         * An empty object is what the server serves at first, which the app answers with
         * error_fatal.
         */
        val data: File = File.createTempFile("caps", ".json").apply { writeText("{}") }
        var port = 0
        @BeforeClass @JvmStatic
        fun down() { port = apiDown(data) }
    }

    @Test
    fun failedRequestShowsTheErrorAndTryAgainGoesOnOnceTheApiAnswers() {
        val a = AppHost.launch().get()
        var last: AlertDialog? = null
        fun dialog(message: Int, then: () -> Unit) {
            // A dialog counts only if it differs from the one just clicked, since the latest
            // dialog can still be read after it is dismissed.
            AppHost.waitFor { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== last && it.isShowing } }
            last = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals(a.getString(R.string.error_capabalitites_title), shadowOf(last).title)
            assertEquals(a.getString(message), shadowOf(last).message)
            // No engine exists while an error dialog is up: the start waits on capabilities.
            assertNull(FlutterBridge.engine)
            then()
            last!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        // The refused connection gives error_connection; a server is started on that port before
        // the click, so the retry reaches it and gets the empty object.
        dialog(R.string.error_connection) { CapabilitiesServer(data, port).start() }
        // The default data file is copied into the served file before the click, so the next retry
        // succeeds.
        dialog(R.string.error_fatal) { data.writeText(File(CapabilitiesServer.DATA_FILE).readText()) }
        AppHost.waitFor { FlutterBridge.engine != null }
        AppHost.idleFor(2000)
        AppHost.dart.callFromDart("app/native", "event", mapOf("command" to "ui-shown"))
        AppHost.idleFor(100)
        assertNull(a.binding.splashView.parent)
    }
}
