// Stand-in for a renamed resource manager (not served under this name): loads drawables through
// the context.
package resources

import android.content.Context
import android.graphics.drawable.Drawable

class ResourceManagerInternal private constructor() {
    fun getDrawable(context: Context, id: Int): Drawable? = context.getDrawable(id)

    companion object {
        private val instance = ResourceManagerInternal()

        @JvmStatic
        fun get() = instance
    }
}
