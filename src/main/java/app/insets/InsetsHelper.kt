package app.insets

import android.view.View

/** Window-inset helpers for screens that draw behind the system bars. */
object InsetsHelper {

    /** True when the view draws edge to edge: it does not fit itself to the system windows. */
    @JvmStatic
    fun isEdgeToEdge(view: View?): Boolean = view != null && !view.fitsSystemWindows
}
