/*
 * Holds the editing state for a meeting-request action and turns it into the JSON stored on the
 * transaction. initMeetRequestData fills inputData from the existing transaction, from a template
 * or from defaults. It then settles the participants, refreshes their presence and queries free
 * time slots, and reports progress through queryState and contactsReady. syncMeetRequest copies
 * inputData into meetRequest and writes buildSummaryJson into config.customData, and
 * hasCustomDataChanged compares that meetRequest with the stored one. Every step shares inputData,
 * so the participants must be final before the time-slot query reads them.
 */
package app.meet

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.binder2.MepCoreManager
import app.contact.ContactInfo
import app.interactor.AppContext
import app.interactor.ResultCallback
import app.media2.DisplayNames
import app.media2.ErrorDialogUtil
import app.media2.WorkflowUtil
import app.model2.BoardCollaborator as BinderMember
import app.model2.GroupMember
import app.model2.Transaction
import app.model2.User
import app.model2.WorkflowRole
import app.step.StepTemplate
import app.util.MeetRequestJson
import app.workflow.Quorum
import com.google.gson.Gson
import com.belrazo.binder.ui.action.TransactionViewModel
import com.belrazo.binder.ui.action.generateMultiSteps
import com.belrazo.binder.ui.vo.GoogleContact
import com.belrazo.binder.ui.vo.LocalContact
import com.belrazo.util.Log
import java.util.Calendar
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

class MeetRequestViewModel: TransactionViewModel() {
    /**
     * Last slots returned by the query; set to null when the query is skipped for placeholder ids.
     */
    var timeSlots: List<TimeSlot>? = null
    /**
     * Created lazily by syncMeetRequest; while it is null, buildSummaryJson falls back to the
     * parent's JSON and hasCustomDataChanged compares against null.
     */
    private var meetRequest: CreateMeetRequest? = null
    /**
     * Set by the time-slot query when any queried id is a field placeholder.
     */
    var hasEmailInvitee: Boolean = false
    val queryState = MutableLiveData<QueryState>()
    private val userService = MepCoreManager.getInstance().getPinManager()
    /**
     * Set to 1 after each successful presence batch, so observers of a large list can see it
     * several times.
     */
    val contactsReady = MutableLiveData<Int>()
    /**
     * Used as the creator and the default host.
     */
    val hostUser: User
        get() = tempBinder.owner

    var inputData = MeetInputData()
        private set

    init {
        config.maxParticipants = 40
        config.quorum = Quorum.ANYONE
        actionData.type = 40
    }

    /**
     * Turns the callback lookup into a suspend call; an error resumes with null, so the caller
     * adds no users instead of failing.
     */
    private suspend fun queryUserObjectsSuspend(userIds: List<String>): List<GroupMember>? {
        return suspendCancellableCoroutine { continuation ->
            MepCoreManager.getInstance().connectionManager.fetchGroupsByIds(
                userIds,
                object : ResultCallback<List<GroupMember>> {
                    override fun onSuccess(response: List<GroupMember>) {
                        continuation.resume(response, null)
                    }

                    override fun onError2(errorCode: Int, message: String) {
                        continuation.resume(null, null)
                    }
                }
            )
        }
    }

    /**
     * Rebuilds the participants from a stored request in edit mode. It returns before the lookups
     * finish; the coroutine ends by refreshing presence and querying slots, which is why the edit
     * branch of initMeetRequestData does not call them itself.
     */
    private fun  resolveParticipants(hostId: String, participants: List<CreateMeetRequest.User>) {

        val userIds = mutableListOf<String>().apply {
            addAll(participants.mapNotNull { it.id.takeUnless { id -> id.isNullOrEmpty() } })
        }
        // Blank emails and phones are dropped, as blank ids are.
        var email_invitees = participants.mapNotNull { it.email.takeUnless { email -> email.isNullOrEmpty()  } }
        var phone_invitees = participants.mapNotNull { it.phone.takeUnless { phone -> phone.isNullOrEmpty()  } }
        var roleHost: WorkflowRole? = null
        // When the creator is the host no lookup is needed; otherwise hostId is either a
        // placeholder matched to a workflow role or a real id queued for lookup.
        if (inputData.creator!!.getUserId() != hostId) {
            if (WorkflowUtil.isFieldPlaceholder(hostId)) {
                // The role with the longest name that appears inside the placeholder id is matched.
                roleHost = workflow?.roles?.filter { role -> hostId.contains(role.roleName) }?.maxByOrNull { role -> role.roleName.length }
            } else {
                userIds.add(hostId)
            }

        } else {
             inputData.host = inputData.creator
            inputData.participants!!.add(ContactInfo.createFromUser(inputData.host))
        }
        viewModelScope.launch {
            val listUser = mutableListOf<User>()
            roleHost?.let { listUser.add(it)}
            if (userIds.isNotEmpty()) {
                val connectManager = MepCoreManager.getInstance().getConnectionManager()

                // With contacts disabled, each id is looked up locally as a user, then a chat,
                // then a team; the first hit wins and ids with no hit are dropped. Otherwise one
                // remote query resolves all ids.
                if (!app.res.ContactsConfig.isContactsEnabled()) {
                    userIds.forEach {
                        val user = connectManager.findUser(it)
                            ?: connectManager.findChat(it)
                            ?: connectManager.findTeam(it)
                        user?.let { u -> listUser.add(u) }
                    }
                } else {
                    queryUserObjectsSuspend(userIds)?.let { listUser.addAll(it) }
                }
            }
             // The user whose id equals hostId becomes the host; a user already present by id is
             // not added twice. A null participant list makes the check not false, so nothing is
             // added.
             listUser.forEach {
                 if (it.getUserId() == hostId) {
                     inputData.host = it
                 }
                 if (inputData.participants?.any { c -> c.getUserId2() == it.getUserId() } == false)
                     inputData.participants!!.add(ContactInfo.createFromUser(it))
             }
            // An email already held by an assignee is skipped, since assignees join through
            // buildParticipantList; a null assignee list skips every email, and the phone loop
            // below works the same way.
            email_invitees.forEach {
                if( inputData.assigneeList?.map { it.email }?.contains(it) == false ) {
                    val contact = GoogleContact()
                    contact.setEmail(it)
                    inputData.participants!!.add(ContactInfo.createFromGoogleContact(contact))
                }
            }

            phone_invitees.forEach {
                if( inputData.assigneeList?.map { it.phoneNumber }?.contains(it) == false ) {
                    val contact = LocalContact()
                    contact.phoneNum = (it)
                    inputData.participants!!.add(ContactInfo.createFromLocalContact(contact))
                }
            }
            // The step assignees join the participants, as for a new request.
            inputData.participants = inputData.buildParticipantList()
            fetchUserInfo(inputData.participants)
            queryMeetRequestTimeSlots()
        }
    }

    /**
     * With no current transaction the old value is null, so any non-null meetRequest counts as
     * changed; otherwise CreateMeetRequest equality decides.
     */
    override fun Transaction.hasCustomDataChanged(): Boolean {
        val oldMeetRequest = currentTransaction()?.let { MeetRequestJson.parse(it.dataJson) }
        return oldMeetRequest != meetRequest
    }

    fun syncMeetRequest() {

        if (meetRequest == null)
            meetRequest = CreateMeetRequest()

        val meetRequest = meetRequest!!

        // Minutes and days become milliseconds in Long: 30 minutes is 1,800,000 ms, and 30 days is
        // 2,592,000,000 ms, which exceeds the Int range.
        meetRequest.duration = inputData.duration.toLong() * 60 * 1000
        meetRequest.scheduleWindow = inputData.scheduleWindow.toLong() * 24 * 3600 * 1000
        // Needs inputData.host set; the name goes through DisplayNames.fallbackName.
        meetRequest.host = CreateMeetRequest.User(inputData.host!!.userId, DisplayNames.fallbackName(inputData.host!!))
        meetRequest.session = inputData.session
        if (meetRequest.participants == null)
            meetRequest.participants = ArrayList()

        // The list is rebuilt on every sync, so removed invitees do not linger.
        meetRequest.participants!!.clear()
        var invitee = ArrayList<ContactInfo<*>>()
        inputData.participants!!.forEach{
            // The host and all assignees are left out; a BinderMember assignee is compared by
            // identifier, any other by user id.
            if (it.getUserId2() != inputData.host!!.userId && !inputData.assigneeList!!.map { a -> if (a is BinderMember) a.getIdentifier() else a.getUserId() }.contains(it.getUserId2())) {
                invitee.add(it)
            }
        }
        invitee.forEach {
            // Users keep id and name, email contacts only the email, phone contacts only the
            // phone; any other item type is dropped.
            when (val item = it.getItem()) {
                is User -> {
                    meetRequest.participants!!.add(CreateMeetRequest.User(item.getUserId(), DisplayNames.fallbackName(item)))
                }
                is GoogleContact -> {
                    meetRequest.participants!!.add(CreateMeetRequest.User(email = item.email))
                }
                is LocalContact -> {
                    meetRequest.participants!!.add(CreateMeetRequest.User(phone = item.phoneNum))
                }
            }
        }
        // Must run last, once meetRequest holds every field.
        config.customData = buildSummaryJson()
    }

    override fun initActionData() {
        Log.d("MeetRequestViewModel", "generateSteps: ")
        // Each generated step gets the single confirm action.
        generateMultiSteps { actions ->
            actions.add(confirmAction())
        }
    }

    override fun getStepTemplate(): StepTemplate {
        val template = StepTemplate()

        template.actions.add(confirmAction())

        return template
    }

    override fun buildSummaryJson(): String {
        meetRequest?.let {
            // The Gson output is parsed back into a JSONObject so the request nests as an object
            // under "meetRequest" rather than as an escaped string.
            val inner = JSONObject(Gson().toJson(it))
            val json = JSONObject()
            json.put("meetRequest", inner)
            return json.toString()
        }
        return super.buildSummaryJson()
    }

    fun initMeetRequestData() {
        // A duration of 0 means inputData has not been filled; a non-zero value means the screen
        // is revisited, so the user's edits are kept.
        if(isEditMode() && inputData.duration == 0) {
            currentTransaction()?.let {
                var customData = it.dataJson
                var parsedData = MeetRequestJson.parse(customData)
                inputData.session = parsedData.session
                // Integer division: 1,800,000 ms gives 30 minutes, and any leftover milliseconds
                // are dropped.
                inputData.duration = (parsedData.duration / (60 * 1000)).toInt()
                inputData.scheduleWindow = (parsedData.scheduleWindow / (24 * 3600 * 1000)).toInt()
                inputData.creator = hostUser
                inputData.participants = mutableListOf<ContactInfo<*>>()
                inputData.assigneeList = mutableListOf()
                steps.forEach {
                    if (it.assignee != null) {
                        inputData.assigneeList!!.add(it.assignee!!)
                    }
                }
                // Without stored participants nothing further runs here, so neither presence nor
                // slots are queried. The host id comes from the stored host, else from the first
                // assignee; with no assignee, get(0) throws.
                parsedData.participants?.let { participants ->
                    val hostId = parsedData.host?.let { h->
                        h.id
                    }?: inputData.assigneeList?.get(0)!!.userId
                    resolveParticipants(hostId, participants)

                }
            }
        } else {
            if(inputData.duration == 0) {
                inputData = MeetInputData()
                // A template supplies the saved settings. Without one, the session follows server
                // enforcement checked in order private, password, waiting room, so exactly one
                // flag is set, with defaults of 30 minutes and 30 days.
                actionTemplate?.let {
                    var customData = (it as Transaction).dataJson
                    var parsedData = MeetRequestJson.parse(customData)
                    inputData.session = parsedData.session
                    inputData.duration = (parsedData.duration / (60 * 1000)).toInt()
                    inputData.scheduleWindow = (parsedData.scheduleWindow / (24 * 3600 * 1000)).toInt()
                }?: run {
                    inputData.session = CreateMeetRequest.Session()
                    val meetPermission = MepCoreManager.getInstance().sessionManager
                    inputData.session?.apply {
                        if (meetPermission.isPrivateMeetingEnforced) {
                            isPrivate = true
                        } else if (meetPermission.isMeetingPasswordEnforced) {
                            passwordProtected = true
                        } else {
                            enableWaitingRoom = true
                        }
                    }
                    inputData.duration = 30
                    inputData.scheduleWindow = 30
                }

                inputData.creator = hostUser
                inputData.host = inputData.creator
                inputData.participants = mutableListOf<ContactInfo<*>>()
                // The creator starts as both host and first participant.
                inputData.participants!!.add(ContactInfo.createFromUser(inputData.host))
                inputData.assigneeList = mutableListOf()
                steps.forEach {
                    if (it.assignee != null) {
                        inputData.assigneeList!!.add(it.assignee!!)
                    }
                }
            } else {
                // Removes at most one participant: the first that is an assignee, is not the host
                // and is absent from the last synced meetRequest. With meetRequest null, nothing
                // is removed.
                inputData.assigneeList?.let { assignees ->
                    inputData.participants?.let { assigneesInfo ->
                        val iterator = assigneesInfo.iterator()
                        while (iterator.hasNext()){
                            val info = iterator.next()
                            if (assignees.map { it.getUserId() }.contains(info.getUserId2())
                                && info.getUserId2() != inputData.host?.getUserId()
                                && meetRequest?.participants?.none { p -> p.id == info.getUserId2() } == true) {
                                iterator.remove()
                                break
                            }
                        }
                    }
                }
                // Assignees are read again from the steps, which may have changed since the last
                // visit.
                inputData.assigneeList = mutableListOf()
                steps.forEach {
                    if (it.assignee != null) {
                        inputData.assigneeList!!.add(it.assignee!!)
                    }
                }
                var participants = mutableListOf<ContactInfo<*>>()
                inputData.assigneeList?.forEach{
                    participants.add(ContactInfo(it))
                }
                // Drops email and phone invitees that match an assignee user's email or phone.
                removeDuplicateContacts(participants)
            }
            // The step assignees join the participants that the query, the preview and the sync read.
            inputData.participants = inputData.buildParticipantList()
            fetchUserInfo(inputData.participants)
            queryMeetRequestTimeSlots()
        }

    }

    fun canAccessGoogleContacts(): Boolean {
        // Both checks must pass; with contacts disabled the other check is not consulted.
        return app.res.ContactsConfig.isContactsEnabled() && MepCoreManager.getInstance().notificationManager.canAutoRecord()
    }

    fun canAccessLocalContacts(): Boolean {
        return app.res.ContactsConfig.isContactsEnabled() && MepCoreManager.getInstance().notificationManager.canSubscribe()
    }

    fun queryMeetRequestTimeSlots() {
        Log.d("MeetRequestViewModel", "queryMeetRequestTimeSlots: ")
        viewModelScope.launch {
            // The window starts two hours from now and ends at the last millisecond of the day it
            // reaches, in local time. At 10:00 with a 30-day window, it starts at 12:00 today and
            // ends at 23:59:59.999 thirty days later.
            val startTime = Calendar.getInstance().getTimeInMillis() + 2 * 3600 * 1000
            val tmpEndTime =
                (startTime + inputData.scheduleWindow.toLong() * (24 * 3600 * 1000))
            var endTime = Calendar.getInstance().let {
                it.timeInMillis = tmpEndTime
                it.set(Calendar.HOUR_OF_DAY, 23)
                it.set(Calendar.MINUTE, 59)
                it.set(Calendar.SECOND, 59)
                it.set(Calendar.MILLISECOND, 999)
                it.timeInMillis
            }
            Log.d("MeetRequestViewModel", "tmpEndTime=$tmpEndTime, endTime=$endTime")
            // Only in-app users are queried; email and phone contacts and BinderMember owners are
            // left out.
            val participants = inputData.participants!!.filter {
                it.getItem() !is GoogleContact && it.getItem() !is LocalContact && !(it.getItem() is BinderMember && (it.getItem() as BinderMember).isOwner)
            }
            val allContacts: MutableList<ContactInfo<*>> = mutableListOf()
            participants.forEach {
                allContacts.add(it)
            }
            val contacts: MutableList<String> = mutableListOf<String>()
            allContacts.forEach {
                contacts.add(it.getUserId2())
            }
            // This count includes email and phone invitees, unlike the ids queried.
            val number = inputData.participants!!.size
            // The server limit is capped at 10, and 0 counts as unset: a limit of 6 gives 6, 25
            // gives 10, 0 gives 10.
            val max_time_slots_return: Int = if (ErrorDialogUtil.getMaxTimeSlots().toInt() != 0) Math.min(10, ErrorDialogUtil.getMaxTimeSlots().toInt()) else 10

            hasEmailInvitee = contacts.isNotEmpty() && contacts.any { WorkflowUtil.isFieldPlaceholder(it) }
            // The query runs for 2 up to the limit participants; a lone participant or more than
            // the limit hides the section. Placeholder ids cannot be queried, so the state becomes
            // NONEEDQUERY.
            if (number > 1 && number <= max_time_slots_return) {
                if (hasEmailInvitee) {
                    timeSlots = null
                    queryState.value = QueryState.NONEEDQUERY
                } else {
                    queryState.value = QueryState.QUERYING
                    // The meeting duration in milliseconds is passed to the fetcher with the
                    // window.
                    val meetRequestTimeout =
                        (inputData.duration.toLong()* 60 * 1000)
                    TimeSlotFetcher.queryTimeSlots(
                        viewModelScope,
                        contacts,
                        startTime,
                        endTime,
                        meetRequestTimeout,
                        onSuccess = { timeSlots ->
                            this@MeetRequestViewModel.timeSlots = timeSlots
                            if (!this@MeetRequestViewModel.timeSlots.isNullOrEmpty()) {
                                queryState.value = QueryState.SUCCESS
                            } else {
                                queryState.value = QueryState.FAILED
                            }
                        },
                        onFailure = { code, message ->
                            queryState.value = QueryState.FAILED
                        })
                }
            } else {
                queryState.value = QueryState.HIDE
            }

        }
    }

    /**
     * Only User items are refreshed; a null or empty list does nothing.
     */
    fun fetchUserInfo(contactInfoList: List<ContactInfo<*>>?) {
        if (contactInfoList != null && !contactInfoList.isEmpty()) {
            val userList: ArrayList<User> = ArrayList<User>()
            for (info in contactInfoList) {
                val `object` = info.getItem()
                if (`object` is User) {
                    userList.add((`object`))
                }
            }
            val totalCount = userList.size
            // Presence is refreshed in batches of 500 users
            val batchSize = 500
            var offset = 0
            // With 1,203 users the batches are 0–500, 500–1000 and 1000–1203; errors are ignored.
            while (offset < totalCount) {
                val endIndex = Math.min(offset + batchSize, totalCount)
                val subList = userList.subList(offset, endIndex)
                userService.refreshPresence(subList, object : ResultCallback<Void?> {
                    override fun onSuccess(response: Void?) {
                        contactsReady.value = 1
                    }

                    override fun onError2(errorCode: Int, message: String) {
                    }
                })
                offset = endIndex
            }
        }
    }

    /**
     * Compares only against User items in contacts, by email for email invitees and by phone for
     * phone invitees; other participants stay, and a null participant list leaves nothing to do.
     */
    fun removeDuplicateContacts(contacts: List<ContactInfo<*>>) {
        val iterator = inputData.participants?.iterator()
        iterator?.let {
            while (iterator.hasNext()) {
                val invitee = iterator.next()
                if (invitee.getItem() is GoogleContact) {
                    for (temp in contacts) {
                        if (temp.getItem() is User && (temp.getItem() as User).getEmail() == (invitee.getItem() as GoogleContact).getEmail()) {
                            iterator.remove()
                            break
                        }
                    }
                } else if (invitee.getItem() is LocalContact) {
                    for (temp in contacts) {
                        if (temp.getItem() is User && (temp.getItem() as User).getPhoneNumber() == (invitee.getItem() as LocalContact).phoneNum) {
                            iterator.remove()
                            break
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Builds a new action on each call; initActionData and getStepTemplate both use it, so
         * every step offers the same confirm button.
         */
        fun confirmAction(): Transaction.Action =
            Transaction.Action("Button1", "branding", "Confirm", "this is payload field", "Confirmed", false, false, false, "ACTION_TYPE_CONFIRM")
    }
}
