package testing;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** The screens a test's steps start. */
public final class Screens {
    private Screens() {
    }

    /** The screen started next; many end after work on a background thread, so this waits for it a while. */
    public static Intent nextStarted() {
        for (int tries = 0; tries < 250; tries++) {
            ShadowLooper.idleMainLooper();
            Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        return null;
    }

    /** The home screen that sign-in opens (MEPClient.showMainWindow, as the login page calls it), shown. */
    public static com.belrazo.mepsdk.internal.landing.MainActivity home() {
        app.res.MEPClient.showMainWindow(RuntimeEnvironment.getApplication());
        Intent home = nextStarted();
        try {
            Class<? extends com.belrazo.mepsdk.internal.landing.MainActivity> type = Class.forName(home.getComponent().getClassName())
                    .asSubclass(com.belrazo.mepsdk.internal.landing.MainActivity.class);
            com.belrazo.mepsdk.internal.landing.MainActivity activity = org.robolectric.Robolectric.buildActivity(type, home).setup().get();
            ShadowLooper.idleMainLooper();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** No dialog (a spinner, an error) is left showing over the screen: the screen is free to tap. */
    public static void assertNoDialogShowing() {
        for (android.app.Dialog shown : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (shown.isShowing()) {
                throw new AssertionError(shown + " is left showing");
            }
        }
    }

    /** No dialog is left showing, and no alert screen (MXAlertDialog) was started; the screens started since are let go. */
    public static void assertNoAlertLeft() {
        assertNoDialogShowing();
        for (Intent next; (next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            // a system page (the permission request) names no component
            if (next.getComponent() != null && com.belrazo.binder.ui.util.MXAlertDialog.class.getName().equals(next.getComponent().getClassName())) {
                throw new AssertionError("an alert screen is left: " + next.getExtras());
            }
        }
    }

    /** The first view under the root of the type (that shows the text, when one is given). */
    public static <T extends View> T find(View root, Class<T> type, String text) {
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

    /** The newest row of the chat screen's message list, bound as the list binds it, that shows the text. */
    public static View chatRow(android.app.Activity chat, String text) {
        android.widget.ListAdapter feeds = ((android.widget.HeaderViewListAdapter) ((android.widget.ListView) chat.findViewById(app.res.R.id.list_chat))
                .getAdapter()).getWrappedAdapter();
        for (int i = feeds.getCount() - 1; i >= 0; i--) {
            View row = feeds.getView(i, null, new android.widget.ListView(chat));
            java.util.ArrayList<View> found = new java.util.ArrayList<>();
            row.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return row;
            }
        }
        throw new AssertionError("no message " + text);
    }

    /** Touches the screen of the root where it shows the text, as a finger does, and lifts it after the time: a short touch is a tap, one past the long-press time a hold. */
    public static void touch(View root, String shown, long millis) {
        View text = find(root, TextView.class, shown);
        int[] at = new int[2];
        text.getLocationInWindow(at);
        float x = at[0] + text.getWidth() / 2f;
        float y = at[1] + text.getHeight() / 2f;
        View window = root.getRootView();
        long now = android.os.SystemClock.uptimeMillis();
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + millis, android.view.MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Touches the chat screen's list, which opens at its newest row, where it shows the text, for the time. */
    public static void touchChatRow(android.app.Activity chat, String shown, long millis) {
        touch(chat.findViewById(app.res.R.id.list_chat), shown, millis);
    }

    /** The chat's row of a comment names what it is on (its icon, its title over a line such as its owner) over the comment. */
    public static void assertCommentRow(View row, String on, String line, String comment) {
        org.junit.Assert.assertEquals(View.VISIBLE, row.findViewById(app.res.R.id.avatar_image).getVisibility());
        org.junit.Assert.assertEquals(on, ((TextView) row.findViewById(app.res.R.id.subtitle_text)).getText().toString());
        org.junit.Assert.assertEquals(line, ((TextView) row.findViewById(app.res.R.id.timestamp_text)).getText().toString());
        org.junit.Assert.assertEquals(comment, ((TextView) row.findViewById(app.res.R.id.quote_text)).getText().toString());
    }

    /** Fails when a button shown under the root carries no word (nor, for a material button, an icon). */
    public static void assertNoEmptyButton(View root) {
        boolean icon = root instanceof com.google.android.material.button.MaterialButton
                && ((com.google.android.material.button.MaterialButton) root).getIcon() != null;
        if (root instanceof android.widget.Button && root.isShown() && ((TextView) root).length() == 0 && !icon) {
            throw new AssertionError(root + " is shown with no word");
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            assertNoEmptyButton(((ViewGroup) root).getChildAt(i));
        }
    }

    /** A finger's swipe from right to left over the pager, and the frames drawn while it settles on the next page. */
    public static void swipeToNextPage(View pager) {
        float y = pager.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, pager.getWidth() - 10, y, 0));
        for (int i = 1; i <= 6; i++) {
            pager.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + i * 10, android.view.MotionEvent.ACTION_MOVE, pager.getWidth() - 10 - i * pager.getWidth() / 8f, y, 0));
        }
        pager.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 70, android.view.MotionEvent.ACTION_UP, pager.getWidth() / 4f, y, 0));
        for (int frame = 0; frame < 60; frame++) {
            ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
            pager.computeScroll();
        }
        ShadowLooper.idleMainLooper();
    }
}
