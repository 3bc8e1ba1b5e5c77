/*
 * Starts MXStackActivity with an intent that names a fragment class and an argument bundle, then
 * checks that the fragment is shown under the primary tag with those arguments. It then pushes a
 * second fragment and pops. The push is looked up only after the main looper is idled, and the pop
 * is judged by whether the screen finishes.
 */
package com.belrazo.binder.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MXStackActivityTest {
    /**
     * A fragment built from its class name needs a public class with a public no-argument
     * constructor, so this stays public and static.
     */
    public static class Page extends app.page.BaseFragment {
    }

    @Test
    public void showsTheNamedFragmentWithItsArgumentsUnderTheAppTheme() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MXStackActivity.class);
        intent.putExtra("primary_fragment_clazz", Page.class.getName());
        Bundle args = new Bundle();
        args.putString("title", "Files");
        intent.putExtra("primary_fragment_args", args);
        // an AppCompat screen fails to start without an AppCompat theme
        MXStackActivity activity = Robolectric.buildActivity(MXStackActivity.class, intent).setup().get();

        Fragment primary = activity.getFragmentByTag(MXStackActivity.PRIMARY_FRAGMENT_TAG);
        assertTrue(primary instanceof Page);
        assertEquals("Files", primary.getArguments().getString("title"));

        activity.pushFragment(new Page(), "next");
        // Runs the work the push posted to the main looper, so the lookup by tag can find the new
        // fragment.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getFragmentByTag("next"));
        // the stack is not enabled here: back closes the screen
        activity.popFragment();
        assertTrue(activity.isFinishing());
    }
}
