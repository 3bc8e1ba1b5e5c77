package profile;

import app.model2.CurrentUser;
import app.page.BaseView;

/**
 * The profile editing screen as its presenter sees it.
 */
public interface ProfileEditView extends BaseView {

    void showProfile(CurrentUser profile);

    void onSaveSuccess();

    void onSaveError(int errCode);
}
