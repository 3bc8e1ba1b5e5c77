/*
 * Shows a waiting room that asks for the current user's waiting status over and over until the
 * user is admitted, blocked or removed, and lets the user leave. Meeting and join data are read
 * from the arguments in onCreate and shared by the polling, joining and leaving code. onStart
 * sends a roster request at once. The view model's waitingUsersResult observer then either hands
 * the roster to handleRoster or posts the next request on mainHandler 2000 ms later. onStop clears
 * the handler, so polling runs only while the fragment is started. Leaving goes through
 * leaveWaitingRoom, and its result finishes the host activity.
 */
package com.belrazo.mepsdk.waiting

import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.page.BaseFragment
import com.belrazo.binder.ui.util.DialogUtils
import com.belrazo.util.Log
import app.media2.BinderLauncher
import app.media2.ViewModelFactory
import resource.Resource
import meeting.join.JoinMeetingData
import meeting.join.JoinMeetingViewModel
import app.model2.SessionParticipant
import app.model2.UserBinder
import app.res.R
import app.workflow.WaitingUserStatus
import app.util.MeetUtil

/**
 * Waiting room screen: polls the user's waiting status until the user is approved or blocked.
 */
class WaitingRoomFragment : BaseFragment() {
    /**
     * Read from the "meet" argument. It is null when there are no arguments or the parcel is of
     * another type, and then polling and leaving are skipped.
     */
    private var meetingData: UserBinder? = null
    /**
     * Read from "join_meeting_data". It supplies the session code for polling and the display name
     * and email for joining.
     */
    private var joinMeetingData: JoinMeetingData? = null

    /**
     * Created on first use and scoped to this fragment, so every observer and request below works
     * on the same LiveData.
     */
    private val viewModel: JoinMeetingViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory.getInstance())
            .get(JoinMeetingViewModel::class.java)
    }

    /**
     * Set when the roster reports the user as blocked, so that onDestroyView sends no leave
     * request for that user.
     */
    private var isBlocked = false

    companion object {
        /**
         * Copies args into a new Bundle. With null args the bundle is empty, so onCreate leaves
         * both data fields null.
         */
        fun newInstance(args: Bundle?): Fragment {
            return WaitingRoomFragment().apply {
                val bundle = Bundle()
                args?.let { bundle.putAll(it) }
                arguments = bundle
            }
        }
    }

    /**
     * Bound to the main looper, so posted refreshCode runs on the UI thread. It holds only
     * refreshCode posts, which onStop clears.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // Requests the waiting room roster; re-posted every 2 seconds until a final status arrives.
    private val refreshCode = Runnable {
        val data = meetingData
        val join = joinMeetingData
        // If either field is null, no request is sent and no result comes back, so polling never
        // starts.
        if (data != null && join != null) {
            viewModel.fetchLatestWaitingRoomUsers(
                join.sessionCode,
                data.binderId,
                data.boardBinder.objectId
            )
        }
    }

    /**
     * Public way into the same confirmation dialog that the leave button opens.
     */
    fun confirmLeave() {
        showLeaveConfirmation(requireContext())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = arguments
        if (extras != null) {
            // API 33 and later use the typed getParcelable. Older versions use the deprecated form
            // with a safe cast, which yields null for a wrong type.
            meetingData = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                extras.getParcelable("meet", UserBinder::class.java)
            } else {
                @Suppress("DEPRECATION")
                extras.getParcelable("meet") as? UserBinder
            }
            joinMeetingData = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                extras.getParcelable("join_meeting_data", JoinMeetingData::class.java)
            } else {
                @Suppress("DEPRECATION")
                extras.getParcelable("join_meeting_data") as? JoinMeetingData
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragmentWaitingRoom, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // The value is null when no leave was requested, and FAILED when a leave did not succeed.
        // Only then, and only if the user is not blocked, is a leave sent. After a COMPLETED
        // leave, no second request is made.
        val res = viewModel.leaveResult.value
        if (res == null || res.status == Resource.ResourceStatus.FAILED) {
            if (!isBlocked) {
                meetingData?.let {
                    viewModel.leaveWaitingRoom(it.boardBinder.objectId)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs directly rather than being posted, so a fresh request goes out on each start,
        // including after the app returns from the background.
        refreshCode.run()
    }

    override fun onStop() {
        super.onStop()
        // A null token removes every pending callback, so no roster request fires while the
        // fragment is stopped.
        mainHandler.removeCallbacksAndMessages(null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Toolbar>(R.id.toolbar)!!.apply {
            setNavigationOnClickListener { onNavigationClick(it) }
        }

        view.findViewById<TextView>(R.id.tvDisplayName)!!.apply {
            text = meetingData?.displayName
        }

        view.findViewById<Button>(R.id.btnLeave)!!.apply {
            setOnClickListener { onLeaveClick(it) }
        }

        observeViewModel()
    }

    private fun observeViewModel() {
        // Both COMPLETED and FAILED finish the host activity, so a failed leave still closes the
        // screen.
        viewModel.leaveResult.observe(viewLifecycleOwner) { res ->
            when (res.status) {
                Resource.ResourceStatus.REQUESTING -> { showProgress() }
                Resource.ResourceStatus.COMPLETED -> { hideProgress()
                    getHostActivity()?.finish()
                }
                Resource.ResourceStatus.FAILED -> { hideProgress()
                    getHostActivity()?.finish()
                }
                else -> { hideProgress() }
            }
        }

        // Statuses other than COMPLETED and FAILED schedule nothing. Code 106 shows the join error
        // dialog and 404 shows the removed dialog. Both end polling, because neither reposts.
        viewModel.waitingUsersResult.observe(viewLifecycleOwner) { res ->
            if (res.status == Resource.ResourceStatus.COMPLETED) {
                handleRoster(res.data)
            } else if (res.status == Resource.ResourceStatus.FAILED) {
                if (res.errorCode == 106) {
                    showErrorDialog(requireContext(), res.errorCode)
                } else if (res.errorCode == 404) {
                    showRemovedDialog(requireContext())
                } else {
                    // Removing the callback before posting keeps at most one refreshCode pending,
                    // even if results arrive twice.
                    mainHandler.removeCallbacks(refreshCode)
                    mainHandler.postDelayed(refreshCode, 2000)
                }
            }
        }

        viewModel.joinResult.observe(viewLifecycleOwner) { res ->
            when (res.status) {
                Resource.ResourceStatus.REQUESTING -> { showProgress() }
                Resource.ResourceStatus.COMPLETED -> {
                    hideProgress()
                    requireActivity().finish()
                }
                Resource.ResourceStatus.FAILED -> { hideProgress()
                    showErrorDialog(requireContext(), res.errorCode)
                }
                else -> { hideProgress() }
            }
        }
    }

    private fun handleRoster(rosterList: List<SessionParticipant>?) {
        // With no participant found, wait is null and the else branch keeps polling.
        val currentUser = MeetUtil.findFirstSelected(rosterList)
        when (val wait = currentUser?.waitingUserStatus) {
            WaitingUserStatus.approved -> {
                Log.i(
                    "WaitingRoomFragment",
                    "Wait status = $wait"
                )
                val join = joinMeetingData
                if (join != null) {
                    val displayName = join.displayName
                    val email = join.email
                    // A false return falls back to joinMeeting, whose outcome reaches the
                    // joinResult observer. A true return finishes the host activity. If
                    // joinMeetingData is null, nothing happens and polling stops.
                    if (!BinderLauncher.launchBinderWithArgs(
                            meetingData,
                            context,
                            displayName,
                            email,
                            null,
                            join.sessionCode
                        )
                    ) {
                        viewModel.joinMeeting(join.sessionCode, displayName, email, null)
                    } else {
                        getHostActivity()?.finish()
                    }
                }
            }
            WaitingUserStatus.blocked -> {
                Log.i(
                    "WaitingRoomFragment",
                    "Wait status = $wait"
                )
                // Set before the dialog is shown, so onDestroyView skips the leave request however
                // the screen closes.
                isBlocked = true
                showFinishDialog(requireContext())
            }
            else -> {
                // Any status other than approved or blocked, null included, schedules another
                // request 2000 ms later.
                mainHandler.removeCallbacks(refreshCode)
                mainHandler.postDelayed(refreshCode, 2000)
            }
        }
    }

    private fun onNavigationClick(view: View) {
        getHostActivity()?.onBackPressed()
    }

    private fun onLeaveClick(view: View) {
        showLeaveConfirmation(requireContext())
    }

    private fun showFinishDialog(context: Context) {
        MeetUtil.showConfirmDialog(
            context,
            DialogInterface.OnClickListener { _, _ ->
                onFinishDialogOk()
            }
        )
    }

    private fun onFinishDialogOk() {
        requireActivity().finish()
    }

    private fun showErrorDialog(context: Context, errorCode: Int) {
        // Codes 106 and 4 get their own messages. Any other code, including one from a failed
        // join, gets the default text.
        val errorMessage = when (errorCode) {
            106 -> {
                context.getString(R.string.joinErrorForCode106)
            }
            4 -> {
                context.getString(R.string.joinErrorForCode4)
            }
            else -> {
                context.getString(R.string.joinErrorDefault)
            }
        }
        val dialog = MaterialAlertDialogBuilder(context)
        dialog.setMessage(errorMessage)
            .setPositiveButton(R.string.ok) { _, _ -> onErrorDialogOk() }
            .setCancelable(false)
        dialog.show()
    }

    private fun onErrorDialogOk() {
        requireActivity().finish()
    }

    private fun showLeaveConfirmation(context: Context) {
        val dialog = MaterialAlertDialogBuilder(context)
        // The leave label is coloured from the theme attribute leaveActionColor, with 0 used as
        // the default colour. Cancel only dismisses the dialog.
        dialog.setMessage(R.string.leaveWaitingRoomMessage)
            .setPositiveButton(
                DialogUtils.coloredText(
                    getString(R.string.leave),
                    MaterialColors.getColor(requireContext(), R.attr.leaveActionColor, 0)
                )
            ) { _, _ ->
                onLeaveConfirmed()
            }
            .setNegativeButton(R.string.cancel, null)
        dialog.show()
    }

    private fun showRemovedDialog(context: Context) {
        val dialog = MaterialAlertDialogBuilder(context)
        dialog.setTitle(R.string.removedTitle)
            .setMessage(R.string.removedMessage)
            .setPositiveButton(R.string.ok) { _, _ -> onRemovedOk() }
            .setCancelable(false)
        dialog.show()
    }

    private fun onRemovedOk() {
        requireActivity().finish()
    }

    /**
     * The result reaches the leaveResult observer, which finishes the activity. With no
     * meetingData the dialog simply closes.
     */
    private fun onLeaveConfirmed() {
        meetingData?.let {
            viewModel.leaveWaitingRoom(it.boardBinder.objectId)
        }
    }
}
