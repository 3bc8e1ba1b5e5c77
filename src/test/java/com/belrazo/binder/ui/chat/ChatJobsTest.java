package com.belrazo.binder.ui.chat;

import testing.Captured;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.interactor.LoginInteractorImpl;
import app.interactor.UserBindersInteractorImpl;
import app.model2.UserBinder;
import app.res.R;
import com.belrazo.mepsdk.domain.OpenChat;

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
}
