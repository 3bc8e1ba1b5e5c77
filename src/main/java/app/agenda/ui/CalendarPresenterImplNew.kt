package app.agenda.ui

import feed.FeedContract
import app.interactor.BinderInteractor3
import app.interactor.CoreInteractor
import app.interactor.ResultCallback
import app.model2.UserBinder
import app.attachment.AccountEvent
import app.util.DateFormatter
import com.belrazo.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.Date

internal class CalendarPresenterImplNew : AbstractCalendarPresenter(), BinderInteractor3.BinderListListener {

    /**
     * An error resumes with null, which loadData treats the same as an empty result.
     */
    private suspend fun loadWorkspacesSuspend(): Collection<UserBinder>? {
        return suspendCancellableCoroutine { c ->
            binder?.fetchWorkspaces(
                mReqStartTime,
                mReqEndTime,
                true,
                object : ResultCallback<Collection<UserBinder>> {
                    override fun onCompleted(response: Collection<UserBinder>?) {
                        c.resume(response, null)
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        c.resume(null, null)
                    }

                })
        }
    }

    override fun onViewCreate(view: MeetingListView?) {
        super.onViewCreate(view)
        binder.setDelegate(null)
        loadFirstPage()
    }

    override fun initialize(data: Void?) {
        super.initialize(data)
        binder.setBinderListListener(this)
    }

    override fun loadData(autoRefresh: Boolean) {
        MainScope().launch {
            launch(Dispatchers.Main) {
                val workspaces = mutableListOf<UserBinder>()
                val collection = loadWorkspacesSuspend()
                collection?.let {
                    workspaces.addAll(it)
                }
                // With no workspaces, a later page is tried only while the requested end time is
                // still in the future; otherwise an empty result is shown.
                if (workspaces.isNotEmpty()) {
                    showWorkspaces(workspaces, autoRefresh)
                } else {
                    if (mReqEndTime > CoreInteractor.getInstance().getTimeProvider().getTime()) {
                        loadNextPage(autoRefresh)
                    } else {
                        showWorkspaces(null, autoRefresh)
                    }
                }

                // The progress indicator is hidden only if the view is still attached.
                val view = this@CalendarPresenterImplNew.view ?: return@launch
                view.hideProgress()
            }
        }
    }

    override fun onScheduleWorkspacesUpdated(workspaces: List<UserBinder>) {
        Log.d(TAG, "onScheduleWorkspacesUpdated")
        view?.updateWorkspaces(workspaces)
    }

    override fun loadFirstPage() {
        mCurrentDate = Date()
        // The window starts at the start of today shifted by 30 days and ends at the last sync
        // time.
        mReqStartTime = shiftDays(getStartOfToday(), 30)
        mReqEndTime = getLastSyncTime()
        Log.d(
            TAG, "loadFirstPage mReqStartTime = {}, mReqEndTime = {}",
            DateFormatter.format(mReqStartTime), DateFormatter.format(mReqEndTime)
        )
        loadData(true)
    }

    override fun onScheduleWorkspacesCreated(workspaces: List<UserBinder>) {
        Log.d(TAG, "onScheduleWorkspacesCreated")
        // New workspaces are flagged as created before the view receives them.
        for (u in workspaces) {
            u.setCreated(true)
        }
        view?.addWorkspaces(workspaces)
    }

    override fun onScheduleWorkspacesDeleted(workspaces: List<UserBinder>) {
        Log.d(TAG, "onScheduleWorkspacesDeleted")
        view?.removeWorkspaces(workspaces)
        // Besides updating this view, the deletion is posted on the account event bus for other
        // listeners.
        AccountEvent.getInstance().post(FeedContract(workspaces, 239))
    }
}
