/*
 * Lists the user's team relations as chats, driven by a RelationListPresenter that reports back
 * through the RelationView methods here. onCreate builds the presenter and the chat adapter.
 * onViewCreated wires the toolbar, list and scroll listener, then sets the archived filter and
 * attaches the view to the presenter. Presence is queried only for visible rows, when scrolling
 * stops and once after each new relation list. The fragment listens to the current group from view
 * creation until onDestroy, so the toolbar title follows group changes.
 */
package com.belrazo.mepsdk.dashboard;

import app.page.PresenterFragment;

import app.res.R;

import kotlin.Unit;

import app.actionitems.RelationPresenter;
import app.actionitems.RelationView;
import app.actionitems.RelationItem;
import app.actionitems.RelationListPresenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.common.ActionMenuButton;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.util.Log;

import java.util.List;

import app.model2.Group2;
import app.model2.BoardCollaborator;
import app.model2.UserBinder;
import app.model2.UserRelation;

import app.interactor.MyProfileInteractorImpl;

import app.binder2.MepCoreManager;

import app.interactor.AppContext;
import app.core.UserModel;
import parcel.ParcelUtils;
import app.text.StringUtils;
import app.util.CustomTitleUtil;

public class YourTeamFragment extends PresenterFragment<RelationPresenter> implements RelationView, Group2.GroupListener, ChatListAdapter.OnChatListChangedListener {

    private RecyclerView recyclerView;
    private ChatListAdapter adapter;
    private Toolbar toolbar;
    private ConstraintLayout emptyView;
    private ConstraintLayout loadingView;

    /**
     * Archived-only mode is off when the fragment has no arguments or the flag is absent.
     */
    private boolean isArchivedModel() {
        if (getArguments() == null) return false;
        return getArguments().getBoolean("arg_ket_is_archived_model", false);
    }

    private void onScrollIdle() {
        queryVisiblePresence();
    }

    private void queryVisiblePresence() {
        if (adapter == null || recyclerView == null) {
            return;
        }
        // Both positions stay -1 when the layout manager is not linear or no row is visible;
        // firstPos then becomes 0 and lastPos becomes 0, so no query is made.
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        int firstPos = -1;
        int lastPos = -1;
        if (layoutManager instanceof LinearLayoutManager) {
            firstPos = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
            lastPos = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }
        List<RelationItem> chats = adapter.getAllChats();
        if (firstPos < 0) firstPos = 0;
        lastPos = lastPos + 1; // The end of the range is exclusive
        // Example: first visible 3 and last visible 7 give subList(3, 8), which is five rows. A
        // range that ends past the chat list is skipped.
        if (lastPos > 0 && lastPos <= chats.size()) {
            Log.d("YourTeamFragment", "queryPresence firstPos = {} lastPos = {}", firstPos, lastPos);
            List<RelationItem> items = chats.subList(firstPos, lastPos);
            if (presenter != null)
                presenter.queryPresence(items);
        }
    }

    /**
     * Button clicks start an audio call through the presenter built in onCreate.
     */
    private void handleItemClick(UserBinder newModel, UserRelation relation) {
        presenter.startAudioCall(newModel, relation);
    }

    /**
     * A non-empty query shows the loading view and hides the list, and an empty query does the
     * reverse. The empty view is always hidden here, and onListEmpty and onListNotEmpty set the
     * final state.
     */
    private void applySearchQuery(String query) {
        if (loadingView != null) {
            loadingView.setVisibility(StringUtils.isEmpty(query) ? View.GONE : View.VISIBLE);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(!StringUtils.isEmpty(query) ? View.GONE : View.VISIBLE);
        }
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        adapter.filter(query);
    }

    @Override
    public void onListNotEmpty() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onError(int errCode, String msg) {
        //noop
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new RelationListPresenter();
        presenter.initialize(null);
        adapter = new ChatListAdapter(getActivity(), new ChatListAdapter.OnChatClickListener() {
            @Override
            public void onItemClick(UserRelation relation) {
                // Opens the chat only once the subscribe-features query answers; openChat does not
                // use the answer.
                MyProfileInteractorImpl.getInstance().queryCanSubscribeFeatures(
                        canSubscripFeatures -> openChat(relation, canSubscripFeatures));
            }

            @Override
            public void onButtonClick(UserBinder newModel, UserRelation relation) {
                handleItemClick(newModel, relation);
            }

            // Returns null as the Unit result that the Kotlin callback type expects.
            private Unit openChat(@Nullable UserRelation relation, Boolean canSubscripFeatures) {
                Intent intentChat = OpenChat.ChatActivity.newIntent(getActivity(), relation);
                startActivity(intentChat);
                return null;
            }
        });
        // Registers this fragment for the adapter's empty and non-empty callbacks.
        adapter.setEmptyStateListener(this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_your_team, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_your_team, menu);
        MenuItem search = menu.findItem(R.id.menu_search);
        SearchView searchView = (SearchView) search.getActionView();
        // Clears the default background of the search field; a null lookup is skipped.
        View searchPlate = searchView.findViewById(R.id.search_plate);
        if (searchPlate != null) {
            searchPlate.setBackground(null);
        }

        String appTitle = CustomTitleUtil.getTitle("team");

        // A non-empty custom team title switches the search hint to the custom one.
        if (!appTitle.isEmpty()) {
            searchView.setQueryHint(getString(R.string.search_hint_custom));
        } else {
            searchView.setQueryHint(getString(R.string.search_hint_default));
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Typing alone does not filter: only a cleared query resets the list at once, and
                // submitting applies the filter. Returning false lets SearchView run its default
                // handling.
                if (StringUtils.isEmpty(query)) {
                    applySearchQuery(query);
                }
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String newText) {
                applySearchQuery(newText);
                return false;
            }
        });
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        if (appCompatActivity != null) {
            toolbar = view.findViewById(R.id.toolbar);
            // Sets the title before the toolbar becomes the support action bar; the options menu
            // with search is enabled only when that action bar exists.
            onGroupUpdated();
            appCompatActivity.setSupportActionBar(toolbar);
            final ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);

            }
        }
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    onScrollIdle();
                }
            }
        });
        emptyView = view.findViewById(R.id.empty_view);
        loadingView = view.findViewById(R.id.loading_view);

        if (presenter != null) {
            // The archived flag is set before attachView so it is in place when the presenter
            // takes the view.
            presenter.setArchivedOnly(isArchivedModel());
            presenter.attachView(this);
        }
        // This listener is removed in onDestroy.
        MepCoreManager.getInstance().getSessionManager().getCurrentGroup().addListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MepCoreManager.getInstance().getSessionManager().getCurrentGroup().removeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home (up) finishes the activity, and the event still goes on to super.
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onListEmpty() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }
        if (emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showLoading() {
        ActionMenuButton.show(getActivity(), AppContext.getResourceString(R.string.loading_message));
    }

    /** Closes the loading that showLoading shows, as well as the base's progress. */
    @Override
    public void hideProgress() {
        super.hideProgress();
        ActionMenuButton.hideProgress();
    }

    @Override
    public void showCallError() {
        UiUtils.showDialog(getContext());
    }

    @Override
    public void showCallConfirm(BoardCollaborator boardCollaborator) {
        // Without collaborator info no call screen opens; otherwise the collaborator is passed as
        // a UserModel under "call_peer_user".
        if (boardCollaborator == null) {
            Log.w("YourTeamFragment", "navigateToAudioCall: no peer info!");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable("call_peer_user", new UserModel(boardCollaborator));
        Navigator.navigateToAudioCall(getContext(), null, bundle);
    }

    @Override
    public void onGroupUpdated() {
        // Returns early when no toolbar was found, such as when the host is not an
        // AppCompatActivity.
        if (toolbar == null)
            return;

        String appTitle = CustomTitleUtil.getTitle("team");
        // A non-empty custom title wins; otherwise a group section title of "your_rm" selects the
        // RM title, and anything else the team title.
        if (!appTitle.isEmpty()) {
            toolbar.setTitle(appTitle);
        } else {
            if ("your_rm".equals(MepCoreManager.getInstance().getSessionManager().getCurrentGroup().getClientPortalDirectConversationSectionTitle())) {
                toolbar.setTitle(R.string.title_your_rm);
            } else {
                toolbar.setTitle(R.string.title_your_team);
            }
        }
    }

    @Override
    public void startMeetCall(String vendorId, UserBinder userBinder, BoardCollaborator collaborator) {
        Log.d("YourTeamFragment", "navigateToVendorCall: ");
        Bundle args = new Bundle();
        if (collaborator != null) {
            args.putParcelable("call_peer_user", new UserModel(collaborator));
        }
        // The binder is copied into a UserBinderVO and wrapped for parcelling; both extras are
        // optional.
        if (userBinder != null) {
            UserBinderVO userBinderVO = new UserBinderVO();
            userBinderVO.copyFrom(userBinder);
            args.putParcelable("UserBinderVO", ParcelUtils.wrap(userBinderVO));
        }
        // Only the Zoom vendor id navigates; any other id is logged and dropped.
        if ("SERVICE_ZOOM".equals(vendorId)) {
            Navigator.navigateToZoomInstantMeet(requireContext(), args);
        } else {
            Log.w("YourTeamFragment", "navigateToVendorCall: {} unsupported!", vendorId);
        }
    }

    @Override
    public void refreshPresence() {
        // Rebinds every row so that updated presence shows.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSubscribed() {

    }

    @Override
    public void showRelations(List<RelationItem> acnts) {
        // An empty result hides the list and keeps the adapter's previous chats.
        if (acnts == null || acnts.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            return;
        }

        adapter.setChats(acnts);

        // onScrollStateChanged() only triggered after scrollX/scrollY updates.
        // In this case, we need to trigger it manually by posting queryVisiblePresence() at next loop
        recyclerView.post(this::onScrollIdle);
    }
}
