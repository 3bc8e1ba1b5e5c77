/*
 * Declares account management: synchronous lookups that return an AccountEntity or a list
 * directly, and operations that add, delete, log out or update status and answer later through a
 * ResultCallback.
 */
package app.interactor;

import java.util.List;

import app.model2.AccountEntity;
import app.model2.MeetingEntity;
import app.model2.UserBinder;

public interface AccountInteractor {

    /**
     * These three lookups return at once with no callback.
     */
    List<AccountEntity> listAccounts();

    AccountEntity findAccountById(String accountId);

    AccountEntity findAccountByName(String accountName);

    void addAccount(AccountEntity.AccountInfo info, ResultCallback<AccountEntity> callback);

    void deleteAccount(AccountEntity account, ResultCallback<Void> callback);

    /**
     * keepDeviceToken is passed through with the account to the logout.
     */
    void logoutAccount(AccountEntity account, boolean keepDeviceToken, ResultCallback<Void> callback);

    /**
     * The two status updates differ only in the board type, UserBinder or MeetingEntity; both take
     * an int rsvpStatus.
     */
    void updateAosmStatus(String accountId, UserBinder board, int rsvpStatus, ResultCallback<Void> callback);

    void updateAosmStatusForMeeting(String accountId, MeetingEntity board, int rsvpStatus, ResultCallback<Void> callback);

    /**
     * Each addAccount variant takes a different credential, and all of them deliver the new
     * AccountEntity through the callback.
     */
    void addAccountWithVerificationCode(String domain, String email, String phone, String verificationCode,
                                        ResultCallback<AccountEntity> callback);

    void addAccountWithAppleJwt(String domain, String appleJwt, ResultCallback<AccountEntity> callback);

    void addAccountWithGoogleJwt(String domain, String googleJwt, ResultCallback<AccountEntity> callback);

    void addAccountWithOrgInvitationToken(String domain, String orgInvitationToken, ResultCallback<AccountEntity> callback);
}
