/*
 * Robolectric tests that drive each account job end to end: sign-in by password, by code and by
 * two factors, single sign-on, sign-up, password reset and change, sign-out, account switching,
 * login links, portal setup and the workspace builder, presence and contacts. The private helpers
 * work the real screens: launch and openLoginPage build the launcher, click taps a view and drains
 * the main looper, start turns the next started intent into a live activity, and shown reads the
 * top fragment. Codes are not read from any mail but from the SDK client's stored values through
 * sentTo. Process singletons such as AccountManager and AppContext keep their state across all
 * steps of one test, so each step sees what the earlier ones signed in, added or removed. The
 * @Before method lets go of an earlier test's client before each test begins.
 */
package account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testing.Screens.nextStarted;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.profile.password.ChangePasswordFragment;
import com.belrazo.mepsdk.profile.password.SetNewPasswordFragment;
import com.belrazo.mepsdk.profile.password.VerifyCodeFragment;
import com.belrazo.mepsdk.support.SupportActivity;
import com.belrazo.mepwl.contactus.ContactUsActivity;
import com.belrazo.mepwl.integration.MoxoSchemeActivity;
import com.belrazo.mepwl.login.AccountLoginFragment;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.mepwl.password.ForgotPasswordActivity;
import com.belrazo.mepwl.twofa.TwoFAActivity;
import com.belrazo.mepwl.twofa.VerifyVerificationCodeFragment;

import app.interactor.AppContext;
import app.interactor.LoginInteractorImpl;
import app.interactor.ResultCallback;
import app.model2.AccountEntity;
import app.res.MEPClient;
import app.res.R;
import app.workflow.ServiceLocator;
import testing.Captured;
import testing.Session;

/**
 * The account jobs, each driven from the launcher (OnBoardingActivity) through the app's own
 * screens and the SDK stand-in of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * The app's process singletons outlive a test's Application: the ones that keep an SDK client
     * (the login interactor of InteractorFactory, the profile interactor) are let go, as a new
     * process would start without them.
     */
    @Before
    public void forgetTheEarlierTestsClient() throws Exception {
        // JUnit runs this before each test, so every test begins signed out with no earlier
        // client; tests that assert a fresh launcher, such as the ones that expect the launcher's
        // default org, depend on that order.
        Session.forgetEarlierTestsClient();
    }

    // ---- driving the screens ------------------------------------------------------------------

    private static OnBoardingActivity launch() {
        // setup() takes the activity through create, start, postCreate, resume and visible, so
        // views report isShown() and clicks reach their listeners.
        return Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
    }

    /**
     * performClick runs the listener on this thread; idling the main looper then runs what the
     * listener posted, such as fragment transactions and callbacks, so the next assertion sees
     * their result. Work on background threads is not waited for here; the polling loops below
     * handle that.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The launcher's first button, then the account login page. */
    private static OnBoardingActivity openLoginPage() {
        // The launcher's continue_button must lead to the login fragment; every test built on this
        // page fails here first if it does not.
        OnBoardingActivity activity = launch();
        click(activity, R.id.continue_button);
        assertTrue(shown(activity) instanceof AccountLoginFragment);
        return activity;
    }

    /**
     * Fills the email and password fields of the login fragment and taps its button, so the login
     * page must already be the shown fragment, as openLoginPage leaves it.
     */
    private static void signIn(OnBoardingActivity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.login_email)).setText(email);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        click(activity, R.id.login_button);
    }


    /**
     * Class.forName returns Class<?>, so the cast to an Activity class is unchecked.
     */
    @SuppressWarnings("unchecked")
    private static FragmentActivity start(Intent intent) throws Exception {
        // The intent must name an explicit component: an implicit intent has no component, and
        // getComponent() then returns null, so callers first set a class on link intents.
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // The intent is passed to the builder, so the new activity's getIntent() returns it with
        // its extras; a started activity that is not a FragmentActivity fails on this cast.
        FragmentActivity activity = (FragmentActivity) Robolectric.buildActivity(type, intent).setup().get();
        // Runs the work the activity posted while it came up, such as its first fragment
        // transaction, before the caller reads its views.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The fragment on top (the last one added). */
    private static Fragment shown(FragmentActivity activity) {
        // getFragments() lists the added fragments in order, so the last entry is taken as the one
        // on top.
        java.util.List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // With no fragments the result is null, which makes an instanceof assertion fail instead
        // of throwing.
        return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
    }

    /** The text field inside a compound input (code or password view). */
    private static EditText field(View view) {
        // Searches depth first in child order and returns the first EditText, so in a compound
        // view with several fields only the first is found.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // Non-group views that are not EditText have no children and fall through to null.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when no EditText is found; callers call setText on the result at once, so a wrong
        // view id throws there.
        return null;
    }

    /** The code the stand-in keeps on the account, where the mail would carry it. */
    private static String codeSentTo(String email) {
        // The code is read under the key verification_code, the one sign-up, code login,
        // two-factor and reset flows all use here.
        return sentTo(email, "verification_code");
    }

    /** What the stand-in keeps on the account under this key, where the mail would carry it. */
    private static String sentTo(String email, String key) {
        // The SDK client that ServiceLocator holds is asked for stored values with
        // getConfigValue(id, "", key), which this loop uses for both the address and the wanted
        // key.
        app.network.SdkClient client = ServiceLocator.getSdkClient();
        // an account's, else (at sign-up) the pending member's of the address
        for (String prefix : new String[] {"A", "U"}) {
            // Each prefix covers ids 1000 to 1499, for example A1000 through A1499, so at most
            // 1000 ids are checked; an id outside that range is never found.
            for (int i = 1000; i < 1500; i++) {
                String id = prefix + i;
                // equals is called on the argument, so a null stored value compares false instead
                // of throwing; the argument itself must not be null.
                if (email.equals(client.getConfigValue(id, "", "email"))) {
                    String code = client.getConfigValue(id, "", key);
                    // An empty value counts as not sent, and the search goes on to the next id
                    // with the same address.
                    if (!code.isEmpty()) {
                        return code;
                    }
                }
            }
        }
        // Null means no id in the range holds a value for this address, which tests assert to show
        // that no code or address was sent.
        return null;
    }

    /**
     * Signs in through the login interactor without any screen and returns "signed in" or the
     * error code; tests use it to check which password the server now accepts.
     */
    private static Object signInDirectly(String email, String password) {
        // A one-element array lets the anonymous callback store its result, since a local it
        // captures must be effectively final.
        final Object[] result = {null};
        // Only the email and password are given; the other arguments are passed as null or false.
        new LoginInteractorImpl().loginWithLocal2(email, null, password, null, null, false, null, null,
                new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void v) {
                        // Tests compare against this exact string.
                        result[0] = "signed in";
                    }

                    @Override
                    public void onError2(int code, String message) {
                        // The code is autoboxed to Integer, so a test's assertEquals(400, result)
                        // uses the Object overload and compares Integer 400 with it.
                        result[0] = code;
                    }
                });
        // The value is read right after the call returns, so only a callback that ran before the
        // return is seen; otherwise the result is null.
        return result[0];
    }

    // ---- sign in ------------------------------------------------------------------------------

    @Test
    public void signInWithEmailAndPasswordOpensTheHomeScreen() throws Exception {
        // Opens the launcher and the login page of the app's default org.
        OnBoardingActivity activity = openLoginPage();
        signIn(activity, "alice@example.com", "alice-pass");

        // The home screen is expected as the next started intent.
        Intent home = nextStarted();
        assertNotNull(home);
        // Compared by class name, since the intent's component is what the launcher named.
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // declared, so the started screen exists outside the test too
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(home.getComponent(), 0));
        // The launcher finishes after a successful sign-in, so it is not left under the home
        // screen.
        assertTrue(activity.isFinishing());
        // The session is signed in before home is built, which home's check in the next lines
        // needs.
        assertTrue(AppContext.isLoggedIn());
        // Home is built with the intent the launcher started, against the same singletons the
        // sign-in set.
        FragmentActivity main = start(home);
        // A home screen that finished at once, for example by sending a signed-out user back,
        // would fail here.
        assertFalse(main.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheIncorrectPasswordErrorAndStaysOnTheLoginPage() {
        // Same page as the success test, but with a password the account does not have.
        OnBoardingActivity activity = openLoginPage();
        signIn(activity, "alice@example.com", "not-her-password");

        // The login fragment's error text view is looked up on the activity, which hosts its
        // views.
        TextView error = activity.findViewById(R.id.text_error_msg);
        // The shown text must be the app's incorrect-password string, compared in the current
        // locale.
        assertEquals(activity.getString(R.string.L_The_Email_Or_Password_You_Entered_Incorrect_Please_Try_Again),
                error.getText().toString());
        // isShown checks the view and all its parents are visible, not only its own visibility.
        assertTrue(error.isShown());
        // Nothing may be started after a refused sign-in.
        assertNull(nextStarted());
        // The launcher stays open on the login page.
        assertFalse(activity.isFinishing());
    }

    /** Up after a refused sign-in, then Log in again: the new page is empty, with no earlier error. */
    @Test
    public void aNewLoginPageShowsNoErrorOfAnEarlierPage() {
        // A refused sign-in leaves its error shown on this first login page.
        OnBoardingActivity activity = openLoginPage();
        signIn(activity, "bob@example.com", "not-his-password");
        // Precondition for the check at the end: the error really is visible before the page is
        // left.
        assertTrue(activity.findViewById(R.id.text_error_msg).isShown());

        // Screens.find with a null text returns an ImageButton inside the toolbar; a Toolbar draws
        // its navigation (Up) button as an ImageButton, so this taps Up.
        testing.Screens.find(activity.findViewById(R.id.toolbar), android.widget.ImageButton.class, null).performClick();
        // Lets the back step run before the launcher's button is tapped again.
        ShadowLooper.idleMainLooper();
        // The launcher's Log in button opens a new login page.
        click(activity, R.id.continue_button);
        // The fragment on top is a login page again.
        assertTrue(shown(activity) instanceof AccountLoginFragment);
        // The new page's error view is hidden, so no error state carried over from the earlier
        // page.
        assertFalse(activity.findViewById(R.id.text_error_msg).isShown());
    }

    /**
     * A login page opened for an org that signs people in by phone number, built straight from the
     * launcher's login intent.
     */
    @Test
    public void signInWithPhoneAndPasswordWhereTheOrgSignsUpByPhone() {
        // the login page of an org that signs people up by phone number (stubs/seed-accounts.json)
        OnBoardingActivity activity = Robolectric.buildActivity(OnBoardingActivity.class,
                OnBoardingActivity.createLoginIntent(RuntimeEnvironment.getApplication(), "open.example.com",
                        null, null, null, true, false, null, false)).setup().get();
        // The org's login settings are applied by posts to the main looper, which this runs before
        // the views are checked.
        ShadowLooper.idleMainLooper();
        // A phone-first page offers the switch to email.
        assertTrue(activity.findViewById(R.id.switch_email_or_phone).isShown());
        // The phone input shows in place of the email field.
        assertTrue(activity.findViewById(R.id.phone_number_view_login).isShown());
        // The email field is hidden on a phone-first page.
        assertFalse(activity.findViewById(R.id.login_email).isShown());

        // The phone number view is compound, so field() finds its EditText to type into.
        field(activity.findViewById(R.id.phone_number_view_login)).setText("+1 201 555 0123");
        ((EditText) activity.findViewById(R.id.login_password)).setText("carol-pass");
        // The password field is the same one the email page uses.
        click(activity, R.id.login_button);

        // A phone sign-in opens the same home screen as an email sign-in.
        Intent home = nextStarted();
        assertNotNull(home);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // The session is signed in.
        assertTrue(AppContext.isLoggedIn());
    }

    // ---- code login: the verification code page ------------------------------------------------

    @Test
    public void codeLoginSendsACodeAndAWrongCodeShowsTheCodeError() {
        // Code login starts from the ordinary login page.
        OnBoardingActivity activity = openLoginPage();
        // The hint below the fields holds a clickable link to log in with a code.
        TextView banner = activity.findViewById(R.id.tv_code_log_in_hint);
        // The hint's text is styled, so it is a Spanned with the link as a ClickableSpan.
        Spanned text = (Spanned) banner.getText();
        // performClick on the TextView does not reach a span, so the first span's onClick runs the
        // link's action directly; a hint with no span throws here on the empty array.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(banner);
        // Lets the switch to code mode run.
        ShadowLooper.idleMainLooper();
        ((EditText) activity.findViewById(R.id.login_email)).setText("alice@example.com");
        // Continue asks for a code to be sent to the entered address.
        click(activity, R.id.btn_continue);

        // The code page is now on top.
        assertTrue(shown(activity) instanceof VerifyVerificationCodeFragment);
        // The code the server kept for the address; it must exist, which shows that one was sent.
        String code = codeSentTo("alice@example.com");
        assertNotNull(code);
        // Picks a six-digit code sure to differ: if the real code is 000000 the wrong one is
        // 111111, else it is 000000.
        String wrong = code.equals("000000") ? "111111" : "000000";
        // Entering the code submits it with no button; the page reacts to the text itself.
        field(activity.findViewById(R.id.verify_code_input)).setText(wrong);
        // Runs the check's result on the main looper.
        ShadowLooper.idleMainLooper();
        TextView error = activity.findViewById(R.id.verify_code_error);
        // The code page shows its error view.
        assertTrue(error.isShown());
        // The error text must be the app's wrong-code string.
        assertEquals(activity.getString(R.string.verify_code_wrong), error.getText().toString());
        // A wrong code starts no screen.
        assertNull(nextStarted());
    }

    @Test
    public void codeLoginWithTheRightCodeOpensTheHomeScreen() {
        // Same path as the wrong-code test up to the code page.
        OnBoardingActivity activity = openLoginPage();
        TextView banner = activity.findViewById(R.id.tv_code_log_in_hint);
        Spanned text = (Spanned) banner.getText();
        // Runs the code-login link in the hint directly, as above.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(banner);
        ShadowLooper.idleMainLooper();
        ((EditText) activity.findViewById(R.id.login_email)).setText("alice@example.com");
        // Continue sends the code for the entered address.
        click(activity, R.id.btn_continue);

        // The right code, read from the account's stored values, is entered.
        field(activity.findViewById(R.id.verify_code_input)).setText(codeSentTo("alice@example.com"));
        // Lets the code's check finish before dialogs are read.
        ShadowLooper.idleMainLooper();
        // The latest dialog Robolectric saw shown, or null when none was shown.
        android.app.Dialog confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Only a shown AlertDialog is answered, so the test passes whether or not the org asks to
        // confirm.
        if (confirm instanceof androidx.appcompat.app.AlertDialog && confirm.isShowing()) {
            // the org asks to confirm joining it first
            ((androidx.appcompat.app.AlertDialog) confirm).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs what accepting posted before the next started intent is read.
            ShadowLooper.idleMainLooper();
        }
        // The right code opens the home screen.
        Intent home = nextStarted();
        assertNotNull(home);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // The session is signed in after code login.
        assertTrue(AppContext.isLoggedIn());
    }

    /** The login page's "log in with a code instead", then Continue with the address. */
    private static void askForACode(OnBoardingActivity activity, String email) {
        // The same steps as in the code-login tests: the hint's link switches to code mode.
        TextView banner = activity.findViewById(R.id.tv_code_log_in_hint);
        Spanned text = (Spanned) banner.getText();
        // Runs the first ClickableSpan's action, since a tap on the TextView would not reach the
        // span.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(banner);
        // Lets the page switch to code mode before its field is filled.
        ShadowLooper.idleMainLooper();
        ((EditText) activity.findViewById(R.id.login_email)).setText(email);
        // Continue with the address entered asks for the code.
        click(activity, R.id.btn_continue);
    }

    /** On the code page the phone is turned twice; the page stays, and Back returns to the login page behind it. */
    @Test
    public void theCodePageTurnedTwiceStaysAndBackReturnsToTheLoginPage() {
        // The controller is kept, unlike launch(), so that recreate() can destroy and rebuild the
        // activity.
        org.robolectric.android.controller.ActivityController<OnBoardingActivity> launcher =
                Robolectric.buildActivity(OnBoardingActivity.class).setup();
        // Each step reads launcher.get(), because after recreate() the controller holds a new
        // activity instance and an earlier reference would be the destroyed one.
        click(launcher.get(), R.id.continue_button);
        // Asks for a code for the address, which shows the code page.
        askForACode(launcher.get(), "alice@example.com");
        // Precondition: the code page is on top before the turns.
        assertTrue(shown(launcher.get()) instanceof VerifyVerificationCodeFragment);

        // recreate() rebuilds the activity as a configuration change does, so the fragment manager
        // restores its fragments and back stack into the new instance.
        launcher.recreate();
        ShadowLooper.idleMainLooper();
        // A second recreate checks that the restored state survives being restored again.
        launcher.recreate();
        ShadowLooper.idleMainLooper();
        // The code page is still on top after both rebuilds.
        assertTrue(shown(launcher.get()) instanceof VerifyVerificationCodeFragment);

        // Back goes through the OnBackPressedDispatcher, which pops the fragment back stack.
        launcher.get().getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        // The login page behind the code page shows again.
        assertTrue(shown(launcher.get()) instanceof AccountLoginFragment);
        // The address typed before the turns is still in the login field.
        assertEquals("alice@example.com", ((EditText) launcher.get().findViewById(R.id.login_email)).getText().toString());
    }

    /**
     * A code refused for an unknown address, then Up and Log in: the new page shows no earlier
     * refusal; its own code's page notes that the code was sent, and its Up returns to the login page.
     */
    @Test
    public void aRefusedCodeShowsOnNoNewLoginPageAndUpFromTheCodePageReturnsToTheLoginPage() {
        // The code is asked for an address with no account.
        OnBoardingActivity activity = openLoginPage();
        askForACode(activity, "nobody@example.com");
        // The refusal shows as a dialog; getLatestDialog would be null if none was shown, and the
        // next line would throw.
        android.app.Dialog refused = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(refused.isShowing());
        // Dismissed, so the check after the new page sees it closed.
        refused.dismiss();

        // The toolbar's Up button, the ImageButton in the toolbar, leaves the login page.
        testing.Screens.find(activity.findViewById(R.id.toolbar), android.widget.ImageButton.class, null).performClick();
        ShadowLooper.idleMainLooper();
        // The launcher's Log in opens a new login page.
        click(activity, R.id.continue_button);
        assertTrue(shown(activity) instanceof AccountLoginFragment);
        // The latest dialog is still the dismissed one when no other was shown, so this proves no
        // refusal dialog shows on the new page.
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());

        // A known address now gets a code.
        askForACode(activity, "alice@example.com");
        assertTrue(shown(activity) instanceof VerifyVerificationCodeFragment);
        // The code page's note that the code was sent.
        TextView sent = activity.findViewById(R.id.verify_code_sent);
        assertTrue(sent.isShown());
        // The note must read as the app's code-sent title.
        assertEquals(activity.getString(R.string.message_verification_code_resent_title), sent.getText().toString());
        // Up from the code page's own toolbar, whose navigation button is an ImageButton.
        testing.Screens.find(activity.findViewById(R.id.verify_code_toolbar), android.widget.ImageButton.class, null).performClick();
        ShadowLooper.idleMainLooper();
        // Up from the code page returns to the login page, not to the launcher.
        assertTrue(shown(activity) instanceof AccountLoginFragment);
        // Leaving the code page starts no screen.
        assertNull(nextStarted());
        // The launcher stays open throughout.
        assertFalse(activity.isFinishing());
    }

    /** A code refused on its page, then Up and a new code asked for: the new page shows no refusal. */
    @Test
    public void aRefusedCodeShowsOnNoNewCodePage() {
        // The code page for a known address.
        OnBoardingActivity activity = openLoginPage();
        askForACode(activity, "alice@example.com");
        String code = codeSentTo("alice@example.com");
        // A code sure to differ from the real one, as in the wrong-code test.
        field(activity.findViewById(R.id.verify_code_input)).setText(code.equals("000000") ? "111111" : "000000");
        ShadowLooper.idleMainLooper();
        // The refusal is shown on this code page.
        assertTrue(activity.findViewById(R.id.verify_code_error).isShown());

        // Up from the code page to the login page, where the address is still entered.
        testing.Screens.find(activity.findViewById(R.id.verify_code_toolbar), android.widget.ImageButton.class, null).performClick();
        ShadowLooper.idleMainLooper();
        // Continue asks for a new code for the same address and shows a new code page.
        click(activity, R.id.btn_continue);
        assertTrue(shown(activity) instanceof VerifyVerificationCodeFragment);
        // The new code page does not show the earlier page's error.
        assertFalse(activity.findViewById(R.id.verify_code_error).isShown());
    }

    // ---- two-factor sign-in: a code after the password -------------------------------------------

    /** A password sign-in where the org asks for a code too (stubs/seed-accounts.json): its code page. */
    private static FragmentActivity openTwoFactorPage() throws Exception {
        // The login page of the launcher, with the account of the org that asks for a second
        // factor.
        OnBoardingActivity activity = openLoginPage();
        signIn(activity, "dan@secure.example.com", "dan-pass");
        // After the password, the app starts the two-factor screen.
        Intent next = nextStarted();
        assertNotNull(next);
        // The next screen must be the two-factor activity, not home.
        assertEquals(TwoFAActivity.class.getName(), next.getComponent().getClassName());
        // The password alone does not sign the session in.
        assertFalse(AppContext.isLoggedIn());
        // The two-factor screen is built from the intent the launcher started.
        FragmentActivity page = start(next);
        // Its top fragment is the code page the tests fill in.
        assertTrue(shown(page) instanceof VerifyVerificationCodeFragment);
        return page;
    }

    @Test
    public void twoFactorSignInShowsTheCodeErrorForAWrongCode() throws Exception {
        // Reaches the two-factor code page after the password sign-in.
        FragmentActivity page = openTwoFactorPage();
        // The code stored for the account must exist, which shows the second factor sent one.
        String code = codeSentTo("dan@secure.example.com");
        assertNotNull(code);
        // A wrong code: 111111 when the real code is 000000, else 000000.
        field(page.findViewById(R.id.verify_code_input)).setText(code.equals("000000") ? "111111" : "000000");
        // Runs the check's result posted to the main looper.
        ShadowLooper.idleMainLooper();

        TextView error = page.findViewById(R.id.verify_code_error);
        // The error view shows on the two-factor page.
        assertTrue(error.isShown());
        // The same wrong-code string as on the code-login page.
        assertEquals(page.getString(R.string.verify_code_wrong), error.getText().toString());
        // A refused second factor starts nothing.
        assertNull(nextStarted());
        // The session stays signed out.
        assertFalse(AppContext.isLoggedIn());
    }

    @Test
    public void twoFactorSignInWithTheRightCodeOpensTheHomeScreen() throws Exception {
        // Reaches the code page after a correct password.
        FragmentActivity page = openTwoFactorPage();
        // The right stored code is entered, which submits it.
        field(page.findViewById(R.id.verify_code_input)).setText(codeSentTo("dan@secure.example.com"));
        // Runs the sign-in that the code's check completes.
        ShadowLooper.idleMainLooper();

        // Home is the next started screen.
        Intent home = nextStarted();
        assertNotNull(home);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Only now is the session signed in.
        assertTrue(AppContext.isLoggedIn());
        // The two-factor screen finishes after opening home.
        assertTrue(page.isFinishing());
    }

    // ---- SSO: the org's identity provider ------------------------------------------------------

    @Test
    public void ssoSignInOpensTheOrgsIdentityProviderWhichReturnsToTheApp() throws Exception {
        // a build whose server is the Open Org's (as WLApplication sets up its app domain); that
        // org signs its clients in through an identity provider (stubs/seed-accounts.json)
        res.DomainConfig.setupDomain("open.example.com", null);
        // The core is set up for the org's domain before the launcher reads its sign-in options.
        app.binder2.MepCoreManager.getInstance().init(RuntimeEnvironment.getApplication(), "open.example.com");
        // Without a browser, an https ACTION_VIEW intent resolves to no activity on the shadow
        // package manager.
        installBrowser();

        // The launcher of the org's build.
        OnBoardingActivity activity = launch();
        // the org's sign-in options load on a background thread
        for (int tries = 0; tries < 100 && !activity.findViewById(R.id.primary_login).isShown(); tries++) {
            // Runs whatever the loading thread has posted so far.
            ShadowLooper.idleMainLooper();
            // Gives the background thread time to go on.
            Thread.sleep(20);
        }
        // Fails here if the options never loaded within the polling time.
        assertTrue(activity.findViewById(R.id.primary_login).isShown());
        // With single sign-on, the launcher's Log in button is hidden.
        assertFalse(activity.findViewById(R.id.continue_button).isShown());
        // The primary login button starts the identity provider's sign-in.
        click(activity, R.id.primary_login);

        // The browser intent that opens the provider's start page.
        Intent page = nextStarted();
        assertNotNull(page);
        // A VIEW intent, which the browser added above can take.
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The URI must point at the org's server, its startSSO path and the org's provider id.
        Uri start = page.getData();
        assertEquals("open.example.com", start.getHost());
        assertEquals("/sp/startSSO", start.getPath());
        // The provider id must be the one the org declares.
        assertEquals("idp-open", start.getQueryParameter("idpid"));
        // the provider sends the browser back to the target it was given: a link the app takes
        Intent back = new Intent(Intent.ACTION_VIEW, sso.SsoIdentityProvider.answer(start));
        // Resolves the return link the way the system would, against the manifest's intent
        // filters.
        android.content.pm.ResolveInfo handler =
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(back, 0);
        // The link must be taken by the app's scheme activity.
        assertEquals(MoxoSchemeActivity.class.getName(), handler.activityInfo.name);
        // The return link asks the app to log in.
        assertEquals("login", back.getData().getQueryParameter("action"));
    }

    // ---- sign up -------------------------------------------------------------------------------

    /** The sign-up page of an org, as the launcher's Sign up button opens it, with an address entered. */
    private static OnBoardingActivity signUpWith(String domain, String email) {
        // The launcher as its Sign up button opens it, for the org given by domain.
        OnBoardingActivity activity = Robolectric.buildActivity(OnBoardingActivity.class,
                OnBoardingActivity.createSignupIntent(RuntimeEnvironment.getApplication(),
                        new app.model2.OrgInfo(domain, null), null, null, null)).setup().get();
        // Runs the posts of the sign-up page's setup before its field is filled.
        ShadowLooper.idleMainLooper();
        ((EditText) activity.findViewById(R.id.login_email)).setText(email);
        // Continue with the address; which page follows depends on the org and on whether the
        // address already has an account.
        click(activity, R.id.btn_continue);
        // Returned with the next page on top, for the caller to check.
        return activity;
    }

    @Test
    public void signUpVerifiesTheCodeThenMakesTheAccountAndSignsIn() {
        // A new address at an org that lets people sign up.
        OnBoardingActivity activity = signUpWith("open.example.com", "dave@open.example.com");
        // A new address gets the sign-up code page.
        assertTrue(shown(activity) instanceof signup.VerifySignupCodeFragment);
        // The code page shows its note that the code was sent.
        assertTrue(activity.findViewById(R.id.verify_code_sent).isShown());
        // The right stored code, found among pending members when the address has no account yet.
        field(activity.findViewById(R.id.verify_code_input)).setText(codeSentTo("dave@open.example.com"));
        // the confirmed code stays in view a moment before the page goes on
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        // After the code, the page that asks for name and password.
        assertTrue(shown(activity) instanceof signup.ConfirmSignupFragment);

        ((EditText) activity.findViewById(R.id.signup_first_name)).setText("Dave");
        ((EditText) activity.findViewById(R.id.signup_last_name)).setText("Dunn");
        ((EditText) activity.findViewById(R.id.login_password)).setText("Dave-pass1");
        // Continue creates the account with the entered name and password.
        click(activity, R.id.btn_continue);

        // Sign-up ends on the home screen.
        Intent home = nextStarted();
        assertNotNull(home);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // The new account accepts the password chosen at sign-up.
        assertEquals("signed in", signInDirectly("dave@open.example.com", "Dave-pass1"));
    }

    @Test
    public void signingUpWithAnAddressThatHasAnAccountGuidesToSignIn() {
        // An address that already has an account at the org.
        OnBoardingActivity activity = signUpWith("open.example.com", "carol@open.example.com");
        // The sign-up flow shows the existing-user page instead of a code page.
        assertTrue(shown(activity) instanceof signup.ExistingUserSignupFragment);
        // No code is stored for the address, so none was sent.
        assertNull(codeSentTo("carol@open.example.com"));

        // The page's continue leads to sign-in.
        click(activity, R.id.btn_continue);
        // The login page shows next.
        assertTrue(shown(activity) instanceof AccountLoginFragment);
        // The address carries over into the login field.
        assertEquals("carol@open.example.com",
                ((EditText) activity.findViewById(R.id.login_email)).getText().toString());
    }

    /** Told at sign-up that the address has an account, the user logs in with a code on the login page this opens. */
    @Test
    public void aCodeLoginAfterSignUpFoundAnAccountNotesTheCodeSentAndSignsIn() {
        // An address with an account reaches the existing-user page.
        OnBoardingActivity activity = signUpWith("open.example.com", "ivy@open.example.com");
        // The existing-user page's continue opens the login page.
        click(activity, R.id.btn_continue);
        // Code login from that page, as on the launcher's login page.
        askForACode(activity, "ivy@open.example.com");
        // The code page is on top.
        assertTrue(shown(activity) instanceof VerifyVerificationCodeFragment);
        // No dialog shows over the code page.
        testing.Screens.assertNoDialogShowing();
        // The note that a code was sent shows.
        assertTrue(activity.findViewById(R.id.verify_code_sent).isShown());

        // The right stored code is entered.
        field(activity.findViewById(R.id.verify_code_input)).setText(codeSentTo("ivy@open.example.com"));
        // No idle comes between the code and this read, so the home start must happen during the
        // text change itself.
        Intent home = nextStarted();
        assertNotNull(home);
        // Home opens after the code.
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void signingUpWhereTheOrgLetsNoOneSignUpGuidesToContactIt() {
        // An org that lets no one sign up.
        OnBoardingActivity activity = signUpWith("example.com", "erin@example.com");
        // The address gets the invalid-user page, which points the user to contact the org.
        assertTrue(shown(activity) instanceof signup.InvalidUserSignupFragment);
        // No code is stored, so none was sent.
        assertNull(codeSentTo("erin@example.com"));
    }

    /** The launcher's main button reads as what it does: it opens the login page. */
    @Test
    public void theLaunchersMainButtonReadsLogInAndOpensTheLoginPage() {
        // The launcher as it first opens, for the default org.
        OnBoardingActivity activity = launch();
        // The button's text is the app's Log in string.
        assertEquals(activity.getString(R.string.Log_in), ((TextView) activity.findViewById(R.id.continue_button)).getText().toString());
        // The same button opens the login page.
        click(activity, R.id.continue_button);
        assertTrue(shown(activity) instanceof AccountLoginFragment);
    }

    /** Back on the sign-up code page goes back to the address page, which stays. */
    @Test
    public void backOnTheSignUpCodePageReturnsToTheAddressPage() {
        // The sign-up code page for a new address.
        OnBoardingActivity activity = signUpWith("open.example.com", "dave@open.example.com");
        // Precondition: the code page is on top.
        assertTrue(shown(activity) instanceof signup.VerifySignupCodeFragment);
        // Back through the dispatcher pops the code page.
        activity.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        // The address page of sign-up is on top again.
        assertTrue(shown(activity) instanceof signup.NewUserSignupFragment);
    }

    // ---- forgot password ----------------------------------------------------------------------

    @Test
    public void forgotPasswordSendsACodeAndTheNewPasswordSignsIn() throws Exception {
        // Forgot password starts from the login page's link.
        OnBoardingActivity login = openLoginPage();
        // The link starts the password reset screen.
        click(login, R.id.text_forget_password);
        Intent intent = nextStarted();
        // The reset screen is its own activity.
        assertEquals(ForgotPasswordActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the started intent.
        FragmentActivity forgot = start(intent);

        ((EditText) forgot.findViewById(R.id.reset_account_input)).setText("alice@example.com");
        // Sends a reset code to the typed address.
        click(forgot, R.id.reset_send);
        // The reset flow's code page is on top.
        assertTrue(shown(forgot) instanceof VerifyCodeFragment);
        // The reset code page's input is compound, so field() finds its EditText; the stored code
        // is entered.
        field(forgot.findViewById(R.id.verify_code_view)).setText(codeSentTo("alice@example.com"));
        // the code page shows its progress for a moment before it goes on
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        // A right code opens the new password step.
        assertTrue(shown(forgot) instanceof SetNewPasswordFragment);

        // The new password view is compound as well.
        field(forgot.findViewById(R.id.new_password_view)).setText("Alice-new-pass1");
        // Submits the new password.
        click(forgot, R.id.new_password_submit);
        // The old password is now refused with error code 400, compared as a boxed Integer.
        assertEquals(400, signInDirectly("alice@example.com", "alice-pass"));
        // The new password signs in.
        assertEquals("signed in", signInDirectly("alice@example.com", "Alice-new-pass1"));
    }

    @Test
    public void aWrongResetCodeDoesNotOpenTheNewPasswordStep() throws Exception {
        // A reset code sent for a known address.
        FragmentActivity forgot = sendResetCodeFromTheLoginPage("alice@example.com");
        String code = codeSentTo("alice@example.com");
        // A wrong code: 111111 when the real code is 000000, else 000000.
        field(forgot.findViewById(R.id.verify_code_view)).setText(code.equals("000000") ? "111111" : "000000");
        // The same two seconds the right code takes to move on.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        // Still on the code page: a wrong code never reaches the new password step.
        assertTrue(shown(forgot) instanceof VerifyCodeFragment);
        // The old password still works, so nothing was changed.
        assertEquals("signed in", signInDirectly("alice@example.com", "alice-pass"));
    }

    /** An address with no account gets no code page: the reset page stays and tells why. */
    @Test
    public void aResetForAnUnknownAddressStaysOnTheResetPage() throws Exception {
        // A reset for an address with no account.
        FragmentActivity forgot = sendResetCodeFromTheLoginPage("no.such.person@example.com");
        // The address page stays; no code page opens.
        assertTrue(shown(forgot) instanceof recovery.SendResetLinkFragment);
        // The latest shown dialog; if none was shown this is null and the next line throws.
        android.app.Dialog error = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The dialog's window holds a TextView with the no-account text.
        assertNotNull(testing.Screens.find(error.getWindow().getDecorView(), TextView.class, "No such account"));
    }

    /** The login page's Forgot password, with a reset code asked for the address. */
    private FragmentActivity sendResetCodeFromTheLoginPage(String address) throws Exception {
        // Opens the reset screen from a fresh login page.
        click(openLoginPage(), R.id.text_forget_password);
        // Builds the reset screen from the intent the link started.
        FragmentActivity forgot = start(nextStarted());
        ((EditText) forgot.findViewById(R.id.reset_account_input)).setText(address);
        // Sends the code and returns with the resulting page on top.
        click(forgot, R.id.reset_send);
        return forgot;
    }

    // ---- change password, sign out --------------------------------------------------------------

    /** The user's own account page, as the home toolbar's account item opens it after a sign-in on the launcher. */
    private static FragmentActivity accountPage(String email, String password) throws Exception {
        // A fresh login page from the launcher, then the account page.
        return accountPage(openLoginPage(), email, password);
    }

    /** The user's own account page after a sign-in on this login page. */
    private static FragmentActivity accountPage(OnBoardingActivity loginPage, String email, String password) throws Exception {
        // The account must sign in with its password alone, since the next started intent is taken
        // as home.
        signIn(loginPage, email, password);
        // Home built from the intent the sign-in started.
        FragmentActivity home = start(nextStarted());
        ((androidx.appcompat.widget.Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_account, 0);
        // The account page, started by the menu item, is built and returned.
        return start(nextStarted());
    }

    @Test
    public void profileEditsShownSaveSavesTheNewName() throws Exception {
        // The account page of a signed-in account.
        FragmentActivity account = accountPage("alice@example.com", "alice-pass");
        // The edit button opens the profile edit page as a fragment.
        account.findViewById(R.id.fab_edit).performClick();
        // Runs the fragment transaction the button posted.
        ShadowLooper.idleMainLooper();
        // The edit page is the fragment on top.
        Fragment edit = shown(account);
        // Compared by class name, so the edit fragment's class is not imported.
        assertEquals("profile.ProfileEditFragment", edit.getClass().getName());
        ((EditText) edit.requireView().findViewById(R.id.name_input)).setText("Alice Green");
        // Save is the toolbar's action view, not a plain menu item.
        View save = ((androidx.appcompat.widget.Toolbar) edit.requireView().findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.menu_save).getActionView();
        // The message shows when Save is hidden.
        assertTrue("Save is not shown in the toolbar", save.isShown());
        // The button inside the action view is what takes the tap.
        save.findViewById(R.id.btn_menu).performClick();
        // Runs the save posted by the click.
        ShadowLooper.idleMainLooper();
        // The profile interactor's current user carries the new name.
        assertEquals("Alice Green", app.interactor.MyProfileInteractorImpl.getInstance().getCurrentUser().getName());
    }

    /** Log out tapped on the account page, and the login page of the launcher that it shows. */
    private static OnBoardingActivity logOut(FragmentActivity account) throws Exception {
        // Log out starts the launcher.
        click(account, R.id.log_out);
        // The started screen must be the launcher, or this cast throws.
        OnBoardingActivity launcher = (OnBoardingActivity) start(nextStarted());
        // The launcher's Log in opens the login page, which accountPage(loginPage, ...) needs on
        // top.
        click(launcher, R.id.continue_button);
        return launcher;
    }

    /** After Log out and Bob's session on the same device, her rename shows on her account page at once. */
    @Test
    public void aRenameInALaterSessionShowsOnHerAccountPageAtOnce() throws Exception {
        // Reads inside out: the first account signs in, signs out; the second signs in on the same
        // launcher, then signs out.
        FragmentActivity bobs = accountPage(logOut(accountPage("alice@example.com", "alice-pass")), "bob@example.com", "bob-pass");
        // The first account signs in again and opens its account page.
        FragmentActivity account = accountPage(logOut(bobs), "alice@example.com", "alice-pass");
        // The edit page of the profile.
        account.findViewById(R.id.fab_edit).performClick();
        // Runs the transaction that shows the edit page.
        ShadowLooper.idleMainLooper();
        // The edit page's own view, where the fields and its toolbar live.
        View edit = shown(account).requireView();
        ((EditText) edit.findViewById(R.id.name_input)).setText("Alicia Adams");
        ((androidx.appcompat.widget.Toolbar) edit.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_save).getActionView()
                .findViewById(R.id.btn_menu).performClick();
        // Runs the save.
        ShadowLooper.idleMainLooper();
        // The account page under the edit page shows the new name without being opened again.
        assertEquals("Alicia Adams", ((TextView) account.findViewById(R.id.tv_name)).getText().toString());
        // No alert is left open after the save.
        testing.Screens.assertNoAlertLeft();
    }

    @Test
    public void avatarOfTheProfileEditsOffersTakePhotoAndChooseFromPhotos() throws Exception {
        // The account page of a signed-in account.
        FragmentActivity account = accountPage("alice@example.com", "alice-pass");
        // Opens the profile edit page.
        account.findViewById(R.id.fab_edit).performClick();
        ShadowLooper.idleMainLooper();
        // The avatar on the edit page opens a popup of photo sources.
        shown(account).requireView().findViewById(R.id.avatar).performClick();
        // The latest popup window's content is a ListView of menu items.
        android.widget.ListView sources = (android.widget.ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The first source takes a photo.
        assertEquals("Take photo", ((android.view.MenuItem) sources.getAdapter().getItem(0)).getTitle().toString());
        // The second chooses from photos.
        assertEquals("Choose from photos", ((android.view.MenuItem) sources.getAdapter().getItem(1)).getTitle().toString());
    }

    @Test
    public void changePasswordChecksTheOldPasswordThenSavesTheNewOne() throws Exception {
        // The account page of an account that has a password.
        FragmentActivity profile = accountPage("alice@example.com", "alice-pass");
        // an account with a password changes it (the change flow asks for the current one first)
        View password = profile.findViewById(R.id.layout_password);
        // Screens.find returns a TextView with that text, or null when the row reads otherwise.
        assertNotNull(testing.Screens.find(password, TextView.class, profile.getString(R.string.Change_password)));
        // The row starts the change password screen.
        password.performClick();
        // The change screen, first asking for the current password.
        FragmentActivity change = start(nextStarted());

        ((EditText) change.findViewById(R.id.password_input)).setText("not-her-password");
        // A wrong current password is submitted.
        click(change, R.id.password_submit);
        // The change step does not open for a wrong password.
        assertFalse(shown(change) instanceof ChangePasswordFragment);

        ((EditText) change.findViewById(R.id.password_input)).setText("alice-pass");
        // The right current password is submitted.
        click(change, R.id.password_submit);
        // The change step is now on top.
        assertTrue(shown(change) instanceof ChangePasswordFragment);
        // The new password view is compound, so field() finds its EditText.
        field(change.findViewById(R.id.password_text_view)).setText("Alice-new-pass2");
        // Save sits on the page's own toolbar, the screen's action bar
        androidx.appcompat.widget.Toolbar toolbar = shown(change).requireView().findViewById(R.id.toolbar);
        // Save's action view holds the button that takes the tap.
        toolbar.getMenu().findItem(R.id.action_save).getActionView().findViewById(R.id.btn_menu).performClick();
        // Runs the save.
        ShadowLooper.idleMainLooper();

        // The account now accepts the new password.
        assertEquals("signed in", signInDirectly("alice@example.com", "Alice-new-pass2"));
    }

    /** The change step reached and the screen turned, then Back: the password step below still takes the password. */
    @Test
    public void thePasswordStepStillSubmitsAfterTheChangeStepIsTurnedAndLeft() throws Exception {
        // The account page's password row starts the change screen.
        accountPage("alice@example.com", "alice-pass").findViewById(R.id.layout_password).performClick();
        // Built with a kept controller so recreate() can be called on it.
        org.robolectric.android.controller.ActivityController<com.belrazo.mepsdk.profile.password.ChangePasswordActivity> change =
                Robolectric.buildActivity(com.belrazo.mepsdk.profile.password.ChangePasswordActivity.class, nextStarted()).setup();
        // Runs the screen's first posts.
        ShadowLooper.idleMainLooper();
        ((EditText) change.get().findViewById(R.id.password_input)).setText("alice-pass");
        // The right current password opens the change step.
        click(change.get(), R.id.password_submit);
        // Precondition: the change step is on top.
        assertTrue(shown(change.get()) instanceof ChangePasswordFragment);

        // The change step is rebuilt as on a configuration change; change.get() then returns the
        // new activity.
        change.recreate();
        ShadowLooper.idleMainLooper();
        // Back on the new instance leaves the restored change step.
        change.get().onBackPressed();
        ShadowLooper.idleMainLooper();
        ((EditText) change.get().findViewById(R.id.password_input)).setText("alice-pass");
        // Submitting on the restored step must still work after the rebuild.
        click(change.get(), R.id.password_submit);
        // The change step opens again.
        assertTrue(shown(change.get()) instanceof ChangePasswordFragment);
    }

    @Test
    public void signOutRemovesTheSignedInAccount() {
        // A session signed in through the login page.
        OnBoardingActivity activity = openLoginPage();
        signIn(activity, "alice@example.com", "alice-pass");
        // The home intent is read and dropped; only the account state matters here.
        nextStarted();
        // The account manager singleton holds the signed-in account.
        AccountManager accounts = AccountManager.getInstance();
        // A current account exists before sign-out.
        assertNotNull(accounts.getCurrentAccount());

        // A one-element array lets the listener store the removed account.
        final AccountEntity[] removed = {null};
        // Sign-out reports through one of the listener's callbacks; the two removal callbacks both
        // store the account.
        accounts.logoutCurrentAccount(new AccountManager.SwitchListener() {
            @Override
            public void onLastAccountRemoved(AccountEntity account) {
                // Called when the removed account was the only one.
                removed[0] = account;
            }

            @Override
            public void onAccountSwitched(AccountEntity fromAccount, AccountEntity toAccount) {
            }

            @Override
            public void onAccountRemoved(AccountEntity account) {
                // Called when an account is removed with others left.
                removed[0] = account;
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        });
        // Runs the sign-out's callbacks posted to the main looper.
        ShadowLooper.idleMainLooper();
        // One of the removal callbacks ran.
        assertNotNull(removed[0]);
        // No account is signed in afterwards.
        assertFalse(AppContext.isLoggedIn());
    }

    @Test
    public void aSecondAccountIsSwitchedToAndSigningItOutReturnsToTheFirst() {
        // The first account is signed in through the login page.
        OnBoardingActivity activity = openLoginPage();
        signIn(activity, "alice@example.com", "alice-pass");
        // The home intent is read and dropped.
        nextStarted();
        AccountManager accounts = AccountManager.getInstance();
        // Kept so its id can be compared after the sign-out.
        AccountEntity alice = accounts.getCurrentAccount();

        // Captured records the callback's value or its error code.
        testing.Captured<AccountEntity> added = new testing.Captured<>();
        // A second account is added with its org's domain and credentials, without any screen.
        accounts.addAccountWithCredentials("open.example.com", null, "carol@open.example.com", "carol-pass", added);
        // Runs the add's callbacks.
        ShadowLooper.idleMainLooper();
        // The second account was added.
        assertNotNull(added.value);
        testing.Captured<Void> switched = new testing.Captured<>();
        // Switches the session to the added account.
        accounts.switchAccount(added.value, false, switched);
        ShadowLooper.idleMainLooper();
        // A null error code means the switch succeeded.
        assertNull(switched.errorCode);
        // The current account is now the second one.
        assertEquals("carol@open.example.com", accounts.getCurrentAccount().getEmail());

        // A one-element array lets the listener store the account switched to.
        final AccountEntity[] movedTo = {null};
        accounts.logoutCurrentAccount(new AccountManager.SwitchListener() {
            @Override
            public void onLastAccountRemoved(AccountEntity account) {
            }

            @Override
            public void onAccountSwitched(AccountEntity fromAccount, AccountEntity toAccount) {
                // Called when the sign-out moves the session to another stored account.
                movedTo[0] = toAccount;
            }

            @Override
            public void onAccountRemoved(AccountEntity account) {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        });
        // the switch ends after the org's terms load on a background thread
        for (int tries = 0; tries < 100 && movedTo[0] == null; tries++) {
            // Runs what the background load posted.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Stops waiting if the thread is interrupted; the assertion below then reports the
                // result.
                break;
            }
        }
        // The switch callback ran.
        assertNotNull(movedTo[0]);
        // The session moved back to the first account, compared by id.
        assertEquals(alice.getId(), movedTo[0].getId());
        assertEquals("alice@example.com", accounts.getCurrentAccount().getEmail());
        // Still signed in after the switch back.
        assertTrue(AppContext.isLoggedIn());
        // The signed-out account is gone, leaving only the first.
        assertEquals(1, accounts.getAccounts().size());
    }

    @Test
    public void aLoginLinkOfAnotherOrgAddsItsAccountAndANotificationOfTheFirstSwitchesBack() throws Exception {
        // a link from outside (as the manifest hands it to MoxoSchemeActivity) while Alice is signed in
        OnBoardingActivity activity = openLoginPage();
        signIn(activity, "alice@example.com", "alice-pass");
        // Home opens for the first account.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Kept for its user id, which the push below names.
        AccountEntity alice = AccountManager.getInstance().getCurrentAccount();
        // A chat is created for the first account, which the push below opens.
        testing.Captured<app.model2.UserBinder> plans = new testing.Captured<>();
        // Creates the chat named Plans for the first account.
        new app.interactor.UserBindersInteractorImpl().createBinder2("Plans", false, false, plans);

        // The link's scheme is the app name lowercased with Locale.ROOT, so a device locale cannot
        // change letters; setClass makes the intent explicit for start().
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(
                MEPClient.getAppName().toLowerCase(java.util.Locale.ROOT) + "://open.example.com?action=login"))
                .setClass(RuntimeEnvironment.getApplication(), MoxoSchemeActivity.class);
        // The scheme activity takes the link and starts the next screen.
        start(link);
        // The screen the link started.
        Intent next = nextStarted();
        assertNotNull(next);
        // While signed in, a login link opens the add-account screen, not the launcher.
        assertEquals(com.belrazo.mepwl.login.AddAccountActivity.class.getName(), next.getComponent().getClassName());
        // the add-account screen: the launcher's pages, then Carol signs in to her org
        FragmentActivity add = start(next);
        // The first page's continue opens the login page.
        click(add, R.id.continue_button);
        // The login page of the link's org is on top.
        assertTrue(shown(add) instanceof AccountLoginFragment);
        // the page is the link's org's: Open Org signs people in by phone first; Carol takes her email
        assertTrue(add.findViewById(R.id.phone_number_view_login).isShown());
        // Switches the page to email.
        click(add, R.id.switch_email_or_phone);
        ((EditText) add.findViewById(R.id.login_email)).setText("carol@open.example.com");
        ((EditText) add.findViewById(R.id.login_password)).setText("carol-pass");
        // Signs the second account in.
        click(add, R.id.login_button);

        // The first screen started after the sign-in.
        Intent home = nextStarted();
        // the stand-in's client holds one session: Carol's ends Alice's first, which the app may report as a
        // sign-out (the launcher) just before it shows Carol's home over it
        if (home != null && OnBoardingActivity.class.getName().equals(home.getComponent().getClassName())) {
            // The intent after the launcher's.
            home = nextStarted();
        }
        // Home must still open.
        assertNotNull(home);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // The add-account screen finishes.
        assertTrue(add.isFinishing());
        // Collected in the manager's order.
        java.util.List<String> emails = new java.util.ArrayList<>();
        for (AccountEntity account : AccountManager.getInstance().getAccounts()) {
            emails.add(account.getEmail());
        }
        // Both accounts are stored, the first one before the added one.
        assertEquals(java.util.Arrays.asList("alice@example.com", "carol@open.example.com"), emails);
        // Home of the second account is brought up before the push arrives.
        start(home);

        // a push of Alice's chat arrives while Carol's account is on; its tap switches to Alice's
        Intent push = new Intent().putExtra("user_id", alice.getUserId()).putExtra("chat_id", plans.value.getBoardId());
        // The app's push service posts the notification as it would on a push.
        com.belrazo.mepwl.fcm.FCMService.showNotification(RuntimeEnvironment.getApplication(), push);
        // The system notification service, shadowed by Robolectric.
        android.app.NotificationManager notifications = (android.app.NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // The first posted notification; the list must not be empty.
        android.app.Notification posted = Shadows.shadowOf(notifications).getAllNotifications().get(0);
        // The saved intent of the notification's PendingIntent is what a tap would start.
        start(Shadows.shadowOf(posted.contentIntent).getSavedIntent());
        // Advances the main looper 1100 ms so the tap's delayed work runs.
        ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS);
        // The chat screen's class name, compared below.
        String chat = com.belrazo.mepsdk.domain.OpenChat.ChatActivity.class.getName();
        // The first screen started after the tap.
        Intent opened = nextStarted();
        // Skips started screens until the chat screen; the loop ends on null when none is left.
        while (opened != null && !chat.equals(opened.getComponent().getClassName())) {
            opened = nextStarted();
        }
        // The chat screen opened.
        assertNotNull(opened);
        // Tapping the push switched the session back to the first account.
        assertEquals("alice@example.com", AccountManager.getInstance().getCurrentAccount().getEmail());
        // Still signed in after the switch.
        assertTrue(AppContext.isLoggedIn());
    }

    @Test
    public void addingAnAccountOfAnOrgThatAsksForACodeIsNotDoneByItsPasswordAlone() {
        // The first account is signed in through the login page.
        OnBoardingActivity activity = openLoginPage();
        signIn(activity, "alice@example.com", "alice-pass");
        // The home intent is read and dropped.
        nextStarted();
        AccountManager accounts = AccountManager.getInstance();

        testing.Captured<AccountEntity> added = new testing.Captured<>();
        // An account of the org that asks for a code, added with its password alone.
        accounts.addAccountWithCredentials("secure.example.com", null, "dan@secure.example.com", "dan-pass", added);
        // Runs the add's callbacks.
        ShadowLooper.idleMainLooper();
        // No account was added.
        assertNull(added.value);
        // errorCode is an Integer, so the expected value is boxed for the Object comparison.
        assertEquals(Integer.valueOf(2087), added.errorCode);
        // The stored accounts are unchanged.
        assertEquals(1, accounts.getAccounts().size());
        // The session stays on the first account.
        assertEquals("alice@example.com", accounts.getCurrentAccount().getEmail());
    }

    /** With Alice signed in, Secure Org's login link: Dan's password, then his mailed code adds his account. */
    @Test
    public void aTwoFactorAccountIsAddedWithItsMailedCode() throws Exception {
        // The first account is signed in through the login page.
        OnBoardingActivity activity = openLoginPage();
        signIn(activity, "alice@example.com", "alice-pass");
        // The home intent is read and dropped.
        nextStarted();
        // A login link of the org that asks for a code, given to the scheme activity.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(MEPClient.getAppName().toLowerCase(java.util.Locale.ROOT)
                + "://secure.example.com?action=login")).setClass(RuntimeEnvironment.getApplication(), MoxoSchemeActivity.class));
        // The add-account screen the link started.
        FragmentActivity add = start(nextStarted());
        // Continue opens the login page of that org.
        click(add, R.id.continue_button);
        ((EditText) add.findViewById(R.id.login_email)).setText("dan@secure.example.com");
        ((EditText) add.findViewById(R.id.login_password)).setText("dan-pass");
        // The second account's password.
        click(add, R.id.login_button);

        // The screen the password sign-in started.
        Intent next = nextStarted();
        // The org asks for its code on the two-factor screen.
        assertEquals(TwoFAActivity.class.getName(), next.getComponent().getClassName());
        // Builds the two-factor screen.
        FragmentActivity page = start(next);
        // The right code stored for the account.
        field(page.findViewById(R.id.verify_code_input)).setText(codeSentTo("dan@secure.example.com"));
        // Runs the sign-in the code completes.
        ShadowLooper.idleMainLooper();
        // The first screen started after the code.
        Intent home = nextStarted();
        // Skips started screens until home; the loop ends on null if home never started.
        while (home != null && !MainActivity.class.getName().equals(home.getComponent().getClassName())) {
            home = nextStarted();
        }
        // Home opened.
        assertNotNull(home);
        // The second account is stored next to the first.
        assertEquals(2, AccountManager.getInstance().getAccounts().size());
        // The session moved to the added account.
        assertEquals("dan@secure.example.com", AccountManager.getInstance().getCurrentAccount().getEmail());
    }

    // ---- links, contact us, support ----------------------------------------------------------

    @Test
    public void aLoginLinkFromOutsideOpensTheLoginPageOfItsOrg() throws Exception {
        // signed out, the launcher on screen; the link is handed to whichever activity the manifest declares for it
        org.robolectric.android.controller.ActivityController<OnBoardingActivity> launcher =
                Robolectric.buildActivity(OnBoardingActivity.class).setup();
        // An implicit link, with no class set, so the manifest's filters decide where it goes.
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse(MEPClient.getAppName().toLowerCase(java.util.Locale.ROOT) + "://open.example.com?action=login"));
        // Resolves the link as the system would.
        android.content.pm.ResolveInfo handler =
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        // The scheme activity takes the link.
        assertEquals(MoxoSchemeActivity.class.getName(), handler.activityInfo.name);
        // The link is made explicit with the resolved class, which start() needs.
        link.setClassName(handler.activityInfo.packageName, handler.activityInfo.name);
        // The scheme activity, built with the link.
        FragmentActivity scheme = start(link);

        // The screen the link started.
        Intent next = nextStarted();
        // Signed out, the link starts the launcher.
        assertEquals(OnBoardingActivity.class.getName(), next.getComponent().getClassName());
        // The scheme activity finishes after passing the link on.
        assertTrue(scheme.isFinishing());
        // the launcher is the one login screen of the task: the link's page opens in it
        launcher.newIntent(next);
        // Runs what the launcher does with the new intent.
        ShadowLooper.idleMainLooper();
        // The link's login page shows in the open launcher.
        assertTrue(shown(launcher.get()) instanceof AccountLoginFragment);
        // The title names the link's org.
        assertEquals("Welcome back to Open Org", ((TextView) launcher.get().findViewById(R.id.login_title)).getText().toString());
    }

    /** The launcher's Log in page is open when a login link of another org arrives: that org's page shows. */
    @Test
    public void aLoginLinkWhileALoginPageIsOpenShowsItsOrgsPage() throws Exception {
        // The launcher with a kept controller, so newIntent can reach it.
        org.robolectric.android.controller.ActivityController<OnBoardingActivity> launcher =
                Robolectric.buildActivity(OnBoardingActivity.class).setup();
        // The launcher's own login page is open first.
        click(launcher.get(), R.id.continue_button);
        // Precondition: the login page is on top.
        assertTrue(shown(launcher.get()) instanceof AccountLoginFragment);
        // A login link of another org, explicit for start().
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(MEPClient.getAppName().toLowerCase(java.util.Locale.ROOT)
                + "://open.example.com?action=login")).setClass(RuntimeEnvironment.getApplication(), MoxoSchemeActivity.class));
        // The launcher intent the scheme activity started is handed to the open launcher.
        launcher.newIntent(nextStarted());
        // Runs the launcher's handling of the new intent.
        ShadowLooper.idleMainLooper();
        // The shown page is still a login page.
        assertTrue(shown(launcher.get()) instanceof AccountLoginFragment);
        // It now shows the link's org.
        assertEquals("Welcome back to Open Org", ((TextView) launcher.get().findViewById(R.id.login_title)).getText().toString());
    }

    @Test
    public void theLaunchersContactUsAndLoginPageAreOfTheAppsOwnOrg() throws Exception {
        // the core as a new process starts it, with no org of an earlier test's user
        app.binder2.MepCoreManager.getInstance().init(RuntimeEnvironment.getApplication(),
                RuntimeEnvironment.getApplication().getString(R.string.app_domain));
        // The launcher for the app's own org.
        OnBoardingActivity activity = launch();
        // Contact us starts its own screen.
        click(activity, R.id.contact_us);
        Intent intent = nextStarted();
        // The contact screen.
        assertEquals(ContactUsActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the started intent.
        FragmentActivity contact = start(intent);
        // The support address is the one the app's own org gives.
        assertEquals("support@example.com", ((TextView) contact.findViewById(R.id.tv_support_email)).getText().toString());
        // The contact screen's toolbar.
        androidx.appcompat.widget.Toolbar bar = contact.findViewById(R.id.toolbar);
        // Its title is the contact-us string.
        assertEquals(contact.getString(R.string.contact_us_title), String.valueOf(bar.getTitle()));

        // The launcher below is still usable and opens its login page.
        click(activity, R.id.continue_button);
        // The login page's title names the app's own org.
        assertEquals("Welcome back to Example Org", ((TextView) activity.findViewById(R.id.login_title)).getText().toString());
    }

    @Test
    public void supportScreenOffersToContactSupport() throws Exception {
        // The support screen built directly from an explicit intent.
        FragmentActivity support = start(new Intent(RuntimeEnvironment.getApplication(), SupportActivity.class));
        // Its contact button shows.
        assertTrue(support.findViewById(R.id.btn_contact_support).isShown());
        // The tap tries to contact support.
        click(support, R.id.btn_contact_support);
        // the default org gives no support address: nothing is sent
        assertNull(nextStarted());
    }

    @Test
    public void signUpIsHiddenWhileTheOrgDoesNotAllowSelfSignUp() {
        // The launcher for the default org.
        OnBoardingActivity activity = launch();
        // The Sign up button stays hidden.
        assertFalse(activity.findViewById(R.id.sign_up).isShown());
    }

    // ---- multi-org builds: the portal address, then the org's SAML provider --------------------

    /**
     * A build that turns on multi_org_mode (a white-label build overrides the build's bool
     * resource), as the portal pages need; the rest is this app's own build.
     */
    public static class MultiOrgBuild extends BuildWithBool {
        public MultiOrgBuild() {
            // Passes the multi-org bool's resource id to turn on.
            super(R.bool.multi_org_mode);
        }
    }

    /** This app's own build with one of its bool resources turned on, as a white-label build does. */
    abstract static class BuildWithBool extends application.WLApplication {
        /**
         * The one bool resource id forced to true.
         */
        private final int boolId;
        /**
         * Built once on first use and then reused for every call.
         */
        private android.content.res.Resources resources;

        BuildWithBool(int boolId) {
            this.boolId = boolId;
        }

        @Override
        public android.content.res.Resources getResources() {
            // Built only after a base context is attached, since super.getResources() reads from
            // it; before that the super call's result is returned as it is.
            if (resources == null && getBaseContext() != null) {
                android.content.res.Resources base = super.getResources();
                // A new Resources over the base's assets, metrics and configuration, so every
                // resource reads as before except the overridden bool.
                resources = new android.content.res.Resources(base.getAssets(), base.getDisplayMetrics(),
                        base.getConfiguration()) {
                    @Override
                    public boolean getBoolean(int id) {
                        // The chosen id always reads true, for example multi_org_mode even where
                        // its resource is false; any other id reads its resource value. Only
                        // getBoolean is overridden, so other ways of reading the bool see the
                        // resource value.
                        return id == boolId || super.getBoolean(id);
                    }
                };
            }
            // Falls back to super while the wrapped Resources is not yet built.
            return resources != null ? resources : super.getResources();
        }
    }

    /**
     * This test runs with the multi-org application, so the login page starts with the portal
     * address.
     */
    @Test
    @org.robolectric.annotation.Config(application = MultiOrgBuild.class)
    public void portalAddressThenTheOrgsSamlProviderSignsIn() throws Exception {
        // Without a browser, the provider's https page would resolve to no activity.
        installBrowser();

        // the login page with no portal yet asks for the portal's address
        org.robolectric.android.controller.ActivityController<OnBoardingActivity> screen =
                Robolectric.buildActivity(OnBoardingActivity.class, OnBoardingActivity.createDefaultLoginIntent(
                        RuntimeEnvironment.getApplication(), null, null, null, null, true)).setup();
        // The launcher instance, kept for the newIntent below.
        OnBoardingActivity activity = screen.get();
        // Runs the page's setup posts.
        ShadowLooper.idleMainLooper();
        // With no portal yet, the portal address page is shown.
        assertTrue(shown(activity) instanceof com.belrazo.mepwl.login.PortalUrlFragment);
        ((EditText) activity.findViewById(R.id.login_site_name)).setText("open.example.com");
        // Continue looks the portal up.
        click(activity, R.id.login_continue);
        // Polls up to 100 times with 20 ms sleeps, about two seconds, until the SAML page shows,
        // since the lookup runs on a background thread.
        for (int tries = 0; tries < 100 && !(shown(activity) instanceof com.belrazo.mepwl.login.SamlSsoLoginFragment); tries++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // Fails here if the SAML page never showed.
        assertTrue(shown(activity) instanceof com.belrazo.mepwl.login.SamlSsoLoginFragment);

        // The SAML page's button starts the provider's sign-in in the browser.
        click(activity, R.id.btn_client_sso_login);
        // The browser intent with the provider's start page.
        Intent page = nextStarted();
        assertNotNull(page);
        // The start page is on the portal's server.
        assertEquals("open.example.com", page.getData().getHost());
        // The provider id of the portal's org.
        assertEquals("idp-open", page.getData().getQueryParameter("idpid"));
        // Carol signs in to the provider, which sends the browser back to the app's link
        Intent back = new Intent(Intent.ACTION_VIEW,
                sso.SsoIdentityProvider.signIn(page.getData(), "carol@open.example.com", "carol-pass"));
        // Resolves the return link against the manifest's intent filters.
        android.content.pm.ResolveInfo handler =
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(back, 0);
        // Made explicit with the resolved class for start().
        back.setClassName(handler.activityInfo.packageName, handler.activityInfo.name);
        // The handling activity takes the link.
        start(back);
        // The screen the link started.
        Intent login = nextStarted();
        // The link hands the sign-in to the launcher.
        assertEquals(OnBoardingActivity.class.getName(), login.getComponent().getClassName());
        // one login screen a task: the link goes to the one that is open
        assertEquals(android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK, RuntimeEnvironment.getApplication()
                .getPackageManager().getActivityInfo(login.getComponent(), 0).launchMode);
        // The launcher intent is handed to the launcher already built.
        screen.newIntent(login);
        // Runs the launcher's sign-in with the link's data.
        ShadowLooper.idleMainLooper();

        // The screen the sign-in started.
        Intent home = nextStarted();
        assertNotNull(home);
        // The SAML sign-in opens home.
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // The session is signed in.
        assertTrue(AppContext.isLoggedIn());
        // The current account is the one the provider signed in.
        assertEquals("carol@open.example.com", AccountManager.getInstance().getCurrentAccount().getEmail());
    }

    // ---- portal setup and the workspace builder ------------------------------------------------

    /**
     * Portal setup as a code sign-up at the central domain starts it (login type 400, so no password
     * yet), here with a name given to prefill.
     */
    @Test
    public void portalSetupAsksForTheOrgNameAndAPasswordBeforeItGoesOn() throws Exception {
        // The setup state carries the name to prefill and the login type 400 the Javadoc notes;
        // the other two fields are null.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), com.belrazo.mepwl.bizportal.CreatePortalActivity.class)
                .putExtra("login_data", new com.belrazo.mepwl.bizportal.setup.PortalSetupState("Alice Adams", 400, null, null));
        // The setup screen is built from the intent with its login_data extra.
        FragmentActivity activity = start(intent);
        // The setup pages are Navigation destinations in nav_host_fragment.
        androidx.navigation.NavController pages =
                androidx.navigation.Navigation.findNavController(activity, R.id.nav_host_fragment);
        // The first destination is the details page.
        assertEquals(R.id.portalInputDetail, pages.getCurrentDestination().getId());
        // The given name is prefilled in the name field.
        assertEquals("Alice Adams", ((EditText) activity.findViewById(R.id.et_fn)).getText().toString());
        // The create button.
        View create = activity.findViewById(R.id.button_create_portal);
        // Create is disabled until an org name is entered.
        assertFalse(create.isEnabled());

        ((EditText) activity.findViewById(R.id.et_org_url)).setText("Adams Consulting");
        // Typing the org name enables Create at once, with no looper idle.
        assertTrue(create.isEnabled());
        // A password field shows, since this login type has no password yet.
        assertTrue(activity.findViewById(R.id.password_view_create_portal).isShown());
        // no password yet: the field shows the rule and the page stays
        click(activity, R.id.button_create_portal);
        // The password view's first child is its TextInputLayout, where the error is set.
        com.google.android.material.textfield.TextInputLayout passwordInput = (com.google.android.material.textfield.TextInputLayout)
                ((ViewGroup) activity.findViewById(R.id.password_view_create_portal)).getChildAt(0);
        // The error is the password-rule string.
        assertEquals(activity.getString(R.string.password_rule_error), String.valueOf(passwordInput.getError()));
        // The page stays on the details destination.
        assertEquals(R.id.portalInputDetail, pages.getCurrentDestination().getId());
    }

    /**
     * A sign-up of the email at the central domain, where there is no org to join, goes on to set up
     * the portal "Adams Consulting" (the owner's password Hana-pass1); answers the setup screen, its
     * last page's button pressed.
     */
    private static FragmentActivity createPortal(String email) throws Exception {
        // Sign-up at the default domain of BizPortalManager, which Kotlin exposes through INSTANCE
        // and its property getter.
        OnBoardingActivity signup = signUpWith(app.interactor.BizPortalManager.INSTANCE.getDEFAULT_DOMAIN(), email);
        // The code stored for the new address, found among pending members.
        field(signup.findViewById(R.id.verify_code_input)).setText(codeSentTo(email));
        // Advances the main looper two seconds for the code page's delayed move.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        // The screen started after the code.
        Intent intent = nextStarted();
        // With no org to join, sign-up starts portal setup.
        assertEquals(com.belrazo.mepwl.bizportal.CreatePortalActivity.class.getName(), intent.getComponent().getClassName());
        // Builds the portal setup screen.
        FragmentActivity activity = start(intent);
        ((EditText) activity.findViewById(R.id.et_fn)).setText("Hana Adams");
        ((EditText) activity.findViewById(R.id.et_org_url)).setText("Adams Consulting");
        // The password view is compound, so field() finds its EditText.
        field(activity.findViewById(R.id.password_view_create_portal)).setText("Hana-pass1");
        // Create with name, org and password filled moves to the invite page.
        click(activity, R.id.button_create_portal);
        // The invite page is the current destination.
        assertEquals(R.id.portalInviteMember, androidx.navigation.Navigation
                .findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId());
        // The invite page's continue ends setup; the screens it starts remain to be read with
        // nextStarted.
        click(activity, R.id.btn_continue);
        return activity;
    }

    @Test
    public void aPortalIsCreatedAndItsOwnerSignedInToItsHome() throws Exception {
        // Sets up the portal for a new address.
        FragmentActivity activity = createPortal("hana@adams.example.com");
        // the home screen opens with the workspace builder over it (the last started comes first)
        Intent builder = nextStarted();
        assertNotNull(builder);
        // The workspace builder opens.
        assertEquals(com.belrazo.mepwl.bizportal.builder.BuildWorkspaceActivity.class.getName(), builder.getComponent().getClassName());
        // Then the home screen under it.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The setup screen finishes.
        assertTrue(activity.isFinishing());
        // The owner is signed in.
        assertTrue(AppContext.isLoggedIn());
        // The owner's password set during setup is accepted.
        assertEquals("signed in", signInDirectly("hana@adams.example.com", "Hana-pass1"));
    }

    /** The builder's template list, once its rows are shown. */
    private static androidx.recyclerview.widget.RecyclerView shownTemplates(FragmentActivity builder) throws Exception {
        // The builder's template list.
        androidx.recyclerview.widget.RecyclerView templates = builder.findViewById(R.id.recyclerview);
        // Polls up to 100 times with 20 ms sleeps, about two seconds, until the list has an
        // adapter and at least one row laid out.
        for (int tries = 0; tries < 100 && (templates.getAdapter() == null || templates.getChildCount() == 0); tries++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // Returned even if no rows showed; a caller's lookup then finds nothing.
        return templates;
    }

    /**
     * The builder that opens over a new portal's home offers the templates that the server shares
     * with new orgs (the new org's Shared_Templates_ID: the stand-in's shared_templates_org).
     */
    @Test
    public void aWorkspaceIsBuiltFromAnOrgTemplateAndItsChatOpens() throws Exception {
        // Sets up a portal for a new address.
        createPortal("hana@adams.example.com");
        // The builder, the first screen read after setup.
        FragmentActivity screen = start(nextStarted());
        // The template row with the Client onboarding title, found among the shown rows.
        View row = testing.Screens.find(shownTemplates(screen), TextView.class, "Client onboarding");
        // The shared template is offered to the new org.
        assertNotNull(row);
        // Picks the template.
        row.performClick();
        // Runs the navigation the pick posted.
        ShadowLooper.idleMainLooper();
        // The builder's pages are Navigation destinations in its container.
        androidx.navigation.NavController pages = androidx.navigation.Navigation.findNavController(screen, R.id.container);
        // The pick opens the template's preview.
        assertEquals(R.id.buildWorkspaceTemplatePreview, pages.getCurrentDestination().getId());
        // the up arrow steps back to the templates (the back key is held by the screen); the template is picked again
        testing.Screens.find(screen.findViewById(R.id.toolbar), android.widget.ImageButton.class, null).performClick();
        // Runs the back navigation.
        ShadowLooper.idleMainLooper();
        // The template list is the current destination again.
        assertEquals(R.id.buildWorkspaceTemplates, pages.getCurrentDestination().getId());
        // The template is picked again from the list shown anew.
        testing.Screens.find(shownTemplates(screen), TextView.class, "Client onboarding").performClick();
        ShadowLooper.idleMainLooper();
        // The preview shows the picked template's title.
        assertEquals("Client onboarding", ((TextView) screen.findViewById(R.id.tv_template_title)).getText().toString());

        // Continue builds the workspace from the template.
        click(screen, R.id.btn_continue);
        // Polls up to 100 times with 20 ms sleeps until the builder finishes, since the build runs
        // off the main thread.
        for (int tries = 0; tries < 100 && !screen.isFinishing(); tries++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // Fails here if the build never ended within the polling time.
        assertTrue(screen.isFinishing());
        // A finishing activity that is not destroyed still keeps its ViewModelStore, so the
        // provider returns the builder's own view model.
        String binderId = new androidx.lifecycle.ViewModelProvider(screen)
                .get(builder.workspace.BuildWorkspaceViewModel.class).getBinderIdLiveData().getValue();
        // The new binder is named after its template.
        assertEquals("Client onboarding", new app.model2.Board(binderId).getName());
    }

    @Test
    @org.robolectric.annotation.Config(application = MultiOrgBuild.class)
    public void findYourPortalSendsTheOrgsPortalAddressToTheUsersEmail() throws Exception {
        // The portal address page of the multi-org application.
        OnBoardingActivity activity = Robolectric.buildActivity(OnBoardingActivity.class, OnBoardingActivity.createDefaultLoginIntent(
                RuntimeEnvironment.getApplication(), null, null, null, null, true)).setup().get();
        // Runs the page's setup posts.
        ShadowLooper.idleMainLooper();
        // The portal address page is shown.
        assertTrue(shown(activity) instanceof com.belrazo.mepwl.login.PortalUrlFragment);
        // the portal address page's FAQ link (shown where the build turns on config_feature_announcement)
        click(activity, R.id.tv_faq);
        // The find screen built from the started intent.
        FragmentActivity find = start(nextStarted());
        // Its top fragment asks for the address.
        assertTrue(shown(find) instanceof com.belrazo.mepwl.login.RetrievePortalUrlFragment);

        ((EditText) find.findViewById(R.id.edit_email)).setText("erik@small.example.com");
        // Continue asks for the portal address to be sent.
        click(find, R.id.btn_continue);
        // Polls up to 100 times with 20 ms sleeps until the screen finishes, since the request
        // runs off the main thread.
        for (int tries = 0; tries < 100 && !find.isFinishing(); tries++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // The screen finishes once the address is sent.
        assertTrue(find.isFinishing());
        // The value stored under portal_address_sent for the address is the org's portal domain.
        assertEquals("small.example.com", sentTo("erik@small.example.com", "portal_address_sent"));
        // A toast names the address the portal was sent to.
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().contains("erik@small.example.com"));
    }

    @Test
    public void findYourPortalForAnAddressWithNoAccountSaysSoAndStays() throws Exception {
        // The find screen built from its own intent.
        FragmentActivity find = start(com.belrazo.mepwl.login.PortalUrlHelpActivity.createIntent(RuntimeEnvironment.getApplication()));
        ((EditText) find.findViewById(R.id.edit_email)).setText("nobody@nowhere.example.com");
        // Continue with an address that has no account.
        click(find, R.id.btn_continue);
        android.app.Dialog shownDialog = null;
        // Polls up to 100 times with 20 ms sleeps until a dialog has been shown.
        for (int tries = 0; tries < 100 && shownDialog == null; tries++) {
            // Runs what the request posted to the main looper.
            ShadowLooper.idleMainLooper();
            shownDialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            Thread.sleep(20);
        }
        // A dialog was shown.
        assertNotNull(shownDialog);
        // It is still on screen.
        assertTrue(shownDialog.isShowing());
        // The screen stays open.
        assertFalse(find.isFinishing());
        // Nothing is stored under portal_address_sent, so no address was sent.
        assertNull(sentTo("nobody@nowhere.example.com", "portal_address_sent"));
    }

    // ---- the account page's sign-out, out of office, an invited client ---------------------------

    /**
     * Dana, a client, opens her own profile from a chat's members (her account page, which holds
     * the sign-out) and signs out: the launcher shows, and Bob, signing in on it, sees none of her chats.
     */
    @Test
    public void aClientSignsOutOnHerAccountPageAndTheLauncherShows() throws Exception {
        // Signs the first account in without screens.
        Session.signInOnThisClient("alice@example.com", "alice-pass");
        // A chat named Visit is created for it.
        testing.Captured<app.model2.UserBinder> visit = new testing.Captured<>();
        new app.interactor.UserBindersInteractorImpl().createBinder2("Visit", false, false, visit);
        // The request names the client by email.
        app.request.ChatSearchRequest dana = new app.request.ChatSearchRequest();
        dana.setEmails(java.util.Collections.singletonList("dana@client.example.com"));
        // The client is invited to the chat; the remaining arguments are passed as given.
        new app.interactor.UserBindersInteractorImpl().inviteMembers(visit.value, dana, 200, null, false, false, new testing.Captured<>());
        // Switches the session to the invited client.
        Session.switchTo("dana@client.example.com", "dana-pass");

        // the chat's settings, as its row's settings button on the timeline opens them; her own row among the members
        testing.Captured<app.model2.UserBinder> hers = new testing.Captured<>();
        // The client's own binder for the chat's board id.
        new app.interactor.UserBindersInteractorImpl().queryUserBinders(visit.value.getBoardId(), hers);
        // Starts the chat's settings as the timeline's settings button does.
        new com.belrazo.mepsdk.domain.OpenChatSetting(RuntimeEnvironment.getApplication(), null, true).execute(hers.value);
        // The settings screen built from the started intent.
        FragmentActivity settings = start(nextStarted());
        // The members list.
        View members = settings.findViewById(R.id.members_list);
        // Measured and laid out by hand at a fixed 1000 by 4000, since a RecyclerView creates rows
        // only once it has a size.
        members.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        // Lays the list out at that size so its rows exist.
        members.layout(0, 0, 1000, 4000);
        // A TextView holding the client's own name in the members list.
        View row = testing.Screens.find(members, TextView.class, "Dana Dale");
        // Walks up to the RecyclerView's direct child, the row view that takes the click.
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            row = (View) row.getParent();
        }
        // The row opens the client's own profile.
        row.performClick();
        FragmentActivity profile = start(nextStarted());
        // Her profile is her account page, its settings fragment on top.
        assertTrue(shown(profile) instanceof com.belrazo.mepsdk.profile.ProfileSettingsFragment);
        // The page's log-out text is the app's log-out string.
        assertEquals(profile.getString(R.string.switch_account_log_out), ((TextView) profile.findViewById(R.id.log_out)).getText().toString());
        // Signs the client out.
        click(profile, R.id.log_out);

        // The session is signed out.
        assertFalse(AppContext.isLoggedIn());
        // The screen started after the sign-out.
        Intent launcher = nextStarted();
        // Sign-out starts the launcher.
        assertEquals(OnBoardingActivity.class.getName(), launcher.getComponent().getClassName());
        // Builds the launcher from the started intent.
        OnBoardingActivity again = (OnBoardingActivity) start(launcher);
        // Opens its login page.
        click(again, R.id.continue_button);
        // Another account signs in on it.
        signIn(again, "bob@example.com", "bob-pass");
        // His home screen.
        FragmentActivity home = start(nextStarted());
        // All views of the home window are searched.
        View lists = home.getWindow().getDecorView();
        // The current account is the new one.
        assertEquals("bob@example.com", AccountManager.getInstance().getCurrentAccount().getEmail());
        // Bob has no chats: his timeline says so, with none of hers
        assertNotNull(testing.Screens.find(lists, TextView.class, home.getString(R.string.no_chats)));
        // None of the client's chats show.
        assertNull(testing.Screens.find(lists, TextView.class, "Visit"));
        // Nor the chat titled Example help.
        assertNull(testing.Screens.find(lists, TextView.class, "Example help"));
    }

    /** Alice, an internal user, signs out from her account page's Log out; the launcher shows. */
    @Test
    public void anInternalUserSignsOutFromHerAccountPage() throws Exception {
        // The account page of an internal account.
        FragmentActivity profile = accountPage("alice@example.com", "alice-pass");
        // Its log-out text is the app's log-out string.
        assertEquals(profile.getString(R.string.switch_account_log_out), ((TextView) profile.findViewById(R.id.log_out)).getText().toString());
        // Signs out.
        click(profile, R.id.log_out);
        // The session is signed out.
        assertFalse(AppContext.isLoggedIn());
        // The launcher starts next.
        assertEquals(OnBoardingActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** The last account signed out: the launcher that shows next tells which org it was signed out of. */
    @Test
    public void theLastSignOutsMessageShowsOnTheLauncher() throws Exception {
        // Log out on the account page of the only stored account.
        click(accountPage("alice@example.com", "alice-pass"), R.id.log_out);
        // The launcher the sign-out started.
        FragmentActivity launcher = start(nextStarted());
        // The screen built is the launcher.
        assertTrue(launcher instanceof OnBoardingActivity);
        // A TextView shows the sign-out message formatted with the org's name.
        assertNotNull(testing.Screens.find(launcher.getWindow().getDecorView(), TextView.class,
                launcher.getString(R.string.accountMessage, "Example Org")));
    }

    /** Alice signs out on her account page while Carol's account is stored: Carol's home shows. */
    @Test
    public void signingOutWithASecondAccountStoredShowsItsHome() throws Exception {
        // The first account signs in on a fresh login page.
        signIn(openLoginPage(), "alice@example.com", "alice-pass");
        // Home for the first account.
        FragmentActivity home = start(nextStarted());
        // Captured for the add's result.
        testing.Captured<AccountEntity> carol = new testing.Captured<>();
        // A second account is added by credentials.
        AccountManager.getInstance().addAccountWithCredentials("open.example.com", null, "carol@open.example.com", "carol-pass", carol);
        // Runs the add's callbacks.
        ShadowLooper.idleMainLooper();
        // The second account was added.
        assertNotNull(carol.value);
        ((androidx.appcompat.widget.Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_account, 0);
        // The account page started by the toolbar item, then its log out.
        click(start(nextStarted()), R.id.log_out);
        // The first screen started after the sign-out.
        Intent next = nextStarted();
        // Skips started screens until home; the loop ends on null if home never started.
        while (next != null && !MainActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = nextStarted();
        }
        // A home screen opened.
        assertNotNull(next);
        // The session moved to the second stored account.
        assertEquals("carol@open.example.com", AccountManager.getInstance().getCurrentAccount().getEmail());
    }

    /** A built-in status picked on the presence page (its row on the account page) becomes her presence. */
    @Test
    public void aBuiltInStatusPickedOnThePresencePageIsHerPresence() throws Exception {
        // The account page of a signed-in account.
        FragmentActivity profile = accountPage("alice@example.com", "alice-pass");
        // The presence row.
        View row = profile.findViewById(R.id.layout_presence);
        // The row's status reads as the title_home string before any pick.
        assertNotNull(testing.Screens.find(row, TextView.class, profile.getString(R.string.title_home)));
        // The row starts the presence page.
        click(profile, R.id.layout_presence);
        // The presence page built from the started intent.
        FragmentActivity presence = start(nextStarted());
        // The list of statuses.
        View list = presence.findViewById(R.id.ooo_list);
        // Measured and laid out by hand at a fixed 1000 by 2000, so the RecyclerView creates its
        // rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        // Lays the list out at that size so its rows exist.
        list.layout(0, 0, 1000, 2000);
        // A TextView with the away text.
        View away = testing.Screens.find(list, TextView.class, profile.getString(R.string.presenceAway));
        // Walks up to the RecyclerView's direct child, the row that takes the click.
        while (!(away.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            away = (View) away.getParent();
        }
        // Picks away.
        away.performClick();
        // Runs what the pick posted.
        ShadowLooper.idleMainLooper();
        // The presence page finishes after a pick.
        assertTrue(presence.isFinishing());

        // A new sign-in and account page, read after the change.
        FragmentActivity after = accountPage("alice@example.com", "alice-pass");
        // The status starts with the away text; more may follow it.
        assertTrue(((TextView) after.findViewById(R.id.tv_presence_status)).getText().toString().startsWith(profile.getString(R.string.presenceAway)));
        // The details row is hidden for a built-in status.
        assertEquals(View.GONE, after.findViewById(R.id.layout_details).getVisibility());
    }

    /** An out-of-office that starts in two days shows its start on the account page. */
    @Test
    public void anOutOfOfficeStillToComeShowsItsStart() throws Exception {
        // The out-of-office page opened from the account page.
        FragmentActivity presence = newOutOfOfficeFromTheAccountPage();
        // Now, shifted two days ahead.
        java.util.Calendar from = java.util.Calendar.getInstance();
        // Calendar.add rolls over months: on the 30th of a 30-day month this gives the 2nd of the
        // next.
        from.add(java.util.Calendar.DAY_OF_MONTH, 2);
        // Now, shifted four days ahead.
        java.util.Calendar back = java.util.Calendar.getInstance();
        back.add(java.util.Calendar.DAY_OF_MONTH, 4);
        // The start day.
        pickDay(presence, R.id.ooo_start, from);
        // The end day.
        pickDay(presence, R.id.ooo_end, back);
        // Saves the out-of-office.
        click(presence, R.id.ooo_save);

        // A new sign-in and account page, read after the save.
        FragmentActivity after = accountPage("alice@example.com", "alice-pass");
        // The last-seen line shows the out_of_office string with the start time formatted by
        // TimeUtils.
        assertEquals(after.getString(R.string.out_of_office, app.util.TimeUtils.formatDateTime(from.getTimeInMillis())),
                ((TextView) after.findViewById(R.id.tv_last_seen)).getText().toString());
    }

    /** Alice's account page, its presence row, then the presence page's Add: the out-of-office page. */
    private static FragmentActivity newOutOfOfficeFromTheAccountPage() throws Exception {
        // The account page's presence row starts the presence page.
        click(accountPage("alice@example.com", "alice-pass"), R.id.layout_presence);
        // The presence page built from the started intent.
        FragmentActivity presence = start(nextStarted());
        // Add opens the out-of-office page on it.
        click(presence, R.id.ooo_add);
        return presence;
    }

    /** The day picked in the out-of-office page's date field (the date picker it opens, its OK pressed). */
    private static void pickDay(FragmentActivity page, int field, java.util.Calendar day) {
        // The date field opens a date picker dialog.
        click(page, field);
        // The latest shown dialog is taken as the picker; another dialog would fail the cast.
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based and so is updateDate's month, so the value passes through
        // as it is.
        picker.updateDate(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH));
        // OK sets the day in the field.
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what OK posted.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void outOfOfficeDatesPickedShowOnTheAccountPage() throws Exception {
        // The out-of-office page opened from the account page.
        FragmentActivity presence = newOutOfOfficeFromTheAccountPage();
        // Today, the start day.
        java.util.Calendar today = java.util.Calendar.getInstance();
        // Today, shifted three days ahead.
        java.util.Calendar back = java.util.Calendar.getInstance();
        // Three days ahead, for example the 5th from the 2nd.
        back.add(java.util.Calendar.DAY_OF_MONTH, 3);
        // Picks today as the start.
        pickDay(presence, R.id.ooo_start, today);
        // Picks the day three days on as the end.
        pickDay(presence, R.id.ooo_end, back);
        // The end field reads the end-day label, a space and the formatted date.
        assertEquals(presence.getString(R.string.ooo_end_day) + " " + app.util.TimeUtils.formatDateTime(back.getTimeInMillis()),
                ((TextView) presence.findViewById(R.id.ooo_end)).getText().toString());
        // Saves the out-of-office.
        click(presence, R.id.ooo_save);

        // A new sign-in and account page, read after the save.
        FragmentActivity after = accountPage("alice@example.com", "alice-pass");
        // The date line reads start and end formatted by TimeUtils and joined by a spaced dash.
        assertEquals(app.util.TimeUtils.formatDateTime(today.getTimeInMillis()) + " - "
                + app.util.TimeUtils.formatDateTime(back.getTimeInMillis()),
                ((TextView) after.findViewById(R.id.tv_date)).getText().toString());
    }

    /** Alice invites a client from her contacts' add menu; the client then shows among her contacts. */
    @Test
    public void anInvitedClientShowsInTheContacts() throws Exception {
        // Signs a first account in on a fresh login page.
        signIn(openLoginPage(), "alice@example.com", "alice-pass");
        // Its home screen.
        FragmentActivity home = start(nextStarted());
        // The contacts tab starts the contacts screen.
        click(home, R.id.home_page_contacts);
        // The contacts screen built from the started intent.
        FragmentActivity contacts = start(nextStarted());
        // Runs the add item of the screen's options menu, which opens a popup menu.
        Shadows.shadowOf(contacts).clickMenuItem(R.id.menu_chat_input_add);
        // The latest shown popup menu.
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called with its item of id 2, which starts the invite form.
        Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(2));
        // The invite form built from the started intent.
        FragmentActivity form = start(nextStarted());
        ((TextView) form.findViewById(R.id.invite_name)).setText("Erin Eld");
        ((TextView) form.findViewById(R.id.invite_email)).setText("erin@example.com");
        // The form's submit button.
        form.findViewById(R.id.btn_menu).performClick();
        // Runs the main looper's tasks, delayed ones too.
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        // The form finishes after the invite.
        assertTrue(form.isFinishing());

        // The contacts tab starts the contacts screen again.
        click(home, R.id.home_page_contacts);
        // The first screen started after the tap.
        Intent again = nextStarted();
        // Skips started screens until another contacts screen.
        while (!again.getComponent().getClassName().equals(contacts.getClass().getName())) {
            again = nextStarted();
        }
        // Its list shows the invited client's name.
        assertNotNull(testing.Screens.find(start(again).findViewById(R.id.RECYCLER_VIEW), TextView.class, "Erin Eld"));
    }

    /** The device's browser, which shows the provider's page. */
    private static void installBrowser() throws Exception {
        // A component name for the browser activity.
        android.content.ComponentName browser = new android.content.ComponentName("browser", "browser.Main");
        // A VIEW filter for the browser.
        android.content.IntentFilter web = new android.content.IntentFilter(Intent.ACTION_VIEW);
        // Implicit startActivity adds CATEGORY_DEFAULT, so a filter without it would not match.
        web.addCategory(Intent.CATEGORY_DEFAULT);
        // Only https links, the scheme of the provider's page, match.
        web.addDataScheme("https");
        // The browser activity is added to the shadow package manager if not already there.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        // The filter makes https VIEW intents resolve to the browser activity.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, web);
    }
}
