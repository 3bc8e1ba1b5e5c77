package qrcode;

import android.graphics.Bitmap;

import androidx.fragment.app.Fragment;

import com.google.zxing.WriterException;

import app.thumbnail.ThumbnailProvider;

/**
 * The QR code module: renders a link as a square QR code image of the given width.
 */
public final class QrCodeModule implements ThumbnailProvider {

    @Override
    public void showFragment(Fragment fragment, int launchMode) {
        // The QR module has no screens of its own.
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
