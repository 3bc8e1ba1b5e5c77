/*
 * Edits, schedules and deletes meets for a member-list screen, wrapping callback-based interactor
 * calls in suspendCancellableCoroutine so that the coroutine classes launched from the override
 * methods can run steps in sequence. Member changes go through a short-lived BoardFlowApi:
 * connect, load current members and teams, invite or remove only the difference, then release.
 * Edits travel as a MeetInfoEntry whose null fields mean "leave unchanged", built by comparing an
 * edited MeetDetail with the current meet. The current meet, its settings and the session key live
 * in state inherited from MemberListPresenter and are read through the aliases below.
 */
package app.meet.flow

import android.text.TextUtils
import app.binder2.MepCoreManager
import app.interactor.AppContext
import app.interactor.BoardCreator
import app.interactor.BoardFlowApi
import app.interactor.ResultCallback
import app.media2.ErrorDialogUtil
import app.contact.ContactInfo
import app.contact.MeetInfo as MeetDetail
import app.model2.BoardCollaborator
import app.model2.Team
import app.model2.UserBinder
import app.recurrence.RecurrenceDate
import app.request.ChatSearchRequest
import app.text.StringUtils
import app.util.TimeZoneUtils
import com.belrazo.binder.ui.vo.RepeatEntity
import com.belrazo.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

class MeetFlowEditPresenter : MemberListPresenter() {

    internal var meets: List<UserBinder>? = null
    internal val meetComparator = MeetTimeComparator()

    companion object {
        private const val TAG = "MeetFlowEditPresenterImpl"
    }

    /**
     * Reads and writes the inherited binder, so assigning mMeet changes the meet that every other
     * method here treats as current.
     */
    internal var mMeet: UserBinder get() = binder; set(value) { binder = value }
    internal val mAttendeeList: List<BoardCollaborator> get() = displayedMembers
    private val binderInteractor get() = resources
    private val mBinder get() = repeatInfo
    private val meetSettings get() = binder.recordingSettings
    /**
     * Calls the superclass attachView directly, bypassing the override below that launches
     * OnViewCreateCoroutine.
     */
    internal fun attachViewEntry(view: MemberListView?) = super.attachView(view)

    // Adds the start of this occurrence to the exception dates of the original recurring meet.
    internal suspend fun tagOriginalRecurringMeetEntry(skipNotification: Boolean) {
        // The start time is split into fields in the meet's own time zone, so the exception date
        // names the local wall-clock time of this occurrence.
        Log.i(TAG, "tagThisDateInOriginalRecurringMeet skipNotification = {}", skipNotification)
        val zoneInfo = TimeZoneUtils.createZoneInfo(mMeet.meetTimezone)
        val calendar: Calendar = GregorianCalendar(zoneInfo.timeZone)
        calendar.timeInMillis = mMeet.scheduledStartTime
        val date =
            RecurrenceDate(
                calendar[Calendar.YEAR],
                calendar[Calendar.MONTH] + 1,
                calendar[Calendar.DAY_OF_MONTH],
                calendar[Calendar.HOUR_OF_DAY],
                calendar[Calendar.MINUTE],
                calendar[Calendar.SECOND],
            )
        val exdate = mMeet.exdate
        val finalExdate: String
        // With no existing exception dates the new date stands alone; otherwise it is appended
        // after a comma, giving "old,new".
        finalExdate = if (TextUtils.isEmpty(exdate)) {
            date.toString()
        } else {
            "$exdate,$date"
        }
        // Only exdate is set, so the update changes nothing else on the original meet.
        val originalMeetInfo: MeetInfoEntry = MeetInfoEntry()
        originalMeetInfo.exdate = finalExdate
        val meet: UserBinder = mMeet.copyForRecurrence()
        // Accept state is kept (false) because only the series' exception list changes.
        updateMeetInfoEntry(meet, originalMeetInfo, resetBinderAcceptState = false, skipNotification, )
    }

    /**
     * Each null field means "no change"; updateMeetInfoEntry forwards the fields as they are, and
     * buildMeetInfoEntry fills only the ones that differ.
     */
    inner class MeetInfoEntry {
        var topic:String? = null
        var endDate:Date? = null
        var description:String? = null
        var repeatRule:String? = null
        var duration:Long? = null
        var startDate:Date? = null
        var timezone:String? = null
        var exdate:String? = null
        var recordingEnabled:Boolean? = null
        var muteOnEntry:Boolean? = null
        var hostVideoOn:Boolean? = null
        var participantVideoOn:Boolean? = null
        var audioEnabled:Boolean? = null
        var videoEnabled:Boolean? = null
        var waitingRoom:Boolean? = null
    }

    private suspend fun  addInviteesToMeet(meet:UserBinder, inviteesVO:ChatSearchRequest, directly:Boolean, skipNotification:Boolean, originalBinderId:String?) : Void? {
        // The caller stays suspended until the continuation handed to InviteToMeetCallback is
        // resumed.
        return suspendCancellableCoroutine {
            binderInteractor.shareBinder(meet, null, inviteesVO, directly, skipNotification, originalBinderId, object:InviteToMeetCallback(it) {

            })
        }
    }

    internal suspend fun  updateMeetInfoEntry(meet:UserBinder, meetInfo:MeetInfoEntry, resetBinderAcceptState:Boolean, skipNotification:Boolean) : Void? {
        return suspendCancellableCoroutine {
            Log.d(TAG, "updateMeetInfoNew start " + meet)
            // The update targets the meet's original board id, which may be null.
            val binderId: String? = meet.getMeetOriginalBoardId()
            binderInteractor.createBinder(meet, binderId,
                meetInfo.topic,
                if(meetInfo.startDate == null) 0 else meetInfo.startDate!!.getTime(),
                if(meetInfo.endDate == null) 0 else meetInfo.endDate!!.getTime(),
                meetInfo.timezone,
                meetInfo.description,
                meetInfo.recordingEnabled,
                meetInfo.repeatRule,
                meetInfo.exdate,
                resetBinderAcceptState,
                skipNotification,
                meetInfo.hostVideoOn, meetInfo.participantVideoOn,
                meetInfo.duration,
                meetInfo.muteOnEntry, meetInfo.videoEnabled, meetInfo.audioEnabled, meetInfo.waitingRoom, object:UpdateMeetInfoCallback(it) {

            })
        }
    }

    /**
     * Returns the api only once the continuation given to MeetSyncListener is resumed; every
     * caller must call release() on the result when it is done.
     */
    private suspend fun connectBinderInteractor(userBinder:UserBinder) : BoardFlowApi = suspendCancellableCoroutine{
        val api: BoardFlowApi = BoardCreator()
        api.addFlowChangeListener(MeetSyncListener(it, api))
        api.connect(userBinder, null)
    }

    private suspend fun removeMembersFromBinder(binderInteractor:BoardFlowApi, removeMembers: List<BoardCollaborator>) : Void? {
        return suspendCancellableCoroutine<Void?> {
            val membersList = arrayListOf<String>()
            val teamsList = arrayListOf<String>()
            for (collaborator in removeMembers) {
                // Owner entries are sent in the team list and all others in the member list,
                // matching how removeMembersCoroutine picks groupId for owners.
                if (collaborator.isOwner) {
                    val id = collaborator.id
                    teamsList.add(id)
                } else {
                    val id = collaborator.id
                    membersList.add(id)
                }
            }
            binderInteractor.removeMembers(membersList, teamsList, object:RemoveMemberCallback(it) {

            })
        }
    }

    /**
     * A null result from the callback becomes an empty list, so callers can map and filter it
     * without null checks.
     */
    private suspend fun loadMembers(binderInteractor:BoardFlowApi) : List<BoardCollaborator> = suspendCancellableCoroutine<List<BoardCollaborator>?>{
        binderInteractor.fetchMembers(object:RetrieveMembersCallback(it) {
        })
    }.orEmpty()

    /**
     * Team invitees come from subscribeTeams; a null result likewise becomes an empty list.
     */
    private suspend fun loadInvitees(binderInteractor:BoardFlowApi) : List<BoardCollaborator> = suspendCancellableCoroutine<List<BoardCollaborator>?>{
        binderInteractor.subscribeTeams(object:RetrieveTeamsCallback(it) {

        })
    }.orEmpty()

    internal suspend fun inviteMembers(meet:UserBinder, addInvitees:List<ContactInfo<*>>, directly:Boolean, skipNotification:Boolean, originalBinderId:String? = null) {
        Log.d(TAG, "inviteMembers addInvitees = {}, directly = {}, skipNotification = {}", addInvitees, directly, skipNotification)
        // Opens its own connection to the meet; it is released at the end even when nothing is
        // invited.
        val binder = connectBinderInteractor(meet)
        var members = loadMembers(binder)
        val existedUserIds = members.map { it.userId }
        var invitees = loadInvitees(binder)
        val existedTeamIds = invitees.map { it.groupId }
        val emails = ArrayList<String>()
        val userIds = ArrayList<String>()
        val teamIds = ArrayList<String>()
        val invitedPhoneNumbers = ArrayList<String>()
        // Each contact adds at most one entry. Active contacts are skipped, teams and owner
        // collaborators go to teamIds, disabled collaborators are dropped, and the rest are added
        // by userId, else email, else phone.
        for(contact in addInvitees) {
            if (contact.isActive) {
                continue
            }
            val userObj = contact.item
            if (userObj is Team) {
                val id = userObj.id
                if (!existedTeamIds.contains(id)) {
                    teamIds.add(id)
                }
            } else {
                if (userObj is BoardCollaborator && userObj.isOwner) {
                    // For an owner collaborator the team id comes from its permissions, not from
                    // the collaborator id.
                    val id = userObj.permissions.id
                    if (!existedTeamIds.contains(id)) {
                        teamIds.add(id)
                    }
                    continue
                }
                if (userObj is BoardCollaborator && userObj.isDisabled) {
                    continue
                }
                val email = contact.email2
                val userId = contact.userId2
                val phone = contact.phoneNumber
                // A contact with both a userId and an email is invited by userId only. Only user
                // and team ids are checked against the current members; emails and phones are
                // added as given.
                if (!TextUtils.isEmpty(userId)) {
                    if (!existedUserIds.contains(userId)) {
                        userIds.add(userId)
                    }
                } else if (!TextUtils.isEmpty(email)) {
                    emails.add(email)
                } else if (!TextUtils.isEmpty(phone)) {
                    invitedPhoneNumbers.add(phone)
                }
            }
        }
        val inviteesVO: ChatSearchRequest = ChatSearchRequest()
        inviteesVO.setEmails(emails)
        inviteesVO.setUserIds(userIds)
        inviteesVO.setTeamIds(teamIds)
        inviteesVO.setPhoneNumbers(invitedPhoneNumbers)
        // The share call is made only when at least one list has an entry, so an empty invite list
        // causes no request.
        if (emails.isNotEmpty() || userIds.isNotEmpty() || teamIds.isNotEmpty() || invitedPhoneNumbers.isNotEmpty()) {
            addInviteesToMeet(meet, inviteesVO, directly, skipNotification, originalBinderId)
        }
        binder.release()
    }

    internal suspend fun updateOriginalSessionKeyPreEntry(userBinder:UserBinder, sessionKeyTag:String) {
        Log.d(TAG, "updateOriginalSessionKeyPre Start")
        val binder = connectBinderInteractor(userBinder)
        // Runs between connect and release so that the extras update uses an open connection.
        updateOriginalSessionKey(binder, sessionKeyTag)
        binder.release()
        Log.d(TAG, "updateOriginalSessionKeyPre End")
    }

    private suspend fun updateOriginalSessionKey(binderInteractor:BoardFlowApi, sessionKeyTag:String) : Void? {
        return suspendCancellableCoroutine<Void?> {
            Log.d(TAG, "updateOriginalSessionKey")
            val params = HashMap<String, String>()
            params.put("API_originalSessionKey", sessionKeyTag)
            // Writes the original session key into the board's extras under the same key that
            // scheduleMeetEntry sends as a custom parameter.
            binderInteractor.updateExtras(params, object:ResultCallback<Void> {
                override fun onSuccess(response: Void?) {
                    Log.d(TAG, "updateOriginalSessionKey onCompleted")
                    // On success the presenter's sessionKey takes the meet's current session key,
                    // which fetchSameTagMeetsEntry later searches by.
                    sessionKey = mMeet.meetSessionKey
                    it.resume(response, null)
                }

                override fun onError2(errorCode: Int, message: String) {
                    Log.d(TAG, "updateOriginalSessionKey onError {}", message)
                    // Errors are logged and resume with null, so the caller continues and still
                    // releases the connection.
                    it.resume(null, null)
                }
            })
        }
    }

    // Only values that differ from the current meet are set; unchanged ones stay null.
    internal fun buildMeetInfoEntry(meetInfo: MeetDetail) : MeetInfoEntry {
        // These current values are the baseline for the comparison below. Recording comes from the
        // meet's recording settings, and the video and mute flags from repeatInfo.
        val recordingEnabled = meetSettings.isAutoRecording
        val hostVideoOn = mBinder.isHostVideoOn
        val participantVideoOn = mBinder.isParticipantVideoOn
        val muteOnEntry = mBinder.isMuteParticipantsUponEntry
        val factory = AppContext.getInstance().getICalFactory()
        val rrule: String
        // The stored rrule is parsed and serialized again so that it compares in the same format
        // as the edited rule. Without a factory the baseline is empty, so any non-empty edited
        // rule counts as a change.
        if (factory != null) {
            val repeatEntity: RepeatEntity? = factory.getRepeatParser().parse(mMeet.rrule)
            rrule = factory.getRepeatParser().serialize(repeatEntity)
        } else {
            rrule = ""
        }
        val changes = MeetInfoEntry()
        // Example: if the topic is unchanged, topic stays null and the server keeps it; if it was
        // renamed, the new topic is sent.
        changes.topic = if (mMeet.meetTopic != meetInfo.topic) meetInfo.topic else null
        changes.startDate = if (mMeet.scheduledStartTime != meetInfo.startTime.time) meetInfo.startTime else null
        changes.endDate = if (mMeet.scheduledEndTime != meetInfo.endTime.time) meetInfo.endTime else null
        changes.timezone = if (mMeet.meetTimezone != meetInfo.timezone) meetInfo.timezone else null
        changes.description = if (mMeet.meetAgenda != meetInfo.agenda) meetInfo.agenda else null
        changes.recordingEnabled = if (recordingEnabled != meetInfo.recordOption) meetInfo.recordOption else null
        changes.repeatRule = if (rrule != meetInfo.rrule) meetInfo.rrule else null
        changes.exdate = if (mMeet.exdate != meetInfo.exdate) meetInfo.exdate else null
        changes.hostVideoOn = if (hostVideoOn != meetInfo.isHostVideoOn) meetInfo.isHostVideoOn else null
        changes.participantVideoOn = if (participantVideoOn != meetInfo.isParticipantVideoOn) meetInfo.isParticipantVideoOn else null
        changes.duration = if (mMeet.meetReminderInterval != meetInfo.duration) meetInfo.duration else null
        changes.muteOnEntry = if (muteOnEntry != meetInfo.isMuteOnEntry) meetInfo.isMuteOnEntry else null
        changes.videoEnabled = if (mMeet.isVideoEnabled != meetInfo.isVideoEnabled) meetInfo.isVideoEnabled else null
        // audioEnabled is compared against the meet's password-protection flag and takes
        // isPasscodeOnly.
        changes.audioEnabled = if (mMeet.isPasswordProtected != meetInfo.isPasscodeOnly) meetInfo.isPasscodeOnly else null
        changes.waitingRoom = if (mMeet.isWaitingRoomEnabled != meetInfo.isWaitingRoom) meetInfo.isWaitingRoom else null
        return changes
    }

    internal suspend fun scheduleMeetEntry(meetInfo:MeetDetail) : UserBinder? {
        return suspendCancellableCoroutine<UserBinder?>{ continuation ->
            Log.d(TAG, "scheduleMeetNew")
            // A duration rejected by isDurationInvalid resumes with null straight away, so no meet
            // is created and the caller receives no binder.
            val invalidDuration = ErrorDialogUtil.isDurationInvalid(meetInfo.endTime.time - meetInfo.startTime.time)
            if (invalidDuration) {
                continuation.resume(null, null)
                return@suspendCancellableCoroutine
            }
            val customParams: MutableMap<String, String> = HashMap()
            // Video is marked disabled with API_disable_video when the notification manager
            // reports no access.
            val videoEnabled = MepCoreManager.getInstance().getNotificationManager().canAccessInfo()
            if (!videoEnabled) {
                Log.d(TAG, "schedule: video disabled")
                customParams["API_disable_video"] = "1"
            }
            // Optional flags are sent only when true, each as "1"; a false flag is simply left out
            // of the map.
            if (meetInfo.isHostVideoOn) {
                customParams["API_host_video_on"] = "1"
            }
            if (meetInfo.isParticipantVideoOn) {
                customParams["API_participant_video_on"] = "1"
            }
            if (meetInfo.isMuteOnEntry) {
                customParams["API_mute_participants_upon_entry"] = "1"
            }
            // Carries the original session key so that the new meet can be linked to the one it
            // replaces.
            customParams["API_originalSessionKey"] = mBinder.originalSessionKey

            binderInteractor.createBinderInTeam(
                meetInfo.topic,
                meetInfo.startTime.time,
                meetInfo.endTime.time,
                meetInfo.timezone,
                null,
                meetInfo.agenda,
                meetInfo.recordOption,
                meetInfo.rrule,
                meetInfo.duration,
                meetInfo.isVideoEnabled,
                meetInfo.isAudioEnabled,
                meetInfo.isWaitingRoom,
                customParams,
                mMeet.meetSessionKey, true, if(meetInfo.isAudioEnabled) mMeet.password else null, null, object:ScheduleMeetCallback(continuation, this@MeetFlowEditPresenter) {

                })
        }
    }

    internal suspend fun deleteNormalMeetEntry(meet:UserBinder) : Void? {
        return suspendCancellableCoroutine<Void?> {
            Log.d(TAG, "deleteNormalMeetNew $meet")
            // Only a meet that has neither started nor ended is deleted; otherwise the coroutine
            // resumes with null at once and nothing is sent.
            if (!meet.isMeetStarted && !meet.isMeetEnded) {
                binderInteractor.deleteBinder(meet, object:DeleteNormalMeetCallback(it) {

                })
            } else {
                Log.d(TAG, "deleteNormalMeetNew meet.isMeetStarted || meet.isMeetEnded")
                it.resume(null, null)
            }
        }
    }

    internal suspend fun setUserRemindEntry(interval:Long) : Void? {
        return suspendCancellableCoroutine<Void?> {
            Log.d(TAG, "setUserRemindNew $interval")
            // Applies the reminder interval to the current meet, not to a meet passed in.
            binderInteractor.moveBinder(mMeet, interval, object:CompletionCallback(it) {

            })
        }
    }

    internal suspend fun fetchSameTagMeetsEntry() : Collection<UserBinder>? {
        return suspendCancellableCoroutine<Collection<UserBinder>?> {
            // With an empty session key there is nothing to search for, so the result is null
            // rather than an empty collection.
            if (!StringUtils.isEmpty(sessionKey)) {
                Log.d(TAG, "fetchAllMeetsHasSameMeetTag")
                binderInteractor.fetchBindersByKeyword(sessionKey, object: FetchSameTagMeetsCallback(it) {

                })
            } else {
                it.resume(null, null)
            }
        }
    }

    /**
     * Produces the MeetDetail that opens the edit form in edit mode, the reverse of what
     * buildMeetInfoEntry compares against.
     */
    internal fun toMeetInfoEntry(meet:UserBinder): MeetDetail {
        val info = MeetDetail()
        info.topic = meet.meetTopic
        info.agenda = meet.meetAgenda
        info.startTime = Date(meet.scheduledStartTime)
        info.endTime = Date(meet.scheduledEndTime)
        info.rrule = meet.rrule
        info.timezone = meet.meetTimezone
        info.exdate = meet.exdate
        info.isEditMode = true
        info.isParticipantVideoOn = meet.isParticipantVideoOn
        info.isHostVideoOn = meet.isHostVideoOn
        // Recording comes from the presenter's settings, not from the meet passed in.
        info.recordOption = meetSettings.isAutoRecording
        info.duration = meet.meetReminderInterval
        info.isMuteOnEntry = meet.isMuteParticipantsOnEntry
        info.isWaitingRoom = meet.isWaitingRoomEnabled
        info.isAudioEnabled = meet.isPasswordProtected
        info.isVideoEnabled = meet.isVideoEnabled
        return info
    }

    override fun attachView(view:MemberListView) {
        // Each call starts a new MainScope, so the view-creation flow is not cancelled by any
        // other scope here.
        MainScope().launch { OnViewCreateCoroutine(view, this@MeetFlowEditPresenter)(this) }
    }

    override fun saveMeet(meetInfo:MeetDetail, invitees:List<ContactInfo<*>>, addInvitees:List<ContactInfo<*>>, removeMembers:List<BoardCollaborator>) {
        MainScope().launch { NormalMeetInfoUpdateScope(meetInfo, this@MeetFlowEditPresenter, addInvitees, removeMembers).run(this) }
    }

    override fun onMeetAction(type:Int) {
        // finished is set before the action type is checked, so even an unmatched type marks the
        // presenter finished.
        finished = true
        when(type) {
            // Each action runs on MainScope, where it tells the view: its requests suspend it
            // until their answers come.
            10 -> MainScope().launch{
                launch { DeleteRecurringMeetContinuation(this@MeetFlowEditPresenter)() }
            }
            // Type 30 deletes every meet in the series; any other value does nothing further.
            30 -> deleteAllMeet()

        }
    }

    override fun saveRepeatMeet(meetInfo:MeetDetail, addInvitees:List<ContactInfo<*>>, removeMembers:List<BoardCollaborator>) {
        MainScope().launch {
            // The series update receives the edited info along with the invitees to add and the
            // members to remove.
            launch { UpdateRecurringMeetAll(this@MeetFlowEditPresenter, addInvitees, removeMembers, meetInfo)() }
        }
    }

    override fun updateMeetWithType(meetInfo:MeetDetail, addInvitees:List<ContactInfo<*>>, removeMembers:List<BoardCollaborator>, updateWhat:Int) {
        MainScope().launch {
            // updateWhat is not passed to RecurringMeetInfoUpdateCoroutine.
            launch { RecurringMeetInfoUpdateCoroutine(this@MeetFlowEditPresenter, meetInfo, addInvitees, removeMembers).run() }
        }
    }

    override fun deleteMeet() {
        MainScope().launch {
            launch { DeleteNormalMeetContinuation(this@MeetFlowEditPresenter)() }
        }
    }

    private fun deleteAllMeet() {
        MainScope().launch {
            launch { DeleteAllMeetContinuation(this@MeetFlowEditPresenter)() }
        }
    }

    internal suspend fun removeMembersCoroutine(userBinder:UserBinder, removeMembers : List<BoardCollaborator>) {
        Log.d(TAG, "removeMembers Start")
        val binder = connectBinderInteractor(userBinder)
        // Owners are matched by groupId and others by userId. Example: removing an owner of group
        // G and user U gives the ids [G, U].
        val removeMemberUserIds = removeMembers.map {
            if (it.isOwner)
                it.groupId
            else
                it.userId
        }

        // Members are filtered on userId and team invitees on groupId, so only entries still
        // present are sent for removal.
        val existedMembers = loadMembers(binder).filter {
            removeMemberUserIds.contains(it.userId)
        }
        val existedInvitees =  loadInvitees(binder).filter {
            removeMemberUserIds.contains(it.groupId)
        }
        val removeAll = arrayListOf<BoardCollaborator>()
        removeAll.addAll(existedMembers)
        removeAll.addAll(existedInvitees)
        // The combined list is sorted again by isOwner inside removeMembersFromBinder before the
        // connection is released.
        removeMembersFromBinder(binder, removeAll)
        binder.release()
        Log.d(TAG, "removeMembers End")
    }
}
