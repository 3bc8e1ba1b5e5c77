package app.home;

import app.page.BaseView;

import android.graphics.Bitmap;

/**
 * Screen that shows the user's QR code.
 */
interface QrScanView extends BaseView {

	void showQrCode(Bitmap thumbnail);

	/**
	 * Called when the QR module is not installed.
	 */
	void openInstallPage();

	void showErrorAndExit();
}
