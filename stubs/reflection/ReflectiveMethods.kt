// Stand-in for a renamed reflection helper (not served under this name).
package reflection

import java.lang.reflect.Method

object ReflectiveMethods {
    val addSuppressed: Method? =
        runCatching { Throwable::class.java.getMethod("addSuppressed", Throwable::class.java) }.getOrNull()
}
