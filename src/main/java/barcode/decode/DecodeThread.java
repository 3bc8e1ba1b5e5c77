package barcode.decode;

import android.os.Handler;
import android.os.Looper;

import com.belrazo.util.Log;

import g6.a_2;
import g6.e_2;
import g6.r_2;

import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * Decoding runs on this thread's own looper. The handler exists only once run() has started.
 */
public final class DecodeThread extends Thread {

    private final Handler resultHandler;
    private final Hashtable<e_2, Object> decodeHints;
    private Handler decodeHandler;
    private final CountDownLatch handlerReady;

    public DecodeThread(Handler resultHandler,
                        Vector<a_2> decodeFormats,
                        String characterSet,
                        r_2 resultPointCallback) {
        this.resultHandler = resultHandler;
        handlerReady = new CountDownLatch(1);
        decodeHints = new Hashtable<>(3);
        // A null or empty list falls back to a fresh copy of QR_CODE_FORMATS, so the shared vector
        // is never passed on.
        if (decodeFormats == null || decodeFormats.isEmpty()) {
            decodeFormats = new Vector<a_2>();
            decodeFormats.addAll(BarcodeFormats.QR_CODE_FORMATS);
        }
        decodeHints.put(e_2.POSSIBLE_FORMATS, decodeFormats);
        decodeHints.put(e_2.TRY_HARDER, Boolean.TRUE);
        if (characterSet != null) {
            decodeHints.put(e_2.CHARACTER_SET, characterSet);
        }
        // Hashtable rejects null values, so a null resultPointCallback throws NullPointerException
        // here.
        decodeHints.put(e_2.NEED_RESULT_POINT_CALLBACK, resultPointCallback);
    }

    /**
     * Blocks until run() has created the handler. If interrupted, it restores the interrupt flag
     * and may return null.
     */
    public Handler getHandler() {
        try {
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
        // Count down only after the handler is assigned, so getHandler never sees it unset.
        // Looper.loop() then blocks until quit.
        handlerReady.countDown();
        Looper.loop();
    }

}
