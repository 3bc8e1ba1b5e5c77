package com.belrazo.mepsdk.timeline;

import testing.Captured;
import testing.Session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.interactor.UserBindersInteractorImpl;
import app.model2.UserBinder;
import app.res.MEPClient;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.landing.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/** The home screen that sign-in lands on: its timeline of the user's binders. */
@RunWith(RobolectricTestRunner.class)
public class TimelineJobsTest {

    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void timelineListsTheBinderAndOpensItsChat() {
        Application app = RuntimeEnvironment.getApplication();
        Session.signIn("alice@example.com", "alice-pass");
        new UserBindersInteractorImpl().createBinder2("Plans", false, false, new Captured<UserBinder>());

        MEPClient.showMainWindow(app);
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        ShadowLooper.idleMainLooper();

        View title = findText(activity.getWindow().getDecorView(), "Plans");
        assertNotNull(title);
        View row = title;
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(OpenChat.ChatActivity.class.getName(), chat.getComponent().getClassName());
    }
}
