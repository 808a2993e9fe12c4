/*
 * Hands out the calling thread's ThreadLocalRandom, looked up on each access.
 */
package app.random

import random.RandomBase
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomSource : RandomBase() {
    override val random: Random get() = ThreadLocalRandom.current()
}
