/*
 * Pre-fills the new-user sign-up with an invited member's email. newInstance stores the invitee in
 * the arguments under "group_member". getInitialEmail reads it back, and falls back to the
 * parent's email when there is no usable invitee.
 */
package signup;

import android.os.Bundle;
import android.text.TextUtils;

import app.model2.GroupMember;

/**
 * Sign-up of a user whom the org has invited: as a new user's, starting from the invitee's email.
 */
public class PendingUserSignupFragment extends NewUserSignupFragment {

    public static PendingUserSignupFragment newInstance(SignupData signupData, GroupMember invitee, Bundle args) {
        PendingUserSignupFragment fragment = withArguments(new PendingUserSignupFragment(), signupData, args);
        if (invitee != null) {
            // The key must match the one getInitialEmail reads. A null invitee stores nothing, so
            // the parent's email is used.
            fragment.getArguments().putParcelable("group_member", invitee);
        }
        return fragment;
    }

    @Override
    protected String getInitialEmail() {
        GroupMember invitee = getArguments() != null ? getArguments().getParcelable("group_member") : null;
        // An invitee with a null or empty email also falls back to the parent's initial email.
        if (invitee != null && !TextUtils.isEmpty(invitee.getEmail())) {
            return invitee.getEmail();
        }
        return super.getInitialEmail();
    }

    @Override
    public String getLogTag() {
        return "PendingUserSignupFragment";
    }
}
