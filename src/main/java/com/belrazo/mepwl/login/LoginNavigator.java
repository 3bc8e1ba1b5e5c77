package com.belrazo.mepwl.login;

import android.os.Bundle;

/**
 * The host of the sign-in and sign-up pages, which opens the next page of the flow.
 */
public interface LoginNavigator {

    void showAccountLoginFragment2(Bundle args, String backToPreviousPage);

    void showSingleOrgLoginFragment2(Bundle args, String backToPreviousPage);
}
