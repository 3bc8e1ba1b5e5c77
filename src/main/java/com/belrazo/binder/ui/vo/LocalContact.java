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
}
