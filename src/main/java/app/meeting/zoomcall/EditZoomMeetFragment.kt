/*
 * Lets the owner edit a meeting that also exists on an outside meeting vendor, adding vendor
 * auto-recording controls to the shared meeting edit screen. For an owner, onViewCreated gets an
 * activity-scoped BaseRepository and a ZoomMeetPresenter, then observes three results: update,
 * delete and recording settings. Update and delete requests go to the vendor first. The base
 * class's own update or delete runs only from the observers, once the vendor reports success. The
 * settings result decides which recording controls appear. collectMeetInfo turns the switch, radio
 * group and switch tag into meetInfo.recordingType. After a successful update, that type is sent
 * as an extra if it differs from the stored one.
 */
package app.meeting.zoomcall

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.constants.RecordSettings
import resource.Resource
import app.interactor.AppContext
import app.meet.flow.MeetFlowEditFragment
import app.meet.flow.MeetPresenter
import app.model2.UserBinder
import app.res.R
import com.google.android.material.materialswitch.MaterialSwitch
import com.belrazo.binder.ui.util.DialogUtils
import com.belrazo.util.Log

class EditZoomMeetFragment : MeetFlowEditFragment() {

    /**
     * Set only when the current user owns the binder. While it is null, updateNormalMeet falls
     * back to the base update and deleteNormalMeet does nothing.
     */
    private var viewModel: BaseRepository? = null
    /**
     * Created together with viewModel. Its token goes with every vendor update and delete request.
     */
    private var presenter: ZoomMeetPresenter? = null

    private lateinit var normalMeetInfo: View
    private lateinit var autoRecordSwitch: MaterialSwitch
    private lateinit var autoRecordGroup: RadioGroup
    private lateinit var recordLayout: View
    private lateinit var recordTv: TextView
    private lateinit var menuItem: MenuItem

    private val vendorMeetId: String
        get() = meetBinder.vendorMeetId


    /**
     * The tag holds the single recording type to use when only one kind is allowed and the radio
     * group is hidden; collectMeetInfo reads it back as a String. Null or empty input stores
     * META_RECORDING_TYPE_NONE.
     */
    private fun setRecordOnViewTag(newValue: String?) {
        Log.d(TAG, "setRecordOnViewTag: newValue=$newValue")
        if (!TextUtils.isEmpty(newValue)) {
            autoRecordSwitch.tag = newValue
        } else {
            autoRecordSwitch.tag = META_RECORDING_TYPE_NONE
        }
    }

    /**
     * Runs only when the vendor recording flag is off. It swaps the reminder row for an inflated
     * row, points reminderText at that row's value view and places the row right after the session
     * user limit row.
     */
    private fun insertRecordLayout(view: View) {
        if (view is ViewGroup) {
            if (!app.res.FeatureFlags.isVendorRecordingEnabled()) {

                view.removeView(reminderRow)

                val inflater = LayoutInflater.from(requireContext())
                val recordView = inflater.inflate(R.layout.item_edit_e2e_encryption_row, null)
                recordView.findViewById<RelativeLayout>(R.id.e2e_encryption_row)!!
                    .setOnClickListener(this)
                reminderText = recordView.findViewById(R.id.e2e_encryption_row_value)
                updateReminderText(meetInfo)

                val lv = view.findViewById<LinearLayout>(R.id.collaboration_row_layout)!!
                val sv = view.findViewById<RelativeLayout>(R.id.session_user_limit_row)
                // If the session user limit row is not a child of lv, indexOfChild gives -1, so
                // the new row goes in at index 0.
                val index = lv.indexOfChild(sv)
                lv.addView(recordView, index + 1)
            }
        }
    }

    /**
     * Runs after a successful vendor update. For example, a stored "local" and a collected "cloud"
     * sends the extras map {vendor_recording_type=cloud}; equal values send nothing.
     */
    private fun updateAutoRecordingTag() {
        if (!TextUtils.equals(repeatInfo.vendorRecordingType, meetInfo.recordingType)) {
            Log.d(TAG, "updateAutoRecordingTag: record type changed.")
            val map = HashMap<String, String>()
            map[META_RECORDING_TYPE] = meetInfo.recordingType
            (meetPresenter as MeetPresenter).setExtras(map)
        }
    }

    /**
     * A null settings value leaves every recording view unchanged. With both kinds allowed, the
     * switch listener is attached before isChecked is set, so a change to checked runs
     * onAutoRecordSwitchChanged, which shows the group with the stored choice.
     */
    private fun updateAutoRecordView(settings: RecordSettings?) {
        if (settings != null) {
            Log.d(TAG, "updateAutoRecordView: isLocalRecording=${settings.isLocalRecording}, isCloudRecording=${settings.isCloudRecording}")
            if (settings.isLocalRecording && settings.isCloudRecording) {
                recordLayout.visibility = View.VISIBLE
                recordTv.text = getString(R.string.local_and_cloud_recording)
                autoRecordGroup.setOnCheckedChangeListener { group, i ->
                    onRecordGroupChecked(group, i)
                }
                autoRecordSwitch.setOnCheckedChangeListener { v, isChecked ->
                    onAutoRecordSwitchChanged(this,v, isChecked)
                }
                autoRecordSwitch.isChecked = repeatInfo.vendorRecordingType != META_RECORDING_TYPE_NONE
            } else if (settings.isLocalRecording) {
                recordLayout.visibility = View.VISIBLE
                recordTv.text = getString(R.string.record_local_recording)
                autoRecordSwitch.isChecked = repeatInfo.vendorRecordingType==META_RECORDING_TYPE_LOCAL
                autoRecordGroup.visibility = View.GONE
                setRecordOnViewTag(META_RECORDING_TYPE_LOCAL)
            } else if (settings.isCloudRecording) {
                recordLayout.visibility = View.VISIBLE
                recordTv.text = getString(R.string.record_cloud_recording)
                autoRecordSwitch.isChecked = repeatInfo.vendorRecordingType==META_RECORDING_TYPE_CLOUD
                autoRecordGroup.visibility = View.GONE
                setRecordOnViewTag(META_RECORDING_TYPE_CLOUD)
            } else {
                recordLayout.visibility = View.GONE
            }
        }
    }

    /**
     * Only logs; the chosen button is read later in collectMeetInfo.
     */
    private fun onRecordGroupChecked(group: RadioGroup, checkId:Int) {
        Log.d(TAG, "updateRecordUI: checkedId=$checkId")
    }

    /**
     * Checking shows the group and preselects the stored type. A stored type that is neither local
     * nor cloud leaves the group's selection as it was. Unchecking hides the group.
     */
    private fun onAutoRecordSwitchChanged(
        fragment:EditZoomMeetFragment,
        buttonView: CompoundButton,
        isChecked: Boolean
    ) {
        Log.d(TAG, "updateRecordUI: isChecked=$isChecked, record type: ${fragment.repeatInfo.vendorRecordingType}")
        fragment.apply {
            if (isChecked) {
                autoRecordGroup.visibility = View.VISIBLE
                val type = repeatInfo.vendorRecordingType
                when (type) {
                    META_RECORDING_TYPE_LOCAL -> {
                        autoRecordGroup.check(R.id.auto_local_record)
                    }
                    META_RECORDING_TYPE_CLOUD -> {
                        autoRecordGroup.check(R.id.auto_cloud_record)
                    }
                }
            } else {
                autoRecordGroup.visibility = View.GONE
            }
        }
    }

    /**
     * For an owner, this only sends the vendor request with the presenter token. The base update
     * runs later from the updateResult observer. The elvis reaches super only when viewModel is
     * null.
     */
    override fun updateNormalMeet() {
        Log.d(TAG, "updateNormalMeetInfo: ")
        viewModel?.run {
            updateMeet(meetInfo, presenter?.token)
        } ?: super.updateNormalMeet()
    }

    /**
     * After the base setup, this asks the repository for the current user with the client token;
     * nothing is fetched for non-owners.
     */
    override fun setSession(meet: UserBinder, isAutoRecording: Boolean) {
        super.setSession(meet, isAutoRecording)
        Log.d(TAG, "updateUI: get current user info")
        viewModel?.fetchCurrentUser(clientToken)
    }

    /**
     * The base delete is reached only through the deleteResult observer, so a non-owner's delete
     * does nothing here.
     */
    override fun deleteNormalMeet() {
        Log.d(TAG, "deleteNormalMeet: deleting zoom meet...")
        viewModel?.run {
            deleteMeet(vendorMeetId, presenter?.token)
        }
    }


    /**
     * A recording type change alone allows an update, for example stored "none" and collected
     * "local".
     */
    override fun canUpdateMeet(): Boolean {
        val changed = !TextUtils.equals(repeatInfo.vendorRecordingType, meetInfo.recordingType)
        Log.d(TAG, "isMeetInfoChanged: changed=$changed")
        return super.canUpdateMeet() || changed
    }

    /**
     * Always disables the session user limit for this meeting kind.
     */
    override fun isSessionUsersLimitEnabled(): Boolean {
        return false
    }

    /**
     * Runs after the base collection and overwrites vendorMeetId and recordingType. Switch on with
     * the group visible takes the checked button, and no selection falls back to local. Switch on
     * with the group hidden takes the tag. Switch off gives none.
     */
    override fun collectMeetInfo() {
        super.collectMeetInfo()
        meetInfo.vendorMeetId = vendorMeetId
        if (autoRecordSwitch.isChecked) {
            if (autoRecordGroup.visibility == View.VISIBLE) {
                val id = autoRecordGroup.checkedRadioButtonId
                if (id == R.id.auto_local_record) {
                    meetInfo.recordingType = META_RECORDING_TYPE_LOCAL
                } else if (id == R.id.auto_cloud_record) {
                    meetInfo.recordingType = META_RECORDING_TYPE_CLOUD
                } else {
                    meetInfo.recordingType = META_RECORDING_TYPE_LOCAL
                }
            } else {
                meetInfo.recordingType = autoRecordSwitch.tag as String
            }
        } else {
            meetInfo.recordingType = META_RECORDING_TYPE_NONE
        }
        Log.d(TAG, "setMeetInfo: new value will be ${meetInfo.recordingType}")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (meetBinder?.isOwner == true) {
            Log.d(TAG, "onViewCreated: editing by owner...")
            // Scoped to the activity, so the same BaseRepository instance is shared with anything
            // else in that activity that asks for it.
            viewModel = ViewModelProvider(requireActivity()).get(BaseRepository::class.java)
            presenter = ZoomMeetPresenter(this, viewModel!!, clientToken)
            // On COMPLETED with RESPONSE_OK, the base update runs before the recording extras are
            // sent. Any other COMPLETED status shows an error; progress is hidden in both cases.
            viewModel?.updateResult?.observe(viewLifecycleOwner) {
                when (it.status) {
                    Resource.ResourceStatus.REQUESTING -> super.showProgress()
                    Resource.ResourceStatus.COMPLETED -> {
                        if (it.data?.status == RESPONSE_OK) {
                            super.updateNormalMeet()
                            updateAutoRecordingTag()
                        } else {
                            DialogUtils.showErrorDialog(requireContext())
                        }
                        super.hideProgress()
                    }
                    else -> {
                        super.hideProgress()
                        DialogUtils.showErrorDialog(requireContext())
                    }
                }
            }

            viewModel?.deleteResult?.observe(viewLifecycleOwner) {
                when (it.status) {
                    Resource.ResourceStatus.REQUESTING -> {
                        super.showProgress()
                    }
                    Resource.ResourceStatus.COMPLETED -> {
                        // A vendor "not found" counts as success so that the local delete still
                        // goes ahead. On this path progress is not hidden here.
                        if (it.data?.status == RESPONSE_OK || it.data?.status == RESPONSE_ERROR_ZOOM_MEETING_NOT_FOUND) {
                            //The meeting doesn't exists on Zoom server
                            super.deleteNormalMeet()
                        } else {
                            super.hideProgress()
                            DialogUtils.showErrorDialog(requireContext())
                        }
                    }
                    else -> {
                        super.hideProgress()
                        DialogUtils.showErrorDialog(requireContext())
                    }
                }
            }

            viewModel?.settingsResult?.observe(viewLifecycleOwner) { response ->
                when (response.status) {
                    Resource.ResourceStatus.REQUESTING -> {
                        super.showProgress()
                    }
                    Resource.ResourceStatus.COMPLETED -> {
                        // The inner settings may be null, which updateAutoRecordView ignores.
                        val data = response.data.data
                        updateAutoRecordView(data?.settings)
                        super.hideProgress()
                    }
                    else -> {
                        super.hideProgress()
                        DialogUtils.showErrorDialog(requireContext())
                    }
                }
            }

        }

        // Runs for every user, owner or not.
        insertRecordLayout(view)

        menuItem = toolbar.menu.findItem(R.id.menu_item_btn)
        normalMeetInfo = view.findViewById<View>(R.id.layout_normal_meet_info)!!
        normalMeetInfo.visibility = View.GONE

        autoRecordSwitch = view.findViewById<MaterialSwitch>(R.id.switch_auto_record_vendor)!!
        autoRecordGroup = view.findViewById<RadioGroup>(R.id.auto_record_group)!!
        recordLayout = view.findViewById<View>(R.id.layout_record_vendor)!!
        recordTv = view.findViewById<TextView>(R.id.tv_auto_record_vendor)!!
        // presenter is null for non-owners, so bind is skipped for them.
        presenter?.bind(view, menuItem)
    }

    companion object {
        private const val TAG = "ZMEditMeetFragment"
        /**
         * Key of the extras entry written by updateAutoRecordingTag.
         */
        private const val META_RECORDING_TYPE = "vendor_recording_type"
        private const val META_RECORDING_TYPE_NONE = "none"
        private const val META_RECORDING_TYPE_LOCAL = "local"
        private const val META_RECORDING_TYPE_CLOUD = "cloud"
        private const val RESPONSE_OK = "RESPONSE_OK"
        private const val RESPONSE_ERROR_ZOOM_MEETING_NOT_FOUND = "RESPONSE_ERROR_ZOOM_MEETING_NOT_FOUND"
    }
}
