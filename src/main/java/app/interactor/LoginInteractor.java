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
     * First of two signUp overloads. This one takes names, contact and tenant details and yields a
     * String.
     */
    void signUp(String firstName, String lastName, boolean isEnterprise, String email, String countryNo, String phoneNo, String customerId, String tenantName, String domainId, final ResultCallback<String> callback);
    void getUserInfo(String userId, final ResultCallback<ResponseData> callback);
    /**
     * Most parameters here are adjacent Strings. Swapped arguments still compile, so keep the
     * declared order.
     */
    void signInWithToken(final String userToken, final String tenantId, final String ubToken, final String email, final String countryNo, final String phoneNo, final String userId, final String firstName, final String lastName, final String contactId, final ResultCallback<String> callback);
    void logout(String userId, final ResultCallback<Void> callback);
    void resetPassword(String userId, final ResultCallback<Void> callback);
    void inviteMember(String userId, String tenantId, String orgId, final ResultCallback<Void> callback);
    void setMemberStatus(String userId, String groupId, String status, final ResultCallback<Void> callback);
    /**
     * SSO sign-in also takes email, password, phone and names. It yields a String through the
     * callback.
     */
    void signInWithSso(final String ssoEmail, final String ssoData, final boolean isEnterprise, final String userId, final String email, final String passwd, final String countryNo, final String phoneNo, final String firstName, final String lastName, final ResultCallback<String> callback);
    void fetchSsoOptions(final ResultCallback<SsoOption> callback);
    void getSsoOption(String domainId, final ResultCallback<SsoOption> callback);
    void resendInvite(String groupId, final ResultCallback<Void> callback);
    void activateMember(String userId, String invitationCode, String password, final ResultCallback<Void> callback);
    void createGroup(String groupId, String name, String description, String tenantId, final ResultCallback<GroupMember> callback);
    void listGroups(String groupId, String tenantId, String contactId, final ResultCallback<List<String>> callback);
    /**
     * The many String fields share one type, so the compiler cannot catch a mix-up of phone, email
     * or name.
     */
    void registerAccount(String tenantId, boolean admin, String firstName, String lastName, String displayName, String countryNo,
                         String phoneNo, String email, boolean isEnterprise, String tenantName, final ResultCallback<String> callback);
    void addMember(String groupId, String firstName, String lastName, String email, final ResultCallback<GroupMember> callback);
    void getGroupMember(String groupId, String contactId, final ResultCallback<GroupMember> callback);
    void updateTeamLimit(String teamId, String userId, String tenantId, String status, int amount, final ResultCallback<Void> callback);
    void getMember(String tenantId, String email, final ResultCallback<GroupMember> callback);
    /**
     * sort and order are plain Strings, passed on as given.
     */
    void searchMembers(String tenantId, String status, String email, String sort, String order, final ResultCallback<List<String>> callback);
    void updateMember(String email, String status, final ResultCallback<GroupMember> callback);
    void updateGroup(String groupId, String name, String description, String opts, String tenantId, boolean enabled, String status, String email, final ResultCallback<Void> callback);
    /**
     * Second signUp overload, taking a token plus noLogin and password. Argument order matters, as
     * in the first overload.
     */
    void signUp(final String token, final boolean noLogin, final String firstName, final String lastName, final String displayName, final String phoneNo, final String email, final String countryNo, final String password, String orgName, String orgId, boolean isEnterprise, String ubToken, final ResultCallback<String> callback);
    void updateUserProfile(final String token, final boolean isEnterprise, final String firstName, final String lastName, final String phoneNo, final String email, final String password, final String displayName, final boolean noLogin, final String timezone, final ResultCallback<String> callback);
    void verifyCode(String tenantId, String token, String verificationCode, final ResultCallback<Void> callback);
    void updateContact(final String token, final String orgId, final boolean isEnterprise, final String tenantId, final String ubToken, final ResultCallback<Void> callback);
    /**
     * Limits are set in two ways: updateTeamLimit takes an int amount, updateGroupLimit an int
     * total and an action String.
     */
    void updateGroupLimit(String groupId, String action, String tenantId, String contactId, int total, final ResultCallback<Void> callback);
    void deleteGroup(String groupId, String name, String description, String tenantId, final ResultCallback<Void> callback);
    void deleteMember(String groupId, final ResultCallback<Void> callback);
    void getUserGroups(String groupId, String tenantId, String contactId, final ResultCallback<List<String>> callback);
}
