/*
 * A fragment that pages through transactions in a view pager, keeps the toolbar title matching the
 * current page and tells its presenter which transaction is selected. onCreate builds the
 * presenter and reads the starting transaction from the arguments. onViewCreated wires up the
 * toolbar and the adapter. onResume attaches this view and asks for a load, and the presenter
 * answers through showTransactions. A broadcast receiver, registered in onCreate and removed in
 * onDestroy, locks or unlocks swiping from a boolean extra.
 */
package app.binder.transaction;

import app.core.BroadcastActions;

import app.model2.ActionStep;
import app.model2.Transaction;
import app.page.PresenterFragment;
import app.res.R;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.mepsdk.widget.NoScrollViewPager;
import com.belrazo.util.Log;

import java.util.List;

import parcel.ParcelUtils;
import broadcast.BroadcastSender;

public class TransactionPagerFragment extends PresenterFragment<TransactionPresenter> implements TransactionListView, ViewPager.OnPageChangeListener {
    public static final String TAG = "e";

    private Toolbar toolbar;
    private NoScrollViewPager pager;

    /**
     * The current selection; while it is set, showTransactions matches against it instead of
     * initialTransaction.
     */
    private ActionStep selectedTransaction;

    // transaction passed in the arguments, used to pick the page
    // while no transaction has been selected yet
    private Transaction initialTransaction;
    private VoiceRecordReceiver voiceRecordReceiver;

    private TransactionPagerAdapter adapter;

    /**
     * Hands the event to the host activity's back handling, and does nothing when there is no host
     * activity.
     */
    private void onBackClicked(View v) {
        if (getHostActivity() != null) {
            getHostActivity().onBackPressed();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.m_fragment_transactions, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackClicked(v));
        pager = view.findViewById(R.id.view_pager);

        adapter = new TransactionPagerAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);
        // Keeps up to three pages on each side of the current one alive.
        pager.setOffscreenPageLimit(3);
        // The fragment listens to page changes itself, so onPageSelected keeps the selection and
        // the title in step with the pager.
        pager.addOnPageChangeListener(this);
    }

    /**
     * Updates the local field and the presenter's selection together; if there is no presenter,
     * only the field changes.
     */
    private void selectTransaction(ActionStep transaction) {
        selectedTransaction = transaction;
        if (presenter != null) {
            presenter.setSelectedTransaction(transaction);
        }
    }

    @Override
    public void showTransactions(List<ActionStep> transactions) {
        // Drops a null list, and any list that arrives before onViewCreated has made the adapter.
        if (adapter == null || transactions == null) {
            return;
        }

        // The adapter sorts this same list in place, so the index i below counts positions in the
        // sorted order the pager shows.
        adapter.setTransactions(transactions);
        adapter.notifyDataSetChanged();
        // Update the selected transaction if any
        for (int i = 0; i < transactions.size(); i++) {
            ActionStep transaction = transactions.get(i);
            // A match needs both the object id and the id to be equal. When a selection exists the
            // loop never breaks, so the last match wins. initialTransaction is used only while
            // nothing is selected, and the loop stops at its first match.
            if (selectedTransaction != null) {
                if (selectedTransaction.getObjectId().equals(transaction.getObjectId()) && selectedTransaction.getId().equals(transaction.getId())) {
                    selectTransaction(transaction);
                    updateTitle(selectedTransaction);
                    pager.setCurrentItem(i);
                }
            } else if (this.initialTransaction != null) {
                if (initialTransaction.getObjectId().equals(transaction.getObjectId()) && initialTransaction.getId().equals(transaction.getId())) {
                    selectTransaction(transaction);
                    updateTitle(selectedTransaction);
                    pager.setCurrentItem(i);
                    break;
                }
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (adapter != null) {
            // An out-of-range position yields null. That null is still stored as the selection and
            // passed to the presenter, and updateTitle then only logs a warning.
            selectTransaction(adapter.getTransaction(position));
            updateTitle(selectedTransaction);
        }
    }

    /**
     * Called by the voice-record receiver; it has no effect before the pager exists.
     */
    public void setScrollLocked(boolean locked) {
        if (this.pager != null) {
            this.pager.setNoScroll(locked);
        }
    }

    /**
     * A null transaction logs a warning and leaves the current title unchanged.
     */
    protected void updateTitle(ActionStep userBinderTransaction) {
        if (userBinderTransaction == null) {
            Log.w(TAG, "updateTitle: userBinderTransaction not initialized!");
            return;
        }

        if (toolbar != null) {
            toolbar.setTitle(userBinderTransaction.getTitle());
        }
    }


    @Override
    public void close() {
        // The presenter calls this when a deletion includes the selected transaction.
        getHostActivity().finish();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A new presenter is made on each onCreate. It is initialized, and so given a transaction
        // manager, only when the arguments carry the transaction; otherwise loadTransactions just
        // shows and hides progress.
        presenter = new TransactionPresenterImpl();
        if (getArguments() != null && getArguments().containsKey(BinderTransactionVO.class.getSimpleName())) {
            Parcelable parcelable = getArguments().getParcelable(BinderTransactionVO.class.getSimpleName());
            // The argument is stored under the simple class name of BinderTransactionVO and
            // unwrapped back into that type before conversion.
            BinderTransactionVO vo = ParcelUtils.unwrap(parcelable);
            this.initialTransaction = vo.toBinderTransaction();
            presenter.init(this.initialTransaction);
        }

        this.voiceRecordReceiver = new VoiceRecordReceiver();
        IntentFilter filter = new IntentFilter(BroadcastActions.VOICE_RECORD_ACTION);
        // Registered here and unregistered in onDestroy, so the receiver lives for the whole
        // fragment instance rather than just its view.
        BroadcastSender.getInstance(getContext()).register(voiceRecordReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.voiceRecordReceiver != null) {
            BroadcastSender.getInstance(getContext()).unregister(voiceRecordReceiver);
            this.voiceRecordReceiver = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because the view is attached and the list loaded in onResume, every return to this
        // screen reloads the list.
        if (presenter != null) {
            presenter.attachView(this);
            presenter.loadTransactions();
        }
    }

    /**
     * An inner class, so it can call setScrollLocked on the enclosing fragment.
     */
    class VoiceRecordReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BroadcastActions.VOICE_RECORD_ACTION)) {
                // A missing extra reads as false, which unlocks swiping.
                setScrollLocked(intent.getBooleanExtra("key_voice_message_record", false));
            }
        }
    }
}
