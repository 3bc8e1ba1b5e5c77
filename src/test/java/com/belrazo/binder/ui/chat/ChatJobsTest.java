/*
 * Robolectric tests that drive a binder's chat and the screens around it the way a user would:
 * sending, editing, deleting and forwarding messages, recording voice, bookmarking and pinning,
 * member settings, service requests and a leave-a-message form. Each test signs a test account in
 * through Session, creates data through the app's interactors (binders, invites, comments, to-dos,
 * files), then builds the activity under test with Robolectric.buildActivity. Screens that an
 * earlier screen launched are taken from the shadow application's or activity's started-activity
 * queue and built with the same intent, mostly through started. After every click the main looper
 * is idled so posted work and fragment transactions land before the assertions read views or
 * adapters. Signing in switches the account all later helpers act as, so the order of signIn calls
 * decides whose view each step sees.
 */
package com.belrazo.binder.ui.chat;

import testing.Captured;
import testing.Session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import app.interactor.UserBindersInteractorImpl;
import app.model2.UserBinder;
import app.res.R;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.landing.CreateChatActivity;
import com.belrazo.binder.ui.vo.UserBinderVO;
import android.app.Activity;
import android.content.Intent;
import androidx.appcompat.widget.Toolbar;
import java.util.ArrayList;
import app.contact.ContactInfo;
import parcel.ParcelUtils;
import android.widget.AutoCompleteTextView;
import java.util.Collections;
import app.model2.Note;
import app.model2.User;
import app.request.ChatSearchRequest;

/** The chat of a binder, opened as the timeline opens it, through the SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    /**
     * Sends one message through the chat's input bar and checks that the list then holds exactly
     * that one message row with the typed text.
     */
    @Test
    public void sentMessageShowsInTheConversation() {
        // The account is signed in before the binder is made, because newBinder creates the binder
        // as whoever is signed in at that moment.
        Session.signIn("alice@example.com", "alice-pass");
        Fragment chat = openChat(newBinder("Plans"));
        // Checked first so that a different fragment in the nested slot fails here, not later with
        // a confusing null view.
        assertTrue(chat instanceof ChatFragment);

        // the input bar is the last view of the chat page
        ViewGroup page = (ViewGroup) chat.getView();
        View inputBar = page.getChildAt(page.getChildCount() - 1);
        ((TextView) inputBar.findViewById(R.id.et_message)).setText("Hello team");
        // performClick only queues part of the send on the main looper; the idle on the next line
        // runs that work so the list is updated before it is read.
        inputBar.findViewById(R.id.send_btn).performClick();
        ShadowLooper.idleMainLooper();

        // Once a ListView has header or footer views, it wraps its adapter in a
        // HeaderViewListAdapter; unwrapping it makes position 0 the first message rather than a
        // header, so the count of 1 counts only messages.
        ListAdapter feeds = ((HeaderViewListAdapter) ((ListView) page.findViewById(R.id.list_chat)).getAdapter()).getWrappedAdapter();
        assertEquals(1, feeds.getCount());
        // A null convertView makes the adapter inflate a fresh row, and a throwaway ListView
        // serves as its parent so the row can be inflated with list layout params; the row is
        // never attached to the screen.
        View row = feeds.getView(0, null, new ListView(chat.getContext()));
        assertEquals("Hello team", ((TextView) row.findViewById(R.id.message_text)).getText().toString());
    }

    /** Signs Alice in and opens a new binder's chat as the timeline does. */
    private static Fragment newChat() {
        // The sign-in must come first, since both the binder and the opened chat belong to the
        // signed-in account.
        Session.signIn("alice@example.com", "alice-pass");
        return openChat(newBinder("Plans"));
    }

    /** A new binder of the signed-in user. */
    private static UserBinder newBinder(String name) {
        // Captured collects the interactor's callback result; value is read right after
        // createBinder2 returns, so the helper depends on the callback having already run by then.
        Captured<UserBinder> binder = new Captured<>();
        new UserBindersInteractorImpl().createBinder2(name, false, false, binder);
        return binder.value;
    }

    /** Opens the binder's chat as the timeline does. */
    private static Fragment openChat(UserBinder binder) {
        // setup() takes the activity through create, start and resume, so its fragments are added
        // before the looper is idled.
        FragmentActivity activity = Robolectric.buildActivity(OpenChat.ChatActivity.class,
                OpenChat.ChatActivity.newIntent(RuntimeEnvironment.getApplication(), binder)).setup().get();
        // Idling lets any pending fragment transactions commit, so the fragment lists read on the
        // next line are filled in.
        ShadowLooper.idleMainLooper();
        // The chat sits one level down: it is the first child fragment of the activity's first
        // fragment, and get(0) throws if either level is still empty.
        return activity.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().get(0);
    }

    /** The binder whose chat the intent opens. */
    private static UserBinder chatOf(Intent opened) {
        // Asserting the target class first makes a wrong screen fail with a clear message, rather
        // than with a null bundle on the next line.
        assertEquals(OpenChat.ChatActivity.class.getName(), opened.getComponent().getClassName());
        // The binder travels as a parcelable wrapped under the "UserBinderVO" key inside the
        // "primary_fragment_args" bundle; ParcelUtils unwraps it and the value object converts it
        // back to a UserBinder.
        UserBinderVO vo = ParcelUtils.unwrap(opened.getBundleExtra("primary_fragment_args").getParcelable("UserBinderVO"));
        return vo.toUserBinder();
    }

    /**
     * True when any member's email equals the given one; the given email is the receiver of
     * equals, so members without an email don't throw, and an empty member list gives false.
     */
    private static boolean hasMember(UserBinder binder, String email) {
        boolean member = false;
        for (app.model2.BoardCollaborator m : binder.getMembers()) {
            // The loop accumulates with OR instead of returning early, so every member is visited
            // and any single match makes the result true.
            member |= email.equals(m.getEmail());
        }
        return member;
    }

    /** Picks the binder in a list of binders. */
    private static void pickBinder(ListView list, UserBinder binder) {
        // -1 marks "not found"; the loop keeps the last index whose item is a UserBinder with the
        // same board id, skipping items of other types such as section rows, and the assert then
        // fails when no row matched.
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            position = item instanceof UserBinder && binder.getBoardId().equals(((UserBinder) item).getBoardId()) ? i : position;
        }
        assertTrue(position >= 0);
        // performItemClick with a null view and the position as the id goes straight to the list's
        // item-click listener, which is how a tap on that row is simulated without laying the list
        // out.
        list.performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    /** Signs in, opens a new binder's chat as the timeline does, and sends one message. */
    private static Fragment chatWithMessage(String text) {
        // Composes newChat and the send steps of the first test so that each message test starts
        // from a chat whose only row is the sent text.
        Fragment chat = newChat();
        ((TextView) inputBar(chat).findViewById(R.id.et_message)).setText(text);
        inputBar(chat).findViewById(R.id.send_btn).performClick();
        ShadowLooper.idleMainLooper();
        return chat;
    }

    /** The input bar is the last view of the chat page. */
    private static View inputBar(Fragment chat) {
        // For a page with N children this returns child N-1; if the page's layout order changes,
        // every findViewById made on the result comes back null.
        ViewGroup page = (ViewGroup) chat.getView();
        return page.getChildAt(page.getChildCount() - 1);
    }

    private static ListAdapter feeds(Fragment chat) {
        // The same unwrapping as in the first test, so positions passed to feeds(chat) count
        // messages only.
        return ((HeaderViewListAdapter) ((ListView) chat.getView().findViewById(R.id.list_chat)).getAdapter()).getWrappedAdapter();
    }

    private static String messageText(Fragment chat, int position) {
        // Each call inflates a new row for the position, so the text reflects the adapter's data
        // at the moment of the call, not any earlier row.
        View row = feeds(chat).getView(position, null, new ListView(chat.getContext()));
        return ((TextView) row.findViewById(R.id.message_text)).getText().toString();
    }

    /** Long-presses a message and picks the entry of its menu with the given id. */
    private static void pickFromMessageMenu(Fragment chat, int position, int itemId) {
        // Picks by item id, so it keeps working if the entry's title changes; the word-based
        // overload below picks by the shown title instead.
        pickFromRowMenu(chat, position, R.id.message_text, itemId);
    }

    /** Long-presses a message and picks the entry of its menu that reads the word. */
    private static void pickFromMessageMenu(Fragment chat, int position, String word) {
        // Compares the title's string form with a word the test reads from the app's string
        // resources, so the match follows whatever text the app shows.
        pickFromRowMenu(chat, position, R.id.message_text, entry -> word.equals(entry.getTitle().toString()));
    }

    /** Long-presses the view of a row and picks the entry of its menu with the given id. */
    private static void pickFromRowMenu(Fragment chat, int position, int viewId, int itemId) {
        // All row-menu overloads end in the predicate form below; this one turns an id into a
        // predicate over MenuItem ids.
        pickFromRowMenu(chat, position, viewId, entry -> entry.getItemId() == itemId);
    }

    /** Long-presses the view of a row and picks the first entry of its menu that is wanted. */
    private static void pickFromRowMenu(Fragment chat, int position, int viewId, java.util.function.Predicate<MenuItem> wanted) {
        View row = feeds(chat).getView(position, null, new ListView(chat.getContext()));
        // The long press goes to the given view inside a freshly inflated row, so it reaches
        // whatever long-click listener the adapter set on that view while binding.
        row.findViewById(viewId).performLongClick();
        ShadowLooper.idleMainLooper();
        // The popup is opened by the long press above; pickFromOpenMenu then reads it from the
        // shadow application.
        pickFromOpenMenu(wanted);
    }

    /** Holds the chat's row where it shows the text, as a finger does, and picks the entry of the menu it opens with the given id. */
    private static void pickFromRowMenu(Fragment chat, String shown, int itemId) {
        // A touch of 1000 ms lasts past the long-press time, so it counts as a hold and opens the
        // row's menu instead of a tap.
        touch(chat, shown, 1000);
        pickFromOpenMenu(entry -> entry.getItemId() == itemId);
    }

    /** Picks the first entry of the open menu that is wanted. */
    private static void pickFromOpenMenu(java.util.function.Predicate<MenuItem> wanted) {
        // The latest popup window the shadow application recorded is taken to be the menu the long
        // press just opened, and its content view is cast to a ListView; a popup of another kind
        // fails the cast.
        ListView menu = (ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // The first entry the predicate accepts is clicked, and the method returns right after
            // the idle, so later matching entries are never tried.
            if (wanted.test((MenuItem) menu.getAdapter().getItem(i))) {
                menu.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Reached only when no entry matched, which fails the test at the menu step instead of at
        // a later assertion.
        throw new AssertionError("no such menu entry");
    }

    /**
     * Picks Edit by its title, changes the text and taps the edit-done button; the edit must
     * replace the message in place (still one row), add the edited suffix and hide the done button
     * again.
     */
    @Test
    public void editedMessageShowsItsNewTextWithTheEditedMark() {
        Fragment chat = chatWithMessage("Hello team");
        pickFromMessageMenu(chat, 0, chat.getString(R.string.edit));
        TextView input = inputBar(chat).findViewById(R.id.et_message);
        // Choosing Edit loads the message's current text into the input, so the original text is
        // expected there before it is changed.
        assertEquals("Hello team", input.getText().toString());

        input.setText("Hello all");
        inputBar(chat).findViewById(R.id.btn_editMessageDone).performClick();
        ShadowLooper.idleMainLooper();

        // A count of 1 shows the edit replaced the row rather than posting a second message.
        assertEquals(1, feeds(chat).getCount());
        assertEquals("Hello all (edited)", messageText(chat, 0));
        assertEquals(View.GONE, inputBar(chat).findViewById(R.id.btn_editMessageDone).getVisibility());
    }

    @Test
    public void linkPreviewOfOwnMessageIsTakenAwayFromTheMessageMenu() {
        // a loopback address: the preview's page is not read, the message keeps the link's preview
        Fragment chat = chatWithMessage("Plan at http://127.0.0.1:9/plan");
        // The preview is read from the note behind row 0, and before the menu action it must
        // contain the link's host and path.
        assertTrue(sentNote(chat).getUrlPreview().contains("127.0.0.1:9/plan"));
        // The entry is picked by its id, 144, not by its title.
        pickFromMessageMenu(chat, 0, 144);

        // After the menu action the note's preview is the empty string while the shown message
        // text stays unchanged.
        assertEquals("", sentNote(chat).getUrlPreview());
        assertEquals("Plan at http://127.0.0.1:9/plan", messageText(chat, 0));
    }

    private static Note sentNote(Fragment chat) {
        // Valid only when row 0 is a ChatItem; the note is reached through the item's feed, whose
        // board comment is the message's data.
        return ((app.contact.ChatItem) feeds(chat).getItem(0)).getFeed().getBoardComment();
    }

    /**
     * Deletes the only message through its menu and the confirmation dialog, then expects the list
     * to be empty.
     */
    @Test
    public void confirmedDeleteRemovesTheMessage() {
        Fragment chat = chatWithMessage("Hello team");
        pickFromMessageMenu(chat, 0, chat.getString(R.string.delete));
        // The confirmation is a DialogFragment in the chat's parent fragment manager under the tag
        // "delete_chat_message_dlg", so it is looked up there rather than in the chat's child
        // manager.
        DialogFragment confirm = (DialogFragment) chat.getParentFragmentManager().findFragmentByTag("delete_chat_message_dlg");
        // android.R.id.button1 is the positive button of a platform alert dialog layout, so this
        // confirms the delete.
        confirm.getDialog().findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(0, feeds(chat).getCount());
    }

    /**
     * Creates a chat from the create-chat screen with no contacts, under a typed name, and checks
     * that the screen finishes and starts the new chat's screen with that name.
     */
    @Test
    public void newChatIsCreatedUnderTheTypedNameAndOpens() {
        Session.signIn("alice@example.com", "alice-pass");
        Activity create = Robolectric.buildActivity(CreateChatActivity.class,
                CreateChatActivity.createIntent(RuntimeEnvironment.getApplication(), new ArrayList<ContactInfo>())).setup().visible().get();
        ShadowLooper.idleMainLooper();
        ((TextView) create.findViewById(R.id.search_input)).setText("Launch");
        // Invalidating the options menu rebuilds the toolbar menu after the name is typed, so the
        // confirm item reflects the new input before it is clicked.
        create.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        ((Toolbar) create.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_confirm)
                .getActionView().findViewById(R.id.confirm_button).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(create.isFinishing());
        // The next started activity is read from the shadow application, and chatOf checks it is
        // the chat screen before reading its binder name.
        assertEquals("Launch", chatOf(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).getName());
    }

    @Test
    public void mentionPickedFromTheMemberListIsSentWithTheMessage() throws InterruptedException {
        // The binder has two members, so typing "@" followed by a prefix can offer the other
        // member.
        Fragment chat = openChat(binderWithBob());

        AutoCompleteTextView input = inputBar(chat).findViewById(R.id.et_message);
        input.append("Hi @Bo");
        // the member list filters off the main thread
        for (int i = 0; i < 40 && input.getAdapter().getCount() != 1; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, input.getAdapter().getCount());
        // The candidate's user id is kept so the sent note's mention list can be compared with it
        // at the end.
        String bobId = ((User) input.getAdapter().getItem(0)).getUserId();
        input.showDropDown();
        ((ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
        // Picking the candidate replaces the typed prefix with the member's full name and a
        // trailing space.
        assertEquals("Hi @Bob Brown ", input.getText().toString());
        inputBar(chat).findViewById(R.id.send_btn).performClick();
        ShadowLooper.idleMainLooper();

        // The row shows the text without the trailing space that was in the input.
        assertEquals("Hi @Bob Brown", messageText(chat, 0));
        Note sent = feeds(chat).getCount() == 1 ? ((app.contact.ChatItem) feeds(chat).getItem(0)).getFeed().getBoardComment() : null;
        // The mention is also stored on the note as a property list holding only the picked
        // member's id.
        assertEquals(Collections.singletonList(bobId), sent.getStringListProperty("mentioned_user_ids"));
    }

    @Test
    public void settingsOfTheChatListBobAfterHeIsInvited() {
        // The settings are opened the way the timeline opens them, for a binder whose owner
        // invited one more member.
        FragmentActivity settings = openSettings(binderWithBob());

        // Two members are the owner and the one invited member.
        assertEquals("2 members", ((TextView) settings.findViewById(R.id.member_count_text)).getText().toString());
        androidx.recyclerview.widget.RecyclerView list = settings.findViewById(R.id.members_list);
        java.util.List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // The RecyclerView is never laid out here, so each position is bound into a new holder
            // of view type 0 and its name is read from that holder.
            androidx.recyclerview.widget.RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
            ((androidx.recyclerview.widget.RecyclerView.Adapter) list.getAdapter()).bindViewHolder(row, i);
            names.add(((TextView) row.itemView.findViewById(R.id.member_name)).getText().toString());
        }
        // The collected names are passed as the failure message, so a failing run shows every name
        // that was listed.
        assertTrue(names.toString(), names.contains("Bob Brown"));
    }

    /** Signs in as Alice and creates a binder that Bob is invited to. */
    private static UserBinder binderWithBob() {
        // Order matters: the owner signs in, creates the binder, then invites, because invite acts
        // as the signed-in account.
        Session.signIn("alice@example.com", "alice-pass");
        UserBinder binder = newBinder("Plans");
        invite(binder, "bob@example.com");
        return binder;
    }

    /** Opens the chat's settings as the timeline does (OpenChatSetting). */
    private static FragmentActivity openSettings(UserBinder binder) {
        // Executing the command launches the settings screen; its intent is taken from the shadow
        // application's queue and used to build that screen, so it must be the next activity
        // started.
        new com.belrazo.mepsdk.domain.OpenChatSetting(RuntimeEnvironment.getApplication(), null, false).execute(binder);
        Intent opened = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        FragmentActivity settings = (FragmentActivity) Robolectric.buildActivity(
                com.belrazo.mepsdk.domain.OpenChatSetting.ChatSettingActivity.class, opened).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return settings;
    }

    /** Binds each row of a list and answers the one whose member name is the given one. */
    private static View memberRow(androidx.recyclerview.widget.RecyclerView list, String name) {
        // Binds every position into a fresh holder until one shows the name, then returns that
        // holder's item view; the view is not attached to the list, but its click listener set
        // while binding still works.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            androidx.recyclerview.widget.RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
            ((androidx.recyclerview.widget.RecyclerView.Adapter) list.getAdapter()).bindViewHolder(row, i);
            if (name.equals(((TextView) row.itemView.findViewById(R.id.member_name)).getText().toString())) {
                return row.itemView;
            }
        }
        // A missing name fails the test naming the member that was looked for.
        throw new AssertionError("no member " + name);
    }

    /**
     * Depth-first search for a TextView whose whole text equals the given text; a partial match
     * doesn't count.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** From the settings, the full member list (the members row opens it), then Bob's page from it. */
    private static Fragment bobsPage(FragmentActivity settings) {
        // The members row opens the full member list as the "ConversationMembersFragment"; the
        // member page that a row opens is then found under the "MemberInviteFragment" tag.
        settings.findViewById(R.id.members_row).performClick();
        ShadowLooper.idleMainLooper();
        Fragment all = settings.getSupportFragmentManager().findFragmentByTag("ConversationMembersFragment");
        memberRow(all.getView().findViewById(R.id.members_list), "Bob Brown").performClick();
        ShadowLooper.idleMainLooper();
        return settings.getSupportFragmentManager().findFragmentByTag("MemberInviteFragment");
    }

    /**
     * Opens the invited member's page from the full member list and resends the invitation; the
     * confirmation text shows somewhere in the window and the resend button is disabled
     * afterwards.
     */
    @Test
    public void invitationIsResentFromAMemberOfTheFullMemberList() {
        FragmentActivity settings = openSettings(binderWithBob());
        Fragment member = bobsPage(settings);
        assertEquals("Bob Brown", ((TextView) member.getView().findViewById(R.id.conversation_member_name)).getText().toString());
        View resend = member.getView().findViewById(R.id.btn_resend_invitation);
        resend.performClick();
        ShadowLooper.idleMainLooper();

        // The whole decor view is searched, because the confirmation can be drawn outside the
        // member page's own views.
        assertTrue(shows(settings.getWindow().getDecorView(), "Invitation resent"));
        assertTrue(!resend.isEnabled());
    }

    @Test
    public void resendToAMemberWhoHasLeftFailsAndCanBeTriedAgain() {
        UserBinder binder = binderWithBob();
        FragmentActivity settings = openSettings(binder);
        Fragment member = bobsPage(settings);
        // Bob leaves the binder while his page is open
        String bobId = null;
        // The member's user id is read from the full list's MemberListAdapter by display name; it
        // stays null when no member has that name.
        for (app.model2.BoardCollaborator m : ((app.conversation.MemberListAdapter) ((androidx.recyclerview.widget.RecyclerView) settings.getSupportFragmentManager()
                .findFragmentByTag("ConversationMembersFragment").getView().findViewById(R.id.members_list)).getAdapter()).getMembers()) {
            bobId = "Bob Brown".equals(m.getDisplayName()) ? m.getUserId() : bobId;
        }
        // A Board carrying only the binder's id is enough to address it for BoardCreator's removal
        // call.
        app.model2.Board board = new app.model2.Board();
        board.setBoardId(binder.getBoardId());
        Captured<Void> removed = new Captured<>();
        new app.interactor.BoardCreator(board).removeMembers(Collections.singletonList(bobId), null, removed);
        // A null error code on the callback means the removal went through before the resend is
        // tried.
        assertNull(removed.errorCode);

        View resend = member.getView().findViewById(R.id.btn_resend_invitation);
        resend.performClick();
        ShadowLooper.idleMainLooper();

        // The resend must show no confirmation and must leave the button enabled, so the user can
        // tap it again.
        assertTrue(!shows(settings.getWindow().getDecorView(), "Invitation resent"));
        assertTrue(resend.isEnabled());
    }

    @Test
    public void textSharedIntoTheAppLandsInTheInputOfThePickedChat() {
        Session.signIn("alice@example.com", "alice-pass");
        UserBinder binder = newBinder("Plans");
        // A plain-text send intent such as another app would deliver, with the text in EXTRA_TEXT.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "See the plan");
        Activity scheme = Robolectric.buildActivity(com.belrazo.mepwl.integration.MoxoSchemeActivity.class, send).setup().get();
        // The looper is run 200 ms ahead, so delayed work the receiving screen posted at startup
        // runs and it launches the chat chooser.
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);

        // The chooser was started for a result, so its intent is read from the receiving
        // activity's shadow rather than from the application.
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = Shadows.shadowOf(scheme).getNextStartedActivityForResult();
        FragmentActivity chooser = (FragmentActivity) Robolectric.buildActivity(
                com.belrazo.mepsdk.share.SelectChatActivity.class, pick.intent).setup().visible().get();
        ShadowLooper.idleMainLooper();
        pickBinder(chooser.findViewById(android.R.id.list), binder);
        Shadows.shadowOf(chooser).clickMenuItem(R.id.done_item);
        // The latest dialog's positive button confirms sending into the picked chat.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(chooser.isFinishing());
        // Robolectric doesn't deliver a result between activities built separately, so the
        // chooser's result code and intent are handed back to the receiving activity by hand.
        Shadows.shadowOf(scheme).receiveResult(pick.intent, Shadows.shadowOf(chooser).getResultCode(), Shadows.shadowOf(chooser).getResultIntent());

        Intent opened = Shadows.shadowOf(scheme).getNextStartedActivity();
        // The receiving screen must then open the chat of the binder that was picked.
        assertEquals(binder.getBoardId(), chatOf(opened).getBoardId());
        FragmentActivity target = Robolectric.buildActivity(OpenChat.ChatActivity.class, opened).setup().visible().get();
        ShadowLooper.idleMainLooper();
        // The chat fragment is found at the same nesting as in openChat.
        Fragment chat = target.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().get(0);
        assertEquals("See the plan", ((TextView) inputBar(chat).findViewById(R.id.et_message)).getText().toString());
    }

    @Test
    public void recordButtonHeldAndReleasedSendsAVoiceMessageOfTheRecordedLength() throws Exception {
        Fragment chat = newChat();
        recordVoiceMessage(chat);

        assertEquals(1, feeds(chat).getCount());
        Note voice = ((app.contact.ChatItem) feeds(chat).getItem(0)).getFeed().getBoardComment();
        assertTrue(voice.hasMedia());
        // sent as 3200 ms, shown in whole seconds
        assertEquals(4000L, voice.getMediaDuration());
    }

    /** Alice's binder with bob, where bob has written "Lunch at noon?"; alice is signed in again. */
    private static UserBinder binderWhereBobAsksAboutLunch() {
        // The sequence switches accounts: the second member posts as himself, then the owner is
        // signed in again, so the chat opened afterwards shows the owner's view of that message.
        UserBinder binder = binderWithBob();
        Session.signIn("bob@example.com", "bob-pass");
        app.interactor.BinderFeedsInteractor bobsFeeds = new app.interactor.BinderFeedsInteractor();
        // The interactor is attached to the board by id before sendComment, which posts into that
        // attached board.
        bobsFeeds.attachBoard(new app.model2.Board(binder.getBoardId()), null);
        Captured<app.model2.Feed> posted = new Captured<>();
        bobsFeeds.sendComment("Lunch at noon?", null, null, null, posted);
        assertNull(posted.errorCode);
        Session.signIn("alice@example.com", "alice-pass");
        return binder;
    }

    @Test
    public void longPressOnTheSendersAvatarStartsAReplyToHim() {
        // Long-pressing the sender's avatar on his message must start a reply that mentions him in
        // the input, with the same trailing space a picked mention gets.
        UserBinder binder = binderWhereBobAsksAboutLunch();
        Fragment chat = openChat(binder);
        assertEquals("Lunch at noon?", messageText(chat, 0));
        View row = feeds(chat).getView(0, null, new ListView(chat.getContext()));
        row.findViewById(R.id.avatarImage).performLongClick();
        ShadowLooper.idleMainLooper();

        assertEquals("@Bob Brown ", ((TextView) inputBar(chat).findViewById(R.id.et_message)).getText().toString());
    }

    @Test
    public void toDoOfTheChatIsForwardedIntoTheChosenChat() throws Exception {
        Session.signIn("alice@example.com", "alice-pass");
        UserBinder binder = newBinder("Plans");
        UserBinder other = newBinder("Other");
        app.interactor.BinderFeedsInteractor feedsOfPlans = new app.interactor.BinderFeedsInteractor();
        feedsOfPlans.attachBoard(new app.model2.Board(binder.getBoardId()), null);
        Captured<app.model2.Todo> todo = new Captured<>();
        // The to-do is created straight through the interactor, so the chat shows it as a row
        // before the chat is opened.
        feedsOfPlans.createTodo("Book the venue", null, null, -1, -1, todo);
        assertNull(todo.errorCode);
        Fragment chat = openChat(binder);
        // The to-do's row is held where it shows the title, and the menu entry with id 107 is
        // picked.
        pickFromRowMenu(chat, "Book the venue", 107);

        FragmentActivity pick = started(testing.Screens.nextStarted());
        app.binder.SelectBinderFragment binders = null;
        for (Fragment f : pick.getSupportFragmentManager().getFragments()) {
            // The loop keeps the last fragment that is a ForwardBinderFragment, cast as a
            // SelectBinderFragment so its listView can be used; it stays null when no such
            // fragment exists.
            binders = f instanceof app.binder.ForwardBinderFragment ? (app.binder.SelectBinderFragment) f : binders;
        }
        pickBinder(binders.listView(), other);
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(pick.isFinishing());
        java.util.List<String> copied = new app.model2.Board(other.getBoardId()).getStringListProperty("todos");
        assertEquals(1, copied.size());
        app.model2.Todo copy = new app.model2.Todo();
        copy.setObjectId(other.getBoardId());
        copy.setId(copied.get(0));
        assertEquals("Book the venue", copy.getTitle());
    }

    @Test
    public void fileOfTheChatIsCopiedIntoTheChosenBinder() throws Exception {
        Session.signIn("alice@example.com", "alice-pass");
        UserBinder binder = newBinder("Plans");
        UserBinder other = newBinder("Other");
        // A 40 by 30 ARGB image is compressed as PNG at quality 100 into a temporary file, giving
        // the import a real image file to read.
        java.io.File png = java.io.File.createTempFile("photo", ".png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        app.interactor.FileImportInteractorImpl files = new app.interactor.FileImportInteractorImpl();
        files.setBoard(new app.model2.Board(binder.getBoardId()));
        files.init2(null, null);
        // The image is imported under the name "Floor plan" with its 40 by 30 size; the Captured
        // callback is not checked here, so a failed import only shows up as a missing row later.
        files.createImageFile4(null, null, png.getPath(), "Floor plan", 40, 30, null, null, false, null, new Captured<>());
        Fragment chat = openChat(binder);
        // The long press is on the row's content layout, not on message_text, and the entry with
        // id 117 is picked.
        pickFromRowMenu(chat, 0, R.id.messageContentLayout, 117);

        FragmentActivity pick = started(testing.Screens.nextStarted());
        pickBinder(((app.binder.SelectBinderFragment) pick.getSupportFragmentManager().getFragments().get(0)).listView(), other);
        // The picker confirms through its own select_folder_confirm button, not through a dialog.
        pick.findViewById(R.id.select_folder_confirm).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(pick.isFinishing());
        // As with to-dos, the copy is found through the target board's "files" id list and read
        // back by board id and item id.
        java.util.List<String> copied = new app.model2.Board(other.getBoardId()).getStringListProperty("files");
        assertEquals(1, copied.size());
        app.model2.FileItem copy = new app.model2.FileItem();
        copy.setObjectId(other.getBoardId());
        copy.setId(copied.get(0));
        assertEquals("Floor plan", copy.getName());
    }

    /** Invites the user of the email address to the binder as the signed-in user. */
    private static void invite(UserBinder binder, String email) {
        // The invitee is described only by a one-element email list, and the invite is sent as the
        // signed-in account.
        ChatSearchRequest invitee = new ChatSearchRequest();
        invitee.setEmails(Collections.singletonList(email));
        Captured<Void> invited = new Captured<>();
        new UserBindersInteractorImpl().inviteMembers(binder, invitee, 200, null, false, false, invited);
        // A null error code is required, so a failed invite stops the test at its setup.
        assertNull(invited.errorCode);
    }

    /**
     * A member asks to add someone, and the owner approves it from the chat's banner; the request
     * list then shows the approval and the binder lists the new member.
     */
    @Test
    public void inviteAskedForByAMemberIsApprovedFromTheChatsBanner() throws Exception {
        // Ivy, an admin of Open Org (whose binders' owners decide their members' invites), has Alice in her binder
        Session.signIn("ivy@open.example.com", "ivy-pass");
        UserBinder binder = newBinder("Plans");
        invite(binder, "alice@example.com");
        Session.signIn("alice@example.com", "alice-pass");
        invite(binder, "bob@example.com");

        // The owner signs back in to see the pending request; the requesting member's invite sits
        // in it until it is approved.
        Session.signIn("ivy@open.example.com", "ivy-pass");
        Fragment chat = openChat(binder);
        View banner = chat.getView().findViewById(R.id.common_banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        FragmentActivity requests = started(testing.Screens.nextStarted());
        ListView list = requests.findViewById(android.R.id.list);
        // Exactly one request is expected, the one made by the member.
        assertEquals(1, list.getAdapter().getCount());
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_approve).performClick();
        ShadowLooper.idleMainLooper();

        // The row is inflated again after the approval, so the text is the adapter's updated
        // state, not the view bound before the click.
        TextView decided = list.getAdapter().getView(0, null, list).findViewById(R.id.invite_text);
        assertTrue(decided.getText().toString(), decided.getText().toString().endsWith("Approved by Ivy Irwin"));
        assertTrue(hasMember(binder, "bob@example.com"));
    }

    /** Holds the record button down and lets it go: the take is a file at the recorder's path, 3.2 s long. */
    private static String recordVoiceMessage(Fragment chat) throws Exception {
        // RECORD_AUDIO is granted on the shadow application so the record button's permission
        // check passes without a prompt.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        View record = inputBar(chat).findViewById(R.id.record_btn);
        // A DOWN event at (10,10) with event time 0 starts the hold; the idle then lets recording
        // start, so the recorder's output path exists.
        record.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        ShadowLooper.idleMainLooper();
        // the microphone's take: a file at the recorder's path, 3.2 s long as its metadata tells
        String take = VoiceRecorder.getInstance().getOutputPath();
        // 64 bytes are written at that path so a file exists; its length is not what the duration
        // comes from.
        java.nio.file.Files.write(java.nio.file.Paths.get(take), new byte[64]);
        // Every file descriptor is mapped to the data source key "voice-take", so the metadata
        // registered under that key is what the shadow retriever returns for the recorded file.
        org.robolectric.shadows.util.DataSource.setFileDescriptorTransform((fd, offset) -> "voice-take");
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata("voice-take",
                android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "3200");
        // The UP event comes at event time 2000, but the note's duration comes from the 3200 ms
        // metadata, not from the 2 s between the events.
        record.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 2000, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        ShadowLooper.idleMainLooper();
        // The path is returned so a caller can register playback info for the same file.
        return take;
    }

    @Test
    public void wordsSaidToTheToDosSpeechInputFillItsInput() throws Exception {
        Session.signIn("alice@example.com", "alice-pass");
        UserBinder binder = newBinder("Plans");
        app.interactor.BinderFeedsInteractor feedsOfPlans = new app.interactor.BinderFeedsInteractor();
        feedsOfPlans.attachBoard(new app.model2.Board(binder.getBoardId()), null);
        // The to-do is created without checking its callback, then opened from its row.
        feedsOfPlans.createTodo("Book the venue", null, null, -1, -1, new Captured<>());
        Fragment chat = openChat(binder);
        // A 10 ms touch is shorter than the long-press time, so it is a tap and opens the to-do's
        // page.
        touch(chat, "Book the venue", 10);
        FragmentActivity todoPage = started(testing.Screens.nextStarted());
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);

        // The spoken phrase is set before the shortcut button is clicked, so the speech input has
        // words to hear as soon as it starts.
        speech.SpeechService.speak("Ask for the corner table");
        todoPage.findViewById(R.id.button_shortcut).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("Ask for the corner table", ((TextView) todoPage.findViewById(R.id.edit_note_input)).getText().toString());
    }

    /** The screen an intent names, started and shown. */
    private static FragmentActivity started(Intent intent) throws Exception {
        // The class is loaded by the name in the intent's component and checked to be an Activity;
        // the cast to FragmentActivity fails for an activity of any other kind.
        FragmentActivity screen = (FragmentActivity) Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().visible().get();
        // Idling after setup lets the new screen finish its startup work before the caller reads
        // it.
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** The row of the list that shows the text. */
    private static View rowWith(androidx.recyclerview.widget.RecyclerView list, String text) {
        // Measuring with 0 (unspecified) and laying out at 1000 by 2000 px makes the RecyclerView
        // create child views; only rows that fit in those 2000 px exist as children and can be
        // found.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (testing.Screens.find(list.getChildAt(i), TextView.class, text) != null) {
                // The first child containing a TextView with the text is returned, which is the
                // whole row rather than the text view inside it.
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void aServiceRequestMadeFromTheDashboardIsListedOpensAndItsAttachmentsListItsFile() throws Exception {
        Session.signIn("alice@example.com", "alice-pass");
        // The dashboard is built without visible(); only its requests section is used, through
        // requestsWithANewOne.
        FragmentActivity dashboard = Robolectric.buildActivity(com.belrazo.mepsdk.internal.dashboard.DashboardActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        FragmentActivity requests = requestsWithANewOne(dashboard, "Broken printer");

        rowWith(requests.findViewById(R.id.recyclerView), "Broken printer").performClick();
        FragmentActivity page = started(testing.Screens.nextStarted());
        // the page's add button opens the add-content list; its files entry opens the system's document picker
        page.findViewById(R.id.btn_attach).performClick();
        ShadowLooper.idleMainLooper();
        // The add-content list is a fragment nested in the page's first fragment, found by its
        // container id file_selector.
        Fragment addList = page.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().findFragmentById(R.id.file_selector);
        testing.Screens.find(addList.getView(), TextView.class, page.getString(R.string.import_files)).performClick();
        ShadowLooper.idleMainLooper();
        // The document picker the files entry launched is answered with a new file, so the request
        // then has one attachment.
        pickDocument(page, "Receipt.txt");

        // The attachments row's label carries the count, so "Attachments (1)" only matches once
        // the file is attached.
        rowWith(page.findViewById(R.id.recycler_view), "Attachments (1)").performClick();
        FragmentActivity attachments = started(testing.Screens.nextStarted());
        // rowWith throws when the text is missing, so this call alone asserts that the attachments
        // screen lists the file.
        rowWith(attachments.findViewById(R.id.contentView), "Receipt.txt");
    }
    @Test
    public void recalledMessageIsGoneFromTheOtherMembersChat() {
        UserBinder binder = binderWithBob();
        Fragment chat = openChat(binder);
        ((TextView) inputBar(chat).findViewById(R.id.et_message)).setText("Wrong chat, sorry");
        inputBar(chat).findViewById(R.id.send_btn).performClick();
        ShadowLooper.idleMainLooper();
        // The sent message is the last row, since the chat can hold other rows before it.
        int sent = feeds(chat).getCount() - 1;
        assertEquals("Wrong chat, sorry", messageText(chat, sent));
        // with recall on (enable_recall_message), the message's menu recalls it
        pickFromMessageMenu(chat, sent, 101);
        ((DialogFragment) chat.getParentFragmentManager().findFragmentByTag("delete_chat_message_dlg")).getDialog()
                .findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();

        Session.signIn("bob@example.com", "bob-pass");
        Fragment bobsChat = openChat(binder);
        // Every row of the other member's chat is inflated and searched, so the text must be gone
        // from all of them, not only from the last one.
        for (int i = 0; i < feeds(bobsChat).getCount(); i++) {
            View row = feeds(bobsChat).getView(i, null, new ListView(bobsChat.getContext()));
            assertNull(testing.Screens.find(row, TextView.class, "Wrong chat, sorry"));
        }
    }

    @Test
    public void conversationStartedFromTheCardOfAColleagueWithoutAChatOpensTheirNewChat() throws Exception {
        Session.signIn("alice@example.com", "alice-pass");
        app.interactor.UserRelationInteractorImpl relations = new app.interactor.UserRelationInteractorImpl();
        // The relation request is sent through the SDK client from the service locator before the
        // colleague's relation is fetched by email.
        relations.sendRequest(app.workflow.ServiceLocator.getSdkClient(), null);
        relations.fetchByKey("bob@example.com", null, new Captured<app.model2.UserRelation>());
        FragmentActivity dashboard = Robolectric.buildActivity(com.belrazo.mepsdk.internal.dashboard.DashboardActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The colleague's row on the dashboard opens their card as a new screen.
        rowWith(dashboard.findViewById(R.id.rv_dashboard), "Bob Brown").performClick();
        FragmentActivity card = started(testing.Screens.nextStarted());
        assertTrue(card.getSupportFragmentManager().getFragments().get(0) instanceof app.conversation.StartConversationCardFragment);
        assertEquals("Bob Brown", ((TextView) card.findViewById(R.id.name_text)).getText().toString());

        // the card takes no tap within a second of the device's start (its double-tap guard)
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        card.findViewById(R.id.action_button).performClick();
        ShadowLooper.idleMainLooper();

        // The chat opens inside the card's own screen, nested like the chat screen's fragments.
        Fragment chat = card.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().get(0);
        assertTrue(chat instanceof ChatFragment);
        // The fragment's arguments carry the new binder, which must list the colleague as a
        // member.
        UserBinderVO vo = ParcelUtils.unwrap(chat.getArguments().getParcelable("UserBinderVO"));
        assertTrue(hasMember(vo.toUserBinder(), "bob@example.com"));
    }

    // ---- members, copies, forwarding, voice, speech, live chat and requests, from the home screen ----

    /** The row of a list that shows the text (the list is laid out first). */
    private static View rowIn(View root, String text) {
        // Starts at the first TextView showing the text and climbs until its parent is a
        // RecyclerView, so the result is the row itself; null when no view shows the text.
        View view = testing.Screens.find(root, TextView.class, text);
        while (view != null && !(view.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Whether the list shows the text, once laid out. */
    private static boolean lists(androidx.recyclerview.widget.RecyclerView list, String text) {
        // Lays the list out at 1000 by 2000 px first, as rowWith does, then reports whether any
        // laid-out row shows the text.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return testing.Screens.find(list, TextView.class, text) != null;
    }

    /** The settings of the chat, opened from its row in the home screen's timeline. */
    private static FragmentActivity settingsFromHome(String name) throws Exception {
        // The tap goes to the settings button inside the chat's timeline row, not to the row,
        // which opens the chat instead.
        rowIn(testing.Screens.home().getWindow().getDecorView(), name).findViewById(R.id.timeline_chat_settings).performClick();
        return started(testing.Screens.nextStarted());
    }

    /** The chat, opened from its row in the home screen's timeline. */
    private static Fragment chatFromHome(String name) {
        rowIn(testing.Screens.home().getWindow().getDecorView(), name).performClick();
        // The intent the row's tap started is built into a visible chat screen, and the fragment
        // is found at the usual nesting.
        FragmentActivity activity = Robolectric.buildActivity(OpenChat.ChatActivity.class, testing.Screens.nextStarted()).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().get(0);
    }

    /** Alice signed in, with a new binder Plans: its chat, opened from its row in her home screen's timeline. */
    private static Fragment alicesPlansFromHome() {
        Session.signIn("alice@example.com", "alice-pass");
        // The binder must exist before the home screen is read, so its row is in the timeline.
        newBinder("Plans");
        return chatFromHome("Plans");
    }

    @Test
    public void textTypedInTheFullScreenEditorOfAnEmptyInputIsInTheInputOnceTheEditorIsClosed() {
        Fragment chat = alicesPlansFromHome();
        // The at_btn opens the full-screen editor as the "stt_editing_dialog" DialogFragment in
        // the chat's parent fragment manager.
        inputBar(chat).findViewById(R.id.at_btn).performClick();
        ShadowLooper.idleMainLooper();
        View editor = ((DialogFragment) chat.getParentFragmentManager().findFragmentByTag("stt_editing_dialog")).requireView();
        ((TextView) editor.findViewById(R.id.et_input)).setText("Lunch at noon");
        // The first ImageButton in the editor's top bar is the control that closes it; closing
        // must hand the typed text back to the chat's empty input.
        testing.Screens.find(editor.findViewById(R.id.topAppBar), android.widget.ImageButton.class, null).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Lunch at noon", ((TextView) inputBar(chat).findViewById(R.id.et_message)).getText().toString());
    }

    /** The member's More menu: Remove, and the confirmation. */
    private static void removeMember(androidx.recyclerview.widget.RecyclerView list, String name) {
        // The row's More button opens a popup menu whose third entry, position 2, is clicked, so
        // the removal depends on that entry's order in the menu.
        rowWith(list, name).findViewById(R.id.member_more).performClick();
        ShadowLooper.idleMainLooper();
        ListView menu = (ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(null, 2, 2);
        ShadowLooper.idleMainLooper();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void ownerRemovesAMemberFromTheSettingsAndAnotherFromTheFullMemberList() throws Exception {
        UserBinder binder = binderWithBob();
        invite(binder, "dana@client.example.com");
        FragmentActivity settings = settingsFromHome("Plans");
        androidx.recyclerview.widget.RecyclerView members = settings.findViewById(R.id.members_list);
        removeMember(members, "Bob Brown");
        // lists lays the list out again, so this checks the row is gone after the removal.
        assertTrue(!lists(members, "Bob Brown"));

        settings.findViewById(R.id.members_row).performClick();
        ShadowLooper.idleMainLooper();
        androidx.recyclerview.widget.RecyclerView all = settings.getSupportFragmentManager()
                .findFragmentByTag("ConversationMembersFragment").getView().findViewById(R.id.members_list);
        removeMember(all, "Dana Dale");
        // One member is removed from the settings' list and one from the full list; the owner must
        // still be listed, and both must be gone from the binder too.
        assertTrue(!lists(all, "Dana Dale") && lists(all, "Alice Adams"));
        assertTrue(!hasMember(binder, "bob@example.com") && !hasMember(binder, "dana@client.example.com"));
    }

    @Test
    public void aMemberWhoIsNotTheOwnerSeesTheFullMemberListUnderItsToolbarWithoutMemberMenus() throws Exception {
        // The binder gets a third member so the full list has rows other than the viewer's own.
        invite(binderWithBob(), "dana@client.example.com");
        Session.signIn("bob@example.com", "bob-pass");
        FragmentActivity settings = settingsFromHome("Plans");
        settings.findViewById(R.id.members_row).performClick();
        ShadowLooper.idleMainLooper();
        View page = settings.getSupportFragmentManager().findFragmentByTag("ConversationMembersFragment").getView();
        androidx.recyclerview.widget.RecyclerView all = page.findViewById(R.id.members_list);

        // The More buttons are hidden on both another member's row and the owner's row for a
        // member who is not the owner.
        assertEquals(View.GONE, rowWith(all, "Dana Dale").findViewById(R.id.member_more).getVisibility());
        assertEquals(View.GONE, rowWith(all, "Alice Adams").findViewById(R.id.member_more).getVisibility());
        // The page is measured exactly at 1080 by 1920 and laid out, so the toolbar's bottom and
        // the list's top are real positions that can be compared.
        page.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        page.layout(0, 0, 1080, 1920);
        assertTrue(page.findViewById(R.id.members_toolbar).getBottom() <= all.getTop());
    }

    /** The settings' copy button: the copy named, the members picked in its picker, then its Next. */
    private static FragmentActivity copyFromSettings(FragmentActivity settings, String name, String... members) throws Exception {
        // The settings' copy button opens the copy screen, where the name is typed and the same-id
        // button then opens the member picker for a result.
        settings.findViewById(R.id.invite_button).performClick();
        FragmentActivity copy = started(testing.Screens.nextStarted());
        androidx.recyclerview.widget.RecyclerView names = copy.findViewById(R.id.invite_list);
        // The copy screen's list is laid out before typing, so its rows exist when the screen
        // updates.
        names.measure(0, 0);
        names.layout(0, 0, 1000, 2000);
        ((TextView) copy.findViewById(R.id.search_input)).setText(name);
        copy.findViewById(R.id.invite_button).performClick();
        ShadowLooper.idleMainLooper();

        org.robolectric.shadows.ShadowActivity.IntentForResult pick = Shadows.shadowOf(copy).getNextStartedActivityForResult();
        FragmentActivity picker = started(pick.intent);
        for (String member : members) {
            rowWith(picker.findViewById(R.id.RECYCLER_VIEW), member).performClick();
        }
        picker.findViewById(R.id.picker_done).performClick();
        // Robolectric doesn't route results between separately built activities, so the picker's
        // result is passed back to the copy screen by hand.
        Shadows.shadowOf(copy).receiveResult(pick.intent, Shadows.shadowOf(picker).getResultCode(), Shadows.shadowOf(picker).getResultIntent());
        ShadowLooper.idleMainLooper();
        // Rebuilding the menu after the pick lets the Next item reflect the chosen members before
        // its inner button is tapped.
        copy.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        ((Toolbar) copy.findViewById(R.id.header_layout)).getMenu().findItem(R.id.menu_next).getActionView().findViewById(R.id.btn_menu).performClick();
        ShadowLooper.idleMainLooper();
        return copy;
    }

    @Test
    public void groupChatCopiedFromItsSettingsHoldsTheMemberPicked() throws Exception {
        binderWithBob();
        FragmentActivity settings = settingsFromHome("Plans");
        // The copy button must be shown in this chat's settings, unlike in a client's social
        // channel.
        assertTrue(settings.findViewById(R.id.invite_button).isShown());
        FragmentActivity copy = copyFromSettings(settings, "Plans copy", "Bob Brown");

        assertTrue(copy.isFinishing());
        // The chat screen started by the copy carries the new binder with the typed name and the
        // picked member.
        UserBinder chat = chatOf(testing.Screens.nextStarted());
        assertEquals("Plans copy", chat.getName());
        assertTrue(hasMember(chat, "bob@example.com"));
        // the home's timeline lists the copy under the typed name, not under its member's
        assertTrue(rowIn(testing.Screens.home().getWindow().getDecorView(), "Plans copy") != null);
    }

    /** Alice's social channel with Dana, made from the home's new-chat button; its screen, once done. */
    private static FragmentActivity socialChannelWithDanaFromHome() throws Exception {
        Session.signIn("alice@example.com", "alice-pass");
        // The home screen's floating button opens the create screen, whose social option then
        // opens the contact list.
        testing.Screens.home().findViewById(R.id.fab).performClick();
        FragmentActivity create = started(testing.Screens.nextStarted());
        create.findViewById(R.id.create_social_button).performClick();
        FragmentActivity social = started(testing.Screens.nextStarted());
        rowWith(social.findViewById(R.id.RECYCLER_VIEW), "Dana Dale").performClick();
        ShadowLooper.idleMainLooper();
        ((Toolbar) social.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_done).getActionView().findViewById(R.id.btn_menu).performClick();
        ShadowLooper.idleMainLooper();
        return social;
    }

    @Test
    public void socialChannelWithAClientMadeFromHomeIsNamedAfterHerInTheTimeline() throws Exception {
        FragmentActivity social = socialChannelWithDanaFromHome();

        assertTrue(social.isFinishing());
        // The screen the creation started carries a binder with the client as a member.
        assertTrue(hasMember(chatOf(testing.Screens.nextStarted()), "dana@client.example.com"));
        assertTrue(rowIn(testing.Screens.home().findViewById(R.id.timeline_list), "Dana Dale") != null);
    }

    @Test
    public void socialChannelJustMadeOpensUnderHerName() throws Exception {
        socialChannelWithDanaFromHome();
        // The next started screen is the new channel's chat, built here to read its title from the
        // input bar.
        Fragment chat = started(testing.Screens.nextStarted()).getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().get(0);
        TextView title = inputBar(chat).findViewById(R.id.tv_title);
        assertTrue(title.isShown());
        assertEquals("Dana Dale", title.getText().toString());
    }

    @Test
    public void messageForwardedWhileAnotherChatIsOpenIsPostedOnce() throws Exception {
        Session.signIn("alice@example.com", "alice-pass");
        newBinder("Plans");
        UserBinder other = newBinder("Other");
        // Opening the other chat first leaves its screen alive, so the forward happens while a
        // second chat screen exists.
        chatFromHome("Other");
        Fragment chat = chatFromHome("Plans");
        ((TextView) inputBar(chat).findViewById(R.id.et_message)).setText("Hello team");
        inputBar(chat).findViewById(R.id.send_btn).performClick();
        ShadowLooper.idleMainLooper();
        // The entry with id 103 opens the forward page, where the other chat is picked and
        // confirmed.
        pickFromMessageMenu(chat, 0, 103);

        FragmentActivity pick = started(testing.Screens.nextStarted());
        pickBinder(((app.binder.SelectBinderFragment) pick.getSupportFragmentManager().getFragments().get(0)).listView(), other);
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(pick.isFinishing());
        Fragment target = chatFromHome("Other");
        // Exactly one row in the target chat means the forward posted the message once, not once
        // per open chat screen.
        assertEquals(1, feeds(target).getCount());
        assertEquals("Hello team", messageText(target, 0));
    }

    @Test
    public void voiceMessageShowsItsLengthPlayingAndPausedAndNoQuoteMarker() throws Exception {
        Fragment chat = alicesPlansFromHome();
        String take = recordVoiceMessage(chat);
        // Playback info of 3200 ms with no preparation delay is registered for the recorded file,
        // so the shadow player can play it.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(take),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3200, 0));
        View row = feeds(chat).getView(0, null, new ListView(chat.getContext()));
        // Before playing, the row shows the length in whole seconds, rounded up: 3200 ms shows as
        // 0:04.
        assertEquals("0:04", ((TextView) row.findViewById(R.id.audio_time)).getText().toString());
        String title = ((TextView) row.findViewById(R.id.quote_text)).getText().toString();
        // The title must not be empty and must not contain the literal marker string checked here.
        assertTrue(title, !title.isEmpty() && !title.contains("~!@#"));

        row.findViewById(R.id.audioPlayButton).performClick();
        // One second of looper time passes while the voice message plays, so the row's time counts
        // down.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        row = feeds(chat).getView(0, null, new ListView(chat.getContext()));
        // 2.2 s of the 3.2 s left
        assertEquals("0:02", ((TextView) row.findViewById(R.id.audio_time)).getText().toString());
        row.findViewById(R.id.audioPlayButton).performClick();
        ShadowLooper.idleMainLooper();
        row = feeds(chat).getView(0, null, new ListView(chat.getContext()));
        // Tapping again pauses, and the row shows the full length again.
        assertEquals("0:04", ((TextView) row.findViewById(R.id.audio_time)).getText().toString());
    }

    /** Dana's (a client of Example Org) service requests, from her home screen's requests section. */
    private static FragmentActivity requestsFromHome() throws Exception {
        Session.signIn("dana@client.example.com", "dana-pass");
        ((com.belrazo.mepsdk.sr.SRLayout) testing.Screens.home().findViewById(R.id.sr_layout)).getTitleView().performClick();
        return started(testing.Screens.nextStarted());
    }

    /** The list's add screen, with the Support channel picked and the request named. */
    private static FragmentActivity newRequest(FragmentActivity requests, String name) throws Exception {
        requests.findViewById(R.id.add_btn).performClick();
        FragmentActivity add = started(testing.Screens.nextStarted());
        ((ListView) add.findViewById(R.id.channel_list)).setItemChecked(0, true);
        ((TextView) add.findViewById(R.id.request_name)).setText(name);
        return add;
    }

    /** The system's document picker that the screen opened answers with a new file of that name. */
    private static void pickDocument(FragmentActivity screen, String name) throws Exception {
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = Shadows.shadowOf(screen).getNextStartedActivityForResult();
        // The screen must have asked for ACTION_OPEN_DOCUMENT, otherwise the result below would
        // answer a different request.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // The file is written in the app's cache directory with a few bytes, so the screen reads a
        // real file through its file URI.
        java.nio.file.Files.write(file.toPath(), "paid".getBytes());
        Shadows.shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(file)));
        ShadowLooper.idleMainLooper();
    }

    /** Idles the main looper while another thread works, until the condition holds (2 s at most). */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Checks the condition before each round, so it returns at once when it already holds;
        // after 100 rounds of idle plus 20 ms sleep it returns even if the condition still fails,
        // leaving the caller's assertion to fail.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    @Test
    public void wordsSaidToAServiceRequestsSpeechInputFillItsInputWhenTheSpeechEnds() throws Exception {
        FragmentActivity requests = requestsFromHome();
        newRequest(requests, "Broken printer").findViewById(R.id.submit_button).performClick();
        ShadowLooper.idleMainLooper();
        rowWith(requests.findViewById(R.id.recyclerView), "Broken printer").performClick();
        FragmentActivity page = started(testing.Screens.nextStarted());
        // Both RECORD_AUDIO and CAMERA are granted so the speech button's permission checks pass.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA);

        speech.SpeechService.speak("The printer jams on page two");
        page.findViewById(R.id.btn_stt).performClick();
        // the recorder's thread hears the speech end (the microphone here gives silence)
        TextView input = page.findViewById(R.id.et_input);
        // The input is filled from a background thread's result, so the test waits until it has
        // text before comparing it.
        waitFor(() -> input.length() > 0);
        assertEquals("The printer jams on page two", input.getText().toString());
    }

    /** Lou's (a client of Help Org) leave-a-message form, from the live chat her home reaches while Help Org is closed. */
    private static FragmentActivity leaveMessageFormFromHome() throws Exception {
        Session.signIn("lou@client.example.com", "lou-pass");
        Activity home = testing.Screens.home();
        // The home shows the live-chat entry section only for this client account, which the
        // assertion requires.
        assertEquals(View.VISIBLE, home.findViewById(R.id.acd_layout).getVisibility());
        home.findViewById(R.id.include_entry).performClick();
        FragmentActivity chats = started(testing.Screens.nextStarted());
        rowWith(chats.findViewById(R.id.timeline_list), "Help desk").performClick();
        // The chat screen is built with setup() only; the looper is then run 5 s ahead so the
        // status banner's periodic read happens.
        FragmentActivity chatScreen = Robolectric.buildActivity(OpenChat.ChatActivity.class, testing.Screens.nextStarted()).setup().get();
        Fragment chat = chatScreen.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().get(0);
        // the chat's status banner reads the office hours of the org every 5 s: Help Org's are closed all week
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        // The view is only checked to be visible and tapped; its tap opens the leave-a-message
        // form.
        View leaveMessage = chat.requireView().findViewById(R.id.V4);
        assertEquals(View.VISIBLE, leaveMessage.getVisibility());

        leaveMessage.performClick();
        return started(testing.Screens.nextStarted());
    }

    @Test
    public void liveChatReachedFromAClientsHomeOffersToLeaveAMessageWhichBecomesAServiceRequest() throws Exception {
        FragmentActivity form = leaveMessageFormFromHome();
        ((TextView) form.findViewById(R.id.et_message_topic)).setText("Printer jam");
        ((TextView) form.findViewById(R.id.et_message_desc)).setText("The printer on floor 2 jams");
        // The form's send item is reached through the options menu's action view and its inner
        // button.
        Shadows.shadowOf(form).getOptionsMenu().findItem(R.id.menu_leave_message_send).getActionView()
                .findViewById(R.id.btn_menu).performClick();
        // the form sends the message as a to-do of a new temporary binder, once that binder is loaded
        for (int i = 0; i < 50 && !form.isFinishing(); i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        assertTrue(form.isFinishing());

        // the message is a service request of Lou's, routed to the live chat's channel
        java.util.List<UserBinder> requests = new app.binder2.SrBoardSyncer(app.workflow.ServiceLocator.getSdkClient()).getItems();
        assertEquals(1, requests.size());
        assertEquals("Printer jam", requests.get(0).getName());
        // The request's board reports routing channel 1.
        assertEquals(1, new app.model2.Board(requests.get(0).getBoardId()).getRoutingChannel());
    }

    @Test
    public void serviceRequestMadeWithAFileClosesItsScreenAndIsListedAsUpdatedTodayWithTheFile() throws Exception {
        FragmentActivity requests = requestsFromHome();
        FragmentActivity add = newRequest(requests, "Broken printer");
        add.findViewById(R.id.attach_button).performClick();
        ShadowLooper.idleMainLooper();
        // The document picker opened by the attach button is answered, and the form lists the
        // file's name before submitting.
        pickDocument(add, "Receipt.txt");
        assertEquals("Receipt.txt", ((TextView) add.findViewById(R.id.request_files)).getText().toString());
        add.findViewById(R.id.submit_button).performClick();
        // waitFor returns once the add screen is finishing or about 2 s have passed; the assertion
        // below then catches a screen that never finished.
        waitFor(add::isFinishing);
        // the list hears of the new request in the push that follows the request's answer
        ShadowLooper.idleMainLooper();

        assertTrue(add.isFinishing());
        View row = rowWith(requests.findViewById(R.id.recyclerView), "Broken printer");
        // The expected date text is built with the app's own relative-day formatter for the
        // current time, so the check follows the formatter's wording instead of a fixed string.
        assertEquals(requests.getString(R.string.updatedOnDay, app.media2.RelativeDateFormatter.formatRelativeDay(System.currentTimeMillis(), false, true)),
                ((TextView) row.findViewById(R.id.date)).getText().toString());
        row.performClick();
        FragmentActivity page = started(testing.Screens.nextStarted());
        rowWith(page.findViewById(R.id.recycler_view), "Attachments (1)").performClick();
        // The request's attachments screen must list the picked file.
        rowWith(started(testing.Screens.nextStarted()).findViewById(R.id.contentView), "Receipt.txt");
    }

    @Test
    public void chatOpenedFromTheHomeHasNoSpinnerLeftOverItOnceLoaded() {
        Session.signIn("alice@example.com", "alice-pass");
        newBinder("Plans");
        chatFromHome("Plans");
        // The assertion runs right after the chat opens from home, so a loading dialog left
        // showing fails it.
        testing.Screens.assertNoDialogShowing();
    }

    @Test
    public void textLeftInTheInputOfAChatIsBackInItWhenTheChatIsOpenedAgain() {
        Session.signIn("alice@example.com", "alice-pass");
        newBinder("Plans");
        rowIn(testing.Screens.home().getWindow().getDecorView(), "Plans").performClick();
        Intent opened = testing.Screens.nextStarted();
        // The controller is kept so the first chat screen can be taken through pause, stop and
        // destroy, where the draft in its input is left.
        org.robolectric.android.controller.ActivityController<OpenChat.ChatActivity> first =
                Robolectric.buildActivity(OpenChat.ChatActivity.class, opened).setup().visible();
        ShadowLooper.idleMainLooper();
        Fragment chat = first.get().getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().get(0);
        ((TextView) inputBar(chat).findViewById(R.id.et_message)).setText("Lunch at noon?");
        first.pause().stop().destroy();
        ShadowLooper.idleMainLooper();

        Fragment again = chatFromHome("Plans");
        // The chat opened again must show the same unsent text.
        assertEquals("Lunch at noon?", ((TextView) inputBar(again).findViewById(R.id.et_message)).getText().toString());
    }

    @Test
    public void attachOpensTheAddPanelWhoseToDoEntryOpensTheNewToDoAndAReplyLeavesItClosed() {
        binderWhereBobAsksAboutLunch();
        Fragment chat = chatFromHome("Plans");
        View panel = inputBar(chat).findViewById(R.id.panel_attachment_menu);
        View attach = inputBar(chat).findViewById(R.id.btn_attach);
        // The attach button must be both shown and enabled before it is tapped.
        assertTrue(attach.isShown() && attach.isEnabled());
        attach.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(panel.isShown());
        testing.Screens.find(panel, TextView.class, chat.getString(R.string.To_Do_)).performClick();
        // The To-Do entry starts the new to-do screen, checked by the class name in the started
        // intent.
        assertEquals(com.belrazo.binder.ui.action.NewActionActivity.class.getName(),
                testing.Screens.nextStarted().getComponent().getClassName());
        // A second tap on the attach button closes the panel again.
        attach.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(!panel.isShown());

        // a reply (long-press on Bob's avatar) keeps the list and the input, with the panel closed
        feeds(chat).getView(0, null, new ListView(chat.getContext())).findViewById(R.id.avatarImage).performLongClick();
        ShadowLooper.idleMainLooper();
        assertTrue(inputBar(chat).findViewById(R.id.et_message).isShown());
        assertTrue(!panel.isShown());
    }

    @Test
    public void attachStaysShownWhileTypingAndAfterTheTextIsClearedOrSent() {
        binderWhereBobAsksAboutLunch();
        Fragment chat = chatFromHome("Plans");
        View attach = inputBar(chat).findViewById(R.id.btn_attach);
        TextView input = inputBar(chat).findViewById(R.id.et_message);
        // The attach button must stay shown while there is text, after the text is cleared, and
        // after a send.
        input.setText("Noon is fine");
        ShadowLooper.idleMainLooper();
        assertTrue(attach.isShown());
        input.setText("");
        ShadowLooper.idleMainLooper();
        assertTrue(attach.isShown());
        input.setText("See you there");
        inputBar(chat).findViewById(R.id.send_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(attach.isShown() && attach.isEnabled());
    }

    @Test
    public void membersRowOfTheSettingsShowsTheCountAndOpensTheFullMemberList() throws Exception {
        binderWithBob();
        FragmentActivity settings = settingsFromHome("Plans");
        View row = settings.findViewById(R.id.members_row);
        // Idling before reading the height lets the row be laid out, so a height above 0 proves it
        // has space on screen.
        ShadowLooper.idleMainLooper();
        assertTrue(row.isShown() && row.getHeight() > 0);
        assertEquals("2 members", ((TextView) row.findViewById(R.id.member_count_text)).getText().toString());
        View add = settings.findViewById(R.id.add_member_fab);
        assertTrue(add.isShown());
        // The add button must not be an empty button; the check is left to the screens helper.
        testing.Screens.assertNoEmptyButton(add);

        row.performClick();
        ShadowLooper.idleMainLooper();
        View all = settings.getSupportFragmentManager().findFragmentByTag("ConversationMembersFragment").getView();
        assertTrue(lists(all.findViewById(R.id.members_list), "Bob Brown"));
    }

    @Test
    public void fileAttachedToTheLeaveAMessageFormIsListedUnderItsLabelledFields() throws Exception {
        FragmentActivity form = leaveMessageFormFromHome();
        assertEquals(form.getString(R.string.leave_message_topic),
                ((com.google.android.material.textfield.TextInputLayout) form.findViewById(R.id.ti_message_topic)).getHint().toString());
        testing.Screens.assertNoEmptyButton(form.getWindow().getDecorView());
        form.findViewById(R.id.message_add_attachment_button).performClick();
        ShadowLooper.idleMainLooper();
        testing.Screens.find(form.findViewById(R.id.file_selector), TextView.class, form.getString(R.string.import_files)).performClick();
        ShadowLooper.idleMainLooper();
        pickDocument(form, "Receipt.txt");
        assertTrue(lists(form.findViewById(R.id.message_attachment_recyclerview), "Receipt.txt"));
    }

    @Test
    public void messageFoundByTheHomeSearchOpensItsChatScrolledToIt() throws Exception {
        UserBinder binder = binderWithBob();
        app.interactor.BinderFeedsInteractor feeds = new app.interactor.BinderFeedsInteractor();
        feeds.attachBoard(new app.model2.Board(binder.getBoardId()), null);
        // 90 messages are posted, and the 20th carries the search word, so the hit sits well
        // inside the history.
        for (int i = 1; i <= 90; i++) {
            feeds.sendComment(i == 20 ? "Budget figures for May" : "Note " + i, null, null, null, new Captured<>());
        }
        Session.signIn("bob@example.com", "bob-pass");
        // her finger on the screen puts it in touch mode, where the list keeps no selected row
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        Activity home = testing.Screens.home();
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_global_search, 0);
        FragmentActivity search = started(testing.Screens.nextStarted());
        android.widget.EditText keyword = search.findViewById(R.id.global_search_input);
        keyword.setText("budget");
        // Triggering the search through the editor's IME_ACTION_SEARCH runs the search as the
        // keyboard's search key does.
        keyword.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        ShadowLooper.idleMainLooper();
        rowWith(search.findViewById(R.id.global_search_list), "Budget figures for May").performClick();
        FragmentActivity chatScreen = started(testing.Screens.nextStarted());
        ListView list = chatScreen.findViewById(R.id.list_chat);
        // the chat loads the messages around the hit, then scrolls to it once the list is laid out
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);

        // Fewer than 60 rows and no "Note 1" show the chat loaded only a window around the hit,
        // not the whole history.
        assertTrue(list.getChildCount() < 60 && testing.Screens.find(list, TextView.class, "Note 1") == null);
        assertTrue(testing.Screens.find(list, TextView.class, "Budget figures for May").isShown());

        // the rows loaded end 30 after the hit; at their end the next newer page loads below the row she reads
        dragToTheEnd(list);
        // With the hit at 20 and the loaded rows ending 30 later at 50, the drag reaches the end
        // and loads the next page, up to 80; chatRow is expected to find that row.
        testing.Screens.chatRow(chatScreen, "Note 80");
        // The row at 50 is still shown, so the newer page loaded below without moving what was on
        // screen.
        assertTrue(testing.Screens.find(list, TextView.class, "Note 50").isShown());
        dragToTheEnd(list);
        // A second drag loads the last page, up to 90.
        testing.Screens.chatRow(chatScreen, "Note 90");
        // what she sends there shows, after the newer rows
        View input = inputBar(chatScreen.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().get(0));
        ((TextView) input.findViewById(R.id.et_message)).setText("Figures approved");
        input.findViewById(R.id.send_btn).performClick();
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        // The sent message and the newest older row are both shown, so sending from a window
        // loaded by search lands after the newer rows.
        assertTrue(testing.Screens.find(list, TextView.class, "Figures approved").isShown());
        assertTrue(testing.Screens.find(list, TextView.class, "Note 90").isShown());
        testing.Screens.assertNoAlertLeft();
    }

    /** Her finger drags the chat's list up by half its height until its last row shows, or rows come in below. */
    private static void dragToTheEnd(ListView list) {
        // The count before dragging is kept so the loop can stop as soon as new rows arrive.
        int rows = list.getCount();
        // Stops after 40 drags, when the row count changes, or when the last row is visible.
        for (int drag = 0; drag < 40 && list.getCount() == rows && list.getLastVisiblePosition() < rows - 1; drag++) {
            float x = list.getWidth() / 2f;
            float from = list.getHeight() * 3 / 4f;
            long now = android.os.SystemClock.uptimeMillis();
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, from, 0));
            for (int i = 1; i <= 10; i++) {
                // Ten moves 16 ms apart each raise the finger by a twentieth of the height; for a
                // 1000 px list the finger goes from 750 to 250, half the height.
                list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + i * 16, android.view.MotionEvent.ACTION_MOVE, x, from - i * list.getHeight() / 20f, 0));
            }
            // The UP comes at 176 ms, one frame after the last move, at the same point as the last
            // move.
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 176, android.view.MotionEvent.ACTION_UP, x, from - list.getHeight() / 2f, 0));
            // A second of looper time lets the fling settle and any page load start before the
            // next check.
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        }
    }

    @Test
    public void chatOpensAtItsNewestMessageAgainWhenReopenedAndShowsOneArrivingAtTheBottom() {
        Session.signIn("alice@example.com", "alice-pass");
        // her finger on the screen puts it in touch mode, where the list keeps no selected row
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        app.interactor.BinderFeedsInteractor feeds = new app.interactor.BinderFeedsInteractor();
        feeds.attachBoard(new app.model2.Board(newBinder("Plans").getBoardId()), null);
        // 30 messages are posted before the chat is opened.
        for (int i = 1; i <= 30; i++) {
            feeds.sendComment("Note " + i, null, null, null, new Captured<>());
        }
        ListView list = null;
        // The chat is opened twice from home, and each time it must open at its newest message,
        // not at an earlier scroll position.
        for (int open = 0; open < 2; open++) {
            list = chatFromHome("Plans").getView().findViewById(R.id.list_chat);
            ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
            // The search only covers rows currently laid out, so a missing "Note 1" means it is
            // off screen above.
            assertNull(testing.Screens.find(list, TextView.class, "Note 1"));
            assertTrue(testing.Screens.find(list, TextView.class, "Note 30").isShown());
            // The last visible position equals the last index, so the list sits at its bottom.
            assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
        }
        // a message that arrives while she is at the bottom comes into view
        feeds.sendComment("Note 31", null, null, null, new Captured<>());
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(testing.Screens.find(list, TextView.class, "Note 31").isShown());
        // The arriving message is shown, and the list is still at its last row.
        assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
    }

    @Test
    public void pullAtTheTopOfAChatLoadsItsOlderMessagesAboveTheRowsInViewAndStopsAtTheFirst() throws Exception {
        Session.signIn("alice@example.com", "alice-pass");
        app.interactor.BinderFeedsInteractor feeds = new app.interactor.BinderFeedsInteractor();
        feeds.attachBoard(new app.model2.Board(newBinder("Crates").getBoardId()), null);
        for (int i = 1; i <= 40; i++) {
            // Two-digit names Crate 01 to Crate 40 keep the rows' text distinct.
            feeds.sendComment(String.format("Crate %02d", i), null, null, null, new Captured<>());
        }
        Fragment chat = chatFromHome("Crates");
        ListView list = chat.getView().findViewById(R.id.list_chat);
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout swipe = chat.getView().findViewById(R.id.swipe_feed);
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        // she scrolls to the top of the rows loaded, the newest 30, and pulls
        list.setSelection(0);
        ShadowLooper.idleMainLooper();
        assertTrue(testing.Screens.find(list, TextView.class, "Crate 11").isShown());
        pullDown(swipe);
        // The pull loads the ten older rows, Crate 01 to Crate 10, above the rows in view.
        testing.Screens.chatRow(chat.getActivity(), "Crate 01");
        // Crate 11 still shown means the rows in view stayed put, and the spinner must have
        // stopped.
        assertTrue(testing.Screens.find(list, TextView.class, "Crate 11").isShown() && !swipe.isRefreshing());
        testing.Screens.assertNoAlertLeft();
        // at the chat's first message a pull just stops the spinner
        list.setSelection(0);
        ShadowLooper.idleMainLooper();
        int rows = list.getCount();
        pullDown(swipe);
        // At the chat's first message a pull leaves the count unchanged and Crate 01 in view, and
        // the spinner stops.
        assertTrue(testing.Screens.find(list, TextView.class, "Crate 01").isShown() && !swipe.isRefreshing() && list.getCount() == rows);
        testing.Screens.assertNoAlertLeft();
    }

    /** Her finger drags the list down from its top by half its height and lifts, and the spinner settles. */
    private static void pullDown(ViewGroup swipe) throws ReflectiveOperationException {
        float x = swipe.getWidth() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        // The finger goes down 20 px below the top of the swipe layout.
        swipe.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, 20, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves 16 ms apart each lower the finger by a twentieth of the height, so it ends
            // half the height lower; for a 1000 px layout it goes from 20 to 520.
            swipe.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + i * 16, android.view.MotionEvent.ACTION_MOVE, x, 20 + i * swipe.getHeight() / 20f, 0));
        }
        swipe.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 176, android.view.MotionEvent.ACTION_UP, x, 20 + swipe.getHeight() / 2f, 0));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // Robolectric runs the animation of the spinner (the child beside the list) without drawing
        // it, so the frame that ends it, and starts the refresh, is not drawn: its end is told as
        // that frame tells it
        java.lang.reflect.Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        // The spinner is the child beside the list: index 1 when the list is child 0, else index
        // 0.
        end.invoke(swipe.getChildAt(swipe.getChildAt(0) instanceof ListView ? 1 : 0));
        // Two seconds of looper time let the refresh that the ended animation starts run to its
        // end.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** A tap on the button that the screen's toolbar shows for the menu item. */
    private static void tapToolbarItem(FragmentActivity screen, int itemId) {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(itemId).getActionView().findViewById(R.id.btn_menu).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void toDoMadeFromTheChatsAddPanelIsListedWithItsTitleAndStatus() throws Exception {
        UserBinder binder = binderWithBob();
        Fragment chat = chatFromHome("Plans");
        inputBar(chat).findViewById(R.id.btn_attach).performClick();
        ShadowLooper.idleMainLooper();
        // The To-Do entry of the attach panel opens the new to-do editor.
        testing.Screens.find(inputBar(chat).findViewById(R.id.panel_attachment_menu), TextView.class, chat.getString(R.string.To_Do_)).performClick();
        FragmentActivity editor = started(testing.Screens.nextStarted());
        ((TextView) editor.findViewById(R.id.et_action_title)).setText("Borrow a ladder");
        tapToolbarItem(editor, R.id.menu_next);
        java.util.List<Fragment> pages = editor.getSupportFragmentManager().getFragments();
        // The newest fragment of the editor is the page that Next showed, whose add-assignee
        // button opens the contact picker for a result.
        pages.get(pages.size() - 1).requireView().findViewById(R.id.multiple_assignees_add).performClick();
        Intent picker = Shadows.shadowOf(editor).getNextStartedActivityForResult().intent;
        // The second user in the board's user list is chosen as the assignee.
        app.model2.BoardCollaborator bob = new app.model2.Board(binder.getBoardId()).getUsers(true).get(1);
        // The picker's answer is delivered by hand, with the contact and an is_board_member flag.
        Shadows.shadowOf(editor).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("contact", new ContactInfo<>(bob)).putExtra("is_board_member", true));
        ShadowLooper.idleMainLooper();
        // A menu item with id 832 is delivered straight to onMenuItemSelected for the options
        // panel, without a toolbar click.
        editor.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, new org.robolectric.fakes.RoboMenuItem(832));
        ShadowLooper.idleMainLooper();
        tapToolbarItem(editor, R.id.item_send);
        ShadowLooper.idleMainLooper();

        ListView list = chat.requireView().findViewById(R.id.list_chat);
        // The newest row is inflated into the chat's own list, since the to-do is the last thing
        // posted.
        View row = feeds(chat).getView(feeds(chat).getCount() - 1, null, list);
        assertEquals(View.VISIBLE, testing.Screens.find(row, TextView.class, "Borrow a ladder").getVisibility());
        // Both the title and the in-progress state text must be visible in the to-do's row.
        assertEquals(View.VISIBLE, testing.Screens.find(row, TextView.class, chat.getString(R.string.TODO_INPROGRESS_TIP)).getVisibility());
    }

    @Test
    public void memberRemovedOnTheSettingsAfterTheFullMemberListWasClosedLeavesItsListAndCount() throws Exception {
        binderWithBob();
        FragmentActivity settings = settingsFromHome("Plans");
        settings.findViewById(R.id.members_row).performClick();
        ShadowLooper.idleMainLooper();
        // Back closes the full member list, returning to the settings before a member is removed
        // there.
        settings.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        androidx.recyclerview.widget.RecyclerView members = settings.findViewById(R.id.members_list);
        removeMember(members, "Bob Brown");

        assertTrue(!lists(members, "Bob Brown"));
        // The count drops to one, in the singular form.
        assertEquals("1 member", ((TextView) settings.findViewById(R.id.member_count_text)).getText().toString());
    }

    @Test
    public void messageLeftWithAFileBecomesAServiceRequestHoldingTheFile() throws Exception {
        FragmentActivity form = leaveMessageFormFromHome();
        ((TextView) form.findViewById(R.id.et_message_topic)).setText("Boiler pressure");
        ((TextView) form.findViewById(R.id.et_message_desc)).setText("The gauge reads low");
        form.findViewById(R.id.message_add_attachment_button).performClick();
        ShadowLooper.idleMainLooper();
        testing.Screens.find(form.findViewById(R.id.file_selector), TextView.class, form.getString(R.string.import_files)).performClick();
        ShadowLooper.idleMainLooper();
        pickDocument(form, "boiler-gauge-notes.txt");
        Shadows.shadowOf(form).getOptionsMenu().findItem(R.id.menu_leave_message_send).getActionView()
                .findViewById(R.id.btn_menu).performClick();
        // the file is uploaded to the message's temporary binder and attached to its to-do before it is sent
        for (int i = 0; i < 50 && !form.isFinishing(); i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue(form.isFinishing());

        java.util.List<UserBinder> requests = new app.binder2.SrBoardSyncer(app.workflow.ServiceLocator.getSdkClient()).getItems();
        assertEquals(1, requests.size());
        // The request's board must hold exactly one file, read back by its id and board id under
        // the picked name.
        java.util.List<String> files = new app.model2.Board(requests.get(0).getBoardId()).getStringListProperty("files");
        assertEquals(1, files.size());
        app.model2.FileItem file = new app.model2.FileItem();
        file.setId(files.get(0));
        file.setObjectId(requests.get(0).getBoardId());
        assertEquals("boiler-gauge-notes.txt", file.getName());
    }

    @Test
    public void serviceRequestLeftAsAMessageOpensFromTheChatsListWithItsDescriptionAndName() throws Exception {
        FragmentActivity form = leaveMessageFormFromHome();
        ((TextView) form.findViewById(R.id.et_message_topic)).setText("Printer jam");
        ((TextView) form.findViewById(R.id.et_message_desc)).setText("The printer on floor 2 jams");
        Shadows.shadowOf(form).getOptionsMenu().findItem(R.id.menu_leave_message_send).getActionView()
                .findViewById(R.id.btn_menu).performClick();
        // waitFor gives the form about 2 s to finish after sending.
        waitFor(form::isFinishing);
        // Clearing the started-activity queue makes the next nextStarted call return the screen
        // opened from the home's entry, not an older one.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        testing.Screens.home().findViewById(R.id.include_entry).performClick();
        FragmentActivity chats = started(testing.Screens.nextStarted());
        rowWith(chats.findViewById(R.id.timeline_list), "Printer jam").performClick();
        FragmentActivity chatScreen = started(testing.Screens.nextStarted());
        Fragment chat = chatScreen.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().get(0);

        // The request's description is shown in the chat's list, in a view with the infoText id.
        TextView description = ((View) chatScreen.findViewById(R.id.list_chat)).findViewById(R.id.infoText);
        assertTrue(description.getText().toString().contains("The printer on floor 2 jams"));
        // The chat's title in the input bar must show the request's name.
        TextView title = inputBar(chat).findViewById(R.id.tv_title);
        assertTrue(title.isShown());
        assertEquals("Printer jam", title.getText().toString());
    }

    @Test
    public void teamAddedFromTheSettingsReturnsToThemWithTheNewCount() throws Exception {
        Session.signIn("alice@example.com", "alice-pass");
        newBinder("Allotment committee");
        FragmentActivity settings = settingsFromHome("Allotment committee");
        settings.findViewById(R.id.add_member_fab).performClick();
        ShadowLooper.idleMainLooper();
        // The team is picked in a picker shown inside the settings screen, then confirmed with its
        // done button.
        rowWith(settings.findViewById(R.id.RECYCLER_VIEW), "Design Team").performClick();
        ShadowLooper.idleMainLooper();
        settings.findViewById(R.id.picker_done).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(!settings.isFinishing());
        // The settings stay open, and the count goes from one member to three.
        assertEquals("3 members", ((TextView) settings.findViewById(R.id.member_count_text)).getText().toString());
    }

    @Test
    public void aClientsSocialChannelOffersNoDuplicate() throws Exception {
        socialChannelWithDanaFromHome();
        // The channel's own chat screen, started on creation, is taken off the queue so later
        // screen lookups start from the settings.
        testing.Screens.nextStarted();
        // A client's social channel must not offer the copy button in its settings.
        assertTrue(!settingsFromHome("Dana Dale").findViewById(R.id.invite_button).isShown());
    }

    @Test
    public void directChatStartedAfterTheForwardPageWasOpenedAndClosedOpens() throws Exception {
        Fragment chat = alicesPlansFromHome();
        ((TextView) inputBar(chat).findViewById(R.id.et_message)).setText("Hello team");
        inputBar(chat).findViewById(R.id.send_btn).performClick();
        ShadowLooper.idleMainLooper();
        pickFromMessageMenu(chat, 0, 103);
        // the forward page, left with Back
        Intent page = testing.Screens.nextStarted();
        org.robolectric.android.controller.ActivityController<? extends Activity> forward = Robolectric.buildActivity(
                Class.forName(page.getComponent().getClassName()).asSubclass(Activity.class), page).setup().visible();
        // The forward page is built, left with Back, and destroyed before a new direct chat is
        // started.
        forward.get().onBackPressed();
        forward.pause().stop().destroy();
        ShadowLooper.idleMainLooper();

        testing.Screens.home().findViewById(R.id.fab).performClick();
        FragmentActivity create = started(testing.Screens.nextStarted());
        // A member row of the create screen starts a direct chat with that member.
        rowWith(create.findViewById(R.id.create_chat_member_list), "Dana Dale").performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(hasMember(chatOf(testing.Screens.nextStarted()), "dana@client.example.com"));
    }

    /** The dashboard's service requests, with a new one made from their add button under the name, to the first channel. */
    private static FragmentActivity requestsWithANewOne(FragmentActivity dashboard, String name) throws Exception {
        com.belrazo.mepsdk.sr.SRLayout requestsSection = dashboard.findViewById(R.id.sr_layout);
        // The requests section must be visible on the given screen before its title is tapped.
        assertEquals(View.VISIBLE, requestsSection.getVisibility());
        requestsSection.getTitleView().performClick();
        FragmentActivity requests = started(testing.Screens.nextStarted());
        requests.findViewById(R.id.add_btn).performClick();
        FragmentActivity add = started(testing.Screens.nextStarted());
        ListView channels = add.findViewById(R.id.channel_list);
        // The first channel must be named "Support"; it is checked before the request is named and
        // submitted.
        assertEquals("Support", channels.getAdapter().getItem(0));
        channels.setItemChecked(0, true);
        ((TextView) add.findViewById(R.id.request_name)).setText(name);
        add.findViewById(R.id.submit_button).performClick();
        ShadowLooper.idleMainLooper();
        return requests;
    }

    @Test
    public void aClientsServiceRequestClosedFromItsToolbarShowsClosed() throws Exception {
        Session.signIn("hana@client.example.com", "hana-pass");
        FragmentActivity requests = requestsWithANewOne(testing.Screens.home(), "Broken printer");
        rowWith(requests.findViewById(R.id.recyclerView), "Broken printer").performClick();
        FragmentActivity page = started(testing.Screens.nextStarted());
        MenuItem close = Shadows.shadowOf(page).getOptionsMenu().findItem(R.id.action_status);
        // Before closing, the toolbar's status button reads the close wording.
        assertEquals(page.getString(R.string.close), ((com.belrazo.binder.ui.widget.MenuButton) close.getActionView()).getText().toString());
        // the toolbar's button takes its clicks on its inner button
        close.getActionView().findViewById(R.id.btn_menu).performClick();
        ShadowLooper.idleMainLooper();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // closed (ACD_SR_UPDATE_REQUEST, the binder's routing status pushed): the page says so and offers no Close
        assertEquals(page.getString(R.string.status_closed), ((TextView) page.findViewById(R.id.tv_status)).getText().toString());
        // Once closed, the page hides its input bar and the toolbar no longer shows the status
        // button.
        assertEquals(View.GONE, page.findViewById(R.id.input_bar).getVisibility());
        assertTrue(!Shadows.shadowOf(page).getOptionsMenu().findItem(R.id.action_status).isVisible());
    }

    /** A client's requests page: its Sort opens the Newest / Oldest sheet, whose Oldest, tapped twice, lists the oldest request first. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void sortOfAClientsRequestsPageReordersItsRows() throws Exception {
        Session.signIn("hana@client.example.com", "hana-pass");
        FragmentActivity requests = requestsWithANewOne(testing.Screens.home(), "Broken printer");
        // a later request, made a few milliseconds after
        Thread.sleep(5);
        newRequest(requests, "Leaking tap").findViewById(R.id.submit_button).performClick();
        ShadowLooper.idleMainLooper();
        androidx.recyclerview.widget.RecyclerView list = requests.findViewById(R.id.recyclerView);
        // Before sorting, the later request is listed above the earlier one.
        assertTrue(rowWith(list, "Leaking tap").getTop() < rowWith(list, "Broken printer").getTop());
        // the first-time tip row above them leaves no blank band
        assertEquals(0, list.getChildAt(0).getHeight());

        View sort = requests.findViewById(R.id.sort_btn);
        assertTrue(sort.isShown() && sort.getHeight() > 0);
        // Oldest orders by the requests' activity, newest first on its first tap, oldest first on the next
        for (int tap = 0; tap < 2; tap++) {
            sort.performClick();
            ShadowLooper.idleMainLooper();
            android.app.Dialog sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            sheet.findViewById(R.id.oldest_layout).performClick();
            ShadowLooper.idleMainLooper();
        }

        // After the second tap the earlier request is listed first.
        assertTrue(rowWith(list, "Broken printer").getTop() < rowWith(list, "Leaking tap").getTop());
        testing.Screens.assertNoAlertLeft();
    }

    /**
     * The settings' archive button: its confirmation's Archive archives the chat, and the button then reads Unarchive;
     * the chat opened again asks over it whether to unarchive it: No leaves it archived, Yes unarchives it, and either hides the question.
     */
    @Test
    public void chatArchivedFromItsSettingsReadsUnarchiveAndItsBannerUnarchivesIt() throws Exception {
        Session.signIn("alice@example.com", "alice-pass");
        UserBinder plans = newBinder("Plans");
        FragmentActivity settings = settingsFromHome("Plans");
        TextView archive = settings.findViewById(R.id.notify_button);
        // Before archiving, the settings button reads Archive.
        assertEquals(settings.getString(R.string.archive), archive.getText().toString());
        archive.performClick();
        ShadowLooper.idleMainLooper();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The same UserBinder object made at the start reports the archive state after the
        // settings change it.
        assertTrue(plans.isArchive());
        assertEquals(settings.getString(R.string.unarchive), archive.getText().toString());
        testing.Screens.assertNoDialogShowing();

        com.belrazo.mepsdk.widget.MXBinderArchiveBanner banner = chatFromHome("Plans").getView().findViewById(R.id.binder_archive_banner);
        assertTrue(banner.isShown());
        assertTrue(testing.Screens.find(banner, TextView.class, "Unarchive this conversation for all members?") != null);
        // No hides the banner and leaves the chat archived.
        testing.Screens.find(banner, TextView.class, "No").performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(!banner.isShown() && plans.isArchive());

        banner = chatFromHome("Plans").getView().findViewById(R.id.binder_archive_banner);
        // Yes, in a freshly opened chat, unarchives the chat and hides the banner; the settings
        // then read Archive again.
        testing.Screens.find(banner, TextView.class, "Yes").performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(!banner.isShown() && !plans.isArchive());
        assertEquals(settings.getString(R.string.archive), ((TextView) settingsFromHome("Plans").findViewById(R.id.notify_button)).getText().toString());
        testing.Screens.assertNoAlertLeft();
    }

    /** The settings' Timeline row opens the chat's timeline page, which lists the message pinned by its second Bookmark; a tap on it goes back to the chat. */
    @Test
    public void timelineRowOfTheSettingsOpensThePageListingThePinnedMessage() throws Exception {
        Fragment chat = chatWithMessage("Hello team");
        // Entry 110 is picked, then entry 143.
        pickFromMessageMenu(chat, 0, 110);
        pickFromMessageMenu(chat, 0, 143);
        FragmentActivity settings = settingsFromHome("Plans");
        TextView timeline = settings.findViewById(R.id.timeline_row);
        assertEquals(settings.getString(R.string.timeline_title), timeline.getText().toString());
        timeline.performClick();
        FragmentActivity page = started(testing.Screens.nextStarted());

        // the message's row ends within a line under its text: no spinner and no empty band
        View row = rowWith(page.findViewById(R.id.recycler_view), "Hello team");
        TextView text = testing.Screens.find(row, TextView.class, "Hello team");
        // The rect starts as the text's own bounds, and offsetDescendantRectToMyCoords moves it
        // into the row's coordinates, so textAt.bottom is where the text ends inside the row.
        android.graphics.Rect textAt = new android.graphics.Rect(0, 0, 0, text.getHeight());
        ((ViewGroup) row).offsetDescendantRectToMyCoords(text, textAt);
        // The space under the text must be less than one text height, for example a 40 px line may
        // leave at most 39 px below it.
        assertTrue(textAt.bottom + " of " + row.getHeight(), row.getHeight() - textAt.bottom < text.getHeight());
        assertTrue(!row.findViewById(R.id.progress_bar).isShown());
        testing.Screens.assertNoAlertLeft();

        // a tap on the pinned message goes back to it in the chat
        row.performClick();
        // Tapping the pinned message closes the page to go back to the chat.
        assertTrue(page.isFinishing());
    }

    /** With nothing pinned, the settings' Timeline row opens a page that says it has nothing to show. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void timelineRowOfTheSettingsOpensAWordedEmptyPageWhenNothingIsPinned() throws Exception {
        Session.signIn("alice@example.com", "alice-pass");
        newBinder("Plans");
        settingsFromHome("Plans").findViewById(R.id.timeline_row).performClick();
        FragmentActivity page = started(testing.Screens.nextStarted());

        TextView empty = testing.Screens.find(page.findViewById(R.id.empty_view), TextView.class, page.getString(R.string.page_empty));
        // The empty-state text must be shown and laid out with a height above 0.
        assertTrue(empty.isShown() && empty.getHeight() > 0);
        testing.Screens.assertNoAlertLeft();
    }

    /** The settings' Copy link row copies the chat's join link, its workspace id and invite code made for it. */
    @Test
    public void copyLinkRowOfTheSettingsCopiesTheChatsJoinLink() throws Exception {
        Session.signIn("alice@example.com", "alice-pass");
        newBinder("Plans");
        FragmentActivity settings = settingsFromHome("Plans");
        TextView copy = settings.findViewById(R.id.option_row);
        // The row that copies the link reads the share wording.
        assertEquals(settings.getString(R.string.share_action), copy.getText().toString());
        copy.performClick();
        ShadowLooper.idleMainLooper();

        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) settings.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The regex, with (?s) so dots match line breaks, requires some leading text, the chat's
        // name, an https address whose host has no slash or colon, a ws path, and non-empty id and
        // pwd values.
        assertTrue(copied, copied.matches("(?s).+ invited you to join Plans: https://[^/:]+/ws\\?id=.+&pwd=.+"));
        testing.Screens.assertNoAlertLeft();
    }

    /** The owner's "Notifications unavailable" button of a direct chat's settings sets it active, with no error. */
    @Test
    public void noticeButtonOfADirectChatsSettingsLeavesNoError() throws Exception {
        Session.signIn("alice@example.com", "alice-pass");
        ChatSearchRequest bob = new ChatSearchRequest();
        bob.setEmails(Collections.singletonList("bob@example.com"));
        Captured<UserBinder> chat = new Captured<>();
        // A direct conversation with the other account is started through the interactor, and its
        // timeline row is named after that member.
        new UserBindersInteractorImpl().startConversation(bob, false, chat);
        FragmentActivity settings = settingsFromHome("Bob Brown");
        TextView notice = settings.findViewById(R.id.notice_button);
        assertTrue(notice.isShown());
        notice.performClick();
        ShadowLooper.idleMainLooper();

        // After the tap the chat is no longer inactive, and no dialog is left showing.
        assertTrue(!chat.value.isInactive());
        testing.Screens.assertNoDialogShowing();
    }

    /** A message bookmarked from its menu shows the bookmark mark in its row; the bookmark is its user's alone. */
    @Test
    public void messageBookmarkedFromItsMenuShowsTheBookmarkMarkInItsRow() {
        binderWhereBobAsksAboutLunch();
        Fragment chat = chatFromHome("Plans");
        pickFromMessageMenu(chat, 0, 110);
        View row = feeds(chat).getView(0, null, new ListView(chat.getContext()));
        // Measuring the unattached row with unspecified specs gives the mark a measured width,
        // which must be above 0.
        row.measure(0, 0);

        View mark = row.findViewById(R.id.bookmark_icon);
        assertEquals(View.VISIBLE, mark.getVisibility());
        assertTrue(mark.getMeasuredWidth() > 0);

        // Bob, whose message Alice bookmarked, sees no bookmark of his own on it
        Session.signIn("bob@example.com", "bob-pass");
        Fragment bobsChat = chatFromHome("Plans");
        assertEquals("Lunch at noon?", messageText(bobsChat, 0));
        // The other member's row shows no mark, and his menu still offers Bookmark, so bookmarks
        // are per user.
        assertEquals(View.GONE, feeds(bobsChat).getView(0, null, new ListView(bobsChat.getContext())).findViewById(R.id.bookmark_icon).getVisibility());
        assertEquals(bobsChat.getString(R.string.bookmark), messageMenuEntry(bobsChat, 0, 110).getTitle().toString());
        testing.Screens.assertNoAlertLeft();
    }

    /** The entry of the message's menu with the id (the menu is closed again). */
    private static MenuItem messageMenuEntry(Fragment chat, int position, int itemId) {
        // Uses the same long-press target as pickFromMessageMenu.
        return rowMenuEntry(chat, position, R.id.message_text, itemId);
    }

    /** The entry with the id of the menu that a long press on the view of a row opens (the menu is closed again). */
    private static MenuItem rowMenuEntry(Fragment chat, int position, int viewId, int itemId) {
        // The long press opens the menu; openMenuEntry then reads the entry and closes the menu.
        View row = feeds(chat).getView(position, null, new ListView(chat.getContext()));
        row.findViewById(viewId).performLongClick();
        ShadowLooper.idleMainLooper();
        return openMenuEntry(itemId);
    }

    /** The entry with the id of the menu that holding the chat's row where it shows the text opens (the menu is closed again). */
    private static MenuItem rowMenuEntry(Fragment chat, String shown, int itemId) {
        // A 1000 ms hold opens the same menu as a long press.
        touch(chat, shown, 1000);
        return openMenuEntry(itemId);
    }

    /** The entry with the id of the open menu, which is closed. */
    private static MenuItem openMenuEntry(int itemId) {
        android.widget.PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView menu = (ListView) popup.getContentView();
        // The popup is dismissed before its entries are read; the adapter stays readable after
        // that.
        popup.dismiss();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                return (MenuItem) menu.getAdapter().getItem(i);
            }
        }
        // No entry with the id fails the test at the menu step.
        throw new AssertionError("no such menu entry");
    }

    /** Touches the chat's row where it shows the text, as a finger does, and lifts it after the time: a short touch is a tap, one past the long-press time a hold. */
    private static void touch(Fragment chat, String shown, long millis) {
        // The chat's whole view is passed, so the touch goes to wherever the text shows.
        testing.Screens.touch(chat.getView(), shown, millis);
    }

    /** The message menu's first Bookmark marks the message (the entry then reads Unbookmark); its second pins it in the chat. */
    @Test
    public void messageBookmarkedFromItsMenuReadsUnbookmarkAndItsSecondBookmarkPinsIt() {
        Fragment chat = chatWithMessage("Hello team");
        // Before any action entry 110 reads Bookmark, and after picking it, it reads Unbookmark.
        assertEquals(chat.getString(R.string.bookmark), messageMenuEntry(chat, 0, 110).getTitle().toString());
        pickFromMessageMenu(chat, 0, 110);
        assertEquals(chat.getString(R.string.unbookmark), messageMenuEntry(chat, 0, 110).getTitle().toString());

        pickFromMessageMenu(chat, 0, 143);
        // The board id is taken from the message's feed, so the pins list is read from the chat's
        // own board.
        String boardId = ((app.contact.ChatItem) feeds(chat).getItem(0)).getFeed().getBoardId();
        java.util.List<String> pins = new app.model2.Board(boardId).getStringListProperty("pins");
        assertEquals(1, pins.size());
        // The single pin refers to the message's note id.
        assertEquals(sentNote(chat).getId(), new app.model2.FeedItem(boardId, pins.get(0)).getBaseObject());
    }

    /** A to-do's row in the chat (no description), held on its title, kind or state, offers Report to Alice and Bob, and its Bookmark shows the bookmark mark, which Unbookmark takes off. */
    @Test
    public void toDosRowBookmarkedFromItsMenuShowsTheMarkUntilUnbookmarkedAndOffersReport() {
        UserBinder binder = binderWithBob();
        app.interactor.BinderFeedsInteractor feedsOfPlans = new app.interactor.BinderFeedsInteractor();
        feedsOfPlans.attachBoard(new app.model2.Board(binder.getBoardId()), null);
        Captured<app.model2.Todo> todo = new Captured<>();
        feedsOfPlans.createTodo("Book the venue", null, null, -1, -1, todo);
        assertNull(todo.errorCode);
        Fragment chat = chatFromHome("Plans");
        // Held on its title, the to-do's row offers entry 141, titled Report.
        assertEquals(chat.getString(R.string.report), rowMenuEntry(chat, "Book the venue", 141).getTitle().toString());

        // Holding the row on its kind text opens the same menu, and entry 110 bookmarks the to-do.
        pickFromRowMenu(chat, chat.getString(R.string.SSC_TO_DO_CARD), 110);
        assertEquals(View.VISIBLE, feeds(chat).getView(0, null, new ListView(chat.getContext())).findViewById(R.id.bookmark_icon).getVisibility());
        // Holding the row on its state text now shows Unbookmark, so all three places open the
        // same row's menu.
        assertEquals(chat.getString(R.string.unbookmark), rowMenuEntry(chat, chat.getString(R.string.TODO_INPROGRESS_TIP), 110).getTitle().toString());
        pickFromRowMenu(chat, "Book the venue", 110);
        assertEquals(View.GONE, feeds(chat).getView(0, null, new ListView(chat.getContext())).findViewById(R.id.bookmark_icon).getVisibility());

        Session.signIn("bob@example.com", "bob-pass");
        Fragment bobsChat = chatFromHome("Plans");
        // The other member's chat also offers Report on the to-do's row.
        assertEquals(bobsChat.getString(R.string.report), rowMenuEntry(bobsChat, "Book the venue", 141).getTitle().toString());
        testing.Screens.assertNoAlertLeft();
    }
}
