package com.belrazo.mepsdk.account;

import app.model2.AccountEntity;

/**
 * Something that happened to a stored account: it was switched to another, logged out or deleted.
 */
public class AccountEvent {

    public enum AccountEventType {
        SWITCHED,
        LOGGEDOUT,
        DELETED
    }

    private final AccountEntity account;
    private final AccountEntity newAccount;
    private final AccountEventType type;

    /** A switch from account to newAccount. */
    public AccountEvent(AccountEntity account, AccountEntity newAccount, AccountEventType type) {
        this.account = account;
        this.newAccount = newAccount;
        this.type = type;
    }

    public AccountEvent(AccountEntity account, AccountEventType type) {
        this(account, null, type);
    }

    public AccountEntity getAccount() {
        return account;
    }

    /** The account switched to; null for other events. */
    public AccountEntity getNewAccount() {
        return newAccount;
    }

    public AccountEventType getType() {
        return type;
    }
}
