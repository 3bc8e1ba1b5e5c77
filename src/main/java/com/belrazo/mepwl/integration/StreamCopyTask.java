/*
 * Copies the shared URIs on an IO thread through StreamUtils.copyUris and writes the copies into
 * the same intent's EXTRA_STREAM, replacing the originals. Success hides progress and continues
 * the share with handleSendAction. Failure hides progress and finishes the activity, and
 * cancellation does nothing.
 */
package com.belrazo.mepwl.integration;

import android.content.Intent;
import android.net.Uri;

import com.belrazo.binder.ui.common.ActionMenuButton;
import com.belrazo.mepsdk.util.StreamUtils;
import com.belrazo.util.ThreadHelper;

import java.util.ArrayList;
import java.util.List;

class StreamCopyTask extends ThreadHelper.Task<Boolean> {
    final StoragePermissionCallback callback;

    StreamCopyTask(StoragePermissionCallback callback) {
        this.callback = callback;
    }

    @Override
    public Boolean doInBackground() {
        List<Uri> result = StreamUtils.copyUris(callback.uris);
        // The cast relies on copyUris returning an ArrayList.
        ArrayList<Uri> newUris = (ArrayList) result;
        callback.intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, newUris);
        return true;
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onFail(Throwable e) {
        ActionMenuButton.dismissProgress();
        callback.activity.finish();
    }

    @Override
    public void onSuccess(Boolean result) {
        ActionMenuButton.dismissProgress();
        callback.activity.handleSendAction(callback.intent);
    }
}
