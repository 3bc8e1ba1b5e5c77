package app.insets

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment

/** Window-inset helpers for screens that draw behind the system bars. */
object InsetsHelper {

    /** True when the view draws edge to edge: it does not fit itself to the system windows. */
    @JvmStatic
    fun isEdgeToEdge(view: View?): Boolean = view != null && !view.fitsSystemWindows

    /**
     * Pads a fragment's [root] for the system bars and the keyboard while the fragment is added:
     * the top goes to [header] when given (plus [extraTop]), the bottom to [footer] when given.
     * [overlay] gets the same top and bottom so it covers only the content. With [consume] the
     * insets stop here.
     */
    @JvmStatic
    fun applyInsets(fragment: Fragment, overlay: View?, root: View?, header: View?, extraTop: Int,
                    consume: Boolean, footer: View?) {
        val target = root ?: return
        ViewCompat.setOnApplyWindowInsetsListener(target) { v, insets ->
            if (!fragment.isAdded) {
                return@setOnApplyWindowInsetsListener insets
            }
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
            val top = header ?: v
            top.setPadding(top.paddingLeft, bars.top + extraTop, top.paddingRight, top.paddingBottom)
            val bottom = footer ?: v
            bottom.setPadding(bottom.paddingLeft, bottom.paddingTop, bottom.paddingRight, bars.bottom)
            v.setPadding(bars.left, v.paddingTop, bars.right, v.paddingBottom)
            overlay?.setPadding(overlay.paddingLeft, bars.top + extraTop, overlay.paddingRight, bars.bottom)
            if (consume) WindowInsetsCompat.CONSUMED else insets
        }
        ViewCompat.requestApplyInsets(target)
    }

    /** Sets the view's padding; a null view is skipped. */
    @JvmStatic
    fun setPadding(view: View?, left: Int, top: Int, right: Int, bottom: Int) {
        view?.setPadding(left, top, right, bottom)
    }
}
