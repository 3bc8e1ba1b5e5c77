/*
 * Robolectric tests that sign test accounts in through the Session helper, drive the home screen,
 * the client dashboard and the screens they open, and check which activity each action starts and
 * what its lists show. Each test builds activities from the intents that earlier steps queued,
 * then runs the main looper so posted work completes. Work that runs on other threads is awaited
 * in bounded loops that sleep for real time between looper runs. Rows are found through
 * rowWithText and findText. Process-wide state is shared across tests: Session's client is dropped
 * before each test, and the camera picture and the paused choreographer are put back in finally
 * blocks.
 */
package com.belrazo.mepsdk.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.common.DataUpgradingActivity;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.overview.OverviewActivity;
import com.belrazo.mepsdk.subscription.GeneralFeedDetailActivity;
import com.belrazo.mepsdk.subscription.SubscriptionsActivity;
import com.belrazo.mepwl.fcm.FCMService;
import com.belrazo.mepwl.notification.MEPNotificationActivity;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import app.actionitems.ChatSearchFragment;
import app.home.QrScanFragment;
import app.binder2.MepCoreManager;
import app.call.CallManager;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import app.core.InteractorFactory;
import app.interactor.UserMeetsInteractor;
import app.res.MEPClient;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.AppConfigInteractorImpl;
import app.util.GroupJoinLinkHandler;
import app.meeting.MeetingLinkUtils;
import app.model2.SessionParticipant;
import app.interactor.UserBindersInteractorImpl;
import app.interactor.UserRelationInteractorImpl;
import app.model2.Board;
import app.model2.Todo;
import app.model2.UserBinder;
import app.model2.UserRelation;
import app.notifications.NotificationsListFragment;
import app.res.R;
import app.request.ChatSearchRequest;
import app.todo.AddTodoPresenter;
import app.todo.TodoView;
import app.workflow.ServiceLocator;
import androidx.appcompat.widget.SearchView;
import testing.Captured;
import testing.Screens;
import app.scan.CaptureActivity;
import barcode.camera.CameraManager;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.mepwl.integration.MoxoSchemeActivity;
import org.robolectric.shadows.ShadowLog;
import qrcode.QrBitmaps;
import testing.Session;

/**
 * The home part's jobs, each started after sign-in as the app reaches it: the notification tap
 * (the push stand-in posts the push), the notifications list,
 * subscriptions, data upgrading and the user's own QR code.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /**
     * The Robolectric Application for the running test. Its shadow keeps one queue of started
     * activities for the whole app, so shadowOf(app) sees starts made from any activity or
     * context, while shadowOf(activity) sees only that activity's own starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A client of the org: sign-in opens her home screen on the client dashboard. */
    private static final String CLIENT = "dana@client.example.com";

    /**
     * The process singletons that keep an SDK client outlive a test's Application (as in
     * AccountJobsTest): they are let go, as a new process would start without them.
     */
    @Before
    public void forgetTheEarlierTestsClient() throws Exception {
        // Runs before every test, so a client kept in a process singleton by an earlier test
        // method cannot carry its signed-in account into this one.
        Session.forgetEarlierTestsClient();
    }

    /** Signs alice in and shows the home screen that sign-in lands on. */
    private MainActivity signInToHome() {
        // Signs in before showHome is called, because Screens.home only returns the screen that
        // sign-in has opened.
        Session.signInOnThisClient("alice@example.com", "alice-pass");
        // Passing MainActivity itself makes showHome fail for an account whose home is a subclass
        // such as DashboardActivity, so client tests call showHome with that type instead.
        return showHome(MainActivity.class);
    }

    /** The home screen that sign-in opens (MEPClient.showMainWindow, as the login page calls it): of this type. */
    private <T extends MainActivity> T showHome(Class<T> type) {
        MainActivity home = Screens.home();
        // Compares exact classes rather than using instanceof, so a DashboardActivity fails a
        // check for MainActivity even though its type bound allows it.
        assertEquals(type, home.getClass());
        // Cannot throw after the equality check above, so callers get the activity already typed
        // as the subclass they asked for.
        return type.cast(home);
    }

    /** A push for the signed-in user arrives (the push stand-in posts it), and the user taps it. */
    private MEPNotificationActivity tapPush(Intent push) {
        // Reads the current account, so this helper may only be called after a sign-in; without
        // user_id the push carries no user to match against the signed-in one.
        push.putExtra("user_id", AccountManager.getInstance().getCurrentAccount().getUserId());
        FCMService.showNotification(app, push);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first notification the manager holds; if FCMService posted nothing, get(0)
        // throws IndexOutOfBoundsException and the test stops here.
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        // The saved intent inside the notification's PendingIntent is exactly what a tap would
        // launch, so building the activity from it replays the tap without any UI.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        MEPNotificationActivity activity = Robolectric.buildActivity(MEPNotificationActivity.class, tap).setup().get();
        // Advances the looper clock by 1100 ms, so tasks the notification screen posts with delays
        // of up to that length run before the caller checks what it started.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        return activity;
    }

    @Test
    public void tappingAChatPushOpensThatChat() {
        signInToHome();
        // The test reads created.value straight after the call, so it relies on createBinder2
        // delivering its result to the Captured callback before it returns.
        Captured<UserBinder> created = new Captured<>();
        new UserBindersInteractorImpl().createBinder2("Plans", false, false, created);

        Intent push = new Intent();
        // The chat_id extra carries the board id of the binder just created, which is what the
        // notification screen routes on to pick the chat.
        push.putExtra("chat_id", created.value.getBoardId());
        push.putExtra("body", "New message in Plans");
        MEPNotificationActivity activity = tapPush(push);

        // Read from the application's queue, not the notification activity's, because the chat
        // start is checked no matter which context made it.
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(OpenChat.ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The notification screen finishes itself after routing the tap, so it does not stay on
        // the back stack.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tappingAPushOfAChatThatIsGoneOpensNothing() {
        signInToHome();
        Intent push = new Intent();
        // An id that matches no binder of the signed-in user, so there is no chat to open.
        push.putExtra("chat_id", "no-such-binder");
        MEPNotificationActivity activity = tapPush(push);

        // getNextStartedActivity returns null when the queue is empty, which proves no chat or
        // fallback screen was started.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Even when nothing opens, the notification screen still finishes rather than staying open
        // and empty.
        assertTrue(activity.isFinishing());
    }

    /** An invite push tapped: the notifications list it opens. */
    private MXStackActivity notificationsList() {
        Intent push = new Intent();
        // A push with this loc_key and no chat_id, which the tests expect to route to the
        // notifications list instead of a chat.
        push.putExtra("loc_key", "GIM");
        MEPNotificationActivity activity = tapPush(push);

        // Taken from the notification activity's own shadow, since that activity is the one
        // expected to start the stack screen.
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(MXStackActivity.class.getName(), list.getComponent().getClassName());
        MXStackActivity shown = Robolectric.buildActivity(MXStackActivity.class, list).setup().get();
        // Lets the stack activity attach its primary fragment and load the notifications before
        // callers look up rows or fragments.
        ShadowLooper.idleMainLooper();
        return shown;
    }

    @Test
    public void tappingAnInvitePushOpensTheNotificationsList() {
        signInToHome();
        // The stack activity hosts whatever fragment its intent names, so the check is on the
        // fragment kept under the primary tag rather than on the activity class.
        assertTrue(notificationsList().getFragmentByTag(MXStackActivity.PRIMARY_FRAGMENT_TAG)
                instanceof NotificationsListFragment);
    }

    /** Bob invites alice to binders of his of the names: her notifications tell of the invitations. */
    private static void bobInvitesAliceTo(String... names) {
        // Plain signIn makes the inviting account current; the caller signs the invitee in
        // afterwards, so each invitation already exists when her session starts.
        Session.signIn("bob@example.com", "bob-pass");
        for (String name : names) {
            Captured<UserBinder> binder = new Captured<>();
            // Each name gets a fresh binder owned by the inviting account, so two names yield two
            // separate invitations and two rows.
            new UserBindersInteractorImpl().createBinder2(name, false, false, binder);
            ChatSearchRequest alice = new ChatSearchRequest();
            alice.setEmails(Collections.singletonList("alice@example.com"));
            // The Captured<Void> callback is ignored here, and the invitee is chosen by email
            // through the ChatSearchRequest built for each binder.
            new UserBindersInteractorImpl().inviteMembers(binder.value, alice, 200, null, false, false, new Captured<Void>());
        }
    }

    /** Bob invites alice to his binder: her notifications list shows the invitation, which opens the binder. */
    @Test
    public void aWorkspaceInvitationInTheNotificationsOpensTheBinder() {
        // Called before signInToHome, since the helper switches the signed-in account and the
        // invitee must be the one left signed in.
        bobInvitesAliceTo("Launch");
        signInToHome();
        MXStackActivity list = notificationsList();
        // The row is found by the binder's name in the notification text and clicked the way a
        // user would tap it.
        rowWithText(list.findViewById(R.id.notifications_recyclerview), "Launch").performClick();
        Intent chat = Screens.nextStarted();
        assertEquals(OpenChat.ChatActivity.class.getName(), chat.getComponent().getClassName());
    }

    /** The server is still upgrading Gus's data when he signs in: the data-upgrading screen shows until the upgrade ends. */
    @Test
    public void dataUpgradingEndsOnTheRefreshedHomeScreen() {
        // This account's data is still being upgraded when it signs in, so showMainWindow is
        // expected to route to the upgrading screen instead of home.
        Session.signIn("gus@small.example.com", "gus-pass");
        MEPClient.showMainWindow(app);
        Intent upgrading = Screens.nextStarted();
        assertEquals(DataUpgradingActivity.class.getName(), upgrading.getComponent().getClassName());
        DataUpgradingActivity activity = Robolectric.buildActivity(DataUpgradingActivity.class, upgrading).setup().get();
        // After 1100 ms of looper time the upgrade is still running, and peek leaves the queue
        // untouched so the later check still sees any start.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(app).peekNextStartedActivity());
        // A further 1000 ms, 2100 ms in all, lets the upgrade end and the screen start home.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);

        Intent home = Screens.nextStarted();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // The refresh extra is set on the home intent, so home knows it is opened after an
        // upgrade; false is the default if the extra is missing.
        assertTrue(home.getBooleanExtra("refresh", false));
        assertTrue(activity.isFinishing());
    }

    /** Gus's data-upgrading screen is turned while the upgrade runs: the home screen opens once. */
    @Test
    public void dataUpgradingTurnedMidwayOpensTheHomeScreenOnce() {
        Session.signIn("gus@small.example.com", "gus-pass");
        MEPClient.showMainWindow(app);
        Intent upgrading = Screens.nextStarted();
        // The controller is kept, not only its activity, so the test can recreate the screen in
        // the middle of the upgrade.
        org.robolectric.android.controller.ActivityController<DataUpgradingActivity> screen =
                Robolectric.buildActivity(DataUpgradingActivity.class, upgrading).setup();
        // Half a second in, the upgrade has not ended, and recreate then tears the screen down and
        // builds a new instance with the same intent.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        screen.recreate();
        // 2600 ms more, 3100 ms in all, gives both the old and the new instance time to act on the
        // end of the upgrade.
        ShadowLooper.idleMainLooper(2600, TimeUnit.MILLISECONDS);

        Intent home = Screens.nextStarted();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // A second start would mean both the destroyed instance and its replacement opened home;
        // the empty queue shows only one did.
        assertNull(Screens.nextStarted());
    }

    /** The home toolbar's "My QR code" shows the user's invite link as a QR code. */
    @Test
    public void theHomeToolbarShowsTheUsersOwnQrCode() throws Exception {
        MainActivity home = signInToHome();
        ((MaterialToolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_my_qr_code, 0);
        Intent stack = shadowOf(home).getNextStartedActivity();
        MXStackActivity activity = Robolectric.buildActivity(MXStackActivity.class, stack).setup().get();
        // Lets the QR page build its bitmap before the image view's drawable is read.
        ShadowLooper.idleMainLooper();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.qr_content).getVisibility());
        android.graphics.Bitmap code = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.qr_image)).getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        // Copies the bitmap into ARGB ints row by row, with the stride set to the width, which is
        // the layout RGBLuminanceSource expects.
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        // HybridBinarizer turns the luminance values into black and white modules, so ZXing can
        // read the code from the on-screen bitmap rather than from the link text.
        com.google.zxing.BinaryBitmap image = new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(
                new com.google.zxing.RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)));
        // The PURE_BARCODE hint tells the reader the image holds only an upright code with a
        // margin, so it reads the modules straight off the grid with no locating pass.
        java.util.Map<com.google.zxing.DecodeHintType, Object> pure = Collections.singletonMap(com.google.zxing.DecodeHintType.PURE_BARCODE, true);
        // decode throws NotFoundException if no code can be read, which fails the test before any
        // of the link checks.
        String link = new com.google.zxing.qrcode.QRCodeReader().decode(image, pure).getText();
        // on the server the session is on (the app's domain setting points it at this machine)
        assertEquals(android.net.Uri.parse(app.getString(R.string.app_domain)).getHost(), android.net.Uri.parse(link).getHost());
        // the user's token, as the stand-in keeps it, in the app's form of the link
        Captured<String> token = new Captured<>();
        // loadFlowCover hands back the token that goes into the invite link, and isM0App2, asked
        // about the web app id, picks which form buildQrInviteUrl builds.
        MyProfileInteractorImpl.getInstance().loadFlowCover(token);
        Captured<Boolean> universal = new Captured<>();
        AppConfigInteractorImpl config = new AppConfigInteractorImpl();
        config.isM0App2(config.getWebAppId(), universal);
        // Rebuilding the link from the same inputs ties the page to buildQrInviteUrl, so a change
        // in the link's form is checked at one place.
        assertEquals(GroupJoinLinkHandler.buildQrInviteUrl(token.value, universal.value), link);
    }

    /**
     * Bob scans Alice's QR code (her My QR code) on the launcher and signs in: once he confirms the
     * join, his chat with Alice opens.
     */
    @Test
    public void scanningAnotherUsersQrCodeConnectsTheTwo() throws Exception {
        MainActivity alice = signInToHome();
        // The first user's id is read while she is still signed in, since the relation
        // conversation is looked up by this id after the other account signs in.
        String aliceId = MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId();
        ((MaterialToolbar) alice.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_my_qr_code, 0);
        MXStackActivity mine = Robolectric.buildActivity(MXStackActivity.class, shadowOf(alice).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        // Only the bitmap is kept from the QR page; the same pixels are later fed to the scanner's
        // camera.
        android.graphics.Bitmap code = ((BitmapDrawable) ((ImageView) mine.findViewById(R.id.qr_image)).getDrawable()).getBitmap();
        // Alice signs out; the launcher is Bob's
        com.belrazo.mepsdk.account.AccountManager.getInstance().logoutCurrentAccount(new com.belrazo.mepsdk.account.AccountManager.SwitchListener() {
            public void onLastAccountRemoved(app.model2.AccountEntity account) { }
            public void onAccountSwitched(app.model2.AccountEntity from, app.model2.AccountEntity to) { }
            public void onAccountRemoved(app.model2.AccountEntity account) { }
            public void onError(int errorCode, String errorMessage) { }
        });
        ShadowLooper.idleMainLooper();
        // Drops every start queued so far, such as screens opened by sign-out, so the starts
        // checked below come from the scan alone.
        shadowOf(app).clearNextStartedActivities();

        // The scanner needs camera permission before it starts, and granting it up front keeps the
        // permission prompt from opening instead.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        // The camera's frames come from this bitmap until it is reset in the finally block, so a
        // failure here cannot leave the picture set for later tests.
        CameraManager.get().setPicture(code);
        try {
            OnBoardingActivity start = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
            ShadowLooper.idleMainLooper();
            start.findViewById(R.id.scan_qr_code_view).performClick();
            Intent scan = shadowOf(start).getNextStartedActivityForResult().intent;
            Activity scanner = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
            // Decoding runs on another thread, so the loop sleeps real time and then runs the main
            // looper to deliver its result, for up to 500 rounds of 20 ms, about ten seconds.
            for (int tries = 0; !scanner.isFinishing() && tries < 500; tries++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            // Hands the scanner's result intent to the start screen as its onActivityResult, which
            // is how the scanned text reaches the app's link handling.
            shadowOf(start).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
            ShadowLooper.idleMainLooper();
            // The started intent carries the scanned link into the scheme screen, which keeps it
            // for the sign-in that follows.
            Robolectric.buildActivity(MoxoSchemeActivity.class, shadowOf(start).getNextStartedActivity()).setup();
            ShadowLooper.idleMainLooper();
        } finally {
            CameraManager.get().setPicture(null);
        }

        // The scanning account signs in on the same client, so the link kept by the scheme screen
        // is handled in its session.
        Session.signInOnThisClient("bob@example.com", "bob-pass");
        Screens.home();
        androidx.appcompat.app.AlertDialog join = null;
        // Polls up to 100 times for the join confirmation dialog; other dialogs that show first
        // are skipped because only an AlertDialog is taken.
        for (int tries = 0; join == null && tries < 100; tries++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            if (org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog) {
                join = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
            }
        }
        // The positive button confirms the join, which creates the relation between the two
        // accounts.
        join.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Captured<UserBinder> chat = new Captured<>();
        for (int tries = 0; chat.value == null && tries < 100; tries++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            // Queried again each round until the conversation with the first user exists, for at
            // most 100 rounds of looper runs and 20 ms sleeps.
            MepCoreManager.getInstance().getMessageManager().queryMyRelationConversation(aliceId, 1, chat);
        }
        org.junit.Assert.assertNotNull(chat.value);
        org.junit.Assert.assertNotNull(Screens.nextStarted());
    }

    private static View rowWithText(RecyclerView list, String text) {
        // A RecyclerView creates and binds its children only during layout, so measuring and
        // laying it out at a fixed 1080 by 1920 px makes rows exist even on a screen not drawn.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Only children attached after layout are searched, so a row below the 1920 px fold is not
        // found and the helper returns null for it.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (findText(row, text)) {
                // Returns the direct child row, not the matching text view, so callers can click
                // the whole row or look up other views inside it.
                return row;
            }
        }
        // Null means no attached row holds the text; callers that click the result fail with
        // NullPointerException in that case.
        return null;
    }

    private static boolean findText(View view, String text) {
        // Matches the whole text exactly, so a partial match such as "plan" against "Plans" is not
        // found.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        // Walks the subtree depth first and stops at the first match, so deeply nested text views
        // inside a row are reached.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (findText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Adds a to-do to the binder, assigned to its first member, as the new to-do page does. */
    private static void addTodo(Board board, String title, boolean assigned) {
        // The presenter needs the board from attachTodo and a view from attachView before addTodo;
        // the view's methods do nothing, since the test only wants the to-do created.
        AddTodoPresenter presenter = new AddTodoPresenter();
        presenter.attachTodo(board);
        presenter.attachView(new TodoView() {
            @Override
            public void close() {
            }

            @Override
            public void showProgress() {
            }

            @Override
            public void hideProgress() {
            }
        });
        // When assigned, the board's first member gets the to-do, and the rest of the arguments
        // are left at null, false or zero.
        presenter.addTodo(title, null, false, 0, assigned ? board.getMembers().get(0) : null, 0, null, 0, 0, false, new Captured<Todo>());
    }

    /** The home screen's files tab: the home's files page, shown inside the home screen as the calendar tab shows its page. */
    private MainActivity filesTab(MainActivity home) {
        // Tapping the files tab swaps fragments inside home instead of starting an activity, which
        // the next two checks prove.
        home.findViewById(R.id.home_page_files).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(home).getNextStartedActivity());
        // The files page is found by the container id, where home hosts its tab content.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_fragment_container) instanceof app.binder.files.HomeFilesFragment);
        return home;
    }

    /** A file alice posts into a chat is on the files tab's recent files; its view all leads on to the full files page. */
    @Test
    public void theFilesTabListsTheUsersFiles() throws Exception {
        MainActivity home = signInToHome();
        Captured<UserBinder> plans = new Captured<>();
        new UserBindersInteractorImpl().createBinder2("Plans", false, false, plans);
        // Writes a small real file in the app's cache directory, because the upload reads from a
        // path on disk.
        java.io.File doc = new java.io.File(app.getCacheDir(), "Agenda.pdf");
        java.nio.file.Files.write(doc.toPath(), "Agenda".getBytes());
        app.interactor.FileImportInteractorImpl files = new app.interactor.FileImportInteractorImpl();
        // The importer needs its board from setBoard and the setup from init2 before
        // uploadResourceFile2 can post the file into that binder.
        files.setBoard(new Board(plans.value.getBoardId()));
        files.init2(null, null);
        files.uploadResourceFile2(null, null, doc.getPath(), doc.getName(), false, null, new Captured<>());

        filesTab(home);
        // The recent list must show the file by name, matching the name given to the upload.
        assertTrue(rowWithText(home.findViewById(R.id.recent_list), "Agenda.pdf") != null);
        home.findViewById(R.id.view_all_button).performClick();
        // View all leaves the tab and starts a new screen, read from home's own shadow.
        Intent all = shadowOf(home).getNextStartedActivity();
        assertEquals(OverviewActivity.class.getName(), all.getComponent().getClassName());
    }

    /** The files tab's pending actions list the actions by title; its view all opens the overview, with the user's to-do above the pending ones. */
    @Test
    public void overviewListsTheToDoWaitingOnTheUser() {
        MainActivity home = signInToHome();
        Captured<UserBinder> plans = new Captured<>();
        new UserBindersInteractorImpl().createBinder2("Plans", false, false, plans);
        Board board = new Board(plans.value.getBoardId());
        // Only the first to-do has an assignee, so the two fall into different sections of the
        // overview.
        addTodo(board, "Sign the lease", true);
        addTodo(board, "Water the plants", false);

        MainActivity files = filesTab(home);
        RecyclerView actions = files.findViewById(R.id.files_list);
        // each pending action's row shows the action's title
        assertTrue(rowWithText(actions, "Sign the lease") != null && rowWithText(actions, "Water the plants") != null);
        // The view all button sits in the row that carries the pending actions title, so the row
        // is found by that title first.
        rowWithText(actions, app.getString(R.string.pending_actions_title)).findViewById(R.id.btn_action).performClick();
        OverviewActivity overview = Robolectric.buildActivity(OverviewActivity.class,
                shadowOf(files).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView list = overview.findViewById(R.id.recyclerview_actions);
        // the assigned to-do is in the user's turn, above the pending section that holds the other
        int mine = list.indexOfChild(rowWithText(list, "Sign the lease"));
        int pending = list.indexOfChild(rowWithText(list, app.getString(R.string.pending_actions_header)));
        int other = list.indexOfChild(rowWithText(list, "Water the plants"));
        // For example, positions 1, 2 and 3 pass, while a missing header gives -1 and fails mine <
        // pending.
        assertTrue(mine >= 0 && mine < pending && pending < other);
    }

    @Test
    public void theChatsPageListsTheUsersChats() {
        MainActivity home = signInToHome();
        new UserBindersInteractorImpl().createBinder2("Plans", false, false, new Captured<UserBinder>());
        new UserBindersInteractorImpl().createBinder2("Holiday", false, false, new Captured<UserBinder>());
        ShadowLooper.idleMainLooper();

        // as the dashboard's all-chats row opens it
        UiUtils.startStackActivity(home, Navigator.getActivityClass(8), ChatSearchFragment.class.getName(), null, ChatSearchFragment.TAG);
        // The stack intent is taken from home's shadow, since startStackActivity was called with
        // home as the context.
        Intent stack = shadowOf(home).getNextStartedActivity();
        MXStackActivity activity = (MXStackActivity) Robolectric.buildActivity(MXStackActivity.class, stack).setup().get();
        ShadowLooper.idleMainLooper();

        RecyclerView list = activity.findViewById(R.id.search_list);
        assertTrue(rowWithText(list, "Plans") != null && rowWithText(list, "Holiday") != null);

        // its search keeps the chats whose name matches
        androidx.appcompat.widget.Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView()).setQuery("plan", true);
        // Waits up to 100 rounds of 50 ms looper time for the filter to drop the non-matching
        // chat; the asserts after the loop decide the result.
        for (int tries = 0; rowWithText(list, "Holiday") != null && tries < 100; tries++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertNull(rowWithText(list, "Holiday"));
        assertTrue(rowWithText(list, "Plans") != null);
    }

    /** Dana, with no chats, starts one from her chats page's Start chat: back on the page, it lists the chat. */
    @Test
    public void aChatStartedFromTheClientsEmptyChatsPageIsListedThere() {
        Session.signInOnThisClient(CLIENT, "dana-pass");
        showHome(DashboardActivity.class).findViewById(R.id.rl_all_groups).performClick();
        // visible() attaches the page's window, which isShown needs, and the controller is kept so
        // the page can later be stopped and restarted.
        org.robolectric.android.controller.ActivityController<MXStackActivity> page = Robolectric.buildActivity(MXStackActivity.class, Screens.nextStarted()).setup().visible();
        ShadowLooper.idleMainLooper();
        shadowOf(page.get()).clickMenuItem(R.id.menu_create_chat);
        Activity create = Robolectric.buildActivity(com.belrazo.mepsdk.internal.landing.CreateChatActivity.class, Screens.nextStarted()).setup().visible().get();
        // Pausing and stopping the page puts it behind the create screen, as the system would, so
        // the return later runs restart and resume.
        page.pause().stop();
        create.findViewById(R.id.create_project_button).performClick();
        // The create button's handler posts work, so the looper runs before the name field is
        // filled.
        ShadowLooper.idleMainLooper();
        ((TextView) create.findViewById(R.id.search_input)).setText("Garden plans");
        // Rebuilds the toolbar menu after the name is typed, and the confirm button is looked up
        // in the rebuilt menu.
        create.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        ((androidx.appcompat.widget.Toolbar) create.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_confirm)
                .getActionView().findViewById(R.id.confirm_button).performClick();
        ShadowLooper.idleMainLooper();
        // Bringing the page back through restart and resume is the path under test: the new chat
        // must show without a fresh page.
        page.restart().resume();

        RecyclerView list = page.get().findViewById(R.id.search_list);
        assertTrue(list.isShown() && rowWithText(list, "Garden plans") != null);
    }

    /**
     * Bob posts a card of four more general feeds to the seed's Example News: the client's dashboard
     * shows four of its five feeds and the more card, which opens her subscriptions.
     */
    private SubscriptionsActivity subscriptionsFromTheDashboardsMoreCard() {
        Session.signIn("bob@example.com", "bob-pass");
        UserBinder news = null;
        // Scans every synced binder of the signed-in account; if several share the name the last
        // one wins, and if none matches news stays null.
        for (UserBinder channel : MepCoreManager.getInstance().getSyncManager().getItems()) {
            news = "Example News".equals(channel.getName()) ? channel : news;
        }
        app.interactor.BinderFeedsInteractor feeds = new app.interactor.BinderFeedsInteractor();
        feeds.attachBoard(new Board(news.getBoardId()), null);
        Captured<app.model2.Feed> posted = new Captured<>();
        // The comment's text is JSON for a general card with four entries, posted into the channel
        // so the client follows more feeds than the dashboard shows.
        feeds.sendComment("Events", "{\"card\": {\"type\": \"general\", \"data\": [{\"name\": \"Picnic\"},"
                + " {\"name\": \"Quiz night\"}, {\"name\": \"Book club\"}, {\"name\": \"Hackathon\"}]}}", null, null, posted);
        // A null errorCode on the Captured callback means the post succeeded.
        assertNull(posted.errorCode);

        Session.signIn(CLIENT, "dana-pass");
        DashboardActivity dashboard = showHome(DashboardActivity.class);
        // Screens.find looks inside the feeds section for a RecyclerView, with no text filter
        // given.
        RecyclerView list = Screens.find(dashboard.findViewById(R.id.your_feeds_layout), RecyclerView.class, null);
        // The view all row is the more card, found by its string resource rather than by id.
        rowWithText(list, app.getString(R.string.feed_view_all)).performClick();
        Intent open = Screens.nextStarted();
        assertEquals(SubscriptionsActivity.class.getName(), open.getComponent().getClassName());
        SubscriptionsActivity activity = Robolectric.buildActivity(SubscriptionsActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void subscriptionsShowTheChannelsTheUserFollows() {
        SubscriptionsActivity activity = subscriptionsFromTheDashboardsMoreCard();

        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // Three tabs: the two checked below are the channels by name, and the tab at index 0 is
        // not checked here.
        assertEquals(3, tabs.getTabCount());
        assertEquals("Example News", tabs.getTabAt(1).getText().toString());
        assertEquals("Example Events", tabs.getTabAt(2).getText().toString());
    }

    /**
     * Alice starts a meet, invites the client and leaves it running: the client's dashboard shows the
     * ongoing meet's card, which joins it. The card pulses for as long as it shows, and every frame
     * the looper runs asks for the next: the display's frames are held (the choreographer paused),
     * so the card shows without its animation.
     */
    @Test
    public void theDashboardsOngoingMeetCardJoinsTheMeet() throws InterruptedException {
        // The meet is started by an org member, so the client sees it as an ongoing meet on her
        // dashboard.
        Session.signIn("alice@example.com", "alice-pass");
        Captured<String> key = new Captured<>();
        LiveMeetManager.getInstance().startMeetFromAccount("Standup", null, false, new LiveMeetManager.MeetStartListener() {
            public void onStarted(String meetId) { key.value = meetId; }
            public void onStartFailed(int errorCode, String message) { }
        });
        // Invites the client into the meet that was just started, by email.
        LiveMeetManager.getInstance().inviteToMeet(null, Collections.singletonList(CLIENT), null, null, null, null, null, null);
        // Leaves the meet without ending it, so it stays running and shows as ongoing to the
        // client.
        LiveMeetManager.getInstance().leaveOrEndMeet(true, null);
        ShadowLooper.idleMainLooper();

        Session.switchTo(CLIENT, "dana-pass");
        // Pausing the choreographer is process-wide, so it is undone in the finally block even
        // when an assertion fails.
        ShadowChoreographer.setPaused(true);
        try {
            DashboardActivity dashboard = showHome(DashboardActivity.class);
            View card = dashboard.findViewById(R.id.layout_join_meet);
            // the meets are loaded when the dashboard's timer, on a thread of its own, posts the load to the main
            // looper; a load posted after the screen asked for its layout waits for the next frame, so time moves on
            for (int tries = 0; tries < 250 && !card.isShown(); tries++) {
                // Each round moves the looper 20 ms and sleeps 20 ms of real time, so the
                // dashboard's timer thread can post; 250 rounds give about ten seconds.
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                Thread.sleep(20);
            }
            assertTrue(card.isShown());
            assertEquals("Standup", ((TextView) card.findViewById(R.id.text_title)).getText().toString());
            card.performClick();
            // the server answers the join a moment after it is sent
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals(com.belrazo.binder.ui.meet.LiveMeetActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());
            // isCurrentMeet compares against the id onStarted stored, so the click joined the same
            // meet that was started.
            assertTrue(LiveMeetManager.isCurrentMeet(key.value));
        } finally {
            ShadowChoreographer.setPaused(false);
        }
    }

    /** The general feed of a channel the client follows (the seed's Example News) is on her dashboard and opens its detail. */
    @Test
    public void aGeneralFeedOnTheDashboardOpensItsDetail() {
        Session.signInOnThisClient(CLIENT, "dana-pass");
        DashboardActivity dashboard = showHome(DashboardActivity.class);

        RecyclerView feeds = Screens.find(dashboard.findViewById(R.id.your_feeds_layout), RecyclerView.class, null);
        // The feed title is part of the seeded channel's posts that the client follows.
        rowWithText(feeds, "Town hall on Friday").performClick();
        Intent open = Screens.nextStarted();
        GeneralFeedDetailActivity detail = Robolectric.buildActivity(GeneralFeedDetailActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();

        // The detail screen shows the feed's title in the toolbar and its poster on the owner
        // line.
        assertEquals("Town hall on Friday", ((MaterialToolbar) detail.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("By Bob Brown", ((TextView) detail.findViewById(R.id.owner)).getText().toString());
    }

    @Test
    public void aChannelsTabShowsOnlyThatChannelsFeeds() {
        SubscriptionsActivity activity = subscriptionsFromTheDashboardsMoreCard();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        RecyclerView list = activity.findViewById(R.id.recyclerView);

        // The tab at index 2 is the channel with no feeds, so its adapter holds no items; the
        // count is read without laying out the list.
        tabs.getTabAt(2).select();
        assertEquals(0, list.getAdapter().getItemCount());
        // Switching back to the first channel's tab must refill the list with that channel's feed.
        tabs.getTabAt(1).select();
        assertTrue(rowWithText(list, "Town hall on Friday") != null);
    }

    @Test
    public void aClientsDashboardListsAFavouriteChatThatOpens() {
        Session.signInOnThisClient(CLIENT, "dana-pass");
        Captured<UserBinder> plans = new Captured<>();
        new UserBindersInteractorImpl().createBinder2("Plans", false, false, plans);
        new UserBindersInteractorImpl().createBinder2("Holiday", false, false, new Captured<UserBinder>());
        // Only one of the two binders is marked favourite, so its row is listed and the other's is
        // absent.
        new UserBindersInteractorImpl().markBinderAsFavorite(plans.value, true, new Captured<Void>());

        DashboardActivity dashboard = showHome(DashboardActivity.class);
        // the client's home has no page tabs
        assertEquals(View.GONE, dashboard.findViewById(R.id.home_pages).getVisibility());
        // The favourites list holds only favourite binders, which the absence of the other chat
        // confirms.
        RecyclerView favourites = dashboard.findViewById(R.id.rv_binders);
        assertNull(rowWithText(favourites, "Holiday"));
        rowWithText(favourites, "Plans").performClick();
        ShadowLooper.idleMainLooper();
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(OpenChat.ChatActivity.class.getName(), chat.getComponent().getClassName());
    }

    /**
     * The dashboard's team section (live sessions on, as the host sets them) lists the client's
     * relation Alice, and her row opens a chat with her.
     */
    @Test
    public void yourTeamListsAMemberRelatedToTheClient() {
        DashboardActivity dashboard = clientsDashboardRelatedToAlice();
        assertTrue(dashboard.findViewById(R.id.team_layout).isShown());
        // The team list is searched by the relation's display name, and tapping the row opens a
        // chat.
        rowWithText(dashboard.findViewById(R.id.rv_dashboard), "Alice Adams").performClick();
        ShadowLooper.idleMainLooper();
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(OpenChat.ChatActivity.class.getName(), chat.getComponent().getClassName());
    }

    /** A team row of the dashboard has one call button, which reads Call and calls that row's member: the meet invites Bob. */
    @Test
    public void aDashboardTeamRowsCallButtonCallsTheMember() {
        Session.signInOnThisClient(CLIENT, "dana-pass");
        // A second relation is made before the shared helper adds the first, so the dashboard
        // lists two team rows.
        UserRelationInteractorImpl relations = new UserRelationInteractorImpl();
        relations.sendRequest(ServiceLocator.getSdkClient(), null);
        relations.fetchByKey("bob@example.com", null, new Captured<UserRelation>());
        // The helper signs the client in again; the relations made above remain, so her dashboard
        // lists both members.
        DashboardActivity dashboard = clientsDashboardRelatedToAlice();
        View row = rowWithText(dashboard.findViewById(R.id.rv_dashboard), "Bob Brown");
        // The call button is found by its Call text, so it is the one view in the row that reads
        // that word.
        TextView word = Screens.find(row, TextView.class, dashboard.getString(R.string.chat_list_call));
        assertTrue(word.isShown());
        // a finger on the word
        float x = word.getWidth() / 2f, y = word.getHeight() / 2f;
        // Adds each ancestor's left and top up to the row, which turns the word's centre into the
        // row's coordinates; for example a word 40 px wide at left 300 in a child at left 16 gives
        // x = 20 + 300 + 16 = 336.
        for (View v = word; v != row; v = (View) v.getParent()) {
            x += v.getLeft();
            y += v.getTop();
        }
        long now = android.os.SystemClock.uptimeMillis();
        // Down and up at the same point, 10 ms apart, let the row's own touch handling route the
        // tap, rather than a performClick on a chosen view.
        row.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        row.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 10, android.view.MotionEvent.ACTION_UP, x, y, 0));
        // One second of looper time lets the call start and the meet be created before they are
        // checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(CallManager.getInstance().getCurrentCall() != null);
        Captured<UserBinder> meet = new Captured<>();
        // The meet is looked up by the session key LiveMeetManager holds for the call that just
        // started.
        InteractorFactory.getInstance().createBinderInteractor().queryMeet(LiveMeetManager.getInstance().getSessionKey(), meet);
        java.util.List<String> invited = new java.util.ArrayList<>();
        for (app.model2.BoardCollaborator member : meet.value.getMembers()) {
            invited.add(member.getEmail());
        }
        // The order is the client first and then the called member; a different member or order
        // fails.
        assertEquals(java.util.Arrays.asList("dana@client.example.com", "bob@example.com"), invited);
        // Ends the meet the call started before the test returns.
        LiveMeetManager.getInstance().leaveOrEndMeet(true, null);
        ShadowLooper.idleMainLooper();
    }

    /** The client, related to Alice (one of the org's members), signs in: her dashboard. */
    private DashboardActivity clientsDashboardRelatedToAlice() {
        // Every test that uses this helper signs the client in here, even if it signed her in
        // before.
        Session.signInOnThisClient(CLIENT, "dana-pass");
        Captured<UserRelation> alice = new Captured<>();
        UserRelationInteractorImpl relations = new UserRelationInteractorImpl();
        relations.sendRequest(ServiceLocator.getSdkClient(), null);
        relations.fetchByKey("alice@example.com", null, alice);
        // A null errorCode shows fetchByKey found the relation, so the dashboard's team section
        // has a member to list.
        assertNull(alice.errorCode);
        return showHome(DashboardActivity.class);
    }

    /** The team row of the dashboard opens the team page, which lists the client's relations and no other chat. */
    @Test
    public void theDashboardsTeamRowOpensTheTeamPage() {
        DashboardActivity dashboard = clientsDashboardRelatedToAlice();
        // a chat with none of her relations is counted beyond the section's rows: the team row shows
        new UserBindersInteractorImpl().createBinder2("Plans", false, false, new Captured<UserBinder>());
        ShadowLooper.idleMainLooper();
        View teamRow = dashboard.findViewById(R.id.rl_my_team);
        assertTrue(teamRow.isShown());
        teamRow.performClick();
        Intent stack = shadowOf(dashboard).getNextStartedActivity();
        // The stack intent names its fragment class in an extra, so the team page is checked
        // before the activity is built.
        assertEquals(YourTeamFragment.class.getName(), stack.getStringExtra("primary_fragment_clazz"));
        MXStackActivity page = Robolectric.buildActivity(MXStackActivity.class, stack).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(rowWithText(page.findViewById(R.id.recycler_view), "Alice Adams") != null);
        // The team page lists relations only, so the binder created above has no row on it.
        assertNull(rowWithText(page.findViewById(R.id.recycler_view), "Plans"));
    }

    /** A search on the team page that matches no one, then cleared: the page lists the client's relations again. */
    @Test
    public void theTeamPageListsItsRelationsAgainOnceItsSearchIsCleared() {
        DashboardActivity dashboard = clientsDashboardRelatedToAlice();
        new UserBindersInteractorImpl().createBinder2("Plans", false, false, new Captured<UserBinder>());
        ShadowLooper.idleMainLooper();
        dashboard.findViewById(R.id.rl_my_team).performClick();
        MXStackActivity page = Robolectric.buildActivity(MXStackActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView list = page.findViewById(R.id.recycler_view);
        SearchView search = (SearchView) ((androidx.appcompat.widget.Toolbar) page.findViewById(R.id.toolbar))
                .getMenu().findItem(R.id.menu_search).getActionView();
        // A query that matches no relation empties the list; the submit flag makes it apply at
        // once.
        search.setQuery("zebra", true);
        ShadowLooper.idleMainLooper();
        assertNull(rowWithText(list, "Alice Adams"));

        // Clearing the query without submitting must still bring the full list back, and the list
        // itself must be shown, not left hidden.
        search.setQuery("", false);
        ShadowLooper.idleMainLooper();
        assertTrue(list.isShown());
        assertTrue(rowWithText(list, "Alice Adams") != null);
    }

    /** Hana, a client, calls Alice from her team page's row: once the call ends, no loading dialog is left over the page. */
    @Test
    public void theTeamPageShowsNoDialogOnceARowsCallEnds() {
        Session.signInOnThisClient("hana@client.example.com", "hana-pass");
        UserRelationInteractorImpl relations = new UserRelationInteractorImpl();
        relations.sendRequest(ServiceLocator.getSdkClient(), null);
        // The relation is made before the dashboard opens, and the chat created next makes the
        // team row show.
        relations.fetchByKey("alice@example.com", null, new Captured<UserRelation>());
        new UserBindersInteractorImpl().createBinder2("Plans", false, false, new Captured<UserBinder>());
        DashboardActivity dashboard = showHome(DashboardActivity.class);
        ShadowLooper.idleMainLooper();
        dashboard.findViewById(R.id.rl_my_team).performClick();
        MXStackActivity page = Robolectric.buildActivity(MXStackActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        // The call is started from the row's G3 view, not from the row itself.
        rowWithText(page.findViewById(R.id.recycler_view), "Alice Adams").findViewById(R.id.G3).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(CallManager.getInstance().getCurrentCall() != null);
        // Ending the meet is what should close any loading dialog opened for the call.
        LiveMeetManager.getInstance().leaveOrEndMeet(true, null);
        ShadowLooper.idleMainLooper();
        testing.Screens.assertNoDialogShowing();
    }

    /** A word that stands only in a message of alice's chat: the home's search lists the message, and its row opens that chat at it. */
    @Test
    public void theHomeSearchFindsAMessageWhoseRowOpensItsChatAtIt() {
        MainActivity home = signInToHome();
        Captured<UserBinder> plans = new Captured<>();
        new UserBindersInteractorImpl().createBinder2("Plans", false, false, plans);
        app.interactor.BinderFeedsInteractor feeds = new app.interactor.BinderFeedsInteractor();
        feeds.attachBoard(new Board(plans.value.getBoardId()), null);
        Captured<app.model2.Feed> posted = new Captured<>();
        // A comment whose words exist only in this chat, so the search has one message to find.
        feeds.sendComment("The caterer confirmed", null, null, null, posted);

        ((MaterialToolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_global_search, 0);
        Activity search = Robolectric.buildActivity(com.belrazo.mepsdk.domain.OpenGlobalSearch.GlobalSearchActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        android.widget.EditText keyword = search.findViewById(R.id.global_search_input);
        keyword.setText("caterer");
        // Fires the search through the editor action, as the keyboard's search key would.
        keyword.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        ShadowLooper.idleMainLooper();
        rowWithText(search.findViewById(R.id.global_search_list), "The caterer confirmed").performClick();

        Intent chat = Screens.nextStarted();
        assertEquals(OpenChat.ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat intent carries its fragment's arguments as a bundle, holding the binder and the
        // sequence to open at.
        android.os.Bundle args = chat.getBundleExtra("primary_fragment_args");
        // ParcelUtils.unwrap turns the parcelable back into a UserBinderVO, whose board id must be
        // the binder holding the message.
        assertEquals(plans.value.getBoardId(), ((com.belrazo.binder.ui.vo.UserBinderVO) parcel.ParcelUtils.unwrap(args.getParcelable("UserBinderVO"))).toUserBinder().getBoardId());
        // feed_sequence equal to the posted feed's sequence means the chat opens scrolled to that
        // message.
        assertEquals(posted.value.getFeedSequence(), args.getLong("feed_sequence"));
    }

    @Test
    public void theTimelineFilterKeepsOnlyTheChatsWithAClient() {
        MainActivity home = signInToHome();
        Captured<UserBinder> plans = new Captured<>();
        new UserBindersInteractorImpl().createBinder2("Plans", false, false, plans);
        ChatSearchRequest dana = new ChatSearchRequest();
        dana.setEmails(Collections.singletonList("dana@client.example.com"));
        Captured<Void> invited = new Captured<>();
        // Only the first binder gets the client as a member, so the client filter should keep it
        // alone.
        new UserBindersInteractorImpl().inviteMembers(plans.value, dana, 200, null, false, false, invited);
        assertNull(invited.errorCode);
        new UserBindersInteractorImpl().createBinder2("Holiday", false, false, new Captured<UserBinder>());
        ShadowLooper.idleMainLooper();
        RecyclerView list = home.findViewById(R.id.timeline_list);
        // Before filtering, the timeline lists both chats.
        assertTrue(rowWithText(list, "Holiday") != null);

        home.findViewById(R.id.timeline_search_filter_icon).performClick();
        // The filter page is started for a result, so its choice reaches home through
        // receiveResult.
        Intent filters = shadowOf(home).getNextStartedActivityForResult().intent;
        Activity page = Robolectric.buildActivity(MXStackActivity.class, filters).setup().get();
        ShadowLooper.idleMainLooper();
        page.findViewById(R.id.timeline_filter_client).performClick();
        page.findViewById(R.id.timeline_filter_apply_button).performClick();
        assertTrue(page.isFinishing());
        // Hands the filter page's result code and intent back to home, as the system would once
        // the page finishes.
        shadowOf(home).receiveResult(filters, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        ShadowLooper.idleMainLooper();

        assertNull(rowWithText(list, "Holiday"));
        assertTrue(rowWithText(list, "Plans") != null);
    }

    /** Bob's message in a chat he shares with alice is unread to her: the timeline's Unread filter keeps that chat only. */
    @Test
    public void theTimelinesUnreadFilterKeepsOnlyTheChatsWithUnreadFeeds() {
        Session.signIn("alice@example.com", "alice-pass");
        Captured<UserBinder> plans = new Captured<>();
        new UserBindersInteractorImpl().createBinder2("Plans", false, false, plans);
        new UserBindersInteractorImpl().createBinder2("Holiday", false, false, new Captured<UserBinder>());
        ChatSearchRequest bob = new ChatSearchRequest();
        bob.setEmails(Collections.singletonList("bob@example.com"));
        // The first user invites the second into one chat only, so only that chat can receive the
        // second user's message.
        new UserBindersInteractorImpl().inviteMembers(plans.value, bob, 200, null, false, false, new Captured<Void>());
        Session.signIn("bob@example.com", "bob-pass");
        app.interactor.BinderFeedsInteractor bobsFeeds = new app.interactor.BinderFeedsInteractor();
        bobsFeeds.attachBoard(new Board(plans.value.getBoardId()), null);
        Captured<app.model2.Feed> posted = new Captured<>();
        // The message is posted under the second user's session, so it counts as unread for the
        // first user.
        bobsFeeds.sendComment("Tickets are booked", null, null, null, posted);
        assertNull(posted.errorCode);

        // Signing back in makes the first user current, and home opens with both her chats in the
        // timeline.
        MainActivity home = signInToHome();
        RecyclerView list = home.findViewById(R.id.timeline_list);
        assertTrue(rowWithText(list, "Holiday") != null);

        home.findViewById(R.id.timeline_search_filter_icon).performClick();
        Intent filters = shadowOf(home).getNextStartedActivityForResult().intent;
        Activity page = Robolectric.buildActivity(MXStackActivity.class, filters).setup().get();
        ShadowLooper.idleMainLooper();
        // Picks the Unread filter on the filter page and applies it, as the client filter test
        // does.
        page.findViewById(R.id.timeline_filter_unread).performClick();
        page.findViewById(R.id.timeline_filter_apply_button).performClick();
        shadowOf(home).receiveResult(filters, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        ShadowLooper.idleMainLooper();

        assertNull(rowWithText(list, "Holiday"));
        assertTrue(rowWithText(list, "Plans") != null);
    }

    /** The quick link that a followed channel posts (the seed's Example News) is listed and opens in the app's browser. */
    @Test
    public void aChannelsQuickLinkIsListedOnTheDashboardAndOpens() {
        Session.signInOnThisClient(CLIENT, "dana-pass");
        DashboardActivity dashboard = showHome(DashboardActivity.class);
        View section = dashboard.findViewById(R.id.quick_link_layout);
        RecyclerView links = Screens.find(section, RecyclerView.class, null);
        View link = null;
        // Polls up to 100 rounds of 50 ms looper time, because the quick links arrive after the
        // dashboard opens.
        for (int tries = 0; link == null && tries < 100; tries++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            link = rowWithText(links, "Expense reports");
        }
        assertTrue(link != null);
        // The section is checked after a row is found, so a section shown while still empty would
        // not pass on its own.
        assertEquals(View.VISIBLE, section.getVisibility());

        link.performClick();
        Intent open = Screens.nextStarted();
        assertEquals(com.belrazo.mepsdk.quicklink.QuickLinkBrowser.class.getName(), open.getComponent().getClassName());
        // The link's target address travels in the url extra of the browser intent.
        assertEquals("https://expenses.example.com/", open.getStringExtra("url"));
    }

    /**
     * The start screen's "Scan QR code" opens the scanner; the camera (its stand-in) shows the QR
     * code of a link, which the decode thread reads and the start screen's scan handler hands to the
     * app's link handling: the scheme screen takes it as a link from outside, and once signed in the
     * home screen hands it to the link handlers, after its org is loaded.
     */
    @Test
    public void aScannedQrCodeOfALinkIsOpenedAsTheAppOpensLinks() throws Exception {
        String link = "https://open.example.com/groupjoin?action=qr_invite&token=t42";
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        // The camera is given a 240 px QR bitmap of the link, so the scanner reads exactly that
        // text.
        CameraManager.get().setPicture(QrBitmaps.createQrBitmap(link, 240));
        try {
            OnBoardingActivity start = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
            ShadowLooper.idleMainLooper();
            start.findViewById(R.id.scan_qr_code_view).performClick();
            Intent scan = shadowOf(start).getNextStartedActivityForResult().intent;
            assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
            Activity scanner = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
            for (int tries = 0; !scanner.isFinishing() && tries < 500; tries++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            // RESULT_OK shows the scanner decoded the code and returned it, not that it gave up.
            assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
            shadowOf(start).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
            ShadowLooper.idleMainLooper();

            Intent opened = shadowOf(start).getNextStartedActivity();
            assertEquals(MoxoSchemeActivity.class.getName(), opened.getComponent().getClassName());
            // The scheme screen receives the scanned link as its intent data, unchanged.
            assertEquals(link, opened.getDataString());
            Activity scheme = Robolectric.buildActivity(MoxoSchemeActivity.class, opened).setup().get();
            ShadowLooper.idleMainLooper();
            // The scheme screen finishes once it has kept the link, since there is no signed-in
            // session yet.
            assertTrue(scheme.isFinishing());

            signInToHome();
            boolean handled = false;
            // Polls up to 100 rounds for the log line that marks the link as handled, sleeping 20
            // ms between rounds so other threads can load the org.
            for (int tries = 0; !handled && tries < 100; tries++) {
                ShadowLooper.idleMainLooper();
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ActionSummaryFragment")) {
                    // The check is an exact match on the message for this link, so a log for any
                    // other link does not count.
                    handled |= ("onHandled(), uri=" + link).equals(item.msg);
                }
                Thread.sleep(20);
            }
            assertTrue(handled);
        } finally {
            CameraManager.get().setPicture(null);
        }
    }

    /** The notifications list opened again after the first was closed: a notification deleted from its row's menu leaves it. */
    @Test
    public void notificationDeletedOnAListOpenedAgainLeavesIt() {
        bobInvitesAliceTo("Launch", "Party");
        signInToHome();
        Intent push = new Intent();
        push.putExtra("loc_key", "GIM");
        // The first list is taken through pause, stop and destroy, so the second list is a new
        // instance.
        Robolectric.buildActivity(MXStackActivity.class, shadowOf(tapPush(push)).getNextStartedActivity()).setup().pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        MXStackActivity list = notificationsList();
        RecyclerView rows = list.findViewById(R.id.notifications_recyclerview);
        // A long press on the row opens its menu, and the first item of that dialog's list is the
        // delete action.
        rowWithText(rows, "Launch").performLongClick();
        ShadowLooper.idleMainLooper();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();

        // The deleted notification leaves the second list while the other one stays.
        assertNull(rowWithText(rows, "Launch"));
        org.junit.Assert.assertNotNull(rowWithText(rows, "Party"));
    }

    /** A notification deleted from its row's long-press menu leaves the list; Clear all takes the others. */
    @Test
    public void notificationsDeletedFromARowsMenuAndClearedAllLeaveTheList() {
        bobInvitesAliceTo("Launch", "Party");
        signInToHome();
        MXStackActivity list = notificationsList();
        RecyclerView rows = list.findViewById(R.id.notifications_recyclerview);
        // The row's long-press menu opens as a dialog, fetched as the latest shown.
        rowWithText(rows, "Launch").performLongClick();
        ShadowLooper.idleMainLooper();
        android.app.AlertDialog menu = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertNull(rowWithText(rows, "Launch"));
        org.junit.Assert.assertNotNull(rowWithText(rows, "Party"));

        // Clear all asks for confirmation first, so the positive button of the dialog that follows
        // takes the remaining rows.
        list.findViewById(R.id.action_button).performClick();
        ShadowLooper.idleMainLooper();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(rowWithText(rows, "Party"));
        // The confirmation closes after Clear all, so no dialog remains over the list.
        Screens.assertNoDialogShowing();
    }
}
