package interactor;

import com.belrazo.util.Log;

import java.util.UUID;

import app.interactor.ResultCallback;
import app.network.SdkClient;
import app.workflow.ServiceLocator;
import protocol.ApiResponse;
import protocol.Request;

/**
 * Performs the action a feed names (its action id) in the binder the action belongs to (its
 * action board id), as the chat presenter asks when a feed's action is tapped.
 */
public class FeedActionInteractor {
    private static final String TAG = "FeedActionInteractor";

    private final SdkClient client = ServiceLocator.getSdkClient();
    private String boardId;

    /** The binder the actions are performed in. */
    public void init(String boardId) {
        this.boardId = boardId;
    }

    /** Performs the action; the callback, if any, hears the outcome. */
    public void perform(String actionId, final ResultCallback<Void> callback) {
        Request request = new Request("BOARD_PERFORM_ACTION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(boardId);
        request.put("action_id", actionId);
        Log.d(TAG, "perform(), req={}", request);
        client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else if (callback != null) {
                    callback.onError2(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }
}
