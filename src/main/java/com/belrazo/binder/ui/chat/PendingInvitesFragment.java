/*
 * Lists a chat's join and invite requests and lets the user approve or deny them one at a time or
 * all at once. onCreate builds a PendingInvitesPresenterImpl and initializes it from the
 * UserBinderVO argument. onViewCreated sets up the toolbar and adapter, then attaches this
 * fragment as the presenter's view, which starts the presenter's subscription. Lists come back
 * from the presenter through setListItems, updateListItems and appendListItems. Row buttons and
 * menu items go back to the presenter as approve and deny calls, and close finishes the host
 * activity.
 */
package com.belrazo.binder.ui.chat;

import app.res.R;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.belrazo.binder.ui.common.BaseListAdapter;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;

import app.media2.BinderUtil;
import app.media2.DisplayNames;
import app.media2.StatusMessages;

import java.util.ArrayList;
import java.util.List;

import app.model2.BoardCollaborator;
import app.model2.Feed;

import parcel.ParcelUtils;

import app.page.PresenterFragment;

import app.interactor.AppContext;

public class PendingInvitesFragment extends PresenterFragment<PendingInvitesPresenter> implements ChatItemListView
{
	private ListView listView;
	/**
	 * Created in onViewCreated; until then every list callback finds it null and drops the list it
	 * was given.
	 */
	private PendingInviteAdapter adapter;
	private View rootView;
	/**
	 * Chat title put into every row's text; never null after onCreate, because a null title is
	 * replaced by the empty string.
	 */
	private String binderId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The presenter exists even without arguments; initialize only runs when a UserBinderVO was
		// passed, so without one nothing is loaded.
		presenter = new PendingInvitesPresenterImpl();

		final UserBinderVO binder;
		if (getArguments() != null) {
			binder = ParcelUtils.unwrap(getArguments().getParcelable("UserBinderVO"));
		} else {
			binder = null;
		}

		if (binder != null) {
			PendingInvitesPresenter p = presenter;
			p.initialize(binder);
		}

		// Runs whether or not initialize ran; without a UserBinderVO, getBinder still returns null
		// here, and a null title from it becomes "".
		binderId = BinderUtil.getChatTitle(presenter.getBinder());
		if (binderId == null) {
			binderId = "";
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_join_requests, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		Toolbar toolbar = view.findViewById(R.id.toolbar);

		FragmentActivity act = getHostActivity();
		// The toolbar becomes the action bar, and the options menu is turned on, only for an
		// AppCompatActivity host; otherwise the approve-all and deny-all items never appear,
		// though the back listener below is still set.
		if (act instanceof AppCompatActivity)
		{
			AppCompatActivity appCompatActivity = (AppCompatActivity)act;
			appCompatActivity.setSupportActionBar(toolbar);
			ActionBar actionbar = appCompatActivity.getSupportActionBar();
			if (actionbar != null)
				actionbar.setDisplayHomeAsUpEnabled(true);
			setHasOptionsMenu(true);
		}
		toolbar.setNavigationOnClickListener(v -> onBackClicked(v));

		listView = (ListView)view.findViewById(android.R.id.list);
		adapter = new PendingInviteAdapter(getContext());
		listView.setAdapter(adapter);
		final PendingInvitesPresenter p = presenter;
		// Attaching last means the adapter already exists whenever the presenter's subscription
		// delivers its first list through setListItems.
		p.attachView(this);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		// Ids 0 and 1 are the cases matched in onOptionsItemSelected.
		menu.add(Menu.NONE, 0, Menu.NONE, R.string.approve_all);
		menu.add(Menu.NONE, 1, Menu.NONE, R.string.deny_all);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		switch (item.getItemId())
		{
		case 0:
			approveAll();
			break;
		case 1:
			denyAll();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	private void onBackClicked(View v)
	{
		if (getHostActivity() != null)
		{
			getHostActivity().onBackPressed();
		}
	}

	@Override
	public void close()
	{
		// The presenter calls this from its EventBus handler; it finishes the whole host activity,
		// not just this fragment.
		UiUtils.finishActivity(getHostActivity());
	}

	@Override
	public void appendListItems(final List<Feed> invitations)
	{
		// Ignores the passed list and only redraws rows the adapter already holds; the presenter
		// calls this from onFeedsUpdated.
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void updateListItems(final List<Feed> invitations)
	{
		if (adapter != null)
		{
			// Adds every feed unfiltered, so rows with status 20 or 30 can appear, unlike in
			// setListItems; the presenter calls this from onFeedsAdded.
			adapter.addAll(invitations);
		}
	}

	@Override
	public void setListItems(final List<Feed> invitations)
	{
		if (adapter != null && invitations != null)
		{
			// Replaces all rows: feeds with statuses 10, 20, 10 give a two-row list. A null list
			// leaves the adapter as it was.
			adapter.clear();
			// Only pending (status 10) requests are listed.
			for (Feed invite : invitations) {
				if (invite.getStatus() == 10) {
					adapter.add(invite);
				}
			}
		}
	}

	private void denyAll()
	{
		// Filters again for status 10 because updateListItems may have added approved or denied
		// rows. An empty adapter sends an empty list, and the presenter makes no calls for it.
		final List<Feed> invitations = new ArrayList<>();
		if (adapter != null)
		{
			final int count = adapter.getCount();
			for (int i = 0; i < count; ++i)
			{
				final Feed item = adapter.getItem(i);
				if (item != null && item.getStatus() == 10) {
					invitations.add(item);
				}
			}
		}
		final PendingInvitesPresenter p = presenter;
		if (p != null)
		{
			p.denyAll(invitations);
		}
	}

	private void approveAll()
	{
		// Collects the same way as denyAll; the presenter then makes one status change per
		// collected feed.
		final List<Feed> invitations = new ArrayList<>();
		if (adapter != null)
		{
			final int count = adapter.getCount();
			for (int i = 0; i < count; ++i)
			{
				final Feed item = adapter.getItem(i);
				if (item != null && item.getStatus() == 10) {
					invitations.add(item);
				}
			}
		}
		final PendingInvitesPresenter p = presenter;
		if (p != null)
		{
			p.approveAll(invitations);
		}
	}

	private void approveInvite(Feed invitation)
	{
		final PendingInvitesPresenter p = presenter;
		if (p != null)
		{
			p.approveInvite(invitation);
		}
	}

	private void denyInvite(Feed invitation)
	{
		final PendingInvitesPresenter p = presenter;
		if (p != null)
		{
			p.denyInvite(invitation);
		}
	}

	/**
	 * newView builds each row and stores its view holder as the row's tag, so bindView reuses the
	 * three widgets without looking them up again.
	 */
	private class PendingInviteAdapter extends BaseListAdapter<Feed>
	{

		public PendingInviteAdapter(Context context)
		{
			super(context);
		}

		@Override
		protected View newView(Context context, int position, ViewGroup parent, int viewType)
		{
			InviteViewHolder holder = new InviteViewHolder();

			View view = LayoutInflater.from(context).inflate(R.layout.item_pending_invite, null);
			holder.nameText = (TextView)view.findViewById(R.id.invite_text);
			holder.approveButton = (Button)view.findViewById(R.id.btn_approve);
			holder.denyButton = (Button)view.findViewById(R.id.btn_deny);

			view.setTag(holder);
			return view;
		}

		@Override
		protected void bindView(View view, Context context, int position)
		{
			Feed invite = super.getItem(position);
			InviteViewHolder holder = (InviteViewHolder)view.getTag();
			holder.bindItem(invite);
		}

		private class InviteViewHolder implements View.OnClickListener
		{
			TextView nameText;
			Button approveButton;
			Button denyButton;

			/**
			 * Chooses the row's string resource by feed type and status. Pending rows get three
			 * format arguments and show both buttons, each tagged with the feed. Approved and
			 * denied rows get a fourth argument, the delegate's name, and hide the buttons. Any
			 * other type or status sets nothing, so the row keeps what it showed before.
			 */
			void bindItem(Feed invite)
			{
				if (invite != null)
				{
					String userName = StatusMessages.getStatusText(invite);
					String groupName = String.join(", ", StatusMessages.getNameListFull(invite));
					String companyUserId = "";
					BoardCollaborator delegate = invite.getOwnerDelegate();
					if (delegate != null)
					{
						companyUserId = DisplayNames.preferredName(delegate);
					}
					// Empty rather than null when there is no delegate or no preferred name, so
					// the approved and denied strings always get a string argument.
					if (TextUtils.isEmpty(companyUserId))
					{
						companyUserId = "";
					}

					// Status 10 is pending and shows the approve and deny buttons; 20 is approved, 30 is denied.
					switch (invite.getType()) {
						// Type 1100 uses the invite_request strings and 1110 the join_request
						// strings; the button handling is the same for both.
						case 1100: {
							switch (invite.getStatus()) {
								case 10: {
									nameText.setText(AppContext.getFormattedString(R.string.invite_request_pending, userName, groupName, binderId));
									approveButton.setVisibility(View.VISIBLE);
									approveButton.setTag(invite);
									approveButton.setOnClickListener(this);
									denyButton.setVisibility(View.VISIBLE);
									denyButton.setTag(invite);
									denyButton.setOnClickListener(this);
									break;
								}
								case 20: {
									nameText.setText(AppContext.getFormattedString(R.string.invite_request_approved, userName, groupName, binderId, companyUserId));
									approveButton.setVisibility(View.GONE);
									denyButton.setVisibility(View.GONE);
									break;
								}
								case 30: {
									nameText.setText(AppContext.getFormattedString(R.string.invite_request_denied, userName, groupName, binderId, companyUserId));
									approveButton.setVisibility(View.GONE);
									denyButton.setVisibility(View.GONE);
									break;
								}
							}
							break;
						}

						case 1110: {
							switch (invite.getStatus()) {
								case 10: {
									nameText.setText(AppContext.getFormattedString(R.string.join_request_pending, userName, groupName, binderId));
									approveButton.setVisibility(View.VISIBLE);
									approveButton.setTag(invite);
									approveButton.setOnClickListener(this);
									denyButton.setVisibility(View.VISIBLE);
									denyButton.setTag(invite);
									denyButton.setOnClickListener(this);
									break;
								}
								case 20: {
									nameText.setText(AppContext.getFormattedString(R.string.join_request_approved, userName, groupName, binderId, companyUserId));
									approveButton.setVisibility(View.GONE);
									denyButton.setVisibility(View.GONE);
									break;
								}
								case 30: {
									nameText.setText(AppContext.getFormattedString(R.string.join_request_denied, userName, groupName, binderId, companyUserId));
									approveButton.setVisibility(View.GONE);
									denyButton.setVisibility(View.GONE);
									break;
								}
							}
							break;
						}
					}
				}
			}

			@Override
			public void onClick(View v)
			{
				// Both buttons share this listener: the view id chooses approve or deny, and the
				// tag set in bindItem supplies the feed.
				int viewId = v.getId();
				if (viewId == R.id.btn_approve)
				{
					approveInvite((Feed)v.getTag());
				}
				else if (viewId == R.id.btn_deny)
				{
					denyInvite((Feed)v.getTag());
				}
			}
		}
	}
}
