/*
 * Shows a searchable, filterable list of contacts (internal users, external users, teams and
 * client groups) and drives a ContactListPresenter that loads them. The contactType bit mask picks
 * which kinds are loaded. Lifecycle hooks create the presenter, build the views and attach the
 * presenter, then detach and clean it up. Results arrive through the ContactListView callbacks
 * (setListItems, showContacts, showChatSplit, showMembers and others), which fill the
 * ContactListAdapter and toggle the empty, loading and invite views. Typed search text is
 * debounced through searchHandler before searchByKeyword runs. The filter screen returns its
 * choice through onActivityResult, and applyFilter copies that choice into contactType before
 * reloading.
 */
package app.contacts2;

import app.res.R;
import app.res.ContactsConfig;
import app.res.FeatureFlags;
import app.res.MEPClient;

import app.interactor.AppContext;
import app.config.BooleanResourceCache;
import app.dialog.AlertDialogBuilder;
import app.media2.UrlUtils;
import app.page.PageFragment;
import theme.ColorUtils;
import app.util.AppUtils;
import app.util.SsoUtils;
import app.binder2.MepCoreManager;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.PresenceInteractor;
import app.model2.BasicResource;
import app.model2.Entity;
import app.model2.Group2;
import app.model2.Team;
import app.model2.User;
import app.model2.UserRelation;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Observable;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.contact.TeamProfileDetailsActivity;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepsdk.provision.SendInvitationActivity;
import com.belrazo.mepsdk.widget.MXNoDataView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

public class ContactsFragment extends PageFragment
        implements ContactListAdapter.ItemActionListener, ContactListView, View.OnClickListener, ContactListAdapter.ContactListCallback {

    public static final String TAG = "ContactsFragment";
    public static final String ARG_CONTACT_TYPE = "contact_type";
    /**
     * Contact kinds are single-bit flags, so they combine with | and are tested with &;
     * CONTACT_ALL is 1 | 2 | 4 | 8 = 15.
     */
    public static final int CONTACT_INTERNAL_USER = 1;
    public static final int CONTACT_EXTERNAL_USER = 2;
    public static final int CONTACT_TEAM = 4;
    // used for Client Group
    public static final int CONTACT_CLIENT_GROUP = 8;
    public static final int CONTACT_ALL = CONTACT_INTERNAL_USER | CONTACT_EXTERNAL_USER | CONTACT_TEAM
            | CONTACT_CLIENT_GROUP;
    // value for intent to get filter content
    public static final String KEY_FILTER_TYPE = "contact_filter_type";
    public static final String KEY_FILTER_AVAILABLE_CLIENT = "contact_filter_available_client";
    public static final String KEY_CONTACT_PRESENCE_ENABLED = "is_User_Presence_Enabled";
    // flags from intent
    public static final String ARG_OPEN_FROM = "arg_open_from";
    public static final String OPEN_FROM_SOCIAL = "open_from_social";
    private static final String INVITE_SUPPORT_EMAIL = "invite_support_email";
    private static final String INVITE_TYPE = "invite_type";
    private static final String IS_CREATE_EDIT = "is_create_edit";
    private static final String INVITE_ENABLE_PRIVATE_MEETING = "invite_enable_private_meeting";
    private static final String IS_SHOW_INVITE_USER_IN_CONTACTS_LIST = "is_show_invite_user_in_contacts_list";
    private static final String IS_FROM_DIRECT_CONVERSATION = "is_from_direct_conversation";
    /**
     * Request code for the filter screen started from onClick; onActivityResult only applies
     * results carrying this code with RESULT_OK.
     */
    private static final int REQUEST_CONTACT_FILTER = 100;

    /**
     * Message code for the debounced search; onSearchTextChanged posts it and searchHandler
     * handles it.
     */
    private static final int MSG_WHAT_DELAY_SEARCH = 200;
    // search delay time
    private static final int SEARCH_DELAY = 800;
    public ContactListAdapter adapter;
    protected RecyclerView recyclerView;
    protected boolean isSearchMode;
    protected ContactListPresenter presenter;
    protected MXNoDataView noDataView;
    protected Button inviteButton;
    protected TextView keywordText;
    protected TextView searchHintText;
    protected View emptyStateView;
    protected TextView inviteEmailButton;
    protected TextView inviteSmsButton;
    protected TextView inviteHintText;
    /**
     * Bit mask of contact kinds that reloadContacts and searchByKeyword load. It is read from the
     * arguments in onCreate and later replaced by filterType in applyFilter.
     */
    protected int contactType = CONTACT_ALL;
    protected boolean includeExternal = false;
    protected boolean includeInactive = true;
    protected View filterContainer;
    /** The most contacts a subclass lets the user pick. */
    protected int maxItems;
    /**
     * Time of the last reload in milliseconds, or 0 meaning the next reloadContacts call is not
     * throttled.
     */
    private long lastReloadTime = 0;
    private String keyword = "";
    /**
     * True while the list is dragging or settling; showSelected skips its redraw during that time.
     */
    private boolean isScrolling = false;
    private View loadingView;
    private String openFrom;
    private View searchNoResultView;
    private TextView inviteSearchButton;
    /**
     * Lets a scroll to the bottom ask the presenter for more; reloadContacts clears it through
     * setActionEnabled(false).
     */
    private boolean isLoadMoreEnabled = true;
    /**
     * Filter chosen in the filter screen. It drives the filter label and the empty-state text, and
     * it is copied into contactType only by applyFilter.
     */
    private int filterType = CONTACT_ALL;

    private TextView filterTitleText;
    private ConstraintLayout filterLayout;
    private TextView filterCountText;
    private TextView filterLabelText;

    /**
     * Cached teams from showChatSplit. While it is non-empty, team and client-group loads filter
     * this list locally instead of asking the presenter to refresh.
     */
    private List<ContactItem> teamList = new ArrayList<>();
    /**
     * With filterType set to CONTACT_EXTERNAL_USER, limits the list to available clients; it is
     * passed to the presenter and to the filter screen.
     */
    private boolean isAvailableClientOnly = false;
    /**
     * Set in onCreate from the feature flags and only forwarded to the filter screen.
     */
    private boolean isPresenceEnabled = true;

    /**
     * Redraws every row when either MEPClient recording status or call status changes; callbacks
     * from other observables are ignored.
     */
    private Observable.OnPropertyChangedCallback dataChangeObserver = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable observable, int i) {
            if (observable == MEPClient.getRecordingStatusLiveData() || observable == MEPClient.getCallStatusLiveData()) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Gives 0 when there are no arguments or no invite type, and the other invite checks build on
     * it.
     */
    private int getInviteType() {
        if (getArguments() == null) {
            return 0;
        }
        return getArguments().getInt(INVITE_TYPE, 0);
    }

    /**
     * Invite controls are suppressed for invite types 21 and 24, for the types in
     * isExcludedContactType, for type 28 unless the screen is in create/edit mode, and when opened
     * from the social screen.
     */
    private boolean isInviteAllowed() {
        boolean inviteButtonIgnored = isInviteTypeTwentyOne() || isExcludedContactType() || isInviteTypeTwentyFour() || (isInviteTypeTwentyEight() && !isCreateEdit()) || isOpenFromSocial();
        return !inviteButtonIgnored;
    }

    /**
     * Invites the current keyword by email, using the direct-conversation intent or the
     * group-conversation intent depending on the arguments. Only the group intent gets the
     * email-off extra, and only when instant meet is enabled.
     */
    private void inviteByEmail() {
        if (isFromDirectConversation()) {
            startActivity(SendInvitationActivity.createDirectConversationIntent(getContext(), false, keyword));
        } else {
            Intent intent = SendInvitationActivity.createGroupConversationIntent(getContext(), false, keyword);
            if (MEPClient.isInstantMeetEnabled()) {
                intent.putExtra("extra_email_off", true);
            }
            startActivity(intent);
        }
    }

    /**
     * SMS counterpart of inviteByEmail; here the group intent gets the email-off extra only for
     * invite types 25 and 26.
     */
    private void inviteBySms() {
        if (isFromDirectConversation()) {
            startActivity(SendInvitationActivity.createDirectConversationIntent(getContext(), true, keyword));
        } else {
            Intent intent = SendInvitationActivity.createGroupConversationIntent(getContext(), true, keyword);
            if (getInviteType() == 25 || getInviteType() == 26) {
                intent.putExtra("extra_email_off", true);
            }
            startActivity(intent);
        }
    }

    private boolean isInviteTypeTwentyFour() {
        return getArguments() != null && getArguments().containsKey(INVITE_TYPE) && getArguments().getInt(INVITE_TYPE, 0) == 24;
    }

    private boolean isFromDirectConversation() {
        if (getArguments() != null) {
            return getArguments().getBoolean(IS_FROM_DIRECT_CONVERSATION, false);
        }
        return false;
    }

    private boolean isInviteTypeTwentyOne() {
        return getArguments() != null && getArguments().containsKey(INVITE_TYPE) && getArguments().getInt(INVITE_TYPE, 0) == 21;
    }

    /**
     * The pattern needs a leading '+' followed only by digits, so "+15551234" matches while
     * "15551234" and "+1 555" do not; a lone "+" also matches because the digit run may be empty.
     */
    public static boolean isPhoneNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return false;
        }
        Pattern pattern = Pattern.compile("^[+][0-9]*");
        Matcher matcher = pattern.matcher(number);
        return matcher.matches();
    }

    private boolean isPrivateMeetingEnabled() {
        if (getArguments() != null) {
            return getArguments().getBoolean(INVITE_ENABLE_PRIVATE_MEETING, false);
        }
        return false;
    }

    private boolean isInviteTypeTwentyEight() {
        return getInviteType() == 28;
    }

    private boolean isCreateEdit() {
        Bundle args = getArguments();
        if (args == null) {
            return false;
        }
        return args.getBoolean(IS_CREATE_EDIT, false);
    }

    private boolean isShowInviteUserInContacts() {
        Bundle args = getArguments();
        if (args == null) {
            return false;
        }
        return args.getBoolean(IS_SHOW_INVITE_USER_IN_CONTACTS_LIST, false);
    }

    /**
     * Email invites need both the argument flag and the SUPPORT_EMAIL boolean resource; without
     * arguments the result is false.
     */
    private boolean isSupportEmailInvite() {
        boolean isEnable = false;
        Bundle args = getArguments();
        if (args != null) {
            boolean isSupportEnabled = BooleanResourceCache.getInstance().isEnabled(R.bool.SUPPORT_EMAIL);
            isEnable = args.getBoolean(INVITE_SUPPORT_EMAIL, false) && isSupportEnabled;
        }
        return isEnable;
    }

    /**
     * Method-reference target that setListItems posts to the RecyclerView, so the presence query
     * runs after the new rows are laid out.
     */
    private void queryPresenceAfterLayout() {
        queryPresence();
    }

    /**
     * Positive-button handler of the error dialog; it reruns the search with whatever keyword is
     * current, ignoring the dialog and button.
     */
    private void retrySearch(DialogInterface dialog, int whichButton) {
        searchByKeyword();
    }

    /**
     * Asks the presenter to refresh only while no teams are cached; otherwise it re-filters the
     * cached teams. loadTeamList follows the same rule.
     */
    private void loadClientGroupList() {
        if (teamList.isEmpty()) {
            Log.d(TAG, "loadClientGroupList from server");
            presenter.onRefresh();
        } else {
            Log.d(TAG, "loadClientGroupList set local");
            filterLocalList();
        }
    }

    private void loadTeamList() {
        if (teamList.isEmpty()) {
            Log.d(TAG, "loadTeamList from server");
            presenter.onRefresh();
        } else {
            Log.d(TAG, "loadTeamList set local");
            filterLocalList();
        }
    }

    /**
     * Collects the users in the visible rows and passes them to presenter.onItemsLoaded so
     * presence is fetched only for what is on screen. It does nothing while the list is hidden or
     * not yet created.
     */
    private void queryPresence() {
        if (adapter == null || recyclerView == null || !recyclerView.isShown()) {
            Log.d(TAG, "queryPresence mRecyclerView.isShown() = {}", recyclerView != null && recyclerView.isShown());
            return;
        }
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        int firstPosition = -1;
        int lastPosition = -1;
        if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
            firstPosition = linearLayoutManager.findFirstVisibleItemPosition();
            lastPosition = linearLayoutManager.findLastVisibleItemPosition();
        }
        final List<ContactItem> contactListAdapter = adapter.getContacts();
        // findFirstVisibleItemPosition gives -1 (NO_POSITION) on an empty list or a non-linear
        // layout manager, so it is clamped to 0 before sublisting.
        if (firstPosition < 0) {
            firstPosition = 0;
        }
        // Skips the query when no last visible row exists (-1) or the position lies beyond the
        // adapter's contact list.
        if (lastPosition >= 0 && lastPosition <= contactListAdapter.size()) {
            Log.d(TAG, "queryPresence firstPos = {} lastPos = {}", firstPosition, lastPosition);
            List<User> users = new ArrayList<>();
            for (ContactItem item : contactListAdapter.subList(firstPosition, lastPosition)) {
                Entity result = item.getItem();
                if (result instanceof User) {
                    users.add((User) result);
                }
            }
            if (presenter != null) {
                presenter.onItemsLoaded(users);
            }
        }
    }

    /**
     * Used by the empty-state invite button: returns to CONTACT_ALL without the available-client
     * limit and reloads.
     */
    private void resetFilter() {
        filterType = CONTACT_ALL;
        isAvailableClientOnly = false;
        applyFilter();
    }

    /**
     * Runs only with a non-empty keyword and a presenter. Scope comes from the contactType bits: 1
     * gives INTERNAL, 2 gives EXTERNAL, 3 and 15 keep ALL, and 4 or 8 alone (no user bits) set
     * canSearch false so the adapter is just refreshed.
     */
    private void searchByKeyword() {
        Log.i(TAG, "searchByKeyword keyword = " + keyword);
        if (presenter != null && !TextUtils.isEmpty(keyword)) {
            if (adapter != null) {
                adapter.setSearchText(keyword);
            }
            boolean canSearch = false;
            ContactScope scope = ContactScope.ALL;
            if (ContactsConfig.isContactsEnabled()) {
                canSearch = true;
                // CONTACT_ALL skips this block, so the adapter is not cleared and the scope stays
                // ALL.
                if (contactType != CONTACT_ALL) {
                    if ((contactType & CONTACT_TEAM) != 0 || (contactType & CONTACT_CLIENT_GROUP) != 0) {
                        if (adapter != null) {
                            adapter.clearTeams();
                        }
                    } else {
                        if (adapter != null) {
                            adapter.clearAllItems();
                        }
                    }
                    if ((contactType & CONTACT_INTERNAL_USER) != 0 && (contactType & CONTACT_EXTERNAL_USER) == 0) {
                        scope = ContactScope.INTERNAL;
                    } else if ((contactType & CONTACT_INTERNAL_USER) == 0 && (contactType & CONTACT_EXTERNAL_USER) != 0) {
                        scope = ContactScope.EXTERNAL;
                    } else if ((contactType & CONTACT_INTERNAL_USER) == 0 || (contactType & CONTACT_EXTERNAL_USER) == 0) {
                        canSearch = false;
                    }
                }
            }
            if (canSearch) {
                presenter.onContactSelected(keyword, includeExternal, includeInactive, scope, isAvailableClientOnly);
            } else {
                // no search
                if (adapter != null) {
                    adapter.refresh();
                }
            }
        }
    }

    /**
     * Rebuilds the adapter items from teamList: teams of type 10 are kept under the CONTACT_TEAM
     * bit, and teams of type 20 under the CONTACT_CLIENT_GROUP bit when the current group enables
     * client groups. A team kind whose bit is clear is dropped.
     */
    private void filterLocalList() {
        List<ContactItem> filterList = new ArrayList<>();
        for (ContactItem contactItem : teamList) {
            Entity entity = contactItem.getItem();
            if ((contactType & CONTACT_TEAM) != 0 && entity instanceof Team) {
                Team team = (Team) entity;
                if (team.getTeamType() == 10) {
                    filterList.add(contactItem);
                }
            }
            // The current group is read again for each cached item, and it must be non-null
            // whenever teamList has entries.
            Group2 group = MepCoreManager.getInstance().getSessionManager().getCurrentGroup();
            if (group.isClientGroupEnabled() && (contactType & CONTACT_CLIENT_GROUP) != 0 && entity instanceof Team) {
                Team team = (Team) entity;
                if (team.getTeamType() == 20) {
                    filterList.add(contactItem);
                }
            }
        }
        if (adapter != null) {
            adapter.setAllItems(filterList);
        }
    }

    private void openContactProfile(User contact) {
        if (contact != null) {
            startActivity(ProfileDetailsActivity.newIntent(getHostActivity(), contact));
        }
    }

    private void openTeamProfile(Team team) {
        if (team != null) {
            startActivity(TeamProfileDetailsActivity.createIntentForTeam(getHostActivity(), team, false));
        }
    }

    /**
     * Order matters. The filter views and the title read filterType, contactType is replaced, and
     * lastReloadTime is zeroed so the five-second throttle in reloadContacts cannot swallow the
     * reload.
     */
    private void applyFilter() {
        updateFilterViews();
        contactType = filterType;
        lastReloadTime = 0;
        updateTitle(false);
        reloadContacts();
    }

    /**
     * The base list lets every item be selected and never reports a full selection; both are
     * public and can be overridden.
     */
    @Override
    public boolean canSelect(ContactItem contactItem) {
        return true;
    }

    @Override
    public boolean isSelectionFull() {
        return false;
    }

    /**
     * Puts a newly reported user at the top when its kind matches contactType: internal users need
     * bit 1 and guest users need bit 2. Nothing is added under the external-only,
     * available-clients-only filter.
     */
    @Override
    public void showContact(User newUser) {
        if (contactType == CONTACT_EXTERNAL_USER && isAvailableClientOnly) {
            return;
        }
        if ((newUser.isInternalUser() && ((contactType & CONTACT_INTERNAL_USER) != 0))
                || (newUser.isGuestUser() && ((contactType & CONTACT_EXTERNAL_USER) != 0))) {
            if (adapter != null)
                adapter.addItemToTop(ContactItem.wrap(newUser));
        }
    }

    /**
     * Finds the views, builds the adapter and listeners, and decides which invite controls show.
     * It then attaches the presenter and runs the first reload, which assumes onCreate has already
     * created the presenter.
     */
    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        super.onCreateViewLazy(savedInstanceState);
        super.setContentLayout(R.layout.FRAGMENT_CONTACTS);
        Log.i(TAG, "onCreateViewLazy mKeyword = " + keyword + "No 2 mIsSearchModel = " + isSearchMode);
        recyclerView = super.findViewById(R.id.RECYCLER_VIEW);
        recyclerView.setItemAnimator(null);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // The mode comes from getContactListType, which subclasses use to change how the adapter
        // presents the list.
        adapter = new ContactListAdapter(getHostActivity(), this);
        adapter.setMode(getContactListType());
        if (!TextUtils.isEmpty(openFrom)) {
            adapter.setFilterName(openFrom);
        }
        adapter.setListener(this);

        recyclerView.setAdapter(adapter);
        // Every scroll state change hides the keyboard. Only the idle state triggers paging and a
        // presence query for the rows now visible.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                UiUtils.hideKeyboard(getHostActivity());
                // scroll state idle
                if (newState == 0) {
                    isScrolling = false;
                    int lastPosition = -1;
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    if (layoutManager instanceof LinearLayoutManager) {
                        lastPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                    }

                    Log.d(TAG, "SCROLL_STATE_IDLE lastPosition = {} itemCount = {}", lastPosition, recyclerView.getLayoutManager().getItemCount());
                    // Paging starts only when the very last item is visible: for 20 items, last
                    // position 19 equals getItemCount() - 1. In search mode the presenter receives
                    // the keyword; otherwise the external-only mask chooses a separate presenter
                    // call.
                    if (lastPosition == recyclerView.getLayoutManager().getItemCount() - 1) {
                        if (presenter != null && isLoadMoreEnabled) {
                            Log.d(TAG, "loadNextPage isLoadMoreEnable = " + isLoadMoreEnabled);
                            if (isSearchMode) {
                                presenter.showError(keyword, includeExternal);
                            } else {
                                if ((contactType & CONTACT_INTERNAL_USER) == 0 && (contactType & CONTACT_EXTERNAL_USER) != 0) {
                                    presenter.setRefreshing(includeExternal);
                                } else {
                                    presenter.setEmptyState(includeExternal);
                                }
                            }
                        }
                        if (adapter != null) {
                            adapter.setLoadingMore(isLoadMoreEnabled);
                        }
                    }
                    queryPresence();
                } else {
                    isScrolling = true;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

        });
        // updateTitle below runs only after noDataView is found, because it writes into that view.
        adapter.refresh();
        noDataView = super.findViewById(R.id.NO_DATA_VIEW);
        inviteButton = super.findViewById(R.id.INVITE_BUTTON);
        inviteButton.setOnClickListener(this);

        loadingView = super.findViewById(R.id.LOADING_VIEW);
        updateTitle(false);
        inviteSearchButton = super.findViewById(R.id.INVITE_SEARCH_BUTTON);
        inviteSearchButton.setText("+" + getString(R.string.INVITE_PREFIX));
        inviteSearchButton.setOnClickListener(this);
        keywordText = super.findViewById(R.id.KEYWORD_TEXT);
        searchNoResultView = super.findViewById(R.id.SEARCH_NO_RESULT);
        searchHintText = super.findViewById(R.id.SEARCH_HINT_TEXT);
        emptyStateView = super.findViewById(R.id.EMPTY_STATE_VIEW);

        // Integration-app groups hide both invite paths regardless of the other conditions.
        boolean otherIntegration = MepCoreManager.getInstance().getSessionManager().getCurrentGroup()
                .isOtherIntegrationAppsEnabled();

        boolean allowed = isInviteAllowed();
        Log.d(TAG, "onCreateViewLazy: ignored={}", allowed);

        // Internal invites drive the SMS button and the list footer, which onFooterClick routes to
        // inviteBySms.
        boolean inviteInternalEnabled = MEPClient.isUnlinkedCustomer()
                && ((contactType & CONTACT_INTERNAL_USER) != 0)
                && allowed
                && !otherIntegration;
        // Client invites drive the email button and the list header, which onHeaderClick routes to
        // inviteByEmail.
        boolean inviteClientEnabled = MEPClient.isTimeoutCheckNeeded()
                && ((contactType & CONTACT_EXTERNAL_USER) != 0)
                && allowed
                && !otherIntegration;

        if (getInviteType() == 29) {
            inviteClientEnabled = false;
        }
        Log.d(TAG, "onCreateViewLazy: inviteInternalEnabled={}, inviteClientEnabled={}",
                inviteInternalEnabled, inviteClientEnabled);
        // The header and footer appear only when the arguments also ask to show the invite row in
        // the contacts list.
        adapter.setShowHeader(inviteClientEnabled && isShowInviteUserInContacts());
        adapter.setShowFooter(inviteInternalEnabled && isShowInviteUserInContacts());
        inviteEmailButton = super.findViewById(R.id.INVITE_EMAIL_BUTTON);
        inviteEmailButton.setVisibility(inviteClientEnabled ? VISIBLE : GONE);
        inviteEmailButton.setOnClickListener(this);
        inviteSmsButton = super.findViewById(R.id.INVITE_SMS_BUTTON);
        inviteSmsButton.setVisibility(inviteInternalEnabled ? VISIBLE : GONE);
        inviteSmsButton.setOnClickListener(this);
        inviteHintText = super.findViewById(R.id.INVITE_HINT_TEXT);
        // Each addOnPropertyChangedCallback here is matched by a removeOnPropertyChangedCallback call with the same observer in
        // onDestroyView. Keep the two in step.
        MEPClient.getRecordingStatusLiveData().addOnPropertyChangedCallback(dataChangeObserver);
        MEPClient.getCallStatusLiveData().addOnPropertyChangedCallback(dataChangeObserver);
        // refreshEmptyState runs whenever the adapter invokes onChanged() on its observers, so the empty
        // view follows adapter changes without explicit calls.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                refreshEmptyState();
            }
        });
        filterContainer = super.findViewById(R.id.FILTER_CONTAINER);
        filterTitleText = super.findViewById(R.id.FILTER_TITLE_TEXT);
        filterLayout = super.findViewById(R.id.FILTER_LAYOUT);
        filterLayout.setOnClickListener(this);
        filterCountText = super.findViewById(R.id.FILTER_COUNT_TEXT);
        filterLabelText = super.findViewById(R.id.FILTER_LABEL_TEXT);
        updateFilterViews();
        // The presenter is attached only after every view field is assigned, so its callbacks can
        // touch the views; reloadContacts then starts the first load.
        presenter.attachView(this);
        reloadContacts();
    }

    @Override
    protected void onResumeLazy() {
        super.onResumeLazy();
        Log.i(TAG, "onResumeLazy mKeyword = " + keyword + " No3 mIsSearchModel = " + isSearchMode);
    }

    /**
     * Wraps each user as a ContactItem, gives subclasses a chance to add items, and passes the
     * batch to the adapter together with the refresh flag; a null or empty list gives an empty
     * batch.
     */
    @Override
    public void showContacts(List<? extends User> data, boolean isRefresh) {
        List<ContactItem> items = new ArrayList<>();

        if (data != null && !data.isEmpty()) {
            for (User contact : data) {
                ContactItem item = ContactItem.wrap(contact);
                items.add(item);
            }
        }
        onListItemsPrepared(items);
        if (adapter != null) {
            adapter.addTeams(items, isRefresh);
        }
    }

    /**
     * Wraps the users as ContactItems and passes them to adapter.removeTeams; a null list passes
     * an empty one.
     */
    @Override
    public void showSearchResults(List<? extends User> items) {
        List<ContactItem> contactList = new ArrayList<>();

        if (items != null && !items.isEmpty()) {
            for (User contact : items) {
                ContactItem item = ContactItem.wrap(contact);
                contactList.add(item);
            }
        }
        if (adapter != null) {
            adapter.removeTeams(contactList);
        }
    }

    /**
     * Subclass can add prepared local items to list
     *
     * @param contacts initial list
     */
    public void onListItemsPrepared(List<ContactItem> contacts) {
    }

    /**
     * With no items, noDataView replaces the list. The invite button, which resets the filter,
     * shows only when a filter is active and search is off. emptyStateView is hidden in both
     * branches.
     */
    protected void refreshEmptyState() {
        if (adapter != null && adapter.getItemCount() == 0) {
            emptyStateView.setVisibility(GONE);
            noDataView.setVisibility(VISIBLE);
            if ((filterType == CONTACT_ALL || isSearchMode)) {
                inviteButton.setVisibility(GONE);
            } else {
                inviteButton.setVisibility(VISIBLE);
            }
            recyclerView.setVisibility(GONE);
        } else {
            emptyStateView.setVisibility(GONE);
            noDataView.setVisibility(GONE);
            inviteButton.setVisibility(GONE);
            recyclerView.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onHeaderClick() {
        inviteByEmail();
    }

    /**
     * Returns -1 here and is passed to adapter.setMode; subclasses return their own list mode.
     */
    public int getContactListType() {
        return -1;
    }

    /** Searches the contacts for the text (searchByKeyword). */
    public void search(String text) {
        keyword = text == null ? "" : text;
        searchByKeyword();
    }

    /** showSearchView. */
    public void setSearchMode(boolean searchOn) {
        showSearchView(searchOn);
    }

    /**
     * Hides the list and no-data views until results arrive, hides the filter while searching and
     * sets the presenter's multi-select mode. Leaving search clears the keyword and forces a
     * reload. Nothing happens while there is no host activity.
     */
    public void showSearchView(boolean show) {
        Log.i(TAG, "showSearchView show={}", show);
        if (getHostActivity() == null) {
            return;
        }
        updateTitle(show);
        isSearchMode = show;
        if (adapter != null) {
            adapter.setSearchEnabled(show);
        }
        if (noDataView != null) {
            noDataView.setVisibility(GONE);
        }

        if (inviteButton != null) {
            inviteButton.setVisibility(GONE);
        }

        if (recyclerView != null) {
            recyclerView.setVisibility(GONE);
        }
        setFilterVisible(!show);
        if (presenter != null) {
            presenter.setMultiSelect(show);
        }
        if (!show) {
            lastReloadTime = 0;
            keyword = "";
            reloadContacts();
        }
    }

    /**
     * When email-invite search applies, the no-result row stays visible unless a listed user's
     * email equals the typed text exactly, including letter case.
     */
    @Override
    public void onItemsChanged(List<ContactItem> items) {
        if (searchNoResultView == null || keywordText == null) {
            return;
        }
        String keywordStr = keywordText.getText().toString();
        if (!TextUtils.isEmpty(keywordStr) && isSearchMode && isSupportEmailInvite() && !isPrivateMeetingEnabled()) {
            for (ContactItem contactItem : items) {
                Entity entity = contactItem.getItem();
                if (entity instanceof User && ((User) entity).getEmail().equals(keywordStr)) {
                    searchNoResultView.setVisibility(GONE);
                    return;
                }
            }
            searchNoResultView.setVisibility(VISIBLE);
        }
    }

    /**
     * True for invite types 1, 27 and 26.
     */
    protected boolean isSpecialContactType() {
        int type = getInviteType();
        return (type == 1 || type == 27
                || type == 26);
    }

    /**
     * Copies each matching presence status into its user's order for every adapter row, comparing
     * each row with each presence entry, then redraws the whole list.
     */
    @Override
    public void showMembers(Collection<PresenceInteractor.PresenceData> data) {
        Log.i(TAG, "mIsSearchModel = {}, notifyPresenceUpdatedForSearchResult = {} ", isSearchMode, data);
        if (adapter == null) {
            return;
        }
        for (ContactItem item : adapter.getContacts()) {
            for (PresenceInteractor.PresenceData presenceData : data) {
                if (item.getItem() instanceof User && presenceData.userId.equals(((User) item.getItem()).getUserId())) {
                    ((User) item.getItem()).setOrder(presenceData.status);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    protected boolean isOpenFromSocial() {
        return TextUtils.equals(openFrom, OPEN_FROM_SOCIAL);
    }


    /**
     * Both progress calls assume the views exist, because loadingView and recyclerView are used
     * without null checks.
     */
    @Override
    public void showProgress() {
        loadingView.setVisibility(VISIBLE);
        recyclerView.setVisibility(GONE);
    }

    @Override
    public void hideProgress() {
        loadingView.setVisibility(GONE);
        recyclerView.setVisibility(VISIBLE);
    }

    /**
     * Redraws the rows for the new selection unless a scroll is in progress, which avoids
     * rebinding rows mid-scroll.
     */
    @Override
    public void showSelected(List<? extends User> selectedUsers) {
        Log.i(TAG, "notifyPresenceUpdated mIsScrolling = " + isScrolling);
        if (adapter != null && !isScrolling) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * True for invite types 7, 22, 23 and 5; isInviteAllowed uses it to hide invite controls.
     */
    protected boolean isExcludedContactType() {
        int type = getInviteType();
        return (type == 7 || type == 22
                || type == 23 || type == 5);
    }

    /**
     * Replaces the team cache with the active teams followed by the archived teams, then filters
     * it into the adapter by contactType. Both lists must be non-null because each is iterated.
     */
    @Override
    public void showChatSplit(List<Team> teams, List<Team> archivedTeams) {
        Log.d(TAG, "setTeamListItems teams size = " + (teams != null ? teams.size() : 0));
        teamList.clear();
        for (Team team : teams) {
            teamList.add(ContactItem.wrap(team));
        }
        for (Team team : archivedTeams) {
            teamList.add(ContactItem.wrap(team));
        }
        onListItemsPrepared(teamList);
        filterLocalList();
    }

    @Override
    public void onFooterClick() {
        inviteBySms();
    }

    /**
     * Hides the keyboard and the loading view, then shows an error dialog. Error code 3000 selects
     * the limit texts. Retry reruns searchByKeyword, and cancel just closes the dialog.
     */
    @Override
    public void showToast(int errorCode, String message) {
        UiUtils.hideKeyboard(getHostActivity());
        loadingView.setVisibility(GONE);
        AlertDialogBuilder builder = new AlertDialogBuilder(getHostActivity());

        if (errorCode == 3000) {
            builder.setTitle(R.string.ERROR_TITLE_LIMIT).setMessage(R.string.ERROR_MESSAGE_LIMIT);
        } else {
            builder.setTitle(R.string.ERROR_TITLE).setMessage(R.string.ERROR_MESSAGE);
        }
        builder.setNegativeButton(R.string.BUTTON_CANCEL, null).setPositiveButton(R.string.BUTTON_RETRY,
                (dialog, which) -> {
                    retrySearch(dialog, which);
                }).show();
    }

    @Override
    public void onItemCheckChanged(ContactItem item, boolean selected) {

    }

    @Override
    public void onItemBound(ContactListAdapter.ContactViewHolder viewHolder, ContactItem item) {

    }

    /**
     * A user opens the profile found by the connection manager's user lookup, then its team lookup
     * by the same id, and falls back to the tapped user itself. Hidden teams are not opened.
     */
    @Override
    public void onItemClick(ContactItem item) {
        Entity selectedItem = item.getItem();
        if (selectedItem instanceof User) {
            UserRelation contact = MepCoreManager.getInstance().getConnectionManager().findUser(((User) selectedItem).getUserId());
            if (contact != null) {
                openContactProfile(contact);
            } else {
                BasicResource member = MepCoreManager.getInstance().getConnectionManager().findTeam(((User) selectedItem).getUserId());
                if (member != null) {
                    openContactProfile(member);
                } else {
                    openContactProfile((User) selectedItem);
                }
            }

        } else if (selectedItem instanceof Team) {
            Team team = (Team) selectedItem;
            if (!team.isHidden()) {
                openTeamProfile(team);
            }
        }
    }

    /**
     * The filter screen returns its choice here. The intent must carry extras on RESULT_OK, and a
     * missing filter type reads as 0 from Bundle.getInt.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CONTACT_FILTER && resultCode == Activity.RESULT_OK) {
            filterType = data.getExtras().getInt(KEY_FILTER_TYPE);
            isAvailableClientOnly = data.getExtras().getBoolean(KEY_FILTER_AVAILABLE_CLIENT, false);
            applyFilter();
        }
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.INVITE_EMAIL_BUTTON) {
            inviteByEmail();
        } else if (vId == R.id.INVITE_SMS_BUTTON) {
            inviteBySms();
        } else if (vId == R.id.FILTER_LAYOUT) {
            // Sends the current filter state so the filter screen opens with it selected; the
            // chosen result comes back through onActivityResult with REQUEST_CONTACT_FILTER.
            Bundle args = new Bundle();
            args.putSerializable(KEY_FILTER_TYPE, filterType);
            args.putBoolean(KEY_FILTER_AVAILABLE_CLIENT, isAvailableClientOnly);
            args.putBoolean(KEY_CONTACT_PRESENCE_ENABLED, isPresenceEnabled);
            UiUtils.startStackFromFragment(getHostActivity(), this, REQUEST_CONTACT_FILTER, MXStackActivity.class,
                    ContactFilterFragment.class.getName(), args);
        } else if (vId == R.id.INVITE_SEARCH_BUTTON) {
            // The typed address is invited: a phone number (the phone hint) by SMS, else by email.
            if (TextUtils.equals(searchHintText.getText(), getString(R.string.SEARCH_HINT_PHONE))) {
                inviteBySms();
            } else {
                inviteByEmail();
            }
        } else if (vId == R.id.INVITE_BUTTON) {
            // The empty-state invite button clears the filter instead of sending an invitation.
            resetFilter();
        }
    }

    /**
     * Reads the contact kinds and opener from the arguments and creates the presenter, tied to
     * this fragment's lifecycle scope. This runs before onCreateViewLazy attaches the presenter to
     * the view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate mKeyword = " + keyword + " No 1 mIsSearchModel = " + isSearchMode);
        boolean presenceBlocked = FeatureFlags.isPresenceBlocked();
        // Presence counts as enabled only when the feature is on and not blocked.
        isPresenceEnabled = FeatureFlags.isPresenceEnabled() && !presenceBlocked;
        if (getArguments() != null) {
            // Bundle.getInt returns 0 for a missing key, which sets no contact kinds; without
            // arguments the CONTACT_ALL default stays.
            contactType = getArguments().getInt(ContactsFragment.ARG_CONTACT_TYPE);
            openFrom = getArguments().getString(ContactsFragment.ARG_OPEN_FROM, "");
        }
        presenter = new ContactsPresenterImpl(LifecycleOwnerKt.getLifecycleScope(this));
        presenter.initialize(null);
    }

    /**
     * After this the presenter is null, so a later reloadContacts only logs a warning and returns.
     */
    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        super.onDestroy();
    }

    /**
     * Detaches the view from the presenter and removes dataChangeObserver from both status
     * sources, so neither keeps pointing at the destroyed views.
     */
    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.detachView();
        }
        MEPClient.getRecordingStatusLiveData().removeOnPropertyChangedCallback(dataChangeObserver);
        MEPClient.getCallStatusLiveData().removeOnPropertyChangedCallback(dataChangeObserver);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume mKeyword = " + keyword + "No4 mIsSearchModel = " + isSearchMode);
    }

    /**
     * Neither the keyword, the filter nor search mode is written to outState, so a recreated
     * fragment starts from the defaults.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Updates the invite row for the trimmed text on every change. In search mode it also clears
     * the results and restarts the debounce timer, so a search runs only after typing pauses.
     */
    public void onSearchTextChanged(String searchKeyword) {
        Log.i(TAG, "search keyword = " + searchKeyword);
        String keywordStr = searchKeyword.trim();
        if (keywordText != null) {
            keywordText.setText(keywordStr);
            boolean isOrgPhoneEnabled = MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isPhoneNumberSignUpEnabled();
            // A number in "+digits" form takes the phone hint only if the current group allows
            // phone sign-up; the hint text later decides SMS or email in onClick.
            if (isPhoneNumber(keywordStr) && isOrgPhoneEnabled) {
                searchHintText.setText(R.string.SEARCH_HINT_PHONE);
                inviteSearchButton.setEnabled(AppUtils.login(keywordStr));
            } else {
                inviteSearchButton.setEnabled(UrlUtils.isEmail(keywordStr));
                searchHintText.setText(R.string.SEARCH_HINT_DEFAULT);
            }
        }

        // searchNoResultView is used without a null check, so this method expects the views to
        // exist.
        if (!TextUtils.isEmpty(keywordStr) && isSearchMode && isSupportEmailInvite() && !isPrivateMeetingEnabled()) {
            searchNoResultView.setVisibility(VISIBLE);
        } else {
            searchNoResultView.setVisibility(GONE);
        }
        if (!isSearchMode) {
            return;
        }
        if (adapter != null) {
            adapter.clearTeams();
        }
        if (noDataView != null) {
            noDataView.setVisibility(GONE);
        }

        if (inviteButton != null) {
            inviteButton.setVisibility(GONE);
        }
        if (emptyStateView != null) {
            emptyStateView.setVisibility(GONE);
        }

        if (recyclerView != null) {
            recyclerView.setVisibility(GONE);
        }
        this.keyword = keywordStr;
        // Each change cancels the pending search and reschedules it. Keys typed 100 ms apart yield
        // one search 800 ms after the last key.
        searchHandler.removeMessages(MSG_WHAT_DELAY_SEARCH);
        searchHandler.sendEmptyMessageDelayed(MSG_WHAT_DELAY_SEARCH, SEARCH_DELAY);
    }

    /**
     * Clears the adapter and reloads according to contactType, except when a reload ran within the
     * last five seconds. For example, after a reload at 10000 ms, a call at 13000 ms is skipped
     * and one at 15000 ms proceeds.
     */
    public void reloadContacts() {
        if (presenter == null) {
            Log.w(TAG, "reload: presenter not initialized!");
            return;
        }

        long curTime = System.currentTimeMillis();
        if (lastReloadTime != 0 && curTime - lastReloadTime < 5 * 1000) {
            return;
        }
        lastReloadTime = curTime;

        // Turning paging off here also resets the adapter's loading-more state and re-evaluates
        // the empty state.
        setActionEnabled(false);

        if (adapter != null) {
            adapter.clearAllItems();
            adapter.clearTeams();
        }
        recyclerView.scrollToPosition(0);
        Log.d(TAG, "reload mSupportContactType = {}", contactType);
        // CONTACT_ALL loads teams plus all users. Otherwise each bit adds its load, and a mask
        // with neither user bit requests no user scope.
        if (contactType == CONTACT_ALL) {
            loadTeamList();
            presenter.setScope(ContactScope.ALL, includeExternal, includeInactive);
        } else {
            if ((contactType & CONTACT_TEAM) != 0) {
                loadTeamList();
            }
            if ((contactType & CONTACT_CLIENT_GROUP) != 0) {
                loadClientGroupList();
            }

            if ((contactType & CONTACT_INTERNAL_USER) != 0 && (contactType & CONTACT_EXTERNAL_USER) == 0) {
                presenter.setScope(ContactScope.INTERNAL, includeExternal, includeInactive);
            } else if ((contactType & CONTACT_INTERNAL_USER) == 0 && (contactType & CONTACT_EXTERNAL_USER) != 0) {
                // The external-only mask takes a separate presenter call, which also receives the
                // available-clients limit.
                presenter.updateSelectionState(includeExternal, includeInactive, isAvailableClientOnly);
            } else if ((CONTACT_INTERNAL_USER & contactType) != 0 && (contactType & CONTACT_EXTERNAL_USER) != 0) {
                presenter.setScope(ContactScope.ALL, includeExternal, includeInactive);
            }
        }
    }

    /**
     * Besides toggling paging, this refreshes the empty state, except for the social screen.
     */
    @Override
    public void setActionEnabled(boolean enabled) {
        isLoadMoreEnabled = enabled;
        if (adapter != null) {
            adapter.setLoadingMore(enabled);
        }
        if (!TextUtils.equals(openFrom, OPEN_FROM_SOCIAL))
            refreshEmptyState();
    }

    /**
     * Replaces the adapter's user items with the wrapped users, after the subclass hook has run,
     * then refreshes the list and the empty state.
     */
    @Override
    public void setListItems(List<? extends User> data) {
        Log.d(TAG, "setListItems data size = " + (data != null ? data.size() : 0));

        List<ContactItem> contactList = new ArrayList<>();

        if (data != null && !data.isEmpty()) {
            for (User contact : data) {
                ContactItem item = ContactItem.wrap(contact);
                contactList.add(item);
            }
        }
        onListItemsPrepared(contactList);

        if (adapter != null) {
            adapter.setTeams(contactList);
            adapter.refresh();
        }
        refreshEmptyState();
        // Posting defers the presence query until after layout, so the visible positions reflect
        // the new rows.
        recyclerView.post(ContactsFragment.this::queryPresenceAfterLayout);

    }

    /**
     * Hiding the page turns multi-select off. Showing it reloads, which the five-second throttle
     * may skip.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) {
            if (presenter != null) {
                presenter.setMultiSelect(false);
            }
        } else {
            if (presenter != null) {
                reloadContacts();
            }
        }
    }

    /**
     * Picks the no-data texts in priority order: search results, social screen, active filter,
     * then the default contacts text. The default keeps its info line only when phone setup or
     * direct sign-in guidance applies; otherwise it clears both title and info.
     */
    public void updateTitle(boolean isShowSearch) {
        if (isShowSearch) {
            noDataView.setTitle(AppContext.getResourceString(R.string.SEARCH_RESULTS_TITLE));
            noDataView.setInfo(AppContext.getResourceString(R.string.SEARCH_RESULTS_INFO));
        } else if (TextUtils.equals(openFrom, OPEN_FROM_SOCIAL)) {
            noDataView.setTitle(AppContext.getResourceString(R.string.SOCIAL_TITLE));
            noDataView.setInfo(AppContext.getResourceString(R.string.SOCIAL_INFO));
        } else if (filterType != CONTACT_ALL) {
            noDataView.setTitle(AppContext.getResourceString(R.string.SEARCH_RESULTS_TITLE));
            noDataView.setInfo(AppContext.getResourceString(R.string.FILTERED_INFO));
        } else {
            noDataView.setTitle(AppContext.getResourceString(R.string.CONTACTS_TITLE));
            Group2 orgData = MepCoreManager.getInstance().getSessionManager().getCurrentGroup();
            // Phone setup info applies when user creation is allowed, QR codes are enabled and the
            // current user has no phone number.
            boolean isPhoneSetupInfoEnabled = !orgData.isUserCreationDisabled() && MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isQrCodeEnabled()
                    && TextUtils.isEmpty(MyProfileInteractorImpl.getInstance().getCurrentUser().getPhoneNumber());
            // This second condition needs user creation allowed, the notification manager enabled
            // and allowed, and no SSO configured.
            boolean isDirectIdpUser = !orgData.isUserCreationDisabled() && MepCoreManager.getInstance().getNotificationManager().isEnabled()
                    && !SsoUtils.isSsoConfigured() && MepCoreManager.getInstance().getNotificationManager().isAllowed();
            if (isDirectIdpUser || isPhoneSetupInfoEnabled) {
                noDataView.setInfo(AppContext.getResourceString(R.string.PHONE_SETUP_INFO));
            } else {
                noDataView.setTitle("");
                noDataView.setInfo("");
            }
        }
    }

    @Override
    public void onItemSelectionChanged(Object item, boolean selected) {

    }

    protected void setFilterVisible(boolean visible) {
        if (filterContainer != null) {
            filterContainer.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    @Override
    protected boolean shouldLazyLoad() {
        return true;
    }

    /**
     * Shows the filter bar and marks it as active or plain. An active filter gets accent-colored
     * text, a count badge of "1", a tinted background and a tinted filter icon; plain resets all
     * of these.
     */
    protected void updateFilterViews() {
        setFilterVisible(true);
        // unknown filter types are shown like the unfiltered state
        boolean isFiltered = true;
        switch (filterType) {
            case CONTACT_ALL:
                filterLabelText.setText(R.string.FILTER_ALL);
                isFiltered = false;
                break;
            case CONTACT_INTERNAL_USER:
                filterLabelText.setText(R.string.FILTER_INTERNAL);
                break;
            case CONTACT_TEAM:
                filterLabelText.setText(R.string.FILTER_TEAM);
                break;
            case CONTACT_EXTERNAL_USER:
                if (isAvailableClientOnly) {
                    filterLabelText.setText(R.string.FILTER_CLIENT_AVAILABLE);
                } else {
                    filterLabelText.setText(R.string.FILTER_CLIENT);
                }
                break;
            case CONTACT_CLIENT_GROUP:
                filterLabelText.setText(R.string.FILTER_CLIENT_GROUP);
                break;
            default:
                isFiltered = false;
                break;
        }

        if (isFiltered) {
            int activeColor = R.attr.COLOR_TEXT_ACCENT;
            int textColor = ColorUtils.getThemeColor(getContext(), activeColor, 0);
            // LightingColorFilter multiplies each pixel's RGB by the first color and adds the
            // second; multiplying by black zeroes the RGB, so the icon takes the theme color while
            // keeping its own alpha.
            LightingColorFilter colorFilter = new LightingColorFilter(Color.BLACK, textColor);
            filterTitleText.setTextColor(textColor);
            filterCountText.setTextColor(textColor);
            filterCountText.setVisibility(VISIBLE);
            filterCountText.setText("1");
            Drawable[] drawables = filterTitleText.getCompoundDrawables();
            Drawable background = AppContext.getDrawable(R.drawable.ICON_FILTER_BACKGROUND);
            int backColor = ColorUtils.getThemeColor(getContext(), R.attr.COLOR_BACKGROUND, 0);
            background.setColorFilter(new LightingColorFilter(Color.BLACK, backColor));
            filterLayout.setBackground(background);
            if (drawables != null) {
                // getCompoundDrawables returns left, top, right and bottom in that order, so index
                // 2 is the right-hand icon; it is resized and tinted in place.
                Drawable drawable = drawables[2];
                if (drawable != null) {
                    int iconSize = AppContext.getDimensionPixelSize(R.dimen.ICON_SIZE);
                    drawable.setBounds(0, 0, iconSize, iconSize);
                    drawable.setColorFilter(colorFilter);
                    filterTitleText.setCompoundDrawables(null, null, drawable, null);
                }
            }
        } else {
            int normalColor = R.attr.COLOR_TEXT_DEFAULT;
            int textColor = ColorUtils.getThemeColor(getContext(), normalColor, 0);
            LightingColorFilter colorFilter = new LightingColorFilter(Color.BLACK, textColor);
            filterTitleText.setTextColor(textColor);
            Drawable drawable = AppContext.getDrawable(R.drawable.ICON_FILTER);
            drawable.setColorFilter(colorFilter);
            int iconSize = AppContext.getDimensionPixelSize(R.dimen.ICON_SIZE);
            drawable.setBounds(0, 0, iconSize, iconSize);
            filterTitleText.setCompoundDrawables(null, null, drawable, null);
            filterCountText.setVisibility(GONE);
            filterLayout.setBackground(null);
        }
    }

    /**
     * Delivers the delayed search message to searchByKeyword on the looper of the thread that
     * created the fragment; other message codes are ignored.
     */
    Handler searchHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_WHAT_DELAY_SEARCH) {
                searchByKeyword();
            }
        }
    };
}
