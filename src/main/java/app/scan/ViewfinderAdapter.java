package app.scan;

import com.google.zxing.view.ViewfinderView;

import barcode.ScanResult;
import barcode.ScanResultCallback;

/**
 * Forwards callback results to the ViewfinderView.
 */
public final class ViewfinderAdapter implements ScanResultCallback {

    private final ViewfinderView view;

    /**
     * Every scan result is handed to this view as is.
     */
    public ViewfinderAdapter(ViewfinderView viewfinderView) {
        this.view = viewfinderView;
    }

    @Override
    public void onScanResult(ScanResult result) {
        // Runs on whatever thread delivered the callback.
        view.a(result);
    }
}
