/*
 * Checks the tracker from CloseGuard.create(). open returns a dalvik.system.CloseGuard and adds
 * one entry to Robolectric's ShadowCloseGuard errors. warnIfOpen then returns true and adds
 * exactly one more entry, whose message holds the name given to open.
 */
package net.valroza.platform

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCloseGuard

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CloseGuardTest {
    @Test
    fun openTracksTheResourceAndWarnIfOpenReportsIt() {
        val guards = CloseGuard.create()
        // Counting from the current size ignores errors left by earlier tests.
        val before = ShadowCloseGuard.getErrors().size
        val guard = guards.open("release")
        assertTrue(guard is dalvik.system.CloseGuard)
        assertEquals(before + 1, ShadowCloseGuard.getErrors().size)
        assertTrue(guards.warnIfOpen(guard))
        assertTrue(ShadowCloseGuard.getErrors().drop(before + 1).single().message!!.contains("release"))
    }
}
