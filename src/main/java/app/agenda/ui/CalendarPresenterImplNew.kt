/*
 * Presents calendar meetings for a time window. It fetches binders from meetController between
 * reqStartTime and reqEndTime and hands them to populateList. It also listens for binders being
 * added, updated or removed and pushes those straight to the view. clearSelection resets the
 * window and starts a load, and attachView calls it, so attaching a view triggers a fresh fetch.
 * The suspend wrapper turns the callback-based fetch into a return value that is null on error.
 */
package app.agenda.ui

import app.model.Payload
import app.interactor.BinderListInteractor
import app.interactor.ResultCallback
import app.model2.UserBinder
import app.media2.DateTimeUtils
import com.belrazo.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.greenrobot.eventbus.EventBus
import java.util.Date

internal class CalendarPresenterImplNew : AbstractCalendarPresenter(), BinderListInteractor.BinderListListener {

    /**
     * Suspends until fetchBinders answers; an error resumes with null, which loadMeetsFromServer
     * treats the same as an empty result.
     */
    private suspend fun loadWorkspacesSuspend(): Collection<UserBinder>? {
        return suspendCancellableCoroutine { c ->
            meetController?.fetchBinders(
                reqStartTime,
                reqEndTime,
                true,
                object : ResultCallback<Collection<UserBinder>> {
                    override fun onSuccess(response: Collection<UserBinder>?) {
                        c.resume(response, null)
                    }

                    override fun onError2(errorCode: Int, message: String?) {
                        c.resume(null, null)
                    }

                })
        }
    }

    override fun attachView(view: MeetingListView?) {
        super.attachView(view)
        meetController.setSyncListener(null)
        clearSelection()
    }

    override fun initialize(data: Void?) {
        super.initialize(data)
        meetController.setBinderListListener(this)
    }

    override fun loadMeetsFromServer(autoRefresh: Boolean) {
        MainScope().launch {
            launch(Dispatchers.Main) {
                val workspaces = mutableListOf<UserBinder>()
                val collection = loadWorkspacesSuspend()
                collection?.let {
                    workspaces.addAll(it)
                }
                // On an empty or failed fetch, the outcome depends on whether the window still
                // reaches into the future. With reqEndTime one hour ahead, only auto-refresh is
                // set and the list is left as it is. With reqEndTime already past,
                // populateList(null) is called.
                if (workspaces.isNotEmpty()) {
                    populateList(workspaces, autoRefresh)
                } else {
                    if (reqEndTime > System.currentTimeMillis()) {
                        setAutoRefresh(autoRefresh)
                    } else {
                        populateList(null, autoRefresh)
                    }
                }

                // Progress is hidden only if a view is still attached when the load finishes.
                val view = this@CalendarPresenterImplNew.view ?: return@launch
                view.hideProgress()
            }
        }
    }

    override fun onBindersUpdated(workspaces: List<UserBinder>) {
        Log.d(TAG, "onScheduleWorkspacesUpdated")
        view?.showAppendedMeetings(workspaces)
    }

    override fun clearSelection() {
        currentDate = Date()
        reqStartTime = shiftDays(getStartOfToday(), 30)
        reqEndTime = getLastSyncTime()
        Log.d(
            TAG, "loadFirstPage mReqStartTime = {}, mReqEndTime = {}",
            DateTimeUtils.formatDateTimeRelative(reqStartTime), DateTimeUtils.formatDateTimeRelative(reqEndTime)
        )
        loadMeetsFromServer(true)
    }

    override fun onBindersAdded(workspaces: List<UserBinder>) {
        Log.d(TAG, "onScheduleWorkspacesCreated")
        for (u in workspaces) {
            // Each added binder is flagged as created before the view sees it.
            u.setCreated(true)
        }
        view?.showMeetingList(workspaces)
    }

    override fun onBindersRemoved(workspaces: List<UserBinder>) {
        Log.d(TAG, "onScheduleWorkspacesDeleted")
        view?.showRemovedMeetings(workspaces)
        EventBus.getDefault().post(Payload(workspaces, 239))
    }
}
