package qrcode;

import android.content.Intent;
import android.graphics.Bitmap;

import androidx.fragment.app.Fragment;

import com.google.zxing.WriterException;

import app.scan.CaptureActivity;
import app.thumbnail.ThumbnailProvider;

/**
 * The QR code module: renders a link as a square QR code image of the given width, and scans one.
 */
public final class QrCodeModule implements ThumbnailProvider {

    /** Opens the QR scanner for the fragment; the scanned text comes back under launchMode. */
    @Override
    public void showFragment(Fragment fragment, int launchMode) {
        fragment.startActivityForResult(new Intent(fragment.requireContext(), CaptureActivity.class), launchMode);
    }

    @Override
    public Bitmap createThumbnail(String link, int width) {
        try {
            return QrBitmaps.createQrBitmap(link, width);
        } catch (WriterException e) {
            throw new IllegalArgumentException("cannot encode the link as a QR code", e);
        }
    }
}
