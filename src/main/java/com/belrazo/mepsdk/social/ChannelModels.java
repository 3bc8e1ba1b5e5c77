package com.belrazo.mepsdk.social;

import android.text.TextUtils;

import app.model2.User;

/**
 * What the channel step of the new social channel screen works on.
 */
public final class ChannelModels {

    private ChannelModels() {
    }

    /**
     * The client a channel is made with (a known user, or a new client's name, email and phone
     * number), the channel's social type and the welcome message.
     */
    public static final class ChannelSelection {
        public final User clientUser;
        public final String firstName;
        public final String lastName;
        public final String email;
        public final String phoneNumber;
        public final int socialType;
        public final String welcomeMessage;

        public ChannelSelection(User clientUser, String firstName, String lastName, String email,
                                String phoneNumber, int socialType, String welcomeMessage) {
            this.clientUser = clientUser;
            this.firstName = firstName;
            this.lastName = lastName;
            this.email = email;
            this.phoneNumber = phoneNumber;
            this.socialType = socialType;
            this.welcomeMessage = welcomeMessage;
        }

        /** The first and last name together. */
        public String getDisplayName() {
            String first = firstName == null ? "" : firstName.trim();
            String last = lastName == null ? "" : lastName.trim();
            return (first + " " + last).trim();
        }

        /** A known user, or a named new client with an email or a phone number. */
        public boolean isValid() {
            if (clientUser != null) {
                return true;
            }
            return !TextUtils.isEmpty(getDisplayName())
                    && (!TextUtils.isEmpty(email) || !TextUtils.isEmpty(phoneNumber));
        }
    }
}
