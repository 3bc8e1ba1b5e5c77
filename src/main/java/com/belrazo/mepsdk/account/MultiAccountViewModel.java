/*
 * Exposes account sign-in, listing, status refresh, switching and logout to the UI as LiveData
 * streams, forwarding each request to an account manager and posting the asynchronous callback
 * results. Every add path posts REQUESTING on operationStateLiveData and rejects a domain that
 * already has an account with FAILED code 1. Otherwise it posts COMPLETED with the new account or
 * FAILED with the manager's error. Switching and logout follow the same REQUESTING-then-result
 * pattern on their own streams, and logout first leaves any running meeting. Values are set with
 * postValue, so callbacks may come from any thread, and when two posts land before the main thread
 * runs, observers receive only the later one. Listing reads come from the injected
 * AccountInteractor, while add, switch, delete and logout go through AccountManager, partly the
 * injected instance and partly AccountManager.getInstance().
 */
package com.belrazo.mepsdk.account;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import app.binder.request.TransactionRequest;
import app.interactor.AccountInteractor;
import app.interactor.ResultCallback;
import app.model2.AccountEntity;
import app.res.MEPClient;
import resource.Resource;
import app.session.BasePlugin;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.util.Log;

import java.util.List;

/**
 * Class responsible for managing account CRUD.
 */
public class MultiAccountViewModel extends AndroidViewModel {

    private static final String TAG = "MultiAccountViewModel";

    /**
     * Source of listAccounts() for the duplicate-domain check and for the list and status
     * refreshes.
     */
    private final AccountInteractor accountManager;
    private final MutableLiveData<Resource<List<AccountEntity>>> accountListLiveData = new MutableLiveData<>();
    /**
     * Receives one COMPLETED entry per account whose group read or status query succeeds;
     * getSwitchStatus() returns this stream, not switchStatusLiveData.
     */
    private final MutableLiveData<Resource<AccountEntity>> accountStatusLiveData = new MutableLiveData<>();
    /**
     * Shared by every add-account path, so it holds only the latest REQUESTING, COMPLETED or
     * FAILED request, whichever add posted it.
     */
    private final MutableLiveData<TransactionRequest> operationStateLiveData = new MutableLiveData<>();
    private final MutableLiveData<Resource<AccountEntity>> logoutStatusLiveData = new MutableLiveData<>();
    private final MutableLiveData<Resource<AccountEntity>> switchStatusLiveData = new MutableLiveData<>();
    /**
     * Carries the kind of completed logout posted by doLogout: SWITCHED, LOGGEDOUT or DELETED.
     */
    private final MutableLiveData<AccountEvent> accountEventLiveData = new MutableLiveData<>();
    /**
     * Used for the credential and token based adds, for lookup in logoutAccountById, and for
     * cancelling its pending connection in onCleared.
     */
    private final AccountManager accountRepository;
    /**
     * Bound to the main looper so doLogout can be moved onto the main thread after a meeting
     * callback.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public MultiAccountViewModel(Application application, AccountInteractor accountManager, AccountManager accountRepository) {
        super(application);
        this.accountManager = accountManager;
        this.accountRepository = accountRepository;
    }

    /**
     * get logout operation state.
     *
     * @return the publisher of the logout operation state.
     */
    public MutableLiveData<Resource<AccountEntity>> getLogoutStatusLiveData() {
        return logoutStatusLiveData;
    }

    /**
     * Get account list.
     *
     * @return the publisher of the account list.
     */
    public MutableLiveData<Resource<List<AccountEntity>>> getAccountListLiveData() {
        return accountListLiveData;
    }

    /**
     * Get account events (logged out, deleted, switched).
     *
     * @return the publisher of the account events.
     */
    public MutableLiveData<AccountEvent> getAccountEventLiveData() {
        return accountEventLiveData;
    }

    /**
     * Get current account transaction status.
     *
     * @return the publisher of the transaction.
     */
    public MutableLiveData<TransactionRequest> getOperationStateLiveData() {
        return operationStateLiveData;
    }

    /**
     * Get current switch status.
     *
     * @return the publisher of the switch status.
     */
    public MutableLiveData<Resource<AccountEntity>> getSwitchStatusLiveData() {
        return switchStatusLiveData;
    }

    /**
     * Get current account status.
     *
     * @return the publisher of the account status.
     */
    public MutableLiveData<Resource<AccountEntity>> getSwitchStatus() {
        return accountStatusLiveData;
    }

    /**
     * Case-sensitive linear scan: an empty list gives true, and the first account whose domain
     * equals this one exactly gives false, so "Acme" and "acme" count as different domains.
     */
    public boolean isNewAccount(String domain) {
        for (AccountEntity acct : accountManager.listAccounts()) {
            if (acct.getDomain().equals(domain)) {
                return false; // account already exists!
            }
        }
        return true;
    }

    /**
     * Package-private path used by addAccountIfNotLoggedIn; runs the same duplicate check as the
     * public adds, then builds an AccountInfo and hands it to AccountManager.getInstance().
     */
    final void internalAddAccount(String domain, String userId, String orgId, boolean isPhoneNumber, String displayName, boolean active, String token, String region) {
        Log.d(TAG, "internalAddAccount(), domain={}, isPhoneNumber={}", domain, isPhoneNumber);
        // Posted before the duplicate check, so a rejected domain produces REQUESTING followed by
        // FAILED with code 1.
        operationStateLiveData.postValue(new TransactionRequest(Resource.ResourceStatus.REQUESTING));
        if (!isNewAccount(domain)) {
            // error code 1: account already exists
            operationStateLiveData.postValue(
                    new TransactionRequest(Resource.ResourceStatus.FAILED, 1));
            return;
        }
        AccountEntity.AccountInfo accountInfo = new AccountEntity.AccountInfo();
        accountInfo.domain = domain;
        // userId lands in exactly one field, userId when isPhoneNumber is true and orgId
        // otherwise, with the other left null; the orgId argument is stored as email.
        accountInfo.orgId = isPhoneNumber ? null : userId;
        accountInfo.userId = isPhoneNumber ? userId : null;
        accountInfo.email = orgId;
        accountInfo.displayName = displayName;
        accountInfo.active = active;
        accountInfo.token = token;
        accountInfo.region = region;
        AccountManager.getInstance().addAccountWithParams(accountInfo, new ResultCallback<AccountEntity>() {
            @Override
            public void onSuccess(AccountEntity acct) {
                // The provider is optional; when it is null the add still posts COMPLETED.
                BasePlugin configProvider = MEPClient.getConfigProvider();
                if (configProvider != null) {
                    configProvider.onMessage(acct.getUserId());
                }
                operationStateLiveData.postValue(new TransactionRequest(acct, Resource.ResourceStatus.COMPLETED));
            }

            @Override
            public void onError2(int errCode, String errMsg) {
                Log.e(TAG, "addAccount() onError, errorCode={}, message={}", errCode, errMsg);
                // The failure carries the submitted inputs back: domain as label, userId as url
                // for phone numbers or as summary otherwise, and the orgId argument as iconUrl.
                TransactionRequest request = new TransactionRequest(Resource.ResourceStatus.FAILED, errCode, errMsg);
                request.setLabel(domain);
                if (isPhoneNumber) {
                    request.setUrl(userId);
                } else {
                    request.setSummary(userId);
                }
                request.setIconUrl(orgId);
                operationStateLiveData.postValue(request);
            }
        });
    }

    /**
     * Lets a login proceed over a stale entry: when an account for the domain exists and reports
     * LOGGED_OUT, it is deleted first so the duplicate check in internalAddAccount can pass. Every
     * branch, including query and delete errors, ends in internalAddAccount.
     */
    public void addAccountIfNotLoggedIn(String domain, String userId, String orgId, boolean isPhoneNumber, String displayName, boolean active, String token, String region) {
        AccountEntity acct = AccountManager.getInstance().findAccountByDomain(domain);
        Log.d(TAG, "addAccount: acct={}", acct);
        if (acct != null) {
            AccountManager.getInstance().queryAccountStatusByDomain(domain, new ResultCallback<AccountEntity>() {
                @Override
                public void onSuccess(AccountEntity acct) {
                    Log.d(TAG, "queryAccountStatus(), account={}, state={}", acct, (acct != null ? acct.getStatus() : null));
                    if (acct != null && acct.getStatus() == AccountEntity.Status.LOGGED_OUT) {
                        // A deletion error is not reported; the add is attempted anyway and posts
                        // FAILED code 1 if the duplicate check still finds the domain.
                        AccountManager.getInstance().deleteAccount2(acct, new ResultCallback<Void>() {
                            @Override
                            public void onSuccess(Void result) {
                                internalAddAccount(domain, userId, orgId, isPhoneNumber, displayName, active, token, region);
                            }

                            @Override
                            public void onError2(int errCode, String errMsg) {
                                internalAddAccount(domain, userId, orgId, isPhoneNumber, displayName, active, token, region);
                            }
                        });
                    } else {
                        // A null result or any status other than LOGGED_OUT goes straight to
                        // internalAddAccount, whose duplicate check then decides the outcome.
                        internalAddAccount(domain, userId, orgId, isPhoneNumber, displayName, active, token, region);
                    }
                }

                @Override
                public void onError2(int errCode, String errMsg) {
                    Log.e(TAG, "queryAccountStatusByDomain() onError, errorCode={}, message={}", errCode, errMsg);
                    internalAddAccount(domain, userId, orgId, isPhoneNumber, displayName, active, token, region);
                }
            });
        } else {
            internalAddAccount(domain, userId, orgId, isPhoneNumber, displayName, active, token, region);
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Cancels any connection the repository still has pending once this view model's owner is
        // finished with it.
        accountRepository.cancelPendingConnection();
    }

    public void addAccountByVerificationCode(final String domain, String phoneNumber, String userId, String code) {
        // The verification code is masked in the log; only the domain is written.
        Log.d(TAG, "addAccountByVerificationCode(), domain={}, code={}", domain, "xxxxx");
        operationStateLiveData.postValue(new TransactionRequest(Resource.ResourceStatus.REQUESTING));
        if (!isNewAccount(domain)) {
            // error code 1: account already exists
            operationStateLiveData.postValue(
                    new TransactionRequest(Resource.ResourceStatus.FAILED, 1));
            return;
        }
        // Success here posts COMPLETED without notifying the config provider, unlike
        // internalAddAccount.
        accountRepository.addAccountWithCredentials(domain, phoneNumber, userId, code, new ResultCallback<AccountEntity>() {
            @Override
            public void onSuccess(AccountEntity acct) {
                Log.d(TAG, "addAccountByVerificationCode() onCompleted, account={}", acct);
                operationStateLiveData.postValue(new TransactionRequest(acct, Resource.ResourceStatus.COMPLETED));
            }

            @Override
            public void onError2(int errCode, String errMsg) {
                Log.e(TAG, "addAccountByVerificationCode() onError, errorCode={}, message={}", errCode, errMsg);
                operationStateLiveData.postValue(new TransactionRequest(Resource.ResourceStatus.FAILED, errCode, errMsg));
            }
        });
    }

    public void addAccountByGoogleJWT(final String domain, String jwt) {
        Log.d(TAG, "addAccountByGoogleJWT(), domain={}", domain);
        operationStateLiveData.postValue(new TransactionRequest(Resource.ResourceStatus.REQUESTING));
        if (!isNewAccount(domain)) {
            // error code 1: account already exists
            operationStateLiveData.postValue(
                    new TransactionRequest(Resource.ResourceStatus.FAILED, 1));
            return;
        }
        // Result mapping matches addAccountByVerificationCode; only the credential passed to the
        // repository differs.
        accountRepository.addAccountWithGoogleJwt(domain, jwt, new ResultCallback<AccountEntity>() {
            @Override
            public void onSuccess(AccountEntity account) {
                Log.d(TAG, "addAccountByGoogleJWT() onCompleted");
                operationStateLiveData.postValue(new TransactionRequest(account, Resource.ResourceStatus.COMPLETED));
            }

            @Override
            public void onError2(int errCode, String errMessage) {
                Log.e(TAG, "addAccountByGoogleJWT() onError, errorCode={}, message={}", errCode, errMessage);
                operationStateLiveData.postValue(new TransactionRequest(Resource.ResourceStatus.FAILED, errCode, errMessage));
            }
        });
    }

    public void addAccountByAppleJWT(final String domain, String jwt) {
        Log.d(TAG, "addAccountByAppleJWT(), domain={}", domain);
        operationStateLiveData.postValue(new TransactionRequest(Resource.ResourceStatus.REQUESTING));
        if (!isNewAccount(domain)) {
            // error code 1: account already exists
            operationStateLiveData.postValue(
                    new TransactionRequest(Resource.ResourceStatus.FAILED, 1));
            return;
        }
        // Same state sequence as addAccountByGoogleJWT, with the Apple token sent instead.
        accountRepository.addAccountWithAppleJwt(domain, jwt, new ResultCallback<AccountEntity>() {
            @Override
            public void onSuccess(AccountEntity account) {
                Log.d(TAG, "addAccountByAppleJWT() onCompleted");
                operationStateLiveData.postValue(new TransactionRequest(account, Resource.ResourceStatus.COMPLETED));
            }

            @Override
            public void onError2(int errCode, String errMessage) {
                Log.e(TAG, "addAccountByAppleJWT() onError, errorCode={}, message={}", errCode, errMessage);
                operationStateLiveData.postValue(new TransactionRequest(Resource.ResourceStatus.FAILED, errCode, errMessage));
            }
        });
    }

    public void addAccountByOrgInvitationToken(final String domain, String orgInvitationToken) {
        Log.d(TAG, "addAccountByOrgInvitationToken(), domain={}", domain);
        operationStateLiveData.postValue(new TransactionRequest(Resource.ResourceStatus.REQUESTING));
        if (!isNewAccount(domain)) {
            // error code 1: account already exists
            operationStateLiveData.postValue(
                    new TransactionRequest(Resource.ResourceStatus.FAILED, 1));
            return;
        }
        // Same state sequence as the other repository adds, with the invitation token as the
        // credential.
        accountRepository.addAccountWithOrgInvitationToken(domain, orgInvitationToken, new ResultCallback<AccountEntity>() {
            @Override
            public void onSuccess(AccountEntity account) {
                Log.d(TAG, "addAccountByOrgInvitationToken() onCompleted");
                operationStateLiveData.postValue(new TransactionRequest(account, Resource.ResourceStatus.COMPLETED));
            }

            @Override
            public void onError2(int errCode, String errMessage) {
                Log.e(TAG, "addAccountByOrgInvitationToken() onError, errorCode={}, message={}", errCode, errMessage);
                operationStateLiveData.postValue(new TransactionRequest(Resource.ResourceStatus.FAILED, errCode, errMessage));
            }
        });
    }

    public void resetOperationState() {
        // Replaces the last COMPLETED or FAILED request with an empty one, so a newly attached
        // observer is not handed the previous add's outcome again.
        operationStateLiveData.postValue(new TransactionRequest());
    }

    public void addAccount(final String domain, final String caption, final String id_token) {
        // The token is masked in the log; only the domain is written.
        Log.d(TAG, "addAccount() domain={}, token={}", domain, "xxxxx");
        operationStateLiveData.postValue(new TransactionRequest(Resource.ResourceStatus.REQUESTING));
        if (!isNewAccount(domain)) {
            // error code 1: account already exists
            operationStateLiveData.postValue(
                    new TransactionRequest(Resource.ResourceStatus.FAILED, 1));
            return;
        }
        AccountManager.getInstance().addAccount(domain, id_token, new ResultCallback<AccountEntity>() {
            @Override
            public void onSuccess(AccountEntity acct) {
                // Only this add path attaches the extra true flag, the caption and the id_token to
                // the COMPLETED request.
                operationStateLiveData.postValue(new TransactionRequest(acct, Resource.ResourceStatus.COMPLETED, true, caption, id_token));
            }

            @Override
            public void onError2(int errCode, String errMsg) {
                operationStateLiveData.postValue(new TransactionRequest(Resource.ResourceStatus.FAILED, errCode, errMsg));
            }
        });
    }

    /**
     * Posts the whole list at once, before any readGroupObject call finishes; each later success
     * posts that account separately on accountStatusLiveData, failures are only logged, and a null
     * list posts nothing.
     */
    public void retrieveAccountList() {
        Log.d(TAG, "retrieveAccountList()");
        final List<AccountEntity> accountList = accountManager.listAccounts();
        Log.d(TAG, "retrieveAccountList(), {}", accountList);
        if (accountList != null) {
            for (final AccountEntity acct : accountList) {
                acct.readGroupObject(new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void obj) {
                        accountStatusLiveData.postValue(new Resource<>(acct, Resource.ResourceStatus.COMPLETED));
                    }

                    @Override
                    public void onError2(int errorCode, String message) {
                        Log.e(TAG, "readGroupObject() onError, errorCode={}, message={}", errorCode, message);
                    }
                });
            }
            accountListLiveData.postValue(new Resource<>(accountList));
        }
    }

    /**
     * Starts one asynchronous status query per listed account; each success posts that account as
     * COMPLETED on accountStatusLiveData and each failure is only logged, so an empty list posts
     * nothing.
     */
    public void queryAccountStatus(boolean finalTIme) {
        Log.d(TAG, "queryAccountStatus()");
        final List<AccountEntity> accountList = accountManager.listAccounts();
        for (final AccountEntity acct : accountList) {
            acct.queryStatus(new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void obj) {
                    accountStatusLiveData.postValue(new Resource<>(acct, Resource.ResourceStatus.COMPLETED));
                }

                @Override
                public void onError2(int errCode, String errMessage) {
                    Log.e(TAG, "queryAccountStatus onError, errorCode={}, message={}", errCode, errMessage);
                }
            });
        }
    }

    /**
     * switchStatusLiveData goes REQUESTING, then COMPLETED with the requested account or FAILED
     * with the error code and message; byUser is passed through unchanged.
     */
    public void switchAccount(AccountEntity acct, boolean byUser) {
        Log.d(TAG, "switchAccount() account={}", acct);
        switchStatusLiveData.postValue(new Resource<AccountEntity>(Resource.ResourceStatus.REQUESTING));
        AccountManager.getInstance().switchAccount(acct, byUser, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.d(TAG, "switchAccount() completed");
                switchStatusLiveData.postValue(new Resource<>(acct, Resource.ResourceStatus.COMPLETED));
            }

            @Override
            public void onError2(int errCode, String errMessage) {
                Log.e(TAG, "switchAccount() onError, errorCode={}, message={}", errCode, errMessage);
                switchStatusLiveData.postValue(
                        new Resource<AccountEntity>(Resource.ResourceStatus.FAILED, errCode, errMessage));
            }
        });
    }

    public void logoutAccount(AccountEntity account) {
        Log.d(TAG, "logoutAccount() account={}", account);
        logoutStatusLiveData.postValue(new Resource<>(account, Resource.ResourceStatus.REQUESTING));
        // A meeting in progress is left or ended first, and doLogout runs afterwards whether that
        // succeeds or fails.
        if (LiveMeetManager.isMeetInProgress()) {
            Log.i(TAG, "logoutAccount: exists in-progress meeting, will end it.");
            LiveMeetManager.getInstance().leaveMeetOrEnd(new MeetCallback<Void>() {

                private void logoutOnError(AccountEntity account) {
                    doLogout(account);
                }

                private void logoutOnSuccess(AccountEntity account) {
                    doLogout(account);
                }

                @Override
                public void onFailed(MeetError error) {
                    // Both meeting callbacks post to mainHandler so doLogout runs on the main
                    // looper, whereas the direct branch below runs it on the caller's thread.
                    mainHandler.post(() -> logoutOnError(account));
                    return;
                }

                @Override
                public void onCompleted(Void aVoid) {
                    mainHandler.post(() -> logoutOnSuccess(account));
                    return;
                }
            });
        } else {
            Log.i(TAG, "logoutAccount: log out directly.");
            doLogout(account);
        }
    }

    public void logoutAccountById(String accountId) {
        // The id is looked up as a domain; an unknown id does nothing and posts no logout status,
        // not even REQUESTING.
        AccountEntity accountEntity = accountRepository.findAccountByDomain(accountId);
        if (null != accountEntity) {
            logoutAccount(accountEntity);
        }
    }

    private void doLogout(AccountEntity account) {
        Log.i(TAG, "doLogout: ");
        // Each success callback posts COMPLETED for the logged-out account on logoutStatusLiveData
        // and then an AccountEvent describing what followed the logout.
        AccountManager.getInstance().logoutAccount2(account, new AccountManager.SwitchListener() {
            @Override
            public void onAccountSwitched(AccountEntity acct, AccountEntity newAcct) {
                // Another account became current, so switchStatusLiveData also gets the new
                // account and the SWITCHED event names both accounts.
                logoutStatusLiveData.postValue(new Resource<>(acct, Resource.ResourceStatus.COMPLETED));
                switchStatusLiveData.postValue(new Resource<>(newAcct, Resource.ResourceStatus.COMPLETED));
                accountEventLiveData.postValue(new AccountEvent(acct, newAcct, AccountEvent.AccountEventType.SWITCHED));
            }

            @Override
            public void onLastAccountRemoved(AccountEntity acct) {
                // No account remains, so no switch status is posted and the event type is
                // LOGGEDOUT.
                logoutStatusLiveData.postValue(new Resource<>(acct, Resource.ResourceStatus.COMPLETED));
                accountEventLiveData.postValue(new AccountEvent(acct, AccountEvent.AccountEventType.LOGGEDOUT));
            }

            @Override
            public void onAccountRemoved(AccountEntity acct) {
                // The account was removed without a switch to another one, so the event type is
                // DELETED.
                logoutStatusLiveData.postValue(new Resource<>(acct, Resource.ResourceStatus.COMPLETED));
                accountEventLiveData.postValue(new AccountEvent(acct, AccountEvent.AccountEventType.DELETED));
            }

            @Override
            public void onError(int errCode, String errMessage) {
                // Failure posts the original account as FAILED without errCode or errMessage, and
                // no account event is sent.
                logoutStatusLiveData.postValue(new Resource<>(account, Resource.ResourceStatus.FAILED));
            }
        });
    }
}
