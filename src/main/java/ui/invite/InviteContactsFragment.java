/*
 * Drives a contact picker for inviting users, teams, email addresses and phone numbers, built on
 * ContactsFragment and configured entirely through its argument Bundle. onCreate reads that Bundle
 * into invited-member lists, role viewers, flags and an invite type, and derives two ID lists of
 * already invited entities that onListItemsPrepared later drops from each loaded list. Selection
 * state lives in four lists (users, teams, typed emails, typed phone numbers) that the check,
 * click, add and remove callbacks keep in step with the adapter's selected flags and report to the
 * FlowObjectDetailView listener. When the invite type and session flag allow it, every add or
 * remove is also mirrored into an activity-scoped MembersCountViewModel, whose total count feeds
 * the limit checks run on done and after each addition.
 */
package ui.invite;

import app.interactor.AppContext;

import app.dialog.AlertDialogBuilder;

import app.binder2.MepCoreManager;
import app.contact.ContactInfo;
import app.contacts2.ContactItem;
import app.contacts2.ContactsFragment;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.media2.ErrorDialogUtil;
import app.media2.UrlUtils;
import app.media2.ViewModelFactory;
import app.model2.Entity;
import app.model2.GroupMember;
import app.model2.Team;
import app.model2.User;
import app.res.R;
import app.util.MembersCountViewModel;

import parcel.ParcelUtils;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.GoogleContact;
import com.belrazo.binder.ui.vo.LocalContact;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class InviteContactsFragment extends ContactsFragment implements SelectionCallback, ContactListController, ContactListApi {
    public static final String TAG = "b";
    /**
     * Receives selection changes, can veto selections and has its done button toggled; every call
     * on it is skipped while it is null, so it must be set through setCallback before onCreate for
     * the type 21 preselection to reach it.
     */
    private ui.invite.FlowObjectDetailView listener;
    /**
     * Users picked in this session; getSelectedItems, onListItemsPrepared and the type 29 limit
     * read it, and removal matches by equality first, then by identity or user ID.
     */
    private List<User> selectedUsers = new ArrayList<>();
    private List<Team> selectedTeams = new ArrayList<>();
    /**
     * Email addresses typed into the search box and accepted by addGoogleContactByEmail; removal
     * uses equals only.
     */
    private List<GoogleContact> googleContacts = new ArrayList<>();
    /**
     * Phone numbers typed into the search box and accepted by addLocalContactByPhone; removal uses
     * equals only.
     */
    private List<LocalContact> localContacts = new ArrayList<>();
    /**
     * Stays null unless the arguments carry invited members or teams; the limit counts and the
     * empty-state text treat null and empty alike.
     */
    private List<Object> invitedMembers = null;
    /**
     * Already invited emails from the arguments, used to refuse duplicates and counted by
     * isMembersLimitReached; null when absent.
     */
    private List<GoogleContact> invitedGoogleContacts = null;
    private List<LocalContact> invitedLocalContacts = null;
    /**
     * User IDs of already invited members whose member type is not 1; onListItemsPrepared drops
     * users whose ID is in it.
     */
    private List<String> excludedEmails = new ArrayList<>();
    /**
     * Group IDs of invited members with member type 1 plus IDs of invited teams;
     * onListItemsPrepared compares only team IDs against it.
     */
    private List<String> excludedUserIds = new ArrayList<>();
    /**
     * Read from the arguments with default true; false turns off every members-count step, because
     * isUsersLimitApplicable checks it first.
     */
    private boolean sessionUsersLimitationEnabled = true;
    private MembersCountViewModel viewModel;
    /**
     * User and team role viewers from the arguments; for invite types 25 and 26 canSelect refuses
     * any entity whose user or team ID matches one of them.
     */
    private List<EntityVO> roleViewers = new ArrayList<>();

    /**
     * When set, users without an email are dropped from loaded lists.
     */
    private boolean excludeNoEmail = false;
    private boolean isInviteLoadingOnly = false;
    private boolean isSortByName = true;
    /**
     * Defaults to 0, which isUsersLimitApplicable counts among the limited types.
     */
    int inviteType = 0;

    /**
     * Builds a fresh argument Bundle holding only the choice mode, contact type and
     * direct-conversation flag, so every other option read in onCreate falls back to its default.
     */
    public static Fragment newInstance(int choiceMode, final int contactType, final boolean isRelatedBinder) {
        Fragment fragmentContacts = new InviteContactsFragment();

        Bundle args = new Bundle();
        args.putInt("choiceMode", choiceMode);
        args.putInt("contact_type", contactType);
        args.putBoolean("is_from_direct_conversation", isRelatedBinder);
        fragmentContacts.setArguments(args);
        return fragmentContacts;
    }

    /** newInstanceFromBundle. */
    public static Fragment newInstance(Bundle bundle, int choiceMode, final int contactType) {
        return newInstanceFromBundle(bundle, choiceMode, contactType);
    }

    /**
     * Writes choice mode and contact type into the caller's Bundle itself, overwriting earlier
     * values under those keys, and hands that same Bundle to the fragment; a null Bundle is
     * replaced by an empty one.
     */
    public static Fragment newInstanceFromBundle(Bundle bundle, int choiceMode, final int contactType) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        Fragment fragmentContacts = new InviteContactsFragment();

        bundle.putInt("choiceMode", choiceMode);
        bundle.putInt("contact_type", contactType);
        fragmentContacts.setArguments(bundle);
        return fragmentContacts;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();

        // Bit 4 of contactType is cleared for a guest user and otherwise set when
        // isExcludedContactType() holds; for example 5 becomes 1 for a guest, while 1 becomes 5
        // for a non-guest of the excluded type.
        if (MyProfileInteractorImpl.getInstance().getCurrentUser().isGuestUser()) {
            contactType &= ~4;
        } else {
            if (isExcludedContactType()) {
                contactType |= 4;
            }
        }

        // Scoped to the activity, so fragments of the same activity share one member count; it is
        // created before the arguments are read because the limit block below seeds it.
        viewModel = new ViewModelProvider(requireActivity(), ViewModelFactory.create(AppContext.getApplication())).get(MembersCountViewModel.class);
        if (bundle != null) {
            if (bundle.containsKey("extra_invited_members")) {
                invitedMembers = ParcelUtils.unwrap(getArguments().getParcelable("extra_invited_members"));
            }

            // Role viewers are rebuilt from scratch, user entries first, then teams.
            roleViewers.clear();
            if (bundle.containsKey("extra_invited_roles_viewers")) {
                List<UserObjectVO> user = ParcelUtils.unwrap(getArguments().getParcelable("extra_invited_roles_viewers"));
                roleViewers.addAll(user);
            }

            if (bundle.containsKey("extra_invited_roles_viewers_teams")) {
                List<UserTeamVO> teams = ParcelUtils.unwrap(getArguments().getParcelable("extra_invited_roles_viewers_teams"));
                roleViewers.addAll(teams);
            }

            if (bundle.containsKey("extra_invited_teams")) {
                // Invited teams join invitedMembers; when members were also given, the team
                // entries are appended to that unwrapped list itself.
                List<Object> teams = ParcelUtils.unwrap(getArguments().getParcelable("extra_invited_teams"));
                if (invitedMembers == null) {
                    invitedMembers = teams;
                } else {
                    invitedMembers.addAll(teams);
                }
            }
            if (bundle.containsKey("extra_invited_emails")) {
                invitedGoogleContacts = ParcelUtils.unwrap(getArguments().getParcelable("extra_invited_emails"));
            }
            if (bundle.containsKey("extra_invited_phone_nums")) {
                invitedLocalContacts = ParcelUtils.unwrap(getArguments().getParcelable("extra_invited_phone_nums"));
            }
            if (bundle.containsKey("contact_exclude_noemail")) {
                excludeNoEmail = bundle.getBoolean("contact_exclude_noemail", false);
            }
            // Reserved user IDs go straight to the presenter, before any of the other presenter
            // settings below.
            if (bundle.containsKey("arg_contacts_reserve_client_user_ids")) {
                ArrayList<String> reserveUserIds = bundle.getStringArrayList("arg_contacts_reserve_client_user_ids");
                presenter.onIdsSelected(reserveUserIds);
            }
            // Both flags are read unconditionally, so a missing key gives false and true
            // respectively.
            isInviteLoadingOnly = bundle.getBoolean("contact_exclude_pending", false);
            isSortByName = getArguments().getBoolean("arg_contacts_exclude_bots", true);

            // inviteType must be known before isUsersLimitApplicable runs a few lines down, and
            // before the type 21 block and canSelect use it.
            if (bundle.containsKey("invite_type")) {
                inviteType = bundle.getInt("invite_type", 0);
            }

            if (bundle.containsKey("arg_contains_myself")) {
                boolean containsMyself = bundle.getBoolean("arg_contains_myself", false);
                if (presenter != null) {
                    presenter.setSelectAll(containsMyself);
                }
            }

            if (bundle.containsKey("arg_include_disabled_user")) {
                boolean includeDisabledUser = bundle.getBoolean("arg_include_disabled_user", false);
                if (presenter != null) {
                    presenter.setLoading(includeDisabledUser);
                }
            }

            // A missing key leaves limitation on; when limits apply, the view model is seeded with
            // the initial members.
            sessionUsersLimitationEnabled = bundle.getBoolean("session_users_limitation_enabled", true);
            if (this.isUsersLimitApplicable()) {
                List<Object> initialMembers = new ArrayList<>();
                if (bundle.containsKey("initial_members")) {
                    // Each parcel is unwrapped and value objects are converted to their model
                    // classes; email and phone contacts are kept as they are and anything else is
                    // dropped. A missing key still seeds an empty list.
                    List<Parcelable> parcelables = bundle.getParcelableArrayList("initial_members");
                    for (Parcelable parcelable : parcelables) {
                        final Object obj = ParcelUtils.unwrap(parcelable);
                        if (obj instanceof BinderMemberVO) {
                            BinderMemberVO binderMember = (BinderMemberVO) obj;
                            initialMembers.add(binderMember.toBinderMember());
                        } else if (obj instanceof UserObjectVO) {
                            initialMembers.add(((UserObjectVO) obj).toUserObject());
                        } else if (obj instanceof UserTeamVO) {
                            initialMembers.add(((UserTeamVO) obj).toUserTeam());
                        } else if (obj instanceof GoogleContact) {
                            initialMembers.add(obj);
                        } else if (obj instanceof LocalContact) {
                            initialMembers.add(obj);
                        }
                    }
                }

                // The seed is installed before the first fetchAllUsers, which gets no callback, so
                // the initial count loads without any limit dialog.
                viewModel.setInitialMemberList(initialMembers, null);
                viewModel.fetchAllUsers(null);
            }
        }

        // For invite type 21 invited users are preselected instead of excluded: each UserObjectVO
        // is converted, added to selectedUsers and reported as selected to the listener. Every
        // element, user or not, is removed, so the exclusion loop that follows sees an empty list.
        if (inviteType == 21) {
            if (invitedMembers != null && !invitedMembers.isEmpty()) {
                Iterator<Object> iterator = invitedMembers.iterator();
                while (iterator.hasNext()) {
                    Object obj = iterator.next();
                    if (obj instanceof UserObjectVO) {
                        User toUserObject = ((UserObjectVO) obj).toUserObject();
                        selectedUsers.add(toUserObject);
                        if (listener != null) {
                            ContactInfo<User> contactInfo = ContactInfo.createFromUser(toUserObject);
                            contactInfo.setSelected(true);
                            listener.onSelectionChanged(contactInfo);
                        }
                    }
                    iterator.remove();
                }
            }
        }

        // Already invited entities are split by kind: a user with member type 1 adds its group ID
        // to excludedUserIds, any other user adds its user ID to excludedEmails, and a team adds
        // its team ID to excludedUserIds.
        if (invitedMembers != null) {
            for (Object object : invitedMembers) {
                if (object instanceof UserObjectVO) {
                    UserObjectVO userObjectVO = (UserObjectVO) object;
                    User userObject = userObjectVO.toUserObject();
                    if (userObject.getMemberType() == 1) {
                        excludedUserIds.add(userObject.getGroupId());
                    } else {
                        excludedEmails.add(userObject.getUserId());
                    }
                } else if (object instanceof UserTeamVO) {
                    UserTeamVO userTeamVO = (UserTeamVO) object;
                    Team userTeam = userTeamVO.toUserTeam();
                    excludedUserIds.add(userTeam.getTeamId());
                }

            }
        }


    }

    @Override
    public void setCallback(ui.invite.FlowObjectDetailView listener) {
        this.listener = listener;
    }

    @Override
    public boolean canSelect(ContactItem item) {
        // The listener's veto is checked first and refuses without a dialog.
        if (listener != null && !listener.canSelect(item)) {
            return false;
        }

        // For invite types 25 and 26 every role viewer is compared with the candidate: a user
        // matches on user ID, a team on team ID, and the first match shows a not-allowed dialog
        // and refuses. Other invite types skip this loop and are allowed.
        if (inviteType == 25 || inviteType == 26) {
            for (EntityVO entityVO : roleViewers) {
                Entity entity = item.getItem();
                if (entityVO instanceof UserObjectVO && entity instanceof User) {
                    if (TextUtils.equals(((UserObjectVO) entityVO).toUserObject().getUserId(),
                            ((User) entity).getUserId())) {
                        String warningMsg = "";
                        // The message depends on the invite type; for teams it also depends on
                        // whether the candidate team reports isOwner().
                        if (inviteType == 25) {
                            warningMsg = getString(R.string.user_selection_not_allowed);
                        } else if (inviteType == 26) {
                            warningMsg = getString(R.string.user_selection_not_allowed_alt);
                        }
                        new AlertDialogBuilder(requireContext())
                                .setTitle(R.string.selection_not_allowed_title)
                                .setMessage(warningMsg)
                                .setNegativeButton(R.string.dialog_close, null)
                                .show();
                        return false;
                    }
                }
                if (entityVO instanceof UserTeamVO && entity instanceof Team) {
                    String warningMsg = "";
                    String entityVOTeamId = ((UserTeamVO) entityVO).toUserTeam().getTeamId();
                    String teamId = ((Team) entity).getTeamId();
                    if (TextUtils.equals(entityVOTeamId, teamId)) {
                        Team toUserTeam = (Team) entity;

                        if (inviteType == 25) {
                            if (toUserTeam.isOwner()) {
                                warningMsg = getString(R.string.owner_team_selection_not_allowed);
                            } else {
                                warningMsg = getString(R.string.team_selection_not_allowed);
                            }

                        } else if (inviteType == 26) {
                            if (toUserTeam.isOwner()) {
                                warningMsg = getString(R.string.owner_team_selection_not_allowed_alt);
                            } else {
                                warningMsg = getString(R.string.team_selection_not_allowed_alt);
                            }
                        }
                        new AlertDialogBuilder(requireContext())
                                .setTitle(R.string.selection_not_allowed_title)
                                .setMessage(warningMsg)
                                .setNegativeButton(R.string.dialog_close, null)
                                .show();
                        return false;
                    }
                }
            }
        }
        return true;
    }

    @Override
    public void setSelectAllEnabled(boolean enabled) {
        // Forwards to the adapter's progress indicator and does nothing before the adapter exists.
        if (adapter != null) {
            adapter.setShowProgress(enabled);
        }
    }

    @Override
    public boolean isSelectionFull() {
        // Answers whether the done action must be blocked; without applicable limits nothing is
        // ever full.
        if (!isUsersLimitApplicable()) {
            return false;
        }
        int usersCount = viewModel.getTotalCount();
        if (isExcludedContactType()) {
            // For the excluded contact type the view model total is passed less one, so a total of
            // 6 is checked as 5.
            return ErrorDialogUtil.checkUsersLimit(true, usersCount - 1);
        } else if (inviteType == 29) {
            int invitedMembersCount = 0;
            if (invitedMembers != null) {
                invitedMembersCount = invitedMembers.size();
            }

            if (invitedMembersCount + selectedUsers.size() >= 40) {
                showMaxUsersDialog();
                return true;
            }

            return false;
        } else if (inviteType == 24) {
            // Invite type 24 delegates to isMembersLimitReached, which shows its own dialog.
            return isMembersLimitReached();
        } else {
            return ErrorDialogUtil.checkCanAddUsers(getContext(), usersCount);
        }
    }

    /**
     * The 40 passed twice fills both placeholders of the format string and matches the ceiling
     * used in isSelectionFull.
     */
    private void showMaxUsersDialog() {
        new AlertDialogBuilder(requireContext())
                .setTitle(R.string.team_members_limit_title)
                .setMessage(getString(R.string.team_members_limit_format, 40, 40))
                .setNegativeButton(R.string.dialog_close, null)
                .show();
    }

    @Override
    public List<ContactInfo> getSelectedItems() {
        // Builds a fresh list in a fixed order: users, teams, typed emails, typed phone numbers;
        // an empty selection gives an empty list, never null.
        List<ContactInfo> selectedInfoItems = new ArrayList<>();
        if (selectedUsers != null && !selectedUsers.isEmpty()) {
            for (User user : selectedUsers) {
                selectedInfoItems.add(ContactInfo.createFromUser(user));
            }
        }

        if (selectedTeams != null && !selectedTeams.isEmpty()) {
            for (Team team : selectedTeams) {
                selectedInfoItems.add(ContactInfo.createFromUserTeam(team));
            }
        }

        if (googleContacts != null && !googleContacts.isEmpty()) {
            for (GoogleContact info : googleContacts) {
                selectedInfoItems.add(ContactInfo.createFromGoogleContact(info));
            }
        }

        if (localContacts != null && !localContacts.isEmpty()) {
            for (LocalContact info : localContacts) {
                selectedInfoItems.add(ContactInfo.createFromLocalContact(info));
            }
        }
        return selectedInfoItems;
    }

    /**
     * Counts invited members, invited emails, invited phone numbers and the view model total, and
     * compares the sum with a cap of 10, lowered to the session users limit when that limit is
     * non-zero: a limit of 8 makes the cap 8, a limit of 50 leaves it at 10. Reaching the cap, not
     * only passing it, shows the count dialog and returns true.
     */
    public boolean isMembersLimitReached() {
        int memberCount = 0;
        if (invitedMembers != null) {
            memberCount = invitedMembers.size();
        }

        if (invitedGoogleContacts != null) {
            memberCount += invitedGoogleContacts.size();
        }
        if (invitedLocalContacts != null) {
            memberCount += invitedLocalContacts.size();
        }
        if (viewModel != null) {
            memberCount += viewModel.getTotalCount();
        }
        int maxMembers = 10;
        if (ErrorDialogUtil.getUsersLimit() != 0) {
            maxMembers = Math.min(maxMembers, (int) ErrorDialogUtil.getUsersLimit());
        }

        if (memberCount >= maxMembers) {
            showMemberCountDialog(memberCount, maxMembers);
            return true;
        }
        return false;
    }

    private void showMemberCountDialog(int memberCount, int maxMembers) {
        // The message is the resource text followed by the count and cap in parentheses, such as
        // (10/10), formatted with the default locale.
        new AlertDialogBuilder(requireContext())
                .setTitle(R.string.members_limit_title)
                .setMessage(String.format(Locale.getDefault(),
                        "%s (%d/%d)",
                        AppContext.getResourceString(R.string.members_limit_message),
                        memberCount,
                        maxMembers))
                .setNegativeButton(R.string.dialog_close, null)
                .show();
    }

    /**
     * Returns false whenever the session flag is off; otherwise true only for the listed invite
     * types. Every members-count step, including the view model updates, is gated on this.
     */
    private boolean isUsersLimitApplicable() {
        if (!sessionUsersLimitationEnabled) {
            return false;
        }
        return inviteType == 0 ||
                inviteType == 7 ||
                inviteType == 22 ||
                inviteType == 23 ||
                inviteType == 5 ||
                inviteType == 1 ||
                inviteType == 27 ||
                inviteType == 29 ||
                inviteType == 24 ||
                inviteType == 26 ||
                inviteType == 25;
    }


    /**
     * For the excluded contact type the count less one goes to checkMaxUsers; for the special
     * contact type a non-zero board maximum is compared, and the exceed dialog appears when the
     * count is strictly greater, such as 11 against 10; every other type passes.
     */
    private boolean exceedsUsersLimit(final int usersNum) {
        Log.d(TAG, "checkUsersNumExceedMaximum(), usersNum={}", usersNum);
        if (isExcludedContactType()) {
            return ErrorDialogUtil.checkMaxUsers(true, usersNum - 1);
        } else if (isSpecialContactType()) {
            long maxUsers = ErrorDialogUtil.getBoardUsersMax();
            Log.v(TAG, "boardUsersMax={}", maxUsers);
            if (maxUsers != 0 && usersNum > maxUsers) {
                ErrorDialogUtil.showUsersExceedDialog(getContext(), usersNum, maxUsers, 0);
                return true;
            }
        }
        return false;
    }

    /**
     * Mirrors each selection change into the view model and refetches the totals; only additions
     * re-run the limit check, inside the success callback, so removals never raise a dialog and
     * fetch errors are ignored. Callers pass ContactInfo or ContactItem objects as they are.
     */
    @Override
    public void onItemSelectionChanged(Object member, boolean added) {
        Log.d(TAG, "checkUsersNumLimitation(), isAdded={}", added);
        if (!isUsersLimitApplicable()) {
            return;
        }
        if (added) {
            viewModel.addMember(member);
        } else {
            viewModel.removeMember(member);
        }

        viewModel.fetchAllUsers(new ResultCallback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> map) {
                if (added) {
                    exceedsUsersLimit(viewModel.getTotalCount());
                }
            }

            @Override
            public void onError2(int errorCode, String message) {

            }
        });
    }

    @Override
    protected void setFilterVisible(boolean visible) {
        // The filter container is hidden whatever value visible has.
        if (filterContainer != null) {
            filterContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void refreshEmptyState() {
        // With an empty adapter, search mode shows either the no-data view (excluded contact type)
        // or the no-results hint; outside search the hint is blank for invite type 28, says no
        // contacts when nothing was invited, and says no more contacts otherwise. The list is
        // hidden in every empty case.
        if (adapter != null && adapter.getItemCount() == 0) {
            if (isSearchMode) {
                if (isExcludedContactType()) {
                    emptyStateView.setVisibility(View.GONE);
                    noDataView.setVisibility(View.VISIBLE);
                } else {
                    emptyStateView.setVisibility(View.VISIBLE);
                    inviteHintText.setText(getString(R.string.no_search_results));
                    noDataView.setVisibility(View.GONE);
                }
            } else {
                emptyStateView.setVisibility(View.VISIBLE);
                if (inviteType == 28) {
                    inviteHintText.setText("");
                } else if (invitedMembers == null || invitedMembers.isEmpty())
                    inviteHintText.setText(getString(R.string.no_contacts));
                else {
                    inviteHintText.setText(getString(R.string.no_more_contacts_to_invite));
                }

                noDataView.setVisibility(View.GONE);
            }
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyStateView.setVisibility(View.GONE);
            noDataView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }

        // The done button is enabled only when the adapter reports its contacts empty; a null
        // adapter disables it.
        if (adapter != null && adapter.isContactsEmpty()) {
            if (listener != null) {
                listener.setDoneEnabled(true);
            }
        } else {
            if (listener != null) {
                listener.setDoneEnabled(false);
            }
        }
    }

    @Override
    public int getContactListType() {
        // Reports the choice mode argument, or -1 when the arguments or the key are missing;
        // showContact branches on the values 1 and 0.
        if (getArguments() == null) {
            return -1;
        }
        return getArguments().getInt("choiceMode", -1);
    }

    @Override
    public void removeSelectedItem(ContactInfo object) {
        // Undoes a selection from a ContactInfo, whose wrapped entity decides which list is
        // searched.
        Object obj = object.getItem();
        if (obj instanceof User) {
            // remove from selected list
            if (selectedUsers != null) {
                User itemToRemove = (User) obj;

                // Equality removal is tried first; if it finds nothing, the first entry that is
                // the same instance or shares the info's user ID is removed.
                if (!selectedUsers.remove(itemToRemove)) {
                    for (Iterator<User> it = selectedUsers.iterator(); it.hasNext(); ) {
                        User contact = it.next();
                        if (contact == itemToRemove ||
                                TextUtils.equals(object.getUserId2(), contact.getUserId())) {
                            // remove from selected list
                            it.remove();
                            break;
                        }
                    }
                }

                if (adapter != null) {
                    // remove the selected flag in current list
                    List<ContactItem> contacts = adapter.getContacts();
                    for (ContactItem item : contacts) {
                        Entity en = item.getItem();
                        if (en == itemToRemove || (en instanceof User && TextUtils.equals(((User) en).getUserId(), itemToRemove.getUserId()))) {
                            item.setSelected(false);
                        }
                    }

                }
            }

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

        } else if (obj instanceof Team) {
            if (selectedTeams != null) {

                Team itemToRemove = (Team) obj;

                if (!selectedTeams.remove(itemToRemove)) {
                    for (Iterator<Team> it = selectedTeams.iterator(); it.hasNext(); ) {
                        Team team = it.next();
                        if (team == itemToRemove ||
                                TextUtils.equals(object.getUserId2(), team.getTeamId())) {
                            // remove from selected list
                            it.remove();
                            break;
                        }
                    }
                }

                if (adapter != null) {
                    // remove the selected flag in current list
                    List<ContactItem> teams = adapter.getAllItems();
                    for (ContactItem item : teams) {
                        Entity en = item.getItem();
                        if (en == itemToRemove || (en instanceof Team && TextUtils.equals(((Team) en).getTeamId(), itemToRemove.getTeamId()))) {
                            item.setSelected(false);
                        }
                    }

                }
            }

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if (obj instanceof GoogleContact) {
            // Typed emails and phone numbers are removed by equals alone, and the adapter is not
            // refreshed for them.
            googleContacts.remove(obj);
        } else if (obj instanceof LocalContact) {
            localContacts.remove(obj);
        }
        // Runs for every kind, including unmatched ones, so the view model hears of each removal.
        onItemSelectionChanged(object, false);
    }

    @Override
    public void onItemCheckChanged(ContactItem item, boolean added) {
        // The item's selected flag at the time of the call decides whether it is added to or
        // removed from the selection lists.
        applySelection(item);

        if (listener != null) {
            Entity entity = item.getItem();
            ContactInfo info = ContactInfo.createFrom(entity);
            info.setSelected(item.isSelected());
            listener.onSelectionChanged(info);
        }
    }

    @Override
    public void onItemClick(ContactItem item) {
        if (!item.isEnabled()) {
            return;
        }
        // Invite type 28 keeps at most one selected entity: both lists are cleared and the clicked
        // user or team becomes the sole entry.
        if (inviteType == 28) {
            selectedUsers.clear();
            selectedTeams.clear();
            Object entity = item.getItem();
            if (entity instanceof User) {
                selectedUsers.add((User) entity);
            } else if (entity instanceof Team) {
                selectedTeams.add((Team) entity);
            }
            adapter.notifyDataSetChanged();
        }
        if (listener != null) {

            Entity entity = item.getItem();
            ContactInfo info = ContactInfo.createFrom(entity);
            info.setSelected(item.isSelected());
            listener.onSelectionChanged(info);
        }
    }

    private void applySelection(ContactItem item) {
        updateSelectedItems(item);
    }

    /**
     * Does nothing before the adapter exists or for a null item. Checking appends without looking
     * for an existing entry, so checking the same entity twice lists it twice.
     */
    private void updateSelectedItems(ContactItem item) {
        if (adapter != null && item != null) {

            boolean isChecked = item.isSelected();

            Object obj = item.getItem();
            if (isChecked) {
                if (obj instanceof User) {
                    selectedUsers.add((User) obj);
                } else if (obj instanceof Team) {
                    selectedTeams.add((Team) obj);
                }
            } else {
                if (obj instanceof User) {
                    // When equality removal fails, every entry with the same name and ID is
                    // removed; unlike removeSelectedItem, this loop does not stop at the first
                    // match.
                    if (!selectedUsers.remove(obj)) {
                        for (Iterator<User> it = selectedUsers.iterator(); it.hasNext(); ) {
                            User findUser = (User) obj;

                            User contact = it.next();
                            if (TextUtils.equals(contact.getName(), findUser.getName()) &&
                                    TextUtils.equals(contact.getId(), findUser.getId())) {
                                it.remove();
                            }
                        }
                    }
                } else if (obj instanceof Team) {

                    if (!selectedTeams.remove(obj)) {
                        for (Iterator<Team> it = selectedTeams.iterator(); it.hasNext(); ) {
                            Team findTeam = (Team) obj;

                            Team team = it.next();
                            if (TextUtils.equals(team.getName(), findTeam.getName()) &&
                                    TextUtils.equals(team.getId(), findTeam.getId())) {
                                it.remove();
                            }
                        }
                    }
                }
            }

            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showContact(User user) {
        ContactItem contactItem = ContactItem.wrap(user);
        // Invite types 25 through 28 count as flow invitations.
        boolean isFlowInvitation = inviteType == 25 || inviteType == 26 || inviteType == 27 || inviteType == 28;
        Log.d(TAG, "notifyNewInviteContactsAdded: isFlowInvitation={}", isFlowInvitation);
        int choiceMode = getContactListType();
        // In choice mode 1 the new contact is marked selected, placed at the top of the list and
        // recorded. In choice mode 0 during a flow invitation it goes through onItemClick, which
        // for type 28 replaces the selection, and becomes the adapter's selected item. Other modes
        // add nothing to the lists.
        if (choiceMode == 1) {
            contactItem.setSelected(true);
            if (adapter != null) {
                adapter.addItemToTop(contactItem);
            }
            onItemCheckChanged(contactItem, true);
        } else if (choiceMode == 0 && isFlowInvitation) {
            onItemClick(contactItem);
            if (adapter != null) {
                adapter.setSelectedItem(contactItem);
            }
        }
        // The view model hears of the contact in every branch.
        onItemSelectionChanged(contactItem, true);
    }


    @Override
    public void addGoogleContactByEmail(String email) {
        // Non-email input is ignored silently; a duplicate of an invited or already typed email
        // sends the listener a null selection and stops.
        if (!UrlUtils.isEmail(email)) {
            return;
        }
        if (invitedGoogleContacts != null) {
            for (GoogleContact contact : invitedGoogleContacts) {
                if (TextUtils.equals(contact.getEmail(), email)) {
                    // contact is already in invite list
                    if (listener != null) {
                        listener.onSelectionChanged(null);
                    }
                    return;
                }
            }
        }
        for (GoogleContact contact : googleContacts) {
            if (TextUtils.equals(contact.getEmail(), email)) {
                // contact is already in selected list
                if (listener != null) {
                    listener.onSelectionChanged(null);
                }
                return;
            }
        }
        GoogleContact contact = new GoogleContact();
        contact.setEmail(email);
        ContactInfo<GoogleContact> info = ContactInfo.createFromGoogleContact(contact);
        info.setSelected(true);
        googleContacts.add(contact);
        if (listener != null) {
            listener.onSelectionChanged(info);
        }
        onItemSelectionChanged(info, true);
    }


    @Override
    public void addLocalContactByPhone(String phone) {
        // Phone input is not validated, and duplicates of invited or typed numbers return without
        // telling the listener.
        if (invitedLocalContacts != null) {
            for (LocalContact contact : invitedLocalContacts) {
                if (TextUtils.equals(contact.getPhoneNum(), phone)) {
                    // contact is already in invite list
                    return;
                }
            }
        }
        for (LocalContact contact : localContacts) {
            if (TextUtils.equals(contact.getPhoneNum(), phone)) {
                // contact is already in selected list
                return;
            }
        }
        LocalContact contact = new LocalContact();
        contact.setPhoneNum(phone);
        ContactInfo<LocalContact> info = ContactInfo.createFromLocalContact(contact);
        info.setSelected(true);
        localContacts.add(contact);
        if (listener != null) {
            listener.onSelectionChanged(info);
        }
        onItemSelectionChanged(info, true);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.INVITE_SEARCH_BUTTON) {
            String phoneOrEmail = keywordText.getText().toString();
            // The kind added depends on whether the search hint currently shows the phone hint
            // text; anything else is treated as an email.
            if (TextUtils.equals(searchHintText.getText(), getResources().getString(R.string.SEARCH_HINT_PHONE))) {
                addLocalContactByPhone(phoneOrEmail);
            } else {
                addGoogleContactByEmail(phoneOrEmail);
            }
        } else {
            // Done is blocked when isSelectionFull reports true, which for invite types 29 and 24
            // also shows a dialog; all other clicks go to the base class.
            if ((id == R.id.done_button || id == R.id.done_menu_item)
                    && isSelectionFull()) {
                return;
            }
            super.onClick(v);
        }
    }

    @Override
    public void onListItemsPrepared(List<ContactItem> contacts) {
        // IDs are collected once so that items can be marked selected again after the list is
        // rebuilt.
        List<String> selectedUserIds = new ArrayList<>();
        for (User user : selectedUsers) {
            selectedUserIds.add(user.getUserId());
        }

        List<String> selectedTeamIds = new ArrayList<>();
        for (Team team : selectedTeams) {
            selectedTeamIds.add(team.getTeamId());
        }

        // Filters the given list in place through its iterator, so the caller's list loses every
        // dropped item.
        Iterator<ContactItem> it = contacts.iterator();
        while (it.hasNext()) {
            ContactItem item = it.next();
            Object object = item.getItem();
            if (object instanceof User) {
                User user = (User) object;
                final String emailId = user.getEmail();
                // When opened from social, users unknown to the connection manager are dropped.
                if (isOpenFromSocial() && MepCoreManager.getInstance().getConnectionManager().findUser(user.getUserId()) == null) {
                    it.remove();
                    continue;
                }
                if (excludeNoEmail && TextUtils.isEmpty(emailId)) {
                    it.remove();
                    continue;
                }
                // With the contact_exclude_pending flag set, group members whose getStatus() is not
                // 40 are dropped.
                if (isInviteLoadingOnly &&
                        user instanceof GroupMember && ((GroupMember) user).getStatus() != 40) {
                    it.remove();
                    continue;
                }
                // Users whose ID is in excludedEmails are removed from the list.
                String userId = user.getUserId();
                if (excludedEmails.contains(userId)) {
                    item.setSelected(true);
                    item.setEnabled(false);
                    it.remove();
                }
                // Remaining users get their check mark back by user ID, and users with social set
                // stay visible but disabled.
                if (selectedUserIds.contains(userId)) {
                    item.setSelected(true);
                }
                if (user.hasSocial()) {
                    item.setEnabled(false);
                }
            } else if (object instanceof Team) {
                Team team = (Team) object;
                String teamId = team.getTeamId();
                // Teams are removed when their ID is in excludedUserIds; otherwise they get their
                // check mark back by team ID.
                if (excludedUserIds.contains(teamId)) {
                    item.setSelected(true);
                    item.setEnabled(false);
                    it.remove();
                }
                if (selectedTeamIds.contains(teamId)) {
                    item.setSelected(true);
                }
            }
        }
    }
}
