// Stand-in for renamed library functions (not served under this name): duration helpers.
package n4

import kotlin.time.DurationUnit
import kotlin.time.toTimeUnit

object b_2 {
    private const val MAX_MILLIS = 4611686018427387903L

    /** A millisecond raw duration value, clamped to +-(2^62 - 1). */
    @JvmStatic
    fun h(millis: Long): Long = millis.coerceIn(-MAX_MILLIS, MAX_MILLIS)

    /** Converts value from one unit to another, saturating as TimeUnit does. */
    @JvmStatic
    fun i(value: Long, from: DurationUnit, to: DurationUnit): Long =
        to.toTimeUnit().convert(value, from.toTimeUnit())
}
