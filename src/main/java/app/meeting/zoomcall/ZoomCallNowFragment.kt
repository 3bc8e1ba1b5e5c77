/*
 * Starts an instant meeting from the call-now screen, then opens the returned meeting URL and
 * finishes the activity. performStartMeet builds a MeetInfo from the typed topic and passes it,
 * with the delegate's token, to the shared view model. onViewCreated must run first because it
 * creates the view model and delegate. It also observes the view model's response: progress shows
 * while requesting, and on completion the response code is checked. A successful response may send
 * an invitation to an existing conversation binder before the URL is launched.
 */
package app.meeting.zoomcall

import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.binder2.ConversationManager
import app.binder2.MepCoreManager
import app.contact.MeetInfo
import app.interactor.ResultCallback
import app.model2.User as Actor
import app.model2.UserBinder
import app.res.R
import app.util.MeetUtil
import com.belrazo.binder.ui.util.DialogUtils
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.util.Log
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.Calendar
import resource.Resource

class ZoomCallNowFragment : app.agenda.ui.CallNowFragment() {

    private lateinit var viewModel: ZoomCallViewModel
    private lateinit var viewDelegate: ZoomCallViewDelegate
    private lateinit var menuItem: MenuItem

    override fun isSessionUsersLimitationEnabled() = false

    override fun performStartMeet() {
        val meetInfo = MeetInfo()
        val subject: String? = searchInput.getText().toString()
        // A null or empty input falls back to defaultTopic.
        val subject1 = if (TextUtils.isEmpty(subject)) defaultTopic else subject
        UiUtils.hideKeyboardFromView(activity, searchInput)

        meetInfo.setTopic(subject1)
        // The meeting spans one hour from now. A start at 23:30 gets an end at 00:30 the next day,
        // because Calendar.add carries into the date.
        val c = Calendar.getInstance()
        meetInfo.setStartTime(c.time)
        c.add(Calendar.HOUR_OF_DAY, 1) // Add 1 hr
        meetInfo.setEndTime(c.time)
        meetInfo.setRecordType(1)
        Log.d("ZMCallNow", "performStartMeet: record type=${meetInfo.getRecordType()}")
        viewModel.startMeet(meetInfo, viewDelegate.token)
    }

    override fun isTopicHidden(): Boolean {
        return false
    }

    override fun shouldShowTopic(): Boolean {
        return true
    }

    override fun canShowJoinSwitch(): Boolean {
        return false
    }

    override fun refreshInviteCount() {
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view model is scoped to the activity, so other fragments of that activity share the
        // same instance.
        viewModel = ViewModelProvider(requireActivity()).get(ZoomCallViewModel::class.java)

        menuItem = toolbar.menu.findItem(R.id.menu_item_btn)
        // The delegate takes the view model, so it is built only after the view model exists.
        viewDelegate = ZoomCallViewDelegate(this, viewModel, clientToken, true)
        viewModel.response.observe(viewLifecycleOwner) { res ->
            when (res.status) {
                Resource.ResourceStatus.REQUESTING -> super.showProgress()
                // The coroutine is needed because findExistingBinder suspends, and lifecycleScope
                // cancels it when the fragment's lifecycle ends.
                Resource.ResourceStatus.COMPLETED -> lifecycleScope.launch {
                    super.hideProgress()
                    // When a completed response carries no data, the progress is hidden and
                    // nothing else happens.
                    val r = res.data ?: return@launch
                    if (r.code != "RESPONSE_OK") {
                        DialogUtils.showErrorDialog(requireContext())
                        return@launch
                    }

                    var existingBinder: app.model2.UserBinder? = null
                    // initialUserBinder wins. A conversation lookup is made only when exactly one
                    // invitee is selected.
                    val invitees = memberSelector.items
                    if (initialUserBinder != null) {
                        existingBinder = initialUserBinder
                    } else if (presenter.isSingleUserSelection(invitees)) {
                        existingBinder = findExistingBinder(invitees[0].user)
                    }
                    Log.d("ZMCallNow", "onViewCreated: existingBinder={}", existingBinder)
                    // The invitation is sent only when the binder has a non-empty boardId. A
                    // missing detail sends an empty userId.
                    if (existingBinder != null && (existingBinder.boardId?.length ?: 0) > 0) {
                        MeetUtil.sendZoomInvitationToWorkspace(
                            requireContext(),
                            existingBinder.boardId,
                            r.detail?.userId ?: "",
                            null
                        )
                    }

                    UiUtils.launchZoomUrl(requireContext(), r.detail?.url ?: "", false)
                    requireActivity().finish()
                }

                else -> {
                    super.hideProgress()
                    DialogUtils.showErrorDialog(requireContext())
                }
            }
        }

        viewDelegate.bind(view, menuItem)
    }

    /**
     * Wraps the callback query in a suspend call. An error resumes with null rather than throwing,
     * so the caller treats a failed lookup the same as finding no binder.
     */
    private suspend fun findExistingBinder(peer: Actor): UserBinder? =
        suspendCancellableCoroutine<UserBinder?> { continuation ->
            MepCoreManager.getInstance().messageManager.queryMyRelationConversation(
                peer.userId, ConversationManager.getConversationType(peer),
                object : ResultCallback<UserBinder> {
                    override fun onError2(errorCode: Int, message: String?) {
                        continuation.resume(null, null)
                    }

                    override fun onSuccess(response: UserBinder?) {
                        continuation.resume(response, null)
                    }

                }
            )
        }

    companion object {

    }
}
