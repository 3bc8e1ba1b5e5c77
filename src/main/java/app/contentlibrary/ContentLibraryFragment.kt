/*
 * Hosts the content library list screen: it reads a wrapped binder object and display options from
 * its arguments, starts a ContentLibraryPresenterImpl on that binder, and routes item clicks to
 * showTodo, showTransaction and showFile. When a binder is chosen, it returns the same wrapped
 * type under the same "BinderObjectVO" key as an activity result and finishes the host activity.
 * Keyword search filters the search results it already holds instead of sending a new query.
 */
package app.contentlibrary

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.model2.Board
import app.model2.FileItem
import app.model2.Todo
import app.model2.Transaction
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.util.Log
import parcel.ParcelUtils

class ContentLibraryFragment : ContentLibraryListFragment() {
    private var title: String? = null

    override fun onTodoItemClick(binderTodo: Todo) {
        Log.d("ContentLibraryList", "onTodoItemClick: ")
        showTodo(binderTodo)
    }

    override fun onTransactionItemClick(binderTransaction: Transaction) {
        Log.d("ContentLibraryList", "onTransactionItemClick: ")
        showTransaction(binderTransaction)
    }

    /**
     * Without arguments binderObjectVO is null, and the presenter is initialized with null.
     */
    override fun initPresenter() {
        val binderObjectVO: BinderObjectVO? = arguments?.let { bundle ->
            ParcelUtils.unwrap<BinderObjectVO>(getBinderObjectParcelable(bundle))
        }

        presenter = ContentLibraryPresenterImpl().apply {
            initialize(binderObjectVO?.toBinderObject())
        }
    }

    /**
     * Copies the chosen board into a new BinderObjectVO and wraps it, so the caller can read it
     * back under the key that initPresenter reads.
     */
    override fun onBinderObjectSelected(binderObject: Board) {
        val bundle = Bundle()
        val binderObjectVO = BinderObjectVO().apply {
            copyFrom(binderObject)
        }
        bundle.putParcelable("BinderObjectVO", ParcelUtils.wrap(binderObjectVO))

        val intent = Intent()
        intent.putExtras(bundle)
        getHostActivity()?.setResult(Activity.RESULT_OK, intent)
        getHostActivity()?.finish()
    }

    override fun openBinderFile(binderFile: FileItem) {
        showFile(binderFile = binderFile)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            ParcelUtils.unwrap<BinderObjectVO>(getBinderObjectParcelable(it))
            // Both options fall back to hideSearch false and an empty title, so title is non-null
            // whenever arguments exist.
            hideSearch = it.getBoolean("key_is_search", false)
            title = it.getString("title", "")
        }
        showGroupTemplate = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mRecyclerView.addOnScrollListener(ScrollListener())
    }

    /**
     * An empty keyword clears the list and hides the list, the empty view and the new-action
     * button; any other keyword rebuilds the list from searchResults.
     */
    override fun searchKeyword(keyword: String) {
        this.keyword = keyword

        if (this.keyword.isEmpty()) {
            mAdapter.getItems().clear()
            mAdapter.notifyDataSetChanged()
            mRecyclerView.setVisibility(View.GONE)
            mEmptyView.setVisibility(View.GONE)
            mNewActionBtn.setVisibility(View.GONE)
        } else {
            mAdapter.getItems().clear()
            // Matching is done locally with matchesKeyword, and the list is re-sorted and
            // refreshed even when nothing matches.
            val result = searchResults.filter {
                matchesKeyword(it)
            }

            if (result.isNotEmpty()) {
                mAdapter.getItems().addAll(result)
            }
            mAdapter.sortItems()
            mAdapter.notifyDataSetChanged()
        }
    }

    override fun setupNavigationIcon() {
        // title stays null only when the fragment has no arguments; an empty title is still
        // applied.
        if (title != null) {
            toolbar.setTitle(title)
        }
    }

    // Reads the wrapped binder object from the arguments, using the typed API on Android 13+.
    private fun getBinderObjectParcelable(bundle: Bundle): Parcelable? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            bundle.getParcelable("BinderObjectVO", Parcelable::class.java)
        } else {
            @Suppress("DEPRECATION")
            bundle.getParcelable<Parcelable>("BinderObjectVO")
        }

    class ScrollListener : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
        }
    }

    companion object
}
