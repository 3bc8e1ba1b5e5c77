/*
 * Screen that lists the chats shared with one user or team and lets them be searched by title.
 * onCreate builds the adapter and a UserDetailPresenter, subscribes it, and hands it the user or
 * team unpacked from the arguments. onViewCreated sets up the toolbar and list and then attaches
 * itself, after which the presenter pushes sorted chats through showChats into the adapter.
 * Submitting a query filters the adapter, and tapping a row opens that chat.
 */
package app.presence;

import app.page.PresenterFragment;

import app.res.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserRelationVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.mepsdk.domain.OpenChat;

import java.util.List;

import app.model2.Team;
import app.model2.User;
import app.model2.UserBinder;

import parcel.ParcelUtils;

/**
 * 联系人搜索页面
 */
public class ContactSearchFragment extends PresenterFragment<UserDetailContract> implements ChatListView, ContactSearchAdapter.ItemClickListener, SearchView.OnQueryTextListener {
    public static final String TAG = "V";

    private RecyclerView recyclerView;
    private ContactSearchAdapter adapter;
    private NavigationListener mNavigationListener;

    /**
     * A toolbar navigation tap finishes the host activity directly, while the options-menu home
     * item goes through the navigation listener instead.
     */
    private void onNavigationClick(View v) {
        getHostActivity().finish();
    }

    public void setNavigationListener(NavigationListener listener) {
        mNavigationListener = listener;
    }

    @Override
    public void showChats(List<UserBinder> binders) {
        // This guard covers calls that arrive before onCreate has built the adapter.
        if (adapter != null) {
            adapter.setItems(binders);
        }
    }

    /**
     * Filters on a submitted query. The adapter exists from onCreate onward.
     */
    @Override
    public boolean onQueryTextSubmit(String newText) {
        adapter.filterByQuery(newText);
        return true;
    }

    /**
     * Typing alone changes nothing; the list is filtered only when a query is submitted.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter must exist before onViewCreated attaches the presenter, because attaching
        // runs loadChats and so showChats.
        adapter = new ContactSearchAdapter(this);
        presenter = new UserDetailPresenter();
        // initialize subscribes to binder changes. loadUser below then chooses which interactor
        // loadChats will use.
        presenter.initialize(null);

        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("user")) {
                Object user = ParcelUtils.unwrap(args.getParcelable("user"));
                // If nothing unwraps, no user is loaded, so loadChats finds no loader and the list
                // stays empty.
                if (user == null) {
                    return;
                }

                User u1 = null;
                // Any object under "user" that is not a relation VO is treated as a user object
                // VO.
                if (user instanceof UserRelationVO) {
                    u1 = ((UserRelationVO) user).toUserRelation();
                } else {
                    u1 = ((UserObjectVO) user).toUserObject();
                }
                presenter.loadUser(u1);
            } else if (args.containsKey("UserTeamVO")) {
                Team team = ((UserTeamVO) ParcelUtils.unwrap(getArguments().getParcelable("UserTeamVO"))).toUserTeam();
                presenter.loadUser(team);
            }
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_contact_search, menu);

        // The search field is shown expanded and kept expanded, with its close button hidden and
        // the background removed from its plate.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);

        ImageView searchCloseButton = searchView.findViewById(R.id.search_close_btn);
        searchCloseButton.setVisibility(View.GONE);
        searchCloseButton.setImageDrawable(null);

        View underline = searchView.findViewById(R.id.search_plate);
        if (underline != null) {
            underline.setBackground(null);
        }
        searchView.setQueryHint(getString(R.string.search_hint));
        searchView.setOnQueryTextListener(this);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact_search, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home consumes the event even when no navigation listener is set.
        if (item.getItemId() == android.R.id.home) {
            if (mNavigationListener != null) {
                mNavigationListener.onBack();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        androidx.appcompat.app.AppCompatActivity appCompatActivity = (androidx.appcompat.app.AppCompatActivity) getHostActivity();
        if (appCompatActivity != null) {
            appCompatActivity.setSupportActionBar(toolbar);

            androidx.appcompat.app.ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // The options menu, and with it the search field, is requested only when the
                // activity provides an action bar.
                setHasOptionsMenu(true);

                toolbar.setNavigationOnClickListener(this::onNavigationClick);
            }
        }

        recyclerView = view.findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Attaching last means the first showChats reaches an adapter that is already set on the
        // list.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void onContactClick(View view, UserBinder user) {
        // Opens the tapped binder's chat from the host activity.
        new OpenChat(getHostActivity(), null).openChat(user);
    }

    /**
     * 联系人搜索|导航监听器
     */
    public interface NavigationListener {
        void onBack();
    }

}
