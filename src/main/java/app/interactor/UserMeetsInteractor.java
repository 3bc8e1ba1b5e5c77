/*
 * Manages a user's meetings through the shared SdkClient. Most operations build a protocol Request
 * with a fresh UUID as its id and hand it to the client; a response handler then checks the
 * ApiResponse status and calls ResultCallback.onSuccess or onError2. Meets and scheduled boards
 * are cached in two id-keyed maps. List loads fill these maps, and subscription pushes apply ADD,
 * UPDATE and DELETE operations to them, passing the affected binders to the sync and binder-list
 * listeners in batches. Subscription ids are kept so that stop can unregister them; release calls
 * stop and then empties both maps.
 */
package app.interactor;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import app.binder2.MepCoreManager;
import app.model2.UserBinder;
import app.request.ChatSearchRequest;
import app.text.StringUtils;
import app.workflow.ServiceLocator;

import app.network.SdkClient;

import protocol.ApiResponse;
import protocol.Request;
import protocol.ResponseData;

import org.json.JSONException;
import org.json.JSONObject;

public class UserMeetsInteractor implements BinderListInteractor {
    /**
     * Meets cached by id. Duration loads, keyword queries and subscription lists fill it, and
     * pushes update it. Each load stores a new UserBinder for an id, replacing the old entry, so
     * binders that callers kept from an earlier load are no longer the cached ones.
     */
    private final Map<String, UserBinder> meets = new HashMap<>();
    /**
     * Request ids of subscriptions started by this instance. One-shot requests never enter the
     * list. stop() unregisters each listener here and then empties the list.
     */
    private final List<String> subscriptionIds = new ArrayList<>();
    /**
     * Holds the MEET_STATE_UPTODATE flag from the last successful duration load. It starts true
     * and keeps that value until such a load overwrites it. hasPendingChanges returns it
     * unchanged.
     */
    private boolean meetStateUpToDate = true;
    /**
     * Receives the batches built from meet subscription pushes. Only setSyncListener changes it;
     * release leaves it as it is.
     */
    private BinderSyncListener meetListener;
    private final SdkClient apiClient;

    /**
     * Receives batches from scheduled-board pushes. setBinderListListener or init sets it, and
     * release sets it back to null.
     */
    private BinderListListener workspaceListener;
    /**
     * Notified with the binder and the new status only after a successful updateRsvpStatus whose
     * caller passed a callback. updateBinderStatus never calls it.
     */
    private OrderListener aosmListener;
    /**
     * Scheduled boards cached by id. Duration loads that include scheduled boards fill it, and
     * scheduled-board pushes update it.
     */
    private final Map<String, UserBinder> scheduledBoards = new HashMap<>();

    public UserMeetsInteractor() {
        // The client is fetched once and used for every request and subscription of this instance.
        // Its session id becomes the object id of list requests and of every binder built from a
        // response.
        this.apiClient = ServiceLocator.getSdkClient();
    }

    /**
     * Sends a one-shot USER_LOAD_DURATION_MEETINGS request. handleRetrieveMeetListResponse then
     * fills the caches and reports the binders. The request id is not added to subscriptionIds, so
     * stop() has no effect on it.
     */
    private void retrieveMeetList(
            long startTimeMS, long endTimeMS, String originalBoardId, boolean includeScheduleBoards,
            ResultCallback<Collection<UserBinder>> callback) {
        Request request = new Request("USER_LOAD_DURATION_MEETINGS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.apiClient.getSessionId());
        // The window is sent only when both ends are positive. For example, (0, 5000) or (-1,
        // 5000) sends no timestamps, so the load is not limited to a window. The method does not
        // check that start comes before end.
        if (startTimeMS > 0 && endTimeMS > 0) {
            request.put("from_timestamp", startTimeMS);
            request.put("to_timestamp", endTimeMS);
        }
        // A null or empty board id leaves the field out. fetchBindersByOwner uses it to filter by
        // owner.
        if (!TextUtils.isEmpty(originalBoardId)) {
            request.put("original_board_id", originalBoardId);
        }
        // This flag is always sent. When the server returns a scheduled_boards list, those boards
        // are added to the result and to scheduledBoards.
        request.put("include_schedule_boards", includeScheduleBoards);

        Log.d("UserMeetsInteractor", "retrieveMeetList(), request={}", request);

        // The response handler runs for every outcome. It tells success from failure by checking
        // the response status.
        this.apiClient.sendRequest(request, (response, errDesc) -> handleRetrieveMeetListResponse(
                callback, response, errDesc));
    }

    /**
     * Starts a subscription to the user's meets property. It rejects an inverted window before any
     * state changes, then stores the request id and registers the listener under that id before
     * the request is built.
     */
    public void subscribeMeets2(long startTimeMS, long endTimeMS, ResultCallback<Collection<UserBinder>> callback) {
        // Equal values pass this check. For example, (0, 0), as passed by fetchAllBinders, is
        // accepted, and the window is then left out of the request.
        if (startTimeMS > endTimeMS) {
            String errMsg = "subscribeMeets(), <startTime> is greater than <endTime>";
            throw new IllegalArgumentException(errMsg);
        }

        final String requestID = UUID.randomUUID().toString();
        // The id is recorded before the listener is registered, so a later stop() unregisters this
        // listener.
        subscriptionIds.add(requestID);

        // onError takes later pushes and hands them to handleMeetsUpdate. onFailure is the path
        // that fills the cache and completes the caller's callback.
        final SdkClient.FailureCallback failureCallback =
                new SdkClient.FailureCallback() {
            @Override
            public void onError(ApiResponse apiResponse, String errorDesc) {
                handleMeetsUpdate(apiResponse);
            }

            @Override
            public void onFailure(ApiResponse apiResponse, String errorDesc) {
                handleMeetsList(apiResponse, callback);
            }
        };
        // The listener is keyed by the same id that the request carries, so responses for this
        // request reach failureCallback.
        this.apiClient.registerListener(requestID, failureCallback);

        Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(requestID);
        request.setSubscribe(true);
        request.setObjectId(this.apiClient.getSessionId());
        // The property name chooses the meets list. subscribeScheduledBoards uses the same request
        // type with scheduled_boards.
        request.put("property", "meets");
        // As in retrieveMeetList, the window is added only when both bounds are positive.
        if (startTimeMS > 0 && endTimeMS > 0) {
            request.put("from_timestamp", startTimeMS);
            request.put("to_timestamp", endTimeMS);
        }

        Log.d("UserMeetsInteractor", "subscribeMeets(), request={}", request);

        this.apiClient.cancelRequest(request);
    }

    /**
     * Builds and sends a SCHEDULE_MEET request. The response goes to the given callback with no
     * caching. scheduleMeet and createBinderInTeam call it, and each wraps the callback with
     * handleScheduleMeetResponse.
     */
    private void sendScheduleMeetRequest(
            String topic,
            long startTime,
            long endTime,
            String timezoneId,
            String originalBoardId,
            String agenda,
            boolean autoRecording,
            String rrules,
            long reminderInterval,
            boolean isPrivate,
            boolean isPasswordProtected,
            boolean enableWaitingRoom,
            Map<String, String> tags,
            String originalMeetId,
            boolean silent,
            String password,
            VendorMeetServiceData vendorData,
            SdkClient.ErrorCallback callback) {
        // Only zero times are rejected. For example, startTime = -1 passes this check, but the > 0
        // tests below then leave scheduled_start_time out of the request. An empty or null topic
        // throws before any request is built.
        if (TextUtils.isEmpty(topic)
                || startTime == 0
                || endTime == 0) {
            String errMsg = "<topic>, <startTime> or <endTime> must be specified";
            throw new IllegalArgumentException(errMsg);
        }

        final Request request = new Request("SCHEDULE_MEET");
        request.setRequestId(UUID.randomUUID().toString());
        // The single silent argument sets three flags: silent, email_off and sms_off.
        request.put("silent", silent);
        request.put("email_off", silent);
        request.put("sms_off", silent);
        request.put("topic", topic);
        request.put("timezone", timezoneId);
        // Null or empty ids and agenda are sent as empty strings, so these keys are always present
        // in the request.
        request.put("original_meet_id", TextUtils.isEmpty(originalMeetId) ? "" : originalMeetId);
        request.put("original_board_id", TextUtils.isEmpty(originalBoardId) ? "" : originalBoardId);
        request.put("agenda", TextUtils.isEmpty(agenda) ? "" : agenda);
        // is_flexible is always sent as true; no argument controls it.
        request.put("is_flexible", Boolean.TRUE);
        request.put("is_private", isPrivate);
        request.put("is_password_protected", isPasswordProtected);
        request.put("enable_waiting_room", enableWaitingRoom);
        // Times must be positive to be sent. Together with the zero check above, a time that is
        // not sent can only be negative.
        if (startTime > 0) {
            request.put("scheduled_start_time", startTime);
        }
        if (endTime > 0) {
            request.put("scheduled_end_time", endTime);
        }
        request.put("reminder_interval", reminderInterval);
        // The recording flag is sent as the string "1" or "0", not as a boolean.
        // sendUpdateMeetRequest uses the same format.
        request.put("auto_recording", autoRecording? "1" : "0");
        if (!TextUtils.isEmpty(rrules)) {
            request.put("rrule", rrules);
        }
        if (!TextUtils.isEmpty(password)) {
            request.put("password", password);
        }

        // A null vendorData, or one whose service type is SERVICE_DEFAULT, adds no vendor fields.
        // SERVICE_ZOOM maps to type 1, and every other service type maps to 20. The URLs and meet
        // id are then copied without checks.
        if (vendorData != null && !Objects.equals(vendorData.getServiceType(), "SERVICE_DEFAULT")) {
            if ("SERVICE_ZOOM".equals(vendorData.getServiceType())) {
                request.put("vendor_service_type", 1);
            } else {
                request.put("vendor_service_type", 20);
            }
            request.put("vendor_start_meet_url", vendorData.getStartMeetUrl());
            request.put("vendor_join_meet_url", vendorData.getJoinMeetUrl());
            request.put("vendor_meet_id", vendorData.getMeetId());

            // The owner is optional. An empty owner leaves vendor_service_owner out, while the
            // URLs and meet id are always sent once vendor data applies.
            if (!TextUtils.isEmpty(vendorData.getServiceOwner())) {
                request.put("vendor_service_owner", vendorData.getServiceOwner());
            }
        }

        // Each tag becomes a JSONObject with key and value fields. Entries whose key or value is
        // empty are skipped. For example, {a=1, b=""} sends only the a tag. If every entry is
        // skipped, an empty list is still sent.
        if (tags != null && !tags.isEmpty()) {
            List<JSONObject> tagList = new ArrayList<>();
            try {
                for (Map.Entry<String, String> entry : tags.entrySet()) {
                    if (!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
                        final JSONObject tag = new JSONObject();
                        tag.put("key", entry.getKey());
                        tag.put("value", entry.getValue());
                        tagList.add(tag);
                    }
                }
            } catch (JSONException e) {
                Log.w("UserMeetsInteractor", "", e);
            }

            request.put("tags", tagList);
        }

        Log.d("UserMeetsInteractor", "sendScheduleMeetRequest(), request={}", request);

        this.apiClient.sendRequest(request, callback);
    }

    /**
     * Sends UPDATE_RSVP_STATUS for one meet, with the binder's board id as the object id. The
     * status and the occurrence window (dtstart and dtend) are included, plus the recurrence rule
     * when the caller gives one. The status values come from the interface methods that call it.
     */
    private void updateRsvpStatus(
            final UserBinder userBinder,
            final int status,
            long startTime,
            long endTime,
            String rrules,
            final ResultCallback<Void> callback) {
        final Request request = new Request("UPDATE_RSVP_STATUS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(userBinder.getBoardId());
        // is_aosm is false here. updateBinderStatus sends the same request type with is_aosm true
        // and no occurrence window.
        request.put("is_aosm", Boolean.FALSE);
        request.put("rsvp_status", status);
        request.put("dtstart", startTime);
        request.put("dtend", endTime);
        if (!TextUtils.isEmpty(rrules)) {
            request.put("rrule", rrules);
        }

        Log.d("UserMeetsInteractor", "updateRSVPStatus(), request={}", request);

        this.apiClient.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse apiResponse, String errorDesc) {
                Log.d("UserMeetsInteractor", "updateRSVPStatus(), response={}", apiResponse);

                // With no callback the response is only logged. aosmListener is not notified
                // either, even when the update succeeds.
                if (callback == null) {
                    return;
                }
                // The caller's callback is completed before aosmListener hears about the status
                // change.
                if (apiResponse.isSuccess()) {
                    callback.onSuccess(null);
                    if (aosmListener != null) {
                        aosmListener.onPositionChanged(userBinder, status);
                    }
                } else {
                    callback.onError2(apiResponse.getErrorCode(), apiResponse.getErrorMessage());
                }
            }
        });
    }

    /**
     * Builds and sends UPDATE_MEET for an existing meet. String arguments that are null or empty
     * leave their field out of the request. Nullable wrapper arguments that are null leave their
     * field out too, so the server keeps the stored value.
     */
    private void sendUpdateMeetRequest(
            UserBinder userBinder,
            String originalBoardId,
            String topic,
            long startTimeMS,
            long endTimeMS,
            String timezoneId,
            String agenda,
            Boolean autoRecording,
            String rrules,
            String exdate,
            boolean cancelScheduleInstance,
            boolean silent,
            Boolean hostVideoOn,
            Boolean participantVideoOn,
            Long reminderInterval,
            Boolean muteParticipantsUponEntry,
            Boolean isPrivate,
            Boolean isPasswordProtected,
            Boolean enableWaitingRoom,
            SdkClient.ErrorCallback callback) {
        final Request request = new Request("UPDATE_MEET");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(userBinder.getBoardId());
        // The user-active flag is set only when the client reports this board as active, and is
        // never cleared here.
        if (this.apiClient.isUserActive(userBinder.getBoardId())) {
            request.setUserActive(true);
        }
        // original_board_id is always sent, as an empty string when no id is given.
        request.put("original_board_id", StringUtils.isEmpty(originalBoardId) ? "" : originalBoardId);
        if (!StringUtils.isEmpty(topic)) {
            request.put("topic", topic);
        }
        if (!StringUtils.isEmpty(timezoneId)) {
            request.put("timezone", timezoneId);
        }
        // agenda, rrule and exdate are checked for null, not for empty. An empty string is
        // therefore sent, while the topic and timezone need non-empty text to be sent at all.
        if (agenda != null) {
            request.put("agenda", agenda);
        }
        // Start and end are sent only when positive, so 0 leaves the scheduled time as it is.
        if (startTimeMS > 0) {
            request.put("scheduled_start_time", startTimeMS);
        }
        if (rrules != null) {
            request.put("rrule", rrules);
        }
        if (exdate != null) {
            request.put("exdate", exdate);
        }
        if (endTimeMS > 0) {
            request.put("scheduled_end_time", endTimeMS);
        }
        if (autoRecording != null) {
            // When the setting is enforced, auto recording may only be switched on
            if (!MepCoreManager.getInstance().getNotificationManager().canAutoRecord() || autoRecording) {
                request.put("auto_recording", autoRecording ? "1" : "0");
            }
        }
        if (reminderInterval != null) {
            request.put("reminder_interval", reminderInterval);
        }
        // These four flags are primitives and are always sent. silent also sets email_off and
        // sms_off.
        request.put("reset_member_status", cancelScheduleInstance);
        request.put("silent", silent);
        request.put("email_off", silent);
        request.put("sms_off", silent);

        // A null video, mute, privacy or waiting-room argument leaves its field unchanged.
        // Boolean.FALSE is a real value and is sent.
        if (hostVideoOn != null) {
            request.put("host_video_on", hostVideoOn);
        }
        if (participantVideoOn != null) {
            request.put("participant_video_on", participantVideoOn);
        }
        if (muteParticipantsUponEntry != null) {
            request.put("mute_participants_upon_entry", muteParticipantsUponEntry);
        }
        if (isPrivate != null) {
            request.put("is_private", isPrivate);
        }
        if (isPasswordProtected != null) {
            request.put("is_password_protected", isPasswordProtected);
        }
        if (enableWaitingRoom != null) {
            request.put("enable_waiting_room", enableWaitingRoom);
        }

        Log.d("UserMeetsInteractor", "sendUpdateMeetRequest(), request={}", request);

        this.apiClient.sendRequest(request, callback);
    }

    /**
     * Starts a subscription to the scheduled_boards property. It follows the same steps as
     * subscribeMeets2: check the window, store the id for stop, register the listener, then build
     * the request.
     */
    private void subscribeScheduledBoards(
            long fromTimestamp, long toTimestamp, ResultCallback<Collection<UserBinder>> callback) {
        // Equal bounds are accepted. fetchSharedBinders passes (0, 0), which leaves the window out
        // of the request.
        if (fromTimestamp > toTimestamp) {
            String errMsg = "subscribeScheduleWorkspaces(), <startTime> is greater than <endTime>";
            throw new IllegalArgumentException(errMsg);
        }

        final String requestID = UUID.randomUUID().toString();
        subscriptionIds.add(requestID);

        final SdkClient.FailureCallback failureCallback =
                new SdkClient.FailureCallback() {
            @Override
            public void onError(ApiResponse apiResponse, String errorDesc) {
                // Pushes for this subscription go to handleWorkspacesUpdate, which updates
                // scheduledBoards and workspaceListener.
                handleWorkspacesUpdate(apiResponse);
            }

            @Override
            public void onFailure(ApiResponse apiResponse, String errorDesc) {
                handleMeetsList(apiResponse, callback);
            }
        };
        this.apiClient.registerListener(requestID, failureCallback);

        Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(requestID);
        request.setSubscribe(true);
        request.setObjectId(this.apiClient.getSessionId());
        request.put("property", "scheduled_boards");
        if (fromTimestamp > 0 && toTimestamp > 0) {
            request.put("from_timestamp", fromTimestamp);
            request.put("to_timestamp", toTimestamp);
        }

        Log.d("UserMeetsInteractor", "subscribeScheduleWorkspaces(), request={}", request);

        this.apiClient.cancelRequest(request);
    }

    /**
     * Handles the duration load. Meets and scheduled boards are combined into one result list,
     * meets first, and the status flag and caches are refreshed. Only the SUCCESS status counts as
     * success. Any other status sends the server's error code and message to onError2.
     */
    private void handleRetrieveMeetListResponse(
            ResultCallback callback,
            ApiResponse apiResponse,
            String errorDesc) {
        if (apiResponse.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List binders = new ArrayList();
            ResponseData responseData = apiResponse.getData();
            // This value becomes the result of hasPendingChanges. It is overwritten only on a
            // successful load.
            meetStateUpToDate = responseData.getBoolean("MEET_STATE_UPTODATE");
            Log.d("UserMeetsInteractor", "retrieveMeetList(), mMeetStateUpToDate={}", meetStateUpToDate);
            List<ResponseData> meetList = responseData.getList("meets");
            // A missing meets list is skipped. For example, a response with only scheduled_boards
            // yields a result holding just those boards.
            if (meetList != null) {
                for (ResponseData s : meetList) {
                    String meetId = s.getString("id");
                    UserBinder userBinder = new UserBinder();
                    userBinder.setId(meetId);
                    userBinder.setObjectId(this.apiClient.getSessionId());
                    binders.add(userBinder);
                    // Each id gets a new UserBinder that replaces any cached one. Ids not in this
                    // response stay in the cache.
                    meets.put(meetId, userBinder);
                }
            }

            // The boards go to the result list and to scheduledBoards, not to meets.
            List<ResponseData> boardList = responseData.getList("scheduled_boards");
            if (boardList != null) {
                for (ResponseData s : boardList) {
                    String boardId = s.getString("id");
                    UserBinder userBinder = new UserBinder();
                    userBinder.setId(boardId);
                    userBinder.setObjectId(this.apiClient.getSessionId());
                    binders.add(userBinder);
                    scheduledBoards.put(boardId, userBinder);
                }
            }

            // The callback receives the new list. It does not receive the cache, so binders cached
            // earlier are not included.
            if (callback != null) {
                callback.onSuccess(binders);
            }
        } else if (callback != null) {
            callback.onError2(apiResponse.getErrorCode(), apiResponse.getErrorMessage());
        }
    }

    /**
     * Applies a meets push to the cache. Each entry is sorted by its operation into an add, update
     * or delete batch. Entries with any other operation are ignored.
     */
    private void handleMeetsUpdate(ApiResponse apiResponse) {
        Log.d("UserMeetsInteractor", "handleMeetsUpdate response = {}", apiResponse);

        if (apiResponse.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            ResponseData responseData = apiResponse.getData();
            List<ResponseData> meetList = responseData.getList("meets");
            if (meetList != null) {
                List<UserBinder> refreshed = null;
                List<UserBinder> changed = null;
                List<UserBinder> deleted = null;
                for (ResponseData s : meetList) {
                    String meetId = s.getString("id");
                    String operation = s.getString("operation");
                    if ("ADD".equals(operation)) {
                        // ADD reuses a binder already cached for the id, so listeners receive the
                        // same object as earlier loads did. A new binder is created and cached
                        // only for an unknown id.
                        UserBinder userBinder = meets.get(meetId);
                        if (userBinder == null) {
                            userBinder = new UserBinder();
                            userBinder.setId(meetId);
                            userBinder.setObjectId(this.apiClient.getSessionId());
                            meets.put(meetId, userBinder);
                        }
                        if (refreshed == null) {
                            refreshed = new ArrayList<>();
                        }
                        refreshed.add(userBinder);
                    } else if ("UPDATE".equals(operation)) {
                        UserBinder userBinder = meets.get(meetId);
                        // An UPDATE for an id that is not cached creates a new binder, but the
                        // binder is not stored. The cache is therefore unchanged for that id.
                        if (userBinder == null) {
                            userBinder = new UserBinder();
                            userBinder.setId(meetId);
                            userBinder.setObjectId(this.apiClient.getSessionId());
                        }
                        if (changed == null) {
                            changed = new ArrayList<>();
                        }
                        // Clearing the binder's own cache lets its data load again from the
                        // server.
                        userBinder.clearCache();
                        changed.add(userBinder);
                    } else if ("DELETE".equals(operation)) {
                        // DELETE removes the id from the cache. An unknown id still yields a new
                        // binder with that id, so listeners see every deletion.
                        UserBinder userBinder = meets.remove(meetId);
                        if (userBinder == null) {
                            userBinder = new UserBinder();
                            userBinder.setId(meetId);
                            userBinder.setObjectId(this.apiClient.getSessionId());
                        }
                        if (deleted == null) {
                            deleted = new ArrayList<>();
                        }
                        deleted.add(userBinder);
                    }
                }
                // Each non-empty batch goes to meetListener in its own call, add batch first. With
                // no listener set, the cache is still updated but nothing is reported.
                if (meetListener != null) {
                    if (refreshed != null && !refreshed.isEmpty()) {
                        meetListener.onBindersRefreshed(refreshed);
                    }
                    if (changed != null && !changed.isEmpty()) {
                        meetListener.onBindersDeleted(changed);
                    }
                    if (deleted != null && !deleted.isEmpty()) {
                        meetListener.onBindersChanged(deleted);
                    }
                }
            }
        }
    }

    /**
     * Handles a subscription list response. Every listed id is stored as a new binder, and the
     * callback then receives the whole meets cache.
     */
    private void handleMeetsList(
            ApiResponse apiResponse,
            ResultCallback<Collection<UserBinder>> callback) {
        if (apiResponse.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            ResponseData responseData = apiResponse.getData();
            List<ResponseData> meetList = responseData.getList("meets");
            if (meetList != null) {
                for (ResponseData s : meetList) {
                    String meetId = s.getString("id");
                    UserBinder userBinder = new UserBinder();
                    userBinder.setId(meetId);
                    userBinder.setObjectId(this.apiClient.getSessionId());
                    // Existing entries for these ids are replaced. Entries missing from the
                    // response stay cached.
                    meets.put(meetId, userBinder);
                }
            }
            if (callback != null) {
                // meets.values() is a live view of the HashMap. It includes meets from earlier
                // loads, and it changes as later pushes or release alter the map.
                callback.onSuccess(meets.values());
            }
        } else if (callback != null) {
            // On failure, onError2 always receives code 0 and the response's toString text. It
            // does not receive the server's error code.
            callback.onError2(0, apiResponse.toString());
        }
    }

    /**
     * Completes an updateBinderStatus call. It is static, so it touches no cache or listener. A
     * null callback means the response is only logged.
     */
    private static void updateAosmStatusResponse(ResultCallback callback, ApiResponse apiResponse, String errorDesc) {
        Log.d("UserMeetsInteractor", "updateAOSMStatus(), response={}", apiResponse);
        if (callback == null) {
            return;
        }
        if (apiResponse.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError2(apiResponse.getErrorCode(), apiResponse.getErrorMessage());
        }
    }

    /**
     * Does the same work as handleMeetsUpdate, but on scheduledBoards. It reports to
     * workspaceListener, calling onBindersAdded, onBindersUpdated and onBindersRemoved in that
     * order.
     */
    private void handleWorkspacesUpdate(ApiResponse apiResponse) {
        Log.d("UserMeetsInteractor", "handleWorkspacesUpdate response = {}", apiResponse);

        if (apiResponse.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            ResponseData responseData = apiResponse.getData();
            List<ResponseData> boardList = responseData.getList("scheduled_boards");
            if (boardList != null) {
                List<UserBinder> refreshed = null;
                List<UserBinder> changed = null;
                List<UserBinder> deleted = null;
                for (ResponseData s : boardList) {
                    String meetId = s.getString("id");
                    String operation = s.getString("operation");
                    if ("ADD".equals(operation)) {
                        // As for meets, ADD reuses a cached board. UPDATE on an unknown id creates
                        // a board without caching it. DELETE on an unknown id still reports a new
                        // binder with that id.
                        UserBinder userBinder = scheduledBoards.get(meetId);
                        if (userBinder == null) {
                            userBinder = new UserBinder();
                            userBinder.setId(meetId);
                            userBinder.setObjectId(this.apiClient.getSessionId());
                            scheduledBoards.put(meetId, userBinder);
                        }
                        if (refreshed == null) {
                            refreshed = new ArrayList<>();
                        }
                        refreshed.add(userBinder);
                    } else if ("UPDATE".equals(operation)) {
                        UserBinder userBinder = scheduledBoards.get(meetId);
                        if (userBinder == null) {
                            userBinder = new UserBinder();
                            userBinder.setId(meetId);
                            userBinder.setObjectId(this.apiClient.getSessionId());
                        }
                        if (changed == null) {
                            changed = new ArrayList<>();
                        }
                        userBinder.clearCache();
                        changed.add(userBinder);
                    } else if ("DELETE".equals(operation)) {
                        UserBinder userBinder = scheduledBoards.remove(meetId);
                        if (userBinder == null) {
                            userBinder = new UserBinder();
                            userBinder.setId(meetId);
                            userBinder.setObjectId(this.apiClient.getSessionId());
                        }
                        if (deleted == null) {
                            deleted = new ArrayList<>();
                        }
                        deleted.add(userBinder);
                    }
                }
                // Empty batches are never delivered. A push holding only unknown operations
                // triggers no listener call.
                if (workspaceListener != null) {
                    if (refreshed != null && !refreshed.isEmpty()) {
                        workspaceListener.onBindersAdded(refreshed);
                    }
                    if (changed != null && !changed.isEmpty()) {
                        workspaceListener.onBindersUpdated(changed);
                    }
                    if (deleted != null && !deleted.isEmpty()) {
                        workspaceListener.onBindersRemoved(deleted);
                    }
                }
            }
        }
    }

    /**
     * On success, builds a binder from the id the server returns. The binder is not added to the
     * meets cache; the next list load or ADD push caches it.
     */
    private void handleScheduleMeetResponse(
            ApiResponse apiResponse, ResultCallback<UserBinder> callback) {
        Log.d("UserMeetsInteractor", "scheduleMeet(), response={}", apiResponse);

        if (apiResponse.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            ResponseData responseData = apiResponse.getData();
            String meetId = responseData.getString("id");
            // The binder's object id is the session id, the same as for binders loaded from lists.
            UserBinder userBinder = new UserBinder();
            userBinder.setId(meetId);
            userBinder.setObjectId(this.apiClient.getSessionId());
            if (callback != null) {
                callback.onSuccess(userBinder);
            }
        } else if (callback != null) {
            callback.onError2(apiResponse.getErrorCode(), apiResponse.getErrorMessage());
        }
    }

    /**
     * Returns meetStateUpToDate without change. It is true before any load has finished.
     */
    @Override
    public boolean hasPendingChanges() {
        return meetStateUpToDate;
    }

    /**
     * Unregisters all subscriptions, then empties both caches and drops the binder-list and order
     * listeners. meetListener stays set. Collections that handleMeetsList returned earlier are
     * live views, so they become empty at this point.
     */
    @Override
    public void release() {
        stop();
        meets.clear();
        scheduledBoards.clear();
        workspaceListener = null;
        aosmListener = null;
    }

    /**
     * Updates an existing meet through sendUpdateMeetRequest. On success, the callback receives
     * the same UserBinder object that was passed in; it is not reloaded or re-cached.
     */
    @Override
    public void createBinder(
            UserBinder userBinder,
            String originalBoardId,
            String topic,
            long startTimeMS,
            long endTimeMS,
            String timezoneId,
            String agenda,
            Boolean autoRecording,
            String rrules,
            String exdate,
            boolean cancelScheduleInstance,
            boolean silent,
            Boolean hostVideoOn,
            Boolean participantVideoOn,
            Long reminderInterval,
            Boolean muteParticipantsUponEntry,
            Boolean isPrivate,
            Boolean isPasswordProtected,
            Boolean canHearReaction,
            ResultCallback<UserBinder> callback) {
        sendUpdateMeetRequest(userBinder, originalBoardId, topic, startTimeMS, endTimeMS, timezoneId,
                agenda, autoRecording, rrules, exdate, cancelScheduleInstance, silent, hostVideoOn,
                participantVideoOn, reminderInterval, muteParticipantsUponEntry, isPrivate,
                isPasswordProtected, canHearReaction, new SdkClient.ErrorCallback() {
                    @Override
                    public void onError(ApiResponse apiResponse, String s) {
                        Log.d("UserMeetsInteractor", "updateMeet(), response={}", apiResponse);

                        // Only the SUCCESS status counts as success; every other status reports
                        // the server's code and message.
                        if (apiResponse.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                            if (callback != null) {
                                callback.onSuccess(userBinder);
                            }
                        } else if (callback != null) {
                            callback.onError2(apiResponse.getErrorCode(), apiResponse.getErrorMessage());
                        }
                    }
                });
    }

    /**
     * Runs a one-shot duration load with no owner filter. Scheduled boards are included in the
     * result only when includeScheduleBoards is true.
     */
    @Override
    public void fetchBinders(long startTimeMS, long endTimeMS, boolean includeScheduleBoards, ResultCallback<Collection<UserBinder>> callback) {
        retrieveMeetList(startTimeMS, endTimeMS, null, includeScheduleBoards, callback);
    }

    /**
     * Sends RSVP status 20 for the binder's scheduled window, with no recurrence rule.
     * restoreBinder sends the same status together with the binder's rrule.
     */
    @Override
    public void deleteBinder(UserBinder userBinder, ResultCallback<Void> callback) {
        updateRsvpStatus(userBinder, 20, userBinder.getScheduledStartTime(), userBinder.getScheduledEndTime(), null, callback);
    }

    /**
     * Unregisters every subscription listener and empties the id list, so calling it twice is
     * harmless. The caches are left in place; release empties them.
     */
    @Override
    public void stop() {
        Log.d("UserMeetsInteractor", "unsubscribe: ");
        if (subscriptionIds != null) {
            for (String subscriptionId : subscriptionIds) {
                this.apiClient.unregisterListener(subscriptionId);
            }
            subscriptionIds.clear();
        }
    }

    @Override
    public void setSyncListener(BinderSyncListener listener) {
        this.meetListener = listener;
    }

    /**
     * Sends RSVP status 10 without a recurrence rule. leaveBinder sends the same status with the
     * binder's rrule.
     */
    @Override
    public void updateBinder(UserBinder userBinder, ResultCallback<Void> callback) {
        updateRsvpStatus(userBinder, 10, userBinder.getScheduledStartTime(), userBinder.getScheduledEndTime(), null, callback);
    }

    /**
     * Forwards to createBinderInTeam with no original meet id, silent=false and no password. So
     * notifications stay on, and no password field is added.
     */
    @Override
    public void createBinderAt(
            String topic,
            long startTime,
            long endTime,
            String timezoneId,
            String audioString,
            String agenda,
            boolean guestCanEdit,
            String rrules,
            long reminderInterval,
            boolean isPrivate,
            boolean isPasswordProtected,
            boolean canHearReaction,
            Map<String, String> tags,
            VendorMeetServiceData vendorData,
            ResultCallback<UserBinder> callback) {
        createBinderInTeam(topic, startTime, endTime, timezoneId, audioString, agenda, guestCanEdit,
                rrules, reminderInterval, isPrivate, isPasswordProtected, canHearReaction,
                tags, null, false, null, vendorData, callback);
    }

    /**
     * Schedules a new meet. The password-protection flag is also set whenever a non-empty password
     * is given. For example, isPasswordProtected=false with password "x" sends
     * is_password_protected true. An empty password is sent as false, and the password field is
     * left out.
     */
    @Override
    public void scheduleMeet(String topic, long startTime, long endTime, String agenda, String originalBoardId,
            String password, String rrule, long reminderInterval, String timezone, boolean isPrivate,
            boolean isPasswordProtected, boolean enableWaitingRoom, boolean autoRecording, Map<String, String> tags,
            VendorMeetServiceData vendorData, ResultCallback<UserBinder> callback) {
        sendScheduleMeetRequest(topic, startTime, endTime, timezone, originalBoardId, agenda, autoRecording,
                rrule, reminderInterval, isPrivate, isPasswordProtected || !TextUtils.isEmpty(password), enableWaitingRoom, tags, null,
                false, password, vendorData, new SdkClient.ErrorCallback() {
                    @Override
                    public void onError(ApiResponse apiResponse, String s) {
                        handleScheduleMeetResponse(apiResponse, callback);
                    }
                });
    }

    /**
     * Sends CREATE_MEET_REMINDER under the session id, naming the meet by its board id. On success
     * the callback receives null. The caches are left unchanged.
     */
    @Override
    public void moveBinder(UserBinder userBinder, long reminderInterval, ResultCallback<Void> callback) {
        final Request request = new Request("CREATE_MEET_REMINDER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.apiClient.getSessionId());
        request.put("board_id", userBinder.getBoardId());
        request.put("reminder_interval", reminderInterval);

        Log.d("UserMeetsInteractor", "createMeetReminder(), request={}", request);

        this.apiClient.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse apiResponse, String errorDesc) {
                Log.d("UserMeetsInteractor", "createMeetReminder(), response={}", apiResponse);

                if (apiResponse.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else if (callback != null) {
                    callback.onError2(apiResponse.getErrorCode(), apiResponse.getErrorMessage());
                }
            }
        });
    }

    /**
     * Subscribes to all meets: the (0, 0) window leaves out the timestamps, and the callback
     * receives the whole meets cache after the first list.
     */
    @Override
    public void fetchAllBinders(ResultCallback<Collection<UserBinder>> callback) {
        subscribeMeets2(0, 0, callback);
    }

    /**
     * Sends RSVP status 10 and includes the binder's recurrence rule when it has one. updateBinder
     * sends the same status without a rule.
     */
    @Override
    public void leaveBinder(UserBinder userBinder, ResultCallback<Void> callback) {
        updateRsvpStatus(userBinder, 10, userBinder.getScheduledStartTime(), userBinder.getScheduledEndTime(), userBinder.getRrule(), callback);
    }

    /**
     * Sends UPDATE_RSVP_STATUS with is_aosm true and only the status, addressed by the board id
     * string. No occurrence window is sent, and aosmListener is not notified.
     */
    @Override
    public void updateBinderStatus(String boardId, int status, ResultCallback<Void> callback) {
        final Request request = new Request("UPDATE_RSVP_STATUS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(boardId);
        request.put("is_aosm", Boolean.TRUE);
        request.put("rsvp_status", status);

        Log.d("UserMeetsInteractor", "updateAOSMStatus(), request={}", request);

        apiClient.sendRequest(request, (apiResponse, s) -> updateAosmStatusResponse(callback, apiResponse, s));
    }

    /**
     * The owner string is sent as original_board_id. A null or empty owner leaves it out, and
     * scheduled boards are never requested.
     */
    @Override
    public void fetchBindersByOwner(long startTime, long endTime, String owner, ResultCallback<Collection<UserBinder>> callback) {
        retrieveMeetList(startTime, endTime, owner, false, callback);
    }

    /**
     * Passes a null owner, so this is the same as fetchBindersByOwner with no owner filter.
     */
    @Override
    public void fetchBindersByTeam(long startTime, long endTime, ResultCallback<Collection<UserBinder>> callback) {
        fetchBindersByOwner(startTime, endTime, null, callback);
    }

    /**
     * Looks up meets by their original session key. Each result is cached in meets and returned in
     * a new list. The list holds only this query's matches, not the whole cache.
     */
    @Override
    public void fetchBindersByKeyword(String originalSessionKey, ResultCallback<Collection<UserBinder>> callback) {
        final Request request = new Request("QUERY_MEET_BY_ORIGINAL_SESSION_KEY");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.apiClient.getSessionId());
        request.put("original_session_key", originalSessionKey);

        Log.d("UserMeetsInteractor", "fetchAllMeetsHasSameMeetTag(), request={}", request);

        this.apiClient.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse apiResponse, String s) {
                Log.d("UserMeetsInteractor", "fetchAllMeetsHasSameMeetTag(), response={}", apiResponse);

                if (apiResponse.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    List binders = new ArrayList();
                    ResponseData responseData = apiResponse.getData();
                    List<ResponseData> meetList = responseData.getList("meets");
                    if (meetList != null) {
                        for (ResponseData meetData : meetList) {
                            // Meets in this response are identified by userboard_id rather than
                            // id, unlike the list loads.
                            String meetId = meetData.getString("userboard_id");
                            UserBinder userBinder = new UserBinder();
                            userBinder.setId(meetId);
                            userBinder.setObjectId(apiClient.getSessionId());
                            binders.add(userBinder);
                            meets.put(meetId, userBinder);
                        }
                    }

                    if (callback != null) {
                        callback.onSuccess(binders);
                    }
                } else if (callback != null) {
                    callback.onError2(apiResponse.getErrorCode(), apiResponse.getErrorMessage());
                }
            }
        });
    }

    /**
     * Sends a SCHEDULE_MEET request. Its arguments are passed by position to
     * sendScheduleMeetRequest. The response goes through handleScheduleMeetResponse, which reports
     * a new uncached binder.
     */
    @Override
    public void createBinderInTeam(
            String topic,
            long startTimeMS,
            long endTimeMS,
            String timezoneId,
            String agenda,
            String audioString,
            boolean autoRecording,
            String rrules,
            long reminderInterval,
            boolean isPrivate,
            boolean isPasswordProtected,
            boolean canHearReaction,
            Map<String, String> tags,
            String originalMeetId,
            boolean silent,
            String password,
            VendorMeetServiceData vendorData,
            ResultCallback<UserBinder> callback) {
        sendScheduleMeetRequest(topic, startTimeMS, endTimeMS, timezoneId, agenda, audioString,
                autoRecording, rrules, reminderInterval, isPrivate, isPasswordProtected,
                canHearReaction, tags, originalMeetId, silent, password, vendorData,
                new SdkClient.ErrorCallback() {
                    @Override
                    public void onError(ApiResponse apiResponse, String s) {
                        handleScheduleMeetResponse(apiResponse, callback);
                    }
                });
    }

    /**
     * Sends MEET_INVITE to the meet's board with the invitees from the search request: emails,
     * user ids, team ids, phone numbers and unique ids, all passed as they are. request must not
     * be null.
     */
    @Override
    public void shareBinder(UserBinder userBinder, String domain,
            ChatSearchRequest request, boolean hideNotification, boolean hideEmail, String originalBoardId,
            ResultCallback<Void> callback) {
        final Request requestData = new Request("MEET_INVITE");
        requestData.setRequestId(UUID.randomUUID().toString());
        requestData.setObjectId(userBinder.getBoardId());
        if (this.apiClient.isUserActive(userBinder.getBoardId())) {
            requestData.setUserActive(true);
        }
        final List<String> emails = request.getEmails();
        final List<String> userIDs = request.getUserIds();
        final List<String> teamIDs = request.getTeamIds();
        final List<String> phoneNumbers = request.getPhoneNumbers();
        final List<String> uniqueIDs = request.getUniqueIds();
        requestData.put("original_board_id", TextUtils.isEmpty(originalBoardId) ? "" : originalBoardId);
        requestData.put("emails", emails);
        requestData.put("user_ids", userIDs);
        requestData.put("team_ids", teamIDs);
        requestData.put("phone_nums", phoneNumbers);
        requestData.put("unique_ids", uniqueIDs);
        // hideNotification controls only invite_directly. hideEmail controls silent, email_off and
        // sms_off.
        requestData.put("invite_directly", hideNotification);
        requestData.put("silent", hideEmail);
        requestData.put("email_off", hideEmail);
        requestData.put("sms_off", hideEmail);

        Log.d("UserMeetsInteractor", "inviteToMeet(), request={}", requestData);

        this.apiClient.sendRequest(requestData, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse apiResponse, String errorDesc) {
                if (apiResponse.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else if (callback != null) {
                    callback.onError2(apiResponse.getErrorCode(), apiResponse.getErrorMessage());
                }
            }
        });
    }

    /**
     * Sends RSVP status 20 together with the binder's recurrence rule. deleteBinder sends the same
     * status without a rule.
     */
    @Override
    public void restoreBinder(UserBinder userBinder, ResultCallback<Void> callback) {
        updateRsvpStatus(userBinder, 20, userBinder.getScheduledStartTime(), userBinder.getScheduledEndTime(), userBinder.getRrule(), callback);
    }

    @Override
    public void setBinderListListener(BinderListListener listener) {
        this.workspaceListener = listener;
    }

    /**
     * Forwards to shareBinder with both flags false and no original board id. The invite therefore
     * goes out with notifications and email on.
     */
    @Override
    public void grantBinderAccess(UserBinder userBinder, String domain, ChatSearchRequest request, ResultCallback<Void> callback) {
        shareBinder(userBinder, domain, request, false, false, null, callback);
    }

    /**
     * Forwards to createBinder with no original board id and with cancelScheduleInstance and
     * silent set to false. The video and mute settings are passed as boxed false, not null. So
     * every settings update sends host_video_on, participant_video_on and
     * mute_participants_upon_entry as false.
     */
    @Override
    public void updateBinderSettings(
            UserBinder userBinder,
            String topic,
            long startTimeMS,
            long endTimeMS,
            String timezoneId,
            String agenda,
            Boolean autoRecording,
            String rrules,
            String exdate,
            Long reminderInterval,
            Boolean isPrivate,
            Boolean isPasswordProtected,
            Boolean canHearReaction,
            ResultCallback<UserBinder> callback) {
        createBinder(userBinder, null, topic, startTimeMS, endTimeMS, timezoneId, agenda, autoRecording, rrules, exdate, false, false, false, false, reminderInterval, false, isPrivate, isPasswordProtected, canHearReaction, callback);
    }

    /**
     * Sends DISMISS_MEET under the session id for the meet's board id. On success the callback
     * receives null, and the cached binder stays in meets.
     */
    @Override
    public void hideBinder(UserBinder userBinder, ResultCallback<Void> callback) {
        Request request = new Request("DISMISS_MEET");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.apiClient.getSessionId());
        request.put("board_id", userBinder.getBoardId());
        // dismissed_time is always sent as 0; no argument sets it.
        request.put("dismissed_time", 0L);
        Log.d("UserMeetsInteractor", "updateDismissedTime(), request={}", request);
        this.apiClient.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse apiResponse, String errorDesc) {
                Log.d("UserMeetsInteractor", "updateDismissedTime(), response={}", apiResponse);

                if (apiResponse.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else if (callback != null) {
                    callback.onError2(apiResponse.getErrorCode(), apiResponse.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void setOrderListener(OrderListener orderListener) {
        this.aosmListener = orderListener;
    }

    /**
     * Sends a DELETE_USERBOARD request. The request is addressed by the binder's object id and
     * names the binder by its id. On success, the callback receives the same binder object, and
     * the meets cache is not changed.
     */
    @Override
    public void fetchBinderDetail(UserBinder userBinder, ResultCallback<UserBinder> callback) {
        final Request request = new Request("DELETE_USERBOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(userBinder.getObjectId());
        request.put("userboard_id", userBinder.getId());

        Log.d("UserMeetsInteractor", "deleteMeet(), request={}", request);

        this.apiClient.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse apiResponse, String errorDesc) {
                if (apiResponse.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(userBinder);
                    }
                } else if (callback != null) {
                    callback.onError2(apiResponse.getErrorCode(), apiResponse.getErrorMessage());
                }
            }
        });
    }

    /**
     * Subscribes to scheduled boards with no time window. Pushes then go to workspaceListener.
     */
    @Override
    public void fetchSharedBinders(ResultCallback<Collection<UserBinder>> callback) {
        subscribeScheduledBoards(0, 0, callback);
    }

    /** Told of the meets that are created, updated and deleted (BinderListListener's batches). */
    public interface OnMeetsListener {
        void onMeetsCreated(List<UserBinder> meets);

        void onMeetsUpdated(List<UserBinder> meets);

        void onMeetsDeleted(List<UserBinder> meets);
    }

    /** Tells the listener of the meet changes (the binder list's batches) from now on. */
    public void init(OnMeetsListener listener) {
        // This replaces any listener set earlier through setBinderListListener. The listener must
        // not be null, or the first scheduled-board push would throw when the batch is passed on.
        setBinderListListener(new BinderListListener() {
            @Override
            public void onBindersAdded(List<UserBinder> binders) {
                listener.onMeetsCreated(binders);
            }

            @Override
            public void onBindersUpdated(List<UserBinder> binders) {
                listener.onMeetsUpdated(binders);
            }

            @Override
            public void onBindersRemoved(List<UserBinder> binders) {
                listener.onMeetsDeleted(binders);
            }
        });
    }

    /** The meets in the time window (fetchBinders, with the scheduled boards). */
    public void queryMeets(long startTimeMS, long endTimeMS, ResultCallback<Collection<UserBinder>> callback) {
        // With includeScheduleBoards true, the collection can hold meets and scheduled boards
        // together.
        fetchBinders(startTimeMS, endTimeMS, true, callback);
    }

    /** Loads the meet again: the meets of its time window, which replace the cached ones (fetchBinderDetail deletes it). */
    public void refreshMeet(UserBinder meet, ResultCallback<Void> callback) {
        // If either scheduled time of the meet is 0 or negative, no timestamps are sent. The load
        // then covers every meet, not just this one's window. The loaded collection is discarded,
        // and the caller gets only null or the error.
        fetchBinders(meet.getScheduledStartTime(), meet.getScheduledEndTime(), false, new ResultCallback<Collection<UserBinder>>() {
            @Override
            public void onSuccess(Collection<UserBinder> result) {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                if (callback != null) {
                    callback.onError2(errorCode, message);
                }
            }
        });
    }

    /** Subscribes to all the user's meets (fetchAllBinders); their changes go to the listener. */
    public void subscribe(ResultCallback<Collection<UserBinder>> callback) {
        // Each call starts a new subscription and adds another id, so repeated calls register more
        // listeners until stop or release.
        fetchAllBinders(callback);
    }

    /** Stops the subscriptions and drops the caches (release). */
    public void cleanup() {
        // The same as release: after this call, collections that handleMeetsList returned earlier
        // are empty too.
        release();
    }
}
