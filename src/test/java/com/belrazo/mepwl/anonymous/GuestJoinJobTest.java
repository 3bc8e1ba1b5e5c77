package com.belrazo.mepwl.anonymous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testing.Screens.nextStarted;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.participant.ParticipantAdapter;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.waiting.WaitingRoomActivity;
import com.belrazo.mepwl.meet.MeetInfoActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;


import app.contacts.view.InfoInputBeforeJoinMeetingFragment;
import app.meet.fragment.AnonymousJoinFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import app.interactor.AppContext;
import app.interactor.LoginInteractorImpl;
import app.meeting.MeetingLinkFragment;
import app.model2.AccountEntity;
import app.model2.SessionParticipant;
import protocol.ApiResponse;
import app.res.R;
import app.workflow.ServiceLocator;
import meeting.join.JoinMeetingData;
import protocol.Request;
import testing.Captured;
import testing.Session;

/** The guest's join of a meeting from its link, through the pre-join page that the link opens. */
@RunWith(RobolectricTestRunner.class)
public class GuestJoinJobTest {

    /** The process singletons that keep an earlier test's SDK client let it go, as a new process would. */
    @Before
    public void forgetTheEarlierTestsClient() throws Exception {
        Session.forgetEarlierTestsClient();
    }

    /** alice schedules a meet with a password (and starts it, if started) and signs out; answers its session key. */
    private static String aliceSchedulesAPasswordMeet(boolean started) throws Exception {
        return aliceSchedulesAPasswordMeet(started, null);
    }

    /** As above, the meet scheduled with the tag given (key=value) turned on, as its schedule screen sends it. */
    private static String aliceSchedulesAPasswordMeet(boolean started, String tag) throws Exception {
        return aliceSchedulesAMeet(true, started, tag);
    }

    /** As above: a meet with the password, else one with a waiting room and no password. */
    private static String aliceSchedulesAMeet(boolean password, boolean started, String tag) throws Exception {
        Captured<Void> signedIn = new Captured<>();
        new LoginInteractorImpl().loginWithLocal2("alice@example.com", null, "alice-pass", null, null, false, null, null, signedIn);
        assertNull(signedIn.errorCode);
        Request schedule = new Request("SCHEDULE_MEET");
        schedule.put("topic", "Open house");
        schedule.put("is_password_protected", password);
        schedule.put("password", password ? "4321" : null);
        schedule.put("enable_waiting_room", !password);
        schedule.put("scheduled_start_time", System.currentTimeMillis());
        schedule.put("scheduled_end_time", System.currentTimeMillis() + 3_600_000L);
        if (tag != null) {
            schedule.put("tags", java.util.Collections.singletonList(new org.json.JSONObject().put("key", tag).put("value", "1")));
        }
        ApiResponse scheduled = ServiceLocator.getSdkClient().sendRequest(schedule, null);
        String key = scheduled.getData().getString("board_id");
        if (started) {
            Request start = new Request("START_MEET");
            start.put("board_id", key);
            ServiceLocator.getSdkClient().sendRequest(start, null);
        }
        AccountManager.getInstance().logoutCurrentAccount(new AccountManager.SwitchListener() {
            public void onLastAccountRemoved(AccountEntity account) { }
            public void onAccountSwitched(AccountEntity fromAccount, AccountEntity toAccount) { }
            public void onAccountRemoved(AccountEntity account) { }
            public void onError(int errorCode, String errorMessage) { }
        });
        ShadowLooper.idleMainLooper();
        assertFalse(AppContext.isLoggedIn());
        // the launcher that the sign-out shows is left for the guest's link
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return key;
    }


    @Test
    public void aGuestJoinsAPasswordMeetingFromItsLink() throws Exception {
        String key = aliceSchedulesAPasswordMeet(false);
        FragmentActivity page = joinPageOfTheLink(key);
        assertTrue(page.getSupportFragmentManager().findFragmentByTag("InfoInputBeforeJoinMeetingFragment")
                instanceof InfoInputBeforeJoinMeetingFragment);
        TextInputLayout name = page.findViewById(R.id.join_meeting_name_layout);
        TextInputLayout password = page.findViewById(R.id.join_meeting_password_layout);

        // a guest gives a name and the password
        page.findViewById(R.id.join_meeting_join).performClick();
        String required = page.getString(R.string.join_meeting_field_required);
        assertEquals(required, String.valueOf(name.getError()));
        assertEquals(required, String.valueOf(password.getError()));

        entersAndJoins(page, "Guest One", "4321");

        // the meeting's page opens with what the guest entered, and the form closes
        Intent joined = nextStarted();
        assertNotNull(joined);
        assertEquals(MeetInfoActivity.class.getName(), joined.getComponent().getClassName());
        JoinMeetingData data = joined.getParcelableExtra("join_meeting_data");
        assertEquals(key, data.getSessionCode());
        assertEquals("Guest One", data.getDisplayName());
        assertTrue(page.isFinishing());
        // the page shows the meeting's details, its topic among them
        FragmentActivity info = Robolectric.buildActivity(MeetInfoActivity.class, joined).setup().get();
        ShadowLooper.idleMainLooper();
        androidx.fragment.app.Fragment details = info.getSupportFragmentManager().findFragmentByTag("MeetDetails");
        assertTrue(details instanceof app.meet.flow.MeetDetailsFragment);
        RecyclerView list = details.requireView().findViewById(R.id.feed_list);
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        assertNotNull(testing.Screens.find(list, TextView.class, "Open house"));
    }

    @Test
    public void aGuestWithTheWrongPasswordIsToldSoAndStays() throws Exception {
        String key = aliceSchedulesAPasswordMeet(false);
        FragmentActivity page = joinPageOfTheLink(key);
        entersAndJoins(page, "Guest Two", "0000");

        // the lookup's answer arrives; the form stays, with the password marked wrong
        assertNull(nextStarted());
        TextInputLayout password = page.findViewById(R.id.join_meeting_password_layout);
        assertEquals(page.getString(R.string.join_meeting_wrong_password), String.valueOf(password.getError()));
        assertFalse(page.isFinishing());
    }

    @Test
    public void aGuestJoinsAStartedMeetingAndItsScreenOpens() throws Exception {
        String key = aliceSchedulesAPasswordMeet(true);
        FragmentActivity page = joinPageOfTheLink(key);
        entersAndJoins(page, "Guest Three", "4321");
        // the guest is in the meet and its screen opens, listing alice and the guest
        Intent joined = nextStarted();
        assertEquals(LiveMeetActivity.class.getName(), joined.getComponent().getClassName());
        FragmentActivity live = Robolectric.buildActivity(LiveMeetActivity.class, joined).setup().get();
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Open house", ((TextView) live.findViewById(R.id.meet_title)).getText().toString());
        ParticipantAdapter rows = (ParticipantAdapter) ((RecyclerView) live.findViewById(R.id.participant_list)).getAdapter();
        boolean host = false;
        boolean guest = false;
        for (int i = 0; i < rows.getItemCount(); i++) {
            SessionParticipant row = rows.getItemAt(i);
            host |= row != null && row.isHost() && "alice@example.com".equals(row.getEmail());
            guest |= row != null && "Guest Three".equals(row.getName());
        }
        assertTrue(host);
        assertTrue(guest);
    }

    @Test
    public void aGuestJoinsAMeetWithParticipantVideoThroughItsCameraPage() throws Exception {
        String key = aliceSchedulesAPasswordMeet(true, "API_participant_video_on");
        FragmentActivity page = joinPageOfTheLink(key);
        entersAndJoins(page, "Guest Four", "4321");
        // the meet turns participants' video on: the camera and microphone page opens first
        Intent camera = nextStarted();
        assertEquals(AnonymousJoinFragment.class.getName(), camera.getStringExtra("primary_fragment_clazz"));
        FragmentActivity stack = Robolectric.buildActivity(MXStackActivity.class, camera).setup().get();
        ShadowLooper.idleMainLooper();
        stack.findViewById(R.id.join_button).performClick();
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
        }
        Intent joined = nextStarted();
        assertEquals(LiveMeetActivity.class.getName(), joined.getComponent().getClassName());
        assertTrue(stack.isFinishing());
    }

    @Test
    public void aGuestOpensAWaitingRoomMeetsLinkWithTheAppAndWaitsInItsRoom() throws Exception {
        FragmentActivity page = pageOfTheLinkOpenedWithTheApp(aliceSchedulesAMeet(false, false, null));

        // the guest gives a name and joins: the meet's waiting room opens, the form closes
        ((EditText) page.findViewById(R.id.join_meeting_name_input)).setText("Guest Five");
        page.findViewById(R.id.join_meeting_join).performClick();
        Intent waiting = nextStarted();
        assertEquals(WaitingRoomActivity.class.getName(), waiting.getComponent().getClassName());
        assertTrue(page.isFinishing());
        // the guest leaves the room
        FragmentActivity room = Robolectric.buildActivity(WaitingRoomActivity.class, waiting).setup().get();
        ShadowLooper.idleMainLooper();
        room.findViewById(R.id.btnLeave).performClick();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(room.isFinishing());
    }

    @Test
    public void aWaitingGuestWhomTheHostRemovesIsToldAndHisRoomCloses() throws Exception {
        String key = aliceSchedulesAMeet(false, true, null);
        FragmentActivity room = waitsInTheRoom(key, "Guest Seven");

        // alice, the host, removes him on her phone: his room tells him so, and closes
        alicesAnswerToTheGuest(key, 3);
        androidx.appcompat.app.AlertDialog told = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(room.getString(R.string.confirm_dialog_message),
                ((TextView) told.findViewById(android.R.id.message)).getText().toString());
        told.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(room.isFinishing());
    }

    @Test
    public void aWaitingGuestWhomTheHostAdmitsIsInTheMeetsScreen() throws Exception {
        String key = aliceSchedulesAMeet(false, true, null);
        FragmentActivity room = waitsInTheRoom(key, "Guest Eight");

        // alice, the host, admits him on her phone: his room closes and the meet's screen opens, him in it
        alicesAnswerToTheGuest(key, 2);
        Intent joined = nextStarted();
        assertEquals(LiveMeetActivity.class.getName(), joined.getComponent().getClassName());
        assertTrue(room.isFinishing());
        FragmentActivity live = Robolectric.buildActivity(LiveMeetActivity.class, joined).setup().get();
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Open house", ((TextView) live.findViewById(R.id.meet_title)).getText().toString());
        assertNotNull(testing.Screens.find(live.findViewById(R.id.participant_list), TextView.class,
                live.getString(R.string.Guest_, "Guest Eight")));
        testing.Screens.assertNoAlertLeft();
    }

    /** The guest opens the meet's link with the app, gives his name and joins: the waiting room he is in. */
    private static FragmentActivity waitsInTheRoom(String key, String name) {
        FragmentActivity page = pageOfTheLinkOpenedWithTheApp(key);
        ((EditText) page.findViewById(R.id.join_meeting_name_input)).setText(name);
        page.findViewById(R.id.join_meeting_join).performClick();
        FragmentActivity room = Robolectric.buildActivity(WaitingRoomActivity.class, nextStarted()).setup().get();
        ShadowLooper.idleMainLooper();
        return room;
    }

    /** alice, the host, gives the meet's waiting guest the status on her phone (approved 2, blocked 3); his room polls it. */
    private static void alicesAnswerToTheGuest(String key, int status) throws Exception {
        Request waiting = new Request("RETRIEVE_LIST");
        waiting.setObjectId(key);
        waiting.put("property", "waiting_users");
        Request answer = new Request("UPDATE_WAITING_USER");
        answer.setObjectId(key);
        answer.put("waiting_users", java.util.Collections.singletonList(
                ServiceLocator.getSdkClient().sendRequest(waiting, null).getData().getList("waiting_users").get(0).getString("id")));
        answer.put("waiting_user_status", status);
        com.belrazo.binder.ui.meet.MeetingsJobsTest.onThePhoneOf("alice@example.com", key, answer);
        ShadowLooper.idleMainLooper(2100, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** The guest copied the meet's link and opens it with the app; the launcher asks to join: the join page it opens. */
    private static FragmentActivity pageOfTheLinkOpenedWithTheApp(String key) {
        Uri link = Uri.parse("https://acme.example.com/meet?action=join&sessioncode=" + key);
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText(null, link.toString()));
        Robolectric.buildActivity(OnBoardingActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup();
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        FragmentActivity page = Robolectric.buildActivity(PreJoinMeetingActivity.class, nextStarted()).setup().get();
        ShadowLooper.idleMainLooper();
        return page;
    }

    @Test
    public void aGuestOpensAPasswordMeetsLinkWithTheAppIsAskedForThePasswordAndJoinsWithTheRightOne() throws Exception {
        FragmentActivity page = pageOfTheLinkOpenedWithTheApp(aliceSchedulesAPasswordMeet(true));

        // the meet's info tells it has a password: the page asks for it, refuses a wrong one
        TextInputLayout password = page.findViewById(R.id.join_meeting_password_layout);
        assertEquals(android.view.View.VISIBLE, password.getVisibility());
        entersAndJoins(page, "Guest Six", "1111");
        assertNull(nextStarted());
        assertEquals(page.getString(R.string.join_meeting_wrong_password), String.valueOf(password.getError()));
        // the right one lets the guest into the meet
        ((EditText) page.findViewById(R.id.join_meeting_password_input)).setText("4321");
        page.findViewById(R.id.join_meeting_join).performClick();
        assertEquals(LiveMeetActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** The guest gives the name and password on the join page and taps Join. */
    public static void entersAndJoins(FragmentActivity page, String name, String password) {
        ((EditText) page.findViewById(R.id.join_meeting_name_input)).setText(name);
        ((EditText) page.findViewById(R.id.join_meeting_password_input)).setText(password);
        page.findViewById(R.id.join_meeting_join).performClick();
    }

    /** The meeting link opened on the launcher: the guest's join page it starts. */
    public static FragmentActivity joinPageOfTheLink(String key) {
        OnBoardingActivity launcher = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
        MeetingLinkFragment.openMeetingLink(launcher,
                Uri.parse("https://acme.example.com/meet?sessioncode=" + key), true, false);
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        FragmentActivity page = Robolectric.buildActivity(PreJoinMeetingActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        return page;
    }
}
