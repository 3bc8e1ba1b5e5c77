package feed.ui;

import app.datepicker.TodoDetailsFragment;
import app.model2.Board;
import app.model2.Feed;
import app.model2.FeedItem;
import app.model2.FileItem;
import app.model2.Todo;
import app.media2.SnackbarUtils;
import app.page.PresenterFragment;
import res.ChatLauncher;
import app.res.R;
import app.text.StringUtils;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.google.android.material.snackbar.Snackbar;
import android.view.Menu;

import broadcast.BroadcastSender;
import parcel.ParcelUtils;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collection;
import java.util.List;

public class FeedFragment extends PresenterFragment<FeedPresenter> implements FeedView, FeedAdapter.ItemSelectListener {

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private View emptyView;
    private FeedAdapter adapter;

    /**
     * Context menu item ids; onContextItemSelected compares them with the chosen MenuItem.
     */
    private static int MENU_ID_SUBMIT = 1;
    private static int MENU_ID_OPEN = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Without arguments, the presenter is initialized with an empty board id.
        String boardId = getArguments() != null ? getArguments().getString("binderId") : "";
        presenter = new FeedPresenterImpl();
        presenter.initialize(boardId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_feed, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = view.findViewById(R.id.toolbar);
        setupToolbar();

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);

        registerForContextMenu(recyclerView);

        emptyView = view.findViewById(R.id.empty_view);

        adapter = new FeedAdapter();
        adapter.setItemSelectListener(this);
        recyclerView.setAdapter(adapter);

        // Attached last because attachView immediately pushes the current items through
        // onItemsReplaced, which does nothing while the adapter is still null.
        presenter.attachView(this);
    }

    @Override
    public void onItemsRemoved(Collection<FeedItem> feedItems) {
        if (adapter != null) {
            adapter.removeItems(feedItems);
        }
        // Each add, remove or replace callback rechecks the empty state after the adapter has
        // changed its count.
        updateEmptyState();
    }

    @Override
    public void onActionSucceeded() {
        SnackbarUtils.showSnackbarFromResId(rootView, R.string.action_succeeded, Snackbar.LENGTH_LONG);
    }

    @Override
    public void onItemsAdded(Collection<FeedItem> feedItems) {
        if (adapter != null) {
            adapter.addItems(feedItems);
        }
        updateEmptyState();
    }

    @Override
    public void onItemsReplaced(List<FeedItem> items) {
        if (adapter != null) {
            adapter.replaceItems(items);
        }
        updateEmptyState();
    }

    /**
     * No empty-state check is made here, since refreshItems leaves the item count unchanged.
     */
    @Override
    public void onItemsRefreshed(Collection<FeedItem> feedItems) {
        if (adapter != null) {
            adapter.refreshItems(feedItems);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up button finishes the host activity.
            getHostActivity().finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the empty view and hides the list when the adapter has no items, and does the reverse
     * otherwise; does nothing before the adapter exists.
     */
    private void updateEmptyState() {
        if (adapter != null) {
            boolean showEmptyView = adapter.getItemCount() == 0;
            if (emptyView != null) {
                emptyView.setVisibility(showEmptyView ? View.VISIBLE : View.GONE);
            }

            if (recyclerView != null) {
                recyclerView.setVisibility(showEmptyView ? View.GONE : View.VISIBLE);
            }
        }
    }

    private void setupToolbar() {
        if (getHostActivity() != null) {
            ((AppCompatActivity) getHostActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getHostActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onItemSelected(FeedItem item) {
        openEntry(item);
    }

    private void openEntry(FeedItem item) {
        if (StringUtils.isEmpty(item.getFeed())) {
            if (item.getBaseObjectType().equals("file")) {
                openFileEntry(item);
            } else if (item.getBaseObjectType().equals("todo")) {
                Todo todoItem = new Todo();
                todoItem.setId(item.getBaseObject());
                todoItem.setBinderId(item.getObjectId());
                Bundle arguments = new Bundle();
                BinderTodoVO binderTodo = new BinderTodoVO();
                binderTodo.copyFrom(todoItem);
                arguments.putParcelable("BinderTodoVO", ParcelUtils.wrap(binderTodo));
                arguments.putBoolean("extra_need_clear_focus_for_edittext", true);
                UiUtils.startStackActivity(getHostActivity(), Navigator.getActivityClass(8),
                        TodoDetailsFragment.class.getName(), arguments, "TodoDetailsFragment");
            }
        } else {
            Feed feed = new Feed();
            feed.setId(item.getFeed());
            feed.setBinderId(item.getObjectId());
            // A file item opens its page view unless the feed's type is 200; every other case
            // returns to the chat.
            if (item.getBaseObjectType().equals("file") && feed.getType() != 200) {
                openFileEntry(item);
            } else {
                // From a timeline, the feed opens through ChatLauncher; otherwise a scroll intent
                // carries the feed sequence as a string. Both paths then send the back-to-chat
                // intent and finish the host activity.
                boolean isTimeline = getArguments() != null && getArguments().getBoolean("extra_arg_is_from_timeline", false);
                if (!isTimeline) {
                    Intent intent = new Intent("com.belrazo.action.SCROLL_TO_FEED");
                    // The feed sequence travels as a string extra, so sequence 42 becomes "42".
                    intent.putExtra("feed_id", "" + feed.getFeedSequence());
                    BroadcastSender.getInstance(getHostActivity()).sendBroadcast(intent);
                } else {
                    ChatLauncher.openChat(item.getObjectId(), feed.getFeedSequence(), null);
                }
                BroadcastSender.getInstance(getHostActivity()).sendBroadcast(new Intent("action_back_to_chat_stream"));
                getHostActivity().finish();
            }
        }
    }

    private void openFileEntry(FeedItem entry) {
        FileItem fileItem = new FileItem();
        fileItem.setId(entry.getBaseObject());
        fileItem.setBinderId(entry.getObjectId());

        Board board = new Board(entry.getObjectId());

        // Files whose parent folder type is 20 open in the page view with all three flags set; all
        // others open through the refresh variant.
        if (fileItem.getParentFolder() != null && fileItem.getParentFolder().getFolderType() == 20) {
            Navigator.navigateToPageViewWithFlags(getContext(), board, fileItem, true, true, true);
            return;
        }

        Navigator.navigateToPageViewRefresh(getContext(), board, fileItem, false);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(Menu.NONE, MENU_ID_SUBMIT, Menu.NONE, R.string.menu_submit);
        menu.add(Menu.NONE, MENU_ID_OPEN, Menu.NONE, R.string.menu_open);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Uses the item the adapter recorded on the last unconsumed long press; nothing happens
        // when none has been recorded, and the call still falls through to the superclass.
        FeedItem selected = adapter.getSelectedItem();
        if (selected != null) {
            if (item.getItemId() == MENU_ID_SUBMIT) {
                // Submit hands the item's base object type and id to the presenter.
                presenter.submitAction(selected.getBaseObjectType(), selected.getBaseObject());
            } else if (item.getItemId() == MENU_ID_OPEN) {
                openEntry(selected);
            }
        }

        return super.onContextItemSelected(item);
    }
}
