/*
 * Serves its Random by fetching it from a RandomHolder on every access.
 */
package app.random

import java.util.Random

class ThreadLocalPlatformRandom : PlatformRandom() {

    private val threadLocal = RandomHolder()

    override val random: Random
        get() = threadLocal.get()
}
