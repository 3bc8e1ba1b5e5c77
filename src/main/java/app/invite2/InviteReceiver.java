/*
 * Handles invite broadcasts and ignores other actions. When the binder_search extra is set, it
 * opens a stacked Session screen with the broadcast's extras; otherwise it starts the invite
 * activity with all of them.
 */
package app.invite2;

import app.core.BroadcastActions;

import app.contacts.Session;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.invitation.InviteActivity;

public class InviteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BroadcastActions.ACTION_INVITE.equals(action)) {
            // A missing extra defaults to false, so the invite flow is taken unless search is
            // requested.
            boolean isSearch = intent.getBooleanExtra("binder_search", false);
            if (isSearch) {
                // start search flow
                UiUtils.startStackWithFragment(context, MXStackActivity.class, Session.class.getName(), intent.getExtras());
            } else {
                // start invite flow
                Intent invite = InviteActivity.newIntent(context);
                invite.putExtras(intent);
                context.startActivity(invite);
            }
        }
    }
}
