/*
 * Drives the home screen under Robolectric: it signs in, builds the main activity from the intent
 * that showMainWindow starts, then creates binders or a meet and idles the main looper so the
 * screen shows them. findText walks a view tree depth-first for the first TextView with exactly
 * the given text, and rowWithText first lays a list out at 1080 by 1920 so its rows exist as
 * children, then returns the row holding that text. The search test chains activities by hand,
 * building each from the intent its predecessor started and handing results back through the
 * shadows. colourBehind backs a check that a button's word is not drawn in the colour behind it.
 */
package com.belrazo.mepsdk.timeline;

import testing.Captured;
import testing.Session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import app.interactor.UserBindersInteractorImpl;
import app.model2.UserBinder;
import app.res.MEPClient;
import app.res.R;
import binder.search.FilterFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.search.selectchannel.SelectChannelFragment;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.domain.OpenGlobalSearch;
import com.belrazo.mepsdk.internal.landing.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/** The home screen that sign-in lands on: its timeline of the user's binders, and its search. */
@RunWith(RobolectricTestRunner.class)
public class TimelineJobsTest {

    /**
     * Pre-order search: a view whose own text matches wins over its children, and null comes back
     * when nothing in the subtree matches. Only TextView and its subclasses are compared, and the
     * match is exact and case-sensitive.
     */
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

    /** The colour of the nearest background under the view that has one, else the window's. */
    private static int colourBehind(View view) {
        // Climbs parents until one is not a View, which is where the view root is reached, and
        // takes the first background that is a plain ColorDrawable; any other kind of drawable is
        // passed over.
        for (View under = view; under != null; under = under.getParent() instanceof View ? (View) under.getParent() : null) {
            if (under.getBackground() instanceof android.graphics.drawable.ColorDrawable) {
                return ((android.graphics.drawable.ColorDrawable) under.getBackground()).getColor();
            }
        }
        // Falls back to the theme's colorBackground; with references resolved, data holds the
        // colour when the attribute is a plain colour value.
        android.util.TypedValue window = new android.util.TypedValue();
        view.getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, window, true);
        return window.data;
    }

    /** Signs alice in and shows the home screen that sign-in lands on. */
    private static MainActivity signInToHome() {
        Application app = RuntimeEnvironment.getApplication();
        Session.signIn("alice@example.com", "alice-pass");
        MEPClient.showMainWindow(app);
        // showMainWindow only asks for the activity to start; the shadow application records the
        // intent, which is checked here and then used to build the activity by hand.
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        // Runs the work the activity posted while starting, so the screen has loaded before it is
        // returned.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The list's row (laid out on a phone-sized screen) that shows the text. */
    private static View rowWithText(RecyclerView list, String text) {
        // Measuring and laying out the list makes it bind rows as children. Only rows that fit in
        // the 1920-pixel height are bound, so a row further down would give null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findText(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void timelineListsTheBinderAndOpensItsChat() {
        MainActivity activity = signInToHome();
        new UserBindersInteractorImpl().createBinder2("Plans", false, false, new Captured<UserBinder>());
        // Idling lets the new binder reach the timeline; without it the title would not be on
        // screen yet.
        ShadowLooper.idleMainLooper();

        View title = findText(activity.getWindow().getDecorView(), "Plans");
        assertNotNull(title);
        View row = title;
        // Climbs from the title to the view directly under the RecyclerView, so the click goes to
        // the whole row and not to the text inside it.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(OpenChat.ChatActivity.class.getName(), chat.getComponent().getClassName());
    }

    @Test
    public void homeSearchFindsBindersNarrowsByFilterAndOpensAResult() {
        MainActivity home = signInToHome();
        new UserBindersInteractorImpl().createBinder2("Plans", false, false, new Captured<UserBinder>());
        new UserBindersInteractorImpl().createBinder2("Plan B", false, false, new Captured<UserBinder>());
        new UserBindersInteractorImpl().createBinder2("Holiday", false, false, new Captured<UserBinder>());

        // the home screen's toolbar search opens the global search
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_global_search, 0);
        // The search activity is built from the intent that the toolbar action started from the
        // home activity.
        Intent open = shadowOf(home).getNextStartedActivity();
        OpenGlobalSearch.GlobalSearchActivity search =
                Robolectric.buildActivity(OpenGlobalSearch.GlobalSearchActivity.class, open).setup().get();
        EditText keyword = search.findViewById(R.id.global_search_input);
        keyword.setText("plan");
        // Sending the search action runs the search as the keyboard's search key would. "plan"
        // finds "Plans" and "Plan B" but not "Holiday", so the match ignores case and accepts part
        // of a name.
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ShadowLooper.idleMainLooper();
        RecyclerView list = search.findViewById(R.id.global_search_list);
        assertNotNull(rowWithText(list, "Plans"));
        assertNull(rowWithText(list, "Holiday"));

        // the filters row opens the filter page, whose shared-in row picks the binder on the channel page
        rowWithText(list, search.getString(R.string.global_search_filters)).findViewById(R.id.global_search_title_txt).performClick();
        // The filter page is started for a result; its intent and request code are kept so its
        // answer can be handed back to the search after Apply.
        ShadowActivity.IntentForResult filters = shadowOf(search).getNextStartedActivityForResult();
        assertEquals(FilterFragment.class.getName(), filters.intent.getStringExtra("primary_fragment_clazz"));
        Activity filterPage = Robolectric.buildActivity(MXStackActivity.class, filters.intent).setup().get();
        ShadowLooper.idleMainLooper();
        filterPage.findViewById(R.id.layout_shared_in).performClick();
        Intent channels = shadowOf(filterPage).getNextStartedActivity();
        assertEquals(SelectChannelFragment.class.getName(), channels.getStringExtra("primary_fragment_clazz"));
        Activity channelPage = Robolectric.buildActivity(MXStackActivity.class, channels).setup().get();
        ShadowLooper.idleMainLooper();
        rowWithText(channelPage.findViewById(R.id.channel_list), "Plan B").performClick();
        shadowOf(channelPage).clickMenuItem(R.id.menu_done);
        // Results are handed back explicitly: the channel page's goes to the filter page here, and
        // the filter page's goes to the search once Apply is clicked.
        shadowOf(filterPage).receiveResult(channels, shadowOf(channelPage).getResultCode(), shadowOf(channelPage).getResultIntent());
        ShadowLooper.idleMainLooper();
        filterPage.findViewById(R.id.btn_apply).performClick();
        shadowOf(search).callOnActivityResult(filters.requestCode, shadowOf(filterPage).getResultCode(), shadowOf(filterPage).getResultIntent());
        ShadowLooper.idleMainLooper();
        // With only Plan B chosen as the channel filter, "Plans" drops out of the results even
        // though it matches the keyword.
        assertNull(rowWithText(list, "Plans"));

        rowWithText(list, "Plan B").performClick();
        ShadowLooper.idleMainLooper();
        // The chat's start is read from the application's shadow, not from the search activity's.
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OpenChat.ChatActivity.class.getName(), chat.getComponent().getClassName());
    }
    @Test
    public void aStartingMeetsCardDismissedLeavesTheTimeline() {
        MainActivity activity = signInToHome();
        // alice's meet, due a minute ago, with a reminder: the timeline's meet card
        long start = System.currentTimeMillis() - 60_000L;
        new app.interactor.UserMeetsInteractor().scheduleMeet("Standup", start, start + 3_600_000L, null, null, null, null, 900_000L,
                null, false, false, false, false, null, null, new Captured<UserBinder>());
        ShadowLooper.idleMainLooper();
        View title = findText(activity.getWindow().getDecorView(), "Standup");
        assertNotNull(title);
        // The search is confined to the title's parent so the Dismiss found belongs to this card
        // and not to another on the screen.
        TextView dismiss = (TextView) findText((View) title.getParent(), activity.getString(R.string.dismiss));
        // its word shows: not in the colour of what lies behind the borderless button
        assertNotEquals(colourBehind(dismiss), dismiss.getCurrentTextColor());
        dismiss.performClick();
        // Idles ten times so that work posted by earlier rounds, such as the card's removal after
        // the dismiss, also runs before the check.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
        }
        assertNull(findText(activity.getWindow().getDecorView(), "Standup"));
    }
}
