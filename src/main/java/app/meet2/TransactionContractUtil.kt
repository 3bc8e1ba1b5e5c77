/*
 * Builds the contact list and time-slot data for a meeting-request transaction and hands it to the
 * presenter's view. queryMeetRequestInfo parses the transaction JSON, collects host, step-assignee
 * and participant ids, and optionally remaps them with role data from the Bundle according to
 * alter. For transaction type 10 it resolves those ids through local caches, a remote group lookup
 * and the board's members, then shows the contacts and, when the current user may act, shows them
 * again with the free time slots. For type 30 it fetches the meeting by session key and reports
 * whether it is deleted and whether the current user is a member.
 */
package app.meet2

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import app.binder2.MepCoreManager
import app.binder2.TeamUtils
import app.contact.ContactInfo
import app.core.UserFetcher
import app.interactor.AppContext
import app.interactor.ResultCallback
import app.media2.WorkflowUtil
import app.meet.CreateMeetRequest
import app.meet.TimeSlotFetcher
import app.meet.TimeSlot
import app.model2.Board
import app.model2.BoardCollaborator
import app.model2.Entity
import app.model2.GroupMember
import app.model2.Team
import app.model2.Transaction
import app.model2.User
import app.model2.UserBinder
import app.model2.WorkflowRole
import app.util.MeetRequestJson
import app.callback.BooleanCallback
import com.belrazo.binder.ui.vo.GoogleContact
import com.belrazo.binder.ui.vo.LocalContact
import com.belrazo.util.Log
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import parcel.ParcelUtils
import steps.ui.TransactionStepViews
import app.text.StringUtils

/**
 * With no board there is nothing to compare against, so the ids come back unchanged; otherwise ids
 * of the board's deleted members are dropped.
 */
suspend fun TransactionPresenter.filterOutDeletedUserIds(userIds: List<String>, binderObject: Board?): List<String> {
    return if (binderObject == null) userIds
    else filterDeletedMemberIds(binderObject, userIds)
}

/**
 * Returns the board users whose userId is in unfindIds, in the board's order; a null user list
 * gives an empty result.
 */
private fun findMembersByIds(
    binderObject: Board,
    unfindIds: List<String>
): List<User> {
    val list = mutableListOf<User>()
    binderObject.users?.let { users -> list.addAll( users.filter { unfindIds.contains(it.userId) }) }
    return list
}

/**
 * Bridges the callback lookup into a suspend call; any error resumes with null rather than
 * throwing, so callers treat null as "nothing found remotely".
 */
private suspend fun queryUsersByIds(unfindIds: List<String>): List<GroupMember>? {
    return suspendCancellableCoroutine { continuation ->
        MepCoreManager.getInstance().connectionManager.fetchGroupsByIds(
            unfindIds, object : ResultCallback<List<GroupMember>> {
                override fun onSuccess(result: List<GroupMember>) {
                    continuation.resume(result, null)
                }

                override fun onError2(errorCode: Int, errorMsg: String) {
                    continuation.resume(null, null)
                }
            }
        )
    }
}

/**
 * Resolves ids into contacts in three tiers: a first lookup (local caches for external users, a
 * remote group fetch for internal users), then the board's members, then a fallback for ids still
 * unresolved and not deleted. Those fallbacks become LocalContacts named from the request's host
 * or participant. Every non-empty participant email and phone is then added as its own contact,
 * whether or not that participant was already resolved by id.
 */
suspend fun TransactionPresenter.queryUserObjectByIds(
    meetResultData: CreateMeetRequest,
    userIds: List<String>,
    binderObject: Board
): List<ContactInfo<*>> {
    val list = mutableListOf<ContactInfo<*>>()
    // Only filled when both lookup tiers miss; ids of deleted board members never reach it.
    val unFindIds = mutableListOf<String>() // 本地和binder成员中都找不到、且未被删除的成员id
    if (userIds.isNotEmpty()) {
        val local = mutableListOf<User>()
        // The current user's internal flag picks the lookup path: external users search the local
        // caches, internal users query the server.
        val currentUser = app.interactor.MyProfileInteractorImpl.getInstance().currentUser
        if (!currentUser.isInternalUser) { // 从本地缓存查找User
            // The current user is matched directly; other ids are tried as a user, then a chat,
            // then a team, and the first non-null hit is kept.
            userIds.forEach { p ->
                (if (p == currentUser.userId) currentUser
                else (MepCoreManager.getInstance().connectionManager.findUser(p) ?:
                MepCoreManager.getInstance().connectionManager.findChat(p) ?:
                MepCoreManager.getInstance().connectionManager.findTeam(p)) )?.let { local.add(it) }
            }
            if (local.size < userIds.size) { // 本地没有找到全部用户，再从binder成员中查找
                // The missing label lets the inner block read this outer list of ids not found
                // locally.
                mutableListOf<String>().apply missing@{
                    userIds.forEach { p ->
                        if (local.map { it.userId }.contains(p)) return@forEach
                        add(p)
                    }
                    val memberList = findMembersByIds(binderObject, this)
                    local.addAll(memberList)
                    // A size mismatch means some ids are not board members; only those that are
                    // also not deleted are kept as unresolved.
                    if (memberList.size != this.size) { // 说明还有没有找到的数据，那些可能是被删除的id
                        mutableListOf<String>().apply {
                            this@missing.forEach { p ->
                                if (memberList.map { it.userId }.contains(p)) return@forEach
                                add(p)
                            }
                            unFindIds.addAll(filterDeletedMemberIds(binderObject, this))
                        }
                    }
                }
            }
        } else {
            val groupMembers = queryUsersByIds(userIds)
            // The remote result is trusted alone only when its size equals the request size; a
            // null or shorter result falls through to the board lookup.
            if (groupMembers != null && groupMembers.size == userIds.size) {
                local.addAll(groupMembers)
            } else { // 查询不到或数量不符时，再从binder成员中查找
                // Partial remote results are still kept, and only ids absent from them are
                // searched among the board members.
                groupMembers?.let { local.addAll(groupMembers) }
                mutableListOf<String>().apply missing@{
                    userIds.forEach { p ->
                        if (groupMembers != null && groupMembers.map { it.userId }.contains(p)) return@forEach
                        add(p)
                    }
                    val memberList = findMembersByIds(binderObject, this)
                    local.addAll(memberList)
                    if (memberList.size != this.size) { // 说明还有没有找到的数据，那些可能是被删除的id
                        mutableListOf<String>().apply {
                            this@missing.forEach { p ->
                                if (memberList.map { it.userId }.contains(p)) return@forEach
                                add(p)
                            }
                            unFindIds.addAll(filterDeletedMemberIds(binderObject, this))
                        }
                    }
                }
            }
        }
        // Resolved users go first in the result, ahead of the unresolved fallbacks, emails and
        // phones added below.
        list.addAll(local.map { ContactInfo.createFrom(it) })
    }

    val client = meetResultData.participants?.mapNotNull { it.email }?.filter { it.isNotEmpty() }
    val phone = meetResultData.participants?.mapNotNull { it.phone }?.filter { it.isNotEmpty() }
    unFindIds.forEach { doubleId ->
        val contact = LocalContact()
        // The host is checked before participants, so an id used by both is named from the host.
        val participant = if (meetResultData.host?.id == doubleId) meetResultData.host
        else meetResultData.participants?.find { it.id == doubleId }
        contact.apply {
            name = participant?.name ?: ""
            userId = participant?.id ?: ""
        }
        list.add(ContactInfo.createFromLocalContact(contact))
        Log.d("TransactionContractUtil", "queryUserObjectByIds: unFindIds -> ${contact.name}")
    }

    // Emails become GoogleContacts and phones LocalContacts, in participant order.
    client?.forEach { s ->
        val contact = GoogleContact()
        contact.email = s
        list.add(ContactInfo.createFromGoogleContact(contact))
    }
    phone?.forEach { s ->
        val contact = LocalContact()
        contact.phoneNum = s
        list.add(ContactInfo.createFromLocalContact(contact))
    }
    return list
}

/**
 * 移除被删除的成员ID：[userIds]中去掉[binderObject]已删除成员的ID
 */
private fun filterDeletedMemberIds(binderObject: Board, userIds: List<String>): List<String> {
    val list = mutableListOf<String>()
    // Keeps input order; when the board has no deleted-user list, every id is kept.
    userIds.forEach { p -> if(binderObject.activeDeletedUsers?.map { it.userId }?.contains(p) == true) return@forEach; list.add(p) }
    return list
}

/**
 * Wraps the callback fetch of a meeting by id into a suspend call that never throws; failures come
 * back as a result with no meeting.
 */
private suspend fun TransactionPresenter.queryMeetByMeetId(meetId: String): WrapMeetResult{
    return suspendCancellableCoroutine { continuation ->
        UserFetcher.fetchUser(meetId, object : BooleanCallback<UserBinder> {
            override fun onSuccess(result: UserBinder) {
                Log.d("TransactionContractUtil", "queryMeetByMeetId: completed")
                continuation.resume(WrapMeetResult(result), null)
            }

            override fun onError(errorCode: Int, errorMsg: String) {
                Log.e("TransactionContractUtil", "queryMeetByMeetId: errorCode={}, errorMsg={}", errorCode, errorMsg)
                // Error code 7 is the one case reported with the deleted flag set; all other
                // errors leave it false.
                if (errorCode == 7)
                    continuation.resume(WrapMeetResult(null, true), null)
                else
                    continuation.resume(WrapMeetResult(null, false), null)
            }
        })
    }
}

/**
 * Queries free time slots for the given users over a window that starts two hours from now; the
 * error callback resumes with null.
 */
private suspend fun queryMeetUsersInTimeWindow(
    presenter: TransactionPresenter,
    coroutineScope: CoroutineScope?,
    meetResultData: CreateMeetRequest,
    userIds: List<String>
): List<TimeSlot>? {
    return suspendCancellableCoroutine { continuation ->
        // 从两小时后开始，截止到窗口结束当天的最后一刻
        val calendar = Calendar.getInstance()
        // Two hours is 2 * 60 * 60 * 1000 = 7,200,000 ms added to the current time.
        val startTime = calendar.timeInMillis + 2 * 60 * 60 * 1000
        val endTime = startTime + meetResultData.scheduleWindow
        // The end is moved to 23:59:59.999 of its own day, so a start at 09:00 with a one-day
        // window ends at 11:00 the next day, widened to the last millisecond of that day.
        calendar.timeInMillis = endTime
        calendar[Calendar.HOUR_OF_DAY] = 23
        calendar[Calendar.MINUTE] = 59
        calendar[Calendar.SECOND] = 59
        calendar[Calendar.MILLISECOND] = 999
        // The scope is force-unwrapped, so a null scope fails here.
        TimeSlotFetcher.queryTimeSlots(coroutineScope!!, userIds, startTime, calendar.timeInMillis, meetResultData.duration,
            { timeSlots ->
                if ((presenter.baseObject as Transaction).transactionType == 10) {
                    continuation.resume(timeSlots, null)
                }
            },
            { errorCode, errorMsg ->
                continuation.resume(null, null)
            }
        )
    }
}

/**
 * @param alter 100-只按角色标签展示联系人，
 *              101-按已分配的角色转换成员ID，
 *              102-用角色标签补全占位联系人的名称
 * */
fun TransactionPresenter.queryMeetRequestInfo(coroutineScope: CoroutineScope, alter: Int, args: Bundle) {
    // Assumes the presenter's base object is a Transaction; any other type throws at this cast.
    val transaction = baseObject as Transaction
    val jsonObject = transaction.dataJson
    val meetResultData = MeetRequestJson.parse(jsonObject)
    val userIds = mutableListOf<String>()
    var owner: Entity? = null
    val myUserId = app.interactor.MyProfileInteractorImpl.getInstance().currentUser.userId
    // Ids are gathered host first, then step assignees, then participants, with duplicates
    // skipped; for host a, steps [b, owner o, a] and participants [c, b], userIds becomes [a, b,
    // c] and owner becomes o.
    meetResultData.host?.id?.let {if (it.isNotEmpty()) userIds.add(it)}
    // True when any step is assigned to the current user; it seeds whether the time-slot query is
    // run.
    val assignedMySome = transaction.steps.let { list ->
        val isMine = list.any { enclosure -> TransactionStepViews.isAssigneeMe(enclosure.assignee) }
        isMine
    }
    transaction.steps.forEach { step ->
        if (step.assignee.isOwner) owner = step.assignee
        else if (!userIds.contains(step.assignee.userId)) userIds.add(step.assignee.userId)
    }
    meetResultData.participants?.forEach {
        val userId = it.id?:""
        if (userId.isNotEmpty() && !userIds.contains(userId))
            userIds.add(userId)
    }
    when(alter) {
        // Shows only role-label contacts and returns before any lookup or coroutine is started.
        100 -> {
            val contacts = mutableListOf<ContactInfo<*>>()
            val contactsLabel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                args.getParcelable("workflow_role_labels", Parcelable::class.java)
            } else {
                args.getParcelable<Parcelable>("workflow_role_labels")
            }
            // With no label map every id is skipped, so the view gets an empty contact list.
            val labelsMap: Map<String, String>? = ParcelUtils.unwrapParcel(contactsLabel)
            userIds.forEach { ue ->
                if (labelsMap == null) return@forEach
                // An id matches the first label key it contains as a substring, and each match
                // adds one WorkflowRole contact.
                labelsMap.keys.find { !StringUtils.isEmpty(ue) && ue.contains(it) }?.let { key ->
                    contacts.add(ContactInfo.createFromBinderObject(WorkflowRole(key, labelsMap[key]!!, null)))
                }
            }
            view.showTransactionData(meetResultData, null, null, false, false, contacts, true)
            return
        }
        101 -> {
            // Replaces every id with the userId2 of its assigned role contact, so ids with no
            // matching role key are dropped.
            val contactsMap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                args.getParcelable("workflow_assigned_roles", Parcelable::class.java)
            } else {
                args.getParcelable<Parcelable>("workflow_assigned_roles")
            }
            mutableListOf<String>().apply {
                val r: Map<String, ContactInfo<*>>? = ParcelUtils.unwrapParcel(contactsMap)
                userIds.forEach { ue ->
                    if (r == null) return@forEach
                    r.keys.find { !StringUtils.isEmpty(ue) && ue.contains(it) }?.let { key ->
                        r[key]?.let { f ->
                            if (f.item is Team) owner = f.item as Team // 团队作为负责人单独处理，不加入成员ID
                            else add(f.userId2)
                        }
                    }
                }
                // The collected ids replace the original list only after the loop, because the
                // loop still reads userIds.
                userIds.clear()
                userIds.addAll(this)
            }
        }
    }
    // True when the current user is not among the collected ids; passed to the view as the
    // "undone" flag and recomputed for type 30.
    var finallyMySomeStatusUndone = !userIds.contains(myUserId)
    coroutineScope.launch {
        when(transaction.transactionType) {
            10 -> {
                // The time-slot step runs only if a step is assigned to the current user and the
                // last workflow is still in status 10, the transaction is not closed and the
                // workflow step is not in status 50.
                var finallyMySomeStatusDone = assignedMySome
                binderObject.lastWorkflow?.let { lastWorkflow ->
                    if (lastWorkflow.status != 10 || (transaction.isClosed == true)
                        || transaction.workflowStep.status == 50) {
                        finallyMySomeStatusDone = false
                    }
                }
                // An alter of 101 forces the time-slot step regardless of the checks above.
                if (alter == 101) {
                    finallyMySomeStatusDone = true
                }
                var contacts = mutableListOf<ContactInfo<*>>()
                val ready2Del = mutableListOf<String>()
                // Placeholder ids are kept out of the user lookup and later matched to workflow
                // roles by role name.
                userIds.forEach { if(WorkflowUtil.isFieldPlaceholder(it)) ready2Del.add(it.toString()) } // 剔除占位值，占位值按角色名称单独匹配
                userIds.removeAll(ready2Del)
                contacts.addAll(queryUserObjectByIds(meetResultData, userIds, binderObject))
                ready2Del.forEach { placeholder ->
                    binderObject.lastWorkflow?.let { wf ->
                        wf.roles
                            .find { placeholder.contains(it.roleName) }
                            ?.let { workflowRole ->
                                contacts.add(ContactInfo.createFromBinderObject(workflowRole))
                            }
                    }
                }

                val contactsLabel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    args.getParcelable("workflow_role_labels", Parcelable::class.java)
                } else {
                    args.getParcelable<Parcelable>("workflow_role_labels")
                }
                val lablesMap: Map<String, String>? = ParcelUtils.unwrapParcel(contactsLabel)
                // The owner is inserted at index 1 when contacts exist, so it sits right after the
                // first contact, or first when the list is empty.
                owner?.let { contacts.add(if (contacts.isNotEmpty()) 1 else 0, ContactInfo.createFrom(it)) }
                if (alter == 102) { // 用角色标签补全占位联系人的名称
                    contacts.forEach contact@{
                        when(val item = it.item) {
                            is LocalContact -> {
                                if (!item.name.isNullOrEmpty()) return@contact
                                // A LocalContact with an empty name takes the label of the first
                                // role-label key contained in its userId.
                                val roleLabels = binderObject.lastWorkflow.roleLabels
                                roleLabels.keys.forEach { k ->
                                    if (!StringUtils.isEmpty(item.userId) && item.userId.contains(k)) {
                                        item.name = roleLabels[k]
                                        return@contact
                                    }
                                }
                            }
                        }
                    }
                }
                // The first display has no slots; its last flag is true only when no time-slot
                // query follows.
                view.showTransactionData(meetResultData,
                    emptyList(),
                    null, false,
                    finallyMySomeStatusUndone,
                    contacts,
                    !finallyMySomeStatusDone)
                if (finallyMySomeStatusDone) {
                    // A collaborator owner with team access adds the current user to the query, so
                    // their availability is included.
                    when(owner) {
                        is BoardCollaborator -> {
                            val channelId = (owner as BoardCollaborator).groupId
                            if (TeamUtils.hasTeamAccess(channelId) && !userIds.contains(myUserId))
                                userIds.add(myUserId)
                        }
                    }
                    // The view is refreshed with the fetched slots and the same contacts; a null
                    // slot list is passed through unchanged.
                    val users = queryMeetUsersInTimeWindow(this@queryMeetRequestInfo, coroutineScope, meetResultData, userIds)
                    view.showTransactionData(meetResultData, users, null, false,
                        finallyMySomeStatusUndone,
                        contacts,
                        true)
                }
            }
            30 -> {
                // Both the session and its key are force-unwrapped, so a type-30 request without
                // them throws inside the coroutine.
                val meetId = meetResultData.session!!.sessionKey!!
                val result = queryMeetByMeetId(meetId)
                // Undone is true when the meeting was not found or the current user is not among
                // its members.
                finallyMySomeStatusUndone =
                    result.meet == null
                            || result.meet.members?.find { it.userId == myUserId } == null

                view?.showTransactionData(
                    meetResultData,
                    null,
                    result.meet,
                    result.isDelete,
                    finallyMySomeStatusUndone,
                    null,
                    true)
                // The meeting is stored as the selected reference only when the view is present
                // and the meeting was fetched.
                if (view != null && result.meet != null) {
                    setSelectedReference(result.meet)
                }
            }
        }
    }
}
