/*
 * Screen with a horizontal row of chosen filter rules above a vertical transaction list. onCreate
 * builds both adapters and the presenter, and initializes the presenter before any view exists.
 * onViewCreated sets up the toolbar and both lists, then attaches itself to the presenter, whose
 * first refresh delivers items through showItems. Every change to the selection, whether from
 * setSelectedItems or from a tap in the selection row, updates the row's visibility and re-runs
 * the presenter with the current rules. The send and close menu items are forwarded to an outside
 * listener.
 */
package app.transactionlist;

import app.page.PresenterFragment;

import app.res.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.model2.ActionStep;

import com.belrazo.mepsdk.transaction.TransactionSelection;

import app.filter.FilterRule;

public class TransactionListFragment
        extends PresenterFragment<TransactionPresenter>
        implements TransactionListView, TransactionSelection.SelectionListener {

    public static final String TAG = "d";

    private RecyclerView selectionView;
    private RecyclerView itemsView;

    private TransactionListAdapter itemAdapter;
    private TransactionSelection selectionAdapter;

    /**
     * While no listener is set, taps on the send and close menu items are ignored.
     */
    private TransactionActionListener listener = null;

    public void setListener(TransactionActionListener listener) {
        this.listener = listener;
    }

    /**
     * selectionView is assigned only in onViewCreated, so this method must not be called before
     * the view exists.
     */
    public void setSelectedItems(List<FilterRule> selection) {
        selectionAdapter.setSelected(selection);
        // The selection row is hidden whenever no rule is chosen.
        selectionView.setVisibility(selection.isEmpty() ? View.GONE : View.VISIBLE);
        notifyPresenter();
    }

    private void notifyPresenter() {
        List<FilterRule> selected = selectionAdapter.getSelected();
        if (presenter != null) {
            presenter.refresh(selected);
        }
    }

    @Override
    public void onSelectionChanged(final FilterRule selection) {
        // A selection callback that arrives before onCreate has built the adapter is dropped.
        if (selectionAdapter != null) {
            // Toggling adds a rule that is not selected and removes one that is.
            selectionAdapter.toggle(selection);
            selectionAdapter.notifyDataSetChanged();
            selectionView.setVisibility(selectionAdapter.getSelected().isEmpty() ? View.GONE : View.VISIBLE);
            notifyPresenter();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        itemAdapter = new TransactionListAdapter(getActivity());
        selectionAdapter = new TransactionSelection(getActivity(), this);

        this.presenter = new TransactionListPresenter();
        // initialize fetches the transaction manager, which attachView and refresh depend on, so
        // it has to run before onViewCreated.
        this.presenter.initialize(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu first removes items put there by the activity or other fragments, so
        // only this screen's menu is shown.
        menu.clear();
        inflater.inflate(R.menu.menu_transaction_list, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_transaction_list, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_send) {
            if (listener != null) {
                listener.onSendSelected(selectionAdapter.getSelected());
            }
        } else if (id == R.id.menu_close) {
            if (listener != null) {
                listener.onClose();
            }
        }
        // The super result is returned even for handled items, so a menu_send or menu_close tap is
        // not reported as consumed here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar supportActionBar = activity.getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
                // The options menu is turned on only when the toolbar actually became the support
                // action bar.
                setHasOptionsMenu(true);
            }
        }

        selectionView = view.findViewById(R.id.selection_list);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
        selectionView.setLayoutManager(llm);
        selectionView.setAdapter(selectionAdapter);

        itemsView = view.findViewById(R.id.transaction_list);
        llm = new LinearLayoutManager(getContext());
        itemsView.setLayoutManager(llm);
        itemsView.setAdapter(itemAdapter);

        // Attaching comes last, so the presenter's immediate refresh finds itemAdapter already set
        // on itemsView.
        if (this.presenter != null) {
            this.presenter.attachView(this);
        }
    }

    public interface TransactionActionListener {
        void onSendSelected(List<FilterRule> selected);

        void onClose();
    }

    @Override
    public void showItems(List<ActionStep> transactions) {
        // The adapter keeps this list and sorts it in place.
        itemAdapter.setItems(transactions);
    }
}
