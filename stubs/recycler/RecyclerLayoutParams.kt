// Stand-in for a renamed list-view type (not served under this name).
package recycler

import android.view.ViewGroup

class RecyclerLayoutParams(width: Int, height: Int) : ViewGroup.LayoutParams(width, height)
