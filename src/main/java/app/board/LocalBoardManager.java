/*
 * Sends one of two requests about a board kept only on this device, SYNC_LOCAL_BOARD or
 * DELETE_BOARD, through the SdkClient held by ServiceLocator. Each request carries a fresh random
 * request id and the board id as object_id. The response comes back through the ErrorCallback's
 * onError whatever its status: SUCCESS goes to the caller's onSuccess, and any other status goes
 * to onError2 with the response's error code and message. The class holds no state, and either
 * method takes a null callback, in which case the response is only logged.
 */
package app.board;

import com.belrazo.util.Log;

import java.util.UUID;

import app.interactor.ResultCallback;
import app.network.SdkClient;
import app.workflow.ServiceLocator;
import protocol.ApiResponse;
import protocol.Request;

/**
 * Boards created on this device only (is_local): synced to the server once they are needed there,
 * or deleted.
 */
public final class LocalBoardManager {
    private static final String TAG = "LocalBoardManager";

    private LocalBoardManager() {
    }

    /**
     * Creates the local board on the server; the callback receives the id of the board there.
     */
    public static void syncBoard(String boardId, final ResultCallback<String> callback) {
        Request request = new Request("SYNC_LOCAL_BOARD");
        // A new random UUID on every call, so two syncs of the same board still carry different
        // request ids.
        request.setRequestId(UUID.randomUUID().toString());
        request.put("object_id", boardId);
        Log.d(TAG, "syncBoard(), request={}", request);
        ServiceLocator.getSdkClient().sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse resp, String sessionId) {
                Log.d(TAG, "syncBoard(), response={}", resp);
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    // A response without data gives onSuccess a null id, so callers must be ready
                    // for a null server id.
                    if (callback != null) callback.onSuccess(resp.getData() != null ? resp.getData().getString("id") : null);
                } else {
                    if (callback != null) callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });
    }

    /**
     * Sends the same request shape as syncBoard; success carries no value, so the callback gets
     * null.
     */
    public static void deleteBoard(String boardId, final ResultCallback<Void> callback) {
        Request request = new Request("DELETE_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.put("object_id", boardId);
        Log.d(TAG, "deleteBoard(), request={}", request);
        ServiceLocator.getSdkClient().sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse resp, String sessionId) {
                Log.d(TAG, "deleteBoard(), response={}", resp);
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) callback.onSuccess(null);
                } else {
                    if (callback != null) callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });
    }
}
