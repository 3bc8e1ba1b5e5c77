/*
 * Robolectric tests that drive the live meet screen through its views and check both what it shows
 * and the state LiveMeetManager reports. Each test runs after signIn, starts a meet (directly
 * through the manager, or from its row in the calendar), opens the live screen and then acts as
 * the user would: picking context-menu actions on participant rows, tapping Share, Chat or Dial
 * in, and feeding results back from started activities. Other participants are acted out by
 * requests sent through the SDK client (join, wait, leave). Almost every action is followed by
 * settle() before its result is read, and startNext() supplies the activity each step opened.
 */
package com.belrazo.binder.ui.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.Manifest;
import android.content.pm.PackageManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import app.model2.SessionParticipant;
import com.belrazo.meetsdk.Roster;
import app.res.R;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.participant.ContextMenuRecyclerView;
import com.belrazo.binder.ui.meet.participant.ParticipantAdapter;
import com.belrazo.binder.ui.meet.participant.ParticipantListFragment;
import testing.Captured;
import testing.Session;

import static com.belrazo.binder.ui.meet.MeetingsJobsTest.settle;
import static com.belrazo.binder.ui.meet.MeetingsJobsTest.startNext;

/** The live meet: participants and their actions, share and co-browse, notices and info. */
@RunWith(RobolectricTestRunner.class)
public class LiveMeetJobsTest {
    /**
     * Set anew before each test and used for navigation, permission grants and reading started
     * activities through its shadow.
     */
    private Application application;

    /**
     * Runs before every test, so each test begins signed in as the same user; the invite test
     * later signs in as a second user partway through.
     */
    @Before
    public void signIn() {
        application = RuntimeEnvironment.getApplication();
        Session.signIn("alice@example.com", "alice-pass");
    }

    /** Starts a meet with the topic and opens the live meet screen, as the app does. */
    private FragmentActivity openLiveMeet(String topic) {
        // One-element arrays let the anonymous listener hand its result out, since captured locals
        // must be effectively final. onStartFailed does nothing, so a failed start shows up only
        // as a null key, and the assert at once fails the test. That assert passes only if
        // onStarted has already run by the time startMeetFromAccount returns.
        final String[] key = new String[1];
        LiveMeetManager.getInstance().startMeetFromAccount(topic, null, false, new LiveMeetManager.MeetStartListener() {
            public void onStarted(String meetId) { key[0] = meetId; }
            public void onStartFailed(int errorCode, String message) { }
        });
        assertNotNull(key[0]);
        // The started screen is read back with startNext() and cast, because the tests need its
        // support fragment manager.
        Navigator.navigateToLiveMeet(application, null);
        FragmentActivity live = (FragmentActivity) startNext();
        settle();
        return live;
    }

    /**
     * Looks only one level down: the children of each top-level fragment. The first
     * ParticipantListFragment found is returned, and null if none sits at that depth, so a list
     * fragment added directly to the activity would not be found.
     */
    private static ParticipantListFragment participants(FragmentActivity live) {
        for (Fragment f : live.getSupportFragmentManager().getFragments()) {
            for (Fragment c : f.getChildFragmentManager().getFragments()) {
                if (c instanceof ParticipantListFragment) {
                    return (ParticipantListFragment) c;
                }
            }
        }
        return null;
    }

    /** A guest joins the running meet from its link under the name, as a second participant; answers her session. */
    private static String guestJoins(String name) {
        // Sends two requests in order. The anonymous user's id, written by the first callback,
        // becomes the session id of the JOIN_MEET request, so the second request is built
        // correctly only if that callback has already run. Request ids are built from the name, so
        // guests with different names get distinct ids. The join uses the running meet's session
        // key and the given roster name, and the returned id lets a test act for her later, as the
        // LEAVE_MEET request does.
        app.network.SdkClient client = app.workflow.ServiceLocator.getSdkClient();
        final String[] guest = new String[1];
        protocol.Request anonymous = new protocol.Request("GET_ANOYMOUS_USER");
        anonymous.setRequestId("guest-" + name);
        client.sendRequest(anonymous, (response, id) -> guest[0] = response.getData().getString("user_id"));
        protocol.Request join = new protocol.Request("JOIN_MEET");
        join.setRequestId("join-" + name);
        join.setSessionId(guest[0]);
        join.put("meet_key", LiveMeetManager.getInstance().getSessionKey());
        join.put("my_roster_name", name);
        client.sendRequest(join, (response, id) -> assertTrue(response.isSuccess()));
        settle();
        return guest[0];
    }

    /**
     * The participant RecyclerView's adapter, cast so rows can be read as SessionParticipant
     * objects.
     */
    private static ParticipantAdapter rows(FragmentActivity live) {
        return (ParticipantAdapter) ((RecyclerView) live.findViewById(R.id.participant_list)).getAdapter();
    }

    /**
     * A linear scan that returns the first row whose participant name equals the given name,
     * skipping null items; -1 means no row matched. For example, with rows [Alice, Gail, Gus] and
     * name "Gus", the loop returns 2.
     */
    private static int rowOf(FragmentActivity live, String name) {
        ParticipantAdapter rows = rows(live);
        for (int i = 0; i < rows.getItemCount(); i++) {
            SessionParticipant p = rows.getItemAt(i);
            if (p != null && name.equals(p.getName())) {
                return i;
            }
        }
        return -1;
    }

    /** The row's context menu as the participant list builds it on a long press. */
    private static Menu rowMenu(FragmentActivity live, int row) {
        // Builds a real context menu by reflection on the framework's internal ContextMenuBuilder,
        // then lets the participant fragment fill it for the row, exactly as on a long press.
        // ItemContextMenuInfo carries the row position and -1 as its second value. Each item then
        // gets that same info set reflectively, so that getMenuInfo() on a picked item names the
        // row, as it would for a menu the system showed. Any reflection failure becomes an
        // AssertionError, so the test fails instead of passing silently.
        try {
            ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                    .getConstructor(android.content.Context.class).newInstance(live);
            ContextMenuRecyclerView.ItemContextMenuInfo info = new ContextMenuRecyclerView.ItemContextMenuInfo(row, -1);
            participants(live).onCreateContextMenu(menu, live.findViewById(R.id.participant_list), info);
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                java.lang.reflect.Method setInfo = item.getClass().getDeclaredMethod("setMenuInfo", ContextMenu.ContextMenuInfo.class);
                setInfo.setAccessible(true);
                setInfo.invoke(item, info);
            }
            return menu;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Picks the item of the row's context menu. */
    private static void choose(FragmentActivity live, String name, int title) {
        // When several items share the title, the last one wins. The assert fails the test when
        // the menu lacks the action, for example Remove for a user who is not the host. The pick
        // is dispatched through onMenuItemSelected with FEATURE_CONTEXT_MENU, which is the route
        // an activity's context-menu selections take.
        Menu menu = rowMenu(live, rowOf(live, name));
        MenuItem picked = null;
        for (int i = 0; i < menu.size(); i++) {
            if (live.getString(title).contentEquals(menu.getItem(i).getTitle())) {
                picked = menu.getItem(i);
            }
        }
        assertNotNull(picked);
        live.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, picked);
        settle();
    }

    /**
     * With two guests joined, the host makes Gail presenter, removes Gus, then hands the host role
     * to Gail and is no longer offered host-only actions on her row.
     */
    @Test
    public void hostMakesAGuestPresenterThenHostAndRemovesAnother() {
        FragmentActivity live = openLiveMeet("Review");
        guestJoins("Gail");
        guestJoins("Gus");
        assertTrue(rowOf(live, "Gail") >= 0);
        choose(live, "Gail", R.string.make_presenter);
        assertTrue(rows(live).getItemAt(rowOf(live, "Gail")).isPresenter());
        choose(live, "Gus", R.string.remove);
        // A removed participant stays in the list; only their invite response turns to LEFT, so
        // rowOf still finds Gus.
        SessionParticipant gus = rows(live).getItemAt(rowOf(live, "Gus"));
        assertEquals(SessionParticipant.InviteResponse.LEFT, gus.getInviteResponse());
        choose(live, "Gail", R.string.make_host);
        assertTrue(rows(live).getItemAt(rowOf(live, "Gail")).isHost());
        // After the hand-over, the manager's own flag must agree with Gail's row; the menu check
        // below depends on it.
        assertFalse(LiveMeetManager.getInstance().isHost());
        // no longer the host, the user is offered no removal and no host hand-over
        Menu gail = rowMenu(live, rowOf(live, "Gail"));
        for (int i = 0; i < gail.size(); i++) {
            assertFalse(live.getString(R.string.remove).contentEquals(gail.getItem(i).getTitle()));
            assertFalse(live.getString(R.string.make_host).contentEquals(gail.getItem(i).getTitle()));
        }
    }

    @Test
    public void userMutesUnmutesAndLeavesHerAudioFromHerRow() {
        FragmentActivity live = openLiveMeet("Sync");
        // The grant is recorded on the application before the result is delivered, so the
        // permission state and the result the screen receives agree.
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        live.onRequestPermissionsResult(8225, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        settle();
        // The user's own row is found by the name her roster reports, the same name the list
        // shows.
        String me = LiveMeetManager.getInstance().getMyRoster().getName();
        choose(live, me, R.string.mute);
        assertTrue(LiveMeetManager.getInstance().getAudioProvider().isMuted());
        // The row's status text is read after a layout pass (see status), so it reflects the
        // adapter's rebinding after the mute.
        assertEquals(live.getString(R.string.mute), status(live, me));
        choose(live, me, R.string.unmute);
        assertFalse(LiveMeetManager.getInstance().getMyRoster().isMuted());
        choose(live, me, R.string.leave_voip);
        // Leaving voice drops the audio provider altogether, rather than muting it, and clears the
        // roster's in-channel flag.
        assertNull(LiveMeetManager.getInstance().getAudioProvider());
        assertFalse(LiveMeetManager.getInstance().getMyRoster().isInVoipChannel());
    }

    /** The status line of the participant's row as the list shows it. */
    private static String status(FragmentActivity live, String name) {
        // RecyclerView creates row views only during layout, so the list is measured and laid out
        // at a fixed 1080 by 1920 before reading. findViewByPosition returns null for a position
        // not laid out within that height, and the call chain then throws.
        RecyclerView list = live.findViewById(R.id.participant_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View row = list.getLayoutManager().findViewByPosition(rowOf(live, name));
        return ((android.widget.TextView) row.findViewById(R.id.item_meet_mgmt_txt_status)).getText().toString();
    }

    @Test
    public void shareButtonStartsAndStopsTheScreenShare() {
        FragmentActivity live = openLiveMeet("Demo");
        // The first tap on Share while nothing is shared opens a popup. ShadowPopupMenu hands back
        // the last popup shown, and its listener is called with the screen-share item, as a tap on
        // that option would.
        live.findViewById(R.id.meet_share_button).performClick();
        PopupMenu options = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(options).getOnMenuItemClickListener().onMenuItemClick(options.getMenu().findItem(R.id.meet_share_screen));
        settle();
        assertTrue(LiveMeetManager.getInstance().isScreenSharing());
        assertEquals(Roster.ShareState.Sharing, LiveMeetManager.getInstance().getMyRoster().getShareState());
        // A second tap while sharing stops the share directly; no popup is read this time.
        live.findViewById(R.id.meet_share_button).performClick();
        settle();
        assertFalse(LiveMeetManager.getInstance().isScreenSharing());
        assertEquals(Roster.ShareState.None, LiveMeetManager.getInstance().getMyRoster().getShareState());
    }

    @Test
    public void shareButtonStartsACoBrowseOfTheEnteredPageAndEndsIt() {
        // Co-browse starts a page that asks for a URL, and its result brings up the co-browse
        // screen; Share ends it again.
        FragmentActivity live = openLiveMeet("Tour");
        live.findViewById(R.id.meet_share_button).performClick();
        PopupMenu options = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(options).getOnMenuItemClickListener().onMenuItemClick(options.getMenu().findItem(R.id.meet_share_cobrowse));
        // Robolectric records a start-for-result without launching it, so the test builds that
        // MXStackActivity itself from the recorded intent.
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(live).getNextStartedActivityForResult();
        android.app.Activity start = org.robolectric.Robolectric.buildActivity(com.belrazo.binder.ui.common.MXStackActivity.class,
                asked.intent).setup().get();
        ((android.widget.TextView) start.findViewById(R.id.start_cobrowse_url)).setText("example.com/tour");
        start.findViewById(R.id.start_cobrowse_start).performClick();
        settle();
        assertTrue(start.isFinishing());
        assertTrue(LiveMeetManager.getInstance().isCoBrowsing());
        com.belrazo.meetsdk.CoBrowse coBrowse = (com.belrazo.meetsdk.CoBrowse) LiveMeetManager.getInstance().getCoBrowseProvider();
        assertEquals("https://example.com/tour", coBrowse.getUrl());
        assertEquals(Roster.ShareState.Sharing, LiveMeetManager.getInstance().getMyRoster().getShareState());
        // the started co-browse opens on its screen, the user in control; its pen picks the engine's pen
        shadowOf(live).receiveResult(asked.intent, shadowOf(start).getResultCode(), shadowOf(start).getResultIntent());
        android.app.Activity page = startNext();
        assertTrue(((com.belrazo.binder.ui.common.MXStackActivity) page).getFragmentByTag(
                com.belrazo.binder.ui.common.MXStackActivity.PRIMARY_FRAGMENT_TAG) instanceof CoBrowseFragment);
        assertEquals(page.getString(R.string.cobrowse_controller_myself),
                ((android.widget.TextView) page.findViewById(R.id.cobrowse_viewer_presenter_name)).getText().toString());
        // Identity, not equality: the co-browse engine's own content view must be hosted as the
        // first child of the content group.
        assertTrue(((android.view.ViewGroup) page.findViewById(R.id.cobrowse_content_group)).getChildAt(0) == coBrowse.getContentView());
        page.findViewById(R.id.cobrowse_ctrl_pen).performClick();
        assertEquals(1, coBrowse.getType());
        // The page is finished so that the next Share tap goes to the live screen with no
        // co-browse page on top.
        page.finish();
        // the share button ends the running co-browse
        live.findViewById(R.id.meet_share_button).performClick();
        settle();
        assertFalse(LiveMeetManager.getInstance().isCoBrowsing());
        assertNull(LiveMeetManager.getInstance().getCoBrowseProvider());
        assertEquals(Roster.ShareState.None, LiveMeetManager.getInstance().getMyRoster().getShareState());
    }

    /**
     * A guest waiting in the meet's waiting room makes a notice appear for the host, and its
     * confirm button admits her.
     */
    @Test
    public void aGuestAskingToJoinShowsTheHostANoticeWhoseAdmitLetsHerIn() {
        Captured<app.model2.UserBinder> scheduled = new Captured<>();
        // The start is now plus 86,400,000 ms (24 hours) and the end now plus 90,000,000 ms (25
        // hours), so the meet lasts one hour. The third of the four booleans is true;
        // startedFromTheCalendar passes its waitingRoom flag in that same position.
        new app.interactor.UserMeetsInteractor().scheduleMeet("Office hour", System.currentTimeMillis() + 86_400_000L,
                System.currentTimeMillis() + 90_000_000L, null, null, null, null, -1, null, false, false, true, false, null, null, scheduled);
        final String[] key = new String[1];
        meet.session.MeetParams.StartMeetParams start = new meet.session.MeetParams.StartMeetParams();
        // The meet is started through its scheduled binder's id, not from the account, so it
        // carries the scheduled settings.
        start.meetBinderId = scheduled.value.getBoardBinder().getId();
        LiveMeetManager.getInstance().startMeet(start, null, false, new LiveMeetManager.MeetStartListener() {
            public void onStarted(String meetId) { key[0] = meetId; }
            public void onStartFailed(int errorCode, String message) { }
        });
        assertNotNull(key[0]);
        Navigator.navigateToLiveMeet(application, null);
        FragmentActivity live = (FragmentActivity) startNext();
        settle();
        // a guest with the meet's link waits in its waiting room
        app.network.SdkClient client = app.workflow.ServiceLocator.getSdkClient();
        final String[] guest = new String[1];
        // Unlike in guestWaits, this request has no request id set. Its user_id becomes the
        // session id of the CREATE_WAITING_USER request, so it must be filled before that request
        // is built.
        client.sendRequest(new protocol.Request("GET_ANOYMOUS_USER"), (response, id) -> guest[0] = response.getData().getString("user_id"));
        protocol.Request wait = new protocol.Request("CREATE_WAITING_USER");
        wait.setSessionId(guest[0]);
        wait.put("meet_key", key[0]);
        wait.put("name", "Gail");
        client.sendRequest(wait, (response, id) -> assertTrue(response.isSuccess()));
        settle();
        // The notice is a child of the participant list fragment, found by its tag; a null here
        // means no notice was shown for the waiting guest.
        MeetNoticeDialog notice = (MeetNoticeDialog) participants(live).getChildFragmentManager().findFragmentByTag("meet_notice");
        assertNotNull(notice);
        View page = notice.getView();
        assertEquals(live.getString(R.string.notice_approve, "Gail"),
                ((android.widget.TextView) page.findViewById(R.id.message_text)).getText().toString());
        page.findViewById(R.id.confirm_button).performClick();
        settle();
        // Once confirmed, the notice fragment is gone from that manager.
        assertNull(participants(live).getChildFragmentManager().findFragmentByTag("meet_notice"));
        Captured<java.util.List<SessionParticipant>> waiting = new Captured<>();
        // Queried by the meet binder's id. The captured value is read right after the call, so
        // this relies on the subscription delivering its first list synchronously.
        app.core.InteractorFactory.getInstance().createRoomInteractor().subscribeWaitingRoomUsers(start.meetBinderId, waiting);
        assertEquals("Gail", waiting.value.get(0).getName());
        assertEquals(app.workflow.WaitingUserStatus.approved, waiting.value.get(0).getWaitingUserStatus());
    }

    /** A binder of the user's that holds an image under the name. */
    private static app.model2.UserBinder binderWithImage(String binderName, String name) throws Exception {
        // Creates a binder under the given name through the interactor, then uploads one image
        // into the new binder's board.
        testing.Captured<app.model2.UserBinder> binder = new testing.Captured<>();
        new app.interactor.UserBindersInteractorImpl().createBinder2(binderName, false, false, binder);
        addImage(binder.value.getBoardId(), name);
        return binder.value;
    }

    /** Adds an image under the name to the board, as an upload does. */
    private static void addImage(String boardId, String name) throws Exception {
        // Writes a 40 by 30 bitmap as a real PNG to a temp file; PNG is lossless, so the quality
        // value of 100 has no effect. A Board carrying only the target id is set on the import
        // interactor, and createImageFile4 gets the file's path, the display name and the same 40
        // and 30 dimensions as the bitmap.
        java.io.File png = java.io.File.createTempFile("plan", ".png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        app.interactor.FileImportInteractorImpl files = new app.interactor.FileImportInteractorImpl();
        app.model2.Board board = new app.model2.Board();
        board.setId(boardId);
        files.setBoard(board);
        files.init2(null, null);
        files.createImageFile4(null, null, png.getPath(), name, 40, 30, null, null, false, null, new testing.Captured<>());
    }

    @Test
    public void eachFileAddedToTheMeetIsAmongTheFilesItsEndOffersToSave() throws Exception {
        // Each image added to the meet's own binder counts as a page: two uploads give
        // getAllPages().size() == 2, and the meet then reports it has files to save.
        openLiveMeet("Review");
        addImage(LiveMeetManager.getInstance().getBinderObject().getId(), "one.png");
        addImage(LiveMeetManager.getInstance().getBinderObject().getId(), "two.png");
        settle();
        assertEquals(2, LiveMeetManager.getInstance().getAllPages().size());
        assertTrue(LiveMeetManager.getInstance().hasFilesToSave());
    }

    @Test
    public void shareButtonSharesAFileOfABinderIntoTheMeet() throws Exception {
        app.model2.UserBinder plans = binderWithImage("Plans", "floor.png");
        FragmentActivity live = openLiveMeet("Walkthrough");
        live.findViewById(R.id.meet_share_button).performClick();
        PopupMenu options = ShadowPopupMenu.getLatestPopupMenu();
        // Picking the file option opens a dialog fragment tagged share_files_dialog, nested under
        // one of the top-level fragments.
        shadowOf(options).getOnMenuItemClickListener().onMenuItemClick(options.getMenu().findItem(R.id.meet_share_file));
        settle();
        addfile.FileImportFragment sources = null;
        // Every top-level fragment's children are searched; the last match found is kept, and a
        // null result fails the assert below.
        for (Fragment f : live.getSupportFragmentManager().getFragments()) {
            Fragment found = f.getChildFragmentManager().findFragmentByTag("share_files_dialog");
            sources = found != null ? (addfile.FileImportFragment) found : sources;
        }
        assertNotNull(sources);
        // The dialog's entries are the children of its root's first child; the one whose text
        // equals the import-from-binder string is clicked.
        android.view.ViewGroup entries = (android.view.ViewGroup) ((android.view.ViewGroup) sources.getView()).getChildAt(0);
        for (int i = 0; i < entries.getChildCount(); i++) {
            android.widget.TextView entry = (android.widget.TextView) entries.getChildAt(i);
            if (live.getString(R.string.import_binder_files).contentEquals(entry.getText())) {
                entry.performClick();
            }
        }
        settle();
        // the binder picker, then the picked binder's files
        FragmentActivity pick = (FragmentActivity) startNext();
        settle();
        app.binder.SelectBinderFragment binders = null;
        for (Fragment f : pick.getSupportFragmentManager().getFragments()) {
            binders = f instanceof app.binder.SelectBinderFragment ? (app.binder.SelectBinderFragment) f : binders;
        }
        android.widget.ListView list = binders.listView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // The binder is matched by board id rather than by name, so any other binder named
            // Plans cannot be picked by mistake.
            if (item instanceof app.model2.UserBinder && plans.getBoardId().equals(((app.model2.UserBinder) item).getBoardId())) {
                list.performItemClick(null, i, i);
            }
        }
        settle();
        selectfile.SelectFileFragment filesPage = null;
        for (Fragment f : pick.getSupportFragmentManager().getFragments()) {
            filesPage = f instanceof selectfile.SelectFileFragment ? (selectfile.SelectFileFragment) f : filesPage;
        }
        android.view.ViewGroup page = (android.view.ViewGroup) filesPage.getView();
        android.widget.ListView files = (android.widget.ListView) page.getChildAt(0);
        // The file list's adapter items are the file names themselves, so the first item compares
        // directly to the uploaded name.
        assertEquals("floor.png", files.getAdapter().getItem(0));
        files.setItemChecked(0, true);
        // The file is checked in the list first, then the page's second child is clicked to
        // confirm.
        page.getChildAt(1).performClick();
        settle();
        // The picker closes, and the user's roster shows her sharing the file.
        assertTrue(pick.isFinishing());
        assertEquals(Roster.ShareState.Sharing, LiveMeetManager.getInstance().getMyRoster().getShareState());
        // the meet screen shows its share indicator
        assertEquals(android.view.View.VISIBLE, live.findViewById(R.id.meet_share_icon).getVisibility());
        // Share, while the file is shared, stops its sharing, and the indicator goes
        live.findViewById(R.id.meet_share_button).performClick();
        settle();
        assertEquals(Roster.ShareState.None, LiveMeetManager.getInstance().getMyRoster().getShareState());
        assertEquals(android.view.View.GONE, live.findViewById(R.id.meet_share_icon).getVisibility());
        // Stopping the share must leave no dialog behind on the screen.
        testing.Screens.assertNoDialogShowing();
    }

    @Test
    public void theChatPanelSendsHerTextAndListsItAsHers() {
        FragmentActivity live = openLiveMeet("Chat");
        live.findViewById(R.id.meet_chat_button).performClick();
        settle();
        View chat = live.findViewById(R.id.meet_chat_container);
        ((android.widget.TextView) chat.findViewById(R.id.chat_input)).setText("Hello all");
        // Send is enabled only once the input holds text, so the text is set first.
        assertTrue(chat.findViewById(R.id.chat_send).isEnabled());
        chat.findViewById(R.id.chat_send).performClick();
        settle();
        android.widget.ListView list = chat.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        // her own message: the mine layout (view type 0), with its text
        assertEquals(0, list.getAdapter().getItemViewType(0));
        // getView with a null convertView inflates a fresh row, and that row must contain a
        // TextView showing the sent text.
        View row = list.getAdapter().getView(0, null, list);
        assertNotNull(testing.Screens.find(row, android.widget.TextView.class, "Hello all"));
    }

    /** The chat panel, opened from the meet screen's Chat, and the rows its list shows. */
    private static android.widget.ListView chat(FragmentActivity live) {
        // Each call taps Chat again, so it toggles the panel: the theMeetChatOpens test shows that
        // a second call hides it. The list is still returned from the container when the panel is
        // hidden.
        live.findViewById(R.id.meet_chat_button).performClick();
        settle();
        return live.findViewById(R.id.meet_chat_container).findViewById(android.R.id.list);
    }

    @Test
    public void whoJoinsAgainSeesEachEarlierMessageOnceUnderTheRosterAndWhoLeftIsNoLongerInSession() {
        FragmentActivity live = startedFromTheCalendar("Retro", false);
        String gail = guestJoins("Gail");
        // The panel is reached through the list's root view, because chat() returns only the list
        // inside it.
        View panel = chat(live).getRootView().findViewById(R.id.meet_chat_container);
        for (String text : new String[] {"Hello", "Agenda first"}) {
            ((android.widget.TextView) panel.findViewById(R.id.chat_input)).setText(text);
            panel.findViewById(R.id.chat_send).performClick();
            settle();
        }
        // Gail leaves: she is in session no longer
        protocol.Request leave = new protocol.Request("LEAVE_MEET");
        leave.setSessionId(gail);
        leave.put("meet_key", LiveMeetManager.getInstance().getSessionKey());
        // The request is sent under Gail's own session id, so it is she who leaves, not the
        // signed-in user.
        app.workflow.ServiceLocator.getSdkClient().sendRequest(leave, (response, id) -> assertTrue(response.isSuccess()));
        settle();
        assertEquals(SessionParticipant.InviteResponse.LEFT, rows(live).getItemAt(rowOf(live, "Gail")).getInviteResponse());
        // she leaves too, and joins again from her calendar: the two messages, once each, the chat under the participants
        live.findViewById(R.id.meet_end_button).performClick();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        settle();
        FragmentActivity again = openedFromTheCalendar("Retro");
        android.widget.ListView list = chat(again);
        // Exactly two rows: each earlier message appears once after rejoining, with no duplicates
        // from the earlier session.
        assertEquals(2, list.getAdapter().getCount());
        View root = list.getRootView();
        // An explicit 1080 by 1920 layout makes the global rectangles real. Non-intersecting
        // rectangles mean the chat and the participant list are laid out apart rather than
        // overlapping.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        android.graphics.Rect people = new android.graphics.Rect();
        android.graphics.Rect messages = new android.graphics.Rect();
        again.findViewById(R.id.participant_list).getGlobalVisibleRect(people);
        again.findViewById(R.id.meet_chat_container).getGlobalVisibleRect(messages);
        assertFalse(android.graphics.Rect.intersects(people, messages));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    public void theMeetChatOpensAtItsNewestLineForHerAgainAndForBobJoining() {
        // The meet starts ten minutes from now (600,000 ms) and ends seventy minutes from now
        // (4,200,000 ms), matching startedFromTheCalendar. Sharing the binder with bob's email
        // puts the meet in his calendar too.
        Captured<app.model2.UserBinder> meet = new Captured<>();
        new app.interactor.UserMeetsInteractor().scheduleMeet("Borehole pump refit", System.currentTimeMillis() + 600_000L,
                System.currentTimeMillis() + 4_200_000L, null, null, null, null, -1, null, false, false, false, false, null, null, meet);
        app.request.ChatSearchRequest bob = new app.request.ChatSearchRequest();
        bob.setEmails(java.util.Collections.singletonList("bob@example.com"));
        new app.interactor.UserMeetsInteractor().shareBinder(meet.value, null, bob, false, false, null, new Captured<>());
        FragmentActivity live = openedFromTheCalendar("Borehole pump refit");
        View panel = chat(live).getRootView().findViewById(R.id.meet_chat_container);
        // Eight lines are sent, enough that the newest one is expected to need scrolling to be
        // seen.
        for (int i = 1; i <= 8; i++) {
            ((android.widget.TextView) panel.findViewById(R.id.chat_input)).setText("Line " + i);
            panel.findViewById(R.id.chat_send).performClick();
            settle();
        }
        // a second tap on Chat hides the meet chat; a third shows it again at its newest line
        chat(live);
        // The second chat() call is the one that hides the panel; the next call shows it again.
        assertEquals(View.GONE, panel.getVisibility());
        assertLineInView(chat(live), "Line 8");
        // she leaves the meet's screen and returns to it from her calendar: the chat opens at its newest line
        live.getOnBackPressedDispatcher().onBackPressed();
        settle();
        assertLineInView(chat(openedFromTheCalendar("Borehole pump refit")), "Line 8");
        // bob, invited, joins from his calendar
        Session.signIn("bob@example.com", "bob-pass");
        assertLineInView(chat(openedFromTheCalendar("Borehole pump refit")), "Line 8");
    }

    /** The list's row of the line lies within the list's bounds. */
    private static void assertLineInView(android.widget.ListView list, String line) {
        // The main looper is idled for one second first, so posted scrolls and layouts run. The
        // found TextView is then walked up to the list's direct child, whose top and bottom must
        // fall within 0 and the list's height; the failure message gives the row's bottom against
        // that height.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        View row = testing.Screens.find(list, android.widget.TextView.class, line);
        while (row != null && row.getParent() != list) {
            row = (View) row.getParent();
        }
        assertNotNull(line + " not laid out", row);
        assertTrue(line + " at " + row.getBottom() + " of " + list.getHeight(), row.getTop() >= 0 && row.getBottom() <= list.getHeight());
    }

    @Test
    public void theTopicBarOpensTheMeetsInfo() {
        FragmentActivity live = openLiveMeet("Quarterly");
        // The key is read before the tap, because the info screen shows it formatted by
        // BinderUtil.formatPhoneNumber.
        String key = LiveMeetManager.getInstance().getSessionKey();
        live.findViewById(R.id.meet_title).performClick();
        android.app.Activity info = startNext();
        assertTrue(info instanceof MeetContainerActivity);
        assertEquals("Quarterly", ((androidx.appcompat.app.AppCompatActivity) info).getSupportActionBar().getTitle().toString());
        assertEquals(app.media2.BinderUtil.formatPhoneNumber(key),
                ((android.widget.TextView) info.findViewById(R.id.tv_id)).getText().toString());
        // The host name shown is the display name of the signed-in test user.
        assertEquals("Alice Adams", ((android.widget.TextView) info.findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void dialInFromHerRowShowsTheMeetsNumbersAndAnotherLocationIsPicked() {
        FragmentActivity live = openLiveMeet("Dial-in");
        // Dial in is offered in the user's own row menu and opens a page preset to the first
        // location and its number.
        choose(live, LiveMeetManager.getInstance().getMyRoster().getName(), R.string.dial_in);
        FragmentActivity dialIn = (FragmentActivity) startNext();
        android.widget.TextView location = dialIn.findViewById(R.id.location);
        assertEquals("United States", location.getText().toString());
        assertEquals("+15550199", ((android.widget.TextView) dialIn.findViewById(R.id.number)).getText().toString());
        // the location row opens the picker of the meet's numbers, which answers with Germany's
        dialIn.findViewById(R.id.location_selector).performClick();
        // The location picker is built by hand from the recorded start-for-result, as with the
        // co-browse page.
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(dialIn).getNextStartedActivityForResult();
        android.app.Activity picker = org.robolectric.Robolectric.buildActivity(com.belrazo.binder.ui.common.MXStackActivity.class,
                asked.intent).setup().get();
        android.widget.ListView numbers = picker.findViewById(android.R.id.list);
        // The list item at position 1 is picked; the picker finishes, and its result is handed
        // back to the dial-in page.
        numbers.performItemClick(null, 1, 1);
        assertTrue(picker.isFinishing());
        shadowOf(dialIn).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The location TextView fetched earlier is the same view read afterwards, so the page
        // updates it in place once the looper runs.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals("Germany", location.getText().toString());
        assertEquals("+4930555019", ((android.widget.TextView) dialIn.findViewById(R.id.number)).getText().toString());
    }

    @Test
    public void aLongPressOnHerRowOffersItsMenuWhoseDialInOpensAndThePanelsBackClosesThePanel() {
        FragmentActivity live = openLiveMeet("Roster");
        // a long press on her row shows its menu: Dial in opens the meet's dial-in page
        row(live, LiveMeetManager.getInstance().getMyRoster().getName()).performLongClick();
        android.app.AlertDialog menu = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.ListView items = menu.getListView();
        int dialIn = -1;
        for (int i = 0; i < items.getCount(); i++) {
            // The dialog's list items are MenuItem objects; the index of the last one titled Dial
            // in is kept, and -1 means it was missing.
            dialIn = live.getString(R.string.dial_in).contentEquals(((MenuItem) items.getItemAtPosition(i)).getTitle()) ? i : dialIn;
        }
        assertTrue(dialIn >= 0);
        items.performItemClick(null, dialIn, dialIn);
        settle();
        assertNotNull(startNext().findViewById(R.id.number));
        // the panel's back arrow closes the panel and leaves the meet
        androidx.appcompat.widget.Toolbar bar = live.findViewById(R.id.participant_container).findViewById(R.id.toolbar);
        // The first ImageButton in the panel's toolbar, matched with no text, is taken as its back
        // arrow.
        testing.Screens.find(bar, android.widget.ImageButton.class, null).performClick();
        assertFalse(live.findViewById(R.id.participant_container).isShown());
        // Closing the panel hides it but leaves the live meet activity running.
        assertFalse(live.isFinishing());
    }

    /** A guest with the meet's link waits in its waiting room under the name she typed; answers her session. */
    private static String guestWaits(String meetKey, String name) {
        // Like guestJoins, but the anonymous guest is put in the waiting room of the given meet
        // key under the typed name and never joins; her returned session id lets a test join her
        // later.
        app.network.SdkClient client = app.workflow.ServiceLocator.getSdkClient();
        final String[] guest = new String[1];
        protocol.Request anonymous = new protocol.Request("GET_ANOYMOUS_USER");
        anonymous.setRequestId("guest-" + name);
        client.sendRequest(anonymous, (response, id) -> guest[0] = response.getData().getString("user_id"));
        protocol.Request wait = new protocol.Request("CREATE_WAITING_USER");
        wait.setSessionId(guest[0]);
        wait.put("meet_key", meetKey);
        wait.put("name", name);
        client.sendRequest(wait, (response, id) -> assertTrue(response.isSuccess()));
        settle();
        return guest[0];
    }

    /** The row of the participant list that shows the text. */
    private static View row(FragmentActivity live, String text) {
        // The list is laid out 4000 high, taller than in status(), so that more rows are created.
        // The found TextView is walked up to the list's direct child; null means no row shows the
        // text.
        RecyclerView list = live.findViewById(R.id.participant_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        View row = testing.Screens.find(list, android.widget.TextView.class, text);
        while (row != null && row.getParent() != list) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** The user's meet (of the topic, in ten minutes, with a waiting room or not) started from its row in the calendar. */
    private static FragmentActivity startedFromTheCalendar(String topic, boolean waitingRoom) {
        // Schedules the meet ten minutes ahead and seventy minutes to its end, passes waitingRoom
        // into the third of the four booleans, discards the captured binder, and starts the meet
        // from its calendar row.
        new app.interactor.UserMeetsInteractor().scheduleMeet(topic, System.currentTimeMillis() + 600_000L,
                System.currentTimeMillis() + 4_200_000L, null, null, null, null, -1, null, false, false, waitingRoom, false, null, null, new Captured<>());
        return openedFromTheCalendar(topic);
    }

    /** The meet of the topic started or joined from its row's button in the calendar: its live screen. */
    private static FragmentActivity openedFromTheCalendar(String topic) {
        // The topic text is found in the calendar, and its parents are walked up to the row's
        // item_container so that the row's own primary button is clicked. That same button starts,
        // joins or returns to the meet, depending on the meet's state.
        View start = testing.Screens.find(MeetingsJobsTest.calendar(), android.widget.TextView.class, topic);
        while (start.getId() != R.id.item_container) {
            start = (View) start.getParent();
        }
        start.findViewById(R.id.primary_button).performClick();
        settle();
        FragmentActivity live = (FragmentActivity) startNext();
        settle();
        return live;
    }

    @Test
    public void theHostAdmitsOneWaitingGuestAndRemovesAnotherEachListedByHerName() {
        // Waiting guests are listed as the Guest_ format with their typed names, never as Unknown;
        // one is admitted, the other removed.
        FragmentActivity live = startedFromTheCalendar("Clinic", true);
        String key = LiveMeetManager.getInstance().getSessionKey();
        String gail = guestWaits(key, "Gail");
        guestWaits(key, "Gus");
        // each waits by the name she typed, a guest
        String unknown = live.getString(R.string.Unknown);
        assertNull(row(live, unknown));
        row(live, live.getString(R.string.Guest_, "Gail")).findViewById(R.id.item_meet_mgmt_btn_accept).performClick();
        settle();
        // Removal goes through the row's more button, then the positive button of the dialog it
        // shows.
        row(live, live.getString(R.string.Guest_, "Gus")).findViewById(R.id.item_meet_mgmt_ib_more).performClick();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Captured<java.util.List<SessionParticipant>> waiting = new Captured<>();
        // Queried by the session key here, and read right after the call as in the notice test.
        app.core.InteractorFactory.getInstance().createRoomInteractor().subscribeWaitingRoomUsers(key, waiting);
        // Keyed by name, so two waiting guests with the same name would collapse into one entry.
        java.util.Map<String, app.workflow.WaitingUserStatus> statuses = new java.util.HashMap<>();
        for (SessionParticipant p : waiting.value) {
            statuses.put(p.getName(), p.getWaitingUserStatus());
        }
        assertEquals(app.workflow.WaitingUserStatus.approved, statuses.get("Gail"));
        // Gus, removed, is no longer listed (no "Unknown" among the invited either)
        assertFalse(statuses.containsKey("Gus"));
        assertNull(row(live, unknown));
        assertNull(row(live, live.getString(R.string.Guest_, "Gus")));
        // admitted, Gail joins under her name, and is listed by it
        app.network.SdkClient client = app.workflow.ServiceLocator.getSdkClient();
        // Gail's session from guestWaits joins now that she is approved; her row must keep the
        // guest label with her name.
        protocol.Request join = new protocol.Request("JOIN_MEET");
        join.setSessionId(gail);
        join.put("meet_key", key);
        join.put("my_roster_name", "Gail");
        client.sendRequest(join, (response, id) -> assertTrue(response.isSuccess()));
        settle();
        assertNotNull(row(live, live.getString(R.string.Guest_, "Gail")));
        assertNull(row(live, unknown));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    public void theParticipantListDrawsEachNameWithinTheListAndNoEmptyButton() {
        // NATIVE graphics mode and a fixed phone-size qualifier make text measure and draw for
        // real, so clipping shows up in the rectangles.
        FragmentActivity live = startedFromTheCalendar("Standup", true);
        String key = LiveMeetManager.getInstance().getSessionKey();
        guestWaits(key, "Gail");
        guestWaits(key, "Gus");
        View list = live.findViewById(R.id.participant_list);
        View root = list.getRootView();
        // The root is laid out at its own current size, so the global rectangles are computed from
        // a fresh layout pass.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        android.graphics.Rect shown = new android.graphics.Rect();
        assertTrue(list.getGlobalVisibleRect(shown));
        for (String name : new String[] {"Alice Adams", live.getString(R.string.Guest_, "Gail"), live.getString(R.string.Guest_, "Gus")}) {
            android.widget.TextView text = testing.Screens.find(list, android.widget.TextView.class, name);
            android.graphics.Rect at = new android.graphics.Rect();
            assertTrue(name + " is not drawn", text != null && text.isShown() && text.getGlobalVisibleRect(at));
            // Each name must be shown, lie inside the list's visible rectangle, and be at least
            // one text line tall, so names cut off or squeezed fail here.
            assertTrue(name + " is drawn at " + at + ", out of the list " + shown, shown.contains(at) && at.height() >= text.getLineHeight());
        }
        testing.Screens.assertNoEmptyButton(list);
    }

    @Test
    public void dialInNumbersOfAMeetStartedFromTheCalendarDialTheMeet() {
        // A meet started from the calendar: the dial-in confirmation's positive button dials the
        // meet.
        confirmedDialOf((FragmentActivity) dialInNumberTapped().get());
    }

    @Test
    public void dialInNumbersConfirmationRecreatedAsOnARotationStillDialsTheMeet() {
        // recreate() tears the confirmation down and builds it again, as on rotation; after the
        // looper idles, its dialog must still dial.
        org.robolectric.android.controller.ActivityController<? extends android.app.Activity> confirm = dialInNumberTapped();
        confirm.recreate();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        confirmedDialOf((FragmentActivity) confirm.get());
    }

    /** A meet started from the calendar: the user's own Dial in, and its number tapped: the confirmation it asks. */
    private org.robolectric.android.controller.ActivityController<? extends android.app.Activity> dialInNumberTapped() {
        // Clearing the started activities means the next screen taken is the confirmation opened
        // by tapping the number, not anything started earlier.
        FragmentActivity live = startedFromTheCalendar("Phone sync", false);
        choose(live, LiveMeetManager.getInstance().getMyRoster().getName(), R.string.dial_in);
        FragmentActivity dialIn = (FragmentActivity) startNext();
        shadowOf(application).clearNextStartedActivities();
        dialIn.findViewById(R.id.number).performClick();
        return MeetingsJobsTest.startNextScreen();
    }

    /** The confirmation's positive button dials the meet's number with its key. */
    private void confirmedDialOf(FragmentActivity confirm) {
        ((androidx.appcompat.app.AlertDialog) ((androidx.fragment.app.DialogFragment) confirm.getSupportFragmentManager().getFragments().get(0))
                .getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirmation activity's first fragment is a DialogFragment; its positive button must
        // start a DIAL intent. The data begins with the meet's number, three commas (pauses in a
        // dial string) and the session key: with key 123456789 it starts
        // tel:+15550199,,,123456789. More may follow, since only the prefix is checked.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        android.content.Intent dial = shadowOf(application).getNextStartedActivity();
        assertEquals("android.intent.action.DIAL", dial.getAction());
        assertTrue(dial.getDataString().startsWith("tel:+15550199,,," + LiveMeetManager.getInstance().getSessionKey()));
    }

    @Test
    public void calendarHasNoSpinnerLeftOverItOnceAMeetStartedFromItsRowHasStarted() {
        // Starting from the calendar must leave no progress dialog showing once the live screen is
        // up.
        startedFromTheCalendar("Planning", false);
        testing.Screens.assertNoDialogShowing();
    }

    @Test
    public void backLeavesTheMeetRunningAndTheCalendarsReturnToMeetBringsItsScreenBack() {
        FragmentActivity live = startedFromTheCalendar("Planning", false);
        // Back finishes the screen while the meet keeps running, and the calendar row's button
        // turns into Return to meet.
        live.getOnBackPressedDispatcher().onBackPressed();
        settle();
        assertTrue(live.isFinishing());
        assertTrue(LiveMeetManager.isMeetInProgress());
        View row = testing.Screens.find(MeetingsJobsTest.calendar(), android.widget.TextView.class, "Planning");
        while (row.getId() != R.id.item_container) {
            row = (View) row.getParent();
        }
        android.widget.TextView back = row.findViewById(R.id.primary_button);
        assertEquals(live.getString(R.string.return_to_meet), back.getText().toString());
        // Started activities are cleared so that startNext() returns the screen opened by Return
        // to meet.
        shadowOf(application).clearNextStartedActivities();
        back.performClick();
        settle();
        android.app.Activity again = startNext();
        assertTrue(again instanceof LiveMeetActivity);
        assertEquals("Planning", ((android.widget.TextView) again.findViewById(R.id.meet_title)).getText().toString());
    }
}
