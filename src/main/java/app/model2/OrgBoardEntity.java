/*
 * UserBinder for an org public board: it always reports itself as org-public, reads ownership from
 * the is_board_owner property, and marks itself read through an org-specific update request.
 */
package app.model2;

import java.util.UUID;

import app.interactor.ResultCallback;
import protocol.ApiResponse;
import protocol.Request;

public class OrgBoardEntity extends UserBinder {

    public OrgBoardEntity(String account, String group) {
        super(account, group);
    }

    /**
     * Passes the board's object id and id, in that order, as the two constructor arguments.
     */
    public static OrgBoardEntity fromBoard(UserBinder b) {
        return new OrgBoardEntity(b.getObjectId(), b.getId());
    }

    @Override
    public boolean isOrgPublicBoard() {
        return true;
    }

    @Override
    public boolean isOwner() {
        return super.getBooleanProperty("is_board_owner");
    }

    /**
     * Sends UPDATE_ORG_PUBLIC_BOARD against the session id, with this board's id as the item and
     * accessed_time set to 0; the reply goes to handlePublicResult.
     */
    @Override
    public void markAsRead(ResultCallback<Void> callback) {
        Request request = new Request("UPDATE_ORG_PUBLIC_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(apiClient.getSessionId());
        request.setItemId(getId());
        request.put("accessed_time", 0L);
        apiClient.sendRequest(request, (response, requestId) -> {
            handlePublicResult(callback, response, requestId);
        });
    }

    /**
     * Success is judged only by the SUCCESS status; every other status goes to onError2 with the
     * server's code and message. Null callbacks are ignored.
     */
    private static void handlePublicResult(ResultCallback<Void> callback, ApiResponse response, String requestId) {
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
