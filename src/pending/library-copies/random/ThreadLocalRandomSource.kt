/*
 * Supplies random values from the calling thread's ThreadLocalRandom.
 */
package random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom

internal class ThreadLocalRandomSource : randombase.DelegatingRandom() {
  override val impl: Random
    get() = ThreadLocalRandom.current()
}
