/*
 * Settings screen with one switch bound to the profile's subscription state. The switch is filled
 * from isSubscribed before its listener is attached, so the initial value is not saved back. Each
 * later flip goes to saveToggle.
 */
package app.home;

import app.res.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.SwitchCompat;

import com.belrazo.binder.ui.util.DialogUtils;

import app.interactor.MyProfileInteractorImpl;

import app.page.PresenterFragment;

public class SimpleToggleFragment extends PresenterFragment {

	private Toolbar toolbar;
	private SwitchCompat toggle;

	/**
	 * Notifies the profile interactor before finishing the host activity, and the view argument
	 * only fits the click-listener signature.
	 */
	private void closeFragment(View view) {
		MyProfileInteractorImpl.getInstance().onSettingsClosed();
		getHostActivity().finish();
	}

	private void onToggleChanged(CompoundButton buttonView, boolean isChecked) {
		saveToggle();
	}

	private void syncToggle() {
		if (toggle != null)
			toggle.setChecked(MyProfileInteractorImpl.getInstance().isSubscribed());
	}

	private void saveToggle() {
		if (toggle == null) return;

		// When offline, the listener is detached while the switch is reset from isSubscribed, so
		// the revert is not saved, then reattached before the error dialog.
		if (!DialogUtils.isNetworkAvailable(getHostActivity())) {
			toggle.setOnCheckedChangeListener(null);
			syncToggle();
			toggle.setOnCheckedChangeListener(this::onToggleChanged);
			DialogUtils.showErrorDialog(getHostActivity(), null);
			return;
		}
		// Passes the opposite of the checked state, e.g. switching on sends false.
		MyProfileInteractorImpl.getInstance().setUpdating(!toggle.isChecked());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_simple_toggle, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		toolbar = view.findViewById(R.id.toolbar);
		toolbar.setNavigationOnClickListener(this::closeFragment);
		toggle = view.findViewById(R.id.toggle_switch);
		syncToggle();
		toggle.setOnCheckedChangeListener(this::onToggleChanged);
	}
}
