// Stand-in for a renamed list-view type (not served under this name); the caller hands it in.
package recycler

import android.view.View

interface OrientationHelper {
    fun getDecoratedStart(view: View): Int

    fun getDecoratedEnd(view: View): Int

    fun getTotalSpace(): Int
}
