/*
 * Runs decode attempts on the decoding thread's looper. Each decode message carries a camera
 * frame, which is rotated a quarter turn, turned into a luminance source by the camera manager,
 * binarized, and read by a ZXing reader configured once with the given hints. The outcome goes to
 * the result handler as a success message with the result and a rendered bitmap, or as a failure
 * message. A quit message stops the looper.
 */
package barcode.decode;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.res.R;

import barcode.camera.CameraManager;
import barcode.camera.PlanarYUVLuminanceSource;

import com.belrazo.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.DecodeHintType;
import com.google.zxing.common.HybridBinarizer;

import java.util.Hashtable;

final class DecodeHandler extends Handler {

    private static final String TAG = "b";

    private final MultiFormatReader multiFormatReader;
    private final Handler resultHandler;

    DecodeHandler(Handler resultHandler, Hashtable<DecodeHintType, Object> hints) {
        multiFormatReader = new MultiFormatReader();
        multiFormatReader.setHints(hints);
        this.resultHandler = resultHandler;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case R.id.decode:
                // arg1 is the frame width and arg2 its height; obj holds the raw frame bytes.
                decodeFrame((byte[]) message.obj, message.arg1, message.arg2);
                break;
            case R.id.quit:
                Looper.myLooper().quit();
                break;
        }
    }


    private void decodeFrame(byte[] data, int width, int height) {
        long start = System.currentTimeMillis();
        // Rotate the image
        byte[] rotatedData = new byte[data.length];
        // Rotates the width*height luminance bytes clockwise: pixel (x, y) goes to row x, column
        // height-1-y of an image that is height bytes wide. For a 4x2 frame, (0,0) lands at index
        // 1 and (3,1) at index 6.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++)
                rotatedData[x * height + height - y - 1] = data[x + y * width];
        }
        // Width and height swap so they describe the rotated image passed to the luminance source.
        int tempWidth = width;
        width = height;
        height = tempWidth;

        PlanarYUVLuminanceSource source = CameraManager.get().buildLuminanceSource(rotatedData, width, height);

        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        Result rawResult = null;
        try {
            rawResult = multiFormatReader.decodeWithState(bitmap);
        } catch (ReaderException re) {
            // continue
        } finally {
            // Runs after every attempt, whether it returned or threw ReaderException.
            multiFormatReader.reset();
        }

        // A caught ReaderException leaves rawResult null, which is reported as decode_failed.
        if (rawResult != null) {
            long end = System.currentTimeMillis();
            Log.d(TAG, "Found barcode (" + (end - start) + " ms):\n" + rawResult.toString());
            Message message = Message.obtain(resultHandler, R.id.decode_succeeded, rawResult);
            Bundle bundle = new Bundle();
            bundle.putParcelable("barcode_bitmap", source.renderBitmap());
            message.setData(bundle);
            message.sendToTarget();
        } else {
            Message message = Message.obtain(resultHandler, R.id.decode_failed);
            message.sendToTarget();
        }
    }

}
