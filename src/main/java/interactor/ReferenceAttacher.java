/*
 * attach collects the folders' ids in list order and sends one CREATE_TRANSACTION_REFERENCE
 * request, aimed at the binder given to setBinder and at the transaction's id, then hands the
 * reply to the callback. setBinder must come first, since attach reads the binder's id with no
 * null check.
 */
package interactor;

import app.interactor.ResultCallback;
import app.model2.Board;
import app.model2.Folder;
import app.model2.Transaction;
import app.workflow.ServiceLocator;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import protocol.Request;

/** Attaches files of a binder to a transaction as its references. */
public class ReferenceAttacher {
    private static final String TAG = "ReferenceAttacher";

    private Board binder;

    public void setBinder(Board binder) {
        this.binder = binder;
    }

    public void attach(Transaction transaction, List<Folder> references, final ResultCallback<Void> callback) {
        // An empty list still sends a request, carrying no references.
        List<String> fileIds = new ArrayList<>(references.size());
        for (Folder folder : references) {
            fileIds.add(folder.getId());
        }
        Request request = new Request("CREATE_TRANSACTION_REFERENCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getBoardId());
        request.setItemId(transaction.getId());
        request.put("references", fileIds);
        Log.d(TAG, "attach, req={}", request);
        // With a null callback the reply is dropped. Otherwise a success gives onSuccess(null),
        // and anything else passes on the server's error code and message.
        ServiceLocator.getSdkClient().sendRequest(request, (resp, reqId) -> {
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
