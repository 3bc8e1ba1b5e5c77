/*
 * Posts one user activity record per call through the SDK client captured at construction, tagging
 * it with that client's session id, the platform and the given ids. The activity type decides
 * under which key msg is sent, and the callback receives either success or the error code and
 * message.
 */
package app.interactor;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.UUID;

import app.network.SdkClient;
import protocol.ApiResponse;
import protocol.Request;
import app.workflow.ServiceLocator;

public class ActivityLogInteractorImpl implements ActivityLogInteractor {
    private static final String TAG = "ActivityLogInteractorImpl";
    /**
     * Read once when the object is built, so later changes in ServiceLocator do not reach this
     * instance.
     */
    private SdkClient client = ServiceLocator.getSdkClient();

    @Override
    public void release() {

    }

    @Override
    public void postUserActivity(String accountId, String groupId, String typeId, String ip, String boardId, String msg, ResultCallback<Void> callback) {

        Request req = new Request("POST_USER_ACTIVITY");
        req.setRequestId(UUID.randomUUID().toString());
        req.setSessionId(client.getSessionId());
        req.put("action_group_id", groupId);
        req.put("action_type_id", typeId);
        req.put("platform", "Android");
        req.put("client_ip", ip);
        if(!TextUtils.isEmpty(boardId))
            req.put("board_id", boardId);
        if(!TextUtils.isEmpty(accountId)) {
            req.put("account_id", accountId);
        }
        if(TextUtils.equals(typeId, "TO_DO_CREATED")) {
            req.put("todo_name", msg);
        } else if(TextUtils.equals(typeId, "TRANSACTION_CREATED")) {
            try {
                Integer folderSeq = Integer.valueOf(msg);
                req.put("transaction_sequence", folderSeq);
            } catch (NumberFormatException e) {
                Log.w(TAG, "", e);
            }
        } else {
            req.put("detail", msg);
        }

        Log.i(TAG, "subscribe: req={}", req);
        client.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse resp, String req) {
                if(resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    // callback is used without a null check, so it must be non-null.
                    callback.onSuccess(null);
                } else {
                    callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });
    }


}
