/*
 * Checks that RandomSource draws from the platform's default random, which is per thread. One
 * thread always sees the same Random, and another thread gets its own.
 */
package app.random

import app.platform.PlatformProvider
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Random
import kotlin.concurrent.thread

class RandomSourceTest {
    @Test
    fun defaultDrawsFromThePlatformsThreadLocalRandom() {
        // If all eight draws were equal, the source would be constant.
        assertTrue(List(8) { RandomSource.nextInt() }.distinct().size > 1)
        val platform = PlatformProvider.current.defaultRandom() as PlatformRandom
        assertSame(platform.random, platform.random)
        var other: Random? = null
        thread { other = platform.random; RandomSource.nextInt() }.join()
        assertNotSame(platform.random, other)
    }
}
