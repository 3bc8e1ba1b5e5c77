/*
 * Handles the account choice made before accepting a meet invitation from a notification. When the
 * notification belongs to the current user, it joins right away if logged in, or otherwise starts
 * the session-expired or logged-out-account recovery, and then closes the notification activity.
 * When the notification belongs to another account, it asks `MEPNotificationActivity` to switch to
 * that account. The join then waits for `AcceptToJoinSwitchCallback`, which reads `meetId` and
 * `userId` back from this object.
 */
package com.belrazo.mepwl.notification;

import app.model2.AccountEntity;

import app.interactor.AppContext;
import app.res.MEPClient;

import android.app.Activity;
import android.content.Intent;

import com.belrazo.util.Log;

import pending.AccountHelper;

class AcceptToJoinAccountCallback implements MEPClient.AccountSwitchListener {
    private static final String TAG = "MEPNotificationActivity";

    final Intent intent;
    final String meetId;
    final String userId;
    final Activity activity;

    AcceptToJoinAccountCallback(Intent intent, String meetId, String userId, Activity activity) {
        this.intent = intent;
        this.meetId = meetId;
        this.userId = userId;
        this.activity = activity;
    }

    @Override
    public void onAccountSelected(AccountEntity account) {
        if (MEPClient.isIntentForCurrentUser(intent)) {
            if (AppContext.isLoggedIn()) {
                Log.d(TAG, "handleAcceptToJoin: current user is linked");
                MEPNotificationActivity.acceptToJoin(meetId, userId);

            } else if (MEPClient.isCurrentSessionTimeout(intent)) {
                Log.d(TAG, "handleAcceptToJoin: current user is session timeout");
                MEPNotificationActivity.showSessionExpiredDialog(activity, intent);

            } else if (AccountHelper.isAccountLoggedOut(activity)) {
                MEPNotificationActivity.switchFromLoggedOutUser(activity, intent);
            }
            // Runs after each current-user branch, including the case where none of the three
            // conditions holds, so the trampoline activity never stays open here.
            MEPNotificationActivity.finishActivity(activity);

        } else {
            Log.d(TAG, "handleAcceptToJoin: meet from another account");
            // The join is deferred: `acceptToJoin` runs only from the switch callback's success
            // path, after the account switch completes.
            MEPNotificationActivity.switchAccount(activity, userId, intent, new AcceptToJoinSwitchCallback(this));
        }
    }

    @Override
    public void onCancel() {
        MEPNotificationActivity.finishActivity(activity);
    }
}
