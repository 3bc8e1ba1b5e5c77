package testing;

import static org.junit.Assert.assertNull;

import app.core.InteractorFactory;
import app.interactor.LoginInteractorImpl;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.UserCapInteractorImpl;
import app.workflow.ServiceLocator;

/**
 * Signs a seeded user in as a new process of the app would find it: the process singletons that
 * keep an earlier test's SDK client or profile are let go first.
 */
public final class Session {
    private Session() {
    }

    public static void forgetEarlierTestsClient() {
        try {
            forget();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void forget() throws ReflectiveOperationException {
        for (String name : new String[] {"contactInteractor", "settingsInteractor"}) {
            java.lang.reflect.Field field = InteractorFactory.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(InteractorFactory.getInstance(), null);
        }
        MyProfileInteractorImpl.getInstance().release();
        java.lang.reflect.Field caps = UserCapInteractorImpl.class.getDeclaredField("sdk");
        caps.setAccessible(true);
        caps.set(UserCapInteractorImpl.getInstance(), ServiceLocator.getSdkClient());
        // the e-sign session (its sign stage, signee and stored signature paths)
        java.lang.reflect.Field signing = app.sign.SignatureContext.class.getDeclaredField("instance");
        signing.setAccessible(true);
        signing.set(null, null);
        // the snackbar queue: an earlier test's snackbar still on show holds a new one back, and the queue
        // keeps that new one only weakly
        java.lang.reflect.Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager")
                .getDeclaredField("snackbarManager");
        snackbars.setAccessible(true);
        snackbars.set(null, null);
        // the meet bus (a hold of its own on the first event bus), whose subscribers (an earlier test's call still
        // ringing) would hear this test's meets, which take the same ids
        java.lang.reflect.Field meetBus = com.belrazo.binder.ui.meet.MeetEventBus.class.getDeclaredField("registered");
        meetBus.setAccessible(true);
        for (Object subscriber : new java.util.ArrayList<>((java.util.List<?>) meetBus.get(null))) {
            com.belrazo.binder.ui.meet.MeetEventBus.unregister(subscriber);
        }
        // the home Files tab's caches, whose searches go to the client of the test that first showed the tab,
        // and whose loads may wait on its answers
        app.binder.files.OverviewCachesKt.clearCaches();
        java.lang.reflect.Field search = app.binder.files.PagedListCache.class.getDeclaredField("repository");
        search.setAccessible(true);
        java.lang.reflect.Field client = app.interactor.GlobalSearchInteractorImpl.class.getDeclaredField("requestClient");
        client.setAccessible(true);
        for (app.binder.files.PagedListCache cache : new app.binder.files.PagedListCache[] {app.binder.files.OverviewCachesKt.getFeedCache(),
                app.binder.files.OverviewCachesKt.getPendingCache(), app.binder.files.OverviewCachesKt.getYourTurnCache(),
                app.binder.files.OverviewCachesKt.getCountCache()}) {
            client.set(search.get(cache), ServiceLocator.getSdkClient());
        }
        // the event bus, whose subscribers (an earlier test's screens) would hear this test's events
        java.lang.reflect.Field bus = org.greenrobot.eventbus.EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    public static void signIn(String email, String password) {
        forgetEarlierTestsClient();
        signInOnThisClient(email, password);
    }

    /** Signs the user in on the SDK client this process holds (no singleton let go). */
    public static void signInOnThisClient(String email, String password) {
        Captured<Void> signedIn = new Captured<>();
        new LoginInteractorImpl().loginWithLocal2(email, null, password, null, null, false, null, null, signedIn);
        assertNull(signedIn.errorCode);
    }

    /**
     * The signed-in user signs out and the user of this email address signs in (without the
     * launcher that the sign-out shows).
     */
    public static void switchTo(String email, String password) {
        signOut();
        signInOnThisClient(email, password);
    }

    /** The signed-in user signs out (the launcher that the sign-out shows is not opened). */
    public static void signOut() {
        com.belrazo.mepsdk.account.AccountManager.getInstance().logoutCurrentAccount(
                new com.belrazo.mepsdk.account.AccountManager.SwitchListener() {
                    public void onLastAccountRemoved(app.model2.AccountEntity account) { }
                    public void onAccountSwitched(app.model2.AccountEntity from, app.model2.AccountEntity to) { }
                    public void onAccountRemoved(app.model2.AccountEntity account) { }
                    public void onError(int errorCode, String errorMessage) { }
                });
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }
}
