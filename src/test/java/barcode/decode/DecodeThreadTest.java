/*
 * Checks the decode thread end to end: a QR code made by ZXing is drawn into a bitmap, turned into
 * a camera preview frame and posted to the thread's handler as R.id.decode, and the reply must be
 * decode_succeeded carrying the encoded text, while a frame of uniform bytes must come back as
 * decode_failed. Replies arrive on a separate HandlerThread, whose handler copies each message
 * into a blocking queue for the test thread to wait on; R.id.quit then ends the decode thread
 * before it is joined.
 */
package barcode.decode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import app.res.R;
import barcode.camera.CameraManager;

/** A QR code in a camera frame is decoded on the decode thread; a frame without one is reported as failed. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DecodeThreadTest {

    /**
     * Each matrix cell becomes one pixel, black where the bit is set and white elsewhere, so the
     * bitmap has the matrix's size (240 by 240 here).
     */
    private static Bitmap picture(BitMatrix matrix) {
        Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    @Test
    public void aFrameWithACodeIsDecodedAndABlankFrameFails() throws Exception {
        HandlerThread results = new HandlerThread("results");
        results.start();
        // Holds at most four replies; add on a full ArrayBlockingQueue throws on the results
        // thread instead of blocking.
        final BlockingQueue<Message> replies = new ArrayBlockingQueue<>(4);
        Handler resultHandler = new Handler(results.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The looper recycles a message once handleMessage returns, so a copy is queued
                // rather than msg itself.
                replies.add(Message.obtain(msg));
            }
        };
        ResultPointCallback points = point -> { };
        DecodeThread thread = new DecodeThread(resultHandler, null, null, points);
        thread.start();
        Handler decoder = thread.getHandler();

        Bitmap code = picture(new QRCodeWriter().encode("https://example.com/join/42", BarcodeFormat.QR_CODE, 240, 240));
        // arg1 carries the frame's height and arg2 its width, the same order the blank frame uses
        // below.
        Message.obtain(decoder, R.id.decode, code.getHeight(), code.getWidth(), CameraManager.previewFrame(code)).sendToTarget();
        // Waits up to 30 seconds; a missing reply leaves null, which assertNotNull reports.
        Message found = replies.poll(30, TimeUnit.SECONDS);
        assertNotNull(found);
        assertEquals(R.id.decode_succeeded, found.what);
        assertEquals("https://example.com/join/42", ((Result) found.obj).getText());

        // One byte per pixel for a 200 by 200 frame, every byte 0xff, so the frame holds no
        // pattern for a code to be found in.
        byte[] blank = new byte[200 * 200];
        java.util.Arrays.fill(blank, (byte) 0xff);
        Message.obtain(decoder, R.id.decode, 200, 200, blank).sendToTarget();
        Message none = replies.poll(30, TimeUnit.SECONDS);
        assertNotNull(none);
        assertEquals(R.id.decode_failed, none.what);

        Message.obtain(decoder, R.id.quit).sendToTarget();
        // Waits at most 10 seconds for the decode thread to end after quit; quitSafely then lets
        // the results looper finish what it has queued.
        thread.join(10_000);
        results.quitSafely();
    }
}
