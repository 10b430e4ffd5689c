package app.random

import app.platform.PlatformProvider
import java.io.Serializable

abstract class RandomSource {

    abstract fun nextInt(): Int

    /** The default instance, delegating to the platform's random source. */
    companion object Default : RandomSource(), Serializable {
        /**
         * Resolved once, when the companion is first initialized; every later nextInt reuses it.
         */
        private val defaultRandom: RandomSource = PlatformProvider.current.defaultRandom()

        override fun nextInt(): Int = defaultRandom.nextInt()
    }
}
