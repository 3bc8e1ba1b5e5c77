package app.esign;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;


import app.action2.AbsFlowDetailsFragment;
import app.action2.FeedItemHolder;
import app.model2.Entity;
import app.model2.SignDocument;
import app.model2.Submission;
import app.res.R;
import parcel.ParcelUtils;
import signdoc.SignDocumentFragment;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.util.Log;

/**
 * The details page of a sign flow: the sign document's card (TodoFlowViewHolder) over the flow's
 * feed. It opens with the document as "BinderFileVO" and its binder as "binderId", or with the
 * flow as "BinderFlowVO"; a step preview also hands the view token of the step's binder, through
 * which ESignPresenter finds the document. The presenter tells the page when the document changes.
 * Its toolbar's Decline lets a signer who has not signed decline the document, with a reason.
 */
public class SignFlowDetailsFragment
        extends AbsFlowDetailsFragment<ESignPresenter, SignDocument, TodoFlowViewHolder>
        implements ESignView {

    private static final String TAG = "SignFlowDetailsFragment";

    /** The document's card, once createPresenter has built it. */
    protected FeedItemHolder flowHolder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null && args.containsKey("BinderFileVO")) {
            BinderFileVO fileVO = (BinderFileVO) ParcelUtils.unwrap(args.getParcelable("BinderFileVO"));
            if (fileVO != null) {
                flow = fileVO.toSignatureFile();
                // the presenter works on the document, in its binder, as showItem hands them on
                presenter.setBaseObject(flow);
                presenter.setBinderId(flow.getObjectId());
            }
        }
        String viewToken = args != null ? args.getString("workflow_step_temp_binder_view_token") : null;
        if (!TextUtils.isEmpty(viewToken)) {
            presenter.findESignObject(viewToken);
        }
    }

    @Override
    protected ESignPresenter createSessionController() {
        return new ESignPresenter();
    }

    @Override
    protected TodoFlowViewHolder createPresenter() {
        View cardView = LayoutInflater.from(getActivity()).inflate(R.layout.sign_flow_card, recyclerView, false);
        TodoFlowViewHolder holder = new TodoFlowViewHolder(getContext(), cardView, this, getArguments());
        if (flow != null) {
            holder.setItem(flow);
        }
        flowHolder = holder;
        return holder;
    }

    /** The toolbar, shown as showToolbar says, is the page's action bar, which holds its menu. */
    @Override
    protected void initViews() {
        toolbar = (MaterialToolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(showToolbar() ? View.VISIBLE : View.GONE);
        setHasOptionsMenu(true);
        if (showToolbar() && getActivity() instanceof AppCompatActivity) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (canDecline()) {
            menu.add(Menu.NONE, R.id.decline_button, Menu.NONE, R.string.Decline).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    /** A signee of the signed-in user who has not submitted may decline the document while it is not closed. */
    private boolean canDecline() {
        Submission mine = flow != null ? flow.getMySignee() : null;
        return mine != null && !mine.isSubmitted() && !flow.isClosed();
    }

    /** Decline asks for the reason and declines the document with it. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.decline_button) {
            SignDocumentFragment.askReason(getActivity(), reason -> presenter.declineSign(reason));
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            close();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreateFlowContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    }

    /** The toolbar shows as the arguments say ("show_toolbar"), unless a subclass hides it. */
    @Override
    protected boolean showToolbar() {
        return shouldShowToolbar2();
    }

    protected boolean shouldShowToolbar2() {
        return super.showToolbar();
    }

    /** Whether a change of the document rebuilds the options menu. */
    public boolean shouldInvalidateMenu() {
        return true;
    }

    /** A file or page of the document opens in the page viewer. */
    @Override
    public void onItemOpened(Entity entity) {
        Navigator.navigateToPageViewFull(getBaseActivity(), binder, entity);
    }

    @Override
    public void showDialog() {
        showProgress();
    }

    @Override
    public void onItemNotFound() {
        Log.w(TAG, "onItemNotFound: the sign document is gone");
        close();
    }

    @Override
    public void showDeclineError() {
        showError(0, null);
    }

    /** The document changed: its card is drawn again. */
    @Override
    public void refreshSignature() {
        if (flowHolder instanceof TodoFlowViewHolder) {
            TodoFlowViewHolder holder = (TodoFlowViewHolder) flowHolder;
            if (flow != null) {
                holder.setItem(flow);
            }
            holder.refreshView();
        }
        if (shouldInvalidateMenu() && getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void showSignatureFile(SignDocument signatureFile) {
        if (signatureFile != null) {
            flow = signatureFile;
        }
        refreshSignature();
    }

    /** The document that the step's view token led to. */
    @Override
    public void showESignFile(SignDocument file) {
        showSignatureFile(file);
    }
}
