/*
 * Wraps the account operations of the SDK client from ServiceLocator. Requests are built with a
 * fresh random request id, sent, and their ApiResponse is turned into AccountEntity objects or
 * ResultCallback calls. listAccounts reads its reply from the return value and hands back a list,
 * and the two find methods sit on top of it, issuing a full list request for each lookup. The add,
 * delete, logout and RSVP methods report asynchronously through a callback that may be null. No
 * state is kept between calls beyond the constant log tag.
 */
package app.interactor;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.model2.AccountEntity;
import app.model2.MeetingEntity;
import app.model2.UserBinder;
import app.network.SdkClient;
import protocol.ApiResponse;
import protocol.Request;
import protocol.ResponseData;
import app.workflow.ServiceLocator;

public class AccountListInteractorImpl implements AccountInteractor {

    private static final String TAG = "AccountListInteractor";

    @Override
    public List<AccountEntity> listAccounts() {
        Log.v(TAG, "retrieve: ");

        // Starts empty and is returned as is when the response is null, unsuccessful, has no data
        // or has no "accounts" list, so callers get an empty list rather than null on failure; the
        // capacity of 2 is only a sizing hint.
        List<AccountEntity> accounts = new ArrayList<>(2);

        Request req = new Request("LIST_ACCOUNT");
        req.setRequestId(UUID.randomUUID().toString());

        SdkClient sdk = ServiceLocator.getSdkClient();
        // With a null callback the reply is taken from the return value, which may be null and is
        // checked before use.
        ApiResponse resp = sdk.sendRequest(req, null);
        if (resp != null && resp.isSuccess()) {
            ResponseData data = resp.getData();
            if (data != null) {
                List<ResponseData> array = data.getList("accounts");
                if (array != null) {
                    for (ResponseData respItem : array) {
                        // Only the "id" field of each entry is used, so every AccountEntity built
                        // here carries just its object id.
                        String accountId = respItem.getString("id");
                        AccountEntity account = new AccountEntity(accountId);
                        accounts.add(account);
                    }
                }
            }
        }

        return accounts;
    }

    @Override
    public AccountEntity findAccountById(String accountId) {
        // A null or empty id returns null without sending any request.
        if (TextUtils.isEmpty(accountId)) {
            return null;
        }

        // Fetches the whole account list on every call, then returns the first entry whose object
        // id equals accountId, or null when none matches or the list request failed.
        List<AccountEntity> accounts = listAccounts();
        for (AccountEntity account : accounts) {
            if (TextUtils.equals(accountId, account.getObjectId())) {
                return account;
            }
        }

        return null;
    }

    @Override
    public AccountEntity findAccountByName(String accountName) {
        if (TextUtils.isEmpty(accountName)) {
            return null;
        }

        List<AccountEntity> accounts = listAccounts();
        for (AccountEntity account : accounts) {
            // Matches on getUserId rather than the object id used by findAccountById;
            // TextUtils.equals treats two nulls as equal, but accountName is non-empty here, so an
            // account with a null user id never matches.
            if (TextUtils.equals(accountName, account.getUserId())) {
                return account;
            }
        }

        return null;
    }

    @Override
    public void addAccount(final AccountEntity.AccountInfo info, final ResultCallback<AccountEntity> callback) {
        // info is dereferenced below without a null check, so it must be non-null.
        Log.d(TAG, "addAccount: info={}", info);

        Request req = new Request("ADD_ACCOUNT");
        req.setRequestId(UUID.randomUUID().toString());

        // Each field of info goes into the request under its own key only when non-empty; a null
        // or empty field leaves the key out rather than sending an empty value.
        if (!TextUtils.isEmpty(info.domain)) {
            req.put("domain", info.domain);
        }
        if (!TextUtils.isEmpty(info.orgId)) {
            req.put("email", info.orgId);
        }
        if (!TextUtils.isEmpty(info.userId)) {
            req.put("phone_number", info.userId);
        }
        if (!TextUtils.isEmpty(info.email)) {
            req.put("password", info.email);
        }
        if (!TextUtils.isEmpty(info.phone)) {
            req.put("access_token", info.phone);
        }
        if (!TextUtils.isEmpty(info.displayName)) {
            req.put("device_id", info.displayName);
        }
        // The flag is added only when true, so false is sent as an absent key.
        if (info.active) {
            req.put("remember_device", info.active);
        }
        // Token and region travel together: verification_code_type is added only alongside a
        // non-empty token, and region is put without any check of its own.
        if (!TextUtils.isEmpty(info.token)) {
            req.put("verification_code", info.token);
            req.put("verification_code_type", info.region);
        }

        SdkClient sdk = ServiceLocator.getSdkClient();
        // The handler receives the response whatever its outcome and branches on isSuccess; when
        // callback is null the result is dropped.
        sdk.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
                if (response.isSuccess()) {
                    ResponseData respData = response.getData();
                    // The new account is identified only by "account_id" from the response data.
                    String accountId = respData.getString("account_id");

                    if (callback != null) {
                        AccountEntity entity = new AccountEntity(accountId);
                        callback.onSuccess(entity);
                    }
                } else {
                    if (callback != null) {
                        int errorCode = response.getErrorCode();
                        // For error code 2087 the message passed to onError2 is the response
                        // data's toString, or an empty string when there is no data; every other
                        // code forwards getErrorMessage.
                        if (errorCode == 2087) {
                            ResponseData errorData = response.getData();
                            String name = errorData != null ? errorData.toString() : "";
                            callback.onError2(errorCode, name);
                        } else {
                            callback.onError2(errorCode, response.getErrorMessage());
                        }
                    }
                }
            }

        });
    }

    @Override
    public void deleteAccount(AccountEntity account, ResultCallback<Void> callback) {
        Log.d(TAG, "deleteAccount: ");
        // A null account is logged and the method returns without sending anything or invoking
        // callback, so a caller waiting on the callback gets no result.
        if (account == null) {
            Log.w(TAG, "deleteAccount: invalid account!");
            return;
        }

        Request req = new Request("DELETE_ACCOUNT");
        req.setRequestId(UUID.randomUUID().toString());
        // The account is sent by its object id, the value listAccounts built it from.
        req.put("account_id", account.getObjectId());

        SdkClient sdk = ServiceLocator.getSdkClient();
        sdk.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        // Success carries no payload, so onSuccess gets null for the Void result.
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }

        });
    }

    @Override
    public void logoutAccount(final AccountEntity account, final boolean keepDeviceToken, final ResultCallback<Void> callback) {
        Log.d(TAG, "logoutAccount: ");

        Request req = new Request("LOGOUT_ACCOUNT");
        req.setRequestId(UUID.randomUUID().toString());
        // account is dereferenced without a null check, unlike in deleteAccount, so callers must
        // pass a non-null account.
        req.put("account_id", account.getObjectId());
        // keep_device_token is always sent, whether true or false.
        req.put("keep_device_token", keepDeviceToken);

        SdkClient sdk = ServiceLocator.getSdkClient();
        sdk.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }

        });

    }

    @Override
    public void updateAosmStatus(final String accountId, final UserBinder board, final int rsvpStatus, final ResultCallback<Void> callback) {
        Request req = new Request("UPDATE_RSVP_STATUS_BY_ACCOUNT");
        req.setRequestId(UUID.randomUUID().toString());
        // is_aosm is always TRUE in both RSVP update methods; account_id is left out when
        // accountId is null or empty.
        req.put("is_aosm", Boolean.TRUE);
        if (!TextUtils.isEmpty(accountId)) {
            req.put("account_id", accountId);
        }
        // board must be non-null; rsvpStatus is passed through unchanged as an int.
        req.put("board_id", board.getBoardId());
        req.put("rsvp_status", rsvpStatus);

        Log.d(TAG, "updateAOSMStatus, req=" + req);

        SdkClient sdk = ServiceLocator.getSdkClient();
        sdk.sendRequest(req, new SdkClient.ErrorCallback() {

            @Override
            public void onError(ApiResponse response, String requestId) {
                Log.d(TAG, "updateAOSMStatus, resp=" + response);
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }

        });
    }

    @Override
    public void updateAosmStatusForMeeting(final String accountId, final MeetingEntity meeting, final int rsvpStatus, final ResultCallback<Void> callback) {
        // Same request as updateAosmStatus, except board_id comes from the meeting's id; both
        // methods log under the same updateAOSMStatus text.
        Request req = new Request("UPDATE_RSVP_STATUS_BY_ACCOUNT");
        req.setRequestId(UUID.randomUUID().toString());
        req.put("is_aosm", Boolean.TRUE);
        if (!TextUtils.isEmpty(accountId)) {
            req.put("account_id", accountId);
        }
        req.put("board_id", meeting.getId());
        req.put("rsvp_status", rsvpStatus);

        Log.d(TAG, "updateAOSMStatus, req=" + req);

        SdkClient sdk = ServiceLocator.getSdkClient();
        sdk.sendRequest(req, new SdkClient.ErrorCallback() {

            @Override
            public void onError(ApiResponse response, String requestId) {
                Log.d(TAG, "updateAOSMStatus, resp=" + response);
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }

        });
    }

    @Override
    public void addAccountWithVerificationCode(
            final String domain, final String email,
            final String phone, final String verificationCode,
            final ResultCallback<AccountEntity> callback) {
        Request req = new Request("ADD_ACCOUNT");
        req.setRequestId(UUID.randomUUID().toString());
        // The "type" key selects the ADD_ACCOUNT variant; the Apple, Google and invitation methods
        // below each send their own type value.
        req.put("type", "verification_code");

        if (!TextUtils.isEmpty(domain)) {
            req.put("domain", domain);
        }

        if (!TextUtils.isEmpty(email)) {
            req.put("email", email);
        }

        if (!TextUtils.isEmpty(phone)) {
            req.put("phone_number", phone);
        }

        if (!TextUtils.isEmpty(verificationCode)) {
            req.put("verification_code", verificationCode);
        }

        // Derived from email alone: a null or empty email gives "sms" and any other email gives
        // "email", even when a phone is also given; for example, email "" with a phone set sends
        // "sms".
        req.put("verification_code_type", TextUtils.isEmpty(email)? "sms" : "email");

        Log.d(TAG, "addAccountWithVerificationCode(), req={}", req);
        SdkClient sdk = ServiceLocator.getSdkClient();
        // The lambda acts as the SdkClient.ErrorCallback and forwards to a static handler that
        // touches no instance state.
        sdk.sendRequest(req, (response, requestId) -> handleVerificationCodeResponse(callback, response, requestId));
    }

    /**
     * On success the "account_id" from the response data becomes a new AccountEntity; otherwise
     * the error code and message go to onError2. A null callback drops either outcome, and
     * requestId is not used.
     */
    private static void handleVerificationCodeResponse(ResultCallback<AccountEntity> callback,
                                                       ApiResponse response, String requestId) {
        Log.d(TAG, "addAccountWithVerificationCode(), response={}", response);
        if (response.isSuccess()) {
            ResponseData data = response.getData();
            String accountId = data.getString("account_id");
            if (callback != null) {
                callback.onSuccess(new AccountEntity(accountId));
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    @Override
    public void addAccountWithAppleJwt(String domain, String appleJwt, ResultCallback<AccountEntity> callback) {
        Request req = new Request("ADD_ACCOUNT");
        req.setRequestId(UUID.randomUUID().toString());
        req.put("type", "apple_jwt");

        if (!TextUtils.isEmpty(domain)) {
            req.put("domain", domain);
        }

        // An empty token only leaves the apple_jwt key out; the request is still sent.
        if (!TextUtils.isEmpty(appleJwt)) {
            req.put("apple_jwt", appleJwt);
        }

        Log.d(TAG, "addAccountWithAppleJWT(), req={}", req);
        SdkClient sdk = ServiceLocator.getSdkClient();
        sdk.sendRequest(req, (response, requestId) -> handleAppleJwtResponse(callback, response, requestId));
    }

    /**
     * Same handling as handleVerificationCodeResponse, logged under the Apple label.
     */
    private static void handleAppleJwtResponse(ResultCallback<AccountEntity> callback,
                                               ApiResponse response, String requestId) {
        Log.d(TAG, "addAccountWithAppleJWT(), response={}", response);
        if (response.isSuccess()) {
            ResponseData data = response.getData();
            String accountId = data.getString("account_id");
            if (callback != null) {
                callback.onSuccess(new AccountEntity(accountId));
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    @Override
    public void addAccountWithGoogleJwt(String domain, String googleJwt, ResultCallback<AccountEntity> callback) {
        Request req = new Request("ADD_ACCOUNT");
        req.setRequestId(UUID.randomUUID().toString());
        req.put("type", "google_jwt");

        if (!TextUtils.isEmpty(domain)) {
            req.put("domain", domain);
        }

        if (!TextUtils.isEmpty(googleJwt)) {
            req.put("google_jwt", googleJwt);
        }

        Log.d(TAG, "addAccountWithGoogleJWT(), req={}", req);
        SdkClient sdk = ServiceLocator.getSdkClient();
        sdk.sendRequest(req, (response, requestId) -> handleGoogleJwtResponse(callback, response, requestId));
    }

    @Override
    public void addAccountWithOrgInvitationToken(String domain, String orgInvitationToken, ResultCallback<AccountEntity> callback) {
        Request req = new Request("ADD_ACCOUNT");
        req.setRequestId(UUID.randomUUID().toString());
        req.put("type", "org_invitation_token");

        if (!TextUtils.isEmpty(domain)) {
            req.put("domain", domain);
        }

        if (!TextUtils.isEmpty(orgInvitationToken)) {
            req.put("org_invitation_token", orgInvitationToken);
        }

        Log.d(TAG, "addAccountWithOrgInvitationToken(), req={}", req);
        SdkClient sdk = ServiceLocator.getSdkClient();
        sdk.sendRequest(req, (response, requestId) -> handleOrgInvitationTokenResponse(callback, response, requestId));
    }

    /**
     * Same handling as handleVerificationCodeResponse, logged under the Google label.
     */
    private static void handleGoogleJwtResponse(ResultCallback<AccountEntity> callback,
                                               ApiResponse response, String requestId) {
        Log.d(TAG, "addAccountWithGoogleJWT(), response={}", response);
        if (response.isSuccess()) {
            ResponseData data = response.getData();
            String accountId = data.getString("account_id");
            if (callback != null) {
                callback.onSuccess(new AccountEntity(accountId));
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Unlike the other add-account handlers, this one checks for data: a successful response
     * without data reports onError2 with code 0 and "No account id" instead of calling onSuccess.
     */
    private static void handleOrgInvitationTokenResponse(ResultCallback<AccountEntity> callback,
                                                         ApiResponse response, String requestId) {
        Log.d(TAG, "addAccountWithOrgInvitationToken(), response={}", response);
        if (response.isSuccess()) {
            ResponseData data = response.getData();
            if (data != null) {
                String accountId = data.getString("account_id");
                if (callback != null) {
                    callback.onSuccess(new AccountEntity(accountId));
                }
            } else {
                if (callback != null) {
                    callback.onError2(0, "No account id");
                }
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }
}
