/*
 * Routes notification intents to the screen or meet they refer to, switching accounts or
 * recovering expired sessions first when needed. `onCreate` defers handling until the app can take
 * it, either by queuing a `PendingAction` that runs once onboarding or the main window appears, or
 * by posting a one-second delay. `handleIntent` then sends accept-to-join actions to their own
 * flow and parses everything else as a remote notification dispatched by its loc keys. Most
 * handlers first check whether the intent targets the current user, and if not they call
 * `switchAccount` and continue in its success callback. Handlers may run on another activity, so
 * `finishActivity` closes only this class.
 */
package com.belrazo.mepwl.notification;

import app.meet.call.RingCallManager;

import app.meet.flow.MeetDetailsFragment;

import app.media2.ActionQueue;
import app.media2.AttachmentsAdapter;
import app.media2.BinderLauncher;
import app.media2.PendingAction;

import app.model2.AccountEntity;
import app.model2.Team;
import app.model2.UserBinder;

import app.notifications.NotificationsListFragment;

import app.interactor.AccountListInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.UserMeetsInteractor;
import app.interactor.UserTeamsInteractor;

import app.interactor.AppContext;
import app.res.MEPClient;
import app.res.MEPError;

import app.util.AppLifecycle;
import app.util.MeetUtil;


import routing.IntentRouter;
import routing.NotificationCache;

import parcel.ParcelUtils;

import login.LoginStateUtils;

import meet.MeetSessionHolder;

import pending.AccountHelper;
import pending.PendingTask;

import app.session.UserSession;

import app.callback.BooleanCallback;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.belrazo.binder.ui.common.ActionMenuButton;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.contact.TeamProfileDetailsActivity;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import app.res.R;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.mepwl.splash.SplashActivity;
import com.belrazo.util.Log;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

public class MEPNotificationActivity extends AppCompatActivity {

    private static final String TAG = "MEPNotificationActivity";

    /**
     * Created in the constructor, so it posts to the looper of the thread that constructs the
     * activity; `onCreate` uses it for the one-second delayed dispatch.
     */
    private Handler handler;

    public MEPNotificationActivity() {
        handler = new Handler();
    }


    /**
     * Handlers run on whatever activity a queued action hands them, such as onboarding, main or
     * dashboard screens. Only an instance of this class is finished, so callers can call this
     * freely without closing the host screen.
     */
    static void finishActivity(Activity activity) {
        Log.d(TAG, "finishNotificationActivity: activity={}", activity);
        if (activity instanceof MEPNotificationActivity) {
            activity.finish();
        }
    }

    /**
     * Builds the object options from the parsed notification map and asks the client to open the
     * chat. The activity is closed on both success and error.
     */
    private static void openChat(final Activity activity, Map<String, String> result, long feedSequence) {
        Log.d(TAG, "openChat: activity={}", activity);

        final String chatId = result.get("chat_id");
        String objType = "";
        long objSeq = 0;
        String todoSequence = result.get("todo_sequence");
        String transactionSequence = result.get("transaction_sequence");
        String signatureSequence = result.get("signature_sequence");

        if(!TextUtils.isEmpty(todoSequence)){
            objType = "todo";
            objSeq = Long.parseLong(todoSequence);
        }else if(!TextUtils.isEmpty(transactionSequence)){
            objType = "transaction";
            objSeq = Long.parseLong(transactionSequence);
        }else if(!TextUtils.isEmpty(signatureSequence)){
            objType = "signature";
            objSeq = Long.parseLong(signatureSequence);
        }

        Bundle options = new Bundle();
        options.putString("objectType", objType);
        options.putLong("objectSequence", objSeq);

        MEPClient.openChat(chatId, feedSequence, options, new BooleanCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                finishActivity(activity);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // A missing object only adds a log line; every error path still ends by closing
                // the activity.
                if (errorCode == MEPError.MEPObjectNotFoundError.getCode()) {
                    Log.w(TAG, "openChat: show main window");
                }
                finishActivity(activity);
            }
        });
    }

    /**
     * Opens the occurrence of a meet closest to the notified start time. A missing, unparsable or
     * zero time falls back to opening the meet by id alone.
     */
    private static void openCalendarMeet(final String meetId, String scheduledStartTimeStr, Activity activity) {
        if (TextUtils.isEmpty(scheduledStartTimeStr)) {
            openMeetById(meetId, activity);
            return;
        }

        final long scheduledTime;
        try {
            scheduledTime = Long.parseLong(scheduledStartTimeStr);
        } catch (Exception e) {
            openMeetById(meetId, activity);
            return;
        }

        if (scheduledTime == 0) {
            openMeetById(meetId, activity);
            return;
        }

        // The search window spans one day on each side of the scheduled time (86,400,000 ms). For
        // example, a time of 1,000,000,000 ms searches from 913,600,000 to 1,086,400,000.
        long startTime = scheduledTime - 24 * 60 * 60 * 1000;
        long endTime = scheduledTime + 24 * 60 * 60 * 1000;

        UserMeetsInteractor interactor = new UserMeetsInteractor();
        interactor.fetchBindersByTeam(startTime, endTime, new ResultCallback<Collection<UserBinder>>() {
            @Override
            public void onSuccess(Collection<UserBinder> userBinders) {
                UserBinder userBinder = null;
                long minDelta = Long.MAX_VALUE;
                // Only binders for the same meet key with a positive start time qualify. The
                // nearest one wins, and the strict `<` keeps the first binder on ties. For
                // example, candidates 5,000 ms and 2,000 ms away resolve to the second.
                for (UserBinder binder : userBinders) {
                    if (meetId.equals(binder.getMeetSessionKey()) && binder.getScheduledStartTime() > 0) {
                        long delta = Math.abs(binder.getScheduledStartTime() - scheduledTime);
                        if (delta < minDelta) {
                            minDelta = delta;
                            userBinder = binder;
                        }
                    }
                }
                // When nothing matches, `openMeetById` takes over and closes the activity itself;
                // the matched path must close it here.
                if (userBinder == null) {
                    openMeetById(meetId, activity);
                } else {
                    openMeetBinder(userBinder, activity);
                    finishActivity(activity);
                }
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                openMeetById(meetId, activity);
            }
        });
    }

    /**
     * Accept-to-join entry point. The account is looked up by id and passed to
     * `safeSwitchAccount`, and `AcceptToJoinAccountCallback` decides between joining now and
     * switching first.
     */
    private static void handleAcceptToJoin(final Activity activity, Intent intent) {
        if (intent == null) {
            Log.w(TAG, "handleAcceptToJoin: empty intent!");
            return;
        }
        final String meetId = intent.getStringExtra("meetId");
        final String userId = intent.getStringExtra("userId");
        // Records the meet id in the shared notification cache; `onCreate` does the same for this
        // action before any deferral.
        NotificationCache.getInstance().setPendingMeetId(meetId);

        Log.d(TAG, "handleAcceptToJoin: meetId={}, userId={}, notificationIntent={}", meetId, userId, intent.getExtras());

        AccountListInteractorImpl interactor = new AccountListInteractorImpl();
        AccountEntity account = interactor.findAccountById(userId);

        MEPClient.safeSwitchAccount(activity, account, new AcceptToJoinAccountCallback(intent, meetId, userId, activity));
    }

    private static void handleChatNotification(Map<String, String> result, String userId, Activity activity,
                                               Intent intent) {
        Log.d(TAG, "handleChatNotification: result={}, userId={}, activity={}, notificationIntent={}",
                result, userId, activity, intent);

        // A missing or non-numeric `feed_sequence` leaves 0. For example, "abc" hits the catch and
        // yields 0.
        String feedSequenceStr = result.get("feed_sequence");
        long feedSequence = 0;
        if (!TextUtils.isEmpty(feedSequenceStr)) {
            try {
                feedSequence = Long.parseLong(feedSequenceStr);
            } catch (NumberFormatException e) {
                feedSequence = 0;
            }
        }

        // This branch order (linked, session timeout, logged-out account, unlinked) recurs in most
        // handlers. In the unlinked branch only a log line is written.
        if (MEPClient.isIntentForCurrentUser(intent)) {
            if (AppContext.isLoggedIn()) {
                Log.d(TAG, "handleChatNotification: current user is linked");
                openChat(activity, result, feedSequence);
            } else if (MEPClient.isCurrentSessionTimeout(intent)) {
                Log.d(TAG, "handleChatNotification: current user is session timeout");
                showSessionExpiredDialog(activity, intent);
            } else if (AccountHelper.isAccountLoggedOut(activity)) {
                switchFromLoggedOutUser(activity, intent);
            } else {
                Log.d(TAG, "handleChatNotification: current user is unlinked");
            }
        } else {
            // Copied into a final local because the anonymous callback can only capture
            // effectively final values, and `feedSequence` is reassigned above.
            final long feedSeq = feedSequence;
            switchAccount(activity, userId, intent, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    Log.d(TAG, "switchAccount: success");
                    openChat(activity, result, feedSeq);
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    Log.e(TAG, "switchAccount: errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }

    /**
     * A null intent is ignored. Any action other than accept-to-join is treated as a remote
     * notification.
     */
    private static void handleIntent(Activity activity, Intent intent) {
        Log.d(TAG, "handleIntent: activity={}, intent={}", activity, intent);
        if (intent != null) {
            String action = intent.getAction();
            Log.d(TAG, "handleIntent: action={}", action);
            if ("com.belrazo.action.ACCEPT_TO_JOIN_MEET".equals(action)) {
                handleAcceptToJoin(activity, intent);
            } else {
                handleRemoteNotification(activity, intent);
            }
        }
    }

    /**
     * Handles the MIA action key by handing the intent to `IntentRouter` instead of opening a
     * screen directly. The activity is closed at the end of every path.
     */
    private static void handleMeetInAppNotification(String userId, Activity activity, Intent intent) {
        String meetId = intent.getStringExtra("session_key");
        Log.d(TAG, "handleMIA: userId={}, meetId={}, activity={}, notificationIntent={}", userId, meetId, activity, intent);

        // If the meet already held in `MeetSessionHolder` has the same session key, the
        // notification is dropped.
        UserBinder binder = MeetSessionHolder.activeMeet;
        if (binder != null && Objects.equals(meetId, binder.getMeetSessionKey())) {
            Log.d(TAG, "handleMIA: ignore as meet is handling...");
            finishActivity(activity);
            return;
        }

        // Set before any routing, so every intent passed to `IntentRouter` below carries this
        // flag.
        intent.putExtra("fromNormalMIA", true);

        if (MEPClient.isIntentForCurrentUser(intent)) {
            if (AppContext.isLoggedIn()) {
                Log.d(TAG, "handleMIA: current user is linked");
                IntentRouter.routeIntent(intent);
            } else if (MEPClient.isCurrentSessionTimeout(intent)) {
                Log.d(TAG, "handleMIA: current user is session timeout");
                IntentRouter.routeIntent(intent);
            } else if (AccountHelper.hasLoggedOutAccount()) {
                switchFromLoggedOutUser(activity, intent);
            }

        } else if (AccountHelper.hasLoggedOutAccount()) {
            Log.d(TAG, "handleMIA: switching account...");
            IntentRouter.routeIntent(intent);
        }

        finishActivity(activity);
    }

    /**
     * Passes a `UserBinderVO` copy of the binder as a parcelable to `MeetDetailsFragment`, with
     * `arg_handler` set to true. The activity is not closed here; each caller does that after this
     * returns.
     */
    private static void openMeetBinder(UserBinder binder, Activity activity) {
        Bundle args = new Bundle();
        UserBinderVO binderVO = new UserBinderVO();
        binderVO.copyFrom(binder);
        args.putBoolean("arg_handler", true);
        Parcelable p = ParcelUtils.toParcelable(binderVO);
        args.putParcelable("arg_meet_from_calendar", p);

        Class cls = Navigator.getActivityClass(8);
        UiUtils.startStackWithFragment(activity, cls, MeetDetailsFragment.class.getName(), args);
    }

    /**
     * Retrieves the meet by id with a progress indicator. A null result or an error shows the
     * error dialog, and both paths hide the progress and close the activity.
     */
    private static void openMeetById(String meetId, final Activity activity) {
        ActionMenuButton.showProgress(activity);
        LiveMeetManager.getInstance().retrieveMeet(meetId, true, new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder userBinder) {
                if (userBinder != null) {
                    openMeetBinder(userBinder, activity);
                } else {
                    LoginStateUtils.showErrorDialog(activity);
                }
                ActionMenuButton.hideProgress();
                finishActivity(activity);
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                ActionMenuButton.hideProgress();
                LoginStateUtils.showErrorDialog(activity);
                finishActivity(activity);
            }
        });
    }

    /**
     * Handles the MRMA and MBA reminder keys. An empty meet id shows the error dialog and closes
     * at once; otherwise the calendar lookup runs for the current user, or after a successful
     * account switch.
     */
    private static void handleMeetReminder(final String meetId, String userId, final String scheduledStartTimeStr, final Activity activity, Intent intent) {
        if (TextUtils.isEmpty(meetId)) {
            LoginStateUtils.showErrorDialog(activity);
            finishActivity(activity);
            return;
        }

        if (MEPClient.isIntentForCurrentUser(intent)) {
            if (AppContext.isLoggedIn()) {
                Log.d(TAG, "handleMRMM: current user is linked");
                openCalendarMeet(meetId, scheduledStartTimeStr, activity);
            } else if (MEPClient.isCurrentSessionTimeout(intent)) {
                Log.d(TAG, "handleMRMM: current user is session timeout");
                showSessionExpiredDialog(activity, intent);
            } else if (AccountHelper.isAccountLoggedOut(activity)) {
                switchFromLoggedOutUser(activity, intent);
            } else {
                Log.d(TAG, "handleMRMM: current user is unlinked");
            }
        } else {
            switchAccount(activity, userId, intent, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Log.d(TAG, "switchAccount: success");
                    openCalendarMeet(meetId, scheduledStartTimeStr, activity);
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    Log.e(TAG, "switchAccount: errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }

    /**
     * Shows the logged-out account dialog with four handlers. Confirm queues a login that carries
     * the original intent, the login button and remove button both delete the account, and
     * dismissing the dialog closes the activity.
     */
    private static void showAccountSwitchDialog(Activity activity, AccountEntity account,
                                                Intent pendingIntent) {
        AccountManager.getInstance().showAccountLoggedOutDialog(
                activity,
                account,
                (dialog, which) -> onSwitchConfirmed(pendingIntent, account, dialog, which),
                (dialog, which) -> onLoginClicked(account, activity, dialog, which),
                (dialog, which) -> onAccountRemoveClicked(account, activity, dialog, which),
                dialog -> onDialogDismissed(activity, dialog));
    }



    /**
     * Used for the `BHA`, `CHA`, `MVA`, `MUA` and `MCA` action keys. For the current user it ends
     * in a dialog or recovery flow and then closes the activity.
     */
    private static void handleNormalNotification(String userId, Activity activity, Intent intent) {
        Log.d(TAG, "handleNormalNotification: userId={}, activity={}, notificationIntent={}", userId, activity, intent);
        if (MEPClient.isIntentForCurrentUser(intent)) {
            if (AppContext.isLoggedIn()) {
                Log.d(TAG, "handleNormalNotification: current user is linked");
                LoginStateUtils.showErrorDialog(activity);
            } else if (MEPClient.isCurrentSessionTimeout(intent)) {
                Log.d(TAG, "handleNormalNotification: current user is session timeout");
                showSessionExpiredDialog(activity, intent);
            } else if (AccountHelper.isAccountLoggedOut(activity)) {
                switchFromLoggedOutUser(activity, intent);
            }
            finishActivity(activity);
        } else {
            // Both callbacks are empty, so the switch itself (main window refresh and closing) is
            // the whole result.
            switchAccount(activity, userId, intent, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {

                }

                @Override
                public void onError2(int errorCode, String errorMessage) {

                }
            });
        }
    }

    /**
     * Passes the pending intent to the app-wide session-expired handling, then closes this
     * activity.
     */
    static void showSessionExpiredDialog(Activity activity, Intent pendingIntent) {
        Log.d(TAG, "showSessionExpiredDialog: activity={}", activity);
        AppLifecycle.handleSessionExpired(pendingIntent);
        finishActivity(activity);
    }

    /**
     * Switches to the account matched by name to `userId`. With no match, the activity is just
     * closed. A confirmed switch shows a snackbar while `AccountManager` works. The caller's
     * callback is invoked only on success, after the activity is closed and the main window is
     * shown; errors are handled entirely inside.
     */
    static void switchAccount(final Activity activity, String userId, final Intent intent, final ResultCallback<Void> callback) {
        Log.d(TAG, "switchAccount: ");
        AccountListInteractorImpl interactor = new AccountListInteractorImpl();
        final AccountEntity account = interactor.findAccountByName(userId);
        if (account != null) {
            final Snackbar progressBar = AccountManager.getInstance().createSnackbar(activity);

            final ResultCallback<Void> userCallback = new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Log.i(TAG, "switchAccount: success");

                    if (progressBar != null && progressBar.isShown()) {
                        progressBar.dismiss();
                    }

                    finishActivity(activity);

                    // Android P and later pass `false` as the refresh flag, while earlier versions
                    // pass `true`.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        MEPClient.showMainWindowWithRefresh(activity, false);
                    } else {
                        MEPClient.showMainWindowWithRefresh(activity, true);
                    }

                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {

                    if (progressBar != null && progressBar.isShown()) {
                        progressBar.dismiss();
                    }

                    Log.e(TAG, "switchAccount: errorCode={}, message={}", errorCode, errorMessage);
                    // Error code 408 sends the pending intent to the session-expired flow. Error
                    // code 2085 leaves the activity open behind the account dialog, whose
                    // dismissal closes it. Any other code just closes it.
                    if (errorCode == 408) {
                        showSessionExpiredDialog(activity, intent);
                        finishActivity(activity);
                    } else if (errorCode == 2085) {
                        showAccountSwitchDialog(activity, account, intent);
                    }else {
                        finishActivity(activity);
                    }
                }
            };
            // `safeSwitchAccount` can call `onCancel` instead, which closes the activity without
            // invoking either callback.
            MEPClient.safeSwitchAccount(activity, account, new MEPClient.AccountSwitchListener() {
                @Override
                public void onAccountSelected(AccountEntity account) {
                    progressBar.show();
                    AccountManager.getInstance().switchAccount(account, false, userCallback);
                }

                @Override
                public void onCancel() {
                    finishActivity(activity);
                }
            });
        } else {
            finishActivity(activity);
        }
    }

    /**
     * Handles the GIM, GAMM, UCASM, UCAIM and GMGM loc keys. `openTeamProfile` is true only for
     * GMGM and opens that team's profile; the other keys open the notifications list.
     */
    private static void handleLocKeyNotification(String userId, final Activity activity, final Intent intent, final boolean openTeamProfile) {
        if (MEPClient.isIntentForCurrentUser(intent)) {
            if (AppContext.isLoggedIn()) {
                Log.d(TAG, "handleNotificationForLocKey: current user is linked");

                if (openTeamProfile) {
                    // The team id comes from the `id` extra and is matched against managed teams.
                    // The first match opens its profile; no match, or a retrieval error, only
                    // closes the activity.
                    final String teamId = intent.getStringExtra("id");
                    UserTeamsInteractor interactor = new UserTeamsInteractor();
                    interactor.retrieveManagedTeams(new ResultCallback<Collection<Team>>() {
                        @Override
                        public void onSuccess(Collection<Team> teams) {
                            boolean opened = false;

                            for (Team team : teams) {
                                if (team.getId().equals(teamId)) {
                                    opened = true;
                                    activity.startActivity(TeamProfileDetailsActivity
                                            .createIntentForTeam(activity, team, true));
                                    finishActivity(activity);
                                    break;
                                }
                            }

                            if (!opened) {
                                finishActivity(activity);
                            }
                        }

                        @Override
                        public void onError2(int errorCode, String errorMessage) {
                            finishActivity(activity);
                        }
                    });

                } else {
                    UiUtils.startStackActivity(
                            activity,
                            Navigator.getActivityClass(8),
                            NotificationsListFragment.class.getName(),
                            null,
                            NotificationsListFragment.class.getSimpleName());
                    finishActivity(activity);
                }
            } else if (MEPClient.isCurrentSessionTimeout(intent)) {
                Log.d(TAG, "handleNotificationForLocKey: current user is session timeout");
                showSessionExpiredDialog(activity, intent);
            } else if (AccountHelper.isAccountLoggedOut(activity)) {
                switchFromLoggedOutUser(activity, intent);
            } else {
                Log.d(TAG, "handleNotificationForLocKey: current user is unlinked");
            }
        } else {
            // Mirrors the current-user branch above, but runs only after `switchAccount` succeeds.
            // By then `switchAccount` has already closed the activity and shown the main window.
            switchAccount(activity, userId, intent, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Log.d(TAG, "switchAccount: success");

                    if (openTeamProfile) {
                        final String teamId = intent.getStringExtra("id");
                        UserTeamsInteractor interactor = new UserTeamsInteractor();
                        interactor.retrieveManagedTeams(new ResultCallback<Collection<Team>>() {
                            @Override
                            public void onSuccess(Collection<Team> teams) {
                                boolean opened = false;

                                for (Team team : teams) {
                                    if (team.getId().equals(teamId)) {
                                        opened = true;
                                        activity.startActivity(TeamProfileDetailsActivity
                                                .createIntentForTeam(activity, team, true));
                                        finishActivity(activity);
                                        break;
                                    }
                                }

                                if (!opened) {
                                    finishActivity(activity);
                                }
                            }

                            @Override
                            public void onError2(int errorCode, String errorMessage) {
                                finishActivity(activity);
                            }
                        });

                    } else {
                        UiUtils.startStackActivity(
                                activity,
                                Navigator.getActivityClass(8),
                                NotificationsListFragment.class.getName(),
                                null,
                                NotificationsListFragment.class.getSimpleName());
                        finishActivity(activity);
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    Log.e(TAG, "switchAccount: errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }

    /**
     * Recovers when the current session's account is logged out. Both a non-empty domain and an
     * account found for that domain are required; otherwise only a warning is logged.
     */
    static void switchFromLoggedOutUser(Activity activity, Intent pendingIntent) {
        final String baseDomain = UserSession.getInstance().getDomain();
        Log.d(TAG, "switchFromCurrentLoggedOutUser: baseDomain={}", baseDomain);
        AccountEntity currentAcct = AccountManager.getInstance().findAccountByDomain(baseDomain);
        Log.d(TAG, "switchFromCurrentLoggedOutUser: currentAcct={}", currentAcct);

        if (!TextUtils.isEmpty(baseDomain) && currentAcct != null) {
            Log.d(TAG, "switchFromCurrentLoggedOutUser: last account is logged out, switching to the next...");

            final Snackbar progressBar = AccountManager.getInstance().createSnackbar(activity);
            progressBar.show();

            // The listener picks where the dialog appears. If another account was switched to, the
            // dialog is queued for the next activity; if no account remains, it appears on the
            // current one. Errors only dismiss the snackbar.
            AccountManager.getInstance().switchToNextAccount(currentAcct, new AccountManager.SwitchListener() {
                @Override
                public void onAccountRemoved(AccountEntity account) {
                }

                @Override
                public void onAccountSwitched(AccountEntity account, AccountEntity newAccount) {
                    Log.d(TAG, "onSwitched: ");

                    if (progressBar != null && progressBar.isShown()) {
                        progressBar.dismiss();
                    }

                    // `canRun` returns true, so the dialog is shown on the first activity the
                    // queue offers. This lets it survive the main window restart that follows.
                    ActionQueue.getInstance().add(new PendingAction() {
                        @Override
                        public boolean canRun(Activity activity) {
                            return true;
                        }

                        @Override
                        public void run(Activity activity) {
                            showAccountSwitchDialog(activity, account, pendingIntent);
                        }
                    });
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        MEPClient.showMainWindowWithRefresh(activity, false);
                    } else {
                        MEPClient.showMainWindowWithRefresh(activity, true);
                    }
                }

                @Override
                public void onLastAccountRemoved(AccountEntity account) {

                    Log.d(TAG, "onLoggedOut: ");

                    if (progressBar != null && progressBar.isShown()) {
                        progressBar.dismiss();
                    }

                    showAccountSwitchDialog(activity, account, pendingIntent);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {

                    if (progressBar != null && progressBar.isShown()) {
                        progressBar.dismiss();
                    }
                }
            });
        } else {
            Log.w(TAG, "switchFromCurrentLoggedOutUser: cannot switch!");
        }
    }

    /**
     * Parses the notification payload asynchronously and dispatches on it. A parse error closes
     * the activity, while a null result triggers no branch.
     */
    private static void handleRemoteNotification(final Activity activity, final Intent intent) {
        Log.d(TAG, "handleRemoteNotification: ");
        final String userId = intent.getStringExtra("user_id");

        AppContext.parseRemoteNotification(intent, new BooleanCallback<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> result) {
                Log.i(TAG, "parseRemoteNotification: result={}", result);
                if (result != null) {
                    boolean hasChatId = result.containsKey("chat_id");
                    // Privacy notifications keep their real keys in `original_action_loc_key` and
                    // `original_loc_key`, so the key names are chosen by the `is_privacy` flag.
                    boolean isPrivacyNotification = "true".equalsIgnoreCase(intent.getStringExtra("is_privacy"));
                    String actionLocKey = intent.getStringExtra(isPrivacyNotification ? "original_action_loc_key" : "action_loc_key");
                    String locKey = intent.getStringExtra(isPrivacyNotification ? "original_loc_key" : "loc_key");

                    // Branch order matters: loc-key matches win over action keys, and `chat_id` is
                    // consulted only when no key matched. For example, a GIM notification with a
                    // `chat_id` goes to `handleLocKeyNotification`.
                    if ("GIM".equals(locKey) || "GAMM".equals(locKey) || "UCASM".equals(locKey)
                            || "UCAIM".equals(locKey) || "GMGM".equals(locKey)) {
                        handleLocKeyNotification(userId, activity, intent, "GMGM".equals(locKey));

                    } else if ("MIA".equals(actionLocKey)) {
                        handleMeetInAppNotification(userId, activity, intent);

                    } else if ("MRMA".equals(actionLocKey) || "MBA".equals(actionLocKey)) {
                        String scheduledStartTime = result.get("scheduled_start_time");
                        handleMeetReminder(result.get("meet_id"), userId, scheduledStartTime, activity, intent);

                    } else if (isMeetActionKey(actionLocKey)) {
                        handleNormalNotification(userId, activity, intent);

                    } else if (hasChatId) {
                        handleChatNotification(result, userId, activity, intent);

                    } else {
                        finishActivity(activity);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "parseRemoteNotification: errorCode={}, errorMsg={}", errorCode, errorMsg);
                finishActivity(activity);
            }
        });

    }

    /**
     * This is static and takes no activity, so UI work here uses the application context.
     */
    static void acceptToJoin(String meetId, String userId) {
        // Called from the accept-to-join callbacks once the right account is active. Retrieves the
        // meet, then joins it, launches it, or rings.
        Log.i(TAG, "acceptToJoin: meetId={}", meetId);

        LiveMeetManager.getInstance().retrieveMeet(meetId, true, new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder userBinder) {
                Log.d(TAG, "retrieveMeetBinder(), onCompleted");
                // A null binder shows the join-failed toast; an ended meet is dropped silently.
                if (userBinder == null) {
                    UiUtils.showLongToastRes(AppContext.getAppContext(), R.string.error_join_meet_failed);
                    return;
                }
                if (userBinder.isMeetEnded()) {
                    return;
                }

                // For an acceptable meet, the invite dialog is shown first. An explicit join with
                // flags updated via `updateMeetFlags(true, false)` happens only when
                // `BinderLauncher` did not launch the binder. Otherwise the meet rings for
                // `userId`.
                if (MEPClient.canAcceptMeet(userBinder)) {
                    MeetUtil.showInviteDialog(userBinder);
                    if (!BinderLauncher.launchBinderIfAllowed(userBinder, AppContext.getAppContext())) {
                        LiveMeetManager.getInstance().updateMeetFlags(true, false);
                        MEPClient.joinMeet(meetId, new BooleanCallback<Void>() {
                            @Override
                            public void onSuccess(Void result) {

                            }

                            @Override
                            public void onError(int errorCode, String errorMsg) {
                            }
                        });
                    }
                } else {
                    RingCallManager.getInstance().startRingForMeet(userBinder, userId, true);
                }
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                Log.e(TAG, "retrieveMeetBinder(), errorCode={}, message={}", errorCode, errorMsg);
                UiUtils.showLongToastRes(AppContext.getAppContext(), R.string.error_join_meet_failed);
            }
        });
    }

    /**
     * True only for the five listed action keys; a null key yields false.
     */
    private static boolean isMeetActionKey(String actionLocKey) {
        return "BHA".equals(actionLocKey)
                || "CHA".equals(actionLocKey)
                || "MVA".equals(actionLocKey)
                || "MUA".equals(actionLocKey)
                || "MCA".equals(actionLocKey);
    }

    /**
     * Both wrappers pass this activity to `handleIntent` from the delayed runnables in `onCreate`.
     */
    private void handleLoginPendingIntent(Intent intent) {
        handleIntent(this, intent);
    }

    private void handleMainViewPendingIntent(Intent intent) {
        handleIntent(this, intent);
    }

    /**
     * Wraps the original notification intent in a `PendingTask` and queues a `LaunchMeetTask`, so
     * the login started for `account` carries it along.
     */
    private static void onSwitchConfirmed(final Intent pendingIntent, AccountEntity account, DialogInterface dialog, int which) {
        PendingTask pendingTask = new PendingTask(pendingIntent);
        ActionQueue.getInstance().add(new LaunchMeetTask(account, pendingTask));
    }

    /**
     * Deletes the account before opening a support email to that account's support address.
     */
    private static void onLoginClicked(AccountEntity account, Activity activity, DialogInterface dialog, int which) {
        AccountManager.getInstance().deleteAccount2(account, null);
        AttachmentsAdapter.openSupportEmail(activity, account.getSupportEmail(), null, null);
    }

    private static void onAccountRemoveClicked(AccountEntity account, Activity activity, DialogInterface dialog, int which) {
        AccountManager.getInstance().deleteAccount2(account, null);
        AccountManager.getInstance().showAccountMessage(activity, account);
    }

    private static void onDialogDismissed(Activity activity, DialogInterface dialog) {
        finishActivity(activity);
    }


    /**
     * Handles the intent in one of three ways: queued until a target activity appears, posted
     * after one second, or both with this activity finished immediately.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.mepnotification_activity);

        Intent intent = getIntent();
        Log.d(TAG, "onCreate: intent={}", intent);
        // The accept-to-join meet id is cached before any deferral, so it is recorded even when
        // handling waits for onboarding or the main window.
        if ("com.belrazo.action.ACCEPT_TO_JOIN_MEET".equals(intent.getAction())) {
            final String meetId = intent.getStringExtra("meetId");
            NotificationCache.getInstance().setPendingMeetId(meetId);
        }

        if (!AppContext.isLoggedIn()) {
            Log.d(TAG, "onCreate: not logged in");
            // With onboarding pending, handling waits for an `OnBoardingActivity` via the action
            // queue while the splash screen starts.
            if (LoginStateUtils.hasOnboardingPending(this)) {
                ActionQueue.getInstance().add(new PendingAction() {
                    @Override
                    public boolean canRun(Activity activity) {
                        Log.d(TAG, "match: activity={}", activity);
                        return activity instanceof OnBoardingActivity;
                    }

                    @Override
                    public void run(Activity activity) {
                        handleIntent(activity, intent);
                    }
                });
                startActivity(SplashActivity.createIntent(this));
            } else {
                // Runs one second later with this activity as the target, even though `finish()`
                // below has already been requested.
                handler.postDelayed(() -> handleLoginPendingIntent(intent), 1000);
            }
            finish();
        } else {
            // When the main window is absent, handling is queued for `MainActivity` or
            // `DashboardActivity` and the splash starts. Otherwise this activity stays open until
            // a handler closes it through `finishActivity`.
            boolean isMviewAbsent = LoginStateUtils.isMainViewAbsent(this);

            Log.d(TAG, "onCreate: mainViewAbsent={}", isMviewAbsent);
            if (isMviewAbsent) {
                ActionQueue.getInstance().add(new PendingAction() {
                    @Override
                    public boolean canRun(Activity activity) {
                        Log.d(TAG, "match: activity={}", activity);
                        return activity instanceof MainActivity || activity instanceof DashboardActivity;
                    }

                    @Override
                    public void run(Activity activity) {
                        Log.d(TAG, "run: activity={}", activity);
                        handleIntent(activity, intent);
                    }
                });
                startActivity(SplashActivity.createIntent(this));
                finish();
            } else {
                handler.postDelayed(() -> handleMainViewPendingIntent(intent), 1000);
            }
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        super.onDestroy();
    }
}
