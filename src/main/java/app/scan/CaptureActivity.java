/*
 * Runs the scan loop between the camera, a decode thread and a main-thread handler. onResume asks
 * the camera for a preview frame, sent to the decode thread's handler under decode, and the decode
 * thread answers on resultHandler. Each failed decode asks for the next frame, and a success
 * returns the text and finishes. Touches reset the inactivity timer.
 */
package app.scan;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.Result;
import com.google.zxing.view.ViewfinderView;

import app.page.BaseActivity;
import app.res.R;
import barcode.camera.CameraManager;
import barcode.decode.DecodeThread;
import barcode.decode.InactivityTimer;

/**
 * The QR scanner: the camera's preview frames go to the decode thread, one after another, until one
 * holds a code; its text is the screen's result ("result"). The screen closes after a while unused.
 */
public class CaptureActivity extends BaseActivity {

    private DecodeThread decodeThread;
    private InactivityTimer inactivityTimer;

    /**
     * Bound to the main looper, so the decode thread's answers are handled on the UI thread.
     */
    private final Handler resultHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if (message.what == R.id.decode_succeeded) {
                setResult(RESULT_OK, new Intent().putExtra("result", ((Result) message.obj).getText()));
                finish();
            } else if (message.what == R.id.decode_failed) {
                requestFrame();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        inactivityTimer = new InactivityTimer(this);
        ViewfinderView viewfinder = findViewById(R.id.viewfinder_view);
        decodeThread = new DecodeThread(resultHandler, null, null, new ViewfinderAdapter(viewfinder));
        decodeThread.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        requestFrame();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        inactivityTimer.onUserActivity();
    }

    private void requestFrame() {
        // Stops the loop once finish has been called, so a late decode failure does not ask the
        // camera for another frame.
        if (!isFinishing()) {
            CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
        }
    }

    @Override
    protected void onDestroy() {
        inactivityTimer.shutdown();
        // Drops answers still queued for the closing screen before the decode thread is told to
        // quit.
        resultHandler.removeCallbacksAndMessages(null);
        Message.obtain(decodeThread.getHandler(), R.id.quit).sendToTarget();
        super.onDestroy();
    }
}
