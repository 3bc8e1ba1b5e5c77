/*
 * Screen that shows the current user's QR code as the QrScanView of a QrScanPresenterImpl created
 * in onCreate. onViewCreated makes the toolbar the action bar with an up arrow, binds the image
 * and hint text, and hides the content when the presenter reports the feature off. Only then does
 * it attach itself, so the presenter can push back a bitmap, an install prompt or an error dialog.
 */
package app.home;

import app.res.R;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.ui.util.DialogUtils;

import app.util.AppUtils;

import app.page.BaseFragment;

public class QrScanFragment extends BaseFragment implements QrScanView {

	private QrScanPresenter presenter;

	private View contentView;
	private ImageView qrImage;
	private TextView messageText;

	/**
	 * Uses the activity's own back handling, so the error dialog leaves the screen the same way
	 * the up button does.
	 */
	private static void goBack(Activity activity) {
		activity.onBackPressed();
	}

	@Override
	public void openInstallPage() {
		AppUtils.showMessageDialog(getContext());
	}

	@Override
	public void showErrorAndExit() {
		Activity activity = getHostActivity();
		// No dialog is shown without a host activity, since the dialog needs one.
		if (activity == null) return;

		DialogUtils.showErrorDialog(activity, (dialog, which) -> goBack(activity));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		presenter = new QrScanPresenterImpl();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_qr_scan, container, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow enabled in onViewCreated arrives as android.R.id.home and is consumed even
		// when no host activity exists.
		if (item.getItemId() == android.R.id.home) {
			Activity activity = getHostActivity();
			if (activity != null)
				activity.onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Casting a null host gives null, which the check below handles.
		AppCompatActivity hostActivity = (AppCompatActivity) getHostActivity();
		Toolbar toolbar = view.findViewById(R.id.qr_toolbar);
		if (hostActivity != null) {
			hostActivity.setSupportActionBar(toolbar);
			ActionBar actionBar = hostActivity.getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
				// Options-menu callbacks are requested only once an action bar exists, so the up
				// arrow reaches onOptionsItemSelected.
				setHasOptionsMenu(true);
			}
		}

		contentView = view.findViewById(R.id.qr_content);
		contentView.setVisibility(presenter.isFeatureEnabled() ? View.VISIBLE : View.GONE);
		messageText = view.findViewById(R.id.qr_message);
		qrImage = view.findViewById(R.id.qr_image);

		messageText.setText(R.string.qr_scan_hint);

		// Attached last because the presenter may call showQrCode right away, and that needs
		// qrImage already bound.
		presenter.attachView(this);
	}

	@Override
	public void showQrCode(Bitmap thumbnail) {
		qrImage.setImageBitmap(thumbnail);
	}
}
