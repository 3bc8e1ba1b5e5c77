/*
 * Signs in, attaches an anonymous view to a new profile-edit presenter, and saves a new name and
 * title. It then checks both the view's callbacks and the current user held by the profile
 * interactor.
 */
package profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.interactor.MyProfileInteractorImpl;
import app.model2.CurrentUser;

/** The profile edit: a new name and title are saved, the view hears of it once, and the profile reads them back. */
@RunWith(RobolectricTestRunner.class)
public class ProfileEditPresenterImplTest {

    @Test
    public void aNewNameAndTitleAreSavedAndReadBack() {
        testing.Session.signIn("alice@example.com", "alice-pass");
        final CurrentUser[] shown = new CurrentUser[1];
        // Index 0 counts onSaveSuccess calls, so a value of 2 would show a doubled notice; index 1
        // keeps the last error code and stays 0 when none arrives.
        final int[] saved = new int[2];
        ProfileEditPresenterImpl presenter = new ProfileEditPresenterImpl();
        presenter.attachView(new ProfileEditView() {
            @Override
            public void showProfile(CurrentUser profile) {
                shown[0] = profile;
            }

            @Override
            public void onSaveSuccess() {
                saved[0]++;
            }

            @Override
            public void onSaveError(int errCode) {
                saved[1] = errCode;
            }

            @Override
            public void showProgress() {
            }

            @Override
            public void hideProgress() {
            }
        });
        // attachView must push the profile to the view before it returns.
        assertNotNull(shown[0]);

        presenter.saveProfile("Alice Walker", "Head of design", null, null, null);
        assertEquals(1, saved[0]);
        assertEquals(0, saved[1]);
        // Read from the interactor singleton rather than from the view, so this checks what the
        // save stored.
        CurrentUser me = MyProfileInteractorImpl.getInstance().getCurrentUser();
        assertEquals("Alice Walker", me.getDisplayName());
        assertEquals("Head of design", me.getTitle());
    }
}
