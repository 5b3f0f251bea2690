/*
 * Supplies the calling thread's own ThreadLocalRandom as the RandomSource's Random.
 */
package app.random

import randomsource.RandomSource
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

/** ThreadLocalRandom-backed Random provider. */
class ThreadRandomProvider : RandomSource() {
    override fun random(): Random = ThreadLocalRandom.current()
}
