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
public class ProbeTest {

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

    private static FragmentActivity startNext(android.content.ContextWrapper from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        return (FragmentActivity) Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Activity.class), next).setup().get();
    }

    private static void addFromFilesTab(FragmentActivity activity, int entry) {
        View tab = activity.findViewById(R.id.fragment_container);
        find(tab, Button.class, activity.getString(R.string.Add)).performClick();
        ShadowLooper.idleMainLooper();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, activity.getString(entry)).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void probeOnTheFilesTabOpensInThePageViewer() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        UserBinder binder = signInWithBinder();
        java.io.File png = java.io.File.createTempFile("photo", ".png");
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) { bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out); }
        app.interactor.FileImportInteractorImpl files = new app.interactor.FileImportInteractorImpl();
        app.model2.Board board = new app.model2.Board();
        board.setId(binder.getBoardId());
        files.setBoard(board);
        files.init2(null, null);
        files.createImageFile4(null, null, png.getPath(), "Minutes", 40, 30, null, null, false, null, new Captured<>());
        FragmentActivity activity = openFilesTab(binder);
        ListView list = find(activity.findViewById(R.id.fragment_container), ListView.class, null);
        assertEquals(Arrays.asList("Minutes"), rows(list));
        list.performItemClick(list, 0, 0);
        ShadowLooper.idleMainLooper();

        FragmentActivity viewer = startNext(activity);
        assertTrue(viewer instanceof com.belrazo.binder.ui.pageview.PagerActivity);
        assertTrue(viewer.getSupportFragmentManager().findFragmentByTag("PageViewFragment")
                instanceof com.belrazo.binder.ui.pageview.PageViewFragment);
        ShadowLooper.idleMainLooper();
        dump(viewer.getWindow().getDecorView(), "");
        Object f = viewer.getSupportFragmentManager().findFragmentByTag("PageViewFragment");
        java.lang.reflect.Field pa = com.belrazo.binder.ui.pageview.BasePageViewFragment.class.getDeclaredField("pagerAdapter");
        pa.setAccessible(true);
        androidx.viewpager.widget.PagerAdapter ad = (androidx.viewpager.widget.PagerAdapter) pa.get(f);
        System.out.println("PAGES " + ad.getCount());
        ShadowLooper.idleMainLooper();
        com.belrazo.binder.ui.page.image.ImagePageView iv = find(viewer.getWindow().getDecorView(), com.belrazo.binder.ui.page.image.ImagePageView.class, null);
        System.out.println("IMG " + iv + " " + (iv == null ? null : iv.getDrawable()));
        for (Fragment c : ((Fragment) f).getChildFragmentManager().getFragments()) System.out.println("CHILD " + c);
    }
    static void dump(View v, String ind) {
        System.out.println("DUMP " + ind + v.getClass().getName() + " id=" + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "-") + " vis=" + v.getVisibility() + " " + v.getWidth() + "x" + v.getHeight() + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }
}
