package com.belrazo.mepwl.notification;

import app.util.LoginIntents;

import android.app.Activity;

import app.media2.PendingAction;

import app.model2.AccountEntity;

import pending.PendingTask;

/**
 * Queued when the account dialog is confirmed. It replays the notification's pending task for that
 * account.
 */
class LaunchMeetTask extends PendingAction {
    final AccountEntity account;
    final PendingTask pendingTask;

    LaunchMeetTask(AccountEntity account, PendingTask pendingTask) {
        this.account = account;
        this.pendingTask = pendingTask;
    }

    @Override
    public void run(Activity activity) {
        // The login is addressed by the account's domain and email, and the task rides along
        // with it.
        LoginIntents.startLoginFull(activity, account.getDomain(), null, account.getEmail(), null,
                pendingTask, false, true);
    }
}
