package app.util;

import android.text.TextUtils;

import app.interactor.MyProfileInteractorImpl;

/**
 * Checks on the signed-in user.
 */
public final class AppLifecycle {

    private AppLifecycle() {
    }

    /** True when the id is the signed-in user's. */
    public static boolean isSelf(String userId) {
        return !TextUtils.isEmpty(userId)
                && TextUtils.equals(userId, MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId());
    }

    /** Closes the dialogs (dialog fragments) open on the top activity. */
    public static void dismissDialogs() {
        android.app.Activity activity = app.media2.ActivityStack.getInstance().getTopActivity();
        if (!(activity instanceof androidx.fragment.app.FragmentActivity)) {
            return;
        }
        for (androidx.fragment.app.Fragment fragment
                : ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof androidx.fragment.app.DialogFragment) {
                ((androidx.fragment.app.DialogFragment) fragment).dismissAllowingStateLoss();
            }
        }
    }

    /**
     * Brings a signed-out (timed-out) user back through sign-in: the sign-in page (named by class)
     * opens with the intent kept as its pending task, run once the user is signed in again.
     */
    public static void startWithIntent(android.content.Intent intent) {
        android.content.Context context = app.interactor.AppContext.getAppContext();
        android.content.Intent login = new android.content.Intent();
        login.setClassName(context, "com.belrazo.mepwl.onboarding.OnBoardingActivity");
        login.putExtra("pending_task", new pending.PendingTask(intent));
        login.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(login);
    }

    /** Whether the user's presence, kept in the user's order, is online (status 100). */
    public static boolean isOnlineUser(app.model2.User user) {
        return user.getOrder() == 100;
    }

    /** The address to write to the user at. */
    public static String getEmail(app.model2.User user) {
        return user.getEmail();
    }

    /** The number to call the user at. */
    public static String getPhone(app.model2.User user) {
        return user.getPhoneNumber();
    }

    /** Whether the user's account is managed outside this organization, so its profile is not edited here. */
    public static boolean isExternalUser(app.model2.User user) {
        return user != null && user.isExternalAccount();
    }

    /** Whether the user's row shows the badge: accounts managed outside this organization carry it. */
    public static boolean hasBadge(app.model2.User user) {
        return isExternalUser(user);
    }

    /** The line under a user's name in a list: the user's title. */
    public static String getSubtitle(app.model2.User user) {
        return user.getTitle();
    }

    /** A binder owner's row carries the owner icon. */
    public static boolean isOwnerIconShown(app.model2.User user) {
        return user instanceof app.model2.BoardCollaborator && ((app.model2.BoardCollaborator) user).isOwner();
    }

    /** Whether the team is a client group, whose rows carry the external badge. */
    public static boolean isExternalTeam(app.model2.Team team) {
        return team != null && team.isExternal();
    }

    public static boolean isTeamOwnerIconShown(app.model2.Team team) {
        return team != null && team.isOwner();
    }
}
