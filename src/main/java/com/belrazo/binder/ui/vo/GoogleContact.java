package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

/** An invitee who is not a user yet: an e-mail contact picked from the address book, with its name. */
@Parcel
public class GoogleContact {
    String name;
    String email;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
