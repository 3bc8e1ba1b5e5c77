/*
 * Settings screen with one switch for the current user's digest-email setting. onCreate requests
 * options-menu callbacks. onViewCreated installs the toolbar as the action bar with a custom up
 * indicator, then fills the switch from hasEnableDigestEmail before attaching the listener. Later
 * flips are sent through setNotificationsEnabled, and the switch is reverted when offline or when
 * the request fails. The up button notifies the profile and finishes the activity.
 */
package app.home;

import app.res.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.SwitchCompat;

import com.belrazo.binder.ui.util.DialogUtils;

import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;

import app.page.PresenterFragment;

public class ToggleSettingsFragment extends PresenterFragment {

	private Toolbar toolbar;
	private SwitchCompat toggle;

	private void setupToolbar() {
		// Skipped when detached; otherwise the up arrow is shown using ic_toolbar_home as its
		// icon.
		if (getHostActivity() != null) {
			((AppCompatActivity) getHostActivity()).setSupportActionBar(toolbar);
			((AppCompatActivity) getHostActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			((AppCompatActivity) getHostActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_toolbar_home);
		}
	}

	/**
	 * Every change of the switch, whether by the user or by syncToggle, goes through saveToggle,
	 * except the offline revert in saveToggle.
	 */
	private void onToggleChanged(CompoundButton buttonView, boolean isChecked) {
		saveToggle();
	}

	private void syncToggle() {
		if (toggle != null)
			toggle.setChecked(MyProfileInteractorImpl.getInstance().getCurrentUser().hasEnableDigestEmail());
	}

	private void saveToggle() {
		if (toggle == null) return;

		// When offline, the switch is restored from the stored value with the listener detached,
		// so the revert is not sent, and then an error dialog is shown.
		if (!DialogUtils.isNetworkAvailable(getHostActivity())) {
			toggle.setOnCheckedChangeListener(null);
			syncToggle();
			toggle.setOnCheckedChangeListener(this::onToggleChanged);
			DialogUtils.showErrorDialog(getHostActivity(), null);
			return;
		}
		// The request carries the new checked state; success needs no UI work because the switch
		// already shows it.
		MyProfileInteractorImpl.getInstance().setNotificationsEnabled(toggle.isChecked(), new ResultCallback<Void>() {
			@Override
			public void onSuccess(Void aVoid) {
			}

			// The listener is still attached here, so if syncToggle flips the switch back, that
			// change reaches saveToggle and is sent as a new request.
			@Override
			public void onError2(int errCode, String errMsg) {
				// 如果后台返回失败，我们需要重置页面操作，恢复到以前的状态
				syncToggle();
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_toggle_settings, container, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Same exit as SimpleToggleFragment's navigation click: notify the profile, then
			// finish the host activity.
			MyProfileInteractorImpl.getInstance().onSettingsClosed();
			getHostActivity().finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		toolbar = view.findViewById(R.id.toolbar);
		setupToolbar();
		toggle = view.findViewById(R.id.toggle_switch);
		// Filled before the listener is set, so loading the stored value sends no request.
		syncToggle();

		toggle.setOnCheckedChangeListener(this::onToggleChanged);
	}
}
