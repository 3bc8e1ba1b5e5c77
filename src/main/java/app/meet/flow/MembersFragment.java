/*
 * Hosts the meeting member list. It builds the presenter from the binder passed in the arguments,
 * wires a toolbar and a RecyclerView with MemberAdapter, and attaches itself as the presenter's
 * view. The presenter pushes lists through showMembers, which fills the adapter, updates the title
 * count and asks for presence of the rows on screen. Presence is queried again each time scrolling
 * stops, and presence updates just redraw the list.
 */
package app.meet.flow;

import app.agenda.ui.ItemListController;

import app.contact.ContactInfo;

import app.model2.BoardCollaborator;
import app.model2.Entity;
import app.model2.UserBinder;

import app.page.PresenterFragment;

import parcel.ParcelUtils;

import app.res.R;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;

import java.util.List;

public class MembersFragment extends PresenterFragment<MembersPresenter> implements ItemListController.ItemListener, MembersView {
    public static final String TAG = "I";

    protected RecyclerView recyclerView;

    private MemberAdapter adapter;

    private Toolbar toolbar;

    /**
     * Number of members from the last showMembers, shown in the toolbar title.
     */
    private int count = 0;

    private UserBinder binder;

    /**
     * Read from the arguments and handed to the presenter, which uses it when deciding whether the
     * meeting counts as ended.
     */
    private boolean restarted = false;

    @Override
    public void onItemAction(View view) {

    }

    @Override
    public void onBinderDeleted() {
        UiUtils.popStackFragment(getActivity());

    }

    @Override
    public void onPresenceUpdated(List<MemberItem> members) {
        // The list argument is ignored. The presenter has already written the new status onto the
        // member objects the adapter holds, so a full redraw is enough.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must be present and must carry a UserBinderVO parcel. Nothing here handles
        // the case where they are missing.
        if (super.getArguments().containsKey("start_meet_is_restart_flag")) {
            restarted = getArguments().getBoolean("start_meet_is_restart_flag");
        }
        Parcelable parcel = super.getArguments().getParcelable("UserBinderVO");
        UserBinderVO vo = (UserBinderVO) ParcelUtils.unwrap(parcel);
        // setBinder must run before attachView in onViewCreated, since it creates the member
        // manager that attachView uses.
        presenter = new MembersPresenterImpl();
        binder = vo.toUserBinder();
        presenter.setBinder(binder);
        presenter.setRestarted(restarted);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.l2, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = (Toolbar) view.findViewById(R.id.Sy);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity can be gone if the click lands after the fragment is detached.
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });
        recyclerView = view.findViewById(R.id.Ls);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new MemberAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    queryVisiblePresence();
                }
            }
        });
        // Attaching starts the member load, so the adapter must already exist for showMembers to
        // accept the first list.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    /**
     * Sends only the on-screen rows to the presenter. For example, a first position of 3 and a
     * last of 9 query the seven items at 3 to 9. A last position of -1, from no visible rows or a
     * layout manager that is not linear, stops without a query, as does one past the list size.
     */
    private void queryVisiblePresence() {
        if (adapter == null || recyclerView == null) {
            return;
        }
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        int firstVisibleItemPos = -1;
        int lastVisibleItemPos = -1;
        if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
            firstVisibleItemPos = linearLayoutManager.findFirstVisibleItemPosition();
            lastVisibleItemPos = linearLayoutManager.findLastVisibleItemPosition();
        }
        List<MemberItem> members = adapter.getItems();
        // A negative first position becomes 0 so subList never gets a negative start.
        firstVisibleItemPos = firstVisibleItemPos < 0 ? 0 : firstVisibleItemPos;
        if ((lastVisibleItemPos + 1) <= 0 || (lastVisibleItemPos + 1) > members.size()) {
            return;
        }
        Log.d(TAG, "queryPresence firstPos = {} lastPos = {}", firstVisibleItemPos, lastVisibleItemPos + 1);
        List<MemberItem> visibleMembers = members.subList(firstVisibleItemPos, lastVisibleItemPos + 1);
        if (presenter != null) {
            presenter.queryPresence(visibleMembers);
        }

    }

    @Override
    public void showMembers(List<MemberItem> members) {
        // Lists that arrive before onViewCreated has created the adapter are dropped.
        if (members == null || binder == null || adapter == null) {
            return;
        }
        count = members.size();
        adapter.updateItems(members);
        // Posted so the visible positions are read after the new items are laid out, not from the
        // previous layout.
        recyclerView.post(() -> refreshPresence());
        updateTitle();
    }

    private void refreshPresence() {
        queryVisiblePresence();
    }

    @Override
    public void onItemRemoved(ContactInfo info) {
        if (info == null) {
            return;
        }

        // Only Entity items can be removed. For those, a collaborator carrying just the user id
        // and the id is built for the presenter.
        Object item = info.getItem();
        if (item instanceof Entity) {
            BoardCollaborator collaborator = new BoardCollaborator();
            collaborator.setUserId(((Entity) item).getUserId());
            collaborator.setId(((Entity) item).getId());
            if (presenter != null) {
                presenter.removeMember(collaborator);
            }
        }
    }

    private void updateTitle() {
        if (toolbar != null) {
            String title = getString(R.string.ik);
            // For example, 5 members gives the title string followed by (5).
            title = title + "(" + count + ")";
            toolbar.setTitle(title);
        }
    }

}
