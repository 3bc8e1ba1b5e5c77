/*
 * Stand-in for the device camera that the QR scanner reads its preview frames from: this machine has
 * no camera, so the frame is an image handed in (setPicture holds a picture up to the lens,
 * previewFrame turns it into the luminance bytes of a camera frame) and the framing rectangle is the
 * whole frame.
 */
package barcode.camera;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

public final class CameraManager {

    private static final CameraManager INSTANCE = new CameraManager();

    private volatile Bitmap picture;

    private CameraManager() {
    }

    /** The picture in front of the lens (null: nothing in view). */
    public void setPicture(Bitmap picture) {
        this.picture = picture;
    }

    /**
     * Sends the next preview frame to the handler as the message what, with the frame's width and
     * height in arg1 and arg2; while nothing is in view no frame comes.
     */
    public void requestPreviewFrame(Handler handler, int what) {
        Bitmap shown = picture;
        if (handler != null && shown != null) {
            Message.obtain(handler, what, shown.getHeight(), shown.getWidth(), previewFrame(shown)).sendToTarget();
        }
    }

    public static CameraManager get() {
        return INSTANCE;
    }

    /** The luminance source over the frame; the stand-in's framing rectangle is the whole frame. */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height);
    }

    /**
     * The Y plane of the camera frame that shows the picture: the sensor lies sideways, so the
     * picture is turned a quarter counter-clockwise (the decoder turns it back). The frame is
     * bitmap.getHeight() wide and bitmap.getWidth() high.
     */
    public static byte[] previewFrame(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        byte[] frame = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = bitmap.getPixel(x, y);
                int lum = (((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000;
                // the decoder moves frame pixel (fx, fy) to column w - 1 - fy, row fx; so (x, y) comes from fx = y, fy = w - 1 - x
                frame[y + (w - 1 - x) * h] = (byte) lum;
            }
        }
        return frame;
    }
}
