package app.util;

import android.text.TextUtils;

import app.interactor.MyProfileInteractorImpl;

/**
 * Checks on the signed-in user.
 */
public final class AppLifecycle {

    private AppLifecycle() {
    }

    private static boolean loginStarted;

    /** Marks that a sign-in was started (a login prompt is on its way). */
    public static void markLoginStarted() {
        loginStarted = true;
    }

    /** True when the id is the signed-in user's. */
    public static boolean isSelf(String userId) {
        return !TextUtils.isEmpty(userId)
                && TextUtils.equals(userId, MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId());
    }

    /** True when the user filed the binder in one of their folders (a category). */
    public static boolean isFolder(app.model2.UserBinder binder) {
        return binder != null && binder.getCategory() != null;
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

    /** Whether the team is a client group, whose members are outside the organization. */
    public static boolean isExternalTeam(app.model2.Team team) {
        return team != null && team.isExternal();
    }

    /** Whether the binder is an external one, shared with clients outside the organization. */
    public static boolean isBusinessBinder(app.model2.UserBinder binder) {
        return binder != null && binder.isExternal();
    }

    /** Whether the user's row shows the badge: accounts managed outside this organization carry it. */
    public static boolean hasBadge(app.model2.User user) {
        return isExternalUser(user);
    }

    public static boolean isBadgedUser(app.model2.User user) {
        return hasBadge(user);
    }

    public static boolean isBadgedTeam(app.model2.Team team) {
        return isExternalTeam(team);
    }

    /** An owner's row badge, as isBadgedTeam. */
    public static boolean hasFullAccess(app.model2.Team team) {
        return isBadgedTeam(team);
    }

    /** A profile's details show for a user that is not deleted. */
    public static boolean canShowDetails(app.model2.User user) {
        return user != null && !user.isDeleted();
    }

    /** A client (guest) viewer sees the contact details of the org's internal users. */
    public static boolean isDetailVisibleToClient(app.model2.User user) {
        return canShowDetails(user) && user.isInternalUser();
    }

    /** A member of the org sees every user's contact details. */
    public static boolean isDetailVisibleToMember(app.model2.User user) {
        return canShowDetails(user);
    }

    /** An account managed outside this organization: its password is not changed here. */
    public static boolean isAccountHidden(app.model2.User user) {
        return isExternalUser(user);
    }

    /** A profile that is not edited here: one managed outside this organization. */
    public static boolean isReadOnlyUser(app.model2.User user) {
        return isExternalUser(user);
    }

    /** A relation that is in force: its status is 0 and the user is not deleted. */
    public static boolean isActive(app.model2.UserRelation relation) {
        return relation != null && relation.getRelationStatus() == 0 && !relation.isDeleted();
    }

    /** Profiles show the user's department. */
    public static boolean isAddressEnabled() {
        return app.config.BooleanResourceCache.getInstance().isEnabled(app.res.R.bool.department_shown);
    }

    /** Profiles show the user's unique id. */
    public static boolean isUniqueIdEnabled() {
        return app.config.BooleanResourceCache.getInstance().isEnabled(app.res.R.bool.unique_id_shown);
    }

    /** The line under a user's name in a list: the user's title. */
    public static String getSubtitle(app.model2.User user) {
        return user.getTitle();
    }

    /** The title shown under a user's name (null for no user). */
    public static String userTitleOf(app.model2.User user) {
        return user == null ? null : getSubtitle(user);
    }

    /** A binder owner's row carries the owner icon. */
    public static boolean isOwnerIconShown(app.model2.User user) {
        return user instanceof app.model2.BoardCollaborator && ((app.model2.BoardCollaborator) user).isOwner();
    }

    /** Whether the user stands for a team: it has a team (group) id and no user id of its own. */
    public static boolean isTeam(app.model2.User user) {
        return user != null && TextUtils.isEmpty(user.getUserId()) && !TextUtils.isEmpty(user.getGroupId());
    }

    /** Whether the signed-in user has access through the team that the permission names. */
    public static boolean hasTeamPermission(app.model2.Team permission) {
        return permission != null && !TextUtils.isEmpty(permission.getTeamId())
                && app.binder2.TeamUtils.hasTeamAccess(permission.getTeamId());
    }

    /** A member row's icon: the owner icon, as isOwnerIconShown. */
    public static boolean shouldShowIcon(app.model2.User user) {
        return isOwnerIconShown(user);
    }

    /** A team row's icon: the team owner icon, as isTeamOwnerIconShown. */
    public static boolean shouldShowTeamIcon(app.model2.Team team) {
        return isTeamOwnerIconShown(team);
    }

    /** The status line of a member row: the line under the name, as getSubtitle. */
    public static String getStatusText(app.model2.User user) {
        return getSubtitle(user);
    }

    public static boolean isTeamOwnerIconShown(app.model2.Team team) {
        return team != null && team.isOwner();
    }

    /** Whether a meet is running for the user. */
    public static boolean isPresenting() {
        return com.belrazo.binder.ui.meet.LiveMeetManager.isMeetInProgress();
    }

    /** Whether the user is one of the signed-in user's relations, with whom a one-on-one chat is kept. */
    public static boolean isOneOnOneChat(app.model2.User user) {
        return user != null && !TextUtils.isEmpty(user.getUserId())
                && app.binder2.MepCoreManager.getInstance().getConnectionManager().findContact(user.getUserId()) != null;
    }

    /** A user whose details are not shown (see canShowDetails) has the name hidden too. */
    public static boolean shouldHideName(app.model2.User user) {
        return !canShowDetails(user);
    }

    /**
     * The line under a caller's name: nothing when the name is hidden, "In Session" while a meet
     * runs, else the title of a relation, or the email of someone who is not one.
     */
    public static String buildDetailText(app.model2.User user, boolean meetRunning, boolean oneOnOneChat, boolean hideName) {
        if (user == null || hideName) {
            return null;
        }
        if (meetRunning) {
            return app.interactor.AppContext.getResourceString(app.res.R.string.In_Session);
        }
        return oneOnOneChat ? getSubtitle(user) : getEmail(user);
    }

    /** A notification for a timed-out session: the user signs in again, then the intent runs (startWithIntent). */
    public static void handleSessionExpired(android.content.Intent intent) {
        startWithIntent(intent);
    }

    /** Whether the user's binder is archived. */
    public static boolean isArchived(app.model2.UserBinder binder) {
        return binder != null && binder.isArchive();
    }
}
