package com.belrazo.binder.ui.chat;

import testing.Captured;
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

import app.interactor.LoginInteractorImpl;
import app.interactor.UserBindersInteractorImpl;
import app.model2.UserBinder;
import app.res.R;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.landing.CreateChatActivity;
import com.belrazo.binder.ui.vo.UserBinderVO;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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

    @Test
    public void sentMessageShowsInTheConversation() {
        Captured<Void> signedIn = new Captured<>();
        new LoginInteractorImpl().loginWithLocal2("alice@example.com", null, "alice-pass", null, null, false, null, null, signedIn);
        assertNull(signedIn.errorCode);
        Captured<UserBinder> binder = new Captured<>();
        new UserBindersInteractorImpl().createBinder2("Plans", false, false, binder);

        FragmentActivity activity = Robolectric.buildActivity(OpenChat.ChatActivity.class,
                OpenChat.ChatActivity.newIntent(RuntimeEnvironment.getApplication(), binder.value)).setup().get();
        Fragment binderPage = activity.getSupportFragmentManager().getFragments().get(0);
        Fragment chat = binderPage.getChildFragmentManager().getFragments().get(0);
        assertTrue(chat instanceof ChatFragment);

        // the input bar is the last view of the chat page
        ViewGroup page = (ViewGroup) chat.getView();
        View inputBar = page.getChildAt(page.getChildCount() - 1);
        ((TextView) inputBar.findViewById(R.id.et_message)).setText("Hello team");
        inputBar.findViewById(R.id.send_btn).performClick();
        ShadowLooper.idleMainLooper();

        ListAdapter feeds = ((HeaderViewListAdapter) ((ListView) page.findViewById(R.id.list_chat)).getAdapter()).getWrappedAdapter();
        assertEquals(1, feeds.getCount());
        View row = feeds.getView(0, null, new ListView(activity));
        assertEquals("Hello team", ((TextView) row.findViewById(R.id.message_text)).getText().toString());
    }

    /** Signs in, opens a new binder's chat as the timeline does, and sends one message. */
    private static Fragment chatWithMessage(String text) {
        Captured<Void> signedIn = new Captured<>();
        new LoginInteractorImpl().loginWithLocal2("alice@example.com", null, "alice-pass", null, null, false, null, null, signedIn);
        Captured<UserBinder> binder = new Captured<>();
        new UserBindersInteractorImpl().createBinder2("Plans", false, false, binder);
        FragmentActivity activity = Robolectric.buildActivity(OpenChat.ChatActivity.class,
                OpenChat.ChatActivity.newIntent(RuntimeEnvironment.getApplication(), binder.value)).setup().get();
        Fragment chat = activity.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().get(0);
        ((TextView) inputBar(chat).findViewById(R.id.et_message)).setText(text);
        inputBar(chat).findViewById(R.id.send_btn).performClick();
        ShadowLooper.idleMainLooper();
        return chat;
    }

    /** The input bar is the last view of the chat page. */
    private static View inputBar(Fragment chat) {
        ViewGroup page = (ViewGroup) chat.getView();
        return page.getChildAt(page.getChildCount() - 1);
    }

    private static ListAdapter feeds(Fragment chat) {
        return ((HeaderViewListAdapter) ((ListView) chat.getView().findViewById(R.id.list_chat)).getAdapter()).getWrappedAdapter();
    }

    private static String messageText(Fragment chat, int position) {
        View row = feeds(chat).getView(position, null, new ListView(chat.getContext()));
        return ((TextView) row.findViewById(R.id.message_text)).getText().toString();
    }

    /** Long-presses a message and picks the entry of its menu with the given id. */
    private static void pickFromMessageMenu(Fragment chat, int position, int itemId) {
        View row = feeds(chat).getView(position, null, new ListView(chat.getContext()));
        row.findViewById(R.id.message_text).performLongClick();
        ShadowLooper.idleMainLooper();
        ListView menu = (ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                menu.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no menu entry " + itemId);
    }

    @Test
    public void editedMessageShowsItsNewTextWithTheEditedMark() {
        Fragment chat = chatWithMessage("Hello team");
        pickFromMessageMenu(chat, 0, 111);
        TextView input = inputBar(chat).findViewById(R.id.et_message);
        assertEquals("Hello team", input.getText().toString());

        input.setText("Hello all");
        inputBar(chat).findViewById(R.id.btn_editMessageDone).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(1, feeds(chat).getCount());
        assertEquals("Hello all (edited)", messageText(chat, 0));
        assertEquals(View.GONE, inputBar(chat).findViewById(R.id.btn_editMessageDone).getVisibility());
    }

    @Test
    public void confirmedDeleteRemovesTheMessage() {
        Fragment chat = chatWithMessage("Hello team");
        pickFromMessageMenu(chat, 0, 101);
        DialogFragment confirm = (DialogFragment) chat.getParentFragmentManager().findFragmentByTag("delete_chat_message_dlg");
        confirm.getDialog().findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(0, feeds(chat).getCount());
    }

    @Test
    public void newChatIsCreatedUnderTheTypedNameAndOpens() {
        Captured<Void> signedIn = new Captured<>();
        new LoginInteractorImpl().loginWithLocal2("alice@example.com", null, "alice-pass", null, null, false, null, null, signedIn);
        Activity create = Robolectric.buildActivity(CreateChatActivity.class,
                CreateChatActivity.createIntent(RuntimeEnvironment.getApplication(), new ArrayList<ContactInfo>())).setup().visible().get();
        ShadowLooper.idleMainLooper();
        ((TextView) create.findViewById(R.id.search_input)).setText("Launch");
        create.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        ((Toolbar) create.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_confirm)
                .getActionView().findViewById(R.id.confirm_button).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(create.isFinishing());
        Intent opened = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OpenChat.ChatActivity.class.getName(), opened.getComponent().getClassName());
        Bundle args = opened.getBundleExtra("primary_fragment_args");
        UserBinderVO vo = ParcelUtils.unwrap(args.getParcelable("UserBinderVO"));
        assertEquals("Launch", vo.toUserBinder().getName());
    }

    @Test
    public void mentionPickedFromTheMemberListIsSentWithTheMessage() throws InterruptedException {
        Captured<Void> signedIn = new Captured<>();
        new LoginInteractorImpl().loginWithLocal2("alice@example.com", null, "alice-pass", null, null, false, null, null, signedIn);
        Captured<UserBinder> binder = new Captured<>();
        new UserBindersInteractorImpl().createBinder2("Plans", false, false, binder);
        ChatSearchRequest bob = new ChatSearchRequest();
        bob.setEmails(Collections.singletonList("bob@example.com"));
        Captured<Void> invited = new Captured<>();
        new UserBindersInteractorImpl().inviteMembers(binder.value, bob, 200, null, false, false, invited);
        assertNull(invited.errorCode);
        FragmentActivity activity = Robolectric.buildActivity(OpenChat.ChatActivity.class,
                OpenChat.ChatActivity.newIntent(RuntimeEnvironment.getApplication(), binder.value)).setup().get();
        Fragment chat = activity.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().get(0);

        AutoCompleteTextView input = inputBar(chat).findViewById(R.id.et_message);
        input.append("Hi @Bo");
        // the member list filters off the main thread
        for (int i = 0; i < 40 && input.getAdapter().getCount() != 1; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, input.getAdapter().getCount());
        String bobId = ((User) input.getAdapter().getItem(0)).getUserId();
        input.showDropDown();
        ((ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
        assertEquals("Hi @Bob Brown ", input.getText().toString());
        inputBar(chat).findViewById(R.id.send_btn).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("Hi @Bob Brown", messageText(chat, 0));
        Note sent = feeds(chat).getCount() == 1 ? ((app.contact.ChatItem) feeds(chat).getItem(0)).getFeed().getBoardComment() : null;
        assertEquals(Collections.singletonList(bobId), sent.getStringListProperty("mentioned_user_ids"));
    }

    @Test
    public void settingsOfTheChatListBobAfterHeIsInvited() {
        Captured<Void> signedIn = new Captured<>();
        new LoginInteractorImpl().loginWithLocal2("alice@example.com", null, "alice-pass", null, null, false, null, null, signedIn);
        Captured<UserBinder> binder = new Captured<>();
        new UserBindersInteractorImpl().createBinder2("Plans", false, false, binder);
        ChatSearchRequest bob = new ChatSearchRequest();
        bob.setEmails(Collections.singletonList("bob@example.com"));
        Captured<Void> invited = new Captured<>();
        new UserBindersInteractorImpl().inviteMembers(binder.value, bob, 200, null, false, false, invited);
        assertNull(invited.errorCode);

        // the chat's banner opens the settings through OpenChatSetting
        new com.belrazo.mepsdk.domain.OpenChatSetting(RuntimeEnvironment.getApplication(), null, false).execute(binder.value);
        Intent opened = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        FragmentActivity settings = (FragmentActivity) Robolectric.buildActivity(
                com.belrazo.mepsdk.domain.OpenChatSetting.ChatSettingActivity.class, opened).setup().visible().get();
        ShadowLooper.idleMainLooper();

        assertEquals("2 member count", ((TextView) settings.findViewById(R.id.member_count_text)).getText().toString());
        androidx.recyclerview.widget.RecyclerView list = settings.findViewById(R.id.members_list);
        java.util.List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            androidx.recyclerview.widget.RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
            ((androidx.recyclerview.widget.RecyclerView.Adapter) list.getAdapter()).bindViewHolder(row, i);
            names.add(((TextView) row.itemView.findViewById(R.id.member_name)).getText().toString());
        }
        assertTrue(names.toString(), names.contains("Bob Brown"));
    }
}
