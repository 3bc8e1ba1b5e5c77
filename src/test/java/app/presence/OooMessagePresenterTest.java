/*
 * Checks that saving a custom out-of-office message through the presenter closes its view and
 * stores one presence template with that status, title and description. The profile singleton is
 * released before the test so it is rebuilt for this test's session. After sign-in, a first
 * presenter saves the message; after the main looper runs, the templates are read from the
 * presence manager. A second presenter saving the same message closes its view too, but the
 * template count stays at one.
 */
package app.presence;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.binder2.MepCoreManager;
import app.binder2.PresenceManager;
import app.interactor.LoginInteractorImpl;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;

/** A custom out-of-office message is saved as a template and the screen closes; saving the same one again adds none. */
@RunWith(RobolectricTestRunner.class)
public class OooMessagePresenterTest {

    /**
     * Records the view's outcomes in order: "failed" on an update failure and "closed" on close;
     * progress calls are ignored.
     */
    private static OooMessageView view(final List<String> events) {
        return new OooMessageView() {
            @Override
            public void onUpdateFailed() {
                events.add("failed");
            }

            @Override
            public void close() {
                events.add("closed");
            }

            @Override
            public void showProgress() {
            }

            @Override
            public void hideProgress() {
            }
        };
    }

    /** The profile singleton outlives the app of an earlier test: start from one on this test's SDK client. */
    @Before
    public void freshProfile() {
        MyProfileInteractorImpl.getInstance().release();
    }

    @Test
    public void aNewMessageBecomesATemplateOnce() {
        // Any sign-in error fails the test at once, so the steps below always run as alice.
        new LoginInteractorImpl().loginWithLocal2("alice@example.com", null, "alice-pass", null, null, false,
                null, null, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                    }

                    @Override
                    public void onError2(int code, String message) {
                        throw new AssertionError(code + " " + message);
                    }
                });
        List<String> events = new ArrayList<>();
        OooMessagePresenter first = new OooMessagePresenter(null);
        first.attachView(view(events));
        first.updateCustomMessage(400, "At the dentist", "Back at three");
        // Only "closed", and no "failed", shows the save went through before the view was closed.
        assertEquals("[closed]", events.toString());
        // the template list hears of the save in the push that follows the request's answer
        ShadowLooper.idleMainLooper();

        PresenceManager presence = MepCoreManager.getInstance().getPinManager();
        List<PresenceManager.PresenceTemplate> saved = presence.getTemplates();
        // Exactly one template exists after the first save, holding the status, title and
        // description passed in.
        assertEquals(1, saved.size());
        assertEquals(400, saved.get(0).status);
        assertEquals("At the dentist", saved.get(0).title);
        assertEquals("Back at three", saved.get(0).description);

        // A fresh presenter, so a second save of identical values goes through the whole path
        // again.
        OooMessagePresenter again = new OooMessagePresenter(null);
        again.attachView(view(events));
        again.updateCustomMessage(400, "At the dentist", "Back at three");
        // The second save still closes its view, appending a second "closed".
        assertEquals("[closed, closed]", events.toString());
        ShadowLooper.idleMainLooper();
        // The count stays at one, so an identical message is not stored as another template.
        assertEquals(1, presence.getTemplates().size());
    }
}
