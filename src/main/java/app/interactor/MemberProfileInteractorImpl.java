/*
 * Lists the boards shared with the current user. init stores the client and the user.
 * fetchSharedBinders then sends RETRIEVE_SHARED_BOARDS for the session id and user id and turns
 * each returned board id into a UserBinder. It drops the filtered kinds and reports either the
 * remaining boards or the error through the callback. clear does nothing, so the stored client and
 * user remain.
 */
package app.interactor;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.util.BinderUtils;
import app.model2.User;
import app.model2.UserBinder;
import app.network.SdkClient;
import protocol.ApiResponse;
import protocol.Request;
import protocol.ResponseData;

public class MemberProfileInteractorImpl implements MemberProfileInteractor {
    private static final String TAG = "MemberProfileInteractorImpl";
    /**
     * Protected, so subclasses can read the user set by init.
     */
    protected User currentUser;
    private SdkClient client;


    @Override
    public void init(SdkClient client, User user) {
        this.client = client;
        this.currentUser = user;
    }

    @Override
    public void fetchSharedBinders(final ResultCallback<List<UserBinder>> callback) {
        Request req = new Request("RETRIEVE_SHARED_BOARDS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(client.getSessionId());
        req.put("user_id", currentUser.getUserId());

        Log.d(TAG, "fetchSharedBinders(), request={}", req);
        // The reply comes to onError whatever its outcome; the status decides which callback
        // method runs.
        client.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse res, String message) {
                Log.d(TAG, "fetchSharedBinders(), response={}", res);
                if (ApiResponse.ResponseStatus.SUCCESS == res.getStatus()) {
                    ResponseData payload = res.getData();
                    List<UserBinder> boards = new ArrayList<>();
                    List<ResponseData> list = payload != null ? payload.getList("boards") : null;
                    // When the response has no boards list, onSuccess gets an empty list.
                    if (list != null) {
                        for (ResponseData data : list) {
                            String boardId = data.getString("id");
                            UserBinder board = new UserBinder();
                            board.setId(boardId);
                            // Each board gets the session id as its object id, the same value the
                            // request was addressed to.
                            board.setObjectId(client.getSessionId());
                            // System and hidden boards, and those where isAcd() or
                            // isSr() is true, are left out of the result.
                            if (!BinderUtils.isSystemBinder(board) && !BinderUtils.isHiddenBinder(board) && !board.isAcd() && !board.isSr()) {
                                boards.add(board);
                            }
                        }
                    }
                    if (callback != null) {
                        // For example, three returned ids of which one is a hidden board give a
                        // two-element list.
                        callback.onSuccess(boards);
                    }
                } else {
                    // On any non-SUCCESS status the error code and message go to onError2; with a
                    // null callback the result is dropped.
                    if (callback != null) {
                        callback.onError2(res.getErrorCode(), res.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void clear() {

    }
}
