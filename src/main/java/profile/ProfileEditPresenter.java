package profile;

import app.model2.CurrentUser;

/**
 * The profile editing screen's presenter: it hands the signed-in user's profile to the view and
 * saves the edited name, title and picture.
 */
public interface ProfileEditPresenter {

    void attachView(ProfileEditView view);

    CurrentUser getProfile();

    /**
     * Saves what changed: the name and title in one request, the picture (its three sizes) in
     * another. The view hears onSaveSuccess once all of them succeed, or onSaveError.
     */
    void saveProfile(String newName, String title, String small, String medium, String large);

    void detachView();

    void release();
}
