/*
 * Drives the invite-by-email screen under Robolectric: it builds the activity from its own factory
 * intent, reaches Save inside the options menu's action view, types addresses into the email field
 * and reads back what the finished activity returns.
 */
package com.belrazo.mepsdk.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import app.res.R;

/** Inviting by email: Save stays off until the address is an email, then returns it trimmed. */
@RunWith(RobolectricTestRunner.class)
public class InviteViaEmailActivityTest {

    @Test
    public void saveReturnsTheTrimmedEmailOnlyOnceItIsValid() {
        Intent intent = InviteViaEmailActivity.createEmailIntent(RuntimeEnvironment.getApplication());
        // setup() takes the activity through its lifecycle to visible, so the options menu exists
        // before the Save view is looked up below.
        ActivityController<InviteViaEmailActivity> controller =
                Robolectric.buildActivity(InviteViaEmailActivity.class, intent).setup();
        InviteViaEmailActivity activity = controller.get();
        ShadowActivity shadow = Shadows.shadowOf(activity);
        // Save is the btn_menu view inside the menu item's action view; its enabled state and
        // click are what the test checks.
        View save = shadow.getOptionsMenu().findItem(R.id.menu_save).getActionView().findViewById(R.id.btn_menu);
        EditText email = activity.findViewById(R.id.email);

        // "carol@" has nothing after the at sign, so Save must stay disabled.
        email.setText("carol@");
        assertFalse(save.isEnabled());
        // The surrounding spaces still count as a valid address; the result below shows them
        // stripped.
        email.setText(" carol@example.com ");
        assertTrue(save.isEnabled());

        save.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The address comes back under the "email" extra.
        assertEquals("carol@example.com", shadow.getResultIntent().getStringExtra("email"));
    }
}
