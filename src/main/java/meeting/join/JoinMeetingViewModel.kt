/*
 * Runs the steps of joining a meeting: joining by session code, entering and leaving a waiting
 * room, looking up the meeting and the organization group, and fetching who waits to be admitted.
 * Each public method sets its result LiveData to REQUESTING, hands the work to an interactor,
 * manager or MEPClient with a callback, and turns that callback into COMPLETED with data or FAILED
 * with the error code and message. The UI learns outcomes only through these LiveData fields, so
 * it should observe the matching field before calling a method. onCleared releases the binder
 * interactor when the ViewModel is discarded.
 */
package meeting.join

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.interactor.AppContext
import app.res.MEPClient
import app.model2.Group2
import app.model2.SessionParticipant
import app.model2.UserBinder
import app.interactor.BoardFlowApi
import app.interactor.BoardFlowService
import app.interactor.ChatLifecycle
import app.interactor.ResultCallback
import app.binder2.GroupManager
import app.binder2.MepCoreManager
import app.livedata.PublicSetLiveData
import branding.OrgBranding
import com.belrazo.binder.ui.meet.LiveMeetManager
import com.belrazo.util.Log
import task.TaskRunner
import app.callback.BooleanCallback
import resource.Resource
import resource.Resource.ResourceStatus.COMPLETED
import resource.Resource.ResourceStatus.FAILED
import resource.Resource.ResourceStatus.REQUESTING

/**
 * binderInteractor serves the waiting-room calls and is released in onCleared, so its calls belong
 * to the lifetime of this ViewModel.
 */
class JoinMeetingViewModel(
    private val binderInteractor: BoardFlowApi,
    private val groupManager: GroupManager,
    private val liveMeetManager: LiveMeetManager,
    private val userBindersInteractor: ChatLifecycle,
    private val myProfileInteractor: BoardFlowService,
) : ViewModel() {

    /**
     * Besides errors passed through from the fetch, this can carry FAILED with 106 when the
     * meeting has ended or FAILED with 404, both set by fetchLatestWaitingRoomUsers.
     */
    val waitingUsersResult = MutableLiveData<Resource<List<SessionParticipant>>>()

    private val waitingUsers = MutableLiveData<List<SessionParticipant>>()
    private val latestWaitingUsers = MutableLiveData<List<SessionParticipant>>()
    private val pendingWaitingUsers = MutableLiveData<List<SessionParticipant>>()

    /**
     * Each result field goes REQUESTING, then COMPLETED or FAILED, once per call; overlapping
     * calls share one field, so the last callback to arrive wins.
     */
    val createUserResult = MutableLiveData<Resource<Unit>>()
    val leaveResult = MutableLiveData<Resource<Unit>>()
    val joinResult = MutableLiveData<Resource<Unit>>()

    /**
     * Filled by queryMeetingById from either the logged-in or the anonymous lookup; a COMPLETED
     * value may still carry a null binder.
     */
    val meetingResult = MutableLiveData<Resource<UserBinder>>()
    /**
     * Unlike the other result fields, this never receives REQUESTING, because queryGroupObject
     * sets only the final state.
     */
    val groupResult = PublicSetLiveData<Resource<Group2>>()

    companion object {
        private const val TAG = "JoinMeetingViewModel"
    }

    /**
     * Sets REQUESTING, then waits for the default group lookup; both its success and its error run
     * the same join runnable, so the join always follows the lookup but never depends on its
     * outcome.
     */
    fun joinMeeting(sessionCode: String, binderId: String?, email: String?, displayName: String?) {
        Log.d(TAG, "joinMeeting(), sessionCode=$sessionCode")
        joinResult.setValue(Resource(REQUESTING))

        val runnable = Runnable {
            // Meet flags are updated on every attempt, before the anonymous join request goes out.
            liveMeetManager.updateMeetFlags(true, false)
            MEPClient.joinMeetingAnonymously(
                sessionCode,
                email,
                binderId,
                displayName,
                object : BooleanCallback<Void> {
                    override fun onSuccess(result: Void?) {
                        Log.d(TAG, "joinMeeting() onCompleted")
                        joinResult.setValue(Resource(COMPLETED))
                    }

                    override fun onError(errorCode: Int, errorMsg: String?) {
                        Log.e(TAG, "joinMeeting() onError, errorCode=$errorCode, message=$errorMsg")
                        joinResult.setValue(Resource(FAILED, errorCode, errorMsg))
                    }
                })
        }
        groupManager.retrieveDefaultGroup(object : ResultCallback<Group2> {
            override fun onSuccess(data: Group2?) {
                runnable.run()
            }

            override fun onError2(errorCode: Int, msg: String?) {
                runnable.run()
            }
        })
    }

    /**
     * Asks the server to remove this binder's waiting-room entry and mirrors the callback into
     * leaveResult; no local state is cleared here.
     */
    fun leaveWaitingRoom(binderId: String) {
        Log.d(TAG, "leaveWaitingRoom(), binderId=$binderId")
        leaveResult.setValue(Resource(REQUESTING))
        binderInteractor.leaveWaitingRoom(binderId, object : ResultCallback<Void> {
            override fun onSuccess(unused: Void?) {
                Log.d(TAG, "leaveWaitingRoom() onCompleted")
                leaveResult.setValue(Resource(COMPLETED))
            }

            override fun onError2(errorCode: Int, msg: String?) {
                Log.e(TAG, "leaveWaitingRoom() errorCode=$errorCode, message=$msg")
                leaveResult.setValue(Resource(FAILED, errorCode, msg))
            }
        })
    }

    fun queryGroupObject(domain: String?) {
        Log.d(TAG, "queryGroupObject(), domain=$domain")
        if (domain.isNullOrEmpty()) {
            groupResult.setValue(Resource(MepCoreManager.getInstance().sessionManager.getCurrentGroup(), COMPLETED))
        } else {
            val validDomain = if (domain.startsWith("http")) domain else "https://$domain"
            MepCoreManager.getInstance().getSessionManager().getGroupByDomain(validDomain, object : ResultCallback<Group2> {
                override fun onSuccess(T: Group2?) {
                    Log.d(TAG, "queryGroupObject() onCompleted")
                    groupResult.setValue(Resource(T, COMPLETED))
                }

                override fun onError2(errorCode: Int, msg: String) {
                    Log.w(TAG, "queryGroupObject() onError, errorCode=$errorCode, message=$msg")
                    groupResult.setValue(Resource(FAILED, errorCode, msg))
                }
            })
        }
    }

    /**
     * Logged-in users query the meeting directly by id. Anonymous users first get a background
     * branding reset and flow-detail load, then, on TaskRunner, fetch a flow link and query the
     * meeting by key with it; both paths end in meetingResult.
     */
    fun queryMeetingById(meetId: String) {
        Log.d(TAG, "queryMeetingById() meetId=$meetId")
        meetingResult.setValue(Resource(REQUESTING))
        if(AppContext.isLoggedIn())
            userBindersInteractor.queryMeet(meetId, object : ResultCallback<UserBinder> {
                override fun onSuccess(userBinder: UserBinder?) {
                    Log.d(TAG, "queryMeetingById() onCompleted userBinder = $userBinder")
                    meetingResult.setValue(Resource(userBinder, COMPLETED))
                }

                override fun onError2(errCode: Int, errMsg: String) {
                    Log.e(TAG, "queryMeetingById() errCode=$errCode errMsg=$errMsg")
                    meetingResult.setValue(Resource(FAILED, errCode, errMsg))
                }
            })
        else {
            // Started before the meeting query but not awaited; nothing here orders the two
            // background tasks.
            scheduleMockOrgIdFetch()
            TaskRunner.execute(
                {

                    // The flow link string is passed as the second argument of
                    // queryMeetByKey. If the flow link fails, the query is never made.
                    myProfileInteractor.getFlowLink(object : ResultCallback<String> {
                        override fun onSuccess(obj: String) {
                            userBindersInteractor.queryMeetByKey(
                                meetId,
                                obj,
                                null,
                                object : ResultCallback<UserBinder> {
                                    override fun onSuccess(userBinder: UserBinder?) {
                                        Log.d(
                                            TAG,
                                            "queryMeetingAnonymous userBinder = {}",
                                            userBinder
                                        )
                                        meetingResult.setValue(Resource(userBinder, COMPLETED))
                                    }

                                    override fun onError2(errCode: Int, errMsg: String) {
                                        Log.e(
                                            TAG,
                                            "queryMeetingAnonymous errCode=$errCode errMsg=$errMsg"
                                        )
                                        meetingResult.setValue(Resource(FAILED, errCode, errMsg))
                                    }
                                })
                        }

                        // Unlike fetchLatestWaitingRoomUsers, which falls back to a plain fetch
                        // when the flow link fails, this path stops with the link's own error code
                        // and message.
                        override fun onError2(errCode: Int, errMsg: String) {
                            Log.e(TAG, "getAnonymousUser errCode=$errCode errMsg=$errMsg")
                            meetingResult.setValue(Resource(FAILED, errCode, errMsg))
                        }
                    })

                }, object : TaskRunner.TaskCallback {
                    override fun onStart() {
                    }

                    // A task reporting failure publishes FAILED with the fixed code 3000 and no
                    // message; success publishes nothing here, leaving the result to the inner
                    // callbacks.
                    override fun onComplete(success: Boolean) {
                        if (!success)
                            meetingResult.setValue(
                                Resource(
                                    FAILED,
                                    3000
                                )
                            )
                    }

                    override fun onCancel() {
                    }

                }, 10
            )
        }
    }

    /**
     * Clears the organization branding singleton, then loads flow detail with a null argument on
     * TaskRunner; the loaded group is discarded and errors are only logged, so no result reaches
     * any LiveData.
     */
    private fun scheduleMockOrgIdFetch() {
        TaskRunner.execute({
            OrgBranding.getInstance().reset()
            myProfileInteractor.loadFlowDetail(null, object : ResultCallback<Group2> {
                override fun onSuccess(obj: Group2?) {}
                override fun onError2(errorCode: Int, message: String) {
                    Log.e(TAG, "fetchMockOrgId errorCode={},message={}", errorCode, message)
                }
            })
        }, object : TaskRunner.TaskCallback {
            override fun onStart() {}
            override fun onComplete(success: Boolean) {}
            override fun onCancel() {}
        }, 10)
    }

    /**
     * Registers a named waiting-room user in a binder; email may be null, and the outcome lands
     * only in createUserResult.
     */
    fun createWaitingRoomUser(binderId: String, name: String, email: String?) {
        Log.d(TAG, "createWaitingRoomUser(), binderId=$binderId")
        createUserResult.setValue(Resource(REQUESTING))
        binderInteractor.createWaitingRoomUser(binderId, name, email, object : ResultCallback<Void> {
            override fun onSuccess(unused: Void?) {
                Log.d(TAG, "createWaitingRoomUser() onCompleted")
                createUserResult.setValue(Resource(COMPLETED))
            }

            override fun onError2(errorCode: Int, msg: String?) {
                Log.e(TAG, "createWaitingRoomUser() errorCode=$errorCode, message=$msg")
                createUserResult.setValue(Resource(FAILED, errorCode, msg))
            }
        })
    }

    /**
     * Same as createWaitingRoomUser but keyed by session code; the optional callback is told after
     * createUserResult is set, so LiveData observers see the outcome first.
     */
    fun createWaitingRoomUserWithSessionCode(sessionCode: String, name: String, email: String?, resultCallback: ResultCallback<Void>?) {
        Log.d(TAG, "createWaitingRoomUserWithSessionCode(), sessionCode=$sessionCode")
        createUserResult.setValue(Resource(REQUESTING))
        binderInteractor.createWaitingRoomUserWithSessionCode(sessionCode, name, email, object : ResultCallback<Void> {
            override fun onSuccess(unused: Void?) {
                Log.d(TAG, "createWaitingRoomUserWithSessionCode() onCompleted")
                createUserResult.setValue(Resource(COMPLETED))
                resultCallback?.onSuccess(unused)
            }

            override fun onError2(errorCode: Int, msg: String?) {
                Log.e(TAG, "createWaitingRoomUserWithSessionCode() errorCode=$errorCode, message=$msg")
                createUserResult.setValue(Resource(FAILED, errorCode, msg))
                resultCallback?.onError2(errorCode, msg)
            }
        })
    }

    /**
     * Releases binderInteractor once the framework discards this ViewModel, so waiting-room calls
     * belong before this point.
     */
    override fun onCleared() {
        super.onCleared()
        binderInteractor.release()
    }

    /**
     * Checks the meeting state before listing waiting users. If the flow link fails, users are
     * listed anyway. An ended meeting gives FAILED 106, a 404 from the meeting query gives FAILED
     * 404, and any other error or a live or null meeting leads to fetchWaitingRoomUsers. So only a
     * confirmed end or a 404 stops the listing.
     */
    fun fetchLatestWaitingRoomUsers(meetingId: String, boardId: String, binderId: String) {
        Log.v(TAG, "fetchLatestWaitingRoomUsers(), meetingId=$meetingId, boardId=$boardId, binderId=$binderId")
        waitingUsersResult.setValue(Resource(REQUESTING))
        myProfileInteractor.getFlowLink(object : ResultCallback<String> {
            // obj may be null here and is passed on to queryMeetFull as it is.
            override fun onSuccess(obj: String?) {
                // Fetch the latest meeting state to know whether the meet has ended
                userBindersInteractor.queryMeetFull(meetingId, boardId, obj, null, true, object : ResultCallback<UserBinder> {
                    override fun onSuccess(response: UserBinder?) {
                        Log.v(TAG,
                            "fetchLatestWaitingRoomUsers() queryMeetAnonymous onCompleted, meeting=$response")
                        // A null response counts as not ended, so the user list is still fetched.
                        if (response != null && response.isMeetEnded) {
                            waitingUsersResult.setValue(Resource(
                                FAILED, 106, null))
                        } else {
                            fetchWaitingRoomUsers(binderId)
                        }
                    }

                    override fun onError2(errorCode: Int, message: String?) {
                        Log.w(TAG, "fetchLatestWaitingRoomUsers() onError, errorCode=$errorCode, message=$message")
                        if (errorCode == 404) {
                            waitingUsersResult.setValue(Resource(
                                FAILED, 404, null))
                        } else {
                            fetchWaitingRoomUsers(binderId)
                        }
                    }
                })
            }

            override fun onError2(errCode: Int, errMsg: String?) {
                Log.w(TAG, "fetchLatestWaitingRoomUsers() onError, errorCode=$errCode, message=$errMsg")
                fetchWaitingRoomUsers(binderId)
            }
        })
    }

    /**
     * Form with no extra callback; results go only to waitingUsersResult.
     */
    fun fetchWaitingRoomUsers(binderId: String) {
        fetchWaitingRoomUsersWithCallback(binderId, null)
    }

    /**
     * REQUESTING is set again here even when called from fetchLatestWaitingRoomUsers, so
     * observers can see REQUESTING twice in one refresh.
     */
    fun fetchWaitingRoomUsersWithCallback(binderId: String, resultCallback: ResultCallback<List<SessionParticipant>>?) {
        Log.v(TAG, "fetchWaitingRoomUsers(), binderId=$binderId")
        waitingUsersResult.setValue(Resource(REQUESTING))
        binderInteractor.fetchWaitingRoomUsers(binderId, object : ResultCallback<List<SessionParticipant>> {
            // setValue notifies active observers before the optional callback runs, so both
            // receive the same list in that order.
            override fun onSuccess(users: List<SessionParticipant>) {
                Log.v(TAG, "fetchWaitingRoomUsers() onCompleted")
                waitingUsersResult.setValue(Resource(users, COMPLETED))
                resultCallback?.onSuccess(users)
            }

            override fun onError2(errorCode: Int, msg: String?) {
                Log.w(TAG,
                    "fetchWaitingRoomUsers() errorCode=$errorCode, message=$msg")
                waitingUsersResult.setValue(Resource(FAILED, errorCode, msg))
                resultCallback?.onError2(errorCode, msg)
            }
        })
    }
}
