/*
 * Declares the sign-up, login, verification and org lookup requests. Every method answers through
 * a ResultCallback and none returns a value directly. The callback type follows the prefix: each
 * register method yields a String, each verify method and decodeEmailToken a GroupMember, each
 * lookUp method a List of String, the two SSO retrievals an SsoOption, getPasswordRule a
 * ResponseData, and all the rest Void. linkWithAccessToken is the only method with a body.
 */
package app.interactor;

import java.util.List;

import app.model2.GroupMember;
import app.model2.SsoOption;
import protocol.ResponseData;

/**
 * Interactor for sign-up, login and group member requests.
 */
public interface LoginInteractor {
    /**
     * Nine String parameters sit next to each other here, so a swapped argument still compiles;
     * callers must keep the declared order.
     */
    void registerClientUser(String firstName, String lastName, boolean isEnterprise, String email, String countryNo, String phoneNo, String customerId, String tenantName, String domainId, final ResultCallback<String> callback);
    void getPasswordRule(String userId, final ResultCallback<ResponseData> callback);
    /**
     * Ten consecutive String parameters come before the callback, so the same care with argument
     * order applies.
     */
    void registerWithToken(final String userToken, final String tenantId, final String ubToken, final String email, final String countryNo, final String phoneNo, final String userId, final String firstName, final String lastName, final String contactId, final ResultCallback<String> callback);
    void loginWithOrgInvitationToken(String userId, final ResultCallback<Void> callback);
    void loginWithGoogleJwt(String userId, final ResultCallback<Void> callback);
    void deleteMyAccount(String userId, String tenantId, String orgId, final ResultCallback<Void> callback);
    void resetPasswordWithToken(String userId, String groupId, String status, final ResultCallback<Void> callback);
    void registerInternalUserWithCode2(final String ssoEmail, final String ssoData, final boolean isEnterprise, final String userId, final String email, final String passwd, final String countryNo, final String phoneNo, final String firstName, final String lastName, final ResultCallback<String> callback);
    /**
     * The default variant takes no domain; retrieveSsoOptions takes a domainId.
     */
    void retrieveDefaultSsoOptions(final ResultCallback<SsoOption> callback);
    void retrieveSsoOptions(String domainId, final ResultCallback<SsoOption> callback);
    /**
     * linkWithAccessToken below passes its token as this method's first argument.
     */
    void loginWithAccessToken2(String groupId, final ResultCallback<Void> callback);
    /** Signs the session in with an access token; the same request as loginWithAccessToken2. */
    default void linkWithAccessToken(String token, final ResultCallback<Void> callback) {
        // The token goes into the first parameter, which this interface names groupId.
        loginWithAccessToken2(token, callback);
    }
    void resendGlobalVerificationCode(String userId, String invitationCode, String password, final ResultCallback<Void> callback);
    void verifyLocalEmailCode(String groupId, String name, String description, String tenantId, final ResultCallback<GroupMember> callback);
    void lookUpOrgDomainWithGoogleJwt(String groupId, String tenantId, String contactId, final ResultCallback<List<String>> callback);
    /**
     * A boolean comes second and another later, among ten Strings; argument position is the only
     * thing that tells them apart.
     */
    void registerWithGoogleJwt(String tenantId, boolean admin, String firstName, String lastName, String displayName, String countryNo,
                         String phoneNo, String email, boolean isEnterprise, String tenantName, final ResultCallback<String> callback);
    void verifyLocalSmsCode(String groupId, String firstName, String lastName, String email, final ResultCallback<GroupMember> callback);
    void decodeEmailToken(String groupId, String contactId, final ResultCallback<GroupMember> callback);
    /**
     * Together with sendLocalSmsCode, this is one of only two methods that take an int, here named
     * amount and there total.
     */
    void sendLocalEmailCode(String teamId, String userId, String tenantId, String status, int amount, final ResultCallback<Void> callback);
    void verifyGoogleJwt(String tenantId, String email, final ResultCallback<GroupMember> callback);
    void lookUpOrgsByEmailOrPhoneNumber(String tenantId, String status, String email, String sort, String order, final ResultCallback<List<String>> callback);
    void verifyAppleJwt(String email, String status, final ResultCallback<GroupMember> callback);
    void loginWithLocal2(String groupId, String name, String description, String opts, String tenantId, boolean enabled, String status, String email, final ResultCallback<Void> callback);
    /**
     * Thirteen parameters mix final and non-final Strings with two booleans; the final modifier
     * has no effect on callers.
     */
    void registerWithVerificationCode(final String token, final boolean noLogin, final String firstName, final String lastName, final String displayName, final String phoneNo, final String email, final String countryNo, final String password, String orgName, String orgId, boolean isEnterprise, String ubToken, final ResultCallback<String> callback);
    /**
     * Both noLogin and isEnterprise are booleans here, in different positions from
     * registerWithVerificationCode, so the two calls cannot be changed into each other by renaming
     * alone.
     */
    void registerWithAppleJwt(final String token, final boolean isEnterprise, final String firstName, final String lastName, final String phoneNo, final String email, final String password, final String displayName, final boolean noLogin, final String timezone, final ResultCallback<String> callback);
    /**
     * Unlike the other login methods, this one takes the verification code itself along with a
     * tenant id and a token.
     */
    void loginWithVerificationCode(String tenantId, String token, String verificationCode, final ResultCallback<Void> callback);
    void resetPasswordWithCode(final String token, final String orgId, final boolean isEnterprise, final String tenantId, final String ubToken, final ResultCallback<Void> callback);
    void sendLocalSmsCode(String groupId, String action, String tenantId, String contactId, int total, final ResultCallback<Void> callback);
    void contactUs(String groupId, String name, String description, String tenantId, final ResultCallback<Void> callback);
    void loginWithAppleJwt(String groupId, final ResultCallback<Void> callback);
    void lookUpOrgDomainWithAppleJwt(String groupId, String tenantId, String contactId, final ResultCallback<List<String>> callback);
}
