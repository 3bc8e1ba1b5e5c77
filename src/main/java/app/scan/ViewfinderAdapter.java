/*
 * Adapts ZXing's ResultPointCallback to a ViewfinderView: each possible result point reported
 * during decoding is passed to the view, without filtering.
 */
package app.scan;

import com.google.zxing.view.ViewfinderView;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

/**
 * Forwards callback results to the ViewfinderView.
 */
public final class ViewfinderAdapter implements ResultPointCallback {

    private final ViewfinderView view;

    public ViewfinderAdapter(ViewfinderView viewfinderView) {
        this.view = viewfinderView;
    }

    @Override
    public void foundPossibleResultPoint(ResultPoint result) {
        view.a(result);
    }
}
