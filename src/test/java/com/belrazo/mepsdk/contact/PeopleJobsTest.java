package com.belrazo.mepsdk.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.find;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import app.contact.ContactInfo;
import app.interactor.BinderTodoListInteractor;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.UserBindersInteractorImpl;
import app.model2.Board;
import app.model2.Todo;
import app.model2.User;
import app.model2.UserBinder;
import app.res.R;
import com.belrazo.binder.ui.action.NewActionActivity;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.landing.CreateChatActivity;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepsdk.profile.ProfileSettingsFragment;
import com.belrazo.mepsdk.social.ChannelFragment;
import com.belrazo.mepsdk.social.CreateSocialChannelActivity;
import testing.Captured;
import testing.Session;

/**
 * The people jobs, each from the contacts screen that the app opens after sign-in, through the
 * SDK stand-in: its list and search, the profile a row opens, the team filter and a team's
 * details and members, a client group's clients, inviting people by email and the plan's limit on
 * a new chat's members; and from the user's own profile: editing it, the phone number, out of
 * office, a settings switch; and a binder member picked as a new to-do's assignee in the member
 * picker that its assignees step opens.
 */
@RunWith(RobolectricTestRunner.class)
public class PeopleJobsTest {

    @Rule
    public TestName test = new TestName();

    /** The small-plan tests sign in as a member of the org with a plan (Erik); the others as Alice. */
    @Before
    public void signIn() throws Exception {
        if (test.getMethodName().startsWith("smallPlan")) {
            signIn("erik@small.example.com", "erik-pass");
        } else {
            signIn("alice@example.com", "alice-pass");
        }
    }

    /** The small plan's limits are not left to the tests that follow in this process. */
    @After
    public void forgetThePlan() throws Exception {
        if (test.getMethodName().startsWith("smallPlan")) {
            signIn("alice@example.com", "alice-pass");
            app.interactor.UserCapInteractorImpl.getInstance().fetchUserCap(null);
        }
    }

    /**
     * The process singletons that keep an SDK client are let go (the plan's limits are read
     * through this app's client), as a new process starts without them.
     */
    private static void signIn(String email, String password) throws Exception {
        Session.signIn(email, password);
    }

    // ---- driving the screens ------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The contacts screen, as the home screen's contacts tab opens it. */
    private static Activity contacts() throws Exception {
        Activity home = testing.Screens.home();
        home.findViewById(R.id.home_page_contacts).performClick();
        return start(shadowOf(home).getNextStartedActivity());
    }

    /** The rows of the contacts list, by the name each shows. */
    private static List<View> rows(Activity contacts) {
        ViewGroup list = contacts.findViewById(R.id.RECYCLER_VIEW);
        List<View> rows = new ArrayList<>();
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.nG) != null) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    private static List<String> names(Activity contacts) {
        List<String> names = new ArrayList<>();
        for (View row : rows(contacts)) {
            names.add(((TextView) row.findViewById(R.id.nG)).getText().toString());
        }
        return names;
    }

    /** The contacts' add menu, its item (1: a colleague, 2: a client), the form filled and sent. */
    private static Activity invite(int item, String name, String email) throws Exception {
        Activity contacts = contacts();
        shadowOf(contacts).clickMenuItem(R.id.menu_chat_input_add);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        Activity form = start(shadowOf(contacts).getNextStartedActivity());
        ((TextView) form.findViewById(R.id.invite_name)).setText(name);
        ((TextView) form.findViewById(R.id.invite_email)).setText(email);
        form.findViewById(R.id.btn_menu).performClick();
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        return form;
    }

    // ---- contacts -----------------------------------------------------------------------------

    @Test
    public void contactsListTheOrgMembersAndSearchNarrowsThem() throws Exception {
        invite(1, "Carol Cole", "carol@example.com");
        Activity contacts = contacts();
        assertTrue(names(contacts).contains("Bob Brown"));
        assertTrue(names(contacts).contains("Carol Cole"));

        MenuItem search = ((Toolbar) contacts.findViewById(R.id.header_layout)).getMenu().findItem(R.id.menu_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("carol", true);
        // the search waits for the typing to pause
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(List.of("Carol Cole"), names(contacts));
    }

    /** An address typed in the contacts' search that finds no one is invited with '+Invite'. */
    @Test
    public void addressTypedInTheContactsSearchOpensItsInvitation() throws Exception {
        Activity contacts = contacts();
        MenuItem search = ((Toolbar) contacts.findViewById(R.id.header_layout)).getMenu().findItem(R.id.menu_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("zoe@example.com", true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View invite = contacts.findViewById(R.id.INVITE_SEARCH_BUTTON);
        assertTrue(invite.isEnabled());
        invite.performClick();
        Activity form = start(shadowOf(contacts).getNextStartedActivity());
        assertEquals("zoe@example.com", ((TextView) form.findViewById(R.id.invite_email)).getText().toString());
    }

    @Test
    public void aContactRowOpensTheirProfile() throws Exception {
        Activity contacts = contacts();
        View bob = rows(contacts).get(names(contacts).indexOf("Bob Brown"));
        bob.performClick();
        Intent next = shadowOf(contacts).getNextStartedActivity();
        assertEquals(ProfileDetailsActivity.class.getName(), next.getComponent().getClassName());
        Activity profile = start(next);
        assertEquals("Bob Brown", ((TextView) profile.findViewById(R.id.hr)).getText().toString());
    }

    /** The chat button of a colleague's profile, which reads Chat, opens a new direct chat under the colleague's name. */
    @Test
    public void chatStartedFromAContactsProfileOpensUnderTheirName() throws Exception {
        Activity contacts = contacts();
        rows(contacts).get(names(contacts).indexOf("Bob Brown")).performClick();
        Activity profile = start(shadowOf(contacts).getNextStartedActivity());
        TextView chatButton = profile.findViewById(R.id.cr);
        assertTrue(chatButton.isShown());
        assertEquals(profile.getString(R.string.chat), chatButton.getText().toString());
        chatButton.performClick();
        FragmentActivity chat = (FragmentActivity) start(testing.Screens.nextStarted());
        // the chat's name row is in the input bar, the last view of the chat page
        ViewGroup page = (ViewGroup) chat.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().get(0).getView();
        TextView title = page.getChildAt(page.getChildCount() - 1).findViewById(R.id.tv_title);
        assertTrue(title.isShown());
        assertEquals("Bob Brown", title.getText().toString());
    }

    /** The Chat button of a client's profile, the client invited by address, opens the direct chat under his name. */
    @Test
    public void chatStartedFromAnInvitedClientsProfileOpensUnderHisName() throws Exception {
        invite(2, "Ezekiel Marsh", "ezekiel@marsh.example.com");
        // the invitation opened its flow's chat
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Activity contacts = contacts();
        rows(contacts).get(names(contacts).indexOf("Ezekiel Marsh")).performClick();
        Activity profile = start(shadowOf(contacts).getNextStartedActivity());
        profile.findViewById(R.id.cr).performClick();
        FragmentActivity chat = (FragmentActivity) start(testing.Screens.nextStarted());
        ViewGroup page = (ViewGroup) chat.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().get(0).getView();
        TextView title = page.getChildAt(page.getChildCount() - 1).findViewById(R.id.tv_title);
        assertEquals("Ezekiel Marsh", title.getText().toString());
        testing.Screens.assertNoAlertLeft();

        // he stays a client: his profile, opened again, still offers his client groups' Edit
        contacts = contacts();
        rows(contacts).get(names(contacts).indexOf("Ezekiel Marsh")).performClick();
        View edit = editGroupsButton(start(shadowOf(contacts).getNextStartedActivity()));
        assertTrue(edit.isShown());
        assertTrue(findText(edit.getRootView(), edit.getContext().getString(R.string.profile_teams_title)));
    }

    /**
     * A colleague's profile shows the first five chats shared with them; its show-all opens the
     * list of them all (ContactSearchFragment), whose row opens its chat.
     */
    @Test
    public void allChatsSharedWithAColleagueOpenFromTheirProfile() throws Exception {
        for (int i = 0; i < 6; i++) {
            binderWithBob("Shared " + i);
        }
        Activity contacts = contacts();
        rows(contacts).get(names(contacts).indexOf("Bob Brown")).performClick();
        FragmentActivity profile = (FragmentActivity) start(shadowOf(contacts).getNextStartedActivity());
        View showAll = profile.findViewById(R.id.uI);
        for (int tries = 0; tries < 100 && !showAll.isShown(); tries++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(showAll.isShown());
        showAll.performClick();
        ShadowLooper.idleMainLooper();
        List<androidx.fragment.app.Fragment> pages = profile.getSupportFragmentManager().getFragments();
        assertTrue(pages.get(pages.size() - 1) instanceof app.presence.ContactSearchFragment);
        ViewGroup chats = pages.get(pages.size() - 1).requireView().findViewById(R.id.recycler_view);
        for (int tries = 0; tries < 100 && chats.getChildCount() < 6; tries++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            layOut(chats);
        }
        assertEquals(6, chats.getChildCount());
        chats.getChildAt(0).performClick();
        Intent chat = testing.Screens.nextStarted();
        assertEquals(OpenChat.ChatActivity.class.getName(), chat.getComponent().getClassName());
    }

    // ---- teams ----------------------------------------------------------------------------------

    /** The contacts' filter page, the option picked and applied; its result handed back to the list. */
    private static void filter(Activity contacts, int option) throws Exception {
        filter(contacts, option, -1);
    }

    /** As above; the clients option's dialog confirmed with its row picked (-1: none, all clients). */
    private static void filter(Activity contacts, int option, int clientsRow) throws Exception {
        contacts.findViewById(R.id.FILTER_LAYOUT).performClick();
        Intent sent = shadowOf(contacts).peekNextStartedActivityForResult().intent;
        Activity page = start(sent);
        page.findViewById(option).performClick();
        if (option == R.id.Ri) {
            androidx.appcompat.app.AlertDialog clients = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
            clients.getListView().setItemChecked(clientsRow, clientsRow >= 0);
            clients.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        page.findViewById(R.id.D2).performClick();
        shadowOf(contacts).receiveResult(sent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void teamFilterListsTheTeamAndItsRowOpensItsDetails() throws Exception {
        Activity contacts = contacts();
        assertTrue(names(contacts).contains("Bob Brown"));
        filter(contacts, R.id.Sk);
        assertEquals(List.of("Design Team"), names(contacts));

        rows(contacts).get(0).performClick();
        Intent next = shadowOf(contacts).getNextStartedActivity();
        assertEquals(TeamProfileDetailsActivity.class.getName(), next.getComponent().getClassName());
        Activity team = start(next);
        assertEquals("Design Team", text(team, R.id.team_name));
        assertEquals("Makes the pictures", text(team, R.id.team_description));
        assertTrue(findText(team.findViewById(R.id.members_list), "Bob Brown"));
    }

    /** The team's recent chats: a chat with Bob, then a newer social channel with him, still after the chat. */
    @Test
    public void teamRecentChatsListAChatBeforeANewerSocialChannel() throws Exception {
        app.request.ChatSearchRequest bob = new app.request.ChatSearchRequest();
        bob.setEmails(List.of("bob@example.com"));
        new UserBindersInteractorImpl().startConversation(bob, false, new Captured<UserBinder>());
        app.interactor.UserRelationInteractorImpl relations = new app.interactor.UserRelationInteractorImpl();
        relations.sendRequest(app.workflow.ServiceLocator.getSdkClient(), null);
        Captured<String> channel = new Captured<>();
        relations.createSocialChannel("bob@example.com", "Bob Social", null, null, null, null, 1, channel);
        app.interactor.BinderFeedsInteractor feeds = new app.interactor.BinderFeedsInteractor();
        feeds.attachBoard(new Board(channel.value), null);
        feeds.sendComment("Hello", null, null, null, new Captured<app.model2.Feed>());
        Activity team = teamPage();

        ViewGroup recent = team.findViewById(R.id.recent_list);
        layOut(recent);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < recent.getChildCount(); i++) {
            shown.add(((TextView) recent.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        assertEquals(List.of("Bob Brown", "Bob Social"), shown);
    }

    /** The clients filter lists the org's clients alone; the internal filter its colleagues alone. */
    @Test
    public void clientAndInternalFiltersNarrowTheList() throws Exception {
        Activity contacts = contacts();
        assertTrue(names(contacts).containsAll(List.of("Bob Brown", "Design Team")));
        filter(contacts, R.id.Ri);
        assertTrue(names(contacts).containsAll(List.of("Dana Dale", "Hana Hill")));
        assertFalse(names(contacts).contains("Bob Brown") || names(contacts).contains("Design Team"));
        filter(contacts, R.id.Hj);
        assertTrue(names(contacts).contains("Bob Brown"));
        assertFalse(names(contacts).contains("Dana Dale") || names(contacts).contains("Design Team"));
    }

    /** The clients option's Available clients lists the clients online alone (Dana, who set herself available). */
    @Test
    public void availableClientsFilterListsTheClientsOnlineAlone() throws Exception {
        Session.switchTo("dana@client.example.com", "dana-pass");
        app.binder2.MepCoreManager.getInstance().getPresenceManager().setPresenceStatus(100, "", null, null, null);
        Session.switchTo("alice@example.com", "alice-pass");
        Activity contacts = contacts();
        filter(contacts, R.id.Ri, 1);
        assertEquals(List.of("Dana Dale"), names(contacts));
        assertEquals(contacts.getString(R.string.FILTER_CLIENT_AVAILABLE), text(contacts, R.id.FILTER_LABEL_TEXT));
    }

    /**
     * A binder of the signed-in user's with the team invited, whose new approval's approver is
     * that team, picked in the approver picker: the team's mark on the approver row opens its
     * member list.
     */
    private Activity teamMembersOfApprover(app.model2.Team team) throws Exception {
        app.request.ChatSearchRequest invitee = new app.request.ChatSearchRequest();
        invitee.setTeamIds(java.util.Collections.singletonList(team.getTeamId()));
        FragmentActivity action = newAction(binderInviting("Review", invitee), 10, "Sign off the plan");
        ViewGroup roles = action.findViewById(R.id.M);
        layOut(roles);
        roles.getChildAt(0).findViewById(R.id.Ek).performClick();
        pick(action, picker(action).get(team.getName()));
        layOut(roles);
        roles.getChildAt(0).findViewById(R.id.qx).performClick();
        Intent next = shadowOf(action).getNextStartedActivity();
        assertEquals(TeamMemberListActivity.class.getName(), next.getComponent().getClassName());
        return start(next);
    }

    @Test
    public void teamMemberListShowsTheMembers() throws Exception {
        Captured<java.util.Collection<app.model2.Team>> teams = new Captured<>();
        new app.interactor.UserTeamsInteractor().retrieveTeams(teams);
        Activity list = teamMembersOfApprover(teams.value.iterator().next());
        View content = list.findViewById(R.id.main_container);
        assertTrue(findText(content, "Alice Adams"));
        assertTrue(findText(content, "Bob Brown"));
    }

    // ---- invite limits ------------------------------------------------------------------------

    /** The new-chat screen, from the home screen's new-chat button: its contact search keeps the contacts whose name matches. */
    @Test
    public void newChatsContactSearchKeepsTheMatchingContacts() throws Exception {
        Activity home = testing.Screens.home();
        home.findViewById(R.id.fab).performClick();
        Activity create = start(shadowOf(home).getNextStartedActivity());
        androidx.recyclerview.widget.RecyclerView list = create.findViewById(R.id.create_chat_member_list);
        assertEquals(List.of("Dana Dale"), shownNames(list));
        MenuItem search = ((Toolbar) create.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("bob", false);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(), shownNames(list));
        ((SearchView) search.getActionView()).setQuery("dan", false);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Dana Dale"), shownNames(list));
    }

    /** The names that a list of one-line rows shows, once laid out. */
    private static List<String> shownNames(androidx.recyclerview.widget.RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return names;
    }

    /**
     * Erik's org (Small Org) has a plan whose binders hold at most 2 users: a new chat, started
     * from the home screen's new-chat button, takes Fay but refuses Gus, and the user is told.
     */
    @Test
    public void smallPlanNewChatTakesNoMoreMembersThanThePlanAllows() throws Exception {
        Activity home = testing.Screens.home();
        home.findViewById(R.id.fab).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(CreateChatActivity.class.getName(), next.getComponent().getClassName());
        Activity create = start(next);
        create.findViewById(R.id.create_project_button).performClick();
        ShadowLooper.idleMainLooper();
        create.findViewById(R.id.invite_button).performClick();
        Activity picker = start(shadowOf(create).getNextStartedActivity());
        assertEquals(List.of("Fay Fox", "Gus Gray"), names(picker));

        rows(picker).get(0).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());
        // Erik and Fay fill the chat: Gus is refused, and the user is told
        rows(picker).get(1).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(((CompoundButton) rows(picker).get(1).findViewById(R.id.x5)).isChecked());

        picker.findViewById(R.id.picker_done).performClick();
        assertTrue(picker.isFinishing());
        List<ContactInfo> picked = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("contacts");
        assertEquals(1, picked.size());
    }

    /**
     * A 1:1 chat started from the home screen's new-chat button: once a contact is picked, the
     * screen turned (made again) keeps showing the channel step.
     */
    @Test
    public void aDirectChatsChannelStepStaysWhenTheScreenTurns() throws Exception {
        Activity home = testing.Screens.home();
        home.findViewById(R.id.fab).performClick();
        Activity create = start(shadowOf(home).getNextStartedActivity());
        create.findViewById(R.id.create_social_button).performClick();
        Intent next = shadowOf(create).getNextStartedActivity();
        assertEquals(CreateSocialChannelActivity.class.getName(), next.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<CreateSocialChannelActivity> social =
                Robolectric.buildActivity(CreateSocialChannelActivity.class, next).setup();
        ShadowLooper.idleMainLooper();
        List<View> contacts = rows(social.get());
        assertFalse(names(social.get()).toString(), contacts.isEmpty());
        contacts.get(0).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(social.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof ChannelFragment);

        social.recreate();
        ShadowLooper.idleMainLooper();
        assertTrue(social.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof ChannelFragment);
        assertTrue(social.get().getSupportFragmentManager().findFragmentById(R.id.container).isVisible());
    }

    /**
     * Erik's chat with Fay is as full as the plan allows: Gus, picked in the chat settings' add
     * members page, is refused and the user is told; the chat keeps its two members.
     */
    @Test
    public void smallPlanFullChatTakesNoInvitedMember() throws Exception {
        UserBinder binder = binderWith("Trio", "fay@small.example.com");
        FragmentActivity settings = chatSettings(binder);
        settings.findViewById(R.id.add_member_fab).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Gus Gray"), names(settings));

        rows(settings).get(0).performClick();
        ShadowLooper.idleMainLooper();
        android.app.Dialog refused = ShadowDialog.getLatestDialog();
        assertTrue(refused.isShowing());
        // the chat's two members fill it
        assertTrue(findText(refused.getWindow().getDecorView(), "2/2"));
        assertFalse(((CompoundButton) rows(settings).get(0).findViewById(R.id.x5)).isChecked());
        assertFalse(settings.findViewById(R.id.picker_done).isEnabled());
        assertEquals("2 members", text(chatSettings(binder), R.id.member_count_text));
    }

    /** The chat's settings, as the chat's banner opens them (OpenChatSetting). */
    private static FragmentActivity chatSettings(UserBinder binder) {
        new com.belrazo.mepsdk.domain.OpenChatSetting(RuntimeEnvironment.getApplication(), null, false).execute(binder);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        FragmentActivity settings = Robolectric.buildActivity(
                com.belrazo.mepsdk.domain.OpenChatSetting.ChatSettingActivity.class, opened).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return settings;
    }

    // ---- client groups ------------------------------------------------------------------------

    /**
     * The client group Alice manages, opened from the contacts' client groups filter: its profile,
     * once its counts are shown.
     */
    private static FragmentActivity clientGroupProfile() throws Exception {
        Activity contacts = contacts();
        filter(contacts, R.id.Qi);
        assertEquals(List.of("Key Clients"), names(contacts));
        rows(contacts).get(0).performClick();
        FragmentActivity profile = (FragmentActivity) start(shadowOf(contacts).getNextStartedActivity());
        for (int tries = 0; tries < 100 && text(profile, R.id.client_group_clients).isEmpty(); tries++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return profile;
    }

    @Test
    public void clientGroupMemberListShowsItsClients() throws Exception {
        Captured<java.util.Collection<app.model2.Team>> managed = new Captured<>();
        new app.interactor.UserTeamsInteractor().retrieveManagedTeams(managed);
        Activity list = teamMembersOfApprover(managed.value.iterator().next());
        View content = list.findViewById(R.id.main_container);
        // the rows show first names; the manager (Alice) is not among the clients
        assertTrue(findText(content, "Dana"));
        assertFalse(findText(content, "Alice"));
    }

    @Test
    public void clientGroupProfileCountsItsPeopleAndOpensTheClientList() throws Exception {
        // a client group's page is its profile
        FragmentActivity profile = clientGroupProfile();
        assertEquals(profile.getString(R.string.members_with_count, 1), text(profile, R.id.client_group_clients));
        assertEquals(profile.getString(R.string.managers_with_count, 1), text(profile, R.id.client_group_members));

        profile.findViewById(R.id.client_group_clients).performClick();
        ShadowLooper.idleMainLooper();
        java.util.List<androidx.fragment.app.Fragment> pages = profile.getSupportFragmentManager().getFragments();
        assertTrue(pages.get(pages.size() - 1) instanceof app.home.ClientGroupMemberListFragment);
        assertTrue(findText(pages.get(pages.size() - 1).requireView(), "Dana"));
    }

    @Test
    public void accountSettingsOfAColleagueOpenTheGroupAssignmentPage() throws Exception {
        // what the workspace's account settings button starts
        androidx.fragment.app.FragmentActivity settings = (androidx.fragment.app.FragmentActivity) start(
                ProfileDetailsActivity.newAccountSettingsIntent(RuntimeEnvironment.getApplication(),
                        MyProfileInteractorImpl.getInstance().getCurrentUser()));
        java.util.List<androidx.fragment.app.Fragment> pages = settings.getSupportFragmentManager().getFragments();
        assertTrue(pages.get(pages.size() - 1) instanceof app.home.GroupAssignmentFragment);
        assertTrue(settings.findViewById(R.id.toolbar).isShown());
    }

    /**
     * A client's profile, opened from the contacts, lists the client groups the client is in; the
     * groups' manager (Alice) edits them on the group assignment page that its edit button opens:
     * its groups ticked where the client is in one, Save with nothing changed keeps her there,
     * unticked she leaves the group, ticked again she is back, and the profile names her groups.
     */
    @Test
    public void clientsProfileOpensTheGroupAssignmentPageToItsManager() throws Exception {
        Activity contacts = contacts();
        filter(contacts, R.id.Ri);
        rows(contacts).get(names(contacts).indexOf("Dana Dale")).performClick();
        Activity profile = start(shadowOf(contacts).getNextStartedActivity());
        View edit = editGroupsButton(profile);
        assertTrue(findText(edit.getRootView(), "Key Clients"));
        boolean[] ticks = {true, true, false};
        for (int save = 0; save < ticks.length; save++) {
            editGroupsButton(profile).performClick();
            FragmentActivity page = (FragmentActivity) start(shadowOf(profile).getNextStartedActivity());
            List<androidx.fragment.app.Fragment> pages = page.getSupportFragmentManager().getFragments();
            assertTrue(pages.get(pages.size() - 1) instanceof app.home.GroupAssignmentFragment);
            ViewGroup groups = page.findViewById(R.id.recycler_view);
            for (int tries = 0; tries < 100 && groups.getChildCount() == 0; tries++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
                layOut(page.getWindow().getDecorView());
            }
            layOut(page.getWindow().getDecorView());
            View row = groups.getChildAt(0);
            assertTrue(findText(row, "Key Clients"));
            assertEquals(ticks[save], ((CompoundButton) row.findViewById(R.id.checkbox)).isChecked());
            testing.Screens.assertNoAlertLeft();
            if (save > 0) {
                long now = android.os.SystemClock.uptimeMillis();
                float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
                groups.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
                groups.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 10, android.view.MotionEvent.ACTION_UP, x, y, 0));
                ShadowLooper.idleMainLooper();
                layOut(page.getWindow().getDecorView());
                assertEquals(!ticks[save], ((CompoundButton) groups.getChildAt(0).findViewById(R.id.checkbox)).isChecked());
            }
            menu(page, R.id.menu_save);
            for (int tries = 0; tries < 100 && !page.isFinishing(); tries++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            assertTrue(page.isFinishing());
            boolean inGroup = save != 1;
            layOut(profile.getWindow().getDecorView());
            assertEquals(inGroup, findText(profile.getWindow().getDecorView(), "Key Clients"));
            Captured<java.util.Collection<app.model2.Team>> managed = new Captured<>();
            new app.interactor.UserTeamsInteractor().retrieveManagedTeams(managed);
            Captured<List<app.model2.GroupMember>> members = new Captured<>();
            new app.interactor.UserTeamsInteractor().retrieveClientGroupMembersAndManagers(managed.value.iterator().next(), members, true);
            assertEquals(inGroup, hasName(members.value, "Dana"));
        }
    }

    /** The Edit button of the profile's client groups, once it shows (or after a while). */
    private static View editGroupsButton(Activity profile) throws Exception {
        View edit = profile.findViewById(R.id.button_edit_groups);
        for (int tries = 0; tries < 100 && (edit == null || !edit.isShown()); tries++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            layOut(profile.getWindow().getDecorView());
            edit = profile.findViewById(R.id.button_edit_groups);
        }
        assertTrue("the client groups' Edit shows", edit != null);
        return edit;
    }

    /**
     * A client of the org is added to the client group from the client list's edit menu:
     * the add button's picker, the pick handed back, Save; the stand-in's group then has them.
     */
    @Test
    public void clientPickedFromTheEditMenuJoinsTheClientGroup() throws Exception {
        FragmentActivity profile = clientGroupSavedWith("Hana Hill");
        assertTrue(hasName(clientGroupMembersOnceIn("Hana"), "Hana"));
        // the client list behind the editor shows the saved members at once
        assertTrue(findText(clientListBehindTheEditor(profile), "Hana"));
    }

    /** The client group's client list, under the editor that Save closed, laid out. */
    private static View clientListBehindTheEditor(FragmentActivity profile) {
        View list = null;
        for (androidx.fragment.app.Fragment shown : profile.getSupportFragmentManager().getFragments()) {
            if (shown instanceof app.home.ClientGroupMemberListFragment && !(shown instanceof app.home.AddMembersFragment)) {
                list = shown.requireView();
            }
        }
        layOut(list);
        return list;
    }

    /** A client Alice invited by address, who has no account yet, picked for the client group stays in it on Save, listed as a client. */
    @Test
    public void clientInvitedByAddressJoinsTheClientGroup() throws Exception {
        invite(2, "Otis Ortega", "otis@example.com");
        FragmentActivity profile = clientGroupSavedWith("Otis Ortega");
        assertTrue(hasName(clientGroupMembersOnceIn("Otis"), "Otis"));
        // the group page lists the invited person among its clients
        assertTrue(findText(clientListBehindTheEditor(profile), "Otis"));
    }

    /** The client group's members as the stand-in keeps them, once they hold one of this first name (or after a while). */
    private static List<app.model2.GroupMember> clientGroupMembersOnceIn(String firstName) throws Exception {
        Captured<java.util.Collection<app.model2.Team>> managed = new Captured<>();
        new app.interactor.UserTeamsInteractor().retrieveManagedTeams(managed);
        Captured<List<app.model2.GroupMember>> members = new Captured<>();
        for (int tries = 0; tries < 100 && (members.value == null || !hasName(members.value, firstName)); tries++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            new app.interactor.UserTeamsInteractor().retrieveClientGroupMembersAndManagers(managed.value.iterator().next(), members, true);
        }
        return members.value;
    }

    /** The client group's client list, its edit menu's add button, the client of this name picked, then Save. */
    private FragmentActivity clientGroupSavedWith(String name) throws Exception {
        FragmentActivity profile = clientGroupProfile();
        profile.findViewById(R.id.client_group_clients).performClick();
        ShadowLooper.idleMainLooper();
        menu(profile, R.id.menu_item_edit);
        List<androidx.fragment.app.Fragment> pages = profile.getSupportFragmentManager().getFragments();
        assertTrue(pages.get(pages.size() - 1) instanceof app.home.AddMembersFragment);
        View page = pages.get(pages.size() - 1).requireView();
        layOut(page);
        page.findViewById(R.id.button_add_member).performClick();
        pickerIntent = shadowOf(profile).getNextStartedActivityForResult().intent;
        picker = start(pickerIntent);
        ViewGroup clients = picker.findViewById(R.id.RECYCLER_VIEW);
        layOut(clients);
        for (int i = 0; i < clients.getChildCount(); i++) {
            if (findText(clients.getChildAt(i), name)) {
                clients.getChildAt(i).performClick();
            }
        }
        picker.findViewById(R.id.picker_done).performClick();
        assertTrue(picker.isFinishing());
        shadowOf(profile).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ShadowLooper.idleMainLooper();
        layOut(page);
        assertTrue(findText(page, name.split(" ")[0]));
        View save = withText(profile.getWindow().getDecorView(), profile.getString(R.string.Save));
        save.performClick();
        return profile;
    }

    /** A client's row held down offers Remove; the client then leaves the list and the group. */
    @Test
    public void clientRemovedFromTheClientGroupLeavesIt() throws Exception {
        Captured<java.util.Collection<app.model2.Team>> managed = new Captured<>();
        new app.interactor.UserTeamsInteractor().retrieveManagedTeams(managed);
        app.model2.Team group = managed.value.iterator().next();
        FragmentActivity profile = clientGroupProfile();
        profile.findViewById(R.id.client_group_clients).performClick();
        ShadowLooper.idleMainLooper();
        List<androidx.fragment.app.Fragment> pages = profile.getSupportFragmentManager().getFragments();
        View page = pages.get(pages.size() - 1).requireView();
        layOut(page);
        View row = withText(page, "Dana");
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performLongClick();
        // the menu shows once the peer chat check answers, in a window of its own
        android.widget.ListView menu = null;
        for (int tries = 0; tries < 100 && menu == null; tries++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            menu = testing.Screens.find(latestWindow(), android.widget.ListView.class, null);
        }
        int remove = menu.getCount() - 1;
        assertEquals(profile.getString(R.string.remove), String.valueOf(menu.getAdapter().getItem(remove)));
        menu.performItemClick(menu.getAdapter().getView(remove, null, menu), remove, 0);

        Captured<List<app.model2.GroupMember>> members = new Captured<>();
        for (int tries = 0; tries < 100 && (members.value == null || hasName(members.value, "Dana")); tries++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            new app.interactor.UserTeamsInteractor().retrieveClientGroupMembersAndManagers(group, members, true);
        }
        assertFalse(hasName(members.value, "Dana"));
        layOut(page);
        assertFalse(findText(page, "Dana"));
    }

    /** The root view of the window shown last (a popup's). */
    @SuppressWarnings("unchecked")
    private static View latestWindow() throws Exception {
        Class<?> type = Class.forName("android.view.WindowManagerGlobal");
        java.lang.reflect.Field views = type.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> roots = (List<View>) views.get(type.getMethod("getInstance").invoke(null));
        return roots.get(roots.size() - 1);
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static boolean hasName(List<app.model2.GroupMember> members, String firstName) {
        for (app.model2.GroupMember member : members) {
            if (firstName.equals(member.getFirstName())) {
                return true;
            }
        }
        return false;
    }

    // ---- invitations --------------------------------------------------------------------------

    @Test
    public void invitedColleagueJoinsTheContacts() throws Exception {
        Activity form = invite(1, "Dan Dorn", "dan@example.com");
        assertTrue(form.isFinishing());
        assertTrue(names(contacts()).contains("Dan Dorn"));
    }

    @Test
    public void invitedClientGetsAChat() throws Exception {
        Activity form = invite(2, "Erin Eld", "erin@example.com");
        assertTrue(form.isFinishing());
        Intent chat = shadowOf(form).getNextStartedActivity();
        assertEquals(OpenChat.ChatActivity.class.getName(), chat.getComponent().getClassName());
    }

    @Test
    public void aColleagueCannotBeInvitedTwice() throws Exception {
        Activity form = invite(1, "Bob Again", "bob@example.com");
        assertFalse(form.isFinishing());
        assertFalse(names(contacts()).contains("Bob Again"));
    }

    /** Alice invites Hana, a client, from her contacts: the relation is Hana's too, and her dashboard's team lists Alice. */
    @Test
    public void anInvitedClientsDashboardTeamListsTheInviter() throws Exception {
        invite(2, "Hana Hill", "hana@client.example.com");
        Session.switchTo("hana@client.example.com", "hana-pass");
        View team = testing.Screens.home().findViewById(R.id.rv_dashboard);
        for (int tries = 0; tries < 100 && !findText(team, "Alice Adams"); tries++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            layOut(team);
        }
        assertTrue(findText(team, "Alice Adams"));
    }

    /** Hana, a client, opens the invite link of Alice's My QR code: once she confirms the join, her chat with Alice opens. */
    @Test
    public void aClientOpeningAnotherUsersQrInviteLinkGetsTheirChat() throws Exception {
        Captured<String> token = new Captured<>();
        MyProfileInteractorImpl.getInstance().loadFlowCover(token);
        Captured<Boolean> universal = new Captured<>();
        app.interactor.AppConfigInteractorImpl config = new app.interactor.AppConfigInteractorImpl();
        config.isM0App2(config.getWebAppId(), universal);
        String link = app.util.GroupJoinLinkHandler.buildQrInviteUrl(token.value, universal.value);
        Session.switchTo("hana@client.example.com", "hana-pass");
        // the link from outside, as the manifest hands it on; her home, back in front, opens it
        start(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link))
                .setClass(RuntimeEnvironment.getApplication(), com.belrazo.mepwl.integration.MoxoSchemeActivity.class));
        testing.Screens.home();
        androidx.appcompat.app.AlertDialog join = null;
        for (int tries = 0; join == null && tries < 100; tries++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            if (ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog) {
                join = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
            }
        }
        join.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Intent chat = testing.Screens.nextStarted();
        assertEquals(OpenChat.ChatActivity.class.getName(), chat.getComponent().getClassName());
    }

    // ---- the own profile and presence ---------------------------------------------------------

    /** The details of the user's team, Design Team, opened from the contacts' team filter. */
    private static Activity teamPage() throws Exception {
        Activity contacts = contacts();
        filter(contacts, R.id.Sk);
        rows(contacts).get(0).performClick();
        return start(shadowOf(contacts).getNextStartedActivity());
    }

    /**
     * The own profile, where the app opens it: the user's own row among the members on the
     * details of a team (the contacts' team filter) that the user is in, where it comes first.
     */
    private static Activity ownProfile() throws Exception {
        Activity team = teamPage();
        ViewGroup members = team.findViewById(R.id.members_list);
        layOut(members);
        members.getChildAt(0).findViewById(R.id.item_root).performClick();
        return start(shadowOf(team).getNextStartedActivity());
    }

    /** The own account page, with its account rows and edit buttons, as the home toolbar's account item opens it. */
    private static Activity accountProfile() throws Exception {
        Activity home = testing.Screens.home();
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_account, 0);
        return start(shadowOf(home).getNextStartedActivity());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void ownProfileShowsNameEmailAndPhone() throws Exception {
        Activity profile = ownProfile();
        assertEquals("Alice Adams", text(profile, R.id.tv_name));
        assertTrue(findText(profile.findViewById(R.id.miv_email), "alice@example.com"));
        assertTrue(findText(profile.findViewById(R.id.miv_phone), "+15550100"));
    }

    @Test
    public void editedNameShowsOnTheProfile() throws Exception {
        Activity profile = accountProfile();
        assertTrue(profile.findViewById(R.id.fab_edit).isShown());
        profile.findViewById(R.id.fab_edit).performClick();
        ShadowLooper.idleMainLooper();
        List<androidx.fragment.app.Fragment> shown = ((androidx.fragment.app.FragmentActivity) profile).getSupportFragmentManager().getFragments();
        View edit = shown.get(shown.size() - 1).getView();
        ((TextView) edit.findViewById(R.id.name_input)).setText("Alicia Adams");
        ((Toolbar) edit.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_save).getActionView().findViewById(R.id.btn_menu).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Alicia Adams", text(ownProfile(), R.id.tv_name));
        // a rename gives her no signature
        assertFalse(MyProfileInteractorImpl.getInstance().getCurrentUser().hasSignature());
    }

    /**
     * A picture chosen on the Edit profile page, cropped and saved is her cover on her account page,
     * and, once she has logged out, for Bob on her contacts row and the profile it opens, and hers again
     * when she signs in; one under 400 x 400 is refused, and the picture gives her no signature.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void pictureSavedOnTheEditPageShowsOnHerAccountPageAndToBob() throws Exception {
        FragmentActivity account = (FragmentActivity) accountProfile();
        account.findViewById(R.id.fab_edit).performClick();
        ShadowLooper.idleMainLooper();
        List<androidx.fragment.app.Fragment> shown = account.getSupportFragmentManager().getFragments();
        View edit = shown.get(shown.size() - 1).getView();
        choosePhoto(account, edit, picture("small.png", 300));
        androidx.appcompat.app.AlertDialog refused = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(findText(refused.getWindow().getDecorView(), account.getString(R.string.image_too_small_title)));
        refused.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

        choosePhoto(account, edit, picture("picture.png", 640));
        org.robolectric.shadows.ShadowActivity.IntentForResult sent = shadowOf(account).getNextStartedActivityForResult();
        Activity crop = start(sent.intent);
        // the crop box shows once the page's wait is gone; Done crops and hands the square back
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        crop.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
        waitFor(crop::isFinishing);
        shadowOf(account).receiveResult(sent.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        // the page previews the cropped picture (which the test host reads back as a blank square): the covers draw it
        android.widget.ImageView preview = edit.findViewById(R.id.avatar);
        assertTrue(preview.getDrawable() instanceof androidx.core.graphics.drawable.RoundedBitmapDrawable);
        int picture = middleOf(preview);
        ((Toolbar) edit.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_save).getActionView().findViewById(R.id.btn_menu).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(picture, middleOf(account.findViewById(R.id.iv_cover)));
        assertFalse(MyProfileInteractorImpl.getInstance().getCurrentUser().hasSignature());
        // she logs out on her account page: the launcher that it shows clears the app's cache
        account.findViewById(R.id.log_out).performClick();
        ShadowLooper.idleMainLooper();
        start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        signIn("bob@example.com", "bob-pass");
        Activity contacts = contacts();
        View alice = rows(contacts).get(names(contacts).indexOf("Alice Adams"));
        assertEquals(picture, middleOf(alice.findViewById(R.id.VH)));
        alice.performClick();
        assertEquals(picture, middleOf(start(shadowOf(contacts).getNextStartedActivity()).findViewById(R.id.Uq)));
        signIn("alice@example.com", "alice-pass");
        assertEquals(picture, middleOf(accountProfile().findViewById(R.id.iv_cover)));
        testing.Screens.assertNoAlertLeft();
    }

    /** The avatar of the Edit profile page tapped, Choose from photos picked and the picture handed back by the picker. */
    private static void choosePhoto(FragmentActivity account, View edit, java.io.File picture) {
        edit.findViewById(R.id.avatar).performClick();
        android.widget.ListView menu = (android.widget.ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == R.id.menu_choose_photo) {
                menu.performItemClick(null, i, i);
            }
        }
        Intent picker = shadowOf(account).getNextStartedActivityForResult().intent;
        shadowOf(account).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picture)));
        ShadowLooper.idleMainLooper();
    }

    /** Waits a while for work on a background thread to end, the main thread running meanwhile. */
    private static void waitFor(java.util.function.BooleanSupplier ended) throws InterruptedException {
        for (int tries = 0; tries < 250 && !ended.getAsBoolean(); tries++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(ended.getAsBoolean());
    }

    /** A square picture of the size, as a file of the phone. */
    private static java.io.File picture(String name, int size) throws Exception {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The colour of the middle of what the view draws. */
    private static int middleOf(android.widget.ImageView cover) {
        android.graphics.Bitmap drawn = android.graphics.Bitmap.createBitmap(48, 48, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.drawable.Drawable shown = cover.getDrawable();
        android.graphics.Rect bounds = shown.copyBounds();
        shown.setBounds(0, 0, 48, 48);
        shown.draw(new android.graphics.Canvas(drawn));
        shown.setBounds(bounds);
        return drawn.getPixel(24, 24);
    }

    /**
     * The account page opened from the home screen, its edit button (email or phone) tapped, the
     * value shown on the edit page replaced by the one typed and saved, and the edit page's result
     * handed back to the account page.
     */
    private static Activity editOnAccountPage(int button, String shown, String typed) throws Exception {
        Activity profile = accountProfile();
        assertTrue(profile.findViewById(button).isShown());
        profile.findViewById(button).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult sent = shadowOf(profile).getNextStartedActivityForResult();
        Activity edit = start(sent.intent);
        assertEquals(shown, text(edit, R.id.input_value));
        ((TextView) edit.findViewById(R.id.input_value)).setText(typed);
        edit.findViewById(R.id.button_save).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(edit.isFinishing());
        shadowOf(profile).receiveResult(sent.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        return profile;
    }

    @Test
    public void editedPhoneNumberShowsOnTheProfile() throws Exception {
        editOnAccountPage(R.id.iv_phone_edit, "+15550100", "+15550199");
        assertTrue(findText(ownProfile().findViewById(R.id.miv_phone), "+15550199"));
    }

    /** A new email is sent for verification (the profile says so) and shows on the profile. */
    @Test
    public void editedEmailIsSentForVerificationAndShowsOnTheProfile() throws Exception {
        Activity profile = editOnAccountPage(R.id.iv_email_edit, "alice@example.com", "alice.adams@example.com");
        String told = profile.getString(R.string.SendVerificationSuccess);
        for (int tries = 0; tries < 100 && !findText(profile.getWindow().getDecorView(), told); tries++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(findText(profile.getWindow().getDecorView(), told));
        assertTrue(findText(ownProfile().findViewById(R.id.miv_email), "alice.adams@example.com"));
    }

    @Test
    public void outOfOfficeShowsOnTheProfile() throws Exception {
        Activity profile = ownProfile();
        assertEquals("Unavailable", text(profile, R.id.tv_presence));
        assertTrue(profile.findViewById(R.id.layout_presence).isShown());
        profile.findViewById(R.id.layout_presence).performClick();
        Activity presence = start(shadowOf(profile).getNextStartedActivity());
        presence.findViewById(R.id.ooo_add).performClick();
        ShadowLooper.idleMainLooper();
        ((TextView) presence.findViewById(R.id.ooo_message_input)).setText("On leave");
        presence.findViewById(R.id.ooo_save).performClick();
        ShadowLooper.idleMainLooper();
        // while out of office the user shows as busy (status 400), with the message written
        Activity after = ownProfile();
        assertEquals("Busy", text(after, R.id.tv_presence));
        assertEquals("On leave", text(after, R.id.tv_note));
    }

    /** The out-of-office page's backup user is picked in the member picker and kept with the status. */
    @Test
    public void backupUserPickedForOutOfOfficeIsKept() throws Exception {
        Activity profile = ownProfile();
        profile.findViewById(R.id.layout_presence).performClick();
        Activity presence = start(shadowOf(profile).getNextStartedActivity());
        presence.findViewById(R.id.ooo_add).performClick();
        ShadowLooper.idleMainLooper();
        presence.findViewById(R.id.ooo_backup_user).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult sent = shadowOf(presence).getNextStartedActivityForResult();
        Activity picker = start(sent.intent);
        rows(picker).get(names(picker).indexOf("Bob Brown")).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(picker.isFinishing());
        ContactInfo<?> bob = shadowOf(picker).getResultIntent().getParcelableExtra("arg_contact_info");
        shadowOf(presence).receiveResult(sent.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        for (int tries = 0; tries < 100 && !"Bob Brown".equals(text(presence, R.id.ooo_backup_user)); tries++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals("Bob Brown", text(presence, R.id.ooo_backup_user));
        presence.findViewById(R.id.ooo_save).performClick();

        Captured<List<app.interactor.PresenceInteractor.PresenceData>> kept = new Captured<>();
        for (int tries = 0; tries < 100 && (kept.value == null || kept.value.get(0).user == null); tries++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            new app.interactor.PresenceInteractorImpl(app.workflow.ServiceLocator.getSdkClient()).query(
                    java.util.Collections.singleton(MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId()), kept);
        }
        assertEquals(((User) bob.getItem()).getUserId(), kept.value.get(0).user.getId());
    }

    /** The out-of-office page's member picker: an address typed in its search is invited with '+Invite'. */
    @Test
    public void addressTypedInThePickersSearchIsInvited() throws Exception {
        Activity profile = ownProfile();
        profile.findViewById(R.id.layout_presence).performClick();
        Activity presence = start(shadowOf(profile).getNextStartedActivity());
        presence.findViewById(R.id.ooo_add).performClick();
        ShadowLooper.idleMainLooper();
        presence.findViewById(R.id.ooo_backup_user).performClick();
        FragmentActivity picker = (FragmentActivity) start(shadowOf(presence).getNextStartedActivityForResult().intent);
        MenuItem search = ((Toolbar) picker.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_item_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("zoe@example.com", true);
        ShadowLooper.idleMainLooper();
        View invite = picker.findViewById(R.id.INVITE_SEARCH_BUTTON);
        assertTrue(invite.isEnabled());
        invite.performClick();
        ShadowLooper.idleMainLooper();
        ui.invite.SelectionCallback list = (ui.invite.SelectionCallback) picker.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
        assertEquals(1, list.getSelectedItems().size());
        assertEquals("zoe@example.com", list.getSelectedItems().get(0).getEmail2());
    }

    /**
     * A client's own row in a chat's settings opens her own profile, which for a client is her
     * account page (ProfileSettingsFragment) with her email address.
     */
    @Test
    public void clientsOwnRowInAChatsSettingsOpensHerAccountPage() throws Exception {
        String boardId = binderWith("Visit", "dana@client.example.com").getBoardId();
        Session.switchTo("dana@client.example.com", "dana-pass");
        Captured<UserBinder> hers = new Captured<>();
        new UserBindersInteractorImpl().queryUserBinders(boardId, hers);
        FragmentActivity settings = chatSettings(hers.value);
        ViewGroup members = settings.findViewById(R.id.members_list);
        layOut(members);
        View row = withText(members, "Dana Dale");
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        FragmentActivity profile = (FragmentActivity) start(shadowOf(settings).getNextStartedActivity());
        List<androidx.fragment.app.Fragment> pages = profile.getSupportFragmentManager().getFragments();
        assertTrue(pages.get(pages.size() - 1) instanceof ProfileSettingsFragment);
        assertTrue(findText(profile.findViewById(R.id.email), "dana@client.example.com"));
    }

    // ---- settings ---------------------------------------------------------------------------

    /** The profile's integration row opens its switch page. */
    private static CompoundButton welcomePageSwitch() throws Exception {
        Activity profile = accountProfile();
        assertTrue(profile.findViewById(R.id.layout_integration).isShown());
        profile.findViewById(R.id.layout_integration).performClick();
        Activity page = start(shadowOf(profile).getNextStartedActivity());
        return page.findViewById(R.id.toggle_switch);
    }

    @Test
    public void settingsSwitchIsKeptOnTheAccount() throws Exception {
        CompoundButton toggle = welcomePageSwitch();
        assertTrue(toggle.isChecked());
        toggle.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(welcomePageSwitch().isChecked());
    }

    /** A binder's chat with a web note written on its files tab, as the files tab writes one. */
    private static androidx.fragment.app.Fragment chatWithWebNote() throws Exception {
        Captured<UserBinder> binder = new Captured<>();
        new UserBindersInteractorImpl().createBinder2("Notes", false, false, binder);
        FragmentActivity activity = Robolectric.buildActivity(OpenChat.ChatActivity.class,
                OpenChat.ChatActivity.newIntent(RuntimeEnvironment.getApplication(), binder.value)).setup().get();
        androidx.fragment.app.Fragment binderPage = activity.getSupportFragmentManager().getFragments().get(0);
        com.google.android.material.tabs.TabLayout tabs = binderPage.getView().findViewById(R.id.tab_layout);
        tabs.getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        find(activity.findViewById(R.id.fragment_container), android.widget.Button.class, activity.getString(R.string.Add)).performClick();
        ShadowLooper.idleMainLooper();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, activity.getString(R.string.import_note)).performClick();
        ShadowLooper.idleMainLooper();
        Activity editor = start(shadowOf(activity).getNextStartedActivity());
        android.webkit.WebView page = find(editor.getWindow().getDecorView(), android.webkit.WebView.class, null);
        // what the editor page reports as the user types
        Object bridge = shadowOf(page).getJavascriptInterface("WebNote");
        java.lang.reflect.Method onInput = bridge.getClass().getDeclaredMethod("onInput", String.class);
        onInput.setAccessible(true);
        onInput.invoke(bridge, "<p>Agenda</p>");
        find(editor.getWindow().getDecorView(), android.widget.Button.class, editor.getString(R.string.save)).performClick();
        ShadowLooper.idleMainLooper();
        tabs.getTabAt(0).select();
        ShadowLooper.idleMainLooper();
        return binderPage.getChildFragmentManager().getFragments().get(0);
    }

    /** The note's row in the chat is long-pressed and its auto-save entry (164) opens the setting. */
    private static Activity noteAutoSave(androidx.fragment.app.Fragment chat) throws Exception {
        android.widget.ListAdapter feeds = ((android.widget.HeaderViewListAdapter) ((android.widget.ListView)
                chat.getView().findViewById(R.id.list_chat)).getAdapter()).getWrappedAdapter();
        assertEquals(1, feeds.getCount());
        feeds.getView(0, null, new android.widget.ListView(chat.getContext())).findViewById(R.id.messageContentLayout).performLongClick();
        ShadowLooper.idleMainLooper();
        android.widget.ListView menu = (android.widget.ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == 164) {
                menu.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return start(shadowOf(chat.requireActivity()).getNextStartedActivity());
            }
        }
        throw new AssertionError("no auto-save entry");
    }

    @Test
    public void noteAutoSaveSwitchIsKeptForTheNote() throws Exception {
        androidx.fragment.app.Fragment chat = chatWithWebNote();
        Activity setting = noteAutoSave(chat);
        assertTrue(((CompoundButton) setting.findViewById(R.id.rb_enable)).isChecked());
        android.widget.Button save = ((Toolbar) setting.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_save).getActionView().findViewById(R.id.btn_menu);
        assertFalse(save.isEnabled());
        setting.findViewById(R.id.rb_disable).performClick();
        assertTrue(save.isEnabled());
        save.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(setting.isFinishing());

        Activity again = noteAutoSave(chat);
        assertTrue(((CompoundButton) again.findViewById(R.id.rb_disable)).isChecked());
        assertFalse(((CompoundButton) again.findViewById(R.id.rb_enable)).isChecked());
    }

    // ---- assignments ------------------------------------------------------------------------

    /** A binder of Alice's with Bob invited, and its new action of the type past its first step. */
    private FragmentActivity newActionWithBob(int type, String title) throws Exception {
        return newAction(binderWithBob("Chores"), type, title);
    }

    /** The binder's new action of the type past its first step. */
    private FragmentActivity newAction(UserBinder binder, int type, String title) throws Exception {
        binderId = binder.getBoardId();
        FragmentActivity action = Robolectric.buildActivity(NewActionActivity.class, NewActionActivity.Companion.createTypedIntent(
                RuntimeEnvironment.getApplication(), binderId, type)).setup().get();
        ((TextView) action.findViewById(R.id.et_action_title)).setText(title);
        menu(action, R.id.menu_next);
        return action;
    }

    /** A new binder of the signed-in user's with Bob invited. */
    private static UserBinder binderWithBob(String name) {
        return binderWith(name, "bob@example.com");
    }

    /** A new binder of the signed-in user's with the user of the email address invited. */
    private static UserBinder binderWith(String name, String email) {
        app.request.ChatSearchRequest invitee = new app.request.ChatSearchRequest();
        invitee.setEmails(java.util.Collections.singletonList(email));
        return binderInviting(name, invitee);
    }

    /** A new binder of the signed-in user's with the invitees invited. */
    private static UserBinder binderInviting(String name, app.request.ChatSearchRequest invitee) {
        Captured<UserBinder> binder = new Captured<>();
        new UserBindersInteractorImpl().createBinder2(name, false, false, binder);
        Captured<Void> invited = new Captured<>();
        new UserBindersInteractorImpl().inviteMembers(binder.value, invitee, 200, null, false, false, invited);
        assertNull(invited.errorCode);
        return binder.value;
    }

    private static void menu(FragmentActivity activity, int itemId) {
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(itemId));
        ShadowLooper.idleMainLooper();
    }

    private Intent pickerIntent;
    private Activity picker;
    private String binderId;

    /** The member picker that the screen started, with its rows by the name each shows. */
    private java.util.Map<String, View> picker(FragmentActivity action) throws Exception {
        pickerIntent = shadowOf(action).getNextStartedActivityForResult().intent;
        picker = start(pickerIntent);
        ViewGroup list = picker.findViewById(R.id.recyclerView);
        layOut(list);
        java.util.Map<String, View> rows = new java.util.LinkedHashMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.put(((TextView) list.getChildAt(i).findViewById(R.id.tv_title)).getText().toString(), list.getChildAt(i));
        }
        return rows;
    }

    /** The picker's row is tapped, and the picker's answer reaches the screen that started it. */
    private void pick(FragmentActivity action, View row) {
        row.performClick();
        assertTrue(picker.isFinishing());
        shadowOf(action).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /**
     * A new to-do's assignee is picked in the member picker that its assignees step opens: the
     * member picked there shows on the step and is the assignee of the to-do kept.
     */
    @Test
    public void memberPickedInTheAssigneePickerIsTheTodosAssignee() throws Exception {
        FragmentActivity action = newActionWithBob(200, "Water the plants");
        action.findViewById(R.id.multiple_assignees_add).performClick();
        java.util.Map<String, View> rows = picker(action);
        assertEquals(rows.keySet().toString(), 2, rows.size());
        View bob = rows.get("Bob Brown");
        String picked = ((User) bob.getTag()).getUserId();
        pick(action, bob);
        assertTrue(findText(action.findViewById(R.id.multiple_assignees_list), "Bob Brown"));

        menu(action, 832);
        menu(action, R.id.item_send);
        BinderTodoListInteractor todos = new BinderTodoListInteractor();
        todos.init(new Board(binderId), null);
        Captured<List<Todo>> listed = new Captured<>();
        todos.retrieveAllTodoList(listed);
        assertEquals(1, listed.value.size());
        assertEquals(picked, listed.value.get(0).getAssignee().getUserId());
    }

    /** An approver slot opens the picker again without its current approver, and takes the new pick. */
    @Test
    public void approverIsReassignedToAnotherMember() throws Exception {
        FragmentActivity action = newActionWithBob(10, "Sign off the budget");
        ViewGroup roles = action.findViewById(R.id.M);
        layOut(roles);
        roles.getChildAt(0).findViewById(R.id.Ek).performClick();
        pick(action, picker(action).get("Bob Brown"));
        layOut(roles);
        assertTrue(findText(roles.getChildAt(0), "Bob Brown"));

        roles.getChildAt(0).findViewById(R.id.Ek).performClick();
        java.util.Map<String, View> rows = picker(action);
        assertEquals(java.util.Collections.singleton("Alice Adams"), rows.keySet());
        pick(action, rows.get("Alice Adams"));
        layOut(roles);
        assertTrue(findText(roles.getChildAt(0), "Alice Adams"));
        assertFalse(findText(roles.getChildAt(0), "Bob Brown"));
    }

    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 4000);
    }

    private static boolean findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (findText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
