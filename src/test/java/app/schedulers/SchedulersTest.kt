/*
 * Checks that Schedulers.io() and computation() are resolved through the RxJava plugin hooks. It
 * also checks that timed work runs on the cached-thread and computation pools, told apart by
 * thread-name prefix.
 */
package app.schedulers

import io.reactivex.Single
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.TimeUnit.MILLISECONDS

class SchedulersTest {
    @Test
    fun ioAndComputationRunScheduledWorkOnTheirThreadsThroughThePluginHooks() {
        val hooked = mutableListOf<String>()
        RxJavaPlugins.setIoSchedulerHandler { hooked += "io"; it }
        RxJavaPlugins.setComputationSchedulerHandler { hooked += "computation"; it }
        for ((s, thread) in listOf(Schedulers.io() to "RxCachedThreadScheduler", Schedulers.computation() to "RxComputationThreadPool"))
            assertTrue(Single.timer(10, MILLISECONDS, s).map { Thread.currentThread().name }.blockingGet().startsWith(thread))
        // Each hook ran once, in the order the schedulers were looked up.
        assertEquals(listOf("io", "computation"), hooked)
        // Resets the handlers so they do not leak into later tests.
        RxJavaPlugins.reset()
    }
}
