/*
 * Waits up to 30 seconds on a background thread for a meet's status to settle, then shows or
 * routes its notification. onPreExecute picks a status interactor and joins the meet with this
 * task as listener. The interactor is bound to another account's object id when the account key
 * matches a stored account, otherwise it serves the current domain. Listener callbacks release a
 * one-count latch that doInBackground awaits; onPostExecute or onCancelled then restarts the
 * interactor and drops it.
 */
package com.belrazo.mepwl.fcm;

import app.interactor.AccountListInteractorImpl;
import app.interactor.MeetStatusInteractorImpl;
import app.interactor.MultiMeetStatusInteractorImpl;
import app.interactor.SessionManager;
import app.model2.Entity;
import app.res.MEPClient;
import app.util.EarlyRequestSender;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MeetStatusMonitor extends AsyncTask<Intent, Void, Void> implements SessionManager.SessionListener {
    private static final String TAG = "MeetStatusMonitor";
    private final Context        context;
    private final String         accountKey;
    private final String         meetId;
    private Intent               intent;
    private SessionManager      fetcher;
    private CountDownLatch       latch = new CountDownLatch(1);
    /**
     * -1 means no status time has been seen yet; onPostExecute puts it back to -1.
     */
    private long rsvpUpdatedTime = -1;

    public MeetStatusMonitor(Context context, String acctKey, String meetId) {
        this.context = context;
        this.accountKey = acctKey;
        this.meetId = meetId;
    }

    /**
     * Only statuses 10, 20 and 30 end the wait; any other status leaves it to another callback or
     * the timeout.
     */
    private void countDownOnFinalStatus(int status) {
        if (status == 10 || status == 20 || status == 30) {
            latch.countDown();
        }
    }

    /**
     * An empty id does nothing. When the id matches the live meet's session key, the id must parse
     * as an int for the cancel, and the notification is shown. Otherwise the intent passed to
     * execute goes to FCMService, if there was one.
     */
    private void routeMeetNotification(String meetId) {
        Log.d(TAG, "updateMIA: sessionKey={}", meetId);
        if (TextUtils.isEmpty(meetId)) {
            return;
        }
        Log.d(TAG, "updateMIA: mIntent={}, meetId={}, currMeetId={}", intent, meetId, LiveMeetManager.getInstance().getSessionKey());
        if (meetId.equals(LiveMeetManager.getInstance().getSessionKey())) {
            FcmRegistrar cfg = (FcmRegistrar) MEPClient.getConfigProvider();
            if (cfg != null) {
                cfg.cancelNormalMia(Integer.parseInt(meetId));
            }
            FCMService.showMeetNotification(context, meetId);
        } else if (null != intent) {
            FCMService.handleMeetIntent(context, intent);
        }
    }

    @Override
    public void onProgress(int status, long when) {
        Log.d(TAG, "onUserNotJoin: rsvpStatus={}, mRsvpUpdatedTime={}, rsvpUpdatedTime={}", status, rsvpUpdatedTime, when);
        if (status == 20) {
            latch.countDown();
        } else {
            if (rsvpUpdatedTime != -1 && rsvpUpdatedTime != when) {
                onError(status);
            }
        }
        rsvpUpdatedTime = when;
    }

    @Override
    public void onError(int status) {
        Log.d(TAG, "onRSVPStatusChanged: newStatus={}", status);
        countDownOnFinalStatus(status);
    }

    @Override
    protected Void doInBackground(final Intent... params) {
        Log.d(TAG, "doInBackground: await...");
        if (params != null && params.length > 0) {
            intent = params[0];
        }
        try {
            latch.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.w(TAG, "", e);
            Thread.currentThread().interrupt();
        }
        Log.d(TAG, "doInBackground: await...done");
        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        Log.d(TAG, "onPostExecute: ");
        if (!isCancelled()) {
            routeMeetNotification(meetId);
        }
        if (fetcher != null) {
            fetcher.start();
            fetcher = null;
        }
        rsvpUpdatedTime = -1;
    }

    @Override
    protected void onCancelled() {
        Log.d(TAG, "onCancelled: ");
        if (fetcher != null) {
            fetcher.start();
            fetcher = null;
        }
    }

    @Override
    protected void onPreExecute() {
        Log.d(TAG, "onPreExecute: ");
        Entity acct = null;
        if (DialogUtils.isContextValid(context)) {
            AccountListInteractorImpl userInteractor = new AccountListInteractorImpl();
            acct = userInteractor.findAccountByName(accountKey);
        }
        Log.d(TAG, "onStartCommand: acct={}, meetId={}", acct, meetId);
        if (DialogUtils.isContextValid(context) && acct != null) {
            Log.d(TAG, "onPreExecute: from another domain");
            fetcher = new MultiMeetStatusInteractorImpl(acct.getObjectId());
        } else {
            Log.d(TAG, "onPreExecute: from current domain");
            fetcher = new MeetStatusInteractorImpl();
        }
        // A callback that arrives before doInBackground reaches await still counts down, and await
        // then returns at once.
        fetcher.join(meetId, this);
        new EarlyRequestSender() {
            @Override
            protected void send() {
                fetcher.stop();
            }
        }.sendWhenConnected();
    }

    @Override
    public void onReady() {
        Log.d(TAG, "onUserJoined: ");
        latch.countDown();
    }

    @Override
    public void onConnected() {
        Log.d(TAG, "onUserDeclined: ");
        latch.countDown();
    }

    @Override
    public void onDisconnected() {
        Log.d(TAG, "onMeetEnded: ");
        latch.countDown();
    }
}
