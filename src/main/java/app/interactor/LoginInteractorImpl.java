/*
 * Implements the LoginInteractor calls for login, registration, code verification, password reset,
 * lookups and account deletion. Each call builds one named protocol Request and tags it with a
 * random UUID request id. Most arguments are added only when they are non-empty, and the request
 * is sent through the SdkClient that ServiceLocator supplies at construction. The server's answer
 * comes back asynchronously to a lambda, an anonymous handler or a shared handle method, which
 * reports to the caller's ResultCallback through onSuccess or onError2 and, in most paths, does
 * nothing for a null callback. Successful logins can instead be routed through an optional
 * post-login handler given to the constructor. Registrations yield an access token, verifications
 * a GroupMember, and lookups a list of domain strings.
 */
package app.interactor;

import android.text.TextUtils;
import android.util.ArrayMap;

import com.belrazo.util.Log;

import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.GroupMember;
import app.model2.SsoOption;
import app.network.SdkClient;
import app.workflow.ServiceLocator;
import protocol.ApiResponse;
import protocol.Request;
import protocol.ResponseData;
import app.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps no per-request state. Every method builds its own Request. The only fields are the SDK
 * client, which all calls share, and the optional post-login handler, which the login response
 * paths read. Calls can therefore overlap, and each response is matched to its own callback
 * through the lambda or anonymous handler that captured it.
 */
public class LoginInteractorImpl implements LoginInteractor {
    /**
     * Log tag used as the first argument of every Log call in this class, so the request and
     * response lines of all these calls can be filtered together.
     */
    private static final String TAG = "LoginInteractorImpl";
    /**
     * Optional hook for successful logins. When it is non-null, the login response handlers pass
     * it the caller's callback instead of calling onSuccess themselves, so the hook decides when,
     * and whether, the caller learns of the success. Only the one-argument constructor sets it;
     * otherwise it stays null.
     */
    private ResultCallback<ResultCallback<Void>> postLoginHandler = null;
    /**
     * Client that carries every request. Both constructors take it from ServiceLocator. Several
     * methods check it for null and throw IllegalStateException before they build any request.
     */
    private final SdkClient apiClient;

    /**
     * Sends DELETE_MY_ACCOUNT with exactly one identifier, the email or else the phone number,
     * plus the verification code. It reports either a bare success or the server's error code and
     * message.
     */
    @Override
    public void deleteMyAccount(String email, String phoneNumber, String verificationCode,
                                 ResultCallback<Void> callback) {
        Log.d(TAG, "deleteMyAccount()");
        Request request = new Request("DELETE_MY_ACCOUNT");
        // A fresh random UUID becomes the request id, so two calls with identical arguments are
        // still separate requests. The other senders in this class do the same.
        request.setRequestId(UUID.randomUUID().toString());

        // The email takes precedence over the phone number
        if (!TextUtils.isEmpty(email)) {
            request.put("email", email);
        } else if (!TextUtils.isEmpty(phoneNumber)) {
            request.put("phone_number", phoneNumber);
        }
        // Put unconditionally, so a null or empty code is still part of the request rather than
        // left out.
        request.put("verification_code", verificationCode);
        // The lambda runs when the server answers. Only status SUCCESS counts as success, and any
        // other status goes to onError2 with the server's code and message.
        apiClient.sendRequest(request, (response, reqId) -> {
            Log.d(TAG, "deleteMyAccount(), response={}", response.toString());

            if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            } else {
                // With a null callback the result is dropped, and the warning log in this branch
                // is skipped as well.
                if (callback != null) {
                    Log.w(TAG, "deleteMyAccount(), errorCode={}, description={}",
                            response.getErrorCode(), response.getErrorMessage());
                    callback.onError2(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * Asks the server to resend a local verification code by email, for the purpose that codeType
     * selects. It adds only the non-empty identifiers: user id, email, QR token and domain.
     */
    @Override
    public void sendLocalEmailCode(String subdomain, String userId, String email,
                                   String token, int codeType, ResultCallback<Void> callback) {
        // Fails fast, before any request is built, when the constructor got no SDK client from
        // ServiceLocator.
        if (apiClient == null) {
            throw new IllegalStateException("The SDK must not be null");
        }
        Request request = new Request("RESEND_LOCAL_VERIFICATION_CODE_EMAIL");
        request.setRequestId(UUID.randomUUID().toString());

        String verificationCodeType = null;
        // Maps codeType to the action string: 1 gives "register", 2 gives "reset_password" and 3
        // gives "login". Any other value, such as 0 or 4, leaves it null. For example, codeType 2
        // sends action "reset_password".
        if (codeType == 1) {
            verificationCodeType = "register";
        } else if (codeType == 2) {
            verificationCodeType = "reset_password";
        } else if (codeType == 3) {
            verificationCodeType = "login";
        } else {
            verificationCodeType = null;
        }

        // TextUtils.isEmpty is true for null as well as for "", so an unmapped codeType leaves the
        // action key out entirely instead of sending an empty action.
        if (!TextUtils.isEmpty(verificationCodeType)) {
            request.put("action", verificationCodeType);
        }

        if (!TextUtils.isEmpty(userId)) {
            request.put("user_id", userId);
        }

        if (!TextUtils.isEmpty(email)) {
            request.put("email", email);
        }

        if (!TextUtils.isEmpty(token)) {
            // The caller's token is sent under the qr_token key, and only when it is non-empty.
            request.put("qr_token", token);
        }

        // The domain key is added only for a non-empty subdomain. Most requests in this class
        // follow the same optional-domain rule.
        if (!TextUtils.isEmpty(subdomain)) {
            request.put("domain", subdomain);
        }

        Log.d(TAG, "sendLocalEmailCode: req={}", request);

        apiClient.sendRequest(request, (response, reqId) -> {
            Log.d(TAG, "sendLocalEmailCode: response={}", response);

            // A successful resend carries no payload, so onSuccess receives null.
            if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            } else {
                if (callback != null) {
                    callback.onError2(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * SMS counterpart of sendLocalEmailCode. It uses the same codeType mapping and the same
     * optional keys, with phone_number in place of email, and sends
     * RESEND_LOCAL_VERIFICATION_CODE_SMS.
     */
    @Override
    public void sendLocalSmsCode(String subdomain, String userId, String phoneNumber,
                                 String token, int codeType, ResultCallback<Void> callback) {
        Request request = new Request("RESEND_LOCAL_VERIFICATION_CODE_SMS");
        request.setRequestId(UUID.randomUUID().toString());

        String verificationCodeType = null;
        // Same mapping as the email variant: 1, 2 and 3 become "register", "reset_password" and
        // "login", and any other value sends no action key.
        if (codeType == 1) {
            verificationCodeType = "register";
        } else if (codeType == 2) {
            verificationCodeType = "reset_password";
        } else if (codeType == 3) {
            verificationCodeType = "login";
        } else {
            verificationCodeType = null;
        }

        if (!TextUtils.isEmpty(verificationCodeType)) {
            request.put("action", verificationCodeType);
        }

        if (!TextUtils.isEmpty(userId)) {
            request.put("user_id", userId);
        }

        if (!TextUtils.isEmpty(phoneNumber)) {
            request.put("phone_number", phoneNumber);
        }

        if (!TextUtils.isEmpty(token)) {
            request.put("qr_token", token);
        }

        if (!TextUtils.isEmpty(subdomain)) {
            request.put("domain", subdomain);
        }

        Log.d(TAG, "sendLocalSmsCode: req={}", request);

        apiClient.sendRequest(request, (response, reqId) -> {
            Log.d(TAG, "sendLocalSmsCode: response={}", response);

            // Only status SUCCESS completes the callback, with null. Every other status forwards
            // the error code and message, and a null callback drops either result.
            if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            } else {
                if (callback != null) {
                    callback.onError2(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * Logs in a local user with a password and the email, the phone number, or both. It can also
     * carry a client id, a device id, the remember-device flag, and a verification code with its
     * type.
     */
    @Override
    public void loginWithLocal2(String email, String phoneNumber, String password, String clientId,
                                String deviceId, boolean rememberDevice, String verificationCode,
                                String verificationCodeType, ResultCallback<Void> callback) {
        Request request = new Request("LOGIN");
        request.setRequestId(UUID.randomUUID().toString());
        // The type field selects the login method for the shared LOGIN command. The other login
        // methods in this class send the same command with a different type value.
        request.put("type", "local_user");

        if (!TextUtils.isEmpty(email)) {
            request.put("email", email);
        }

        // Unlike deleteMyAccount, the email and the phone number do not exclude each other here:
        // when both are non-empty, both are sent.
        if (!TextUtils.isEmpty(phoneNumber)) {
            request.put("phone_number", phoneNumber);
        }
        // The password is always put, even when it is null or empty, while the fields around it
        // are optional.
        request.put("password", password);
        if (!TextUtils.isEmpty(clientId)) {
            request.put("client_id", clientId);
        }

        if (!TextUtils.isEmpty(deviceId)) {
            request.put("device_id", deviceId);
        }

        // Only a true flag is sent. A false flag is expressed by leaving the key out.
        if (rememberDevice) {
            request.put("remember_device", rememberDevice);
        }

        // The code type travels only together with a non-empty code, whatever verificationCodeType
        // holds. With no code neither key is sent, so a type on its own is ignored.
        if (!TextUtils.isEmpty(verificationCode)) {
            request.put("verification_code", verificationCode);
            request.put("verification_code_type", verificationCodeType);
        }

        Log.d(TAG, "loginWithLocal, req={}", request);

        // The anonymous handler receives every answer, successful or not, and tells them apart by
        // the status check inside it.
        apiClient.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String reqId) {
                Log.d(TAG, "loginWithLocal(), response={}", response);

                // On success, the post-login hook takes over the caller's callback when it is
                // installed. Otherwise the callback gets onSuccess(null) directly.
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (postLoginHandler != null) {
                        postLoginHandler.onSuccess(callback);
                    } else {
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }
                } else {
                    if (callback != null) {
                        int errCode = response.getErrorCode();
                        // Error 2087 reports its details in the error data
                        if (errCode == 2087) {
                            ResponseData data = response.getData();
                            // When the response has no data, the caller receives an empty string
                            // as the detail text rather than null. Every other error code passes
                            // getErrorMessage instead.
                            String dataStr = data != null ? data.toString() : "";
                            callback.onError2(errCode, dataStr);
                        } else {
                            callback.onError2(errCode, response.getErrorMessage());
                        }
                    }
                }
            }
        });
    }

    /**
     * Shared sender behind resetPasswordWithCode and resetPasswordWithToken. It copies the
     * caller's identifying fields into a RESET_PASSWORD request, adds the new password and the
     * optional domain, and reports either a plain success or the server error.
     */
    private void resetPassword(String subdomain,
                                Map<String, String> fields,
                                String password,
                                ResultCallback<Void> callback) {
        Request request = new Request("RESET_PASSWORD");
        request.setRequestId(UUID.randomUUID().toString());

        // The fields go in first, followed by the password and the domain. The fields map must be
        // non-null, because its keySet is read directly.
        for (String key : fields.keySet()) {
            request.put(key, fields.get(key));
        }
        request.put("password", password);

        if (!TextUtils.isEmpty(subdomain)) {
            request.put("domain", subdomain);
        }

        Log.d(TAG, "resetPassword, req={}", request);

        apiClient.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String reqId) {
                Log.d(TAG, "resetPassword(), resp={}", response.toString());

                // With a null callback the response does nothing beyond the log line above.
                if (callback == null) {
                    return;
                }

                if (response.isSuccess()) {
                    callback.onSuccess(null);
                } else {
                    callback.onError2(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * Shared sender behind registerClientUser and registerInternalUserWithCode2. It starts a
     * REGISTER_LOCAL_USER_WITH_QR_TOKEN request from the caller's preset fields, then adds the
     * identifier, password, names, optional code and domain. It hands the answer to
     * handleRegisterCodeResponse, which yields the access token.
     */
    private void registerLocalUser(String subdomain, ArrayMap<String, Object> fields,
                                   String emailOrPhone, boolean isPhoneNumber,
                                   String password,
                                   String name,
                                   String firstName,
                                   String lastName,
                                   String verificationCode, ResultCallback<String> callback) {
        Request request = new Request("REGISTER_LOCAL_USER_WITH_QR_TOKEN");
        request.setRequestId(UUID.randomUUID().toString());

        // Set the specific params.
        for (String key : fields.keySet()) {
            request.put(key, fields.get(key));
        }

        // isPhoneNumber decides the key for emailOrPhone. A phone number passed with isPhoneNumber
        // true goes out as phone_number, and the email key is then absent, and the reverse holds
        // for false.
        if (isPhoneNumber) {
            request.put("phone_number", emailOrPhone);
        } else {
            request.put("email", emailOrPhone);
        }

        // The password is sent under the passcode key, as in the other registration requests in
        // this class.
        request.put("passcode", password);

        if (!TextUtils.isEmpty(name)) {
            request.put("full_name", name);
        }

        // The first and last name are put even when they are null or empty, while full_name is
        // added only when non-empty.
        request.put("first_name", firstName);
        request.put("last_name", lastName);

        if (!TextUtils.isEmpty(verificationCode)) {
            request.put("verification_code", verificationCode);
        }

        if (!TextUtils.isEmpty(subdomain)) {
            request.put("domain", subdomain);
        }

        Log.d(TAG, "registerWithCodeInternal(), req={}", request);

        // The response handler is static and never consults the post-login hook, so registration
        // results go straight to the caller's callback.
        apiClient.sendRequest(request, (response, reqId) ->
                handleRegisterCodeResponse(callback, response, reqId));
    }

    /**
     * Registers a user from a Google ID token, optionally with names, title and password. The key
     * for the invitation token depends on the flow and the user type, and a successful response
     * hands its access token to the callback.
     */
    @Override
    public void registerWithGoogleJwt(String subdomain, boolean isInternalUser,
                                      String name, String givenName,
                                      String familyName, String title,
                                      String password, String googleJwt,
                                      boolean isInvitationFlow,
                                      String invitationToken,
                                      ResultCallback<String> callback) {
        Request request = new Request("REGISTER_USER_WITH_GOOGLE_JWT");
        request.setRequestId(UUID.randomUUID().toString());

        if (!TextUtils.isEmpty(subdomain)) {
            request.put("domain", subdomain);
        }

        // IS_INTERNAL_USER = true or false
        request.put("is_internal_user", isInternalUser);

        // 'no_relation_board' flag for the local users.
        if (!isInternalUser) {
            // Internal users get no no_relation_board key at all, rather than a false value.
            request.put("no_relation_board", Boolean.TRUE);
        }

        if (!TextUtils.isEmpty(name)) {
            request.put("full_name", name);
        }

        if (!TextUtils.isEmpty(givenName)) {
            request.put("first_name", givenName);
        }

        if (!TextUtils.isEmpty(familyName)) {
            request.put("last_name", familyName);
        }

        if (!TextUtils.isEmpty(title)) {
            request.put("title", title);
        }

        if (!TextUtils.isEmpty(password)) {
            request.put("passcode", password);
        }

        if (!TextUtils.isEmpty(googleJwt)) {
            request.put("google_jwt", googleJwt);
        }

        if (!TextUtils.isEmpty(invitationToken)) {
            // Distinguished the invitation type
            if (isInvitationFlow) {
                // In the invitation flow the token is always sent as invitation_token, whatever
                // isInternalUser says.
                request.put("invitation_token", invitationToken);
            } else {
                // Outside the invitation flow the key follows the user type: internal users send
                // invitation_token and other users send qr_token. For example, isInvitationFlow
                // false with isInternalUser false puts the token under qr_token.
                if (isInternalUser) {
                    request.put("invitation_token", invitationToken);
                } else {
                    request.put("qr_token", invitationToken);
                }
            }

        }

        Log.d(TAG, "registerWithGoogleJWT(), req={}", request);

        // handleGoogleRegisterResponse extracts the access_token from a successful response, or
        // passes the server error on.
        apiClient.sendRequest(request, (response, reqId) ->
                handleGoogleRegisterResponse(callback, response, reqId));
    }

    /**
     * Apple counterpart of registerWithGoogleJwt, using the same key rules. The token goes under
     * apple_jwt, and isLogin plays the role of the invitation-flow switch when the invitation key
     * is chosen.
     */
    @Override
    public void registerWithAppleJwt(String subdomain,
                                     boolean isInternalUser,
                                     String name, String firstName,
                                     String lastName,
                                     String title,
                                     String password,
                                     String appleJWT,
                                     boolean isLogin,
                                     String token,
                                     ResultCallback<String> callback) {

        Request request = new Request("REGISTER_USER_WITH_APPLE_JWT");
        request.setRequestId(UUID.randomUUID().toString());

        if (!TextUtils.isEmpty(subdomain)) {
            request.put("domain", subdomain);
        }

        // IS_INTERNAL_USER = true or false
        request.put("is_internal_user", isInternalUser);

        // 'no_relation_board' flag for the local users.
        if (!isInternalUser) {
            request.put("no_relation_board", Boolean.TRUE);
        }

        if (!TextUtils.isEmpty(name)) {
            request.put("full_name", name);
        }

        if (!TextUtils.isEmpty(firstName)) {
            request.put("first_name", firstName);
        }

        if (!TextUtils.isEmpty(lastName)) {
            request.put("last_name", lastName);
        }

        if (!TextUtils.isEmpty(title)) {
            request.put("title", title);
        }

        if (!TextUtils.isEmpty(password)) {
            request.put("passcode", password);
        }

        if (!TextUtils.isEmpty(appleJWT)) {
            request.put("apple_jwt", appleJWT);
        }

        if (!TextUtils.isEmpty(token)) {
            // Distinguished the invitation type
            if (isLogin) {
                // With isLogin true the token is always sent as invitation_token, whatever the
                // user type.
                request.put("invitation_token", token);
            } else {
                // Otherwise internal users send invitation_token and other users send qr_token.
                // For example, isLogin false with isInternalUser true sends invitation_token.
                if (isInternalUser) {
                    request.put("invitation_token", token);
                } else {
                    request.put("qr_token", token);
                }
            }

        }

        Log.d(TAG, "registerWithAppleJWT(), req={}", request);

        apiClient.sendRequest(request, (response, reqId) -> handleAppleRegisterResponse(callback, response, reqId));
    }

    /**
     * Resolves a workspace URL through LOOKUP_SHORT_URL. Unlike most requests here, the domain and
     * the URL are put even when empty, and the redirect URL from the answer reaches the callback.
     */
    public void lookupWorkspaceUrl(String domain, String workspaceUrl,
                                   ResultCallback<String> callback) {
        Request request = new Request("LOOKUP_SHORT_URL");
        request.setRequestId(UUID.randomUUID().toString());
        request.put("domain", domain);
        request.put("url", workspaceUrl);

        Log.d(TAG, "lookupWorkspaceUrl, req={}", request);

        // handleWorkspaceUrlResponse turns the answer into the redirect URL, or forwards the
        // server error.
        apiClient.sendRequest(request, (response, reqId) ->
                handleWorkspaceUrlResponse(callback, response, reqId));
    }

    /**
     * Sends a CONTACT_US message with the email, name and message always included and the domain
     * only when non-empty. The result is either a plain success or the server error.
     */
    @Override
    public void contactUs(String subdomain, String email, String name,
                           String message, ResultCallback<Void> callback) {
        // Logs the domain, name and message before the request is built. The email is not part of
        // this log line.
        Log.d(TAG, "contactUs(), domain={}, name={}, message={}", subdomain, name, message);

        Request request = new Request("CONTACT_US");
        request.setRequestId(UUID.randomUUID().toString());

        request.put("email", email);
        request.put("name", name);
        request.put("message", message);

        if (!TextUtils.isEmpty(subdomain)) {
            request.put("domain", subdomain);
        }

        apiClient.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String reqId) {
                Log.d(TAG, "contactUs(), response={}", response.toString());

                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        Log.w(TAG, "contactUs(), errorCode={}, description={}",
                                response.getErrorCode(), response.getErrorMessage());
                        // The warning is logged only when a callback exists, because it sits
                        // inside the null check.
                        callback.onError2(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Resets a password proven by a verification code that was sent to an email address or a phone
     * number, then delegates the sending to resetPassword.
     */
    @Override
    public void resetPasswordWithCode(String subdomain, String emailOrPhone, boolean isPhoneNumber,
                                      String verificationCode, String password,
                                      ResultCallback<Void> callback) {
        // A capacity of 2 fits exactly the two entries placed below: the identifier and the code.
        ArrayMap<String, String> fields = new ArrayMap<>(2);
        // isPhoneNumber decides whether emailOrPhone is keyed as phone_number or as email.
        if (isPhoneNumber) {
            fields.put("phone_number", emailOrPhone);
        } else {
            fields.put("email", emailOrPhone);
        }
        fields.put("verification_code", verificationCode);

        // Common invoking
        resetPassword(subdomain, fields, password, callback);
    }

    /**
     * Resets a password proven by a token alone. The map holds the single token entry, and
     * resetPassword adds the password and the domain.
     */
    @Override
    public void resetPasswordWithToken(String subdomain, String token,
                                       String password, ResultCallback<Void> callback) {
        final ArrayMap<String, String> fields = new ArrayMap<>(2);
        fields.put("token", token);

        // Common invoking
        resetPassword(subdomain, fields, password, callback);
    }

    /**
     * Turns the LOOKUP_SHORT_URL answer into the redirect URL string. A non-null callback is
     * required here, because this handler calls it without a null check.
     */
    private static void handleWorkspaceUrlResponse(ResultCallback<String> callback,
                                                   ApiResponse response,
                                                   String reqId) {
        Log.d(TAG, "lookupWorkspaceUrl, resp={}", response);

        if (!response.isSuccess()) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
            return;
        }

        final ResponseData data = response.getData();
        // With no data the result is an empty string rather than null. With data it is whatever
        // getString returns for redirect_url.
        final String workspaceUrl = data != null ?
                data.getString("redirect_url") : "";

        callback.onSuccess(workspaceUrl);
    }

    /**
     * Result handler for registerLocalUser. It returns early for a null callback; otherwise it
     * delivers the access_token string from the data, null when the data is missing, or the server
     * error.
     */
    private static void handleRegisterCodeResponse(ResultCallback<String> callback,
                                                   ApiResponse response,
                                                   String reqId) {
        Log.d(TAG, "registerWithCodeInternal(), response={}", response);

        if (callback == null) {
            return;
        }

        if (response.isSuccess()) {
            String oAuthToken = null;
            ResponseData data = response.getData();
            if (data != null) {
                oAuthToken = data.getString("access_token");
            }
            callback.onSuccess(oAuthToken);
        } else {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Extracts the token the same way as handleRegisterCodeResponse, but checks for a null
     * callback in each branch, so the extraction runs before that check.
     */
    private static void handleGoogleRegisterResponse(ResultCallback<String> callback,
                                                     ApiResponse response,
                                                     String reqId) {
        Log.d(TAG, "registerWithGoogleJWT(), response={}", response);

        if (response.isSuccess()) {
            String oAuthToken = null;
            ResponseData data = response.getData();
            if (data != null) {
                oAuthToken = data.getString("access_token");
            }

            if (callback != null) {
                callback.onSuccess(oAuthToken);
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Apple counterpart of handleGoogleRegisterResponse, identical apart from the log text: it
     * delivers the access_token on success, null when there is no data, or the server error.
     */
    private static void handleAppleRegisterResponse(ResultCallback<String> callback,
                                                    ApiResponse response,
                                                    String reqId) {
        Log.d(TAG, "registerWithAppleJWT(), response={}", response);

        if (response.isSuccess()) {
            String oAuthToken = null;
            ResponseData data = response.getData();
            if (data != null) {
                oAuthToken = data.getString("access_token");
            }

            if (callback != null) {
                callback.onSuccess(oAuthToken);
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Registers a non-internal local user who joins by QR token. It presets is_internal_user
     * false, no_relation_board true and the qr_token, then delegates to registerLocalUser.
     */
    @Override
    public void registerClientUser(String subdomain, String emailOrPhone, boolean isPhoneNumber,
                                   String password,
                                   String fullName, String firstName,
                                   String lastName,
                                   String qrToken, String verCode,
                                   ResultCallback<String> callback) {
        Log.d(TAG, "registerClientUserWithCode()");

        ArrayMap<String, Object> fields = new ArrayMap<>();
        fields.put("is_internal_user", false);
        fields.put("no_relation_board", true);
        // The QR token is put even when it is null or empty, unlike the optional keys that
        // registerLocalUser adds later.
        fields.put("qr_token", qrToken);

        // Common invoking
        registerLocalUser(subdomain, fields, emailOrPhone, isPhoneNumber, password,
                fullName, firstName, lastName, verCode, callback);
    }

    /**
     * Registers an internal local user who joins by invitation. It presets is_internal_user true,
     * no_relation_board false, an optional title and the invitation_token, then delegates to
     * registerLocalUser.
     */
    @Override
    public void registerInternalUserWithCode2(String subdomain, String emailOrPhone, boolean isPhoneNumber,
                                              String password,
                                              String fullName, String firstName,
                                              String lastName, String title,
                                              String inviterInfo, String verCode,
                                              ResultCallback<String> callback) {
        Log.d(TAG, "registerInternalUserWithCode()");

        ArrayMap<String, Object> fields = new ArrayMap<>();
        fields.put("is_internal_user", true);
        // Here internal users send no_relation_board explicitly as false, whereas the JWT and
        // verification-code registrations leave the key out for internal users.
        fields.put("no_relation_board", false);

        if (!TextUtils.isEmpty(title)) {
            fields.put("title", title);
        }

        // inviterInfo is sent as the invitation token unconditionally, even when empty.
        fields.put("invitation_token", inviterInfo);

        // Common invoking
        registerLocalUser(subdomain, fields, emailOrPhone, isPhoneNumber, password,
                fullName, firstName, lastName, verCode, callback);
    }

    /**
     * Passing a null domain makes retrieveSsoOptions leave out the domain key, so the options are
     * requested without a domain.
     */
    @Override
    public void retrieveDefaultSsoOptions(ResultCallback<SsoOption> callback) {
        retrieveSsoOptions(null, callback);
    }

    /**
     * Reads the identity providers for a domain and reduces them to one provider for the normal
     * role and one for the local role, each given by name and id. The result is wrapped in an
     * SsoOption stamped with the current time.
     */
    @Override
    public void retrieveSsoOptions(String domain, ResultCallback<SsoOption> callback) {
        Log.d(TAG, "retrieveSsoOptions: domain={}", domain);

        Request request = new Request("READ_SSO_OPTIONS");
        request.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(domain)) {
            request.put("domain", domain);
        }

        Log.d(TAG, "retrieveSsoOptions, req={}", request);

        apiClient.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String reqId) {
                Log.d(TAG, "retrieveSsoOptions, resp={}", response.toString());

                if (!response.isSuccess()) {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorMessage());
                    }
                    return;
                }

                // From here on the response is a success. Without a callback there is nobody to
                // give the parsed options to, so parsing is skipped.
                if (callback == null) {
                    return;
                }

                final ResponseData data = response.getData();
                // No data at all on success yields a default SsoOption rather than an error.
                if (data == null) {
                    callback.onSuccess(new SsoOption());
                    return;
                }

                final List<ResponseData> idpDetails =
                        data.getList("idps");
                // An empty or missing idps list yields an SsoOption with all four values null but
                // still time-stamped, unlike the no-data case above, which uses the default
                // constructor.
                if (CollectionUtils.isEmpty(idpDetails)) {
                    callback.onSuccess(new SsoOption(null, null,
                            null, null, System.currentTimeMillis()));
                    return;
                }

                // Each role keeps the first provider that lists it. Later providers that name the
                // same role are ignored.
                String normalRoleSsoId = null;
                String normalRoleSsoName = null;
                String localRoleSsoId = null;
                String localRoleSsoName = null;

                for (ResponseData idp : idpDetails) {
                    String idpName = idp.getString("idp_name");
                    String idpId = idp.getString("idp_id");
                    List<String> idpRoles =
                            idp.getStringList("idp_roles");

                    // An entry without a name, an id or roles is logged and skipped, and parsing
                    // of the whole response continues.
                    if (TextUtils.isEmpty(idpName) ||
                            TextUtils.isEmpty(idpId) ||
                            CollectionUtils.isEmpty(idpRoles)) {
                        Log.w(TAG, "retrieveSsoOptions, malformed response data ={}",
                                response.toString());
                        continue;
                    }

                    // A provider may list several roles and then fills more than one slot.
                    // Example: providers A with [ROLE_TYPE_LOCAL] and then B with
                    // [ROLE_TYPE_NORMAL, ROLE_TYPE_LOCAL] give local A, because it came first, and
                    // normal B.
                    for (int i = 0, count = idpRoles.size(); i < count; ++i) {
                        if ("ROLE_TYPE_NORMAL".equals(idpRoles.get(i))) {
                            if (TextUtils.isEmpty(normalRoleSsoId)) {
                                normalRoleSsoId = idpId;
                                normalRoleSsoName = idpName;
                            }
                        } else if ("ROLE_TYPE_LOCAL".equals(idpRoles.get(i))) {
                            if (TextUtils.isEmpty(localRoleSsoId)) {
                                localRoleSsoId = idpId;
                                localRoleSsoName = idpName;
                            }
                        } else {
                            Log.w(TAG, "retrieveSsoOptions, malformed response data ={}",
                                    response.toString());
                        }
                    }

                    // Scanning stops once both slots are filled, because later providers cannot
                    // replace a slot that is already set. In the example above the loop ends right
                    // after B.
                    if (!TextUtils.isEmpty(normalRoleSsoId)
                            && !TextUtils.isEmpty(localRoleSsoId)) {
                        break;
                    }
                }

                // A slot that was never filled stays null. For example, a response that has only
                // local-role providers yields a null normal name and id.
                callback.onSuccess(new SsoOption(normalRoleSsoName, normalRoleSsoId,
                        localRoleSsoName, localRoleSsoId, System.currentTimeMillis()));
            }
        });
    }


    /**
     * Looks up the organisation domains tied to an email or a phone number, optionally with a
     * verification code and an app id, and returns them as a list of strings.
     */
    @Override
    public void lookUpOrgsByEmailOrPhoneNumber(String subdomain, String email, String phoneNumber,
                                               String verificationCode, String appId,
                                               ResultCallback<List<String>> callback) {
        // Fails fast with IllegalStateException when construction found no SDK client.
        if (apiClient == null) {
            throw new IllegalStateException("The SDK must not be null");
        }
        Request request = new Request("LOOKUP_ORG_BY_EMAIL_SMS");
        request.setRequestId(UUID.randomUUID().toString());

        if (!TextUtils.isEmpty(email)) {
            request.put("email", email);
        }

        if (!TextUtils.isEmpty(phoneNumber)) {
            request.put("phone_number", phoneNumber);
        }

        if (!TextUtils.isEmpty(verificationCode)) {
            request.put("verification_code", verificationCode);
        }

        if (!TextUtils.isEmpty(appId)) {
            request.put("app_id", appId);
        }

        if (!TextUtils.isEmpty(subdomain)) {
            request.put("domain", subdomain);
        }

        Log.d(TAG, "lookUpOrgsByEmailOrPhoneNumber: req={}", request);

        apiClient.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String reqId) {
                Log.d(TAG, "lookUpOrgsByEmailOrPhoneNumber: response={}", response);

                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    // The domains are read as a string array from the data key of the response.
                    String[] domains = response.getStringArray("data");
                    List<String> domainList = new ArrayList<>();
                    if (domains != null) {
                        // Arrays.asList returns a fixed-size list backed by the array, so callers
                        // must not add or remove entries. When the array is absent they get an
                        // empty ArrayList instead.
                        domainList = Arrays.asList(domains);
                    }

                    if (callback != null) {
                        callback.onSuccess(domainList);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Resends a global verification code to the given email and/or phone number, sending both when
     * both are non-empty. It reports either a plain success or the server error.
     */
    @Override
    public void resendGlobalVerificationCode(String subdomain, String email, String phoneNumber,
                                             ResultCallback<Void> callback) {
        // Fails fast before building the request when no SDK client was obtained.
        if (apiClient == null) {
            throw new IllegalStateException("The SDK must not be null");
        }
        Request request = new Request("RESEND_GLOBAL_VERIFICATION_CODE_EMAIL_SMS");
        request.setRequestId(UUID.randomUUID().toString());

        if (!TextUtils.isEmpty(email)) {
            request.put("email", email);
        }

        if (!TextUtils.isEmpty(phoneNumber)) {
            request.put("phone_number", phoneNumber);
        }

        if (!TextUtils.isEmpty(subdomain)) {
            request.put("domain", subdomain);
        }

        Log.d(TAG, "fetchGlobalVerificationCode: req={}", request);

        apiClient.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String reqId) {
                Log.d(TAG, "fetchGlobalVerificationCode: response={}", response);

                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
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

    /**
     * Logs in with a one-time code instead of a password, through the shared LOGIN command with
     * type verification_code.
     */
    @Override
    public void loginWithVerificationCode(String email, String phoneNumber, String email_code,
                                           ResultCallback<Void> callback) {
        Request request = new Request("LOGIN");
        request.setRequestId(UUID.randomUUID().toString());
        request.put("type", "verification_code");

        if (!TextUtils.isEmpty(email)) {
            request.put("email", email);
        }

        if (!TextUtils.isEmpty(phoneNumber)) {
            request.put("phone_number", phoneNumber);
        }

        if (!TextUtils.isEmpty(email_code)) {
            request.put("verification_code", email_code);
        }

        // The code type depends only on the email argument. An empty email gives "sms", and any
        // non-empty email gives "email", even when a phone number is also present. For example,
        // email "" with a phone number sends "sms".
        String verificationCodeType = TextUtils.isEmpty(email) ?
                "sms" : "email";
        // The type is always put, even when no code was given.
        request.put("verification_code_type", verificationCodeType);
        Log.d(TAG, "loginWithVerificationCode(), req={}", request);

        // handleVerificationCodeLoginResponse handles the answer and applies the post-login hook
        // on success.
        apiClient.sendRequest(request,
                (response, reqId) -> handleVerificationCodeLoginResponse(callback, response, reqId));
    }

    /**
     * Decodes an email verification token into the group member it names, or into null when the
     * answer lacks the ids.
     */
    @Override
    public void decodeEmailToken(String subdomain, String token, ResultCallback<GroupMember> callback) {
        Request request = new Request("DECODE_TOKEN");
        request.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(subdomain)) {
            request.put("domain", subdomain);
        }
        request.put("token", token);
        // token_type marks the token as an email verification token. The token itself is put even
        // when empty.
        request.put("token_type", "email_verification_token");

        Log.d(TAG, "decodeEmailToken(), req={}", request);

        apiClient.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String reqId) {
                Log.d(TAG, "decodeEmailToken(), response={}", response.toString());

                if (callback == null) {
                    return;
                }

                if (response.isSuccess()) {
                    final ResponseData data = response.getData();
                    // A success without usable data still calls onSuccess, with a null member. A
                    // member is built only when both group_id and group_user_id are non-empty.
                    GroupMember collaborator = null;
                    if (data != null) {
                        String groupId =
                                data.getString("group_id");
                        String groupUserId =
                                data.getString("group_user_id");

                        if (!TextUtils.isEmpty(groupId)
                                && !TextUtils.isEmpty(groupUserId)) {
                            collaborator =  new GroupMember(groupId, groupUserId);
                        }
                    }
                    callback.onSuccess(collaborator);
                } else {
                    callback.onError2(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * Registers a user through the REGISTER command with an invitation token and optional identity
     * fields. handleRegisterTokenResponse passes the access token from the answer to the callback.
     */
    @Override
    public void registerWithToken(String subdomain, String email, String phoneNumber, String password,
                                   String token, String fullName, String given_name, String family_name,
                                   String title, String timeZone,
                                   ResultCallback<String> callback) {

        // Fails fast before building the request when no SDK client was obtained.
        if (apiClient == null) {
            throw new IllegalStateException("The SDK must not be null");
        }

        Request request = new Request("REGISTER");
        request.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(subdomain)) {
            request.put("domain", subdomain);
        }
        if (!TextUtils.isEmpty(email)) {
            request.put("email", email);
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            request.put("phone_number", phoneNumber);
        }
        if (!TextUtils.isEmpty(title)) {
            request.put("title", title);
        }

        if (!TextUtils.isEmpty(token)) {
            request.put("invitation_token", token);
        }

        if (!TextUtils.isEmpty(fullName)) {
            request.put("full_name", fullName);
        }
        if (!TextUtils.isEmpty(given_name)) {
            request.put("first_name", given_name);
        }
        if (!TextUtils.isEmpty(family_name)) {
            request.put("last_name", family_name);
        }

        // The password and the time zone are always put, even when null or empty, while every
        // other field is optional.
        request.put("passcode", password);
        request.put("timezone", timeZone);

        Log.d(TAG, "registerWithToken(), req={}", request);

        apiClient.sendRequest(request, (response, reqId) ->
                handleRegisterTokenResponse(callback, response, reqId));
    }

    /**
     * Logs in with an organisation invitation token. With an empty token, only the type is sent.
     */
    @Override
    public void loginWithOrgInvitationToken(String orgInvitationToken,
                                             ResultCallback<Void> callback) {

        Request request = new Request("LOGIN");
        request.setRequestId(UUID.randomUUID().toString());

        request.put("type", "org_invitation_token");

        if (!TextUtils.isEmpty(orgInvitationToken)) {
            request.put("org_invitation_token", orgInvitationToken);
        }

        Log.d(TAG, "loginWithOrgInvitationToken(), req={}", request);

        // handleOrgInvitationLoginResponse routes a success through the post-login hook and
        // applies the error-code 2087 data rule.
        apiClient.sendRequest(request, (response, reqId) ->
                handleOrgInvitationLoginResponse(callback, response, reqId));

    }

    /**
     * Logs in with a Google ID token through LOGIN with type google_jwt. An empty token leaves
     * only the type in the request.
     */
    @Override
    public void loginWithGoogleJwt(String idToken, ResultCallback<Void> callback) {
        Request request = new Request("LOGIN");
        request.setRequestId(UUID.randomUUID().toString());

        request.put("type", "google_jwt");

        // Add the token.
        if (!TextUtils.isEmpty(idToken)) {
            request.put("google_jwt", idToken);
        }

        Log.d(TAG, "loginWithGoogleJWT(), req={}", request);

        apiClient.sendRequest(request, (response, reqId) ->
                handleGoogleLoginResponse(callback, response, reqId));

    }

    /**
     * Logs in with an existing access token. The token is put without any emptiness check.
     */
    @Override
    public void loginWithAccessToken2(String token, ResultCallback<Void> callback) {
        if (apiClient == null) {
            // Fails fast before building the request when no SDK client was obtained.
            throw new IllegalStateException("The SDK must not be null");
        }

        Request request = new Request("LOGIN");
        request.setRequestId(UUID.randomUUID().toString());

        request.put("type", "token");
        request.put("token", token);

        apiClient.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String reqId) {
                Log.d(TAG, "loginWithAccessToken(), response={}", response);

                // Success is routed like the other logins, with the post-login hook taking the
                // caller's callback when it is installed. Unlike the other login handlers, every
                // failure here forwards the plain error message, with no special case for code
                // 2087.
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (postLoginHandler != null) {
                        postLoginHandler.onSuccess(callback);
                    } else {
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Fetches the password rule for a domain and passes on the rule object from the response data.
     */
    @Override
    public void getPasswordRule(String sub_domain, ResultCallback<ResponseData> callback) {
        Request request = new Request("GET_PASSWORD_RULE");
        request.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(sub_domain)) {
            request.put("domain", sub_domain);
        }

        apiClient.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String reqId) {
                Log.d(TAG, "getPasswordRule(), response={}", response);

                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    ResponseData data = response.getData();
                    // A success without data gives onSuccess(null). With data, the callback gets
                    // whatever getObject returns for the rule key.
                    if (data == null) {
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                        return;
                    }

                    ResponseData rule = data.getObject("rule");

                    if (callback != null) {
                        callback.onSuccess(rule);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Verifies a Google ID token for a local user. handleGoogleVerifyResponse yields the group
     * member the server links to it.
     */
    @Override
    public void verifyGoogleJwt(String subdomain, String idToken, ResultCallback<GroupMember> callback) {
        Request request = new Request("VERIFY_LOCAL_GOOGLE_JWT");
        request.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(subdomain)) {
            request.put("domain", subdomain);
        }
        if (!TextUtils.isEmpty(idToken)) {
            request.put("google_jwt", idToken);
        }

        Log.d(TAG, "verifyGoogleJWT(), req={}", request);

        apiClient.sendRequest(request, (response, reqId) ->
                handleGoogleVerifyResponse(callback, response, reqId));
    }

    /**
     * Apple counterpart of verifyGoogleJwt. It sends the token as apple_jwt, and
     * handleAppleVerifyResponse handles the answer.
     */
    @Override
    public void verifyAppleJwt(String sub_domain, String appleJwt,
                               ResultCallback<GroupMember> callback) {
        Request request = new Request("VERIFY_LOCAL_APPLE_JWT");
        request.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(sub_domain)) {
            request.put("domain", sub_domain);
        }
        if (!TextUtils.isEmpty(appleJwt)) {
            request.put("apple_jwt", appleJwt);
        }

        Log.d(TAG, "verifyAppleWT(), req={}", request);

        apiClient.sendRequest(request, (response, reqId) ->
                handleAppleVerifyResponse(callback, response, reqId));
    }

    /**
     * Checks an emailed verification code and yields the matching group member, or null when a
     * success lacks complete member data.
     */
    @Override
    public void verifyLocalEmailCode(String sub_domain, String userId, String email, String emailCode,
                                     ResultCallback<GroupMember> callback) {
        // Fails fast before building the request when no SDK client was obtained.
        if (apiClient == null) {
            throw new IllegalStateException("The SDK must not be null");
        }

        Request request = new Request("VERIFY_LOCAL_EMAIL_CODE");
        request.setRequestId(UUID.randomUUID().toString());

        if (!TextUtils.isEmpty(userId)) {
            request.put("user_id", userId);
        }

        if (!TextUtils.isEmpty(email)) {
            request.put("email", email);
        }

        if (!TextUtils.isEmpty(emailCode)) {
            request.put("verification_code", emailCode);
        }

        if (!TextUtils.isEmpty(sub_domain)) {
            request.put("domain", sub_domain);
        }

        Log.d(TAG, "verifyLocalEmailCode: req={}", request);

        apiClient.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String reqId) {
                Log.d(TAG, "verifyLocalEmailCode: response={}", response);

                if (callback == null) {
                    return;
                }

                // A null callback has already returned above, so the error path can call the
                // callback directly.
                if (!response.isSuccess()) {
                    callback.onError2(response.getErrorCode(), response.getErrorMessage());
                    return;
                }

                final ResponseData data = response.getData();
                GroupMember collaborator = null;
                if (data != null) {
                    String groupId =
                            data.getString("group_id");
                    String groupUserId =
                            data.getString("group_user_id");

                    // Both ids must be non-empty. Having only one of them counts as having no data
                    // and gives a null member.
                    if (!TextUtils.isEmpty(groupId)
                            && !TextUtils.isEmpty(groupUserId)) {
                        collaborator =  new GroupMember(groupId, groupUserId);
                    }
                }
                callback.onSuccess(collaborator);
            }
        });
    }

    /**
     * Finds organisation domains for a Google ID token through LOOKUP_ORG_DOMAIN with type
     * google_jwt, optionally scoped by domain and app id.
     */
    @Override
    public void lookUpOrgDomainWithGoogleJwt(String subdomain, String idToken,
                                             String appId, ResultCallback<List<String>> callback) {

        Request request = new Request("LOOKUP_ORG_DOMAIN");
        request.setRequestId(UUID.randomUUID().toString());

        request.put("type", "google_jwt");

        if (!TextUtils.isEmpty(subdomain)) {
            request.put("domain", subdomain);
        }

        if (!TextUtils.isEmpty(appId)) {
            request.put("app_id", appId);
        }

        if (!TextUtils.isEmpty(idToken)) {
            request.put("google_jwt", idToken);
        }

        Log.d(TAG, "lookupOrgDomainWithGoogleJWT: req={}", request);

        apiClient.sendRequest(request, (response, reqId) ->
                handleGoogleOrgDomainsResponse(callback, response, reqId));
    }

    /**
     * Same lookup keyed by an Apple JWT, with type apple_jwt and the token under apple_jwt.
     */
    @Override
    public void lookUpOrgDomainWithAppleJwt(String subdomain, String appleJwt,
                                            String appId, ResultCallback<List<String>> callback) {
        Request request = new Request("LOOKUP_ORG_DOMAIN");
        request.setRequestId(UUID.randomUUID().toString());

        request.put("type", "apple_jwt");

        if (!TextUtils.isEmpty(subdomain)) {
            request.put("domain", subdomain);
        }

        if (!TextUtils.isEmpty(appId)) {
            request.put("app_id", appId);
        }

        if (!TextUtils.isEmpty(appleJwt)) {
            request.put("apple_jwt", appleJwt);
        }

        Log.d(TAG, "lookupOrgDomainWithAppleJWT: req={}", request);

        apiClient.sendRequest(request, (response, reqId) ->
                handleAppleOrgDomainsResponse(callback, response, reqId));
    }

    /**
     * Login result handler with the same shape as the Google, Apple and verification-code
     * handlers. A success goes through the post-login hook when it is installed, a failure reaches
     * onError2, and code 2087 carries the data string instead of the message.
     */
    private void handleOrgInvitationLoginResponse(ResultCallback<Void> callback,
                                                  ApiResponse response,
                                                  String reqId) {

        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            // When the hook is installed, it receives the caller's callback even if that callback
            // is null, and completing it is then up to the hook.
            if (postLoginHandler != null) {
                postLoginHandler.onSuccess(callback);
            } else {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        } else {
            if (callback != null) {
                int errCode = response.getErrorCode();
                if (errCode == 2087) {
                    ResponseData data = response.getData();
                    // As in loginWithLocal2, missing data yields "" as the detail text rather than
                    // null.
                    String dataStr = data != null ? data.toString() : "";
                    callback.onError2(errCode, dataStr);
                } else {
                    callback.onError2(errCode, response.getErrorMessage());
                }
            }
        }
    }

    /**
     * Result handler for loginWithGoogleJwt, routing exactly like
     * handleOrgInvitationLoginResponse.
     */
    private void handleGoogleLoginResponse(ResultCallback<Void> callback,
                                           ApiResponse response,
                                           String reqId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (postLoginHandler != null) {
                postLoginHandler.onSuccess(callback);
            } else {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        } else {
            if (callback != null) {
                int errCode = response.getErrorCode();
                if (errCode == 2087) {
                    ResponseData data = response.getData();
                    String dataStr = data != null ? data.toString() : "";
                    callback.onError2(errCode, dataStr);
                } else {
                    callback.onError2(errCode, response.getErrorMessage());
                }
            }
        }
    }

    /**
     * Result handler for loginWithAppleJwt, with the same hook routing and code 2087 rule.
     */
    private void handleAppleLoginResponse(ResultCallback<Void> callback, ApiResponse response, String reqId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (postLoginHandler != null) {
                postLoginHandler.onSuccess(callback);
            } else {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        } else {
            if (callback != null) {
                int errCode = response.getErrorCode();
                if (errCode == 2087) {
                    ResponseData data = response.getData();
                    String dataStr = data != null ? data.toString() : "";
                    callback.onError2(errCode, dataStr);
                } else {
                    callback.onError2(errCode, response.getErrorMessage());
                }
            }
        }
    }

    /**
     * Converts the data string array into the domain list the same way as
     * lookUpOrgsByEmailOrPhoneNumber: a fixed-size list when the array is present, an empty
     * ArrayList when it is absent.
     */
    private static void handleGoogleOrgDomainsResponse(ResultCallback<List<String>> callback,
                                                       ApiResponse response,
                                                       String reqId) {
        Log.d(TAG, "lookupOrgDomainWithGoogleJWT: response={}", response);

        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            String[] domains = response.getStringArray("data");
            List<String> domainList = new ArrayList<>();
            if (domains != null) {
                domainList = Arrays.asList(domains);
            }

            if (callback != null) {
                callback.onSuccess(domainList);
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Identical to handleGoogleOrgDomainsResponse apart from the log text.
     */
    private static void handleAppleOrgDomainsResponse(ResultCallback<List<String>> callback,
                                                      ApiResponse response,
                                                      String reqId) {
        Log.d(TAG, "lookupOrgDomainWithAppleJWT: response={}", response);

        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            String[] domains = response.getStringArray("data");
            List<String> domainList = new ArrayList<>();
            if (domains != null) {
                domainList = Arrays.asList(domains);
            }

            if (callback != null) {
                callback.onSuccess(domainList);
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Builds a GroupMember from group_id and group_user_id when both are non-empty; otherwise it
     * reports success with null. A null callback drops either result.
     */
    private static void handleAppleVerifyResponse(ResultCallback<GroupMember> callback,
                                                  ApiResponse response,
                                                  String reqId) {
        Log.d(TAG, "verifyAppleWT(), response={}", response);

        if (!response.isSuccess()) {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
            return;
        }

        final ResponseData data = response.getData();
        GroupMember collaborator = null;
        if (data != null) {
            String groupId =
                    data.getString("group_id");
            String groupUserId =
                    data.getString("group_user_id");

            if (!TextUtils.isEmpty(groupId)
                    && !TextUtils.isEmpty(groupUserId)) {
                collaborator =  new GroupMember(groupId, groupUserId);
            }
        }
        if (callback != null) {
            callback.onSuccess(collaborator);
        }
    }

    /**
     * Same member extraction as handleAppleVerifyResponse, for Google tokens.
     */
    private static void handleGoogleVerifyResponse(ResultCallback<GroupMember> callback,
                                                   ApiResponse response,
                                                   String reqId) {
        Log.d(TAG, "verifyGoogleJWT(), response={}", response);

        if (!response.isSuccess()) {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
            return;
        }

        final ResponseData data = response.getData();
        GroupMember collaborator = null;
        if (data != null) {
            String groupId =
                    data.getString("group_id");
            String groupUserId =
                    data.getString("group_user_id");

            if (!TextUtils.isEmpty(groupId)
                    && !TextUtils.isEmpty(groupUserId)) {
                collaborator =  new GroupMember(groupId, groupUserId);
            }
        }
        if (callback != null) {
            callback.onSuccess(collaborator);
        }
    }

    /**
     * Delivers the access_token from the REGISTER response data, or null when the data is absent,
     * after returning early for a null callback.
     */
    private static void handleRegisterTokenResponse(ResultCallback<String> callback,
                                             ApiResponse response,
                                             String reqId) {
        Log.d(TAG, "registerWithToken(), resp={}", response);

        if (callback == null) {
            return;
        }

        if (!response.isSuccess()) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
            return;
        }

        String oAuthToken = null;
        final ResponseData data = response.getData();
        if (data != null) {
            oAuthToken = data.getString("access_token");
        }
        callback.onSuccess(oAuthToken);
    }

    /**
     * Result handler for loginWithVerificationCode, with the same hook routing and code 2087
     * handling as the other login handlers.
     */
    private void handleVerificationCodeLoginResponse(ResultCallback<Void> callback,
                                                     ApiResponse response,
                                                     String reqId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (postLoginHandler != null) {
                postLoginHandler.onSuccess(callback);
            } else {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        } else {
            if (callback != null) {
                int errCode = response.getErrorCode();
                if (errCode == 2087) {
                    ResponseData data = response.getData();
                    String dataStr = data != null ? data.toString() : "";
                    callback.onError2(errCode, dataStr);
                } else {
                    callback.onError2(errCode, response.getErrorMessage());
                }
            }
        }
    }

    /**
     * Access-token handler for registerWithVerificationCode. It gives null when the data is absent
     * and drops the result for a null callback.
     */
    private static void handleVerificationCodeRegisterResponse(ResultCallback<String> callback,
                                                               ApiResponse response,
                                                               String reqId) {
        Log.d(TAG, "registerWithVerificationCode(), response={}", response);

        if (response.isSuccess()) {
            String oAuthToken = null;
            ResponseData data = response.getData();
            if (data != null) {
                oAuthToken = data.getString("access_token");
            }

            if (callback != null) {
                callback.onSuccess(oAuthToken);
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Registers a user proven by a verification code, with optional names, title, password and
     * code type. The key for the token depends on the flow and the user type.
     */
    @Override
    public void registerWithVerificationCode(String subdomain, boolean isInternalUser,
                                             String email, String phoneNumber,
                                             String fullName, String firstName,
                                             String lastName, String title,
                                             String password, String verificationCode,
                                             String verificationCodeType,
                                             boolean isInvitationFlow, String token,
                                             ResultCallback<String> callback) {
        Request request = new Request("REGISTER_USER_WITH_VERIFICATION_CODE");
        request.setRequestId(UUID.randomUUID().toString());

        if (!TextUtils.isEmpty(subdomain)) {
            request.put("domain", subdomain);
        }

        request.put("is_internal_user", isInternalUser);

        // 'no_relation_board' flag for the local users.
        if (!isInternalUser) {
            // Internal users omit the no_relation_board key instead of sending false.
            request.put("no_relation_board", Boolean.TRUE);
        }

        if (!TextUtils.isEmpty(email)) {
            request.put("email", email);
        }

        if (!TextUtils.isEmpty(phoneNumber)) {
            request.put("phone_number", phoneNumber);
        }

        if (!TextUtils.isEmpty(fullName)) {
            request.put("full_name", fullName);
        }

        if (!TextUtils.isEmpty(firstName)) {
            request.put("first_name", firstName);
        }

        if (!TextUtils.isEmpty(lastName)) {
            request.put("last_name", lastName);
        }

        if (!TextUtils.isEmpty(title)) {
            request.put("title", title);
        }

        if (!TextUtils.isEmpty(password)) {
            request.put("passcode", password);
        }

        if (!TextUtils.isEmpty(verificationCode)) {
            request.put("verification_code", verificationCode);
        }

        if (!TextUtils.isEmpty(verificationCodeType)) {
            request.put("verification_code_type", verificationCodeType);
        }

        // The token is not sent in the invitation flow
        if (!TextUtils.isEmpty(token) && !isInvitationFlow) {
            // Outside the invitation flow the key follows the user type; for example,
            // isInternalUser false sends qr_token. This differs from the JWT registrations, which
            // send invitation_token during the invitation flow.
            if (isInternalUser) {
                request.put("invitation_token", token);
            } else {
                request.put("qr_token", token);
            }
        }

        Log.d(TAG, "registerWithVerificationCode(), req={}", request);

        apiClient.sendRequest(request, (response, reqId) ->
                handleVerificationCodeRegisterResponse(callback, response, reqId));
    }

    /**
     * SMS counterpart of verifyLocalEmailCode. It sends phone_number instead of email and yields
     * the same GroupMember or null.
     */
    @Override
    public void verifyLocalSmsCode(String subdomain, String userId, String phoneNumber, String sms_code,
                                   ResultCallback<GroupMember> callback) {
        Request request = new Request("VERIFY_LOCAL_SMS_CODE");
        request.setRequestId(UUID.randomUUID().toString());

        if (!TextUtils.isEmpty(userId)) {
            request.put("user_id", userId);
        }

        if (!TextUtils.isEmpty(phoneNumber)) {
            request.put("phone_number", phoneNumber);
        }

        if (!TextUtils.isEmpty(sms_code)) {
            request.put("verification_code", sms_code);
        }

        if (!TextUtils.isEmpty(subdomain)) {
            request.put("domain", subdomain);
        }

        Log.d(TAG, "verifyLocalSmsCode: req={}", request);

        apiClient.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String reqId) {
                Log.d(TAG, "verifyLocalSmsCode: response={}", response);

                if (callback == null) {
                    return;
                }

                if (!response.isSuccess()) {
                    callback.onError2(response.getErrorCode(), response.getErrorMessage());
                    return;
                }

                final ResponseData data = response.getData();
                GroupMember collaborator = null;
                if (data != null) {
                    String groupId =
                            data.getString("group_id");
                    String groupUserId =
                            data.getString("group_user_id");

                    // A member is built only when both ids are non-empty; otherwise the success
                    // carries null.
                    if (!TextUtils.isEmpty(groupId)
                            && !TextUtils.isEmpty(groupUserId)) {
                        collaborator =  new GroupMember(groupId, groupUserId);
                    }
                }
                callback.onSuccess(collaborator);
            }
        });
    }

    /**
     * Logs in with an Apple JWT through LOGIN with type apple_jwt. handleAppleLoginResponse
     * handles the answer.
     */
    @Override
    public void loginWithAppleJwt(String idToken, ResultCallback<Void> callback) {
        Request request = new Request("LOGIN");
        request.setRequestId(UUID.randomUUID().toString());

        request.put("type", "apple_jwt");

        // Add the token.
        if (!TextUtils.isEmpty(idToken)) {
            request.put("apple_jwt", idToken);
        }

        Log.d(TAG, "loginWithAppleJWT(), req={}", request);

        apiClient.sendRequest(request, (response, reqId) ->
                handleAppleLoginResponse(callback, response, reqId));

    }

    /**
     * Exchanges an access token for a user token through DUPLICATE_USER_TOKEN_BY_ACCESS_TOKEN,
     * with an optional domain.
     */
    public void duplicateUserTokenByAccessToken(String subdomain, String accessToken,
                                                 ResultCallback<String> callback) {
        Request request = new Request("DUPLICATE_USER_TOKEN_BY_ACCESS_TOKEN");
        request.setRequestId(UUID.randomUUID().toString());

        request.put("access_token", accessToken);

        if (!TextUtils.isEmpty(subdomain)) {
            request.put("domain", subdomain);
        }

        Log.v(TAG, "duplicateUserTokenByAccessToken(), req={}", request);

        apiClient.sendRequest(request, (response, reqId) ->
                handleDuplicateTokenResponse(callback, response, reqId));
    }

    private static void handleDuplicateTokenResponse(ResultCallback<String> callback,
                                                     ApiResponse response,
                                                     String reqId) {

        Log.d(TAG, "duplicateUserTokenByAccessToken(), response={}", response);

        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            final ResponseData data = response.getData();
            // Missing data gives a null token to onSuccess, so a success does not guarantee a
            // value.
            final String userToken = data != null ?
                    data.getString("access_token") : null;
            if (callback != null) {
                callback.onSuccess(userToken);
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Reads which board an access token opens and returns the collaborator on that board who acts
     * with the token.
     */
    public void readBoardMemberByAccessToken(String subdomain, String accessToken,
                                             ResultCallback<BoardCollaborator> callback) {
        Request request = new Request("READ_BOARD_BY_ACCESS_TOKEN");
        request.setRequestId(UUID.randomUUID().toString());

        request.put("access_token", accessToken);

        if (!TextUtils.isEmpty(subdomain)) {
            request.put("domain", subdomain);
        }

        Log.v(TAG, "readBoardMemberByAccessToken(), req={}", request);

        apiClient.sendRequest(request, (response, reqId) ->
                handleReadBoardMemberResponse(callback, response, reqId));
    }

    private static void handleReadBoardMemberResponse(ResultCallback<BoardCollaborator> callback,
                                                      ApiResponse response,
                                                      String reqId) {

        Log.d(TAG, "readBoardMemberByAccessToken(), response={}", response);

        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            final ResponseData data = response.getData();
            BoardCollaborator member = null;
            if (data != null) {
                String boardId = data.getString("access_board_id");
                // The board is built from the id in the response alone. The users it offers come
                // from Board, not from this response.
                Board board = new Board(boardId);
                String actorUserId = data.getString("actor_user_id");

                // Find the board member acting with the access token
                for (BoardCollaborator candidate : board.getUsers()) {
                    // An empty actor id never matches. The first collaborator whose user id equals
                    // it is returned, and with no match the success carries null.
                    if (!TextUtils.isEmpty(actorUserId)
                            && actorUserId.equals(candidate.getUserId())) {
                        member = candidate;
                        break;
                    }
                }
            }
            if (callback != null) {
                callback.onSuccess(member);
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Sends a Play Integrity token to the server for verification and returns the content string
     * from the answer.
     */
    public void verifyGooglePlayIntegrityToken(String integrityToken, ResultCallback<String> callback) {
        Request request = new Request("VERIFY_GOOGLE_PLAY_INTEGRITY_TOKEN");
        request.setRequestId(UUID.randomUUID().toString());
        request.put("token", integrityToken);

        Log.d(TAG, "verifyGooglePlayIntegrityToken, req={}", request);

        apiClient.sendRequest(request, (response, reqId) ->
                handleIntegrityTokenResponse(callback, response, reqId));
    }

    /**
     * This handler calls the callback without a null check, so callers must pass a non-null
     * callback.
     */
    private static void handleIntegrityTokenResponse(ResultCallback<String> callback,
                                                     ApiResponse response,
                                                     String reqId) {
        Log.d(TAG, "verifyGooglePlayIntegrityToken, resp={}", response);

        if (!response.isSuccess()) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
            return;
        }

        final ResponseData data = response.getData();
        final String integrityToken = data != null ?
                data.getString("content") : null;
        // A missing content value becomes "", so a successful result is never null.
        callback.onSuccess(integrityToken == null ? "" : integrityToken);
    }

    /**
     * Leaves the post-login hook unset, so successful logins complete the caller's callback
     * directly.
     */
    public LoginInteractorImpl() {
        apiClient = ServiceLocator.getSdkClient();
    }

    /**
     * Installs the post-login hook before fetching the client. No other code assigns the field, so
     * the hook stays fixed for the object's lifetime.
     */
    public LoginInteractorImpl(ResultCallback<ResultCallback<Void>> postLoginHandler) {
        this.postLoginHandler = postLoginHandler;
        apiClient = ServiceLocator.getSdkClient();
    }
}
