/*
 * Starts a dedicated thread with its own Looper that owns the DecodeHandler, and builds the decode
 * hints used by that handler's reader. Callers start the thread and then call getHandler, which
 * blocks on a one-count latch until run has created the handler. This way no caller receives the
 * handler before it exists.
 */
package barcode.decode;

import android.os.Handler;
import android.os.Looper;

import com.belrazo.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ResultPointCallback;

import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

public final class DecodeThread extends Thread {

    private final Handler resultHandler;
    private final Hashtable<DecodeHintType, Object> decodeHints;
    private Handler decodeHandler;
    private final CountDownLatch handlerReady;

    public DecodeThread(Handler resultHandler,
                        Vector<BarcodeFormat> decodeFormats,
                        String characterSet,
                        ResultPointCallback resultPointCallback) {
        this.resultHandler = resultHandler;
        handlerReady = new CountDownLatch(1);
        decodeHints = new Hashtable<>(3);
        // With no formats given, or an empty list, only QR codes are tried.
        if (decodeFormats == null || decodeFormats.isEmpty()) {
            decodeFormats = new Vector<BarcodeFormat>();
            decodeFormats.addAll(BarcodeFormats.QR_CODE_FORMATS);
        }
        decodeHints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        decodeHints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        if (characterSet != null) {
            decodeHints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        decodeHints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);
    }

    public Handler getHandler() {
        try {
            // If interrupted before run counts down, the interrupt flag is restored and the
            // returned handler may still be null.
            handlerReady.await();
        } catch (InterruptedException ie) {
            Log.e("DecodeThread", "Interrupted");
            Thread.currentThread().interrupt();
        }
        return decodeHandler;
    }

    @Override
    public void run() {
        Looper.prepare();
        decodeHandler = new DecodeHandler(resultHandler, decodeHints);
        // Counting down only after the handler exists releases any callers waiting in getHandler.
        handlerReady.countDown();
        Looper.loop();
    }

}
