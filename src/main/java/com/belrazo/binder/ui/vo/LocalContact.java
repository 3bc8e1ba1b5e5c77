package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

/** An invitee who is not a user yet: a phone contact picked from the device's contacts, with its name. */
@Parcel
public class LocalContact {
    String name;
    String phoneNum;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    /** The contact's email, where the device's contact has one. */
    String email;
    /** The id of the user the contact turned out to be, once matched. */
    String userId;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
