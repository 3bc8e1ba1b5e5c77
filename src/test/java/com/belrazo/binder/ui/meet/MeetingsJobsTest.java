/*
 * Robolectric tests that drive the meetings screens end to end: each test seeds meets, binders and
 * calls through the interactors or raw protocol requests to the SDK client, opens screens through
 * Navigator, MeetUtil, push routing or taps, then asserts on view state and on data read back.
 * Started screens are picked up by startNext or startNextScreen, which pop the oldest Intent
 * Robolectric recorded, so each tap that starts a screen needs its own matching pop before the
 * next one is read. settle, layOut and dump make async work finish, make lists bind rows, and
 * render view trees to searchable text. calendar, details, editFrom and save chain into the common
 * path: home calendar, meet card, editor, toolbar Save. The signed-in Session, LiveMeetManager,
 * CallManager and the ServiceLocator's SDK client are process-wide state that several tests change
 * by signing in as other accounts mid-test.
 */
package com.belrazo.binder.ui.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import app.agenda.ui.CallNowFragment;
import app.agenda.ui.MeetingSchedulePresenter;
import app.agenda.ui.MeetingScheduleView;
import app.contact.ContactInfo;
import app.contact.MeetInfo;
import app.call.CallManager;
import app.interactor.LoginInteractorImpl;
import app.interactor.UserBindersInteractorImpl;
import app.interactor.UserMeetsInteractor;
import app.meet.flow.MeetFlowEditFragment;
import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.UserBinder;
import app.request.ChatSearchRequest;
import app.res.R;
import app.util.MeetUtil;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import meet.chat.MeetChatFragment;
import parcel.ParcelUtils;
import testing.Captured;
import testing.Session;

/** The meetings part, each job opened the way the app opens it, through the SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MeetingsJobsTest {
    /**
     * Set in signIn before every test and used as the Context for Navigator calls, system services
     * and string lookups.
     */
    private Application application;

    /** The process singletons that keep an earlier test's SDK client let it go, as a new process would. */
    @Before
    public void signIn() throws Exception {
        // Read again for each test because Robolectric gives each test its own Application
        // instance.
        application = RuntimeEnvironment.getApplication();
        // Every test begins as this default account; tests that act as another user call
        // Session.signIn or Session.switchTo later, which replaces it for all following calls.
        Session.signIn("alice@example.com", "alice-pass");
    }

    /** The screen the app started last, built and shown (the live meet tests use it too). */
    static Activity startNext() {
        // Only the activity is kept, so the screen is never driven through pause, stop or destroy;
        // tests that need its teardown use startNextScreen and keep the controller.
        return startNextScreen().get();
    }

    /** As startNext, with the screen's controller, which takes the screen down as the system does once it finishes. */
    static org.robolectric.android.controller.ActivityController<? extends Activity> startNextScreen() {
        // Robolectric pops the oldest recorded started Intent, so a null here means the previous
        // navigation or tap started nothing and the test fails at once.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        Class<? extends Activity> type;
        try {
            // The activity class is taken from the Intent's explicit component, so only explicit
            // Intents can be opened here; an action-only Intent, such as the browser VIEW one, has
            // no component.
            type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            // Turned into an AssertionError so callers need no checked exception in their
            // signatures.
            throw new AssertionError(e);
        }
        // The Intent is passed in so the built activity's getIntent carries the navigation's
        // extras; setup() takes it through create, start, resume and visible.
        org.robolectric.android.controller.ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, next).setup();
        // Drains work posted during resume, such as fragment transactions, so callers find the
        // primary fragment and its views attached.
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** Lets the main looper and the coroutines that the screens start run to their end. */
    static void settle() {
        // Twenty rounds of idling then sleeping 20 ms give other threads about 400 ms of wall time
        // to post results back to the main looper, which idling alone never waits for.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            try {
                // A real sleep is needed because work on background threads is not advanced by the
                // paused main looper shadow.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last drain runs whatever the final sleep allowed other threads to post.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Assumes the activity is an MXStackActivity, else the cast throws; returns the fragment
     * stored under the stack's primary tag, or null when it has none.
     */
    private static Fragment primary(Activity activity) {
        return ((MXStackActivity) activity).getFragmentByTag(MXStackActivity.PRIMARY_FRAGMENT_TAG);
    }

    /** A meet scheduled for tomorrow through the scheduling presenter, as the stand-in lists it. */
    private UserBinder scheduleMeet(String topic) {
        // Builds a meet through the same presenter the scheduling screen uses, starting 86_400_000
        // ms (24 hours) from now.
        MeetingSchedulePresenter presenter = new MeetingSchedulePresenter();
        presenter.initialize(System.currentTimeMillis() + 86_400_000L);
        // A one-element array because the anonymous view may only capture effectively final
        // locals; showMeetInfo writes the presenter's draft meet into slot 0.
        final MeetInfo[] shown = new MeetInfo[1];
        // attachView must deliver showMeetInfo before returning, otherwise shown[0] is still null
        // and setTopic below throws.
        presenter.attachView(new MeetingScheduleView() {
            public void onMeetScheduled() { }
            public void showMeetInfo(MeetInfo meet, String yourName) { shown[0] = meet; }
            public void refreshContacts(List<ContactInfo> contactList) { }
            public void updateContacts(List<ContactInfo> pendingContacts) { }
            public void showError(int errorCode, String errorMsg) { }
            public void close() { }
            public void showProgress() { }
            public void hideProgress() { }
        });
        shown[0].setTopic(topic);
        // showDetails with the draft and null for the other arguments commits the meet; the result
        // is then found by topic rather than taken from a callback.
        presenter.showDetails(shown[0], null, null, null);
        // Returns null when the listing lacks the topic; callers assert on it.
        return listed(topic);
    }

    /**
     * Looks a meet up by exact topic in what the meet interactor lists for the signed-in user;
     * returns the first match, so of two meets with one topic only the first is seen.
     */
    private static UserBinder listed(String topic) {
        Captured<Collection<UserBinder>> meets = new Captured<>();
        // The window runs from now to 3 × 86_400_000 ms = 259_200_000 ms (three days) ahead, which
        // takes in meets scheduled an hour or a day out; meets.value is read straight after, so
        // the fetch must have delivered by the time it returns.
        new UserMeetsInteractor().fetchBinders(System.currentTimeMillis(), System.currentTimeMillis() + 3 * 86_400_000L, false, meets);
        for (UserBinder meet : meets.value) {
            if (topic.equals(meet.getMeetTopic())) {
                return meet;
            }
        }
        // Tests of deletion and renaming rely on this null to show the old topic is gone.
        return null;
    }

    /**
     * Renames a meet in the flow editor opened through the recurring-edit navigation and checks
     * that the listing then holds the new topic.
     */
    @Test
    public void editedMeetKeepsItsNewName() {
        UserBinder meet = scheduleMeet("Planning");
        assertNotNull(meet);
        Navigator.navigateToMeetEditRecurring(application, meet, 10);
        Activity stack = startNext();
        Fragment edit = primary(stack);
        assertTrue(edit instanceof MeetFlowEditFragment);
        // The editor fills its fields after the screen starts, so settle must run before the name
        // field is read.
        settle();
        View page = edit.getView();
        TextView name = page.findViewById(R.id.meet_name);
        assertEquals("Planning", name.getText().toString());
        name.setText("Planning v2");
        save(page);
        settle();
        // Only the new topic is checked for; whether the old one still lists is not asserted.
        assertNotNull(listed("Planning v2"));
    }

    /** Opens the screen that the host started for a result, lets it act and leave, and hands its answer back. */
    private static void answer(Activity host, java.util.function.Consumer<Activity> act) {
        // Pops the request the host last started for a result; null means the preceding row tap
        // started no such screen.
        org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(host).getNextStartedActivityForResult();
        assertNotNull(next);
        Activity screen;
        try {
            // The screen is built from the request's Intent so it sees the same extras the host
            // sent.
            screen = Robolectric.buildActivity(Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class),
                    next.intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper();
        // The callback acts on the built screen, for example tapping an option row, before it is
        // left.
        act.accept(screen);
        // The screen is left with Back, so it must have set its result by the time back handling
        // finishes; the shadow records that code and data.
        screen.onBackPressed();
        ShadowLooper.idleMainLooper();
        // receiveResult hands the recorded code and data to the host's onActivityResult under the
        // request code matched from the original Intent.
        shadowOf(host).receiveResult(next.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Drains whatever the host does with the answer, such as updating a row's text.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Schedules a repeating meet with a reminder through the scheduler's pickers and checks the
     * listing keeps both.
     */
    @Test
    public void aMeetScheduledWithARepeatAndAReminderIsListed() {
        Navigator.navigateToMeetScheduler(application, System.currentTimeMillis() + 86_400_000L);
        Activity stack = startNext();
        View page = primary(stack).getView();
        ((TextView) page.findViewById(R.id.meet_name)).setText("Daily sync");
        // The repeat row starts its picker for a result from the stack activity, which answer then
        // opens, acts on and returns from.
        page.findViewById(R.id.repeat_row).performClick();
        // the second repeat option: every day
        answer(stack, repeat -> ((ViewGroup) repeat.findViewById(R.id.repeat_option_list)).getChildAt(1).performClick());
        page.findViewById(R.id.reminder_row).performClick();
        // the third reminder: ten minutes before
        answer(stack, remind -> {
            // The reminder list is laid out first: a RecyclerView that was never measured has no
            // children, so getChildAt(2) would be null.
            androidx.recyclerview.widget.RecyclerView list = remind.findViewById(R.id.Fs);
            layOut(list);
            list.getChildAt(2).performClick();
        });
        save(page);
        settle();
        // Saving closes the scheduler, so its finishing flag shows the save went through.
        assertTrue(stack.isFinishing());
        UserBinder meet = listed("Daily sync");
        assertNotNull(meet);
        assertTrue(meet.isRecurringMeet());
        // 600_000 ms is 10 × 60 × 1000, the ten minutes of the third reminder row.
        assertEquals(600_000L, meet.getMeetReminderInterval());
    }

    /**
     * Opens a scheduled meet's details through MeetUtil and checks the topic appears in the
     * laid-out feed list.
     */
    @Test
    public void meetDetailsShowTheScheduledMeet() {
        UserBinder meet = scheduleMeet("Review");
        MeetUtil.openMeetDetails(application, meet);
        Activity stack = startNext();
        settle();
        View page = primary(stack).getView();
        androidx.recyclerview.widget.RecyclerView list = page.findViewById(R.id.feed_list);
        layOut(list);
        // dump wraps each TextView's text in quotes, so this matches only a view whose whole text
        // is the topic.
        assertTrue(dump(list).contains("\"Review\""));
    }

    /**
     * An empty Bundle opens the call-now screen with no invitees; checkInviteLimit is called
     * directly rather than through a button, and it is what starts the meet.
     */
    @Test
    public void callNowStartsAMeetAndOpensItsScreen() {
        Navigator.navigateToMeetCreate(application, new Bundle());
        Fragment callNow = primary(startNext());
        assertTrue(callNow instanceof CallNowFragment);
        ((CallNowFragment) callNow).checkInviteLimit();
        // Drains the start so the manager's in-progress flag and the live screen's Intent are set
        // before they are checked.
        ShadowLooper.idleMainLooper();
        assertTrue(LiveMeetManager.isMeetInProgress());
        // The live meet screen is expected as the next started screen after the call-now screen.
        Activity live = startNext();
        assertTrue(live instanceof LiveMeetActivity);
    }

    /**
     * Starts a meet straight through LiveMeetManager, then opens the live screen with no extras
     * and checks its title, chat panel and participants list.
     */
    @Test
    public void liveMeetShowsItsTopicChatAndParticipants() {
        final String[] key = new String[1];
        // The listener must be called before startMeetFromAccount returns, since key[0] is checked
        // on the very next line.
        LiveMeetManager.getInstance().startMeetFromAccount("Standup", null, false, new LiveMeetManager.MeetStartListener() {
            public void onStarted(String meetId) { key[0] = meetId; }
            public void onStartFailed(int errorCode, String message) { }
        });
        assertNotNull(key[0]);
        // No meet data is passed here, so the title checked below can only come from the meet
        // started above.
        Navigator.navigateToLiveMeet(application, null);
        FragmentActivity live = (FragmentActivity) startNext();
        settle();
        assertEquals("Standup", ((TextView) live.findViewById(R.id.meet_title)).getText().toString());
        // The chat button makes the chat container visible and adds the chat fragment.
        live.findViewById(R.id.meet_chat_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, live.findViewById(R.id.meet_chat_container).getVisibility());
        boolean chat = false;
        // Searches the activity's fragments and one level of their children, so a chat fragment
        // nested deeper would not count.
        for (Fragment f : live.getSupportFragmentManager().getFragments()) {
            for (Fragment c : f.getChildFragmentManager().getFragments()) {
                chat |= c instanceof MeetChatFragment;
            }
            chat |= f instanceof MeetChatFragment;
        }
        assertTrue(chat);
        // the participants panel sits in the meet screen
        assertTrue(live.findViewById(R.id.participant_container).findViewById(R.id.participant_list) != null);
    }

    /**
     * Creates a meet with video-service data, opens the recurring-edit navigation from a built
     * host activity, and checks the service editor renames it while the vendor meet id is kept.
     */
    @Test
    public void aServiceMeetIsRenamedInTheServiceEditor() {
        Captured<UserBinder> meet = new Captured<>();
        long start = System.currentTimeMillis() + 86_400_000L;
        // createBinderAt takes start and end one hour apart (3_600_000 ms) in UTC; the
        // VendorMeetServiceData carries the service kind, start and join links, and the vendor
        // meet id z1.
        new UserMeetsInteractor().createBinderAt("Vendor sync", start, start + 3_600_000L, "UTC", null, "", false, null, 0,
                false, false, false, null,
                new app.interactor.BinderListInteractor.VendorMeetServiceData("SERVICE_ZOOM", "https://example.com/s",
                        "https://example.com/j", "z1", null), meet);
        // A vendor service type of 1 is what the later service-editor routing is checked against.
        assertEquals(1, meet.value.getVendorServiceType());
        // A real MXStackActivity is set up to act as the Context the navigation starts from.
        Activity host = Robolectric.buildActivity(MXStackActivity.class).setup().get();
        Navigator.navigateToMeetEditRecurring(host, meet.value, 10);
        // Lets anything the navigation posts run before startNext reads the recorded Intent.
        ShadowLooper.idleMainLooper();
        Fragment edit = primary(startNext());
        assertTrue(edit instanceof app.meeting.zoomcall.EditZoomMeetFragment);
        settle();
        // the service takes the change (with the editor's service token), then the meet keeps it
        ((TextView) edit.getView().findViewById(R.id.meet_name)).setText("Vendor sync v2");
        save(edit.getView());
        settle();
        UserBinder renamed = listed("Vendor sync v2");
        assertNotNull(renamed);
        // The rename must keep the vendor meet id given at creation.
        assertEquals("z1", renamed.getVendorMeetId());
    }

    /**
     * Runs as an account of an org that holds meets with the video service: starts a call from a
     * contact's profile, has the service's meet opened in a browser, and checks the meet, its
     * links and the invitation posted in the conversation.
     */
    @Test
    public void callNowInAVideoServiceOrgStartsTheServiceMeetKeptAmongTheMeets() throws Exception {
        // jo's org holds its meets with the video service: Call on kim's profile (a contacts row opens it)
        Session.switchTo("jo@video.example.com", "jo-pass");
        // A search by one email that startConversation turns into a direct conversation, whose
        // board later receives the meeting invitation.
        ChatSearchRequest kimByEmail = new ChatSearchRequest();
        kimByEmail.setEmails(Collections.singletonList("kim@video.example.com"));
        Captured<UserBinder> chat = new Captured<>();
        new UserBindersInteractorImpl().startConversation(kimByEmail, false, chat);
        // The contacts screen is built directly from its own createIntent rather than reached
        // through the home screen.
        Activity contacts = Robolectric.buildActivity(com.belrazo.mepsdk.contact.ContactsActivity.class,
                com.belrazo.mepsdk.contact.ContactsActivity.createIntent(application)).setup().get();
        ShadowLooper.idleMainLooper();
        View kim = testing.Screens.find(contacts.getWindow().getDecorView(), TextView.class, "Kim Kerr");
        // Walks up from the name's TextView to the row that is a direct child of the RecyclerView,
        // since the click listener sits on the row, not on its text.
        while (!(kim.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            kim = (View) kim.getParent();
        }
        kim.performClick();
        // The next screen is the contact's profile; its R.id.ar view starts the call.
        startNext().findViewById(R.id.ar).performClick();

        // the service's sign-in opens its call-now screen; Start makes the service's meet and opens its start link
        // in the device's browser
        android.content.ComponentName browser = new android.content.ComponentName("browser", "browser.Main");
        // An activity named by the browser component is registered with an https VIEW filter so
        // the package manager can resolve a handler for the start link; with none, a VIEW Intent
        // for the link resolves to nothing.
        android.content.IntentFilter web = new android.content.IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(browser, web);
        // The call-now screen's Intent is built as an MXStackActivity directly, and its primary
        // fragment must be the service's call-now fragment.
        Fragment callNow = primary(Robolectric.buildActivity(MXStackActivity.class, testing.Screens.nextStarted()).setup().get());
        assertTrue(callNow instanceof app.meeting.zoomcall.ZoomCallNowFragment);
        ((CallNowFragment) callNow).checkInviteLimit();
        settle();
        // The next started Intent after the meet is made is expected to be the browser VIEW for
        // the start link.
        Intent opened = testing.Screens.nextStarted();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        Captured<Collection<UserBinder>> meets = new Captured<>();
        // The window from one hour back to two hours on catches a meet starting now; the first
        // meet listed is taken as the one just made.
        new UserMeetsInteractor().fetchBinders(System.currentTimeMillis() - 3_600_000L, System.currentTimeMillis() + 7_200_000L, false, meets);
        UserBinder meet = meets.value.iterator().next();
        assertTrue(meet.getMeetTopic().contains("Jo+Kim"));
        assertEquals(1, meet.getVendorServiceType());
        // The browser was opened with exactly the start link stored on the meet.
        assertEquals(opened.getDataString(), meet.getVendorStartMeetUrl());
        assertTrue(meet.getVendorJoinMeetUrl().startsWith("https://video.example.com/j/"));
        // the invitation in their conversation gives the meeting's join link
        app.network.SdkClient sdk = app.workflow.ServiceLocator.getSdkClient();
        // The conversation's comments are read straight from the SDK client by board id and
        // property name; exactly one must exist, the invitation.
        List<String> comments = sdk.getStringList(chat.value.getBoardId(), "", "comments");
        assertEquals(1, comments.size());
        // The invitation's text must contain the meet's join link.
        assertTrue(sdk.getConfigValue(chat.value.getBoardId(), comments.get(0), "text").contains(meet.getVendorJoinMeetUrl()));
    }

    /**
     * Schedules a meet one day ahead and checks the calendar lists it and marks its day in the
     * date strip.
     */
    @Test
    public void calendarListsAScheduledMeetUnderItsDay() {
        UserBinder roadmap = scheduleMeet("Roadmap");
        View page = calendar();
        // the meet is listed, and its day (a day on: tomorrow, or the day after when that rounds past midnight) is marked
        assertTrue(dump(page.findViewById(R.id.rv)).contains("\"Roadmap\""));
        // %td gives the zero-padded day of the month, e.g. the 5th as 05, so the strip's date
        // cells must show two-digit days for a match.
        String meetDay = String.format("%td", new java.util.Date(roadmap.getScheduledStartTime()));
        ViewGroup days = page.findViewById(R.id.calendar_days);
        boolean marked = false;
        for (int i = 0; i < days.getChildCount(); i++) {
            View day = days.getChildAt(i);
            // A cell counts only when its date text matches and its event dot is visible in that
            // same cell.
            marked |= meetDay.equals(((TextView) day.findViewById(R.id.date)).getText().toString())
                    && day.findViewById(R.id.event_dot).getVisibility() == View.VISIBLE;
        }
        assertTrue(marked);
    }

    /** The home screen's calendar tab, laid out. */
    static View calendar() {
        Activity home = testing.Screens.home();
        home.findViewById(R.id.home_page_calendar).performClick();
        // The tab's content loads after the click, so it is settled before the strip is looked up.
        settle();
        // The strip's root view is used so one layout pass covers the date strip and the meet list
        // together.
        View page = home.findViewById(R.id.calendar_days).getRootView();
        layOut(page);
        // A second settle runs work that the layout pass started, such as rows bound after the
        // first measure.
        settle();
        return page;
    }

    /**
     * Opens a seeded scheduled workspace from the calendar and checks its name, its assignee and
     * viewer lists, and that the first assignee row opens a profile.
     */
    @Test
    public void theCalendarsScheduledWorkspaceOpensItsDetails() {
        // the seed's scheduled workspace of Example Org (alice's, with bob, who is assigned its step) on its day
        View row = testing.Screens.find(calendar().findViewById(R.id.rv), TextView.class, "Quarterly review");
        // Walks up to the row's item_container, which takes the click; the row must sit inside
        // one, or the walk runs past the views and the cast fails.
        while (row.getId() != R.id.item_container) {
            row = (View) row.getParent();
        }
        row.performClick();
        Activity details = startNext();
        assertTrue(details instanceof com.belrazo.mepsdk.calendar.ScheduledWorkspaceDetailsActivity);
        settle();
        assertEquals("Quarterly review", ((TextView) details.findViewById(R.id.sc_workspace_name)).getText().toString());
        // bob, its step's assignee, among the assignees; alice, its owner, among the viewers
        View assignees = details.findViewById(R.id.scw_assignees_recyclerView);
        View viewers = details.findViewById(R.id.scw_viewers_recyclerView);
        // Both lists are laid out so their RecyclerViews create rows before they are dumped.
        layOut(assignees);
        layOut(viewers);
        assertTrue(dump(assignees).contains("Bob Brown"));
        assertTrue(dump(viewers).contains("Alice Adams"));
        // bob's row opens his profile
        ((ViewGroup) assignees).getChildAt(0).performClick();
        Activity profile = startNext();
        assertTrue(profile instanceof com.belrazo.mepsdk.profile.ProfileDetailsActivity);
        assertTrue(dump(profile.getWindow().getDecorView()).contains("\"Bob Brown\""));
    }

    /**
     * One account calls another from contacts; the call's push notification is shown, the callee's
     * ring screen opens, and declining it removes the screen and then the notification.
     */
    @Test
    public void aRingingCallShowsTheHostAndCanBeDeclined() {
        // Alice calls Bob from his profile, which her contacts open; the call's push shows on his phone
        callsFromContacts("alice@example.com", "alice-pass", "Bob Brown");
        // The session key of the call just started identifies the meet for both the push and the
        // ring screen.
        String key = LiveMeetManager.getInstance().getSessionKey();
        android.app.NotificationManager notifications = (android.app.NotificationManager)
                application.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Feeds FCMService an Intent carrying the session key and body, as a received push would,
        // and it posts exactly one notification.
        com.belrazo.mepwl.fcm.FCMService.showNotification(application, new Intent()
                .putExtra("session_key", key).putExtra("body", "Alice Adams is calling you"));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        // his phone rings: the ring screen shows her as the caller, a call coming in
        org.robolectric.android.controller.ActivityController<? extends Activity> screen = ringsFor("bob@example.com", "bob-pass", key, "Alice Adams");
        Activity ring = screen.get();
        assertTrue(ring instanceof com.belrazo.binder.ui.meet.ring.MeetRingActivity);
        assertEquals(ring.getString(R.string.call_subtitle_incoming), ((TextView) ring.findViewById(R.id.tv_subtitle)).getText().toString());
        ring.findViewById(R.id.btn_decline).performClick();
        settle();
        assertTrue(ring.isFinishing());
        // the declined ring screen goes, and the call's notification with it
        screen.pause().stop().destroy();
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        testing.Screens.assertNoAlertLeft();
    }

    /**
     * Routes an in-app push for the signed-in user and a scheduled meet's session key, and checks
     * the multi-meet ring screen opens naming the host.
     */
    @Test
    public void aMeetInAppPushRingsForTheAccountsMeet() {
        UserBinder meet = scheduleMeet("Board review");
        Intent push = new Intent();
        // The push is addressed to the signed-in user's own id, so the router handles it for this
        // account.
        push.putExtra("user_id", app.interactor.MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId());
        push.putExtra("session_key", meet.getMeetSessionKey());
        routing.IntentRouter.routeIntent(push);
        ShadowLooper.idleMainLooper();
        Activity ring = startNext();
        assertTrue(ring instanceof com.belrazo.mepsdk.account.MultiMeetRingActivity);
        assertEquals("Alice Adams", ((TextView) ring.findViewById(R.id.tv_name)).getText().toString());
    }

    /**
     * Opens the current user's own profile and checks its meet-request row opens the availability
     * page.
     */
    @Test
    public void theOwnProfilesMeetRequestRowOpensTheAvailabilityPage() {
        Activity profile = Robolectric.buildActivity(com.belrazo.mepsdk.profile.ProfileDetailsActivity.class,
                com.belrazo.mepsdk.profile.ProfileDetailsActivity.newIntent(application,
                        app.interactor.MyProfileInteractorImpl.getInstance().getCurrentUser())).setup().get();
        ShadowLooper.idleMainLooper();
        profile.findViewById(R.id.layout_meet_request).performClick();
        Activity availability = startNext();
        assertTrue(availability instanceof com.belrazo.mepsdk.profile.meetrequest.MeetRequestAvailabilityActivity);
        assertEquals(availability.getString(R.string.availability),
                ((TextView) availability.findViewById(R.id.toolbar_title)).getText().toString());
    }

    /**
     * Creates a binder with a second member, adds a Meeting Request action through the binder's
     * Actions tab, assigns it first to the creator and then to the member, checks the scheduler
     * and preview, sends it, and checks the transaction stored on the board.
     */
    @Test
    public void aMeetRequestToBobShowsTheAvailabilityAndIsSentToTheBinder() {
        Captured<UserBinder> plans = new Captured<>();
        // createBinder2 makes the binder; the following inviteMembers call adds the second account
        // by email so it can be picked as an assignee.
        new app.interactor.UserBindersInteractorImpl().createBinder2("Plans", false, false, plans);
        app.request.ChatSearchRequest bobByEmail = new app.request.ChatSearchRequest();
        bobByEmail.setEmails(java.util.Collections.singletonList("bob@example.com"));
        new app.interactor.UserBindersInteractorImpl().inviteMembers(plans.value, bobByEmail, 200, null, false, false, new Captured<>());
        // home -> the binder's row -> its Actions tab -> Add -> Meeting Request
        View row = testing.Screens.find(testing.Screens.home().getWindow().getDecorView(), TextView.class, "Plans");
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) row = (View) row.getParent();
        row.performClick();
        // The chat screen is built from the Intent the row tap recorded; its first fragment is
        // taken as the binder page.
        FragmentActivity chat = (FragmentActivity) Robolectric.buildActivity(com.belrazo.mepsdk.domain.OpenChat.ChatActivity.class,
                testing.Screens.nextStarted()).setup().get();
        Fragment binderPage = chat.getSupportFragmentManager().getFragments().get(0);
        ((com.google.android.material.tabs.TabLayout) binderPage.requireView().findViewById(R.id.tab_layout)).getTabAt(2).select();
        ShadowLooper.idleMainLooper();
        View actions = binderPage.requireView().findViewById(R.id.btn_add_actions);
        actions.performClick();
        ShadowLooper.idleMainLooper();
        // The Add menu's Meeting Request entry is found by its localized text and starts the
        // new-action screen.
        testing.Screens.find(binderPage.requireView(), TextView.class, application.getString(R.string.Meeting_Request)).performClick();
        FragmentActivity activity = (FragmentActivity) Robolectric.buildActivity(com.belrazo.binder.ui.action.NewActionActivity.class,
                testing.Screens.nextStarted()).setup().get();
        ((TextView) topOf(activity).requireView().findViewById(R.id.et_action_title)).setText("Kickoff");
        // menu sends the R.id.menu_next selection through the activity as if the toolbar item were
        // tapped, moving on to the assignee step.
        menu(activity, R.id.menu_next);

        // the assignee slot's picker answers with Bob, then the assignees' Next opens the scheduler
        androidx.recyclerview.widget.RecyclerView roles = topOf(activity).requireView().findViewById(R.id.M);
        // The roles list R.id.M is laid out at 1000 × 4000 so all its slots bind; an unmeasured
        // RecyclerView has no children for getChildAt(0).
        roles.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        roles.layout(0, 0, 1000, 4000);
        View slot = roles.getChildAt(0);
        View reassign = slot.findViewById(R.id.c4);
        (reassign.getVisibility() == View.VISIBLE ? reassign : slot.findViewById(R.id.Ek)).performClick();
        // first she takes it herself: the preview's participants then list her alone
        Intent self = new Intent();
        // The picker's answer is built by hand: a ContactInfo of the board member with the
        // creator's email; findFirst().get() throws if no member has that email.
        self.putExtra("contact", new ContactInfo<>(new app.model2.Board(plans.value.getBoardId()).getUsers(true).stream()
                .filter(member -> "alice@example.com".equals(member.getEmail())).findFirst().get()));
        self.putExtra("is_board_member", true);
        // receiveResult pairs the answer with the for-result request the slot tap started.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, self);
        ShadowLooper.idleMainLooper();
        // Item 831 is selected the same way as menu_next and, after settle, the toolbar item 316's
        // button is tapped to move on.
        menu(activity, 831);
        settle();
        ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(316).getActionView().findViewById(R.id.btn_menu).performClick();
        settle();
        // From the preview, the participants row opens the participants screen; it is only checked
        // for type here.
        topOf(activity).requireView().findViewById(R.id.participantsLayout).performClick();
        assertTrue(startNext() instanceof com.belrazo.binder.ui.meetingrequest.MeetRequestParticipantActivity);
        // back to the assignees, where she hands it to Bob
        activity.getSupportFragmentManager().popBackStackImmediate();
        activity.getSupportFragmentManager().popBackStackImmediate();
        // The roles list captured earlier is laid out again so its first row is placed before the
        // slot is tapped.
        roles.layout(0, 0, 1000, 4000);
        roles.getChildAt(0).findViewById(R.id.Ek).performClick();
        app.model2.BoardCollaborator bob = null;
        // The loop keeps the last member with the second account's email; if none matches, bob
        // stays null and the later calls on it throw.
        for (app.model2.BoardCollaborator member : new app.model2.Board(plans.value.getBoardId()).getUsers(true)) {
            if ("bob@example.com".equals(member.getEmail())) bob = member;
        }
        Intent answer = new Intent();
        answer.putExtra("contact", new ContactInfo<>(bob));
        answer.putExtra("is_board_member", true);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
        ShadowLooper.idleMainLooper();
        menu(activity, 831);
        settle();
        View scheduler = topOf(activity).requireView();
        // The availability check result must be visible once the assignee is set and the scheduler
        // shows.
        assertTrue(scheduler.findViewById(R.id.layout_check_result).getVisibility() == View.VISIBLE);
        // The result text is the X_available_time_slots string formatted with 99+.
        assertEquals(activity.getString(R.string.X_available_time_slots, "99+"),
                ((TextView) scheduler.findViewById(R.id.tv_result)).getText().toString());
        View next = ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(316)
                .getActionView().findViewById(R.id.btn_menu);
        assertTrue(next.isEnabled());
        next.performClick();
        settle();

        Fragment preview = topOf(activity);
        // The fragment's text is the assertion message, so a failure shows which fragment is on
        // top instead.
        assertTrue(String.valueOf(preview), preview instanceof com.belrazo.binder.ui.action.ActionPreviewFragment);
        preview.requireView().findViewById(R.id.participantsLayout).performClick();
        Activity participants = startNext();
        assertTrue(participants instanceof com.belrazo.binder.ui.meetingrequest.MeetRequestParticipantActivity);
        List<View> rows = new java.util.ArrayList<>();
        // findViewsWithText fills the list with views whose text contains the name; exactly one
        // row must show it.
        participants.findViewById(R.id.recyclerView_participants).findViewsWithText((java.util.ArrayList<View>) rows, "Bob Brown", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, rows.size());

        // Send, shown in the editor's toolbar
        View send = ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.item_send).getActionView();
        assertTrue(send.isShown());
        send.findViewById(R.id.btn_menu).performClick();
        ShadowLooper.idleMainLooper();
        // Sending closes the new-action screen.
        assertTrue(activity.isFinishing());
        // The board's transactions property holds the ids of its actions; the new request is the
        // only one.
        List<String> ids = new app.model2.Board(plans.value.getBoardId()).getStringListProperty("transactions");
        assertEquals(1, ids.size());
        app.model2.Transaction request = app.model2.Transaction.create(plans.value.getBoardId(), ids.get(0));
        assertEquals("Kickoff", request.getTitle());
        // The stored transaction's type must be 40.
        assertEquals(40, request.getType());
        // The first step's assignee must be the second member picked last, not the creator picked
        // first.
        assertEquals(bob.getUserId(), request.getSteps().get(0).getAssignee().getUserId());
        // the request names its sender as the meet's host
        assertEquals(app.interactor.MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId(),
                app.util.MeetRequestJson.parse(request.getDataJson()).getHost().getId());
    }

    /**
     * The last fragment the manager lists is taken as the top one; an activity with no fragments
     * makes size() - 1 equal -1 and get throws.
     */
    private static Fragment topOf(FragmentActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    /**
     * Delivers a selection of the item id through the activity's options-menu path, so handlers
     * keyed on the id run, even for ids without an inflated item; the drain runs what they post.
     */
    private static void menu(FragmentActivity activity, int itemId) {
        activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, new org.robolectric.fakes.RoboMenuItem(itemId));
        ShadowLooper.idleMainLooper();
    }


    /**
     * Passes a binder's members to the scheduler as invitees, saves a meet, and checks the invited
     * member's account lists it.
     */
    @Test
    public void aMeetScheduledWithTheBindersMembersInvitesThem() {
        Captured<UserBinder> plans = new Captured<>();
        new app.interactor.UserBindersInteractorImpl().createBinder2("Plans", false, false, plans);
        app.request.ChatSearchRequest bob = new app.request.ChatSearchRequest();
        bob.setEmails(java.util.Collections.singletonList("bob@example.com"));
        Captured<Void> invited = new Captured<>();
        // The second account is invited by email with the same arguments as in the meet-request
        // test.
        new app.interactor.UserBindersInteractorImpl().inviteMembers(plans.value, bob, 200, null, false, false, invited);
        // A null errorCode on the Captured means the invitation call reported no error.
        assertNull(invited.errorCode);
        // the binder's schedule-a-meet hands its members to the scheduler as its invitees
        Navigator.navigateToMeetSchedulerWithBinder(application, null,
                new app.model2.Board(plans.value.getBoardId()).getMembers(), System.currentTimeMillis() + 86_400_000L);
        Activity stack = startNext();
        View page = primary(stack).getView();
        ((TextView) page.findViewById(R.id.meet_name)).setText("Design review");
        save(page);
        settle();
        assertTrue(stack.isFinishing());
        // switchTo moves to the invitee's account, so the listing below is the invitee's own.
        Session.switchTo("bob@example.com", "bob-pass");
        assertNotNull(listed("Design review"));
    }

    /**
     * Calls one binder member through the call-now screen and checks the call, the invitation, the
     * offline toast, and that ending the call closes the screen.
     */
    @Test
    public void callNowWithOneMemberCallsHimAndOpensTheCallScreen() {
        Captured<UserBinder> plans = new Captured<>();
        new UserBindersInteractorImpl().createBinder2("Plans", false, false, plans);
        ChatSearchRequest bob = new ChatSearchRequest();
        bob.setEmails(Collections.singletonList("bob@example.com"));
        new UserBindersInteractorImpl().inviteMembers(plans.value, bob, 200, null, false, false, new Captured<Void>());
        ArrayList<EntityVO> invitees = new ArrayList<>();
        // The invitee list keeps only the member with the second account's email, so the call-now
        // screen gets one invitee.
        for (BoardCollaborator member : new Board(plans.value.getBoardId()).getMembers()) {
            if ("bob@example.com".equals(member.getEmail())) {
                invitees.add(BinderMemberVO.from(member));
            }
        }
        // the call-now screen with Bob as its one invitee calls him
        Bundle args = new Bundle();
        // The list is wrapped by ParcelUtils under the invitees key the call-now screen reads.
        args.putParcelable("invitees", ParcelUtils.wrap(invitees));
        Navigator.navigateToMeetCreate(application, args);
        ((CallNowFragment) primary(startNext())).checkInviteLimit();
        settle();
        assertTrue(LiveMeetManager.isMeetInProgress());
        // CallManager holds a current call once the one-invitee meet starts.
        assertNotNull(CallManager.getInstance().getCurrentCall());
        Activity call = startNext();
        assertTrue(call instanceof LiveMeetActivity);
        // The call screen's Intent carries a call_type of 0; the default -1 would show the extra
        // is missing.
        assertEquals(0, call.getIntent().getIntExtra("call_type", -1));
        // Bob is invited to the call's meet
        boolean invited = false;
        // The invitee must be a member of the meet the live manager now holds.
        for (BoardCollaborator member : LiveMeetManager.getInstance().getBinderObject().getMembers()) {
            invited |= "bob@example.com".equals(member.getEmail());
        }
        assertTrue(invited);
        // the call panel shows Bob's picture (no alert); the toast tells that he is offline
        View avatar = call.findViewById(R.id.meet_peer_avatar);
        assertTrue(avatar.isShown());
        // No dialog may be showing; the offline notice comes as the latest toast, formatted with
        // the invitee's name.
        assertNull(org.robolectric.shadows.ShadowDialog.getLatestDialog());
        assertEquals(call.getString(R.string.ping_alert_user_offline, "Bob Brown"), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // she leaves: the call hangs up, its meet ends and its screen closes
        call.findViewById(R.id.meet_end_button).performClick();
        androidx.appcompat.app.AlertDialog options = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The end button opens a list dialog; its item at position 1 is the one that hangs up and
        // ends the meet.
        options.getListView().performItemClick(null, 1, 1);
        settle();
        assertFalse(LiveMeetManager.isMeetInProgress());
        assertTrue(call.isFinishing());
    }

    /** The meet's details, opened from its row in the home screen's calendar (scrolled to), its card laid out. */
    private static FragmentActivity details(String topic) {
        // Finds the meet's row in the calendar list, scrolling position by position when it is not
        // yet bound, opens its details, and checks that the page has no comment bar and no alert.
        androidx.recyclerview.widget.RecyclerView list = calendar().findViewById(R.id.rv);
        View row = testing.Screens.find(list, TextView.class, topic);
        // Each pass scrolls one position further, lays the whole window out again and searches
        // anew, stopping at the first find or at the adapter's last item; a topic never found
        // leaves row null and the walk below throws.
        for (int position = 0; row == null && position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            layOut(list.getRootView());
            row = testing.Screens.find(list, TextView.class, topic);
        }
        // Walks up to the row's item_container, the view that takes the click.
        while (row.getId() != R.id.item_container) {
            row = (View) row.getParent();
        }
        row.performClick();
        FragmentActivity details = (FragmentActivity) startNext();
        settle();
        // The feed list is laid out so the card's buttons have size and isShown can hold for them.
        layOut(details.findViewById(R.id.feed_list));
        // a meet gives its page no place to post: it offers no comment bar, and leaves nothing over the page
        assertFalse(details.findViewById(R.id.edit_note_input).isShown());
        testing.Screens.assertNoAlertLeft();
        return details;
    }

    /** The meet of the topic, scheduled an hour from now for an hour, with the repeat rule (or none). */
    private static void scheduled(String topic, String rrule) {
        // Schedules through the interactor a meet starting one hour from now and lasting one hour
        // (3_600_000 ms each); a null rrule makes a one-off meet, a value such as FREQ=WEEKLY a
        // repeating one.
        long start = System.currentTimeMillis() + 3_600_000L;
        Captured<UserBinder> meet = new Captured<>();
        new UserMeetsInteractor().scheduleMeet(topic, start, start + 3_600_000L, null, null, null, rrule, -1, null,
                false, false, false, false, null, null, meet);
        // A null errorCode shows the interactor accepted the schedule.
        assertNull(meet.errorCode);
    }

    /** The meet card's Edit, and the editor it opens (a repeating meet's scope asked first: this one; a service meet's confirm). */
    private static Activity editFromDetails(String topic) {
        return editFrom(details(topic));
    }

    /** The Edit of the details' meet card, and the editor it opens. */
    private static Activity editFrom(FragmentActivity details) {
        // The Edit button is found by its localized text inside the feed list; the dump of the
        // list is the failure message.
        TextView edit = testing.Screens.find(details.findViewById(R.id.feed_list), TextView.class, details.getString(R.string.Edit));
        assertTrue(dump(details.findViewById(R.id.feed_list)), edit != null && edit.isShown());
        edit.performClick();
        ShadowLooper.idleMainLooper();
        // Each known confirm dialog is answered only when it is showing: the recurring one for
        // repeating meets, then the external one for service meets, and plain meets skip both.
        for (String tag : new String[] {"edit_recurring_meet_confirm_dlg", "edit_external_meet_confirm_dlg"}) {
            confirm(details, tag);
        }
        // The editor is the next started screen after the confirmations.
        Activity editor = startNext();
        // Settled so the editor has loaded the meet before its fields are read.
        settle();
        return editor;
    }

    /** The positive button of the details' dialog of the tag, when it shows. */
    private static void confirm(FragmentActivity details, String tag) {
        // The dialog is looked up by tag; when it is not showing the lookup is null and nothing is
        // tapped.
        androidx.fragment.app.DialogFragment dialog = (androidx.fragment.app.DialogFragment) details.getSupportFragmentManager().findFragmentByTag(tag);
        if (dialog != null) {
            ((androidx.appcompat.app.AlertDialog) dialog.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * The invitee deletes a meet from its details through the card's More and the delete
     * confirmation, and the meet leaves the calendar and the listing.
     */
    @Test
    public void aMeetDeletedFromItsDetailsLeavesTheCalendar() {
        // bob, invited, opens it from his calendar: its card's More, then Delete
        FragmentActivity details = bobsDetailsOf("Offsite");
        View more = testing.Screens.find(details.findViewById(R.id.feed_list), TextView.class, details.getString(R.string.more_options));
        assertTrue(more != null && more.isShown());
        more.performClick();
        ShadowLooper.idleMainLooper();
        // More must have shown the delete confirmation before it is answered.
        assertNotNull(details.getSupportFragmentManager().findFragmentByTag("delete_confirm_dlg"));
        confirm(details, "delete_confirm_dlg");
        settle();
        testing.Screens.assertNoAlertLeft();
        // Confirming the delete closes the details screen.
        assertTrue(details.isFinishing());
        assertFalse(dump(calendar().findViewById(R.id.rv)).contains("\"Offsite\""));
        // listed runs as the invitee here, so the meet is gone from the invitee's own listing.
        assertNull(listed("Offsite"));
    }

    /** Alice's meet of the topic, an hour from now, with Bob invited; Bob signed in, on its details from his calendar. */
    private FragmentActivity bobsDetailsOf(String topic) {
        // The meet is scheduled as the signed-in default account, which becomes its host.
        scheduled(topic, null);
        ChatSearchRequest invite = new ChatSearchRequest();
        invite.setEmails(Collections.singletonList("bob@example.com"));
        // shareBinder invites the second account by email to the meet found by topic.
        new UserMeetsInteractor().shareBinder(listed(topic), null, invite, false, false, null, new Captured<>());
        // signIn changes the session to the invitee before the details open, so the calendar and
        // card are the invitee's.
        Session.signIn("bob@example.com", "bob-pass");
        return details(topic);
    }

    /** The card's button (or label) of the text shows. */
    private static boolean shownOnCard(FragmentActivity details, int text) {
        // A missing view counts as not shown; isShown also needs every ancestor to be visible.
        View view = testing.Screens.find(details.findViewById(R.id.feed_list), TextView.class, details.getString(text));
        return view != null && view.isShown();
    }

    /** The card's button of the text, shown, tapped, and what it sends answered. */
    private static void tapOnCard(FragmentActivity details, int text) {
        // The card's dump is the failure message, so a missing button shows what the card did
        // contain.
        assertTrue(dump(details.findViewById(R.id.feed_list)), shownOnCard(details, text));
        testing.Screens.find(details.findViewById(R.id.feed_list), TextView.class, details.getString(text)).performClick();
        // Settled so the reply to what the button sends arrives before the caller checks the
        // result.
        settle();
    }

    /**
     * NATIVE graphics mode measures real text, so the positions checked below reflect laid-out
     * sizes; the invitee's Start answers the meet, leaves no alert, and the reopened card offers
     * neither Start nor Edit.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void bobsStartOnAMeetsCardAcceptsItLeavingNoAlertAndOffersHimNoEdit() {
        FragmentActivity card = bobsDetailsOf("Retro");
        // laid out in the window, its text measured: his card's title follows the page's toolbar, and its date block is within the window
        card.findViewById(R.id.feed_list).requestLayout();
        // Idling with a 100 ms clock advance runs the requested layout and any work posted with a
        // delay.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        int[] toolbar = new int[2], title = new int[2], day = new int[2];
        card.findViewById(R.id.toolbar).getLocationInWindow(toolbar);
        View titleView = card.findViewById(R.id.tv_item_meet_title);
        titleView.getLocationInWindow(title);
        View dayView = card.findViewById(R.id.tv_item_time_date);
        dayView.getLocationInWindow(day);
        // The title's top must equal the toolbar's bottom plus the top padding of the title's
        // grandparent, so the card starts right under the toolbar.
        assertEquals(toolbar[1] + card.findViewById(R.id.toolbar).getHeight() + ((View) titleView.getParent().getParent()).getPaddingTop(), title[1]);
        // The date block's bottom must be within the window's height; the message gives both
        // numbers.
        assertTrue(day[1] + " of " + card.getWindow().getDecorView().getHeight(), day[1] + dayView.getHeight() <= card.getWindow().getDecorView().getHeight());
        tapOnCard(card, R.string.Start);
        testing.Screens.assertNoAlertLeft();
        // reopened: answered, his card has no Start, and the host's Edit is not offered to him
        FragmentActivity details = details("Retro");
        assertFalse(shownOnCard(details, R.string.Start));
        assertFalse(dump(details.findViewById(R.id.feed_list)), shownOnCard(details, R.string.Edit));
    }

    /**
     * The invitee's Modify declines the meet, and the reopened card reads Not attending.
     */
    @Test
    public void bobsModifyOnAMeetsCardDeclinesItAndItReadsNotAttending() {
        tapOnCard(bobsDetailsOf("Retro"), R.string.Modify);
        testing.Screens.assertNoAlertLeft();
        FragmentActivity details = details("Retro");
        assertTrue(dump(details.findViewById(R.id.feed_list)), shownOnCard(details, R.string.Not_attending));
    }

    /**
     * Picks the date strip's day two days on, schedules a meet there at 3 pm with the second
     * account invited, and checks its day, hour and the invitee's listing.
     */
    @Test
    public void aMeetIsScheduledFromTheCalendarOnItsDayAtItsTimeWithBob() {
        // the calendar's day after tomorrow, then its Schedule
        View page = calendar();
        java.util.Calendar day = java.util.Calendar.getInstance();
        // Two days on is matched by its zero-padded day of the month, as the date cells show it.
        day.add(java.util.Calendar.DAY_OF_MONTH, 2);
        ViewGroup days = page.findViewById(R.id.calendar_days);
        // the strip scrolled on until the day shows (it may be in the next week)
        for (boolean picked = false; !picked; days.scrollBy(days.getWidth() / 2, 0)) {
            for (int i = 0; i < days.getChildCount() && !picked; i++) {
                View cell = days.getChildAt(i);
                picked = String.format("%td", day).equals(((TextView) cell.findViewById(R.id.date)).getText().toString());
                if (picked) {
                    cell.performClick();
                }
            }
        }
        page.findViewById(R.id.schedule_meet).performClick();
        FragmentActivity stack = (FragmentActivity) startNext();
        View form = primary(stack).getView();
        ((TextView) form.findViewById(R.id.meet_name)).setText("Budget");
        // the start at 3 pm
        form.findViewById(R.id.start_time_row).performClick();
        ShadowLooper.idleMainLooper();
        // The time picker dialog is found by its fragment tag; its layout is set to 15:00 and
        // confirmed with its OK button.
        com.wdullaer.materialdatetimepicker.time.TimePickerDialog time = (com.wdullaer.materialdatetimepicker.time.TimePickerDialog)
                stack.getSupportFragmentManager().findFragmentByTag("Timepickerdialog");
        ((com.wdullaer.materialdatetimepicker.time.RadialPickerLayout) time.getDialog().findViewById(R.id.mdtp_time_picker))
                .setTime(new com.wdullaer.materialdatetimepicker.time.Timepoint(15, 0));
        time.getDialog().findViewById(R.id.mdtp_ok).performClick();
        ShadowLooper.idleMainLooper();
        String shown = ((TextView) form.findViewById(R.id.start_time_text)).getText().toString();
        // The start time text must contain 3:00, the 12-hour form of 15:00.
        assertTrue(shown, shown.contains("3:00"));
        // Bob picked from the invitee list's picker
        form.findViewById(R.id.btn_invite).performClick();
        // The invite button starts the contact picker for a result; the invitee's row, found by
        // name and walked up to its list row, is tapped, then Done.
        answer(stack, picker -> {
            View bob = testing.Screens.find(picker.findViewById(R.id.RECYCLER_VIEW), TextView.class, "Bob Brown");
            while (!(bob.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
                bob = (View) bob.getParent();
            }
            bob.performClick();
            picker.findViewById(R.id.picker_done).performClick();
        });
        // The invitee must show in the form's contacts area once the picker answers.
        assertNotNull(testing.Screens.find(form.findViewById(R.id.contacts_layout), TextView.class, "Bob Brown"));
        save(form);
        settle();
        assertTrue(stack.isFinishing());
        // the calendar lists it on its day, at 3 pm; Bob is invited
        assertTrue(dump(calendar().findViewById(R.id.rv)).contains("\"Budget\""));
        java.util.Calendar start = java.util.Calendar.getInstance();
        start.setTimeInMillis(listed("Budget").getScheduledStartTime());
        // the form's first slot is the next half hour of the day's clock time, which from 23:30 on is the next day's 00:00
        java.util.Calendar now = java.util.Calendar.getInstance();
        if (now.get(java.util.Calendar.HOUR_OF_DAY) == 23 && now.get(java.util.Calendar.MINUTE) >= 30) {
            day.add(java.util.Calendar.DAY_OF_MONTH, 1);
        }
        // DAY_OF_YEAR of the saved start must match the expected day; the hour must be 15.
        assertEquals(day.get(java.util.Calendar.DAY_OF_YEAR), start.get(java.util.Calendar.DAY_OF_YEAR));
        assertEquals(15, start.get(java.util.Calendar.HOUR_OF_DAY));
        Session.switchTo("bob@example.com", "bob-pass");
        assertNotNull(listed("Budget"));
    }

    @Test
    public void aRepeatingMeetsOccurrenceIsRenamedFromItsDetails() {
        // Schedules a weekly meet, renames this occurrence from its details, and checks the next
        // week's occurrence keeps the series name.
        scheduled("Weekly", "FREQ=WEEKLY");
        Activity editor = editFromDetails("Weekly");
        ((TextView) editor.findViewById(R.id.meet_name)).setText("Weekly v2");
        save(editor.getWindow().getDecorView());
        settle();
        assertTrue(editor.isFinishing());
        assertTrue(dump(calendar().findViewById(R.id.rv)).contains("\"Weekly v2\""));
        // this session only: today's is the renamed one, next week's keeps the series' name
        assertNull(listed("Weekly"));
        Captured<Collection<UserBinder>> nextWeek = new Captured<>();
        // The window from 6 to 8 days on (518_400_000 to 691_200_000 ms) holds next week's
        // occurrence only.
        new UserMeetsInteractor().fetchBinders(System.currentTimeMillis() + 6 * 86_400_000L, System.currentTimeMillis() + 8 * 86_400_000L, false, nextWeek);
        assertEquals("Weekly", nextWeek.value.iterator().next().getMeetTopic());
    }

    @Test
    public void theEditorsMemberRowShowsTheNameOverTheRole() {
        scheduled("Retro", null);
        View members = editFromDetails("Retro").findViewById(R.id.contacts_layout);
        layOut(members);
        View name = testing.Screens.find(members, TextView.class, "Alice Adams (you)");
        // The subtitle is looked up in the name's parent, so both tops and bottoms are in the same
        // parent's coordinates.
        View role = ((View) name.getParent()).findViewById(R.id.subtitle);
        assertTrue(role.getTop() >= name.getBottom());
    }

    @Test
    public void aCalendarRowShowsItsMeetsStartWhichStartsIt() {
        // Starts 10 minutes (600_000 ms) from now and ends at 4_200_000 ms, one hour after the
        // start.
        new UserMeetsInteractor().scheduleMeet("Sync", System.currentTimeMillis() + 600_000L, System.currentTimeMillis() + 4_200_000L,
                null, null, null, null, -1, null, false, false, false, false, null, null, new Captured<>());
        View row = testing.Screens.find(calendar().findViewById(R.id.rv), TextView.class, "Sync");
        while (row.getId() != R.id.item_container) {
            row = (View) row.getParent();
        }
        TextView start = row.findViewById(R.id.primary_button);
        assertTrue(start.isShown());
        // A meet this close to its start shows a Start button on its calendar row, and tapping it
        // opens the live meet screen.
        assertEquals(start.getContext().getString(R.string.start_meet), start.getText().toString());
        start.performClick();
        settle();
        assertTrue(startNext() instanceof LiveMeetActivity);
    }

    /**
     * As the video-service org's account, the calendar's Schedule Meet opens the service
     * scheduler, which makes the meet itself; the page then shows its topic and join link and the
     * calendar lists it.
     */
    @Test
    public void theVideoServicesScheduleMeetMakesTheMeetAndShowsItListedInTheCalendar() {
        // jo's org holds its meets with the video service: the calendar's Schedule Meet opens its scheduler
        Session.switchTo("jo@video.example.com", "jo-pass");
        calendar().findViewById(R.id.schedule_meet).performClick();
        settle();
        Activity scheduler = startNext();
        // The scheduler's primary fragment must be the service scheduler rather than the app's own
        // form.
        assertTrue(primary(scheduler) instanceof zoom.ZoomSchedulerFragment);
        settle();
        Captured<Collection<UserBinder>> meets = new Captured<>();
        // The window from one hour back to two hours on catches the meet just made; the first meet
        // listed is taken as it.
        new UserMeetsInteractor().fetchBinders(System.currentTimeMillis() - 3_600_000L, System.currentTimeMillis() + 7_200_000L, false, meets);
        UserBinder meet = meets.value.iterator().next();
        assertEquals(1, meet.getVendorServiceType());
        // its page shows the meet's topic and join link; the calendar lists it
        String shown = dump(primary(scheduler).getView());
        // The dump is the failure message; both the quoted topic and the join link must appear in
        // the page.
        assertTrue(shown, shown.contains("\"" + meet.getMeetTopic() + "\"") && shown.contains(meet.getVendorJoinMeetUrl()));
        assertTrue(dump(calendar().findViewById(R.id.rv)).contains("\"" + meet.getMeetTopic() + "\""));
    }

    /**
     * Schedules a weekly meet and checks the calendar list shows it at least twice.
     */
    @Test
    public void aWeeklyMeetIsListedInTheCalendarOnEachOfItsDays() {
        scheduled("Standup", "FREQ=WEEKLY");
        // the list laid out whole: next week's one too
        View list = calendar().findViewById(R.id.rv);
        // The list is laid out 20_000 pixels tall so rows for later weeks bind too, not only those
        // that fit 1920 pixels.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        String rows = dump(list);
        // split with limit -1 keeps trailing empty pieces, so n occurrences give n + 1 pieces: two
        // occurrences give 3, which is above 2.
        assertTrue(rows, rows.split("\"Standup\"", -1).length > 2);
    }

    /**
     * Schedules a meet, invites the second account, and checks that on both accounts' calendars
     * the meet's row names the host.
     */
    @Test
    public void aMeetsCalendarRowNamesItsHostForHerAndForTheInvitee() {
        scheduled("Design review", null);
        app.request.ChatSearchRequest invite = new app.request.ChatSearchRequest();
        invite.setEmails(Collections.singletonList("bob@example.com"));
        new UserMeetsInteractor().shareBinder(listed("Design review"), null, invite, false, false, null, new Captured<>());
        // meet_subtitle formatted with the host's display name is the exact text the row must
        // contain.
        String hostedByAlice = application.getString(R.string.meet_subtitle, "Alice Adams");
        // on alice's calendar and on bob's, the meet's row names alice, its host
        for (String[] user : new String[][] {{"alice@example.com", "alice-pass"}, {"bob@example.com", "bob-pass"}}) {
            // signIn switches the session each pass, so calendar() is built for that account.
            Session.signIn(user[0], user[1]);
            View row = testing.Screens.find(calendar().findViewById(R.id.rv), TextView.class, "Design review");
            while (row.getId() != R.id.item_container) {
                row = (View) row.getParent();
            }
            // The account's email and the row's dump form the failure message.
            assertTrue(user[0] + ": " + dump(row), testing.Screens.find(row, TextView.class, hostedByAlice) != null);
        }
    }

    /**
     * The host renames a one-off meet and sets its agenda from its details, and the details page
     * shows both on return without reopening.
     */
    @Test
    public void anOwnedOneOffMeetIsRenamedFromItsDetails() {
        scheduled("Kickoff", null);
        FragmentActivity details = details("Kickoff");
        Activity editor = editFrom(details);
        TextView name = editor.findViewById(R.id.meet_name);
        // The host's editor must leave the name field enabled.
        assertTrue(name.isEnabled());
        name.setText("Kickoff v2");
        ((TextView) editor.findViewById(R.id.meet_agenda)).setText("Goals and owners");
        save(editor.getWindow().getDecorView());
        settle();
        assertTrue(editor.isFinishing());
        // back on its details page, its card shows the new name and agenda at once
        layOut(details.findViewById(R.id.feed_list));
        String card = dump(details.findViewById(R.id.feed_list));
        assertTrue(card, card.contains("\"Kickoff v2\"") && card.contains("\"Goals and owners\""));
        testing.Screens.assertNoAlertLeft();
        assertTrue(dump(calendar().findViewById(R.id.rv)).contains("\"Kickoff v2\""));
    }

    /**
     * The scheduler's repeat, time zone and security rows and the waiting room switch act as in
     * the editor and their choices are saved with the meet.
     */
    @Test
    public void theSchedulersRowsAndSwitchesActAsTheEditorsAndAreSent() {
        calendar().findViewById(R.id.schedule_meet).performClick();
        FragmentActivity stack = (FragmentActivity) startNext();
        View form = primary(stack).getView();
        // a new meet has no Delete; its zone and security show
        assertFalse(form.findViewById(R.id.delete_button).isShown());
        assertEquals("UTC", ((TextView) form.findViewById(R.id.time_zone_text)).getText().toString());
        assertEquals(stack.getString(R.string.security_none), ((TextView) form.findViewById(R.id.security_text)).getText().toString());
        ((TextView) form.findViewById(R.id.meet_name)).setText("Retro");
        // every day, which never ends; in Tokyo's time; private, with a waiting room
        form.findViewById(R.id.repeat_row).performClick();
        answer(stack, repeat -> ((ViewGroup) repeat.findViewById(R.id.repeat_option_list)).getChildAt(1).performClick());
        // Choosing a repeat shows the repeat-end row, set to never.
        assertTrue(form.findViewById(R.id.repeat_end_row).isShown());
        assertEquals(stack.getString(R.string.repeat_never), ((TextView) form.findViewById(R.id.repeat_end_text)).getText().toString());
        form.findViewById(R.id.time_zone_row).performClick();
        answer(stack, zones -> {
            android.widget.ListView list = zones.findViewById(R.id.time_zone_list);
            // Every list entry ending in Asia - Tokyo is clicked, with no break, so the last match
            // is the one chosen.
            for (int i = 0; i < list.getCount(); i++) {
                if (String.valueOf(list.getItemAtPosition(i)).endsWith("Asia - Tokyo")) {
                    list.performItemClick(null, i, i);
                }
            }
        });
        // The form shows the zone's display label, while the saved meet holds the zone id
        // Asia/Tokyo.
        assertEquals("Asia - Tokyo", ((TextView) form.findViewById(R.id.time_zone_text)).getText().toString());
        form.findViewById(R.id.security_row).performClick();
        answer(stack, security -> security.findViewById(R.id.security_private_row).performClick());
        // Picking the private row makes the form show the host-only security label.
        assertEquals(stack.getString(R.string.security_host_only), ((TextView) form.findViewById(R.id.security_text)).getText().toString());
        form.findViewById(R.id.waiting_room_switch).performClick();
        save(form);
        settle();
        assertTrue(stack.isFinishing());
        UserBinder meet = listed("Retro");
        assertEquals("Asia/Tokyo", meet.getMeetTimezone());
        assertTrue(meet.isPrivate());
        // the Security row's choice, not the Waiting room switch, is what the meet gets
        assertFalse(meet.isWaitingRoomEnabled());
    }

    /**
     * For each topic the scheduler's security row is set to a choice, and each saved meet's editor
     * then shows that choice's label.
     */
    @Test
    public void theSchedulersSecurityChoiceIsTheMeetsAsItsEditorShows() {
        // Three parallel arrays indexed by i give each pass its topic, the security row to tap and
        // the label expected.
        String[] topics = {"Triage", "Payroll"};
        int[] rows = {R.id.security_waiting_room_row, R.id.security_password_row};
        int[] labels = {R.string.security_waiting_room, R.string.security_passcode};
        for (int i = 0; i < topics.length; i++) {
            // The row id is copied into a local because the lambda can only capture effectively
            // final values, which i is not.
            int row = rows[i];
            calendar().findViewById(R.id.schedule_meet).performClick();
            FragmentActivity stack = (FragmentActivity) startNext();
            View form = primary(stack).getView();
            ((TextView) form.findViewById(R.id.meet_name)).setText(topics[i]);
            form.findViewById(R.id.security_row).performClick();
            answer(stack, security -> security.findViewById(row).performClick());
            assertEquals(stack.getString(labels[i]), ((TextView) form.findViewById(R.id.security_text)).getText().toString());
            save(form);
            settle();
        }
        // each meet's editor, opened from the calendar, shows the choice that it got
        for (int i = 0; i < topics.length; i++) {
            // Each meet is reopened from the calendar in a second loop, after both are saved.
            Activity editor = editFromDetails(topics[i]);
            assertEquals(editor.getString(labels[i]), ((TextView) editor.findViewById(R.id.security_text)).getText().toString());
        }
    }

    /**
     * Schedules a meet with flags set through the interactor, renames it in the editor, and checks
     * the waiting room and password survive.
     */
    @Test
    public void aMeetRenamedInTheEditorKeepsItsWaitingRoomAndPasscode() {
        long start = System.currentTimeMillis() + 3_600_000L;
        new UserMeetsInteractor().scheduleMeet("Clinic", start, start + 3_600_000L, null, null, null, null, -1, null,
                false, true, true, false, null, null, new Captured<>());
        Activity editor = editFromDetails("Clinic");
        // The editor must open with the waiting room switch on for this meet.
        assertTrue(((android.widget.CompoundButton) editor.findViewById(R.id.waiting_room_switch)).isChecked());
        ((TextView) editor.findViewById(R.id.meet_name)).setText("Clinic v2");
        save(editor.getWindow().getDecorView());
        settle();
        // The renamed meet is reopened under its new topic so the editor shows what the save
        // stored.
        Activity again = editFromDetails("Clinic v2");
        assertEquals(again.getString(R.string.security_waiting_room), ((TextView) again.findViewById(R.id.security_text)).getText().toString());
        assertTrue(((android.widget.CompoundButton) again.findViewById(R.id.waiting_room_switch)).isChecked());
        // The listing must still report the meet as password protected.
        assertTrue(listed("Clinic v2").isPasswordProtected());
    }

    /**
     * A new meet's reminder starts as Unlimited; a reminder chosen in the editor shows 10 minutes
     * and is still shown after saving and reopening.
     */
    @Test
    public void aNewMeetShowsItsReminderAndTheEditorsReminderIsKept() {
        calendar().findViewById(R.id.schedule_meet).performClick();
        FragmentActivity stack = (FragmentActivity) startNext();
        View form = primary(stack).getView();
        assertEquals("Unlimited", ((TextView) form.findViewById(R.id.reminder_text)).getText().toString());
        ((TextView) form.findViewById(R.id.meet_name)).setText("Onboarding");
        save(form);
        settle();
        Activity editor = editFromDetails("Onboarding");
        editor.findViewById(R.id.reminder_row).performClick();
        // the third reminder: ten minutes before
        answer(editor, remind -> {
            androidx.recyclerview.widget.RecyclerView list = remind.findViewById(R.id.Fs);
            // The reminder list must be laid out before its third row exists to tap.
            layOut(list);
            list.getChildAt(2).performClick();
        });
        assertEquals("10 minutes", ((TextView) editor.findViewById(R.id.reminder_text)).getText().toString());
        save(editor.getWindow().getDecorView());
        settle();
        Activity again = editFromDetails("Onboarding");
        assertEquals("10 minutes", ((TextView) again.findViewById(R.id.reminder_text)).getText().toString());
    }

    /** The calendar's Schedule Meet: the scheduler, the meet's name typed. */
    private static FragmentActivity schedulerFor(String topic) {
        // Opens the scheduler from the calendar's Schedule Meet; the caller saves the form.
        calendar().findViewById(R.id.schedule_meet).performClick();
        FragmentActivity stack = (FragmentActivity) startNext();
        ((TextView) primary(stack).getView().findViewById(R.id.meet_name)).setText(topic);
        return stack;
    }

    /**
     * A meet saved with recording off keeps it off in its editor, where the switch stays enabled
     * with its hint, and a save from the editor leaves the board's recording property false.
     */
    @Test
    public void aMeetScheduledWithoutRecordingIsNotRecordedInItsEditorNorOnItsSave() {
        FragmentActivity stack = schedulerFor("Standup");
        View form = primary(stack).getView();
        // The scheduler's recording switch starts unchecked.
        assertFalse(((android.widget.CompoundButton) form.findViewById(R.id.auto_record_switch)).isChecked());
        save(form);
        settle();
        // the editor shows the meet's own recording, off and open to change: the org enforces none
        Activity editor = editFromDetails("Standup");
        android.widget.CompoundButton record = editor.findViewById(R.id.auto_record_switch);
        assertFalse(record.isChecked());
        assertTrue(record.isEnabled());
        assertEquals(editor.getString(R.string.auto_record_hint), ((TextView) editor.findViewById(R.id.record_hint_text)).getText().toString());
        ((TextView) editor.findViewById(R.id.meet_name)).setText("Standup v2");
        save(editor.getWindow().getDecorView());
        settle();
        // The board's auto_recording property is read directly to check what the editor's save
        // stored.
        assertFalse(new Board(listed("Standup v2").getBoardId()).getBooleanProperty("auto_recording"));
    }

    /**
     * Taps each of four switches once in the scheduler, then checks each is on in the editor.
     */
    @Test
    public void theSchedulersSwitchesReachTheMeetAndItsEditor() {
        FragmentActivity stack = schedulerFor("Town hall");
        View form = primary(stack).getView();
        int[] switches = {R.id.lock_switch, R.id.allow_join_switch, R.id.waiting_room_switch, R.id.passcode_switch};
        for (int id : switches) {
            // Each switch must be shown before it is tapped.
            assertTrue(form.findViewById(id).isShown());
            form.findViewById(id).performClick();
        }
        save(form);
        settle();
        assertTrue(stack.isFinishing());
        Activity editor = editFromDetails("Town hall");
        for (int id : switches) {
            // The switch's resource entry name is the failure message, so a failure names the
            // switch that is off.
            assertTrue(editor.getResources().getResourceEntryName(id), ((android.widget.CompoundButton) editor.findViewById(id)).isChecked());
        }
    }

    /**
     * The allow-join switch is tapped once in the scheduler and once more in the editor, and the
     * reopened editor shows it unchecked.
     */
    @Test
    public void allowJoiningTurnedOffInTheEditorIsOffWhenReopened() {
        FragmentActivity stack = schedulerFor("Open house");
        primary(stack).getView().findViewById(R.id.allow_join_switch).performClick();
        save(primary(stack).getView());
        settle();
        Activity editor = editFromDetails("Open house");
        editor.findViewById(R.id.allow_join_switch).performClick();
        save(editor.getWindow().getDecorView());
        settle();
        Activity again = editFromDetails("Open house");
        assertFalse(((android.widget.CompoundButton) again.findViewById(R.id.allow_join_switch)).isChecked());
    }

    /** A meet scheduled with Lock on from the calendar's Schedule Meet, and the editor opened from its card. */
    private static Activity lockedMeetsEditor(String topic) {
        // Schedules a meet with its lock switch tapped on, then opens its editor from the
        // calendar.
        FragmentActivity stack = schedulerFor(topic);
        primary(stack).getView().findViewById(R.id.lock_switch).performClick();
        save(primary(stack).getView());
        settle();
        return editFromDetails(topic);
    }

    /**
     * A locked meet's editor opens with the lock on, and renaming keeps it on.
     */
    @Test
    public void aLockedMeetRenamedInItsEditorStaysLocked() {
        Activity editor = lockedMeetsEditor("Budget");
        assertTrue(((android.widget.CompoundButton) editor.findViewById(R.id.lock_switch)).isChecked());
        ((TextView) editor.findViewById(R.id.meet_name)).setText("Budget v2");
        save(editor.getWindow().getDecorView());
        settle();
        Activity again = editFromDetails("Budget v2");
        assertTrue(((android.widget.CompoundButton) again.findViewById(R.id.lock_switch)).isChecked());
    }

    /**
     * Unlocking in the editor saves a meet that the listing no longer reports as private, and the
     * reopened editor shows the lock off.
     */
    @Test
    public void aLockedMeetUnlockedInItsEditorIsSavedUnlocked() {
        Activity editor = lockedMeetsEditor("Drill");
        editor.findViewById(R.id.lock_switch).performClick();
        save(editor.getWindow().getDecorView());
        settle();
        // The listing's private flag follows the lock switch.
        assertFalse(listed("Drill").isPrivate());
        Activity again = editFromDetails("Drill");
        assertFalse(((android.widget.CompoundButton) again.findViewById(R.id.lock_switch)).isChecked());
    }

    /**
     * A locked meet's editor shows host-only security; choosing None through the security picker
     * saves it unlocked and not private.
     */
    @Test
    public void noSecurityChosenForALockedMeetIsSavedUnlocked() {
        Activity editor = lockedMeetsEditor("Audit");
        assertEquals(editor.getString(R.string.security_host_only), ((TextView) editor.findViewById(R.id.security_text)).getText().toString());
        editor.findViewById(R.id.security_row).performClick();
        answer(editor, security -> security.findViewById(R.id.security_none_row).performClick());
        save(editor.getWindow().getDecorView());
        settle();
        assertFalse(listed("Audit").isPrivate());
        Activity again = editFromDetails("Audit");
        assertEquals(again.getString(R.string.security_none), ((TextView) again.findViewById(R.id.security_text)).getText().toString());
        assertFalse(((android.widget.CompoundButton) again.findViewById(R.id.lock_switch)).isChecked());
    }

    /**
     * A password-protected meet gets a generated password that its owner's card shows, and a guest
     * joining through its link with a made-up password is refused.
     */
    @Test
    public void aPasswordProtectedMeetGetsAPasswordThatItsCardShowsAndAGuessIsRefused() throws Exception {
        FragmentActivity stack = schedulerFor("Payroll");
        View form = primary(stack).getView();
        form.findViewById(R.id.security_row).performClick();
        answer(stack, security -> security.findViewById(R.id.security_password_row).performClick());
        save(form);
        settle();
        // the owner's card of the meet shows its password
        FragmentActivity details = details("Payroll");
        // The password is read from the listing; the assertion message shows the value, including
        // null.
        String password = listed("Payroll").getPassword();
        assertFalse(String.valueOf(password), password == null || password.isEmpty());
        // The card must hold a TextView whose whole text is Passcode_s formatted with that
        // password.
        assertNotNull(testing.Screens.find(details.findViewById(R.id.feed_list), TextView.class,
                details.getString(R.string.Passcode_s, password)));
        // a guest with the meet's link who makes one up is refused
        String key = listed("Payroll").getMeetSessionKey();
        // Signed out so the join runs as a guest.
        Session.signOut();
        // The guest join page and its entry come from GuestJoinJobTest's helpers, given the meet's
        // session key as its link.
        FragmentActivity page = com.belrazo.mepwl.anonymous.GuestJoinJobTest.joinPageOfTheLink(key);
        com.belrazo.mepwl.anonymous.GuestJoinJobTest.entersAndJoins(page, "Guest", "guess-123");
        settle();
        // No screen may start after the refused join.
        assertNull(shadowOf(application).getNextStartedActivity());
        // The refusal shows as the password layout's error text.
        assertEquals(page.getString(R.string.join_meeting_wrong_password),
                String.valueOf(((com.google.android.material.textfield.TextInputLayout) page.findViewById(R.id.join_meeting_password_layout)).getError()));
    }

    /**
     * The scheduler's toolbar shows the Schedule Meet title, and its navigation button closes the
     * screen.
     */
    @Test
    public void theSchedulersUpClosesIt() {
        calendar().findViewById(R.id.schedule_meet).performClick();
        FragmentActivity stack = (FragmentActivity) startNext();
        androidx.appcompat.widget.Toolbar bar = primary(stack).getView().findViewById(R.id.toolbar);
        assertEquals(stack.getString(R.string.Schedule_Meet), bar.getTitle().toString());
        // The first ImageButton in the toolbar, searched with no text, is taken as its Up button.
        testing.Screens.find(bar, android.widget.ImageButton.class, null).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(stack.isFinishing());
    }

    /**
     * A meet scheduled with an agenda in UTC shows both in its editor, and renaming keeps the
     * agenda.
     */
    @Test
    public void theEditorShowsTheMeetsAgendaAndKeepsItOnSave() {
        long start = System.currentTimeMillis() + 3_600_000L;
        // The agenda text and the UTC zone are passed to scheduleMeet and read back from the
        // editor and the listing.
        new UserMeetsInteractor().scheduleMeet("Kickoff", start, start + 3_600_000L, "Goals and owners", null, null, null, -1, "UTC",
                false, false, false, false, null, null, new Captured<>());
        Activity editor = editFromDetails("Kickoff");
        assertEquals("Goals and owners", ((TextView) editor.findViewById(R.id.meet_agenda)).getText().toString());
        assertEquals("UTC", ((TextView) editor.findViewById(R.id.time_zone_text)).getText().toString());
        ((TextView) editor.findViewById(R.id.meet_name)).setText("Kickoff v2");
        save(editor.getWindow().getDecorView());
        settle();
        assertEquals("Goals and owners", listed("Kickoff v2").getMeetAgenda());
    }

    /** Alice's phone rings for the call of the key: its push, tapped, opens her ring screen. */
    private static Activity aliceRingsFor(String key) {
        // The default account's ring screen must name the second account as the caller.
        return ringsFor("alice@example.com", "alice-pass", key, "Bob Brown").get();
    }

    /** The user's phone rings for the call of the key: its push, tapped, opens the ring screen, which shows the caller. */
    private static org.robolectric.android.controller.ActivityController<? extends Activity> ringsFor(
            String email, String password, String key, String caller) {
        // Signs in as the account that is called, so the push is routed to its session.
        Session.signIn(email, password);
        Intent push = new Intent();
        // The push names the just signed-in user and the meet's session key, the extras the router
        // reads.
        push.putExtra("user_id", app.interactor.MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId());
        push.putExtra("session_key", key);
        routing.IntentRouter.routeIntent(push);
        // The controller is kept so callers can take the ring screen through teardown.
        org.robolectric.android.controller.ActivityController<? extends Activity> ring = startNextScreen();
        settle();
        // The ring screen must name the expected caller once it has settled.
        assertEquals(caller, ((TextView) ring.get().findViewById(R.id.tv_name)).getText().toString());
        return ring;
    }

    /** Bob, signed in, calls Alice from her profile, which his contacts open. */
    private static void bobCallsAliceFromHisContacts() {
        // The second account calls the default account from the default account's profile.
        callsFromContacts("bob@example.com", "bob-pass", "Alice Adams");
    }

    /** The user, signed in, calls the contact of the name from the profile that the contacts open. */
    private static void callsFromContacts(String email, String password, String contact) {
        // Signs in as the caller, opens contacts from the home screen, and opens the contact's
        // profile from its row.
        Session.signIn(email, password);
        testing.Screens.home().findViewById(R.id.home_page_contacts).performClick();
        Activity contacts = startNext();
        View row = testing.Screens.find(contacts.getWindow().getDecorView(), TextView.class, contact);
        // Walks up from the name's TextView to the row that is a direct child of the RecyclerView,
        // since the row takes the click.
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        // The profile's R.id.ar view opens the call-now screen, where checkInviteLimit is called
        // directly to start the call.
        startNext().findViewById(R.id.ar).performClick();
        ((CallNowFragment) primary(startNext())).checkInviteLimit();
        settle();
    }

    /**
     * The callee declines on the ring screen, the ring closes, and the callee's answer stored on
     * the meet's member is 20.
     */
    @Test
    public void bobsCallDeclinedOnAlicesRingScreenEndsHerRingAndTellsHisCall() {
        // Bob calls Alice from her profile, which his contacts open
        bobCallsAliceFromHisContacts();
        assertNotNull(CallManager.getInstance().getCurrentCall());
        // Alice, on her phone, declines: her ring ends; the meet tells Bob's call (its session asks for
        // the answers then) that she declined, and his call hangs up on a decline
        String key = LiveMeetManager.getInstance().getSessionKey();
        Activity ring = aliceRingsFor(key);
        ring.findViewById(R.id.btn_decline).performClick();
        settle();
        assertTrue(ring.isFinishing());
        int answer = -1;
        // The member whose email matches leaves its answer value in answer; -1 stays if the member
        // is absent.
        for (BoardCollaborator member : new Board(key).getMembers()) {
            answer = "alice@example.com".equals(member.getEmail()) ? member.getAosm() : answer;
        }
        assertEquals(20, answer);
    }

    /**
     * Alice, on her own phone, declines the ring of the meet: the stand-in takes her phone's answer as hers, then
     * tells Bob's phone (this client, kept his) of it.
     */
    private static void aliceDeclinesOnHerPhone(String key) throws Exception {
        // Sends an UPDATE_RSVP_STATUS with rsvp_status 20 and is_aosm true for the meet as the
        // default account's member, then fires the client's own MEET_RSVP_STATUS_UPDATED event for
        // the meet.
        app.network.SdkClient client = app.workflow.ServiceLocator.getSdkClient();
        protocol.Request decline = new protocol.Request("UPDATE_RSVP_STATUS");
        decline.setObjectId(key);
        decline.put("rsvp_status", 20);
        decline.put("is_aosm", true);
        onThePhoneOf("alice@example.com", key, decline);
        // pushEventOf is private on the client, so it is reached through reflection and made
        // accessible before the call.
        java.lang.reflect.Method tell = client.getClass().getDeclaredMethod("pushEventOf", String.class, String.class, String.class);
        tell.setAccessible(true);
        tell.invoke(client, "MEET", key, "MEET_RSVP_STATUS_UPDATED");
    }

    /** The member of the meet (by email) sends the request on her own phone: the stand-in takes it as hers. */
    public static void onThePhoneOf(String email, String key, protocol.Request request) throws Exception {
        // Finds the member id for the email, swaps it into the client's private userId field,
        // sends the request and restores the previous id.
        app.network.SdkClient client = app.workflow.ServiceLocator.getSdkClient();
        String member = null;
        for (BoardCollaborator each : new Board(key).getMembers()) {
            // The last member with a matching email wins; if none matches, member stays null and
            // the request goes out with a null user id.
            member = email.equals(each.getEmail()) ? each.getUserId() : member;
        }
        java.lang.reflect.Field user = client.getClass().getDeclaredField("userId");
        user.setAccessible(true);
        Object own = user.get(client);
        user.set(client, member);
        try {
            // The request must succeed; the finally block puts back the signed-in id even when
            // this assertion fails, so later requests go out as the signed-in user.
            assertTrue(client.sendRequest(request, null).isSuccess());
        } finally {
            user.set(client, own);
        }
    }

    /**
     * The caller ends the call before the callee answers, and the callee's open ring screen
     * closes.
     */
    @Test
    public void alicesCallEndedBeforeBobAnswersClosesHisRingScreen() throws Exception {
        // Alice calls Bob from his profile, which her contacts open; his phone rings
        callsFromContacts("alice@example.com", "alice-pass", "Bob Brown");
        String key = LiveMeetManager.getInstance().getSessionKey();
        Activity ring = ringsFor("bob@example.com", "bob-pass", key, "Alice Adams").get();
        // The ring screen must be open before the meet ends.
        assertFalse(ring.isFinishing());
        // she ends the call on her phone before he answers: his ring screen hears the meet end and closes
        protocol.Request end = new protocol.Request("END_MEET");
        end.put("meet_key", key);
        onThePhoneOf("alice@example.com", key, end);
        settle();
        assertTrue(ring.isFinishing());
    }

    /**
     * The caller ends the call before the callee opens the push; the ring screen opened afterwards
     * closes at once because the meet has ended.
     */
    @Test
    public void alicesCallEndedBeforeBobTapsItsPushClosesTheRingScreenItOpens() throws Exception {
        // Alice calls Bob from his profile, which her contacts open, and ends the call before he taps its push
        callsFromContacts("alice@example.com", "alice-pass", "Bob Brown");
        String key = LiveMeetManager.getInstance().getSessionKey();
        protocol.Request end = new protocol.Request("END_MEET");
        end.put("meet_key", key);
        onThePhoneOf("alice@example.com", key, end);
        settle();
        // his ring screen, opened by the push, hears that the meet has ended and closes
        Activity ring = ringsFor("bob@example.com", "bob-pass", key, "Alice Adams").get();
        assertTrue(ring.isFinishing());
    }

    /**
     * The callee declines while the caller's call screen is open: the screen shows the declined
     * status, the current call is cleared, and the screen closes after a delay.
     */
    @Test
    public void bobsCallScreenTellsOfAlicesDeclineAndCloses() throws Exception {
        // Bob calls Alice from her profile, which his contacts open; his call screen rings
        bobCallsAliceFromHisContacts();
        // The call screen started by the call-now screen, settled so it is ringing.
        Activity call = startNext();
        settle();
        // Alice declines: his screen tells so, his call ends, and the screen closes
        aliceDeclinesOnHerPhone(LiveMeetManager.getInstance().getSessionKey());
        settle();
        assertEquals(call.getString(R.string.callDeclined), ((TextView) call.findViewById(R.id.meet_connecting_status)).getText().toString());
        assertNull(CallManager.getInstance().getCurrentCall());
        // Idling with a 3-second clock advance runs the close that the screen posts with a delay
        // after a decline.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(call.isFinishing());
    }

    /**
     * The second account starts a call with raw requests and invites the default account; the
     * default account accepts on its ring screen and joins that meet's live screen.
     */
    @Test
    public void bobsCallAcceptedOnAlicesRingScreenBringsHerIntoItsMeet() throws Exception {
        // Bob's phone starts a call and invites Alice to it
        Session.signIn("bob@example.com", "bob-pass");
        app.network.SdkClient sdk = app.workflow.ServiceLocator.getSdkClient();
        // START_MEET with iscall true and the API_MXCallFlag tag makes the meet a call; the
        // board_id in the reply is its key.
        protocol.Request call = new protocol.Request("START_MEET");
        call.put("topic", "Bob's call");
        call.put("iscall", true);
        call.put("tags", Collections.singletonList(new org.json.JSONObject().put("key", "API_MXCallFlag").put("value", "true")));
        String key = sdk.sendRequest(call, null).getData().getString("board_id");
        // MEET_INVITE_IN_MEET adds the default account to the running meet by email.
        protocol.Request invite = new protocol.Request("MEET_INVITE_IN_MEET");
        invite.setObjectId(key);
        invite.put("emails", Collections.singletonList("alice@example.com"));
        sdk.sendRequest(invite, null);

        Activity ring = aliceRingsFor(key);
        ring.findViewById(R.id.btn_accept).performClick();
        settle();
        assertTrue(ring.isFinishing());
        Activity live = startNext();
        assertTrue(live instanceof LiveMeetActivity);
        // The live manager's session key must be the meet just accepted, and the screen shows its
        // topic.
        assertEquals(key, LiveMeetManager.getInstance().getSessionKey());
        assertEquals("Bob's call", ((TextView) live.findViewById(R.id.meet_title)).getText().toString());
    }

    /**
     * Opens the availability page from the home screen's account menu and checks its title, its
     * slot count summary and the day of the first free slot.
     */
    @Test
    public void theMeetRequestAvailabilityPageOpensFromTheHomeScreensAccount() {
        Activity home = testing.Screens.home();
        ((androidx.appcompat.widget.Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_account, 0);
        startNext().findViewById(R.id.layout_meet_request).performClick();
        Activity availability = startNext();
        assertEquals(availability.getString(R.string.availability),
                ((TextView) availability.findViewById(R.id.toolbar_title)).getText().toString());
        // her free times for meet requests, listed by day: the first of them two hours from now
        settle();
        String summary = ((TextView) availability.findViewById(R.id.meet_request_page_text)).getText().toString();
        // The summary must read as a number followed by time slots available.
        assertTrue(summary, summary.matches("\\d+ time slots available"));
        // The first free slot is expected two hours (7_200_000 ms) from now; its date with weekday
        // must appear in the slot list.
        long first = System.currentTimeMillis() + 7_200_000L;
        String day = android.text.format.DateUtils.formatDateTime(availability, first,
                android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_SHOW_WEEKDAY);
        assertNotNull(testing.Screens.find(availability.findViewById(R.id.availability_slots), TextView.class, day));
    }

    /**
     * As the video-service org's account, a service meet opened from its details goes to the
     * service editor, and renaming it keeps its vendor meet id.
     */
    @Test
    public void aServiceMeetIsRenamedFromItsDetailsInTheServiceEditor() {
        Session.switchTo("jo@video.example.com", "jo-pass");
        long start = System.currentTimeMillis() + 3_600_000L;
        new UserMeetsInteractor().createBinderAt("Vendor call", start, start + 3_600_000L, "UTC", null, "", false, null, 0,
                false, false, false, null, new app.interactor.BinderListInteractor.VendorMeetServiceData("SERVICE_ZOOM",
                        "https://video.example.com/s/1", "https://video.example.com/j/1", "z7", null), new Captured<>());
        // editFromDetails answers the external-meet confirm dialog that a service meet shows.
        Activity editor = editFromDetails("Vendor call");
        assertTrue(primary(editor) instanceof app.meeting.zoomcall.EditZoomMeetFragment);
        ((TextView) editor.findViewById(R.id.meet_name)).setText("Vendor call v2");
        save(editor.getWindow().getDecorView());
        settle();
        assertTrue(dump(calendar().findViewById(R.id.rv)).contains("\"Vendor call v2\""));
        assertEquals("z7", listed("Vendor call v2").getVendorMeetId());
    }

    /**
     * The service editor opens with no dialog showing, and a cloud recording choice saved there is
     * still checked when it is reopened.
     */
    @Test
    public void theServiceMeetEditorOpensWithNoDialogShowingAndKeepsItsRecordingType() {
        Session.switchTo("jo@video.example.com", "jo-pass");
        long start = System.currentTimeMillis() + 3_600_000L;
        new UserMeetsInteractor().createBinderAt("Vendor review", start, start + 3_600_000L, "UTC", null, "", false, null, 0,
                false, false, false, null, new app.interactor.BinderListInteractor.VendorMeetServiceData("SERVICE_ZOOM",
                        "https://video.example.com/s/2", "https://video.example.com/j/2", "z8", null), new Captured<>());
        Activity editor = editFromDetails("Vendor review");
        testing.Screens.assertNoDialogShowing();
        // the user's recording settings offer local and cloud recording: cloud, saved, is kept
        assertTrue(editor.findViewById(R.id.switch_auto_record_vendor).isShown());
        // Tapping the vendor recording switch shows the recording choices; auto_cloud_record then
        // picks cloud.
        editor.findViewById(R.id.switch_auto_record_vendor).performClick();
        editor.findViewById(R.id.auto_cloud_record).performClick();
        save(editor.getWindow().getDecorView());
        settle();
        testing.Screens.assertNoDialogShowing();
        Activity again = editFromDetails("Vendor review");
        assertTrue(((android.widget.RadioButton) again.findViewById(R.id.auto_cloud_record)).isChecked());
    }

    /** The editor's Save (the action view of its toolbar's save item). */
    private static void save(View page) {
        ((androidx.appcompat.widget.Toolbar) page.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_save)
                .getActionView().findViewById(R.id.action_button).performClick();
    }

    /** Lays the view out on a phone-sized screen, so its list shows its rows. */
    private static void layOut(View view) {
        // Measures exactly at 1080 × 1920 pixels and lays out at that size, so RecyclerViews bind
        // the rows that fit and views get positions.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /**
     * Package-visible entry to dump so other tests in this package can print view trees.
     */
    static String dumpOf(View v) {
        return dump(v);
    }

    /**
     * Renders the tree one view per line, two spaces per level; a visible TextView #meet_name
     * showing Planning one level down becomes a newline, two spaces, then TextView #meet_name
     * "Planning".
     */
    private static String dump(View v) {
        StringBuilder sb = new StringBuilder();
        dump(v, 0, sb);
        return sb.toString();
    }

    /**
     * Recurses depth-first in child order, so the output reads top to bottom as the tree is laid
     * out.
     */
    private static void dump(View v, int depth, StringBuilder sb) {
        sb.append('\n');
        for (int i = 0; i < depth; i++) sb.append("  ");
        sb.append(v.getClass().getSimpleName());
        // Ids without a resource entry, such as generated ones, make getResourceEntryName throw,
        // and the raw number is written instead.
        if (v.getId() != View.NO_ID) {
            try {
                sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (Exception e) {
                sb.append(" #").append(v.getId());
            }
        }
        // INVISIBLE and GONE views are marked hidden but still written with their children, so a
        // contains check can match text that is not on screen.
        if (v.getVisibility() != View.VISIBLE) sb.append(" (hidden)");
        // The text is wrapped in quotes, so callers matching a quoted string match a TextView's
        // whole text, not part of it.
        if (v instanceof TextView) sb.append(" \"").append(((TextView) v).getText()).append('"');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1, sb);
        }
    }
}
