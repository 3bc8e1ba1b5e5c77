/*
 * Tracks the app's accounts, fetched fresh from an AccountInteractor on every lookup, and drives
 * adding, logging out, deleting and switching them through chains of asynchronous ResultCallbacks.
 * Per-domain preference entries hold a session-timeout flag and a last-active timestamp: add and
 * switch clear the flag and stamp the time, delete removes both, and the timeout and expiry checks
 * read them back. Logging out the active account deletes it and hands off to switchToNextAccount.
 * A switch sets up the new domain, then completes through notifySwitchSuccess once the profile
 * flow loads or a connection monitor reports connected.
 */
package com.belrazo.mepsdk.account;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.interactor.AppContext;
import app.core.InteractorFactory;
import app.dialog.AlertDialogBuilder;
import app.interactor.AccountInteractor;
import app.interactor.AccountListInteractorImpl;
import app.interactor.BoardFlowService;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.media2.ConnectionMonitor;
import app.media2.PreferenceStore;
import app.media2.SnackbarUtils;
import app.model2.AccountEntity;
import res.DomainConfig;
import app.res.R;
import app.res.MEPClient;
import app.session.BasePlugin;
import app.session.UserSession;
import pending.AccountHelper;

import com.google.android.material.snackbar.Snackbar;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.util.AppExecutors;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Only one instance exists, held by InstanceHolder. Its fields are read and written from
 * asynchronous callbacks without any synchronized block. Only the switching and loggingOut flags
 * are atomic.
 */
public class AccountManager {

    /**
     * Account matching the session user at the last updateCurrentAccount call. It is stamped on
     * switching away and used to tell whether a logged-out account was the active one.
     */
    private AccountEntity lastAccount;

    /**
     * Registered through setStateListener, and getStateListener hands the same instance back to
     * callers.
     */
    public interface StateListener{
        void onStateChanged();
    }

    /**
     * Receives the domain string of an account deleted after a logout. It is registered through
     * setDomainListener, and a null listener means nobody is told.
     */
    public interface DomainListener{
        void onDomainRemoved(String domain);
    }


    private static final String TAG = "AccountManager";

    /**
     * logoutAccount2 raises this flag before its group read starts, and nothing in this class
     * lowers it again. Callers reset it through setLoggingOut once they have handled the logout
     * outcome.
     */
    private final AtomicBoolean loggingOut = new AtomicBoolean(false);

    /**
     * This class reads and writes the flag only through isSwitching and setSwitching.
     * switchAccount itself leaves it untouched, so callers that need it must set and clear it
     * around a switch.
     */
    private final AtomicBoolean switching = new AtomicBoolean(false);

    /**
     * Created once in the constructor and never reassigned. Each lookup calls listAccounts again
     * rather than caching, so results reflect the interactor's list at the moment of the call.
     */
    private final AccountInteractor accountInteractor;

    /**
     * Kept across the recursive passes of handleAllAccountState, which pass null to reuse it. It
     * is cleared once a pass finds nothing left to process.
     */
    private AccountListener accountListener;
    private StateListener stateListener;
    private DomainListener domainListener;

    /**
     * Holds the monitor started by the most recent online switch. cancelPendingConnection stops
     * and clears it before a new one is stored, so only one monitor is tracked at a time.
     */
    ConnectionMonitor connectionHandle;

    /**
     * Only the logged-out dialog is stored here. showAccountLoggedOutDialog dismisses a
     * still-showing instance before replacing it.
     */
    private AlertDialog dialog;

    /***
     * fallback session timeout in seconds, used when an account provides no interval
     */
    public static long defaultSessionInterval;


    /**
     * Private, so the only instance is the one InstanceHolder creates.
     */
    private AccountManager() {
        accountInteractor = new AccountListInteractorImpl();
    }

    public static AccountManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Holder idiom: the JVM initializes this nested class on the first getInstance call, and class
     * initialization runs once, so every caller shares one AccountManager.
     */
    private static class InstanceHolder {
        public static final AccountManager instance = new AccountManager();
    }

    /**
     * Returns 0 for a null account, for a logged-out account, or when no stamp was ever stored.
     * For the session's own domain while logged in, the stamp is first rewritten to now, so
     * reading the active account reports roughly the current time. Example: a stored 5000 for
     * another domain comes back as 5000.
     */
    public static long getLastActiveTimestamp(AccountEntity account) {
        if (account == null) {
            Log.w(TAG, "getLastActiveTimestamp: invalid account!");
            return 0;
        }

        if (account.getStatus() == AccountEntity.Status.LOGGED_OUT) {
            Log.d(TAG, "getLastActiveTimestamp: user logged out");
            return 0;
        }
        if (TextUtils.equals(account.getDomain(), UserSession.getInstance().getDomain())
                && AppContext.isLoggedIn()) {
            // If it's current auth-ed account, we set its last active ts every time when this function is called.
            setLastActiveTimestamp(account.getDomain(), System.currentTimeMillis());

        }

        // Reads the key "<domain>.last_active_ts" with a default of 0L. The cast assumes the
        // stored value was written as a long, as setLastActiveTimestamp does.
        long lastActiveTs = (long) PreferenceStore.get(AppContext.getAppContext(), String.format("%s.last_active_ts", account.getDomain()), 0l);
        Log.v(TAG, "getLastActiveTimestamp: account={}, lastActiveTs={}", account.getDomain(), lastActiveTs);

        return lastActiveTs;
    }

    public StateListener getStateListener() {
        return stateListener;
    }

    /**
     * Handles at most one account per pass, then either recurses or stops at the first
     * AccountListener event. Example: with accounts A (current), B and C and nothing processed, A
     * is checked first. If A is still logged in, it joins the processed list and B is checked on
     * the next pass. Callers resume after an event by calling again with the list handed back to
     * them.
     */
    public void handleAllAccountState(AccountListener accountListener, List<AccountEntity> processedList) {
        final List<AccountEntity> accountList = accountInteractor.listAccounts();
        final List<AccountEntity> processedListFinal = processedList == null? new ArrayList<>() : processedList;
        final List<AccountEntity> unprocessedList = new ArrayList<>(accountList);
        // removeAll relies on AccountEntity equality to drop the entries already handled.
        unprocessedList.removeAll(processedListFinal);

        Log.d(TAG, "handleAllAccountState(), accountSize={}, processedListSize={}, unprocessListSize={}",
                accountList.size(), processedListFinal.size(), unprocessedList.size());

        // A null argument keeps the earlier listener. This is how the recursive passes keep
        // reporting to the original caller.
        if (null != accountListener)
            this.accountListener = accountListener;

        if (unprocessedList.size() > 0 /* has unprocessed account */
                && this.accountListener != null /* has client to receive account event */) {

            AccountEntity currentAccount = getCurrentAccount();
            final AccountEntity accountEntityFinal;

            // The active account is handled before any other unprocessed account. Otherwise list
            // order decides.
            if (currentAccount != null && unprocessedList.contains(currentAccount)) {
                accountEntityFinal = currentAccount;
            } else {
                accountEntityFinal = unprocessedList.get(0);
            }

            // Copied so neither the caller's list nor the previous pass's list is changed. Each
            // pass grows its own list, which travels with the listener events.
            final List<AccountEntity> processedList1 = new ArrayList<>(processedListFinal);

            checkAccountState(accountEntityFinal, new ResultCallback<AccountEntity>() {

                @Override public void onSuccess(AccountEntity entity) {
                    Log.d(TAG, "handleAllAccountState() queryStatus onCompleted, account={}, state={}",
                            entity, entity.getStatus());

                    processedList1.add(entity);
                    // Accounts flagged as timed out, or in any state other than LOGGED_OUT, are
                    // recorded silently. Only an unflagged logged-out account produces a listener
                    // event.
                    if (isSessionTimedOut(entity.getDomain()) || entity.getStatus() != AccountEntity.Status.LOGGED_OUT) {
                        handleAllAccountState(null, processedList1);
                    } else if (isMyself(entity)) {
                        // The active account has logged out, so the listener's outcome depends on
                        // the switch: a replacement gives onAccountReplaced, and having no other
                        // logged-in account gives onAccountLoggedOut.
                        switchToNextAccount(entity, new SwitchListener() {
                            @Override
                            public void onAccountSwitched(AccountEntity fromAccount, AccountEntity toAccount) {
                                AccountManager.this.accountListener.onAccountReplaced(fromAccount, toAccount, processedList1);
                            }

                            @Override
                            public void onLastAccountRemoved(AccountEntity account) {
                                AccountManager.this.accountListener.onAccountLoggedOut(account, processedList1);
                            }

                            @Override
                            public void onAccountRemoved(AccountEntity account) {
                                AccountManager.this.accountListener.onAccountAvailable(account, processedList1);
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                AccountManager.this.accountListener.onError(errorCode, errorMessage);
                            }
                        });
                    } else {
                        AccountManager.this.accountListener.onAccountAvailable(entity, processedList1);
                    }
                }

                @Override public void onError2(int errorCode, String errorMessage) {

                }
            });
        }else {
            // Reached when every account has been processed or no listener was ever given. A later
            // call must pass a listener again to receive events.
            this.accountListener = null;
        }
    }
    /**
     * Matches by domain against the session, not by entity equality. A null account gives false.
     */
    public boolean isMyself(AccountEntity accountEntity) {
        if (accountEntity != null)
            return TextUtils.equals(UserSession.getInstance().getDomain(), accountEntity.getDomain());
        return false;
    }

    public boolean isSwitching() {
        return switching.get();
    }

    public boolean isLoggingOut() {
        return loggingOut.get();
    }

    /**
     * Does nothing, and calls no listener, when no account matches the session domain.
     */
    public void logoutCurrentAccount(SwitchListener switchListener) {
        AccountEntity currentAccount = getCurrentAccount();
        if (null != currentAccount)
            logoutAccount2(currentAccount, switchListener);
    }

    /**
     * The group object is read before removal, and both its success and its failure continue to
     * removeAccountAfterLogout. A failed read therefore never stops the logout.
     */
    public void logoutAccount2(final AccountEntity account, final SwitchListener switchListener) {
        Log.d(TAG, "logoutAccount(), account={}, isMyself={}", account, account.isCurrentUser());

        setLoggingOut(true);

        account.readGroupObject(new ResultCallback<Void>() {

            @Override public void onSuccess(Void aVoid) {
                removeAccountAfterLogout(account, switchListener);
            }

            @Override public void onError2(int errorCode, String errorMessage) {
                removeAccountAfterLogout(account, switchListener);
            }
        });
    }

    /**
     * Passes true as the interactor's notification argument and forwards its callback unchanged.
     * Unlike logoutAccount2, it does no local deletion, preference cleanup or switching.
     */
    public void logoutAccountWithNotification(AccountEntity account, ResultCallback<Void> callback) {
        if (accountInteractor != null) {
            accountInteractor.logoutAccount(account, true, callback);
        }else {
            Log.w(TAG, "logoutAccountWithNotificationEnabled: invalid interactor instance!");
        }
    }

    /**
     * Returns the first account whose domain equals the argument, compared with Objects.equals. A
     * null domain returns null without scanning the list.
     */
    public AccountEntity findAccountByDomain(String domain) {

        List<AccountEntity> accounts = accountInteractor.listAccounts();
        if (null != domain) {
            for (AccountEntity account : accounts) {
                if (Objects.equals(account.getDomain(), domain))
                    return account;
            }
        }
        return null;
    }

    /**
     * An exact domain match returns at once. Otherwise the first account whose domain equals the
     * computed alias of the requested domain is kept and returned at the end. Aliases are only
     * tried when an alias domain is configured. With neither kind of match, the result is null.
     */
    public AccountEntity findAccountByDomainOrAlias(String domain) {

        List<AccountEntity> accounts = accountInteractor.listAccounts();
        String defaultDomain = AccountHelper.getDefaultDomain(AppContext.getAppContext());
        String domainAlias = AccountHelper.getDomainAlias(AppContext.getAppContext());
        AccountEntity accountEntity = null;
        String aliasDomain = null;
        for (AccountEntity account : accounts) {
            String domainName = account.getDomain();
            if (Objects.equals(domainName, domain))
                return account;

            if (!TextUtils.isEmpty(domainAlias)) {
                // These two fixed hosts map to each other directly, whatever the configured
                // default and alias domains are.
                if (Objects.equals(domain, "alpha.portal.example")) {
                    aliasDomain = "beta.portal.example";
                } else if (Objects.equals(domain, "beta.portal.example")) {
                    aliasDomain = "alpha.portal.example";
                } else {
                    // Swaps one suffix for the other. Example: with default "d.example" and alias
                    // "a.example", "x.d.example" maps to "x.a.example". String.replace rewrites
                    // every occurrence of the suffix, not only the trailing one.
                    if (domain.endsWith(defaultDomain)) {
                        aliasDomain = domain.replace(defaultDomain, domainAlias);
                    } else if (domain.endsWith(domainAlias)) {
                        aliasDomain = domain.replace(domainAlias, defaultDomain);
                    }
                }
                // Only the first alias match is stored. The continue only skips the rest of this
                // iteration, so an exact match later in the list still returns ahead of it.
                if (accountEntity == null && Objects.equals(domainName, aliasDomain)) {
                    accountEntity = account;
                    continue;
                }
            }
        }
        return accountEntity;
    }

    /**
     * Refreshes the status of the account found by domain. The callback receives the account after
     * both success and failure, so after an error it carries the status from before the query. An
     * unknown domain gives onSuccess(null).
     */
    public void queryAccountStatusByDomain(String domain, ResultCallback<AccountEntity> callback) {
        Log.d(TAG, "queryAccountStatus(), domain={}", domain);


        final AccountEntity account = findAccountByDomain(domain);
        if (null != account) {
            account.queryStatus(new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.d(TAG, "queryAccountStatus() onCompleted");
                    if (callback != null)
                        callback.onSuccess(account);
                }

                @Override
                public void onError2(int errorCode, String s) {
                    Log.w(TAG, "queryAccountStatus() onError, errorCode={}, message={}", errorCode, s);
                    if (callback != null)
                        callback.onSuccess(account);
                }
            });
        } else if (null != callback) {
            callback.onSuccess(null);
        }
    }

    /**
     * Same behavior as queryAccountStatusByDomain but for a given entity, which must be non-null
     * because queryStatus is called on it directly. Errors are logged and reported as onSuccess
     * with the unchanged entity.
     */
    public void queryAccountStatus(AccountEntity account, ResultCallback<AccountEntity> callback) {
        Log.d(TAG, "queryAccountStatus(), account={}", account);

        final AccountEntity accountFinal = account;
        accountFinal.queryStatus(new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d(TAG, "queryAccountStatus() onCompleted");
                if (callback != null)
                    callback.onSuccess(accountFinal);
            }

            @Override
            public void onError2(int i, String s) {
                Log.w(TAG, "queryAccountStatus() onError, errorCode={}, message={}", i, s);
                if (callback != null)
                    callback.onSuccess(accountFinal);
            }
        });
    }

    /**
     * Compares the argument with getUserId, not with getId. A null id returns null.
     */
    public AccountEntity findAccountById(String userId) {

        List<AccountEntity> accountList = accountInteractor.listAccounts();

        if (userId != null) {
            for (AccountEntity account : accountList) {
                if (Objects.equals(account.getUserId(), userId))
                    return account;
            }
        }
        return null;
    }

    /**
     * Null when no account's domain equals the current session's domain.
     */
    public AccountEntity getCurrentAccount() {

        return findAccountByDomain(UserSession.getInstance().getDomain());

    }

    /**
     * Checks accounts one at a time in list order and stops at the first one that is logged in and
     * not flagged as timed out. When exceptMe is set, the session's own account is skipped. An
     * empty list, or a list with no such account, gives onSuccess(null).
     */
    public void queryLoggedInAccount(final ResultCallback<AccountEntity> callback, boolean exceptMe) {

        List<AccountEntity> accounts = accountInteractor.listAccounts();
        final ListIterator<AccountEntity> iterator = accounts.listIterator();
        Log.d(TAG, "queryLoggedInAccount(), account list size = {}, excludeMe={}", accounts.size(), exceptMe);
        if (iterator.hasNext()) {
            AccountEntity account = iterator.next();
            iterator.remove();
            checkAccountState(account, new ResultCallback<AccountEntity>() {
                @Override
                public void onSuccess(AccountEntity entity) {
                    boolean isTimeout = isSessionTimedOut(entity.getDomain());
                    Log.v(TAG, "queryLoggedInAccount() omCompleted, account={}, state={}, isSessionTimeout={}", entity, entity.getStatus(), isTimeout);
                    if (!isTimeout && entity.getStatus() == AccountEntity.Status.LOGGED_IN && (!exceptMe || !entity.isCurrentUser())) {
                        if (null != callback)
                            callback.onSuccess(entity);
                    } else {
                        if (iterator.hasNext()) {
                            AccountEntity account = iterator.next();
                            iterator.remove();
                            // Passing this reuses the same callback, so the next account is
                            // checked only after the current one answers, and the walk continues
                            // through the shared iterator.
                            checkAccountState(account, this);
                        } else {
                            if (null != callback)
                                callback.onSuccess(null);
                        }
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {

                }
            });
        } else if (null != callback) {
            callback.onSuccess(null);
        }
    }

    /**
     * An account flagged as timed out skips the status query and comes back with its cached
     * status. Every other account is refreshed through queryAccountStatus first.
     */
    private void checkAccountState(AccountEntity entity, ResultCallback<AccountEntity> callback) {
        if (isSessionTimedOut(entity.getDomain())) {
            if (null != callback)
                callback.onSuccess(entity);
        } else {
            queryAccountStatus(entity, callback);
        }
    }

    /**
     * The callback can fire twice. It first gets the total computed from cached badge counts,
     * then, with two or more accounts, the total after every non-current account's status query
     * has succeeded.
     */
    public void queryTotalInactiveBadgeNumber(final ResultCallback<Integer> callback) {

        List<AccountEntity> accountList = getAccounts();

        if (callback != null) {
            int total = countInactiveBadges(accountList);
            Log.v(TAG, "queryTotalInactiveBadgeNumber(), cacheTotal={}", total);
            callback.onSuccess(total);
        }



        if (null != accountList) {
            final AtomicInteger totalBadges = new AtomicInteger(0);
            Log.v(TAG, "queryTotalInactiveBadgeNumber(), accountListSize={}", accountList.size());

            int count = accountList.size();
            if (count > 1) {
                // The latch counts every account, including the current one, which counts down
                // immediately. Example: with three accounts, the two queries plus the current
                // account bring the count from 3 to 0.
                final CountDownLatch latch = new CountDownLatch(count);
                for (final AccountEntity account : accountList) {
                    if (!account.isCurrentUser()) {
                        account.queryStatus(new ResultCallback<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                // getBadgeNum is read after queryStatus completes, so it reflects
                                // the refreshed value for that account.
                                totalBadges.addAndGet(account.getBadgeNum());
                                latch.countDown();
                                Log.v(TAG, "queryTotalInactiveBadgeNumber(), total={}", totalBadges.get());
                                // Only the callback that brings the latch to zero reports the
                                // refreshed total.
                                if (callback != null && latch.getCount() == 0L) {
                                    callback.onSuccess(totalBadges.get());
                                }
                            }

                            @Override
                            public void onError2(int errorCode, String s) {
                                Log.w(TAG, "queryTotalInactiveBadgeNumber() onError, errorCode={}, message={}", errorCode, s);
                                latch.countDown();
                            }
                        });
                    } else {
                        latch.countDown();// ignore current account
                    }
                }
            } else if (callback != null) {
                callback.onSuccess(totalBadges.get());
            }
        }

    }
    public List<AccountEntity> getAccounts() {
        return accountInteractor.listAccounts();
    }

    /**
     * Reads the boolean "<domain>.session_timeout" with false as the default. saveSessionTimeout
     * sets it, and adding, switching to or deleting the account clears it.
     */
    public static boolean isSessionTimedOut(String domain) {
        Log.d(TAG, "isSessionTimedOut: domain={}", domain);
        boolean ret = (boolean) PreferenceStore.get(AppContext.getAppContext(), String.format("%s.session_timeout", domain), false);
        Log.d(TAG, "isSessionTimedOut: ret={}", ret);

        return ret;
    }


    public void setSwitching(boolean switching) {
        this.switching.set(switching);
    }

    public void setDomainListener(DomainListener domainListener) {
        this.domainListener = domainListener;
    }

    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    public void setLoggingOut(boolean loggingOut) {
        this.loggingOut.set(loggingOut);
    }

    /**
     * This dialog is not stored in the dialog field, so showAccountLoggedOutDialog never
     * dismisses it.
     */
    public void showSessionTimeoutDialog(Context context, AccountEntity account){
        // The group name fills the message placeholder. The single dismiss button has no listener,
        // and the dialog cannot be cancelled, so the button is the only way to close it.
        String companyName = account.getGroupName();
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.setTitle(R.string.sessionTimeoutTitle)
                .setMessage(context.getString(R.string.sessionTimeoutMessage,companyName))
                .setPositiveButton(R.string.dismissLabel,null)
                .setCancelable(false);
        builder.show();
    }

    public void showAccountLoggedOutDialog(Context context, AccountEntity account,
                                            DialogInterface.OnClickListener onPositiveClick,
                                            DialogInterface.OnClickListener onNegativeClick,
                                            DialogInterface.OnClickListener onNeutralClick,
                                            DialogInterface.OnDismissListener onDismissListener){

        Log.d(TAG, "showAccountLoggedOutDialog(), context={}", context);
        // Only one logged-out dialog is tracked, so an older one still on screen is closed before
        // the new one is built.
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }
        String companyName = account.getGroupName();
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.setTitle(context.getString(R.string.loggedOutTitle, companyName))
                .setMessage(R.string.loggedOutMessage)
                .setPositiveButton(R.string.loggedOutPositiveLabel, onPositiveClick)
                .setNegativeButton(R.string.loggedOutNegativeLabel, onNegativeClick)
                .setNeutralButton(R.string.dismissLabel, onNeutralClick)
                .setCancelable(false);

        // show returns the created dialog, and the dismiss listener is attached to it afterwards,
        // so dismissing the previous dialog above does not invoke the new listener.
        dialog = builder.show();
        dialog.setOnDismissListener(onDismissListener);
    }

    /**
     * Returns silently for a null activity or account. The snackbar attaches to the
     * snackbarContainer view when the layout has one, and to the content root otherwise.
     */
    public void showAccountMessage(Activity activity, AccountEntity accountEntity){

        if(activity == null || accountEntity == null)
            return;

        View contentView = activity.findViewById(R.id.snackbarContainer);
        if (null == contentView) {
            contentView = activity.findViewById(android.R.id.content);
        }
        String title = accountEntity.getGroupName();

        SnackbarUtils.showSnackbar(contentView, AppContext.getFormattedString(R.string.accountMessage,title), Snackbar.LENGTH_LONG);
    }

    /**
     * Shows the snackbar before returning it. A Context that is not an Activity gets null and
     * nothing is shown.
     */
    public Snackbar createSnackbar(Context context) {
        Snackbar accountSnackbar = null;
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            View contentView = activity.findViewById(R.id.snackbarContainer);
            if (null == contentView) {
                contentView = activity.findViewById(android.R.id.content);
            }

            accountSnackbar = SnackbarUtils.makeSnackbar(contentView.getContext(), contentView, AppContext.getResourceString(R.string.accountSnackbarMessage), Snackbar.LENGTH_LONG, true);

            accountSnackbar.show();
        }

        return accountSnackbar;
    }


    /**
     * Offline mode skips both the status query and the connection wait in switchAccount.
     */
    public void switchAccountOffline(AccountEntity account, ResultCallback<Void> callback){
        switchAccount(account,true,callback);
    }

    /**
     * If an account with this domain already exists and reports LOGGED_OUT, it is deleted first.
     * The new one is added whether or not that delete succeeds. An existing account in any other
     * state is left in place and the add still proceeds.
     */
    public void addAccount(final String domain,
                           final String phone,
                           final ResultCallback<AccountEntity> callback){

        AccountEntity acct = AccountManager.getInstance().findAccountByDomain(domain);
        Log.d(TAG, "addAccount: acct={}", acct);
        if (null != acct) {
            AccountManager.getInstance().queryAccountStatusByDomain(domain, new ResultCallback<AccountEntity>() {
                @Override
                public void onSuccess(AccountEntity account) {
                    Log.d(TAG, "queryAccountStatus(), account={}, state={}", account, null != account ? account.getStatus() : null);
                    if (null != account && account.getStatus() == AccountEntity.Status.LOGGED_OUT) {
                        AccountManager.getInstance().deleteAccount2(account, new ResultCallback<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                internalAddAccount(domain, phone, callback);
                            }

                            @Override
                            public void onError2(int errorCode, String s) {
                                internalAddAccount(domain, phone, callback);
                            }
                        });
                    } else {
                        internalAddAccount(domain, phone, callback);
                    }

                }

                @Override
                public void onError2(int errorCode, String s) {

                }
            });
        } else {
            internalAddAccount(domain, phone, callback);
        }
    }

    /**
     * Adds through addAccountWithParams using only domain and phone. On success, the config
     * provider, if one is set, receives the new account's id before the caller's callback runs.
     */
    final void internalAddAccount(final String domain, final String phone, final ResultCallback<AccountEntity> callback) {

        Log.d(TAG, "internalAddAccount(), domain={}", domain);

        AccountEntity.AccountInfo accountInfo = new AccountEntity.AccountInfo();
        accountInfo.domain = domain;
        accountInfo.phone = phone;


        addAccountWithParams(accountInfo, new ResultCallback<AccountEntity>() {
            @Override
            public void onSuccess(AccountEntity acct) {

                BasePlugin plugin = MEPClient.getConfigProvider();
                if (plugin != null) {
                    plugin.onMessage(acct.getId());
                }
                if (callback != null) {
                    callback.onSuccess(acct);
                }
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                Log.e(TAG, "internalAddAccount() onError, errorCode={}, message={}", errorCode, errorMessage);
                if (callback != null) {
                    callback.onError2(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * Rejects the current user with 500 and a timed-out domain with 408 before doing any work.
     * Online switches refresh the status first so that doSwitchAccount decides on current data.
     */
    public void switchAccount(final AccountEntity account,
                              final boolean offline,
                              final ResultCallback<Void> callback) {
        Log.d(TAG, "switchAccount(), account={}, offline={}", account, offline);
        if (account.isCurrentUser()) {
            Log.w(TAG, "switchAccount: cannot switch to self!");
            if (callback != null)
                callback.onError2(500, "cannot switch to self");
            return;
        }

        if (isSessionTimedOut(account.getDomain())) {
            Log.w(TAG, "switchAccount: session timeout!");
            if (callback != null)
                callback.onError2(408, "session timeout");
            return;
        }


        // Both paths share this task. Offline runs it immediately, while online runs it after the
        // status query.
        final Runnable switchTask = () -> doSwitchAccount(account, callback, offline);

        if (offline) {
            switchTask.run();
        } else {
            account.queryStatus(new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Log.d(TAG, "queryStatus: success");
                    switchTask.run();
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    Log.e(TAG, "queryStatus: errorCode={}, message={}", errorCode, errorMessage);
                    // continue switching even if the status query failed
                    switchTask.run();
                }
            });
        }

    }
    /**
     * A logged-out account fails with 2085, and an empty domain fails with 3000. Otherwise the
     * outgoing account is stamped, the new domain is set up, and completion waits for either the
     * profile flow (offline) or a connection state (online).
     */
    private void doSwitchAccount(AccountEntity account, ResultCallback<Void> callback, boolean offline) {
        Log.d(TAG, "account state = {}", account.getStatus());
        if(account.getStatus()==AccountEntity.Status.LOGGED_OUT){
            if (callback != null)
                callback.onError2(2085, "this account has been logged out");
        }else{
            final AccountEntity acct = account;
            final String domain = account.getDomain();
            Log.d(TAG, "switchAccount: baseDomain={}", domain);
            if (!TextUtils.isEmpty(domain)) {

                Log.d(TAG, "switchAccount: mLastAccount={}", lastAccount);
                // The outgoing account is stamped before notifySwitchSuccess runs, because that
                // path calls updateCurrentAccount and replaces lastAccount.
                if (null != lastAccount && !isSessionTimedOut(lastAccount.getDomain())) {
                    Log.d(TAG, "switchAccount: not timed out");
                    // mark current account
                    setLastActiveTimestamp(lastAccount.getDomain(),
                            System.currentTimeMillis());
                }

                Log.v(TAG, "setupDomain(), domain={}", domain);
                // Domain setup runs before either wait begins. Both branches then finish through
                // notifySwitchSuccess with the same domain.
                DomainConfig.setupDomain(domain, null);
                if (offline) {
                    final BoardFlowService flowService = MyProfileInteractorImpl.getInstance();
                    // Waits only while the flow is in the LOADING state. In any other state the
                    // switch completes at once.
                    if (flowService.getFlowStatus() == BoardFlowService.FlowLoadState.LOADING) {
                        flowService.addFlowStateListener(new BoardFlowService.FlowStateAdapter() {
                            @Override
                            public void onFlowLoaded() {

                                notifySwitchSuccess(acct, domain, true, callback);

                                final BoardFlowService.FlowStateAdapter self = this;
                                // Removal is posted to the main handler instead of happening
                                // inside onFlowLoaded, so the adapter stays registered until that
                                // posted task runs.
                                AppExecutors.mainHandler().post(() -> flowService.removeFlowStateListener(self));
                            }
                        });
                    } else {
                        notifySwitchSuccess(acct, domain, true, callback);
                    }
                } else {
                    // Stops any monitor left by an earlier online switch before this one is stored
                    // in connectionHandle.
                    cancelPendingConnection();
                    final ConnectionMonitor monitor = new ConnectionMonitor();
                    connectionHandle = monitor;
                    monitor.startListening(new ResultCallback<Integer>() {
                        @Override
                        public void onSuccess(Integer integer) {
                            Log.d(TAG, "onConnectionChange, state={}", integer);

                            // State 1 is logged as connected and completes the switch. State 2
                            // reports 3000. Any other state is ignored and the monitor keeps
                            // listening. Of the states, only the two handled cases stop the monitor.
                            switch (integer) {
                                case 2:
                                    if (callback != null)
                                        callback.onError2(3000,null);
                                    monitor.stopListening();
                                    break;
                                case 1:
                                    Log.d(TAG, "switchAccount: CONNECTED");
                                    notifySwitchSuccess(acct, domain, false, callback);
                                    monitor.stopListening();
                                    break;
                            }
                        }

                        @Override
                        public void onError2(int errorCode, String errorMessage) {
                            monitor.stopListening();
                            if (callback != null) {
                                callback.onError2(errorCode, errorMessage);
                            }
                        }
                    });
                }
            } else {
                if (callback != null)
                    callback.onError2(3000,null);
            }
        }


    }

    /**
     * Clears the timeout flag, stamps the account as active and saves the domain as the app base
     * domain. It then refreshes lastAccount, starts loading terms and posts a UI refresh. The
     * caller's callback goes to loadTerms, so the switch is reported from there and not here.
     */
    final void notifySwitchSuccess(AccountEntity account,
                                   String domain,
                                   boolean offline,
                                   ResultCallback<Void> callback) {
        Log.d(TAG, "notifySwitchSuccess(), domain={}", domain);

        removeSessionTimeout(account.getDomain());
        setLastActiveTimestamp(account.getDomain(), System.currentTimeMillis());

        PreferenceStore.put(AppContext.getAppContext(), "key_pref_app_base_domain", domain);


        AccountManager.getInstance().updateCurrentAccount();

        InteractorFactory.getInstance().loadTerms(offline, callback);

        UiUtils.postRefreshEvent();

    }

    /**
     * Generic add through the interactor. On success, the timeout flag is cleared and the time
     * stamped before the group object is read. If that read fails, the caller gets onError2 even
     * though the interactor has already added the account.
     */
    public void addAccountWithParams(final AccountEntity.AccountInfo params,
                                     final ResultCallback<AccountEntity> callback2) {

        Log.d(TAG, "addAccount()");

        accountInteractor.addAccount(params, new ResultCallback<AccountEntity>() {
            @Override
            public void onSuccess(AccountEntity acct) {
                Log.d(TAG, "addAccount() onCompleted");

                removeSessionTimeout(acct.getDomain());
                setLastActiveTimestamp(acct.getDomain(), System.currentTimeMillis());
                acct.readGroupObject(new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        if (callback2 != null)
                            callback2.onSuccess(acct);
                    }

                    @Override
                    public void onError2(int errorCode, String errorMessage) {
                        if (callback2 != null)
                            callback2.onError2(errorCode, errorMessage);
                    }
                });
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                Log.e(TAG, "addAccount() onError, errorCode={}, message={}", errorCode, errorMessage);
                if (callback2 != null)
                    callback2.onError2(errorCode, errorMessage);
            }
        });
    }

    /**
     * Picks the first logged-in, not timed-out account other than the current user and switches to
     * it offline. Success gives onAccountSwitched(from, to), a failed switch gives onError, and
     * finding no candidate gives onLastAccountRemoved.
     */
    public void switchToNextAccount(final AccountEntity account, final SwitchListener listener) {
        if (accountInteractor == null) {
            Log.w(TAG, "switchToNextAccount: invalid interactor instance!");
            return;
        }


        Log.d(TAG, "switchToNextAccount()");


        queryLoggedInAccount(new ResultCallback<AccountEntity>() {
            @Override
            public void onSuccess(AccountEntity nextAccount) {
                Log.d(TAG, "switchToNextAccount() nextAccount={}", nextAccount);
                if (null != nextAccount) {
                    final AccountEntity nextAccountFinal = nextAccount;
                    switchAccountOffline(nextAccount, new ResultCallback<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            if (null != listener)
                                listener.onAccountSwitched(account, nextAccountFinal);
                        }

                        @Override
                        public void onError2(int i, String s) {
                            if (null != listener)
                                listener.onError(i, s);
                        }
                    });
                } else {
                    if (null != listener)
                        listener.onLastAccountRemoved(account);
                }
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                Log.e(TAG, "switchToNextAccount: errorCode={}, message={}", errorCode, errorMessage);
            }
        }, true);
    }

    /**
     * Outcomes of the logout, delete and switch flows. removeAccountAfterLogout uses all four
     * methods, while switchToNextAccount uses the other three.
     */
    public interface SwitchListener {
        void onLastAccountRemoved(AccountEntity account);
        void onAccountSwitched(AccountEntity fromAccount, AccountEntity toAccount);
        void onAccountRemoved(AccountEntity account);
        void onError(int errorCode, String errorMessage);
    }

    /**
     * Events from handleAllAccountState. Each one carries the processed list so that the caller
     * can pass it back to continue.
     */
    public interface AccountListener {
        void onAccountAvailable(AccountEntity account, List<AccountEntity> accountList);
        void onAccountReplaced(AccountEntity oldAccount, AccountEntity newAccount, List<AccountEntity> accountList);
        void onAccountLoggedOut(AccountEntity account, List<AccountEntity> accountList);
        void onError(int errorCode, String errorMessage);
    }

    /**
     * Level 600 routes doAddAccount to addAccountWithAppleJwt, with plan as its second argument.
     */
    public void addAccountWithAppleJwt(final String domain,
                                       final String plan,
                                       final ResultCallback<AccountEntity> callback) {
        Log.d(TAG, "addAccountWithAppleJWT(), domain={}", domain);

        AccountEntity.AccountInfo accountInfo = new AccountEntity.AccountInfo();
        accountInfo.level = 600;
        accountInfo.domain = domain;
        accountInfo.plan = plan;
        addOrReplaceAccount(accountInfo, callback);
    }
    /**
     * Starts a group read for every account, with no callback. lastAccount becomes the last
     * account whose domain equals the session domain. If none matches, it keeps its previous
     * value.
     */
    public void updateCurrentAccount() {
        Log.d(TAG, "updateCurrentAccount()");
        List<AccountEntity> accountEntities = accountInteractor.listAccounts();

        for (AccountEntity account : accountEntities) {
            account.readGroupObject(null);
            if (TextUtils.equals(UserSession.getInstance().getDomain(),
                    account.getDomain())){
                lastAccount = account;
            }
        }
    }

    public AccountEntity getLastAccount() {
        return lastAccount;
    }

    /**
     * Same replace-if-logged-out flow as addAccount, but the login call is chosen by
     * accountInfo.level.
     */
    private void addOrReplaceAccount(
            final AccountEntity.AccountInfo accountInfo,
            final ResultCallback<AccountEntity> callback) {

        Log.d(TAG, "internalAddAccount(), domain={}, loginType={}", accountInfo.domain, accountInfo.level);

        AccountEntity acct = AccountManager.getInstance().findAccountByDomain(accountInfo.domain);
        Log.d(TAG, "internalAddAccount(), account={}", acct);
        if (null != acct) {
            AccountManager.getInstance().queryAccountStatusByDomain(accountInfo.domain, new ResultCallback<AccountEntity>() {
                @Override
                public void onSuccess(AccountEntity account) {
                    Log.d(TAG, "queryAccountStatus(), account={}, state={}", account, null != account ? account.getStatus() : null);
                    if (null != account && account.getStatus() == AccountEntity.Status.LOGGED_OUT) {
                        AccountManager.getInstance().deleteAccount2(account, new ResultCallback<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                doAddAccount(accountInfo, callback);
                            }

                            @Override
                            public void onError2(int errorCode, String s) {
                                Log.w(TAG, "deleteAccount() onError, errorCode={}, message={}", errorCode, s);
                                doAddAccount(accountInfo, callback);
                            }
                        });
                    } else {
                        doAddAccount(accountInfo, callback);
                    }

                }

                @Override
                public void onError2(int errorCode, String s) {

                }
            });
        } else {
            doAddAccount(accountInfo, callback);
        }
    }

    /**
     * Level 500 routes doAddAccount to addAccountWithGoogleJwt.
     */
    public void addAccountWithGoogleJwt(final String domain,
                                        final String homeDomain,
                                        final ResultCallback<AccountEntity> callback) {
        Log.d(TAG, "addAccountWithGoogleJWT(), domain={}", domain);

        AccountEntity.AccountInfo accountInfo = new AccountEntity.AccountInfo();
        accountInfo.level = 500;
        accountInfo.domain = domain;
        // clientId carries the home domain for the Google JWT path in doAddAccount.
        accountInfo.clientId = homeDomain;
        addOrReplaceAccount(accountInfo, callback);
    }

    /**
     * Level 700 routes doAddAccount to addAccountWithOrgInvitationToken, and the token travels in
     * the note field.
     */
    public void addAccountWithOrgInvitationToken(final String domain,
                                                 final String token,
                                                 final ResultCallback<AccountEntity> callback) {
        Log.d(TAG, "addAccountWithOrgInvitationToken(), domain={}", domain);

        AccountEntity.AccountInfo accountInfo = new AccountEntity.AccountInfo();
        accountInfo.level = 700;
        accountInfo.domain = domain;
        accountInfo.note = token;
        addOrReplaceAccount(accountInfo, callback);
    }

    /**
     * Level 400 routes doAddAccount to addAccountWithVerificationCode. The user name travels in
     * userId and the password in token.
     */
    public void addAccountWithCredentials(final String domain,
                                         final String orgId,
                                         final String userName,
                                         final String password,
                                         final ResultCallback<AccountEntity> callback) {

        AccountEntity.AccountInfo accountInfo = new AccountEntity.AccountInfo();
        accountInfo.level = 400;
        accountInfo.domain = domain;
        accountInfo.orgId = orgId;
        accountInfo.userId = userName;
        accountInfo.token = password;

        addOrReplaceAccount(accountInfo, callback);
    }

    /**
     * Calling it again, or with no monitor pending, does nothing.
     */
    public void cancelPendingConnection() {
        if (null != connectionHandle) {
            connectionHandle.stopListening();
            connectionHandle = null;
        }
    }

    /**
     * A null account only logs and returns, and the callback is not called. Otherwise the group
     * object is read first, and deletion proceeds whether that read succeeds or fails.
     */
    public void deleteAccount2(final AccountEntity account, final ResultCallback<Void> callback) {
        Log.d(TAG, "deleteAccount(), account={}", account);

        if (account == null) {
            Log.w(TAG, "deleteAccount() account is invalid.");
            return;
        }

        account.readGroupObject(new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                doDeleteAccount(account, callback);
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                doDeleteAccount(account, callback);
            }
        });

    }

    /**
     * Every login route shares the success wrapper below. It clears the timeout flag, stamps the
     * time, reads the group, notifies the config provider and only then reports success. Levels
     * 100, 200 and 300 all use plain addAccount. A level outside the listed cases starts no call.
     */
    final void doAddAccount(AccountEntity.AccountInfo accountInfo, final ResultCallback<AccountEntity> callback2) {
        Log.d(TAG, "doAddAccount(), domain={}", accountInfo.domain);

        ResultCallback<AccountEntity> callback = new ResultCallback<AccountEntity>() {
            @Override
            public void onSuccess(final AccountEntity acct) {

                removeSessionTimeout(acct.getDomain());
                setLastActiveTimestamp(acct.getDomain(), System.currentTimeMillis());
                acct.readGroupObject(new ResultCallback<Void>() {

                    @Override
                    public void onSuccess(Void aVoid) {
                        BasePlugin plugin = MEPClient.getConfigProvider();
                        if (plugin != null) {
                            plugin.onMessage(acct.getId());
                        }
                        if (callback2 != null)
                            callback2.onSuccess(acct);
                    }

                    @Override
                    public void onError2(int errorCode, String s) {
                        Log.e(TAG, "readGroupObject() onError, errorCode={}, message={}", errorCode, s);
                        if (callback2 != null)
                            callback2.onError2(errorCode, s);
                    }
                });
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                Log.e(TAG, "addAccount() onError, errorCode={}, message={}", errorCode, errorMessage);
                if (callback2 != null)
                    callback2.onError2(errorCode, errorMessage);
            }
        };

        // level selects which interactor call performs the login
        switch (accountInfo.level) {
            case 100:
                accountInteractor.addAccount(accountInfo, callback);
                break;
            case 200:
                accountInteractor.addAccount(accountInfo, callback);
                break;
            case 300:
                accountInteractor.addAccount(accountInfo, callback);
                break;
            case 400:
                accountInteractor.addAccountWithVerificationCode(accountInfo.domain,
                        accountInfo.orgId,
                        accountInfo.userId,
                        accountInfo.token, callback);
                break;
            case 500:
                accountInteractor.addAccountWithGoogleJwt(accountInfo.domain,
                        accountInfo.clientId, callback);
                break;
            case 600:
                accountInteractor.addAccountWithAppleJwt(accountInfo.domain,
                        accountInfo.plan, callback);
                break;
            case 700:
                accountInteractor.addAccountWithOrgInvitationToken(accountInfo.domain,
                        accountInfo.note, callback);
                break;
        }
    }

    /**
     * Sums the badges of non-current accounts, but only when there are two or more accounts.
     * Example: current 3, B 2, C 5 gives 7. A single account, even one that is not current, gives
     * 0.
     */
    public int countInactiveBadges(List<AccountEntity> accountList) {
        int total = 0;
        if (accountList != null && accountList.size() > 1) {
            for (AccountEntity account : accountList) {
                if (!account.isCurrentUser()) {
                    total += account.getBadgeNum();
                }
            }
        }
        return total;
    }

    /**
     * After a successful delete, both the timeout flag and the last-active key for the domain are
     * removed. An account added again later therefore starts without stale values.
     */
    private void doDeleteAccount(final AccountEntity account, final ResultCallback<Void> callback2) {
        Log.v(TAG, "doDeleteAccount()");
        accountInteractor.deleteAccount(account, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d(TAG, "deleteAccount() onCompleted");
                removeSessionTimeout(account.getDomain());
                PreferenceStore.remove(AppContext.getAppContext(), String.format("%s.last_active_ts", account.getDomain()));

                if (null != callback2)
                    callback2.onSuccess(aVoid);
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                Log.e(TAG, "deleteAccount() onError, errorCode={}, message={}", errorCode, errorMessage);
                if (callback2 != null)
                    callback2.onError2(errorCode, errorMessage);
            }
        });
    }

    /**
     * Whether the removed account was the active one is captured before deletion, by equality with
     * lastAccount. With accounts left, a non-active account reports onAccountRemoved, while the
     * active one hands off to switchToNextAccount. An empty list always reports
     * onLastAccountRemoved. domainListener is told on every successful delete, possibly before an
     * asynchronous switch finishes.
     */
    private void removeAccountAfterLogout(final AccountEntity account, final SwitchListener switchListener) {

        final boolean isMyself = account.equals(lastAccount);

        deleteAccount2(account, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                List<AccountEntity> accounts = getAccounts();
                Log.v(TAG, "deleteAccount: current account list size={}, isMyself={}", accounts.size(), isMyself);
                if (accounts.size() == 0) {
                    if (null != switchListener)
                        switchListener.onLastAccountRemoved(account);
                } else if (!isMyself) { // not myself
                    if (null != switchListener)
                        switchListener.onAccountRemoved(account);
                } else {
                    switchToNextAccount(account, switchListener);
                }

                if (null != domainListener) {
                    domainListener.onDomainRemoved(account.getDomain());
                }
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                Log.e(TAG, "deleteAccount: errorCode={}, message={}", errorCode, errorMessage);
                if (null != switchListener)
                    switchListener.onError(errorCode, errorMessage);
            }
        });
    }

    /**
     * An empty or null domain is ignored, so no "<domain>.session_timeout" key is built from it.
     */
    public static void removeSessionTimeout(String domain) {
        Log.d(TAG, "removeSessionTimeout: domain={}", domain);
        if (!TextUtils.isEmpty(domain)) {
            PreferenceStore.remove(AppContext.getAppContext(), String.format("%s.session_timeout", domain));
        }
    }

    /**
     * Once the flag is set, checkAccountState skips the status query for the domain and
     * switchAccount refuses it with 408, until an add, a switch or a delete clears the flag.
     */
    public static void saveSessionTimeout(String domain) {
        Log.d(TAG, "saveSessionTimeout: domain={}", domain);
        if (!TextUtils.isEmpty(domain)) {
            PreferenceStore.put(AppContext.getAppContext(), String.format("%s.session_timeout", domain), true);
        }
    }

    /**
     * Rejects an empty domain. Otherwise it overwrites "<domain>.last_active_ts" with the given
     * milliseconds.
     */
    public static void setLastActiveTimestamp(String domain, long lastActiveTs) {
        if (TextUtils.isEmpty(domain)) {
            Log.w(TAG, "setLastActiveTimestamp: invalid domain");
            return;
        }
        Log.d(TAG, "setLastActiveTimestamp: account={}, lastActiveTs={}", domain, lastActiveTs);
        PreferenceStore.put(AppContext.getAppContext(), String.format("%s.last_active_ts", domain), lastActiveTs);
    }
    /**
     * An account with no stamp (a 0 timestamp, which also covers null and logged-out accounts) is
     * never expired. Example: a timeout of 1,800,000 ms, a stamp of 1,000,000 and a current time
     * of 2,900,000 give a difference of 1,900,000, so the account is expired. The active logged-in
     * account is re-stamped during the read, so it expires only when its timeout is 0.
     */
    public static boolean isSessionExpired(AccountEntity account) {

        final long sessionTimeout = getSessionTimeoutMillis(account);
        final long lastSetupTs = getLastActiveTimestamp(account);
        return (lastSetupTs != 0)
                && (System.currentTimeMillis() - lastSetupTs >= sessionTimeout);

    }

    /**
     * A null account gives 0. The value read from getLastActiveTime is treated as the interval,
     * and 0 falls back to defaultSessionInterval. Example: 0 with a default of 1800 gives
     * 1,800,000 ms.
     */
    private static long getSessionTimeoutMillis(AccountEntity account) {
        long timeout = 0;

        if (null != account) {
            // timeout interval in seconds configured for the account
            long interval = account.getLastActiveTime();
            if(interval==0){
                interval = defaultSessionInterval;
            }
            // convert to millisec
            timeout = interval * 1000;
            Log.v(TAG, "readSessionExpiredConfig: interval is {} seconds on {}", interval, account.getDomain());

        } else {
            Log.w(TAG, "readSessionExpiredConfig: invalid account!");
        }

        return timeout;
    }

}
