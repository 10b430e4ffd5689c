package app.random

import java.util.Random

/** A RandomSource that draws from the platform's [random]. */
abstract class PlatformRandom : RandomSource() {

    abstract val random: Random

    override fun nextInt(): Int = random.nextInt()
}
