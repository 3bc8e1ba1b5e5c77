package app.resource;

import resource.Resource;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model2.AccountEntity;

/**
 * The outcome of signing in to several accounts at once: the accounts signed in, the first one
 * and the one switched to, and the error of each domain that failed.
 */
public class AccountsResource extends Resource<List<AccountEntity>> {

    private final Map<String, Resource<String>> errors = new HashMap<>();
    private AccountEntity firstAccount;
    private AccountEntity switchedAccount;

    public AccountsResource(List<AccountEntity> accounts, ResourceStatus status) {
        super(accounts, status);
    }

    public AccountsResource(ResourceStatus status, int errorCode) {
        super(status, errorCode);
    }

    public Map<String, Resource<String>> getErrors() {
        return errors;
    }

    public AccountEntity getFirstAccount() {
        return firstAccount;
    }

    public void setFirstAccount(AccountEntity firstAccount) {
        this.firstAccount = firstAccount;
    }

    public AccountEntity getSwitchedAccount() {
        return switchedAccount;
    }

    public void setSwitchedAccount(AccountEntity switchedAccount) {
        this.switchedAccount = switchedAccount;
    }
}
