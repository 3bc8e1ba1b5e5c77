/*
 * Calls the password activity makes on its presenter: verify the current password, change it, and
 * fetch password rules.
 */
package com.belrazo.mepsdk.profile.password;

import app.page.Presenter;

import app.interactor.ResultCallback;

import protocol.ResponseData;

interface ChangePasswordPresenter extends Presenter<ChangePasswordView, Void> {

    void verifyPassword(String password);

    void changePassword(String oldPassword, String newPassword);

    void fetchPasswordRules(ResultCallback<ResponseData> callback);
}
