/*
 * Drives the app from sign-in through taps to each screen under test, then checks that chosen
 * views are shown, have a nonzero size and have a visible part that ends within the root's height,
 * with text measured by native graphics. Test data is set up through the app's interactors and
 * presenters as a signed-in user, then the home screen is opened and rows are tapped. next builds
 * whatever activity was started last, and layOut repeatedly idles the main looper and re-measures
 * the root so that work posted from other threads lands before any check. Some tests also assert
 * texts, row heights, relative placement or that text colours are not transparent.
 */
package com.belrazo.binder.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import app.interactor.UserBindersInteractorImpl;
import app.model2.Board;
import app.model2.UserBinder;
import app.res.R;
import testing.Captured;
import testing.Screens;
import testing.Session;

/**
 * The screens draw what they hold: each screen, reached from the start through its own taps, shows
 * its list, input and buttons on the screen (not with a size of 0, nor off the screen), measured
 * with the text drawn as on a device (native graphics).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensDrawTest {

    /** The screen started next, built, shown and laid out. */
    private static FragmentActivity next() {
        // Screens.nextStarted yields the intent of the screen started last; null means the tap
        // started nothing.
        Intent next = Screens.nextStarted();
        assertNotNull(next);
        try {
            // The intent names its component only as a class name, so the class is loaded by
            // reflection; asSubclass throws ClassCastException if it is not an Activity.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            FragmentActivity activity = (FragmentActivity) Robolectric.buildActivity(type, next).setup().visible().get();
            // Ten rounds of idling with 20 ms sleeps give work on other threads time to post back
            // and run on the main looper, so the screen's content is loaded before it is returned.
            for (int i = 0; i < 10; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            return activity;
        } catch (ReflectiveOperationException | InterruptedException e) {
            // Wraps the checked exceptions so callers need no throws clause and the test fails
            // with the cause attached.
            throw new AssertionError(e);
        }
    }

    /** The screen of the view laid out again, after the work that the main looper still holds. */
    private static View layOut(View view) {
        View root = view.getRootView();
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            // Re-measures the root exactly at its current size after each idle, so views changed
            // by posted work are laid out again before the next round.
            root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
            root.layout(0, 0, root.getWidth(), root.getHeight());
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return view;
    }

    /** The view, once its screen is laid out, has a size and a part of it is on the screen. */
    private static void assertDrawn(View view) {
        View root = layOut(view).getRootView();
        Rect onScreen = new Rect();
        // An id above 0 has a resource entry name to report (View.NO_ID is -1); views without one
        // are named by toString.
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : String.valueOf(view);
        assertTrue(name + " is not shown", view.isShown());
        assertTrue(name + " has the size " + view.getWidth() + "x" + view.getHeight(), view.getWidth() > 0 && view.getHeight() > 0);
        // getGlobalVisibleRect is false when the view is clipped away entirely; a true result must
        // also end at or above the root's bottom edge.
        assertTrue(name + " is off the screen: " + onScreen + " of " + root.getHeight(), view.getGlobalVisibleRect(onScreen) && onScreen.bottom <= root.getHeight());
    }

    private static void assertDrawn(Activity screen, int... ids) {
        for (int id : ids) {
            assertDrawn(screen.findViewById(id));
        }
    }

    private static View rowWithText(View view, String text) {
        View shown = Screens.find(layOut(view), TextView.class, text);
        assertNotNull("no row shows " + text, shown);
        // Climbs from the matched text to the RecyclerView's direct child, the row's item view;
        // each parent is cast to View, so the text must sit inside a RecyclerView.
        while (!(shown.getParent() instanceof RecyclerView)) {
            shown = (View) shown.getParent();
        }
        return shown;
    }

    /** Alice's binder Plans, with Bob invited and a to-do of hers, listed on her home screen. */
    private static Activity homeWithPlans() {
        Session.signIn("alice@example.com", "alice-pass");
        Captured<UserBinder> plans = new Captured<>();
        // The interactor hands the new binder to the Captured callback, and plans.value is read
        // right after, so the call must deliver it before returning.
        new UserBindersInteractorImpl().createBinder2("Plans", false, false, plans);
        app.request.ChatSearchRequest bob = new app.request.ChatSearchRequest();
        bob.setEmails(java.util.Collections.singletonList("bob@example.com"));
        new UserBindersInteractorImpl().inviteMembers(plans.value, bob, 200, null, false, false, new Captured<Void>());
        Board board = new Board(plans.value.getBoardId());
        app.todo.AddTodoPresenter todos = new app.todo.AddTodoPresenter();
        todos.attachTodo(board);
        // The to-do is assigned to the first entry of the board's user list.
        todos.addTodo("Call the bank", "", false, 0, board.getUsers(true).get(0), 0, null, 0, 0, false, new Captured<>());
        return Screens.home();
    }

    /** The chat of Plans, opened from its row on the home screen. */
    private static FragmentActivity chatOfPlans() {
        rowWithText(homeWithPlans().getWindow().getDecorView(), "Plans").performClick();
        return next();
    }

    @Test
    public void chatShowsItsFeedAndItsInputBar() {
        FragmentActivity chat = chatOfPlans();
        // The chat page is the first child fragment of the activity's first fragment; the path
        // depends on that fragment order.
        Fragment page = chat.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().get(0);
        ViewGroup root = (ViewGroup) page.requireView();
        // The input bar is taken as the page root's last child.
        View inputBar = root.getChildAt(root.getChildCount() - 1);
        // a member who can post is asked for a message, and the banner tells her open to-do
        assertEquals(chat.getString(R.string.input_hint_disabled), ((TextView) inputBar.findViewById(R.id.et_message)).getHint().toString());
        ViewGroup banner = root.findViewById(R.id.action_banner);
        assertTrue(banner.isShown());
        // The quantity string for one item, formatted with 1, must match the banner's first child,
        // since one to-do was added.
        assertEquals(chat.getResources().getQuantityString(R.plurals.chatui_action_items, 1, 1), ((TextView) banner.getChildAt(0)).getText().toString());
        ((TextView) inputBar.findViewById(R.id.et_message)).setText("Hello team");
        inputBar.findViewById(R.id.send_btn).performClick();
        // Runs the send's posted work before the message's row is looked up.
        ShadowLooper.idleMainLooper();

        assertDrawn(root.findViewById(R.id.list_chat));
        assertDrawn(inputBar.findViewById(R.id.et_message));
        // the message's row is a short one, and its text is drawn within the list
        View list = root.findViewById(R.id.list_chat);
        TextView text = Screens.find(list, TextView.class, "Hello team");
        assertNotNull("no row of the list shows Hello team", text);
        View row = text;
        // Climbs to the list's direct child, which is the message's row.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        int screen = list.getRootView().getHeight();
        // With a screen 1920 high, for instance, the row may be at most 640 high.
        assertTrue("the row is " + row.getHeight() + " high on a screen of " + screen, row.getHeight() <= screen / 3);
        Rect textShown = new Rect();
        Rect listShown = new Rect();
        // The text's visible rectangle must lie wholly inside the list's, both in window
        // coordinates.
        assertTrue("the text is not drawn within the list", text.getGlobalVisibleRect(textShown)
                && list.getGlobalVisibleRect(listShown) && listShown.contains(textShown));
    }

    @Test
    public void todoDetailsShowTheirHeaderAndInput() {
        FragmentActivity chat = chatOfPlans();
        ((com.google.android.material.tabs.TabLayout) chat.findViewById(R.id.tab_layout)).getTabAt(2).select();
        ShadowLooper.idleMainLooper();
        // After the third tab is selected and idled, the to-do's row is found in that tab's
        // recyclerview_actions list.
        rowWithText(chat.findViewById(R.id.recyclerview_actions), "Call the bank").performClick();
        FragmentActivity details = next();

        assertDrawn(details, R.id.feed_list, R.id.btn_action, R.id.edit_note_input);
    }

    @Test
    public void conversationSettingsShowTheTitleAndTheMembers() {
        // Taps the row's settings control rather than the row itself, which would open the chat.
        rowWithText(homeWithPlans().getWindow().getDecorView(), "Plans").findViewById(R.id.timeline_chat_settings).performClick();
        FragmentActivity settings = next();

        assertDrawn(settings, R.id.title_text, R.id.members_list);
        // find returns the member's TextView; a missing one fails with a NullPointerException on
        // isShown.
        assertTrue(Screens.find(settings.findViewById(R.id.members_list), TextView.class, "Bob Brown").isShown());
    }

    @Test
    public void timelineRowOfADirectChatShowsThePeer() {
        // Alice starts a conversation with Bob from his card on her dashboard
        Session.signIn("alice@example.com", "alice-pass");
        app.interactor.UserRelationInteractorImpl relations = new app.interactor.UserRelationInteractorImpl();
        relations.sendRequest(app.workflow.ServiceLocator.getSdkClient(), null);
        relations.fetchByKey("bob@example.com", null, new Captured<app.model2.UserRelation>());
        FragmentActivity dashboard = Robolectric.buildActivity(com.belrazo.mepsdk.internal.dashboard.DashboardActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        rowWithText(dashboard.findViewById(R.id.rv_dashboard), "Bob Brown").performClick();
        FragmentActivity card = next();
        // Advances the paused main looper by one second so the card screen's delayed posts run
        // before its action button is tapped.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        card.findViewById(R.id.action_button).performClick();
        ShadowLooper.idleMainLooper();

        // The home timeline now holds the direct chat, found by the peer's display name.
        View row = rowWithText(Screens.home().getWindow().getDecorView(), "Bob Brown");
        assertDrawn(row.findViewById(R.id.timeline_chat_title));
        assertDrawn(row.findViewById(R.id.timeline_chat_settings));
    }

    @Test
    public void subscriptionRowsShowTheirFeeds() {
        // Bob posts a card of four more feeds to Example News: the client's dashboard offers all her feeds
        Session.signIn("bob@example.com", "bob-pass");
        UserBinder news = null;
        // Keeps the last channel with the matching name; if none matches, news stays null and the
        // next line fails.
        for (UserBinder channel : app.binder2.MepCoreManager.getInstance().getSyncManager().getItems()) {
            news = "Example News".equals(channel.getName()) ? channel : news;
        }
        app.interactor.BinderFeedsInteractor feeds = new app.interactor.BinderFeedsInteractor();
        feeds.attachBoard(new Board(news.getBoardId()), null);
        // The card's JSON lists four names under data, posted to the channel before the client
        // signs in.
        feeds.sendComment("Events", "{\"card\": {\"type\": \"general\", \"data\": [{\"name\": \"Picnic\"},"
                + " {\"name\": \"Quiz night\"}, {\"name\": \"Book club\"}, {\"name\": \"Hackathon\"}]}}", null, null, new Captured<app.model2.Feed>());
        Session.signIn("dana@client.example.com", "dana-pass");
        Activity home = Screens.home();
        // the dashboard's feeds, laid out whole as the dashboard scrolls them (as HomeJobsTest does)
        RecyclerView yours = Screens.find(home.findViewById(R.id.your_feeds_layout), RecyclerView.class, null);
        // Measured and laid out at a fixed 1080 by 1920, tall enough for the list to bind its rows
        // through the View all row before it is searched.
        yours.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        yours.layout(0, 0, 1080, 1920);
        View viewAll = Screens.find(yours, TextView.class, home.getString(R.string.feed_view_all));
        // Climbs from the View all text to its row, the list's direct child, which takes the
        // click.
        while (viewAll.getParent() != yours) {
            viewAll = (View) viewAll.getParent();
        }
        viewAll.performClick();
        FragmentActivity subscriptions = next();

        assertDrawn(rowWithText(subscriptions.findViewById(R.id.recyclerView), "Picnic").findViewById(R.id.title));
    }

    @Test
    public void ringingCallShowsAcceptAndDecline() {
        Session.signIn("alice@example.com", "alice-pass");
        app.agenda.ui.MeetingSchedulePresenter schedule = new app.agenda.ui.MeetingSchedulePresenter();
        // 86,400,000 ms is 24 hours, so the meet is scheduled a day ahead.
        schedule.initialize(System.currentTimeMillis() + 86_400_000L);
        Captured<app.contact.MeetInfo> meet = new Captured<>();
        schedule.attachView(new app.agenda.ui.MeetingScheduleView() {
            public void onMeetScheduled() { }
            // The only callback used: it captures the meet info that the presenter builds, read on
            // the next lines.
            public void showMeetInfo(app.contact.MeetInfo info, String yourName) { meet.value = info; }
            public void refreshContacts(java.util.List<app.contact.ContactInfo> contactList) { }
            public void updateContacts(java.util.List<app.contact.ContactInfo> pendingContacts) { }
            public void showError(int errorCode, String errorMsg) { }
            public void close() { }
            public void showProgress() { }
            public void hideProgress() { }
        });
        meet.value.setTopic("Board review");
        schedule.showDetails(meet.value, null, null, null);
        Captured<java.util.Collection<UserBinder>> meets = new Captured<>();
        // Fetches meets in a window from now to three days ahead, wide enough to hold the one
        // scheduled a day ahead.
        new app.interactor.UserMeetsInteractor().fetchBinders(System.currentTimeMillis(), System.currentTimeMillis() + 3 * 86_400_000L, false, meets);
        // the meet's in-app push rings
        Intent push = new Intent();
        // The push names the current user and the session key of the first meet fetched, which
        // routeIntent then acts on.
        push.putExtra("user_id", app.interactor.MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId());
        push.putExtra("session_key", meets.value.iterator().next().getMeetSessionKey());
        routing.IntentRouter.routeIntent(push);
        ShadowLooper.idleMainLooper();
        FragmentActivity ring = next();

        assertDrawn(ring, R.id.tv_name, R.id.btn_accept, R.id.btn_decline);
    }

    /** Every text shown within the view is drawn in a colour that shows (not colour 0). */
    private static void assertReadable(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            // Color.alpha is the top byte of the ARGB value; a colour such as 0x00FFFFFF has alpha
            // 0, draws nothing and fails here.
            assertTrue(((TextView) view).getText() + " is drawn in colour 0", android.graphics.Color.alpha(((TextView) view).getCurrentTextColor()) > 0);
        }
        // Recurses into every child of a ViewGroup; for other views the instanceof check ends the
        // loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            assertReadable(((ViewGroup) view).getChildAt(i));
        }
    }

    @Test
    public void calendarShowsTheMeetsTimeAndTitleInColoursThatShow() {
        // the seed's scheduled workspace of Example Org, alice's, on the calendar's next day
        Session.signIn("alice@example.com", "alice-pass");
        Activity home = Screens.home();
        // Opens the calendar page from the home, whose list rv holds the meet rows.
        home.findViewById(R.id.home_page_calendar).performClick();
        View row = rowWithText(home.findViewById(R.id.rv), "Quarterly review");

        assertDrawn(row);
        assertReadable(row);
    }

    @Test
    public void duplicateButtonAndNotificationRadiosShowTheirWords() {
        Session.signIn("alice@example.com", "alice-pass");
        new UserBindersInteractorImpl().createBinder2("Plans", false, false, new Captured<UserBinder>());
        Activity home = Screens.home();
        rowWithText(home.getWindow().getDecorView(), "Plans").findViewById(R.id.timeline_chat_settings).performClick();
        FragmentActivity settings = next();
        assertEquals("Duplicate", ((TextView) settings.findViewById(R.id.invite_button)).getText().toString());

        ((androidx.appcompat.widget.Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_account, 0);
        // The account screen comes from the toolbar menu's account action, run just before as a
        // tap would run it.
        FragmentActivity account = next();
        assertEquals("All", ((TextView) account.findViewById(R.id.rb_all)).getText().toString());
        assertEquals("None", ((TextView) account.findViewById(R.id.rb_none)).getText().toString());
    }

    @Test
    public void launcherShowsItsButtonsInOrder() {
        Activity launcher = Robolectric.buildActivity(com.belrazo.mepwl.onboarding.OnBoardingActivity.class).setup().visible().get();
        View title = launcher.findViewById(R.id.title_text);
        View scan = launcher.findViewById(R.id.scan_qr_code_view);
        View contactUs = launcher.findViewById(R.id.contact_us);
        assertDrawn(title);
        assertDrawn(scan);
        assertDrawn(contactUs);
        // getLocationInWindow fills x then y, so index 1 is the top; a title at y 100 and 60 high,
        // for example, requires the contact link's top at 160 or lower.
        int[] titleAt = new int[2];
        int[] contactUsAt = new int[2];
        title.getLocationInWindow(titleAt);
        contactUs.getLocationInWindow(contactUsAt);
        // "Contact us" is below the title, not drawn over it
        assertTrue(contactUsAt[1] >= titleAt[1] + title.getHeight());
    }

    @Test
    public void theScheduleFormShowsItsRowsWithTheirLabels() {
        Session.signIn("alice@example.com", "alice-pass");
        Activity home = Screens.home();
        home.findViewById(R.id.home_page_calendar).performClick();
        ShadowLooper.idleMainLooper();
        home.findViewById(R.id.schedule_meet).performClick();
        FragmentActivity form = next();
        for (int id : new int[] {R.id.repeat_row, R.id.reminder_row, R.id.time_zone_row, R.id.security_row}) {
            View row = form.findViewById(id);
            // Asks the scrolling parent to bring the whole row into view at once (immediate true),
            // so rows below the first screenful can pass the on-screen check.
            row.requestRectangleOnScreen(new Rect(0, 0, row.getWidth(), row.getHeight()), true);
            assertDrawn(row);
        }
        assertNotNull(Screens.find(form.findViewById(R.id.repeat_row), TextView.class, form.getString(R.string.repeatLabel)));
        assertEquals(form.getString(R.string.Waiting_room), ((TextView) form.findViewById(R.id.waiting_room_switch)).getText().toString());
        // the invitee list holds its Invite button, not a screen of empty room
        View invitees = form.findViewById(R.id.contacts_layout);
        invitees.requestRectangleOnScreen(new Rect(0, 0, invitees.getWidth(), invitees.getHeight()), true);
        assertDrawn(invitees);
        // On a screen 1920 high, the list must be under 640 high.
        assertTrue("the invitee list is " + invitees.getHeight() + " high", invitees.getHeight() < invitees.getRootView().getHeight() / 3);
    }

    @Test
    public void theLiveChatsBannerShowsNoButtonWithoutItsWord() {
        Session.signIn("lou@client.example.com", "lou-pass");
        Screens.home().findViewById(R.id.include_entry).performClick();
        FragmentActivity chats = next();
        rowWithText(chats.findViewById(R.id.timeline_list), "Help desk").performClick();
        FragmentActivity chat = next();
        // the banner reads the office hours of the org every 5 s: Help Org's are closed all week
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        assertDrawn(chat.findViewById(R.id.V4));
        Screens.assertNoEmptyButton(chat.getWindow().getDecorView());
    }
}
