package app.interactor;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.List;

import app.model2.Board;
import app.model2.FileItem;
import app.model2.Transaction;

/**
 * Attaches files of a binder to a transaction: each file becomes one of the transaction's
 * references. Files of another binder are left out.
 */
public class AttachmentSelector {
    private static final String TAG = "AttachmentSelector";

    private Board binder;

    public void setBinder(Board binder) {
        this.binder = binder;
    }

    /** A null transaction or file list attaches nothing. */
    public void attach(Transaction transaction, List<FileItem> files) {
        if (transaction == null || files == null) {
            return;
        }
        TransactionInteractor api = new TransactionInteractor();
        api.fetchTransaction(transaction, null);
        for (FileItem file : files) {
            if (binder != null && !TextUtils.equals(file.getObjectId(), binder.getBoardId())) {
                Log.w(TAG, "attach: file {} is not in binder {}", file.getId(), binder.getBoardId());
                continue;
            }
            api.uploadFile(file, false, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Log.d(TAG, "attach: file {} attached", file.getId());
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "attach: errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }
}
