/*
 * Hosts a transaction flow's detail screen. It sets up the toolbar and options menu, passes step
 * actions from the adapter to TransactionPresenter, and passes presenter results back into the
 * adapter. Selected-steps and result submissions also fire
 * TransactionPresenter.sendCallbackRequest with the current flow. The fragment arguments shape the
 * menu: a start-from-tag value of 5 adds the open-in-chat item, and canShowAction gates the
 * share-link item.
 */
package app.meet2;

import app.res.R;
import res.ChatLauncher;

import app.actionitems.AppItem;

import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.mepsdk.browser.BrowserActivity;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.action2.AbsFlowDetailsFragment;

import app.interactor.AppContext;

import app.model2.FeedEntry;
import app.model2.Transaction;
import app.model2.Entity;
import app.model2.Folder;

import app.interactor.ResultCallback;
import app.interactor.MyProfileInteractorImpl;

import portal.data.HttpRequest;

/**
 * The generic parameters bind the base class to TransactionPresenter as controller, Transaction as
 * flow type and TransactionAdapter as list adapter.
 */
public abstract class TransactionFragment
	extends AbsFlowDetailsFragment<TransactionPresenter, Transaction, TransactionAdapter>
	implements TransactionView, TransactionAdapter.Listener {

	public static final String TAG = "i";
	/**
	 * Every use below checks it for null first, so adapter updates that arrive before it is
	 * assigned are dropped.
	 */
	public TransactionAdapter transactionAdapter;

	/**
	 * Falls back to 0 when there are no arguments or no such key; the value positions the chat
	 * opened from menu item 1023.
	 */
	private long getFeedSequence() {
		if (getArguments() != null) {
			return getArguments().getLong("feed_sequence", 0);
		}
		return 0;
	}

	/**
	 * The view argument is ignored; the click only triggers the host activity's back handling, and
	 * does nothing once the fragment is detached.
	 */
	private void onNavigateBack(View view) {
		if (getBaseActivity() != null) {
			getBaseActivity().onBackPressed();
		}
	}

	@Override
	public void onFieldSubmitted(Transaction.TransactionStep step, Transaction.Action action, String value) {
		if (presenter != null) {
			// Goes through submitStepValue, so unlike the two submit methods below no callback
			// request is sent.
			presenter.submitStepValue(step, action, value);
		}
	}

	@Override
	public void showAttachments(List<Folder> attachments) {
		if (transactionAdapter != null) {
			transactionAdapter.setAttachments(attachments);
		}
	}

	@Override
	protected void initViews() {
		toolbar = (MaterialToolbar) findViewById(R.id.toolbar);
		// Only visibility follows showToolbar(); the toolbar is still installed as the support
		// action bar below while an activity is attached.
		toolbar.setVisibility(showToolbar() ? View.VISIBLE : View.GONE);
		toolbar.setNavigationOnClickListener(view -> onNavigateBack(view));
		// Without this, onCreateOptionsMenu and onOptionsItemSelected below would not be called.
		setHasOptionsMenu(true);

		// The host activity must be an AppCompatActivity, or these casts throw.
		if (getBaseActivity() != null) {
			((AppCompatActivity) getBaseActivity()).setSupportActionBar(toolbar);
			((AppCompatActivity) getBaseActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public void onItemOpened(Entity entity) {
		// Opens the attachment viewer for the tapped entity within the current binder and flow,
		// passing the start-from-tag flag along.
		Navigator.navigateToAttachmentsPageViewWithHolder(getBaseActivity(), binder, flow, entity, null, true, true, false, isStartedFromTag(), true);
	}

	@Override
	public void onStepsUpdated(List<Transaction.TransactionStep> steps) {
		// The steps list is not used; the adapter is refreshed in full, the same as in
		// showStepsChanged and showStepsAdded.
		if (transactionAdapter != null) {
			transactionAdapter.notifyDataChanged();
		}
	}

	@Override
	public void showFeed(FeedEntry feed) {
		// After the base class binds the feed, the presenter drops its binder callbacks, fetches
		// the transaction again (then clears the interactor cache) and reloads the attachments.
		super.showFeed(feed);
		if (presenter != null) {
			presenter.detachFromHost();
			presenter.reloadTransaction();
			presenter.fetchFlowAttachments();
		}
	}

	@Override
	public void submitSelectedSteps(List<Transaction.TransactionStep> steps, Transaction.TransactionStep step, Transaction.Action action) {
		// Only the step ids go to the presenter; the separate step and action are used only for
		// the callback request. An empty list still calls submitSteps with no ids.
		List<String> stepIds = new ArrayList<String>();
		for (Transaction.TransactionStep item : steps) {
			stepIds.add(item.getId());
		}
		if (presenter != null) {
			presenter.submitSteps(stepIds);
			// Issued as soon as submitSteps returns, independent of that call's ResultCallback
			// outcome.
			TransactionPresenter.sendCallbackRequest(flow, step, action);
		}
	}

	@Override
	public void showUpdatedIds(List<Long> listNumber) {
		if (transactionAdapter != null) {
			transactionAdapter.updateItems(listNumber);
		}
	}

	@Override
	protected void onCreateFlowContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	}

	@Override
	public void showDeletedIds(List<Long> listNumber) {
		if (transactionAdapter != null) {
			transactionAdapter.removeItems(listNumber);
		}
	}

	@Override
	public void showStepsChanged(List<Transaction.TransactionStep> steps) {
		if (transactionAdapter != null) {
			transactionAdapter.notifyDataChanged();
		}
	}

	@Override
	public void onStepRefresh(Transaction.TransactionStep step, ResultCallback<Void> finishCallback) {

	}

	@Override
	public void submitStepWithResult(Transaction.TransactionStep step, Transaction.Action action, int result, String text, String matchText) {
		if (presenter != null) {
			// Unlike onFieldSubmitted, this path also fires the callback request.
			presenter.submitStep(step, action, result, text, matchText);
			TransactionPresenter.sendCallbackRequest(flow, step, action);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Started from tag with canShowAction false gives only item 1023; not from tag with
		// canShowAction false adds nothing. Item 1026's label switches to manage-shared-link when
		// the flow has a password.
		if (isStartedFromTag()) {
			if (canShowAction()) {
				menu.add(Menu.NONE, 1026, 2, getString(!TextUtils.isEmpty(flow.getPassword()) ? R.string.manage_shared_link : R.string.share_link));
			}
			menu.add(Menu.NONE, 1023, 3, R.string.open_in_binder);
		} else if (canShowAction()) {
			menu.add(Menu.NONE, 1026, 2, getString(!TextUtils.isEmpty(flow.getPassword()) ? R.string.manage_shared_link : R.string.share_link));
		}

		// menu.size() also counts items the superclass added, so the menu closes only when nothing
		// at all was added.
		if (menu.size() == 0) {
			getBaseActivity().closeOptionsMenu();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AppContext.getInstance().getCache().clear();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 1026:
				if (presenter != null) {
					// An empty password is sent as a public share, a non-empty one as not public.
					boolean isSharedPublic = TextUtils.isEmpty(flow.getPassword());
					presenter.shareFlow("transaction", flow.getId(), isSharedPublic);
				}
				break;
			case 1023:
				// Opens the chat at the feed sequence from the arguments, 0 if absent.
				ChatLauncher.openChat(flow.getBinderId(), getFeedSequence(), null);
				break;
			case android.R.id.home:
				// Unlike the toolbar navigation click, which calls onBackPressed, home finishes
				// the activity; the super call below still runs for every item.
				this.getBaseActivity().finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void refreshHeader() {
		// Only the first feedAdapter item is rebound, and nothing happens once the fragment is
		// detached.
		if (getBaseActivity() == null) return;
		if (feedAdapter != null) {
			feedAdapter.notifyItemChanged(0);
		}
	}

	@Override
	public void onUpdateViewTime(final ResultCallback<Void> callback) {
		if (presenter != null) {
			// The callback is never invoked when there is no presenter.
			presenter.updateViewTime(callback);
		}
	}

	/**
	 * Type-one-hundred binders never show the action. Pin editor type 0 always shows it. Otherwise
	 * only an admin sees it.
	 */
	public boolean canShowAction() {
		if (binder != null && binder.isTypeOneHundred()) {
			return false;
		}

		if (binder != null && binder.getPinEditorType() == 0) {
			return true;
		}

		// Also reached when binder is null; the current user must be non-null here.
		return MyProfileInteractorImpl.getInstance().getCurrentUser().isAdminUser();
	}

	@Override
	public void showRetry() {
		if (flow != null && toolbar != null) {
			// On retry only the toolbar title is reset, from the flow cast to Transaction.
			toolbar.setTitle(((Transaction) flow).getTitle());
		}
	}

	@Override
	protected TransactionPresenter createSessionController() {
		return new TransactionPresenter();
	}

	protected boolean isStartedFromTag() {
		// True only when the key exists and equals 5, so a missing key gives false rather than
		// getInt's default.
		return (getArguments() != null && getArguments().containsKey("arg_start_from_tag")
			&& getArguments().getInt("arg_start_from_tag") == 5);
	}

	@Override
	public void onLaunchWebApp(Transaction.TransactionStep step, Transaction.Action action, int stepStatus, HttpRequest request) {
		Log.d(TAG, "onLaunchWebApp(), stepStatus={}", stepStatus);
		if (presenter != null) {
			// The step is submitted with stepStatus before the browser opens, and opening does not
			// wait for that submission.
			presenter.submitStep(step, action, stepStatus, null, null);
		}
		final AppItem appItem = new AppItem();
		// request must not be null: it is dereferenced here even when there is no presenter.
		appItem.setUrl(request.buildUrl());
		appItem.setShowScreenshot(1);
		appItem.setHttpMethod(request.getHttpMethod());
		appItem.setPostData(request.buildQueryString());
		startActivity(BrowserActivity.createIntent(getContext(), appItem));
	}

	@Override
	public void showStepsAdded(List<Transaction.TransactionStep> steps) {
		if (transactionAdapter != null) {
			transactionAdapter.notifyDataChanged();
		}
	}
}
