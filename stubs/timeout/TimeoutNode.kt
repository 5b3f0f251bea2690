// Stand-in for a renamed timeout queue (not served under this name): nodes ordered by timeoutAt
// behind a head node; callers hold lock while they wait on condition.
package timeout

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

class TimeoutNode(var timeoutAt: Long = 0L) {
    var next: TimeoutNode? = null

    companion object {
        val lock = ReentrantLock()
        val condition = lock.newCondition()!!
        var head: TimeoutNode? = TimeoutNode()
        const val IDLE_TIMEOUT_MILLIS = 60_000L
        val IDLE_TIMEOUT_NANOS = TimeUnit.MILLISECONDS.toNanos(IDLE_TIMEOUT_MILLIS)
    }
}
