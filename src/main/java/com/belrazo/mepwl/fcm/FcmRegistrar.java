/*
 * A push-notification plugin built on Firebase Cloud Messaging and Play Integrity. onMessage
 * fetches the FCM token and registers it through MEPClient for the given account, or anonymously
 * when the account id is empty. It also installs a filter that tells NotificationHelper which
 * shown notifications are read or expired; stop disables auto-init and deletes the token. attach
 * starts a Play Integrity check whose token TokenVerifyTask sends for server verification, and
 * checkVerdict offers only a process-killing dialog when the verdict is empty. scheduleNormalMia
 * and cancelNormalMia track delayed notifications per notification id, and the meet-ring listener
 * hides a notification while a meeting rings and shows it again when ringing ends.
 */
package com.belrazo.mepwl.fcm;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.StandardIntegrityManager;

import app.binder2.MepCoreManager;
import client.DeviceTokenRegistry;
import app.res.MEPClient;
import app.interactor.AppContext;
import app.interactor.ResultCallback;
import app.model2.Group2;
import app.model2.UserBinder;
import notification.NotificationHelper;
import app.session.BasePlugin;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessaging;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import app.res.R;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

public class FcmRegistrar extends BasePlugin {

    static final String TAG = "FCM";

    /**
     * Returned by getType; it starts at 1 and no code here changes it.
     */
    private int targetType = 1;

    private final NotificationHelper.NotificationFilter notificationFilter = new NotificationHelper.NotificationFilter() {
        @Override
        public boolean isExpired(StatusBarNotification notification, String sessionKey, long time) {
            NotificationTag tag = NotificationTag.parse(notification.getTag());
            Long timestamp = tag.timestamp;
            return tag.sessionKey.equals(sessionKey) && timestamp != null && timestamp < time;
        }

        @Override
        public List<StatusBarNotification> getReadNotifications(StatusBarNotification[] all) {
            if (all == null || all.length == 0) {
                return Collections.emptyList();
            }

            SimpleArrayMap<StatusBarNotification, NotificationTag>
                    tags = new ArrayMap<>(all.length);
            for (StatusBarNotification notification : all) {
                tags.put(notification, NotificationTag.parse(notification.getTag()));
            }

            MepCoreManager mgr = MepCoreManager.getInstance();
            Group2 group = mgr.getSessionManager().getCurrentGroup();
            List<UserBinder> m = mgr.getMessageManager().getBinders();
            List<UserBinder> chats;
            if (group.isAcdEnabled()) {
                chats = mgr.getChatManager().getBinders();
            } else {
                chats = Collections.emptyList();
            }
            List<UserBinder> tasks;
            if (group.isServiceRequestEnabled()) {
                tasks = mgr.getRecordManager().getBinders();
            } else {
                tasks = Collections.emptyList();
            }
            List<UserBinder> binders = new ArrayList<>(m.size() + chats.size() + tasks.size());
            binders.addAll(m);
            binders.addAll(chats);
            binders.addAll(tasks);

            List<StatusBarNotification> result = new ArrayList<>(all.length);
            for (UserBinder binder : binders) {
                String sessionKey = binder.getBoardId();
                Integer unreadItems = null;
                Long binderViewedTime = null;
                for (StatusBarNotification sbn : all) {
                    NotificationTag tag = tags.get(sbn);
                    if (tag == null || !sessionKey.equals(tag.sessionKey)) {
                        continue;
                    }

                    // The unread count and the accessed time are fetched lazily, at most once per
                    // binder, and only if some notification matches it.
                    if (unreadItems == null) {
                        unreadItems = binder.getFeedUnreadCount();
                    }
                    // With zero unread items every matching notification counts as read. Otherwise
                    // only those whose tag timestamp is before the accessed time count: with
                    // accessed time 500, "abc_400" is returned and "abc_600" is not, and a tag
                    // without a timestamp is never returned here.
                    if (unreadItems == 0) {
                        result.add(sbn);
                    } else if (tag.timestamp != null) {
                        if (binderViewedTime == null) {
                            binderViewedTime = binder.getAccessedTime();
                        }
                        if (tag.timestamp < binderViewedTime) {
                            result.add(sbn);
                        }
                    }
                }
            }
            return result;
        }
    };

    private static final class MiaHandler extends Handler {

        /**
         * The no-argument Handler constructor binds to the Looper of the constructing thread, so
         * FcmRegistrar must be created on a thread that has one.
         */
        MiaHandler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only messages carrying an Intent payload are shown.
            if (!(msg.obj instanceof Intent)) {
                return;
            }
            // If another message with the same what is still queued, this one is skipped and the
            // queued one will show the notification later.
            if (hasMessages(msg.what)) {
                Log.d(TAG, "has more what = {}", msg.what);
                return;
            }
            FCMService.showNotification(AppContext.getAppContext(), (Intent) msg.obj);
        }
    }

    /**
     * All three are keyed by notification id: the pending intent, its MeetStatusMonitor, and the
     * delayed miaHandler message whose what equals the id.
     */
    private final ArrayMap<Integer, Intent> ringIntents = new ArrayMap<>();
    private final ArrayMap<Integer, MeetStatusMonitor> miaTasks = new ArrayMap<>();
    private final Handler miaHandler = new MiaHandler();
    private final NotificationHelper.MeetRingListener ringListener = new NotificationHelper.MeetRingListener() {
        @Override
        public void onMeetCanceled(String sessionKey) {
            // Drops the scheduled notification, its monitor and its stored intent, then removes
            // any shown notification for the session. The returned intent is discarded, so nothing
            // reappears later.
            Log.d(TAG, "cancelMeet: sessionKey={}", sessionKey);
            int notifyId = FCMService.getNotificationId(sessionKey);
            cancelNormalMia(notifyId);
            Context context = AppContext.getAppContext();
            FCMService.cancelNotification(context, sessionKey);
        }

        @Override
        public void onMeetRingHandled(String sessionKey) {
            Log.d(TAG, "onMeetRingHandled: mRingIntent={}, sessionKey={}",
                    FcmRegistrar.this.ringIntent, sessionKey);
            // ringIntent is cleared only when it belongs to this session, so onMeetRingEnded will
            // not bring that notification back.
            if (ringIntent == null) {
                return;
            }

            if (sessionKey.equals(ringIntent.getStringExtra("session_key"))) {
                ringIntent = null;
            }
        }

        @Override
        public void onMeetRingStarted(String sessionKey) {
            Context context = AppContext.getAppContext();
            // The shown notification is removed and the pending one is cancelled, but its intent
            // is kept in ringIntent for onMeetRingEnded. A session with nothing scheduled sets
            // ringIntent to null, dropping any intent saved earlier.
            FCMService.cancelNotification(context, sessionKey);
            Log.d(TAG, "onMeetRingStarted: Meet[{}] ringing, remove MIA notification.", sessionKey);
            int notifyId = FCMService.getNotificationId(sessionKey);
            ringIntent = cancelNormalMia(notifyId);
        }

        @Override
        public void onMeetRingEnded(String sessionKey) {
            Log.d(TAG, "onMeetRingEnded: mRingIntent={}, sessionKey={}",
                    FcmRegistrar.this.ringIntent, sessionKey);
            // The notification saved at ring start is shown again only if it belongs to this
            // session, then forgotten. A ring end for another session leaves ringIntent untouched.
            if (ringIntent == null) {
                return;
            }

            if (sessionKey.equals(ringIntent.getStringExtra("session_key"))) {
                Context context = AppContext.getAppContext();
                FCMService.showNotification(context, ringIntent);
                ringIntent = null;
            }
        }
    };

    /**
     * Holds at most one saved intent; a later ring start replaces it.
     */
    private Intent ringIntent;

    public FcmRegistrar() {
        super();
        NotificationHelper helper = NotificationHelper.getInstance();
        // The listener is registered once per instance, at construction.
        helper.addMeetRingListener(ringListener);
    }

    @Override
    public int getType() {
        return targetType;
    }

    private static void logIntegrityPrepared(Task result) {
        Log.d(TAG, "Play Integrity: prepareIntegrityToken completed");
    }

    private static void showCompromisedDialog(Context context) {
        MXAlertDialog.showMessageWithPositive(context,
                context.getString(R.string.play_integrity_verdict_failed),
                R.string.OK, FcmRegistrar::killApp);
    }

    private void updateDeviceToken(String bizId, String token) {
        Log.d(TAG, "updateDeviceToken: accountId={}", bizId);
        // deviceToken actually holds the configured notification channel id. A non-empty bizId
        // registers the token for that account through MEPClient; an empty or null one registers
        // it without an account through DeviceTokenRegistry, with the same channel id and intent
        // action.
        String deviceToken = AppContext.getConfig().getNotificationChannelId();
        if (!TextUtils.isEmpty(bizId)) {
            MEPClient.registerNotification(bizId, token,
                    deviceToken, "belrazo.intent.action.FCM_NOTIFICATION");
        } else {
            DeviceTokenRegistry.registerAnonymous(token,
                    deviceToken, "belrazo.intent.action.FCM_NOTIFICATION");
        }
    }

    private void prepareIntegrityToken(Context context, long projectNumber) {
        Log.d(TAG, "Play Integrity: prepareIntegrityToken...");
        // This is the first stage of the integrity check: on success, requestIntegrityToken uses
        // the prepared provider. Failure and cancellation are only logged, so the app keeps
        // running without a verdict, and the completion listener logs in every outcome.
        IntegrityManagerFactory.createStandard(context)
                .prepareIntegrityToken(StandardIntegrityManager.PrepareIntegrityTokenRequest.builder().setCloudProjectNumber(projectNumber).build())
                .addOnSuccessListener(manager -> requestIntegrityToken(context, manager))
                .addOnFailureListener(e -> logPrepareFailed(e))
                .addOnCanceledListener(FcmRegistrar::logPrepareCanceled)
                .addOnCompleteListener(FcmRegistrar::logIntegrityPrepared);
    }

    private static void logPrepareFailed(Exception e) {
        Log.w(TAG, "Play Integrity: prepareIntegrityToken failed", e);
    }

    private static void logPrepareCanceled() {
        Log.d(TAG, "Play Integrity: prepareIntegrityToken canceled");
    }

    /**
     * The token argument is the server's verification response, read as
     * tokenPayloadExternal.deviceIntegrity.deviceRecognitionVerdict. A missing payload or
     * deviceIntegrity only logs and returns. A missing or empty verdict array shows the dialog
     * whose OK button kills the process, and any non-empty array passes without its values being
     * examined. A malformed response throws in the JSONObject constructor and is only logged, so
     * it never reaches the dialog.
     */
    final void checkVerdict(Context context, String token) {
        Log.d(TAG, "Play Integrity: checkVerdict...");
        try {
            JSONObject payload = new JSONObject(token)
                    .optJSONObject("tokenPayloadExternal");
            JSONObject integrity = payload != null
                    ? payload.optJSONObject("deviceIntegrity")
                    : null;
            if (integrity == null) {
                Log.d(TAG, "Play Integrity: checkVerdict aborted, deviceIntegrity is absent.");
                return;
            }
            JSONArray verdict = integrity.optJSONArray("deviceRecognitionVerdict");

            if (verdict == null || verdict.length() == 0) {
                Log.w(TAG, "Play Integrity: The app is running on a device that has signs of "
                        + "attack (such as API hooking) or system compromise (such as being rooted), "
                        + "or the app is not running on a physical device "
                        + "(such as an emulator that does not pass Google Play integrity checks)");
                showCompromisedDialog(context);
                return;
            }

            Log.d(TAG, "Play Integrity: checkVerdict {} passed", verdict.toString());
        } catch (Exception e) {
            Log.d(TAG, "Play Integrity: checkVerdict error", e);
        }
    }

    private static void killApp() {
        Process.killProcess(Process.myPid());
    }

    @Override
    public void attach(Context context) {
        // The project number comes from a string resource and is trimmed, so " 123 " becomes 123.
        // An empty value skips the check, and a non-numeric one makes Long.parseLong throw, which
        // is caught and logged.
        String number = context.getString(R.string.play_integrity_project_number).trim();
        if (!TextUtils.isEmpty(number)) {
            try {
                prepareIntegrityToken(context, Long.parseLong(number));
            } catch (Exception e) {
                Log.w(TAG, "Play Integrity: invalid project number");
            }
        }
    }

    private void onTokenComplete(String bizId, Task result) {
        // When isSuccessful() is false, the token is neither stored nor registered, so stop() has nothing to
        // delete.
        if (!result.isSuccessful()) {
            Log.i(TAG, "getInstanceId failed", result.getException());
            return;
        }
        // The token is passed to setName; stop() deletes a token only while the name field is
        // non-empty.
        String name = (String) result.getResult();
        setName(name);
        updateDeviceToken(bizId, name);
    }

    private void onIntegrityResponse(Context context, StandardIntegrityManager.StandardIntegrityToken response) {
        String token = response.token();
        Log.d(TAG, "Play Integrity: request successfully");
        // TokenVerifyCallback hands the server's answer for this token to checkVerdict.
        ResultCallback<String> callback = new TokenVerifyCallback(this, context);
        new TokenVerifyTask(this, token, callback).send();
    }

    private static void logIntegrityRequestFailed(Exception e) {
        Log.w(TAG, "Play Integrity: request failed", e);
    }

    private void requestIntegrityToken(Context context, StandardIntegrityManager.StandardIntegrityTokenProvider integrityManager) {
        // Each request uses a fresh random UUID as its request hash.
        String nonce = UUID.randomUUID().toString();
        Log.d(TAG, "Play Integrity: request...");
        integrityManager
                .request(StandardIntegrityManager.StandardIntegrityTokenRequest.builder().setRequestHash(nonce).build())
                .addOnSuccessListener(response -> onIntegrityResponse(context, response))
                .addOnFailureListener(e -> logIntegrityRequestFailed(e));
    }

    @Override
    public void onMessage(String bizId) {
        Log.d(TAG, "register: accountId={}", bizId);
        // With notifications disabled for the configured channel, no FCM token is requested and an
        // empty token is registered instead. The notification filter is installed only in the
        // enabled branch.
        boolean enabled = DialogUtils.isNotificationEnabled(AppContext.getAppContext(),
                AppContext.getConfig().getNotificationChannelId());
        if (enabled) {
            Log.d(TAG, "register: notification on");
            FirebaseMessaging c2d_msg = FirebaseMessaging.getInstance();
            // Turns Firebase auto-init back on; stop() turns it off.
            c2d_msg.setAutoInitEnabled(true);
            c2d_msg.getToken().addOnCompleteListener(status -> onTokenComplete(bizId, status));
            NotificationHelper.getInstance().setNotificationFilter(notificationFilter);
        } else {
            Log.w(TAG, "register: notification off!");
            updateDeviceToken(bizId, "");
        }
    }

    /**
     * Calls deleteToken off the main thread. Any exception is logged, and nothing is reported back
     * to the caller.
     */
    private static class TokenDeleteTask extends AsyncTask<Void, Void, Void> {

        TokenDeleteTask() {
            super();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                FirebaseMessaging c2d_msg = FirebaseMessaging.getInstance();
                c2d_msg.deleteToken();
                Log.d(TAG, "token deleted!");
            } catch (Exception e) {
                Log.w(TAG, "", e);
            }
            return null;
        }
    }

    @Override
    public void stop() {
        Log.d(TAG, "unregister: ");
        FirebaseMessaging c2d_msg = FirebaseMessaging.getInstance();
        // Auto-init is turned off before deletion. name is cleared right after the task starts, so
        // a second stop does not delete again.
        c2d_msg.setAutoInitEnabled(false);
        if (!TextUtils.isEmpty(name)) {
            new TokenDeleteTask().execute();
            name = null;
        }
        NotificationHelper helper = NotificationHelper.getInstance();
        helper.release();
    }

    /**
     * Schedules the notification for notifyId to appear after 30 seconds. When the intent has both
     * user_id and session_key, a MeetStatusMonitor starts on it, and any earlier monitor for the
     * same id is replaced and cancelled. The delayed message is scheduled either way, and queued
     * messages for the id are removed first, so repeated calls restart the wait: calls at 0 s and
     * 10 s show the notification at 40 s.
     */
    void scheduleNormalMia(int notifyId, Intent intent) {
        String userId = intent.getStringExtra("user_id");
        String sessionKey = intent.getStringExtra("session_key");
        Log.d(TAG, "scheduleNormalMIA: userId={}, sessionKey={}", userId, sessionKey);
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(sessionKey)) {
            MeetStatusMonitor task = new MeetStatusMonitor(AppContext.getAppContext(), userId, sessionKey);
            task.execute(intent);
            MeetStatusMonitor previous = miaTasks.put(notifyId, task);
            if (previous != null) {
                previous.cancel(true);
            }
        }
        final long DELAY = 30 * 1000;
        final int MESSAGE_WHAT = notifyId;

        miaHandler.removeMessages(MESSAGE_WHAT);
        Message msg = miaHandler.obtainMessage(notifyId, intent);
        miaHandler.sendMessageDelayed(msg, DELAY);
        // Stored so cancelNormalMia can return the intent to onMeetRingStarted.
        ringIntents.put(notifyId, intent);
        Log.d(TAG, "schedule Normal MIA [{}]", notifyId);
    }

    /**
     * Undoes scheduleNormalMia for one id and returns the stored intent, or null if none was
     * stored. A second call finds nothing left to cancel.
     */
    Intent cancelNormalMia(int notifyId) {
        Log.d(TAG, "cancel Normal MIA [{}]", notifyId);
        miaHandler.removeMessages(notifyId);
        MeetStatusMonitor task = miaTasks.remove(notifyId);
        if (task != null) {
            task.cancel(true);
        }
        return ringIntents.remove(notifyId);
    }

    /**
     * Parsed form of a notification tag shaped "sessionKey_timestamp".
     */
    private static final class NotificationTag {

        final String sessionKey;
        final Long timestamp;

        private NotificationTag(String sessionKey, Long timestamp) {
            this.sessionKey = sessionKey;
            this.timestamp = timestamp;
        }

        private static boolean isDigits(String s) {
            if (TextUtils.isEmpty(s)) {
                return false;
            }
            int length = s.length();
            for (int i = 0; i < length; ++i) {
                char ch = s.charAt(i);
                if (!Character.isDigit(ch)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * A null or empty tag gives an empty session key. A tag that does not split into exactly
         * two parts, or whose second part is not all digits, keeps only the first part: "abc",
         * "abc_12x" and "a_b_1" give no timestamp, while "abc_123" gives ("abc", 123). A digit run
         * too long for a long makes Long.valueOf throw, which is handled the same way.
         */
        static NotificationTag parse(String tag) {
            if (TextUtils.isEmpty(tag)) {
                return new NotificationTag("", null);
            }
            String[] tokens = tag.split("_");
            if (tokens.length != 2 || !isDigits(tokens[1])) {
                return new NotificationTag(tokens[0], null);
            }
            try {
                return new NotificationTag(tokens[0], Long.valueOf(tokens[1]));
            } catch (Exception e) {
                Log.d(TAG, "unexpected tag " + tag, e);
                return new NotificationTag(tokens[0], null);
            }
        }
    }
}
