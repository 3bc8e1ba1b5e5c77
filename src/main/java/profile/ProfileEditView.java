package profile;

import app.model2.GroupMember2;
import app.page.BaseView;

/**
 * The profile editing screen as its presenter sees it.
 */
public interface ProfileEditView extends BaseView {

    void showProfile(GroupMember2 profile);

    void onSaveSuccess();

    void onSaveError(int errCode);
}
