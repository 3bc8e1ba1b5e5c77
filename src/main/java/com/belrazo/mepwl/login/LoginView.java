package com.belrazo.mepwl.login;

import android.net.Uri;

/** A login page that continues its flow when the login activity receives a login or register link. */
public interface LoginView {

    void onUriChanged(Uri uri);
}
