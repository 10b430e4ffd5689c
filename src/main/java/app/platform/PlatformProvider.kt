package app.platform

import app.random.RandomSource
import app.random.ThreadLocalPlatformRandom

/** The implementations of the platform the app runs on; [current] is the one in use. */
class PlatformProvider {

    fun defaultRandom(): RandomSource = ThreadLocalPlatformRandom()

    companion object {
        val current = PlatformProvider()
    }
}
