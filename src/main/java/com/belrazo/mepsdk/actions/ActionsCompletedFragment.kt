package com.belrazo.mepsdk.actions

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.action.ActionEntity
import app.action.ActionListPresenter
import app.action.ActionListPresenterImpl
import app.action.ActionsFilterFragment
import app.action.CompletedActionsView
import app.interactor.AppContext
import app.datepicker.TodoDetailsFragment
import app.interactor.MyProfileInteractorImpl
import app.interactor.ResultCallback
import app.model2.Board
import app.model2.FeedEntry
import app.model2.SignDocument
import app.model2.Todo
import app.model2.Transaction
import app.page.PresenterFragment
import app.res.R
import app.util.SortOrderStore
import app.action.AccountEvent

import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.vo.BinderTodoVO
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.binder.ui.widget.MenuButton as TopAppBarButton
import com.belrazo.util.Log

import parcel.ParcelUtils

/**
 * Actions completed fragment.
 */
open class ActionsCompletedFragment : PresenterFragment<ActionListPresenter>(), CompletedActionsView, ActionListAdapter.ActionListener {

    /**
     * Holds the rows last passed to showCompletedActions, including a trailing "load_more" entry
     * when more pages exist.
     */
    lateinit var mAdapter: ActionListAdapter
    lateinit var mEmptyView: View
    lateinit var mRecyclerView: RecyclerView
    private var binder: Board? = null
    private lateinit var mToolbar: Toolbar
    private  var filterMenuItem: MenuItem? = null
    /**
     * Null until a filter result arrives; an empty array and null both mean "no filter" in
     * onResume and showCompletedActions.
     */
    private var mFilters:  IntArray? = null
    private lateinit var mEmptyText: AppCompatTextView
    private lateinit var mLoadingView: View
    /**
     * Set to false after the first load in onResume, so later resumes do not reload unless a
     * subclass sets it back.
     */
    protected var shouldLoad = true

    /**
     * Walks the saved order for the current user and this board; a null at any step, or an unknown
     * key, falls back to CREATION_TIME. For example, "actions_due_date" gives DUE_DATE. If binder
     * is null, a null board id is passed to the lookup.
     */
    private fun getSortOrder() : AccountEvent {
        val actionSort: AccountEvent = when (SortOrderStore.getUserOrder(MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId())
                    ?.getBinderOrder(binder?.getBoardId())?.getActionsOrder()?.getOrderBy()) {
                "actions_alphabet" -> {
                    AccountEvent.ALPHABETICALLY
                }
                "actions_due_date" -> {
                    AccountEvent.DUE_DATE
                }
                else -> {
                    AccountEvent.CREATION_TIME
                }
            }
        return actionSort
    }

    private fun setupToolbar() {
        // The !! relies on setSupportActionBar having just installed mToolbar as the action bar.
        if (activity != null) {
            (activity as AppCompatActivity).setSupportActionBar(mToolbar)
            (activity as AppCompatActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
    }

    /**
     * Gives false when there are no arguments or the key is missing.
     */
    private fun isFromOverview() : Boolean {
        return if (arguments!= null) {
            requireArguments().getBoolean("arg_is_from_overview", false)
        } else {
            false
        }
    }

    private fun openFilters() {
        val bundle = Bundle()
        // The current selection, possibly null, is sent so the filter screen can show it
        // pre-checked.
        bundle.putIntArray("mSelectedItems", mFilters)
        // Request code 2021 must match the check in onActivityResult, or the result is ignored.
        UiUtils.startStackFromFragment(context, this, 2021,
            MXStackActivity::class.java,
            ActionsFilterFragment::class.java.name,
            bundle)
    }

    private fun updateFilterMenu(title: String, enable: Boolean) {
        // Does nothing before onCreateOptionsMenu has run; the cast expects the action view that
        // onCreateOptionsMenu installed.
        filterMenuItem?.let {
            it.actionView?.setEnabled(enable)
            (it.actionView as TopAppBarButton).setText(title)
        }
    }


    override fun onBottomClicked() {}

    fun showSignature(signatureFile: SignDocument) {
        Navigator.navigateToSignDetail(context, binder?.getId(), signatureFile)
    }

    fun showTodoDetails(todo: Todo) {
        val arg = Bundle()
        val todoVO = BinderTodoVO()
        todoVO.copyFrom(todo)
        arg.putParcelable("BinderTodoVO", ParcelUtils.wrap(todoVO))
        arg.putBoolean("extra_need_clear_focus_for_edittext", true)
        UiUtils.startStackActivity(activity, MXStackActivity::class.java, TodoDetailsFragment::class.java.name, arg, "TodoDetailsFragment")
    }

    fun showTransactionDetails(transaction: Transaction) {
       // The result arrives asynchronously, so onSuccess checks that the fragment still has an
       // activity before navigating.
       presenter?.loadTransactionActions(transaction, object : ResultCallback<FeedEntry> {
            override fun onSuccess(response: FeedEntry?) {
                if (activity == null) return
                if (response != null) {
                    Navigator.navigateToFlowKeyboard(context, response, false)
                }
            }

            override fun onError2(errorCode: Int, message: String) {
                Log.e(TAG, "fetchFlow: errorCode={}, message={}", errorCode, message)
            }
        })
    }

    override fun showCompletedActions(completedActions: MutableList<ActionEntity>, hasMore: Boolean) {
        hideProgress()
        // An empty list with active filters means nothing matched, so the filter button stays
        // enabled and can be changed. With no filters the board has no completed actions at all,
        // so the button is disabled.
        if (completedActions.isEmpty()) {
            mRecyclerView.visibility = View.GONE
            mEmptyView.visibility = View.VISIBLE
            if (mFilters != null && mFilters!!.size != 0) {
                mEmptyText.setText(R.string.No_matching_actions)
            } else {
                val title = AppContext.getResourceString(R.string.Filters)
                updateFilterMenu(title, false)
                mEmptyText.setText(R.string.No_completed_actions)
            }
        } else {
            if (hasMore) {
                // This adds a sentinel row to the caller's own list, so the adapter can render a
                // load-more item at the end.
                completedActions.add(ActionEntity(type = "load_more"))
            }
            mRecyclerView.visibility = View.VISIBLE
            mEmptyView.visibility = View.GONE
            // The adapter contents are replaced, not appended, so each call shows exactly the list
            // it was given.
            mAdapter.getActions().clear()
            mAdapter.getActions().addAll(completedActions)
            mAdapter.notifyDataSetChanged()
        }
    }

    override fun showProgress() {
        mLoadingView.visibility = View.VISIBLE
    }

    override fun hideProgress() {
        mLoadingView.visibility = View.GONE
    }

    public override fun onTurnChanged(isYourTurn: Boolean) {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // For example, a result of [1, 4] sets the title to the Filters_x string with count 2 and
        // filters by those ids. An empty array restores the plain title and reloads unfiltered
        // through resume.
        if (resultCode == Activity.RESULT_OK && requestCode == 2021) {
            mFilters = data?.getIntArrayExtra("result")!!
            if (mFilters!!.size != 0) {
                val title = AppContext.getFormattedString(R.string.Filters_x, mFilters!!.size)
                updateFilterMenu(title, true)
                presenter.filterActions(mFilters)
            } else {
                val title = AppContext.getResourceString(R.string.Filters)
                updateFilterMenu(title, true)
                presenter.resume()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
         // Opening from the overview leaves binder null. Otherwise a non-empty "binder_id" takes
         // precedence over a wrapped UserBinderVO.
         if (arguments != null && !isFromOverview()) {
             val id = requireArguments().getString("binder_id")
             if (!TextUtils.isEmpty(id)) {
                 binder = Board()
                 binder?.setBoardId(id)
             } else {

                 var userBinderVO: UserBinderVO?
                 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                     userBinderVO = ParcelUtils.unwrap(requireArguments().getParcelable("UserBinderVO",
                                                     Parcelable::class.java)) as UserBinderVO?
                 } else {
                     userBinderVO = ParcelUtils.unwrap(requireArguments().getParcelable<Parcelable>("UserBinderVO") as? Parcelable) as UserBinderVO?
                 }
                 // If neither argument yields a board, binder stays null and the presenter is
                 // initialized with null.
                 if (userBinderVO != null) {
                     val userBinder = userBinderVO.toUserBinder()
                     binder = Board()
                     binder?.setBoardId(userBinder.getBoardId())
                 }

             }

         }

        // The presenter is created here, before onViewCreated calls attachView on it.
        val actionListPresenter = ActionListPresenterImpl()
        presenter = actionListPresenter
        actionListPresenter.initialize(binder)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_actions_completed, menu)
        filterMenuItem = menu.findItem(R.id.menu_filter)
        filterMenuItem?.let {
            // The filter item is shown only when the screen was opened from the overview.
            it.isVisible = isFromOverview()
        }
        filterMenuItem?.let {
            // A custom button replaces the item's action view, so its clicks call openFilters
            // directly instead of going through onOptionsItemSelected.
            val menuButton = TopAppBarButton(requireContext(), true)
            val title = getString(R.string.Filters)
            menuButton.setText(title)
            menuButton.setOnClickListener {
                openFilters()
            }
            it.actionView = menuButton
        }
        val title = AppContext.getResourceString(R.string.Filters)
        // Each rebuild of the menu resets the title to plain "Filters" and enables the button.
        updateFilterMenu(title, true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_actions_completed, container, false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up navigation closes the whole hosting activity. The super call still runs, and its
            // result is returned.
            android.R.id.home -> activity?.finish()
            R.id.menu_filter -> openFilters()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        if (shouldLoad) {
            // The load is skipped while filters are active, so a resume does not replace the
            // filtered list with an unfiltered one. sortActions runs before resume so the first
            // load uses the saved order.
            if (mFilters == null || mFilters!!.isEmpty()) {
                presenter.sortActions(getSortOrder())
                presenter.resume()
                shouldLoad = false
            }
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mToolbar = view.findViewById<Toolbar>(R.id.toolbar)!!
        setupToolbar()
        mEmptyView = view.findViewById<View>(R.id.layout_empty)!!
        mEmptyText = view.findViewById<AppCompatTextView>(R.id.completed_empty_textview)!!
        mLoadingView = view.findViewById<View>(R.id.loading_progressbar)!!
        mRecyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)!!
        mRecyclerView.setLayoutManager(LinearLayoutManager(activity, RecyclerView.VERTICAL, false))
        mAdapter = ActionListAdapter(context)
        mAdapter.setListener(this)
        mRecyclerView.setAdapter(mAdapter)
        // When scrolling stops and the last row is fully visible, presenter.pause() is called. For
        // example, with itemCount 21, position 20 triggers it.
        mRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    return
                }
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager? ?: return
                val lastCompletelyVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition()
                val itemCount = recyclerView.layoutManager?.itemCount
                if (itemCount != null) {
                    if (lastCompletelyVisibleItemPosition + 1 == itemCount) {
                        presenter.pause()
                    }
                }
            }
        })
        // The view is attached only after the adapter and views exist, because the presenter may
        // call showCompletedActions or the progress methods.
        presenter.attachView(this)
    }

    override fun onActionSelected(actionEntity: ActionEntity) {
        val entity = actionEntity.entity
        if (entity is Todo) {
            showTodoDetails(entity)
        } else if (entity is Transaction) {
            showTransactionDetails(entity)
        } else if (entity is SignDocument) {
            showSignature(entity)
        }
    }

    companion object {
        private const val TAG = "ActionsCompletedFragment"
    }


}
