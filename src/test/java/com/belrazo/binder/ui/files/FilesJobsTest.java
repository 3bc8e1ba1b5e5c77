package com.belrazo.binder.ui.files;

import testing.Captured;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.robolectric.shadows.ShadowDialog;
import com.belrazo.binder.ui.common.MXStackActivity;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;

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

/** A binder's files tab, the page viewer and notes, opened as the app opens them, through the SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FilesJobsTest {

    static void dump(View v, String ind) {
        System.out.println(ind + v.getClass().getSimpleName() + " id=" + (v.getId() > 0 ? RuntimeEnvironment.getApplication().getResources().getResourceEntryName(v.getId()) : "-")
                + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : "") + " vis=" + v.getVisibility());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }

    private static FragmentActivity openFilesTab(UserBinder binder) {
        FragmentActivity activity = Robolectric.buildActivity(OpenChat.ChatActivity.class,
                OpenChat.ChatActivity.newIntent(RuntimeEnvironment.getApplication(), binder)).setup().get();
        Fragment binderPage = activity.getSupportFragmentManager().getFragments().get(0);
        ((TabLayout) binderPage.getView().findViewById(R.id.tab_layout)).getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static UserBinder signInWithBinder() {
        Captured<Void> signedIn = new Captured<>();
        new LoginInteractorImpl().loginWithLocal2("alice@example.com", null, "alice-pass", null, null, false, null, null, signedIn);
        assertNull(signedIn.errorCode);
        Captured<UserBinder> binder = new Captured<>();
        new UserBindersInteractorImpl().createBinder2("Plans", false, false, binder);
        return binder.value;
    }

    private static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || (root instanceof TextView && text.contentEquals(((TextView) root).getText())))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return out;
    }

    @Test
    public void aFolderAddedOnTheFilesTabIsListedAndOpens() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        FragmentActivity activity = openFilesTab(signInWithBinder());
        View tab = activity.findViewById(R.id.fragment_container);
        ListView list = find(tab, ListView.class, null);
        assertEquals(0, list.getAdapter().getCount());

        find(tab, Button.class, activity.getString(R.string.Add)).performClick();
        ShadowLooper.idleMainLooper();
        View addList = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        find(addList, TextView.class, activity.getString(R.string.import_new_folder)).performClick();
        ShadowLooper.idleMainLooper();

        Intent next = shadowOf(activity).getNextStartedActivity();
        FragmentActivity folderScreen = Robolectric.buildActivity(MXStackActivity.class, next).setup().get();
        View content = folderScreen.findViewById(android.R.id.content);
        find(content, EditText.class, null).setText("Reports");
        find(content, Button.class, null).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(folderScreen.isFinishing());

        assertEquals(Arrays.asList("Reports"), rows(list));
        list.performItemClick(list, 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(0, list.getAdapter().getCount());
        activity.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("Reports"), rows(list));
    }
}
