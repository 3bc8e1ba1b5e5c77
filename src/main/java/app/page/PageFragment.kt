package app.page

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

abstract class PageFragment : Fragment() {
    private var previousPageTag : String? = null
    private var skipOnPop : Boolean = false
    private var rootLayout : FrameLayout? = null
    private var contentView : View? = null

    fun setPreviousPageTag(tag : String?) {
        previousPageTag = tag
    }

    fun setSkipOnPop(skip : Boolean) {
        skipOnPop = skip
    }

    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            // containsKey guards keep a value set through the setters when the saved state lacks
            // that key; a missing key would otherwise read as null or false.
            if (savedInstanceState.containsKey("previous_page_tag")) { previousPageTag = savedInstanceState.getString("previous_page_tag") }
            if (savedInstanceState.containsKey("skip_on_pop")) { skipOnPop = savedInstanceState.getBoolean("skip_on_pop") }
        }
    }

    /** The page's view is a frame that onCreateViewLazy fills through setContentLayout. */
    override fun onCreateView(inflater : LayoutInflater, container : ViewGroup?, savedInstanceState : Bundle?) : View? {
        val root = FrameLayout(inflater.context)
        rootLayout = root
        onCreateViewLazy(savedInstanceState)
        return root
    }

    override fun onResume() {
        super.onResume()
        onResumeLazy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        rootLayout = null
        contentView = null
    }

    protected open fun onCreateViewLazy(savedInstanceState : Bundle?) {
    }

    protected open fun onResumeLazy() {
    }

    protected open fun shouldLazyLoad() : Boolean = false

    /** Inflates the layout into the page's frame, in place of the content set before. */
    fun setContentLayout(layoutId : Int) {
        val root = rootLayout ?: return
        root.removeAllViews()
        contentView = LayoutInflater.from(root.context).inflate(layoutId, root, false)
        root.addView(contentView)
    }

    /** A view of the content set with setContentLayout, or null. */
    fun <T : View> findViewById(id : Int) : T? = contentView?.findViewById(id)

    /** The activity this page is attached to, or null. */
    open fun getHostActivity() : FragmentActivity? = activity

    override fun onSaveInstanceState(outState : Bundle) {
        super.onSaveInstanceState(outState)
        // A null tag is not written, so a later restore keeps the tag already set.
        previousPageTag?.let { outState.putString("previous_page_tag", it) }
        outState.putBoolean("skip_on_pop", skipOnPop)
    }

    /**
     * Subclasses override to supply a tag; by default there is none.
     */
    open fun getDefaultPageTag() : String? = null

    // When skipping on pop, the previous page tag wins over the default one.
    fun getResolvedPageTag() : String? = if (skipOnPop) previousPageTag else getDefaultPageTag()

    fun getPreviousPageTag() : String? = previousPageTag

    open fun handleResult(requestCode : Int, resultCode : Int, data : Bundle?) {
    }

    companion object {
    }
}
