/*
 * QrScanView presenter that also answers whether QR codes are enabled.
 */
package app.home;

import app.page.Presenter;

interface QrScanPresenter extends Presenter<QrScanView, Void> {

	boolean isFeatureEnabled();
}
