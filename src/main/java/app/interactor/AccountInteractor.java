package app.interactor;

import java.util.List;

import app.model2.AccountEntity;
import app.model2.MeetingEntity;
import app.model2.UserBinder;

/**
 * Interactor for {@link AccountEntity}
 */
public interface AccountInteractor {
    /**
     * getAccount looks an account up by session key, findAccount by account id. Both return
     * directly, not through a callback.
     */
    AccountEntity getAccount(String sessionKey);
    AccountEntity findAccount(String accountId);
    List<AccountEntity> getAccounts();
    void createAccount(String sessionKey, String region, String accessKey, String jwtToken, ResultCallback<AccountEntity> callback);
    void fetchAccount(String sessionKey, String region, ResultCallback<AccountEntity> callback);
    void refreshAccount(String sessionKey, String jwtToken, ResultCallback<AccountEntity> callback);
    void saveAccountInfo(AccountEntity.AccountInfo accountInfo, ResultCallback<AccountEntity> callback);
    void updateAccount(AccountEntity account, boolean active, ResultCallback<Void> callback);
    void removeAccount(AccountEntity account, ResultCallback<Void> callback);
    void login(String userId, String password, ResultCallback<AccountEntity> callback);
    /**
     * replyStatus is an int, passed the same way for binder and meeting additions.
     */
    void addUserBinder(String accountId, UserBinder binder, int replyStatus, final ResultCallback<Void> callback);
    void addMeeting(String accountId, MeetingEntity meeting, int replyStatus, final ResultCallback<Void> callback);
}
