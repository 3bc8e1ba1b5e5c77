/*
 * Keeps the current user's profile from MyProfileInteractorImpl and turns a save into at most two
 * service calls, one for name and title and one for the avatar files, with unchanged fields sent
 * as null. A request counter and a save generation combine the replies, so the view gets
 * onSaveSuccess once, after every request of the latest save succeeds. Each error is reported as
 * it arrives.
 */
package profile;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.media2.DisplayNames;

import app.model2.CurrentUser;

import app.interactor.BoardFlowService;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;

public final class ProfileEditPresenterImpl implements ProfileEditPresenter {
    private static final String TAG = "s";
    private final CurrentUser profile;
    private final BoardFlowService service;
    private ProfileEditView view;
    /**
     * Requests of the current save still awaiting success, between 0 and 2.
     */
    private int pendingSaves;
    /**
     * Incremented on every save, so that requests from an earlier save do not count toward the current one.
     */
    private int saveGeneration;
    /**
     * Each success lowers the count, and the last one, for example the second of two, hides
     * progress and reports success. An error reports at once and leaves the count as it is.
     */
    private final ResultCallback<Void> saveCallback = new ResultCallback<Void>() {
        @Override
        public void onSuccess(Void empty) {
            if (--ProfileEditPresenterImpl.this.pendingSaves <= 0 && ProfileEditPresenterImpl.this.view != null) {
                ProfileEditPresenterImpl.this.view.hideProgress();
                ProfileEditPresenterImpl.this.view.onSaveSuccess();
            }

        }

        @Override
        public void onError2(int code, String message) {
            Log.e(ProfileEditPresenterImpl.TAG, "save failed, code={}, msg={}", new Object[]{code, message});
            if (ProfileEditPresenterImpl.this.view != null) {
                ProfileEditPresenterImpl.this.view.hideProgress();
                ProfileEditPresenterImpl.this.view.onSaveError(code);
            }

        }
    };

    public ProfileEditPresenterImpl() {
        this.service = MyProfileInteractorImpl.getInstance();
        // The profile is read once and never refreshed, so saveProfile compares against this
        // snapshot.
        this.profile = this.service.getCurrentUser();
        this.pendingSaves = 0;
    }

    @Override
    public void attachView(ProfileEditView view) {
        this.view = view;
        view.showProfile(this.profile);
    }

    @Override
    public CurrentUser getProfile() {
        return this.profile;
    }

    @Override
    public void saveProfile(String newName, String title, String small, String medium, String large) {
        // Bumping the generation first makes the previous save's callbacks stale before the count
        // is reset.
        ++this.saveGeneration;
        final ResultCallback<Void> callback = this.callbackFor(this.saveGeneration);
        this.pendingSaves = 0;
        String newFirstName = null;
        String newRemainingName = null;
        boolean isProfileChanged = false;
        boolean isPictureChanged = false;
        // A name equal to the current one is sent as null, and so is an unchanged title; title
        // must be non-null because equals is called on it.
        if (newName != null && !newName.equals(this.profile.getDisplayName())) {
            isProfileChanged = true;
            newFirstName = DisplayNames.firstNameOf(newName);
            newRemainingName = DisplayNames.remainingNameOf(newName);
        } else {
            newName = null;
        }

        if (title.equals(this.profile.getTitle())) {
            title = null;
        } else {
            isProfileChanged = true;
        }

        if (!TextUtils.isEmpty(small) || !TextUtils.isEmpty(medium) || !TextUtils.isEmpty(large)) {
            isPictureChanged = true;
        }

        if (isProfileChanged) {
            ++this.pendingSaves;
        }

        if (isPictureChanged) {
            ++this.pendingSaves;
        }

        // With nothing to send, success is reported directly, without hideProgress.
        if (this.pendingSaves == 0) {
            this.view.onSaveSuccess();
        } else {
            if (isProfileChanged) {
                this.service.updateFlow(newName, newFirstName, newRemainingName, title, (String)null, (String)null, callback);
            }

            if (isPictureChanged) {
                this.service.updateFlowDetails(small, medium, large, callback);
            }

        }
    }

    /**
     * Drops successes from older generations; errors pass through whatever their generation.
     */
    private ResultCallback<Void> callbackFor(final int generation) {
        return new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void empty) {
                if (generation == ProfileEditPresenterImpl.this.saveGeneration) {
                    ProfileEditPresenterImpl.this.saveCallback.onSuccess(empty);
                }
            }

            @Override
            public void onError2(int code, String message) {
                ProfileEditPresenterImpl.this.saveCallback.onError2(code, message);
            }
        };
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void release() {
        this.view = null;
    }
}
