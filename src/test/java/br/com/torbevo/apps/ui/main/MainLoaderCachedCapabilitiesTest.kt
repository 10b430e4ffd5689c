/*
 * Starts the app with Api pointed at a port where nothing listens but with capabilities already
 * stored. The start still completes: no error dialog is shown, one on-host-frame-ready is sent and
 * the stored JSON is left unchanged.
 */
package br.com.torbevo.apps.ui.main

import app.flutter.FlutterBridge
import br.com.torbevo.apps.AppHost
import br.com.torbevo.apps.model.sharedPreferences.AppCapabilitiesPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainLoaderCachedCapabilitiesTest {
    companion object {
        @BeforeClass @JvmStatic
        fun down() { apiDown(File.createTempFile("caps", ".json")) }
    }

    @Test
    fun cachedCapabilitiesLetTheStartGoOnWithTheApiDown() {
        AppCapabilitiesPreferences.setAppCapabilities("{\"theme\":\"light\"}")
        AppHost.coldStart()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(1, AppHost.events("on-host-frame-ready").size)
        assertEquals("{\"theme\":\"light\"}", AppCapabilitiesPreferences.getAppCapabilities())
    }
}
