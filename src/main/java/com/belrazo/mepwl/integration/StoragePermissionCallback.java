/*
 * Receives the result of the storage permission request made for a share. On grant, from API level
 * 30 (R) up, it shows progress and copies the shared URIs on an IO thread with StreamCopyTask;
 * below that, the intent goes straight to handleSendAction. On denial it hides progress.
 */
package com.belrazo.mepwl.integration;

import android.content.Intent;
import android.os.Build;

import com.belrazo.binder.ui.common.ActionMenuButton;
import com.belrazo.util.Log;
import com.belrazo.util.ThreadHelper;

import runtime.BinderSource;

import java.util.List;

class StoragePermissionCallback implements BinderSource.PermissionCallback {
    final MoxoSchemeActivity activity;
    final List uris;
    final Intent intent;

    StoragePermissionCallback(MoxoSchemeActivity activity, List uris, Intent intent) {
        this.activity = activity;
        this.uris = uris;
        this.intent = intent;
    }

    @Override
    public void onAllPermissionsGranted(int requestCode) {
        Log.d("MoxoSchemeActivity", "onAllPermissionsGranted: ");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ActionMenuButton.showProgress(activity);
            ThreadHelper.executeByIo(new StreamCopyTask(this));
        } else {
            activity.handleSendAction(intent);
        }
    }

    @Override
    public void onAnyPermissionDenied(int requestCode, boolean needRationale) {
        Log.w("MoxoSchemeActivity", "onAnyPermissionDenied: showRationale={}", needRationale);
        ActionMenuButton.dismissProgress();
        // The activity finishes only when no rationale is to be shown; otherwise it stays open.
        if (!needRationale) {
            activity.finish();
        }
    }
}
