/*
 * Collects the settings for a meeting request and stores each change on viewModel.inputData:
 * participants, host, duration, scheduling window, security type and the session switches. Edits
 * that can change availability call viewModel.queryMeetRequestTimeSlots(). The
 * viewModel.queryState observer then redraws the availability banner and enables or disables the
 * toolbar Next button, which opens ActionPreviewFragment with the same view model. The inner
 * ParticipantAdapter holds no list of its own and rebuilds
 * viewModel.inputData.buildParticipantList() on every call, so any change to inputData must be
 * followed by notifyDataSetChanged. The invite picker and the security screen hand their results
 * back through two activity-result launchers that are registered as properties, and viewModel has
 * to be assigned, as newInstance does, before the view or the menu is built.
 */
package app.meet

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binder2.MepCoreManager
import app.contact.ContactInfo
import app.interactor.AppContext
import app.interactor.MyProfileInteractorImpl
import app.media2.DisplayNames
import app.media2.ErrorDialogUtil
import app.media2.PhoneFormatter
import app.meet.flow.MeetSecurityFragment
import app.meet.flow.SingleChoiceAdapter
import app.model2.User
import app.page.BaseFragment
import app.res.R
import app.util.AppLifecycle
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.android.material.textfield.TextInputEditText
import com.belrazo.binder.ui.action.ActionPreviewFragment
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.vo.GoogleContact
import com.belrazo.binder.ui.vo.LocalContact
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.mepsdk.contact.TeamMemberListActivity
import com.belrazo.mepsdk.contact.TeamProfileDetailsActivity
import com.belrazo.mepsdk.invitation.InviteActivity
import com.belrazo.mepsdk.profile.ProfileDetailsActivity
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log
import kotlin.jvm.internal.Ref.ObjectRef

/**
 * The View.OnClickListener role serves only the security row; onClick ignores every other view id.
 */
open class SchedulerFragment : BaseFragment(), View.OnClickListener {
    /**
     * Assigned by newInstance before the fragment is shown. It is read from onViewCreated and
     * onCreateOptionsMenu onward and is handed to ActionPreviewFragment, so both screens share one
     * inputData.
     */
    lateinit var viewModel: MeetRequestViewModel
    private lateinit var adapter: ParticipantAdapter
    /**
     * Nullable because the options menu can be built after the first queryState callback;
     * updateDoneEnabled uses safe calls, so calls made before the menu exists do nothing.
     */
    private var doneItem: MenuItem? = null
    private lateinit var resultImage: ImageView
    private lateinit var resultText: TextView
    private lateinit var resultLayout: View
    private lateinit var progressIndicator: CircularProgressIndicator
    private lateinit var participantCountText: TextView
    private lateinit var durationText: TextView
    private lateinit var scheduleWinText: TextView
    private lateinit var securityLayout: View
    private lateinit var securityText: TextView
    private lateinit var inviteText: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var recordSwitch: MaterialSwitch
    private lateinit var hostVideoSwitch: MaterialSwitch
    private lateinit var participantVideoSwitch: MaterialSwitch
    private lateinit var hostMuteSwitch: MaterialSwitch
    /**
     * Created on the first opening of the duration picker and reused afterwards, so its selected
     * position carries over from one opening to the next.
     */
    private var durationAdapter: SingleChoiceAdapter? = null

    /**
     * Durations in minutes. A position in the picker adapter is an index into this list, so the
     * fallback position 1 means 30 minutes.
     */
    private val durationOptions = listOf(15, 30, 45, 60, 90, 120)
    /**
     * Hands the current request to the preview screen. The preview is added on top of this
     * fragment, not in place of it, and goes on the back stack so Back returns here with its state
     * intact.
     */
    private fun openActionPreview() {
        val activity = requireActivity()
        UiUtils.hideKeyboard(activity)
        // clear the focus of the input fields
        rootView.clearFocus()
        // Runs before the preview is created, so the preview receives the view model only after
        // this call has returned.
        viewModel.syncMeetRequest()
        // The tag "action_preview_fragment" must match the lookup in onViewCreated, which
        // reattaches the view model to a preview fragment that is already present in the manager.
        parentFragmentManager.beginTransaction()
            .add(R.id.fragment_container, ActionPreviewFragment.create(viewModel), "action_preview_fragment")
            .addToBackStack(null)
            .commit()
    }

    /**
     * Asks before removing one participant row. A User item is shown by its display name; any
     * other item, such as a Google or local contact, is shown as "Guest" and counts as a guest for
     * the re-query rule below.
     */
    private fun showRemoveParticipantDialog(contactInfo: ContactInfo<*>) {
        val item = contactInfo.item
        val isGuest: Boolean
        val name: String
        if (item is User) {
            name = DisplayNames.fallbackName(item)
            isGuest = false
        } else {
            name = getString(app.res.R.string.Guest)
            isGuest = true
        }
        MaterialAlertDialogBuilder(requireContext())
            .setMessage(getString(app.res.R.string.Remove_participant_confirm, name))
            .setPositiveButton(app.res.R.string.Remove) { _, _ ->
                val contacts = viewModel.inputData.participants
                // participants may be null; in that case nothing is removed, but the list and the
                // count are still refreshed.
                contacts?.remove(contactInfo)
                adapter.notifyDataSetChanged()
                updateParticipantCount()
                val participantCount = viewModel.inputData.buildParticipantList().size
                // Removing a User always re-queries availability. Removing a guest re-queries only
                // when at most one participant is left: with four rows, removing a guest leaves
                // three and no query runs; with two rows, it leaves one and a query runs.
                if (!isGuest || participantCount <= 1) {
                    viewModel.queryMeetRequestTimeSlots()
                }
            }
            .setNegativeButton(app.res.R.string.Cancel, null)
            .show()
    }

    /**
     * Shows the stored scheduling window in days, e.g. a window of 7 fills the Within_x_days text
     * with 7.
     */
    private fun refreshScheduleWindow() {
        val window = viewModel.inputData.scheduleWindow
        scheduleWinText.text = getString(app.res.R.string.Within_x_days, window)
    }

    /**
     * Draws the availability banner for one of the four STATE_* codes. slotCount matters only for
     * STATE_SUCCESS, and a code outside the four leaves the banner unchanged.
     */
    private fun updateResultView(state: Int, slotCount: Int) {
        when (state) {
            STATE_QUERYING -> {
                resultLayout.visibility = View.VISIBLE
                progressIndicator.visibility = View.VISIBLE
                resultImage.visibility = View.GONE
                resultText.text = getString(app.res.R.string.Checking_availability)
                resultText.setTextColor(MaterialColors.getColor(resultText, R.attr.checking_text_color))
                resultLayout.setBackgroundColor(MaterialColors.getColor(resultLayout, R.attr.checking_background_color))
            }
            STATE_SUCCESS -> {
                resultLayout.visibility = View.VISIBLE
                progressIndicator.visibility = View.GONE
                resultImage.visibility = View.VISIBLE
                resultImage.setImageResource(app.res.R.drawable.ic_slots_available)
                // The count is capped for display: 150 slots shows "99+", while 7 shows "7".
                val text = if (slotCount > 99) "99+" else slotCount.toString()
                // The string that mentions the assignee is chosen when inputData.hasAssignedBot()
                // is true; both strings receive the same count text.
                resultText.text =
                    getString(if (viewModel.inputData.hasAssignedBot()) app.res.R.string.X_available_time_slots_with_assignee else app.res.R.string.X_available_time_slots, text)
                resultText.setTextColor(MaterialColors.getColor(resultText, R.attr.result_text_color))
                resultLayout.setBackgroundColor(resources.getColor(app.res.R.color.slots_available_background))
            }
            STATE_FAILED -> {
                resultLayout.visibility = View.VISIBLE
                progressIndicator.visibility = View.GONE
                resultImage.visibility = View.VISIBLE
                resultImage.setImageResource(app.res.R.drawable.ic_slots_unavailable)
                resultText.text = getString(app.res.R.string.No_available_time_slots)
                resultText.setTextColor(MaterialColors.getColor(resultText, R.attr.result_text_color))
                resultLayout.setBackgroundColor(resources.getColor(app.res.R.color.slots_unavailable_background))
            }
            // Hides the whole banner but leaves the icon, text and colours of the previous state
            // in place, so the next visible state must set all of them again, as the branches
            // above do.
            STATE_IDLE -> {
                resultLayout.visibility = View.GONE
            }
        }
    }

    /**
     * Next stays disabled while inputData.host is null, whatever enabled says; otherwise enabled
     * is applied. The flag is set on the menu item's action view, the MenuButton that actually
     * takes the clicks.
     */
    private fun updateDoneEnabled(enabled: Boolean) {
        val assignedBot = viewModel.inputData.host
        if (assignedBot == null) {
            doneItem?.actionView?.isEnabled = false
        } else {
            doneItem?.actionView?.isEnabled = enabled
        }
    }

    /**
     * Policies enforced by the connection manager take precedence over the session: private first,
     * then password. They also write the matching code into the session through applySecurityType,
     * so the stored flags agree with the label.
     */
    private fun updateSecurityText() {
        if (MepCoreManager.getInstance().sessionManager.connectionManager.isPrivateMeetingEnforced()) {
            securityText.text = resources.getString(app.res.R.string.Private_meeting)
            applySecurityType(4)
            return
        }
        if (MepCoreManager.getInstance().sessionManager.connectionManager.isMeetingPasswordEnforced()) {
            securityText.text = resources.getString(app.res.R.string.Password_protected)
            applySecurityType(3)
            return
        }
        // When nothing is enforced the label follows the session flags in the order waiting room,
        // password, private. With a null session the label keeps whatever text it had.
        val session = viewModel.inputData.session
        if (session != null) {
            if (session.enableWaitingRoom == true) {
                securityText.setText(app.res.R.string.Waiting_room)
            } else if (session.passwordProtected == true) {
                securityText.setText(app.res.R.string.Password_protected)
            } else if (session.isPrivate == true) {
                securityText.setText(app.res.R.string.Private_meeting)
            } else {
                securityText.text = resources.getString(app.res.R.string.No_security)
            }
        }
    }

    /**
     * The participant cap is the server limit clamped to 10, and 10 when the limit is 0: a limit
     * of 5 gives 5, 25 gives 10, and 0 gives 10. Invite is disabled once the built list reaches
     * the cap.
     */
    private fun updateParticipantCount() {
        val participantCount = viewModel.inputData.buildParticipantList().size
        val maxUsers = if (ErrorDialogUtil.getMeetUserLimit().toInt() != 0) Math.min(10, ErrorDialogUtil.getMeetUserLimit().toInt()) else 10
        inviteText.isEnabled = participantCount < maxUsers
        participantCountText.text = AppContext.getQuantityString(
            app.res.R.plurals.participants_count,
            participantCount, participantCount
        )
    }

    /**
     * Security codes shared with onClick and MeetSecurityFragment: 1 means none, 2 waiting room, 3
     * password, 4 private. Each code leaves at most one of the three flags true. A null session or
     * any other code, 0 included, changes nothing.
     */
    private fun applySecurityType(type: Int) {
        when (type) {
            1 -> {
                val session = viewModel.inputData.session ?: return
                session.isPrivate = false
                session.passwordProtected = false
                session.enableWaitingRoom = false
            }
            2 -> {
                val session = viewModel.inputData.session ?: return
                session.isPrivate = false
                session.passwordProtected = false
                session.enableWaitingRoom = true
            }
            3 -> {
                val session = viewModel.inputData.session ?: return
                session.isPrivate = false
                session.passwordProtected = true
                session.enableWaitingRoom = false
            }
            4 -> {
                val session = viewModel.inputData.session ?: return
                session.isPrivate = true
                session.passwordProtected = false
                session.enableWaitingRoom = false
            }
        }
    }

    /**
     * Shows inputData.duration in minutes, e.g. 45 fills X_minutes_duration with 45.
     */
    private fun updateDurationText() {
        val duration = viewModel.inputData.duration
        durationText.text = getString(app.res.R.string.X_minutes_duration, duration)
    }

    /**
     * Opens a single-choice list of the six durations. The labels and the dialog view are rebuilt
     * on every opening, but the adapter and its selection are kept in durationAdapter.
     */
    private fun showDurationPicker() {
        val activity = requireActivity()
        val dialogView = activity.getLayoutInflater().inflate(app.res.R.layout.dialog_duration_list, null)
        val items = ArrayList<String>()
        for (min in durationOptions) {
            items.add(getString(app.res.R.string.X_minutes, min))
        }
        // This recycler view is local to the dialog and is separate from the participant list
        // field of the same name.
        val recyclerView = dialogView.findViewById<RecyclerView>(app.res.R.id.recycler_view)!!
        recyclerView.setLayoutManager(LinearLayoutManager(getSafeContext()))
        // Adds 8dp above and below the list, converted with the dp extension defined below.
        recyclerView.setPadding(
            0, 8.0f.dp().toInt(), 0,
            8.0f.dp().toInt()
        )
        // The initial selection is taken only on the first opening. indexOf returns -1 for a
        // duration missing from the list, such as 50, and then position 1, 30 minutes, is
        // highlighted, while inputData.duration stays 50 until the user picks an item.
        if (durationAdapter == null) {
            durationAdapter = SingleChoiceAdapter()
            durationAdapter!!.setItems(items)
            durationAdapter!!.setSelectedPosition(
                durationOptions.indexOf(viewModel.inputData.duration)
            )
            if (durationAdapter!!.getSelectedPosition() < 0) {
                durationAdapter!!.setSelectedPosition(1)
            }
        }
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setView(dialogView)
            .show()
        // Bound again on every opening so that dismiss closes the dialog shown now and not one
        // from an earlier opening.
        durationAdapter!!.setListener {
            dialog.dismiss()
            val oldDuration = viewModel.inputData.duration
            val newDuration =
                durationOptions[durationAdapter!!.getSelectedPosition()]
            // Picking the duration that is already set only closes the dialog; a different choice
            // is stored, shown and followed by a new availability query.
            if (oldDuration != newDuration) {
                viewModel.inputData
                    .duration = durationOptions[durationAdapter!!.getSelectedPosition()]
                updateDurationText()
                viewModel.queryMeetRequestTimeSlots()
            }
        }
        recyclerView.setAdapter(durationAdapter)
    }

    /**
     * Converts dp to pixels with the system display metrics instead of the fragment's own
     * resources. As a member extension it can only be called inside this class.
     */
    fun Float.dp(): Float {
        val metrics = Resources.getSystem().getDisplayMetrics()
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this, metrics)
    }

    /**
     * Works out the current security code from the session, checking private first, then password,
     * then waiting room, and using 1 when the session is null. It then opens MeetSecurityFragment
     * in a stack activity whose result reaches onSecurityResult.
     */
    override fun onClick(view: View) {
        if (view.getId() == app.res.R.id.layout_security) {
            val args = Bundle()
            val session = viewModel.inputData.session
            val securityType = if (session != null) {
                if (session.isPrivate == true) {
                    4
                } else if (session.passwordProtected == true) {
                    3
                } else {
                    if (session.enableWaitingRoom == true) 2 else 1
                }
            } else {
                1
            }
            // "arg_security_type" is also the extra read back in onSecurityResult.
            args.putInt("arg_security_type", securityType)
            args.putBoolean(
                "has_popped_up_waiting_room_recommended",
                false
            )
            args.putBoolean("is_recurrent_meeting", false)
            val context = requireContext()
            val classname =
                MeetSecurityFragment::class.java.name
            UiUtils.launchStackActivity(
                context,
                securityLauncher,
                MXStackActivity::class.java,
                classname,
                args
            )
        }
    }

    override fun onCreateOptionsMenu(
        menu: Menu,
        inflater: MenuInflater
    ) {
        super.onCreateOptionsMenu(menu, inflater)
        // Removes any items already in the menu, so the toolbar shows only this fragment's Next
        // item.
        menu.clear()
        // Group 2023, item id 316 and order 0. Clicks arrive through the action view's listener
        // below, not through an item id.
        val doneItem = menu.add(
            2023,
            316,
            0,
            app.res.R.string.Next
        )
        // MenuItem.setContentDescription exists only from API 26 (O), hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            doneItem.setContentDescription(getString(app.res.R.string.Next_button_description))
        }
        // Next always sits in the toolbar as its button view.
        doneItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        // A MenuButton stands in for the item's default view; its enabled state is the one
        // updateDoneEnabled changes.
        val contentView = MenuButton(requireContext())
        val doneText = getString(app.res.R.string.Next)
        contentView.setText(doneText)
        contentView.setOnClickListener(View.OnClickListener { view ->
            openNextFromMenu()
        })
        doneItem.setActionView(contentView)
        // Kept so that later queryState and host changes can enable or disable the button.
        this.doneItem = doneItem
        // Next can start enabled when there is an email invitee or at least one time-slot entry,
        // and only with more than one participant; e.g. a single participant keeps it disabled
        // even when slots exist. updateDoneEnabled then also requires a host.
        val totalSize = viewModel.inputData.buildParticipantList().size
        var canEnable = viewModel.hasEmailInvitee
        if (!canEnable) {
            canEnable = viewModel.timeSlots?.isNotEmpty() == true
        }
        canEnable = canEnable && totalSize > 1
        updateDoneEnabled(canEnable)
    }

    private fun openNextFromMenu() {
        openActionPreview()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(app.res.R.layout.fragment_meet_scheduler, container, false)
        // rootView belongs to the base fragment and is later used for clearing focus and as the
        // snackbar anchor.
        rootView = root
        return root
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Without this call onCreateOptionsMenu is never invoked and the Next button does not
        // appear.
        super.setHasOptionsMenu(true)
        // A preview fragment that is already in the parent manager under the same tag receives
        // this fragment's view model, the same one a fresh preview would get.
        val actionFragment =
            parentFragmentManager.findFragmentByTag("action_preview_fragment") as? ActionPreviewFragment
        actionFragment?.viewModel = viewModel

        // Runs before inputData is read below and before the observers are registered.
        viewModel.initMeetRequestData()
        // LiveData delivers only once the view lifecycle has started, so the lateinit views bound
        // further down are set before the first callback. QUERYING, FAILED and HIDE disable Next;
        // SUCCESS and NONEEDQUERY enable it, still subject to the host check.
        viewModel.queryState.observe(
            viewLifecycleOwner,
            FunctionObserver { queryState ->
                when (queryState) {
                    app.meet.QueryState.QUERYING -> {
                        updateDoneEnabled(false)
                        updateResultView(STATE_QUERYING, 0)
                    }
                    app.meet.QueryState.SUCCESS -> {
                        updateDoneEnabled(true)
                        // Sums the slots of every entry: three entries holding 4, 0 and 5 slots
                        // give 9. A null list counts as 0.
                        val slots = viewModel.timeSlots
                        var slotCount = 0
                        if (slots != null) {
                            for (slot in slots) {
                                slotCount += slot.getSlots().size
                            }
                        }
                        updateResultView(STATE_SUCCESS, slotCount)
                    }
                    app.meet.QueryState.FAILED -> {
                        updateDoneEnabled(false)
                        updateResultView(STATE_FAILED, 0)
                    }
                    // HIDE and NONEEDQUERY both hide the banner and differ only in whether Next is
                    // enabled.
                    app.meet.QueryState.HIDE -> {
                        updateDoneEnabled(false)
                        updateResultView(STATE_IDLE, 0)
                    }
                    app.meet.QueryState.NONEEDQUERY -> {
                        updateDoneEnabled(true)
                        updateResultView(STATE_IDLE, 0)
                    }
                    else -> {}
                }
            })
        resultImage = view.findViewById<ImageView>(app.res.R.id.iv_result)!!
        resultText = view.findViewById<TextView>(app.res.R.id.tv_result)!!
        resultLayout = view.findViewById<View>(app.res.R.id.layout_check_result)!!
        progressIndicator =
            view.findViewById<CircularProgressIndicator>(app.res.R.id.progressBar_action)!!
        // The limit label set below uses the same cap as updateParticipantCount, the server limit
        // clamped to 10 and 10 when that limit is 0.
        participantCountText = view.findViewById<TextView>(app.res.R.id.tv_participant_count)!!
        (view.findViewById<TextView>(app.res.R.id.tv_participant_limit)!!).setText(
            getString(
                app.res.R.string.Up_to_x_participants,
                if (ErrorDialogUtil.getMeetUserLimit().toInt() != 0) ErrorDialogUtil.getMeetUserLimit().toInt()
                    .coerceAtMost(10) else 10
            )
        )
        durationText = view.findViewById<TextView>(app.res.R.id.tv_duration)!!
        scheduleWinText = view.findViewById<TextView>(app.res.R.id.tv_days)!!
        // Shows the same text as refreshScheduleWindow, which runs again further down.
        scheduleWinText.text = getString(
            app.res.R.string.Within_x_days,
            viewModel.inputData.scheduleWindow
        )
        view.findViewById<View>(app.res.R.id.layout_duration)!!
            .setOnClickListener { v: View? -> showDurationPicker() }
        (view.findViewById<View>(app.res.R.id.layout_schedule_window) as View)
            .setOnClickListener(View.OnClickListener { v ->
                showScheduleWinDialog()
            })
        // The row's clicks go to onClick, which opens the security screen.
        securityLayout = view.findViewById<View>(app.res.R.id.layout_security)!!
        securityLayout.setOnClickListener(this)
        securityText =
            view.findViewById<TextView>(app.res.R.id.tv_security_type)!!
        hostVideoSwitch = view.findViewById<MaterialSwitch>(app.res.R.id.switch_host_video_on)!!
        recordSwitch = view.findViewById<MaterialSwitch>(app.res.R.id.switch_auto_record)!!
        participantVideoSwitch =
            view.findViewById<MaterialSwitch>(app.res.R.id.switch_participant_video_on)!!
        hostMuteSwitch = view.findViewById<MaterialSwitch>(app.res.R.id.switch_host_mute_participant_on)!!
        // The auto-record row is shown only when local contacts can be accessed, and both video
        // rows only when canAccessInfo() is true; the session block below turns off the matching
        // values for hidden rows.
        val accessContacts = viewModel.canAccessLocalContacts()
        (view.findViewById<View>(app.res.R.id.layout_auto_record) as View).setVisibility(
            if (accessContacts) View.VISIBLE else View.GONE
        )
        val videoEnabled =
            MepCoreManager.getInstance().getNotificationManager().canAccessInfo()
        (view.findViewById<View>(app.res.R.id.layout_host_video) as View).setVisibility(
            if (videoEnabled) View.VISIBLE else View.GONE
        )
        (view.findViewById<View>(app.res.R.id.layout_participant_video) as View).setVisibility(
            if (videoEnabled) View.VISIBLE else View.GONE
        )
        inviteText =
            view.findViewById<TextView>(app.res.R.id.tv_invite)!!
        // Opens the invite picker with the current participant list and the enforced-private flag;
        // the true and 24 arguments are passed to InviteActivity as they stand.
        inviteText.setOnClickListener {
            val intent = InviteActivity.buildIntent(
                getSafeContext(),
                viewModel.inputData.buildParticipantList(),
                true,
                MepCoreManager.getInstance().getSessionManager().getConnectionManager().isPrivateMeetingEnforced(),
                24
            )
            intent.putExtra("session_users_limitation_enabled", true)
            intent.putExtra("arg_contains_myself", true)
            var contactType: Int
            // contact_type is 2 when the current user uses limited contacts and 3 otherwise.
            contactType = if (MyProfileInteractorImpl.getInstance().getCurrentUser().usesLimitedContacts()) 2 else 3
            intent.putExtra("contact_type", contactType)
            // The picked contacts come back through inviteLauncher to onInviteResult.
            inviteLauncher.launch(intent)
        }
        recyclerView =
            view.findViewById<RecyclerView>(app.res.R.id.recyclerview_participant)!!
        recyclerView.setLayoutManager(FixedLinearLayoutManager(requireContext()))
        // The adapter reads inputData directly, so it needs no list to be passed in here.
        adapter = ParticipantAdapter()
        recyclerView.setAdapter(adapter)
        // When the view model reports that contacts are ready, the count and every row are
        // refreshed from the current inputData.
        viewModel.contactsReady.observe(
            viewLifecycleOwner,
            FunctionObserver {
                updateParticipantCount()
                adapter.notifyDataSetChanged()
            })
        // The banner starts in the checking state until the first queryState value arrives.
        updateResultView(STATE_QUERYING, 0)
        updateParticipantCount()
        updateSecurityText()
        updateDurationText()
        refreshScheduleWindow()
        // Brings the session switches in line with the hidden rows: auto-recording is turned off
        // without local-contact access and both video flags are turned off when canAccessInfo() is
        // false. The Google-contacts check runs afterwards, so it turns auto-recording back on and
        // locks that switch even if the earlier check turned it off.
        val session = viewModel.inputData.session
        if (session != null) {
            if (!viewModel.canAccessLocalContacts()) {
                session.autoRecording = false
            }
            if (!MepCoreManager.getInstance().getNotificationManager().canAccessInfo()) {
                session.hostVideoOn = false
                session.participantVideoOn = false
            }
            if (viewModel.canAccessGoogleContacts()) {
                session.autoRecording = true
            }
            // A null flag is shown as unchecked; the session value itself stays null until the
            // user toggles the switch.
            recordSwitch.setChecked(session.autoRecording ?: false)
            recordSwitch.setEnabled(!viewModel.canAccessGoogleContacts())
            hostVideoSwitch.setChecked(session.hostVideoOn ?: false)
            participantVideoSwitch.setChecked(session.participantVideoOn ?: false)
            hostMuteSwitch.setChecked(session.muteUponEntry ?: false)
        }
        // The listeners are attached only after the initial setChecked calls above, so filling in
        // the switches does not write back to the session. Each listener looks up the session at
        // toggle time and does nothing when it is null.
        recordSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            val currentSession = viewModel.inputData.session
            currentSession?.autoRecording = isChecked
        }
        hostVideoSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            val currentSession =
                viewModel.inputData.session
            currentSession?.hostVideoOn = isChecked
        }
        participantVideoSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            val currentSession =
                viewModel.inputData.session
            currentSession?.participantVideoOn = isChecked
        }
        hostMuteSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            val currentSession =
                viewModel.inputData.session
            currentSession?.muteUponEntry = isChecked
        }
    }

    /**
     * Asks for confirmation before making user the host. This path is taken for guest users from
     * the long-press menu. Continue sets the host, appends user to the participants if no entry
     * has the same id, and works out Next from the current time slots.
     */
    fun confirmRemoveEntity(user: User) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(app.res.R.string.Change_host)
            .setCancelable(false)
            .setMessage(app.res.R.string.Change_host_message)
            .setNegativeButton(
                getString(app.res.R.string.Not_now),
                DialogInterface.OnClickListener { dialog: DialogInterface, which: Int ->
                    dialog.dismiss()
                })
            .setPositiveButton(
                getString(app.res.R.string.Continue),
                DialogInterface.OnClickListener { dialog: DialogInterface, which: Int ->
                    viewModel.inputData.host = user
                    val participants = viewModel.inputData.participants
                    if (participants != null) {
                        var exists = false
                        for (contactInfo in participants) {
                            // Entries are matched by id: getUserId2 on the entry against getUserId
                            // on the user, so an existing entry is not added twice.
                            if (contactInfo.getUserId2() == user.getUserId()) {
                                exists = true
                                break
                            }
                        }
                        if (!exists) {
                            val contactInfo = ContactInfo.createFromUser(user)
                            participants.add(contactInfo)
                        }
                    }
                    // The row subtitles change from the old host to the new one, so every row is
                    // bound again.
                    adapter.notifyDataSetChanged()
                    val participantCount =
                        viewModel.inputData.buildParticipantList().size
                    val slots = viewModel.timeSlots
                    // Next is enabled only with a non-empty time-slot list and more than one
                    // participant; hasEmailInvitee is not consulted here. updateDoneEnabled adds
                    // the host check, which the new host passes.
                    val canEnable = slots != null && slots.isNotEmpty() && participantCount > 1
                    updateDoneEnabled(canEnable)
                    showSnackbar()
                    dialog.dismiss()
                })
            .show()
    }

    /**
     * Shows the "host changed" message anchored to rootView; the -1 argument is passed on as it
     * stands.
     */
    fun showSnackbar() {
        app.media2.SnackbarUtils.showSnackbarFromResId(
            rootView,
            app.res.R.string.Host_changed,
            -1
        )
    }

    /**
     * Edits the scheduling window in days. The watcher needs the dialog in order to reach its
     * positive button, but it is created before the dialog, so the dialog is passed in an
     * ObjectRef that is filled once show() returns. Until then element is null and the watcher
     * skips the button.
     */
    private fun showScheduleWinDialog() {
        var dialogRef = ObjectRef<AlertDialog>()
        val activity = requireActivity()
        val dialogView = activity.getLayoutInflater().inflate(app.res.R.layout.dialog_scheduling_window, null)
        val editText =
            dialogView.findViewById<TextInputEditText>(app.res.R.id.text_input_edit_text)!!
        // The text is filled in before the watcher is attached, so the initial value is not
        // clamped and does not touch the button.
        editText.setText(viewModel.inputData.scheduleWindow.toString())
        val watcher = DurationTextWatcher(editText, dialogRef)
        editText.addTextChangedListener(watcher)
        dialogRef.element = MaterialAlertDialogBuilder(requireContext())
            .setTitle(app.res.R.string.Scheduling_window)
            .setView(dialogView)
            .setPositiveButton(
                getString(app.res.R.string.Done),
                DialogInterface.OnClickListener { d: DialogInterface?, which: Int ->
                    val value = editText.getText().toString()
                    // Empty text changes nothing. Otherwise the watcher has already clamped the
                    // text to 1..90, and a new value is stored, shown and followed by an
                    // availability query only when it differs from the current window.
                    if (value.length > 0) {
                        val newWindow = value.toInt()
                        if (viewModel.inputData.scheduleWindow != newWindow) {
                            viewModel.inputData.scheduleWindow = newWindow
                            scheduleWinText.text = getString(
                                app.res.R.string.Within_x_days,
                                viewModel.inputData.scheduleWindow
                            )
                            viewModel.queryMeetRequestTimeSlots()
                        }
                    }
                    // The keyboard is hidden half a second later, posted on a view of this
                    // fragment rather than of the dialog, which is being dismissed.
                    scheduleWinText.postDelayed({
                        UiUtils.hideKeyboardFromView(
                            getSafeContext(), editText
                        )
                    }, 500)
                })
            .show()
    }

    /**
     * Keeps no data of its own. The count, each bound row and each long-press menu come from a
     * fresh buildParticipantList(), so positions always follow inputData and only
     * notifyDataSetChanged brings the rows up to date.
     */
    inner class ParticipantAdapter : RecyclerView.Adapter<ParticipantViewHolder>() {
        override fun getItemCount(): Int {
            return viewModel.inputData.buildParticipantList().size
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ParticipantViewHolder {
            val inflater =
                android.view.LayoutInflater.from(requireContext())
            val view = inflater.inflate(app.res.R.layout.item_meet_participant, parent, false)
            return ParticipantViewHolder(view)
        }

        /**
         * Resets the optional views first, because holders are recycled and may still show another
         * row's state. Roles, users and guests then fill in the title, subtitle and avatar. Role
         * rows and host rows get no long-press menu, and assignee rows get one without Remove.
         */
        override fun onBindViewHolder(
            holder: ParticipantViewHolder,
            position: Int
        ) {
            var bindLong = true
            var isAssignee = false
            val assignees = viewModel.inputData.assigneeList
            // A null assignee list is treated as empty, so no row is marked as an assignee.
            val assigneeIds = assignees?.map { it.getUserId() } ?: emptyList()
            val assigneeSet = ArrayList<String?>(assigneeIds)

            val contactInfo = viewModel.inputData.buildParticipantList()[position]
            val item = contactInfo.item
            val holderSubtitle = holder.getSubtitle()
            holderSubtitle.visibility = View.VISIBLE
            val ownerText = holder.getExtraText()
            ownerText.visibility = View.GONE
            holder.getExtraIcon().visibility = View.GONE
            val avatar = holder.getIndicator()
            avatar.visibility = View.GONE

            // A role row shows its role label. Its subtitle reads "Host | Assignee", "Host",
            // "Assignee" or "Role", checked in that order against the host id and the assignee
            // ids.
            if (item is app.model2.WorkflowRole) {
                CoverLoader.loadResourceCover(holder.getAvatar(), item as app.model2.User)
                if (item.getUserId() == viewModel.inputData.host?.getUserId() && (assigneeSet.contains(
                        item.getUserId()
                    ))
                ) {
                    val hostSubtitle = holder.getSubtitle()
                    val format = String.format(
                        "%s | %s",
                        getString(app.res.R.string.Host),
                        getString(app.res.R.string.Assignee)
                    )
                    hostSubtitle.text = format
                } else if (item.getUserId() == viewModel.inputData.host?.getUserId()) {
                    holder.getSubtitle().text = getString(app.res.R.string.Host)
                } else if (assigneeSet.contains(item.getUserId())) {
                    holder.getSubtitle().text = getString(app.res.R.string.Assignee)
                } else {
                    holder.getSubtitle().text = getString(app.res.R.string.Role)
                }
                holder.getTitle().text = item.roleLabel
                bindLong = false
            } else if (item is User) {
                val myself = item
                val ownerView = holder.getExtraText()
                // The extra text view is shown only on the row for which isMyself2() is true.
                ownerView.visibility = if (myself.isMyself2()) View.VISIBLE else View.GONE
                holder.getTitle().text = DisplayNames.fallbackName(myself)
                val indicator = holder.getIndicator()
                indicator.visibility = if (AppLifecycle.isExternalUser(myself)) View.VISIBLE else View.GONE

                // These two flags decide below whether a non-owner user's avatar is loaded masked.
                val guestEnabled = app.res.FeatureFlags.isPresenceEnabled()
                val ownerGuestMode = app.res.FeatureFlags.isPresenceBlocked()

                // An owner collaborator gets a team cover and a team-members icon that opens
                // TeamMemberListActivity. Its external indicator is recomputed from the team
                // permissions, replacing the value set a few lines above.
                if (myself is app.model2.BoardCollaborator && myself.isOwner()) {
                    CoverLoader.loadUserCover(holder.getAvatar(), myself)
                    holder.getExtraIcon().visibility = View.VISIBLE
                    val indicator = holder.getIndicator()
                    indicator.visibility =
                        if (AppLifecycle.isExternalTeam(myself.getPermissions())) View.VISIBLE else View.GONE
                    holder.getExtraIcon().setOnClickListener {
                        val intent = TeamMemberListActivity.createIntent(
                            requireContext(),
                            (myself as app.model2.BoardCollaborator).getPermissions()
                        )
                        startActivity(intent)
                    }
                } else {
                    // The avatar is masked only when presence is enabled, not blocked, and the
                    // user is not an owner user type, e.g. enabled, not blocked and a regular user
                    // gives a masked avatar.
                    val shouldMask = guestEnabled && !ownerGuestMode && !myself.isOwnerUserType()
                    CoverLoader.loadItemCover(holder.getAvatar(), myself, shouldMask)
                }

                // Host rows lose the long-press menu. A row that is only an assignee keeps the
                // menu but without Remove. Other users show the subtitle from
                // AppLifecycle.getSubtitle.
                if (myself.getUserId() == viewModel.inputData.host?.getUserId() && (assigneeSet.contains(
                        myself.getUserId()
                    ))
                ) {
                    holder.getSubtitle()
                        .setText(
                            String.format(
                                "%s | %s",
                                getString(app.res.R.string.Host),
                                getString(app.res.R.string.Assignee)
                            )
                        )
                    bindLong = false
                } else if (myself.getUserId() == viewModel.inputData.host?.getUserId()) {
                    holder.getSubtitle().setText(getString(app.res.R.string.Host))
                    bindLong = false
                } else if (assigneeSet.contains(myself.getUserId())) {
                    holder.getSubtitle().setText(getString(app.res.R.string.Assignee))
                    isAssignee = true
                } else {
                    holder.getSubtitle().setText(AppLifecycle.getSubtitle(myself))
                }

                // A deactivated user's subtitle is replaced with "Deactivated" and the row is
                // faded to half opacity. Full opacity is restored otherwise because a recycled
                // holder may have been faded.
                if (myself.isDisabled()) {
                    holder.getSubtitle().setText(app.res.R.string.Deactivated)
                    holder.getItemBody().setAlpha(0.5f)
                } else {
                    holder.getItemBody().setAlpha(1.0f)
                }
            } else if (item is GoogleContact) {
                // Guest rows show no cover, the title "Guest", and the email for Google contacts
                // or the formatted phone number for local contacts.
                CoverLoader.setCoverUri(holder.getAvatar(), null)
                holder.getSubtitle().text = (item as GoogleContact).getEmail()
                holder.getTitle().text = getString(app.res.R.string.Guest)
            } else if (item is LocalContact) {
                CoverLoader.setCoverUri(holder.getAvatar(), null)
                holder.getSubtitle().text = PhoneFormatter.formatUserPhone(contactInfo)
                holder.getTitle().text = getString(app.res.R.string.Guest)
            }

            // The listener is cleared when no menu is wanted, because a recycled holder may still
            // carry the listener of an earlier row.
            if (bindLong) {
                bindLongClick(holder.getRootLayout(), position, isAssignee)
            } else {
                holder.getRootLayout().setOnLongClickListener(null)
            }
        }

        /**
         * The entry is resolved from the position when the row is bound and captured for every
         * later long press. A menu with no items shows nothing, and the long press is still
         * consumed.
         */
        private fun bindLongClick(view: View, position: Int, isAssignee: Boolean) {
            val contactInfo = viewModel.inputData.buildParticipantList()[position]
            val item = contactInfo.item
            view.setOnLongClickListener(View.OnLongClickListener { v ->
                val menu = PopupMenu(requireContext(), view)
                if (item is User) {
                    val user = item as User
                    // Set as host is offered only to users who are not deactivated and are not
                    // owner collaborators. View profile is offered to every User row.
                    if (!user.isDisabled() && (user !is app.model2.BoardCollaborator || user.isOwner() == false)) {
                        menu.getMenu().add(
                            0,
                            1,
                            1,
                            app.res.R.string.Set_as_host
                        )
                    }
                    menu.getMenu().add(
                        0,
                        2,
                        1,
                        app.res.R.string.View_profile
                    )
                }
                // assignees cannot be removed from the list
                if (!isAssignee) {
                    // Remove is offered to every row except assignees, guests included.
                    menu.getMenu().add(
                        0,
                        3,
                        1,
                        app.res.R.string.Remove_from_meeting
                    )
                }
                if (menu.getMenu().size() > 0) {
                    menu.setOnMenuItemClickListener(
                        PopupMenu.OnMenuItemClickListener { menuItem: MenuItem ->
                            val itemId = menuItem.getItemId()
                            // Guest users go through the confirmation dialog. Other users become
                            // host at once and are appended to the participants when no entry has
                            // the same id, matched as in confirmRemoveEntity.
                            if (itemId == 1) {
                                val user = item as User
                                if (user.isGuestUser()) {
                                    confirmRemoveEntity(user)
                                } else {
                                    viewModel.inputData.host = user
                                    val participants = viewModel.inputData.participants
                                    if (participants != null) {
                                        var exists = false
                                        for (info in participants) {
                                            if (info.getUserId2() == user.getUserId()) {
                                                exists = true
                                                break
                                            }
                                        }
                                        if (!exists) {
                                            val contactInfo = ContactInfo.createFromUser(
                                                user
                                            )
                                            participants.add(contactInfo)
                                        }
                                    }
                                    adapter.notifyDataSetChanged()
                                    showSnackbar()
                                }
                            } else if (itemId == 2) {
                                // An owner collaborator opens the team profile; any other user
                                // opens the user profile, and only when the user id is not empty.
                                if (item is app.model2.BoardCollaborator && (item as app.model2.BoardCollaborator).isOwner()) {
                                    val intent = TeamProfileDetailsActivity.createIntentForTeam(
                                        getSafeContext(),
                                        (item as app.model2.BoardCollaborator).getPermissions(),
                                        false
                                    )
                                    startActivity(intent)
                                } else {
                                    val userId = (item as User).getUserId()
                                    if (userId.length > 0) {
                                        val intent = ProfileDetailsActivity.newIntentWithEditOption(
                                            requireContext(),
                                            item as User?,
                                            true,
                                            true
                                        )
                                        startActivity(intent)
                                    }
                                }
                            } else if (itemId == 3) {
                                // The removal still asks for confirmation first, in
                                // showRemoveParticipantDialog.
                                showRemoveParticipantDialog(contactInfo)
                            }
                            // Returning true marks the menu click as handled.
                            true
                        })
                    menu.show()
                }
                true
            })
        }
    }

    /**
     * Looks up each row view once in init and exposes them through getters. itemBody is the whole
     * row, which is why the deactivated fade covers everything in it.
     */
    inner class ParticipantViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val itemBody: View
        private val rootLayout: View
        private val titleText: TextView
        private val subtitleText: TextView
        private val externalIndicator: ImageView
        private val avatar: MXCoverView
        private val extraText: TextView
        private val extraIcon: ImageView

        init {
            itemBody = itemView
            rootLayout = itemView.findViewById<View>(app.res.R.id.layout_root)!!
            titleText = itemView.findViewById<TextView>(app.res.R.id.tv_title)!!
            subtitleText = itemView.findViewById<TextView>(app.res.R.id.tv_subtitle)!!
            externalIndicator = itemView.findViewById<ImageView>(app.res.R.id.external_indicator)!!
            avatar = itemView.findViewById<MXCoverView>(app.res.R.id.user_avatar)!!
            extraText = itemView.findViewById<TextView>(app.res.R.id.tv_me)!!
            extraIcon = itemView.findViewById<ImageView>(app.res.R.id.iv_team_members)!!
        }

        fun getAvatar(): MXCoverView {
            return avatar
        }

        fun getIndicator(): ImageView {
            return externalIndicator
        }

        fun getExtraText(): TextView {
            return extraText
        }

        fun getRootLayout(): View {
            return rootLayout
        }

        fun getSubtitle(): TextView {
            return subtitleText
        }

        fun getExtraIcon(): ImageView {
            return extraIcon
        }

        fun getTitle(): TextView {
            return titleText
        }

        fun getItemBody(): View {
            return itemBody
        }
    }

    // keeps the value within 1..90 and enables the positive button only for non-empty input
    private class DurationTextWatcher(
        private val text: TextInputEditText,
        private val dialogRef: ObjectRef<AlertDialog>
    ) :
        TextWatcher {
        override fun beforeTextChanged(
            charSequence: CharSequence?, i: Int, i1: Int, i2: Int
        ) {
        }

        override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
        /**
         * Empty text disables Done. For other input, values over 90 are replaced with "90" and
         * values of 0 or less with "1", with the cursor moved to the end. That setText re-enters
         * this method with an in-range value, which only enables the button: typing 150 ends as
         * 90, and 0 ends as 1.
         */
        override fun afterTextChanged(editable: Editable?) {
            if (editable == null || editable.length == 0) {
                val dialog = dialogRef.element
                val button =
                    if (dialog != null) dialog.getButton(DialogInterface.BUTTON_POSITIVE) else null
                if (button != null) {
                    button.isEnabled = false
                }
            } else {
                val value = editable.toString().toInt()
                if (value > 90) {
                    text.setText("90")
                    text.setSelection(text.getText().toString().length)
                } else if (value <= 0) {
                    text.setText("1")
                    text.setSelection(text.getText().toString().length)
                }
                // getButton is called only after show() has filled the ObjectRef; before that, the
                // button state is not touched.
                val dialog = dialogRef.element
                val button =
                    if (dialog != null) dialog.getButton(DialogInterface.BUTTON_POSITIVE) else null
                if (button != null) {
                    button.isEnabled = true
                }
            }
        }
    }

    /**
     * Registered as a property initializer, so registration happens while the fragment is being
     * constructed, before it is created, which registerForActivityResult requires.
     */
    private val inviteLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult -> onInviteResult(result) }

    /**
     * Runs only for RESULT_OK with data. The picked contacts pass through removeDuplicateContacts,
     * are appended to the participants, and have their user info fetched before the rows are
     * refreshed.
     */
    private fun onInviteResult(result: ActivityResult) {
        Log
            .d("AbsSchedulerFragment", "mInviteContactsLauncher result={}", result)
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            val data = result.data
            val selectedContacts =
                data?.getParcelableArrayListExtra<ContactInfo<*>>("contacts")
            if (selectedContacts != null) {
                viewModel.removeDuplicateContacts(selectedContacts)
                viewModel.inputData.participants?.addAll(selectedContacts)
                viewModel.fetchUserInfo(selectedContacts)
                adapter.notifyDataSetChanged()
                var hasUser = false
                if (selectedContacts.isNotEmpty()) {
                    for (contactInfo in selectedContacts) {
                        if (contactInfo.item is User) {
                            hasUser = true
                            break
                        }
                    }
                }
                // Any picked User re-queries availability. Guests alone re-query only when the
                // list now holds exactly 2 entries, e.g. one guest added to a list of one.
                if (hasUser) {
                    viewModel.queryMeetRequestTimeSlots()
                } else {
                    val participantCount =
                        viewModel.inputData.buildParticipantList().size
                    if (participantCount == 2) {
                        viewModel.queryMeetRequestTimeSlots()
                    }
                }
            }
            // Runs for every successful result, including one without a contacts extra.
            updateParticipantCount()
        }
    }

    private val securityLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult -> onSecurityResult(result) }

    /**
     * Applies the code returned by the security screen and redraws the label. A missing extra
     * reads as 0, which applySecurityType ignores, and updateSecurityText then reapplies any
     * enforced policy over the chosen code.
     */
    private fun onSecurityResult(result: ActivityResult) {
        Log
            .d("AbsSchedulerFragment", "mSecurityLauncher result={}", result)
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            val data = result.data
            val securityType = data!!.getExtras()!!.getInt("arg_security_type")
            applySecurityType(securityType)
            updateSecurityText()
        }
    }

    /**
     * The STATE_* codes are used only as the state keys of updateResultView. newInstance is the
     * way to get a fragment with viewModel already set.
     */
    companion object Factory {
        private const val STATE_QUERYING = 401
        private const val STATE_SUCCESS = 402
        private const val STATE_FAILED = 403
        private const val STATE_IDLE = 404

        private val TAG =
            SchedulerFragment::class.java.getSimpleName()
        val tag: String
            get() = TAG

        /**
         * The fragment is returned with its view model set, before any lifecycle method reads it.
         */
        fun newInstance(viewModel: MeetRequestViewModel): SchedulerFragment {
            val fragment = SchedulerFragment()
            fragment.viewModel = viewModel
            return fragment
        }
    }
}
