/*
 * Feeds the profile page's UserView with the current user and its own presence. initialize
 * subscribes to flow updates from the MyProfileInteractorImpl singleton. attachView stores the
 * view, pushes the user and, when presence is enabled, queries presence once and subscribes to
 * self-presence changes. Every callback goes through the stored view, so detachView silences them
 * while cleanup removes both listeners.
 */
package com.belrazo.mepsdk.profile;

import com.belrazo.util.Log;

import app.model2.CurrentUser;

import app.interactor.BoardFlowService;
import app.interactor.ResultCallback;
import app.interactor.PresenceInteractor;
import app.interactor.MyProfileInteractorImpl;

import app.binder2.MepCoreManager;
import app.binder2.PresenceManager;

import app.home.UserPresenter;
import app.home.UserView;

import app.res.FeatureFlags;

final class ProfileDetailPresenter implements UserPresenter {
    /**
     * Null before attachView and after detachView. Every callback checks it before writing.
     */
    private UserView view;

    private final BoardFlowService userManager = MyProfileInteractorImpl.getInstance();
    private final BoardFlowService.FlowStateAdapter userListener = new BoardFlowService.FlowStateAdapter() {
        @Override
        public void onFlowUpdated() {
            if (view != null) {
                view.showBinder(userManager.getCurrentUser());
            }
        }
    };

    private final PresenceManager presenceManager = MepCoreManager.getInstance().getPinManager();
    private final PresenceManager.SelfPresenceListener presenceListener = new PresenceManager.SelfPresenceListener() {
        @Override
        public void onSelfPresenceUpdated(final PresenceInteractor.PresenceData data) {
            if (view != null) {
                view.showMember(data, userManager.getCurrentUser());
            }
        }
    };

    @Override
    public void attachView(UserView view) {
        this.view = view;
        // The user is captured once and passed to the query callback, even if a flow update
        // replaces it meanwhile.
        final CurrentUser user = userManager.getCurrentUser();
        if (this.view != null) {
            this.view.showBinder(user);
        }
        if (FeatureFlags.isPresenceEnabled()) {
            presenceManager.queryPresence(user, new ResultCallback<PresenceInteractor.PresenceData>() {
                @Override
                public void onSuccess(PresenceInteractor.PresenceData presenceData) {
                    if (ProfileDetailPresenter.this.view != null) {
                        ProfileDetailPresenter.this.view.showMember(presenceData, user);
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    Log.e("MyInternalProfileDetailPresenter", "query errorCode={},message={}", errorCode, errorMessage);
                }
            });
            presenceManager.addSelfListener(presenceListener);
        }
    }

    @Override
    public void cleanup() {
        userManager.removeFlowStateListener(userListener);
        // Runs even when presence was disabled and the self listener was never added.
        presenceManager.removeSelfListener(presenceListener);
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void initialize(Void request) {
        userManager.addFlowStateListener(userListener);
    }
}
