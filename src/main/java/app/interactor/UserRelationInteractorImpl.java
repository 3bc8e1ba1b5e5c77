/*
 * Sends relation and social-connection requests through an SdkClient and turns each response into
 * a ResultCallback result. sendRequest(client, listener) only stores the client, and it must run
 * before any request method because they all dereference that client. The request methods each
 * build a Request with a fresh UUID request id and add most optional fields only when non-empty.
 * On success they report the relation or the board id from the response; on failure they report
 * the server's error code and message. A null callback is skipped. updateFlag also queries the
 * confirmed board afterwards and applies default notification settings, only logging how those
 * steps end.
 */
package app.interactor;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import app.model2.UserBinder;
import app.model2.UserRelation;
import app.util.BinderUtils;
import app.network.SdkClient;
import protocol.ApiResponse;
import protocol.Request;
import protocol.ResponseData;

/**
 * Data access layer interactor for the {@link UserRelation}.
 *
 * @see EntityInteractor
 */
public final class UserRelationInteractorImpl implements EntityInteractor {

    private static final String TAG = "UserRelationInteractorImpl";

    /**
     * Null until sendRequest(client, listener) assigns it; every request method, and unsubscribe()
     * when a board is subscribed, dereferences it.
     */
    private SdkClient client;

    /**
     * Holds the board whose listener unsubscribe() unregisters; it is reset to null afterwards, so
     * a second unsubscribe does nothing.
     */
    private String subscribedBoardId = null;

    private final Map<String, UserRelation> relationCache = new HashMap<>();

    /**
     * Standard constructor.
     */
    public UserRelationInteractorImpl() {}

    @Override
    public void init() {
        // Unsubscribes before clearing the cache. When a board is subscribed this step
        // dereferences client, so sendRequest must have run first.
        unsubscribe();
        relationCache.clear();
    }

    /**
     * Result is a UserRelation holding only the client's session id and the new relation id.
     */
    @Override
    public void fetchByKey(final String email,
                           final String phone,
                           final ResultCallback<UserRelation> callback) {

        // create a relation by email and/or phone number
        final Request request = new Request("CREATE_RELATION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setSessionId(client.getSessionId());
        // Email and phone are each sent only when non-empty. No check here requires one of them,
        // so both may be absent, unlike in createDetailed.
        if (!TextUtils.isEmpty(email)) {
            request.put("email", email);
        }
        if (!TextUtils.isEmpty(phone)) {
            request.put("phone_number", phone);
        }
        // Both resend flags and no_relation_board are sent as TRUE on every call.
        request.put("resend_email", Boolean.TRUE);
        request.put("resend_sms", Boolean.TRUE);
        request.put("no_relation_board", Boolean.TRUE);
        Log.d(TAG, "createRelation: req={}", request);
        // onCreateRelationResponse handles the response; it yields a UserRelation built from
        // relation_id, or null when the successful response has no data.
        client.sendRequest(request, (response, error) ->
            onCreateRelationResponse(callback, response, error)
        );
    }

    /**
     * Turns a QR token into a relation, returned as the key of a Map.Entry whose value is the
     * linked board id.
     */
    @Override
    public void fetchEntryById(final String qrToken,
                               final ResultCallback<Map.Entry<UserRelation, String>> callback) {

        // create a relation via QR token
        final Request request = new Request("CREATE_RELATION_VIA_QR_TOKEN");
        request.setRequestId(UUID.randomUUID().toString());
        request.setSessionId(client.getSessionId());
        request.put("no_relation_board", Boolean.TRUE);
        request.put("qr_token", qrToken);

        Log.d(TAG, "createRelation, req={}", request);

        client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String error) {
                // With a null callback the response is not inspected at all, so nothing is logged
                // for it either.
                if (callback == null) {
                    // ignore
                } else if (!response.isSuccess()) {
                    Log.d(TAG, "createRelation failed, error response[{}] received", response);
                    callback.onError2(response.getErrorCode(), response.getErrorMessage());
                } else {
                    final ResponseData data = response.getData();
                    // Two different failures both report code -1, each with its own message: a
                    // response without data, and data without a relation_id.
                    if (data == null) {
                        Log.d(TAG, "createRelation failed, no data field in response[{}]", response);
                        callback.onError2(-1, "no relation nor board found");
                    } else {
                        final String relationId = data.getString("relation_id");
                        // linkedBoardId is not checked, so whatever getString returns for board_id
                        // becomes the entry's value while the relation is still delivered.
                        final String linkedBoardId = data.getString("board_id");
                        if (TextUtils.isEmpty(relationId)) {
                            Log.d(TAG, "createRelation failed, no relation in response[{}]", response);
                            callback.onError2(-1, "no relation found");
                        } else {
                            final UserRelation relation = new UserRelation(client.getSessionId(), relationId);
                            final Map.Entry<UserRelation, String> entry
                                    = new AbstractMap.SimpleEntry<>(relation, linkedBoardId);
                            callback.onSuccess(entry);
                        }
                    }
                }
            }
        });
    }

    /**
     * Only stores the client for later requests; the listener argument is not kept.
     */
    @Override
    public void sendRequest(final SdkClient client, final EntityInteractorCallback listener) {
        this.client = client;

    }

    @Override
    public void createEntity(final String name,
                             final String firstName, final String lastName,
                             final String email,
                             final String phone,
                             final String displayId,
                             final boolean muteNotifications,
                             final ResultCallback<Void> callback) {
        // Thrown synchronously before any request is built, so callers see this error directly
        // rather than through the callback.
        if (TextUtils.isEmpty(email) && TextUtils.isEmpty(phone)) {
            throw new IllegalArgumentException("Email and phone number cannot be empty at the same time!");
        }

        final Request request = new Request("INVITE_INTERNAL_USER");
        request.setRequestId(UUID.randomUUID().toString());
        // The session id here comes from MyProfileInteractorImpl's flow id, not from client as in
        // the other requests.
        request.setSessionId(MyProfileInteractorImpl.getInstance().getFlowId());

        if (!TextUtils.isEmpty(name)) {
            request.put("name", name);
        }
        if (!TextUtils.isEmpty(firstName)) {
            request.put("first_name", firstName);
        }
        // last_name is put without an emptiness check, so it is sent even when null or empty,
        // unlike first_name.
        request.put("last_name", lastName);
        if (!TextUtils.isEmpty(email)) {
            request.put("email", email);
        }
        if (!TextUtils.isEmpty(phone)) {
            request.put("phone_number", phone);
        }
        if (!TextUtils.isEmpty(displayId)) {
            request.put("display_id", displayId);
        }
        // Muting sets both email_off and sms_off; when muteNotifications is false, neither key is
        // sent.
        if (muteNotifications) {
            request.put("email_off", Boolean.TRUE);
            request.put("sms_off", Boolean.TRUE);
        }

        client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String error) {
                Log.i(TAG, "inviteInternal(), response={}", response);

                // A success carries no data, so the callback always receives null.
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }
                else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void createDetailed(final String name,
                               final String firstName, final String lastName,
                               final String displayId,
                               final String email,
                               final String uniqueId,
                               final String phone,
                               final String welcomeMessage,
                               final boolean muteNotifications,
                               final ResultCallback<UserRelation> callback) {

        // Same rule as createEntity: at least one of email and phone must be non-empty, or this
        // throws before anything is sent.
        if (TextUtils.isEmpty(email) && TextUtils.isEmpty(phone)) {
            throw new IllegalArgumentException("Email and phone number cannot be empty at the same time!");
        }

        final Request request = new Request("CREATE_RELATION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setSessionId(client.getSessionId());

        if (!TextUtils.isEmpty(name)) {
            request.put("name", name);
        }
        if (!TextUtils.isEmpty(firstName)) {
            request.put("first_name", firstName);
        }
        request.put("last_name", lastName);
        if (!TextUtils.isEmpty(displayId)) {
            request.put("display_id", displayId);
        }
        if (!TextUtils.isEmpty(email)) {
            request.put("email", email);
        }
        if (!TextUtils.isEmpty(uniqueId)) {
            request.put("unique_id", uniqueId);
        }
        if (!TextUtils.isEmpty(phone)) {
            request.put("phone_number", phone);
        }
        if (!TextUtils.isEmpty(welcomeMessage)) {
            request.put("welcome_message", welcomeMessage);
        }
        // no_relation_board and supress_invite_feed are always TRUE here; fetchByKey sends resend
        // flags instead of the feed flag.
        request.put("no_relation_board", Boolean.TRUE);
        request.put("supress_invite_feed", Boolean.TRUE);
        if (muteNotifications) {
            request.put("email_off", Boolean.TRUE);
            request.put("sms_off", Boolean.TRUE);
        }
        Log.d(TAG, "createRelation: req={}", request);
        client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String error) {
                Log.i(TAG, "createRelation(), response={}", response);

                // On a success without data the callback receives a null relation rather than an
                // error; with data, relation_id is used as given.
                if (response.isSuccess()) {
                    final ResponseData data = response.getData();
                    final UserRelation relation;
                    if (data != null) {
                        final String relationId = data.getString("relation_id");
                        relation = new UserRelation(client.getSessionId(), relationId);
                    } else {
                        relation = null;
                    }
                    if (callback != null) {
                        callback.onSuccess(relation);
                    }
                }
                else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void createWithOwner(final String name, final String firstName, final String lastName,
                                final String email,
                                final String uniqueId,
                                final String phone,
                                final String welcomeMessage,
                                final ResultCallback<UserRelation> callback) {
        // Passes an empty displayId, which createDetailed's emptiness check leaves out of the
        // request, and never mutes notifications.
        createDetailed(name, firstName, lastName, "", email, uniqueId, phone, welcomeMessage, false, callback);
    }

    @Override
    public void updateFlagById(final UserRelation relation,
                               final boolean resendInvitation,
                               final ResultCallback<String> callback) {
        // A null welcome message fails updateFlag's emptiness check, so no welcome_message is
        // sent.
        updateFlag(relation, null, resendInvitation, callback);
    }

    @Override
    public void updateFlag(final UserRelation relation, final String welcomeMessage,
                           final boolean resendInvitation, final ResultCallback<String> callback) {

        final Request request = new Request("CONFIRM_RELATION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setSessionId(client.getSessionId());
        // relation must be non-null, since its id is read here before any request is sent.
        request.put("relation_id", relation.getId());
        request.put("supress_invite_feed", Boolean.TRUE);
        if (!TextUtils.isEmpty(welcomeMessage)) {
            request.put("welcome_message", welcomeMessage);
        }
        // Only resend_email can be requested here; resendBelrazoInvitation also controls SMS
        // resending and no_relation_board.
        if (resendInvitation) {
            request.put("resend_email", Boolean.TRUE);
        }
        Log.d(TAG, "createBelrazoChannel, req={}", request);

        // A new UserBindersInteractorImpl is created on each call and is used only for the
        // follow-up board query below.
        final ChatLifecycle lifecycle = new UserBindersInteractorImpl();
        client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String error) {
                Log.i(TAG, "createBelrazoChannel(), response={}", response);

                if (response.isSuccess()) {
                    final ResponseData data = response.getData();
                    final String boardId = data != null ? data.getString("board_id") : null;

                    // The follow-up runs only for a first confirmation that returned a board id.
                    // With resendInvitation true, or with an empty boardId, it is skipped.
                    Log.d(TAG, "createBelrazoChannel: boardId={}, isResendInvitation={}",
                            boardId, resendInvitation);
                    // failures of the following operations are only logged
                    if (!TextUtils.isEmpty(boardId) && !resendInvitation) {
                        // get the newly created board
                        lifecycle.queryUserBinders(boardId, new ResultCallback<UserBinder>() {
                            @Override
                            public void onSuccess(final UserBinder result) {
                                Log.d(TAG, "queryBinder: success==" + result);
                                // only a binder without a notification level gets the defaults
                                if (BinderUtils.needsDefaultNotificationSettings(result)) {
                                    // apply default notification settings
                                    lifecycle.applyDefaultNotificationSettings(result,
                                            new ResultCallback<Void>() {
                                                @Override
                                                public void onSuccess(final Void reserved) {
                                                    Log.d(TAG, "applyDefaultNotificationSettings: success");
                                                }

                                                @Override
                                                public void onError2(final int errorCode, final String error) {
                                                    Log.e(TAG, "applyDefaultNotificationSettings: errorCode={}, message={}",
                                                            errorCode, error);
                                                }
                                            });
                                }
                            }

                            @Override
                            public void onError2(final int errorCode, final String error) {
                                Log.e(TAG, "queryBinder: errorCode={}, message={}",
                                        errorCode, error);
                            }
                        });
                    }

                    // The callback fires right after the follow-up query starts and does not wait
                    // for it, so the board may not have its default settings yet when onSuccess
                    // runs.
                    if (callback != null) {
                        callback.onSuccess(boardId);
                    }
                }
                else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Result is the board id from the response, or null when the successful response has no data.
     */
    public void createSocialChannel(String email,
                                     final String name,
                                     final String firstName,
                                     final String lastName,
                                     String phone,
                                     String userId,
                                     final int type,
                                     final ResultCallback<String> callback) {
        // Passes null for resendInvitation, so resend_invitation_code is left out of the request.
        createSocialConnection(email, phone, type, name, firstName, lastName, userId, null, callback);
    }

    public void resendSocialInvitation(final String userId, final String email, final String phone, final int type,
                                       final ResultCallback<Void> callback) {
        // Adapts the String callback to a Void one and drops the returned board id. A null
        // callback stays null, so createSocialConnection skips it.
        final ResultCallback<String> wrapper;
        if (callback != null) {
            wrapper = new ResultCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    callback.onSuccess(null);
                }

                @Override
                public void onError2(int errorCode, String message) {
                    callback.onError2(errorCode, message);
                }
            };
        } else {
            wrapper = null;
        }

        // The name fields are null and therefore not sent; resend_invitation_code is sent as true.
        createSocialConnection(email, phone, type, null, null, null, userId, true, wrapper);
    }

    public void reactivateSocialConnection(final String boardId, final int channelType,
                                            final String reason, final ResultCallback<Void> callback) {
        final Request request = new Request("REACTIVATE_SOCIAL_CONNECTION");

        request.setSessionId(client.getSessionId());
        request.setRequestId(UUID.randomUUID().toString());
        request.put("board_id", boardId);
        request.put("type", channelType);
        if (!TextUtils.isEmpty(reason)) {
            // reason_to_connect is sent only when the channel type is 30; for any other type a
            // non-empty reason is logged and dropped.
            if (channelType == 30) {
                request.put("reason_to_connect", reason);
            } else {
                Log.d(TAG, "reactivateSocialConnection: reason to connect not supported for {}", channelType);
            }
        }

        Log.i(TAG, "reactivateSocialConnection: req={}", request);
        // onReactivateResponse handles the response and reports either onSuccess(null) or the
        // server's error code and message.
        client.sendRequest(request, (response, error) ->
            onReactivateResponse(callback, response, error)
        );
    }

    /**
     * Confirms an existing relation again with caller-chosen resend flags and reports the board id
     * from the response.
     */
    public void resendBelrazoInvitation(final UserRelation relation,
                                       final boolean resendEmail,
                                       final boolean resendSms,
                                       final boolean noRelationBoard,
                                       final ResultCallback<String> callback) {
        final Request request = new Request("CONFIRM_RELATION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setSessionId(client.getSessionId());
        request.put("relation_id", relation.getId());
        request.put("supress_invite_feed", Boolean.TRUE);
        if (resendEmail) {
            request.put("resend_email", Boolean.TRUE);
        }
        if (resendSms) {
            request.put("resend_sms", Boolean.TRUE);
        }
        // no_relation_board is always sent here with the caller's value, whereas the other
        // requests send it only as TRUE.
        request.put("no_relation_board", noRelationBoard);
        Log.d(TAG, "resendInvitationForBelrazoChannel, req={}", request);
        client.sendRequest(request, new SdkClient.ErrorCallback() {

            @Override
            public void onError(final ApiResponse response, final String aOut) {
                Log.d(TAG, "resendInvitationForBelrazoChannel: response={}", response);
                if (response.isSuccess()) {
                    final ResponseData data = response.getData();
                    final String boardId = data != null ? data.getString("board_id") : null;
                    if (callback != null) {
                        callback.onSuccess(boardId);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    public void unsubscribe() {
        Log.d(TAG, "unsubscribe: ");
        // A null or empty id means nothing is registered, so client is not touched.
        if (!TextUtils.isEmpty(subscribedBoardId)) {
            client.unregisterListener(subscribedBoardId);
            subscribedBoardId = null;
        }
    }

    /**
     * Shared by createSocialChannel and resendSocialInvitation; it builds one
     * CREATE_SOCIAL_CONNECTION request from their arguments.
     */
    private void createSocialConnection(
            final String email,
            final String phone,
            final int type,
            final String name,
            final String firstName,
            final String lastName,
            final String userId,
            final Boolean resendInvitation,
            final ResultCallback<String> callback) {
        final Request request = new Request("CREATE_SOCIAL_CONNECTION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setSessionId(client.getSessionId());
        request.put("type", type);
        // email is put even when null or empty, while the other optional fields are sent only when
        // non-empty. The phone goes under phone_num, not phone_number as in the relation requests.
        request.put("email", email);
        if (!TextUtils.isEmpty(phone)) {
            request.put("phone_num", phone);
        }
        if (!TextUtils.isEmpty(name)) {
            request.put("name", name);
        }
        if (!TextUtils.isEmpty(firstName)) {
            request.put("first_name", firstName);
        }
        if (!TextUtils.isEmpty(lastName)) {
            request.put("last_name", lastName);
        }
        if (!TextUtils.isEmpty(userId)) {
            request.put("user_id", userId);
        }
        // A Boolean rather than a boolean, so null leaves the flag out entirely while true or
        // false is sent as given.
        if (resendInvitation != null) {
            request.put("resend_invitation_code", resendInvitation);
        }
        Log.d(TAG, "createSocialChannel, req={}", request);

        client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String aOut) {
                Log.d(TAG, "createSocialChannel(), response={}", response);

                if (response.isSuccess()) {
                    final ResponseData data = response.getData();
                    final String boardId = data != null ? data.getString("board_id") : null;
                    if (callback != null) {
                        callback.onSuccess(boardId);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    private void onCreateRelationResponse(final ResultCallback<UserRelation> callback,
                                          final ApiResponse response, final String error) {
        Log.d(TAG, "createRelation(), response={}", response);

        // Handles responses the same way createDetailed does: on success, a null data field gives
        // a null relation rather than an error.
        if (response.isSuccess()) {
            final ResponseData data = response.getData();
            final UserRelation relation;
            if (data != null) {
                final String relationId = data.getString("relation_id");
                relation = new UserRelation(client.getSessionId(), relationId);
            } else {
                relation = null;
            }
            if (callback != null) {
                callback.onSuccess(relation);
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    private static void onReactivateResponse(final ResultCallback<Void> callback,
                                             final ApiResponse response, final String error) {
        Log.i(TAG, "reactivateSocialConnection: response={}", response);
        // Success is read by comparing getStatus() with SUCCESS, not from isSuccess() as in the
        // other handlers.
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

}
