package app.page

import android.os.Bundle
import androidx.fragment.app.Fragment

abstract class PageFragment : Fragment() {
    private var previousPageTag : String? = null
    private var skipOnPop : Boolean = false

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
