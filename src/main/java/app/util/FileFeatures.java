package app.util;

import java.util.UUID;

import app.interactor.ResultCallback;
import app.model2.ApiClient;
import app.model2.Board;
import app.model2.Entity;
import protocol.Request;

/**
 * What a binder lets the page viewer do with its files and pages.
 */
public final class FileFeatures {

    private FileFeatures() {
    }

    /** A binder of a kind that the app does not support takes no page feeds (comments, flows). */
    public static boolean isFeedNotAllowed(Board binder) {
        return binder != null && binder.isNotSupported();
    }

    /** Pages can be opened for editing only through a member's session, not an access link. */
    public static boolean isBinderAccessibleForPage(Board binder) {
        return binder != null && !binder.isAccess();
    }

    /** Attaches the file to its binder as a signature file; the callback gets the outcome. */
    public static void attachSignatureFile(Entity file, ResultCallback<Void> callback) {
        Request req = new Request("ATTACH_SIGNATURE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(file.getObjectId());
        req.setItemId(file.getId());
        ApiClient.sendRequest(req, (resp, requestId) -> {
            if (callback == null) {
                return;
            }
            if (resp.isSuccess()) {
                callback.onSuccess(null);
            } else {
                callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
            }
        });
    }
}
