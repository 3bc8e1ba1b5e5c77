/*
 * Looks up a user's picture path asynchronously and reports it to a callback. A User is built from
 * the org and unique ids, and its picture load is started. On success the listener passes the path
 * straight through. On failure it logs the raw code, converts it with ErrorMapper.mapErrorCode,
 * and describes it with getErrorMessage before calling the caller's onError. Progress updates are
 * ignored.
 */
package app.core;

import app.callback.BooleanCallback;

import app.model2.Entity;
import app.model2.User;

import com.belrazo.util.Log;

public class AvatarFetcher {
    private static final String TAG = "e";

    public static void fetchAvatar(String orgId, String uniqueId, BooleanCallback<String> callback) {
        Log.i(TAG, "fetchAvatar() called");
        User user = new User(orgId, uniqueId);
        user.loadPicture(new Entity.Callback() {
            @Override
            public void onProgress(String s, long l, long l1) {
            }

            @Override
            public void onSuccess(String s, String path) {
                Log.i(TAG, "fetchAvatar() onComplete(): path = {}", path);
                callback.onSuccess(path);
            }

            @Override
            public void onError(String s, int showErrorCode, String errorMsg) {
                Log.e(TAG, "fetchAvatar(): onError() called with: errorCode = {}, message = {}",
                        showErrorCode, errorMsg);
                int errorCode = ErrorMapper.mapErrorCode(showErrorCode);
                String message = ErrorMapper.getErrorMessage(errorCode);
                callback.onError(errorCode, message);
            }
        });
    }
}
