/*
 * Forwards the activity's password requests to interactors and reports the results to the attached
 * view. verifyPassword and changePassword use the profile interactor singleton and answer through
 * onVerifyResult, or through the progress calls, onSuccess and showError. fetchPasswordRules hands
 * its callback straight to the contact interactor, so the caller gets the result directly. The
 * view must be attached before changePassword runs.
 */
package com.belrazo.mepsdk.profile.password;

import com.belrazo.util.Log;

import app.interactor.LoginInteractor;
import app.interactor.BoardFlowService;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;

import app.core.InteractorFactory;

import protocol.ResponseData;

public class ChangePasswordPresenterImpl implements ChangePasswordPresenter {
    private final static String LOG_TAG = "d";
    private ChangePasswordView view;
    private LoginInteractor contactInteractor;

    @Override
    public void detachView() {
    }

    @Override
    public void initialize(Void aVoid) {
    }

    @Override
    public void cleanup() {
    }

    @Override
    public void attachView(ChangePasswordView viewable) {
        this.view = viewable;
    }

    @Override
    public void verifyPassword(final String password) {
        // If the profile singleton is unavailable the request is dropped and the view gets no
        // answer.
        BoardFlowService interactor = MyProfileInteractorImpl.getInstance();
        if (interactor == null) {
            return;
        }
        interactor.clearFlow(password, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void o) {
                if (view != null) {
                    // The same password is echoed back so the next step can send it as the old
                    // password.
                    view.onVerifyResult(true, password);
                }
            }

            @Override
            public void onError2(int errorCode, String error) {
                Log.e(LOG_TAG, "verify password: errorCode={}, message={}", errorCode, error);
                if (view != null) {
                    view.onVerifyResult(false, password);
                }
            }
        });
    }

    @Override
    public void changePassword(final String oldPassword, final String newPassword) {
        // Progress is shown before the null check, so that early return hides it again.
        view.showProgress();
        BoardFlowService interactor = MyProfileInteractorImpl.getInstance();
        if (interactor == null) {
            view.hideProgress();
            return;
        }
        interactor.renameFlowOwner(oldPassword, newPassword, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void o) {
                view.hideProgress();
                view.onSuccess();
            }

            @Override
            public void onError2(int errorCode, String error) {
                Log.e(LOG_TAG, "changePassword: errorCode={}, message={}", errorCode, error);
                view.hideProgress();
                // The raw code goes to the view, which handles 400 and 3000 in their own ways.
                view.showError(errorCode, error);
            }
        });
    }

    @Override
    public void fetchPasswordRules(ResultCallback<ResponseData> callback) {
        // Fetched on first use and kept for later calls.
        if (contactInteractor == null) {
            contactInteractor = InteractorFactory.getInstance().getContactInteractor();
        }
        contactInteractor.getPasswordRule(null, callback);
    }
}
