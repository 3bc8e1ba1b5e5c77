package camera;

import android.content.Context;
import android.view.View;

import clip.ClipRecorder;
import com.belrazo.android.cameraview.CameraView;

/**
 * Stand-in for the clip recorder (a device part, not rebuilt): the camera controller used where
 * the device's camera2 support is off. It keeps the state of one recording: it opens with the
 * output path given, and stopping reports the output file and the start time to the listener.
 * It encodes no frames itself; the screen capture is the bound RecordService's (see
 * Camera2Controller), and getMemorySize is 0 as nothing is buffered here.
 */
public class BasicCameraController implements CameraController {
    protected final Context context;
    protected ClipRecorder.Callback listener;
    protected View targetView;
    protected String outputPath;
    protected CameraView cameraView;
    protected long startTime;
    private boolean open;

    public BasicCameraController(Context context) {
        this.context = context;
    }

    @Override
    public void setListener(ClipRecorder.Callback listener) {
        this.listener = listener;
    }

    @Override
    public void setTargetView(View target) {
        this.targetView = target;
    }

    @Override
    public void setOutputPath(String path) {
        this.outputPath = path;
        if (path != null && !open) {
            open = true;
            startTime = System.currentTimeMillis();
        }
    }

    @Override
    public void attachCameraView(CameraView cameraView) {
        this.cameraView = cameraView;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public void stopCapture() {
        if (!open) {
            return;
        }
        open = false;
        ClipRecorder.Callback l = listener;
        if (l != null) {
            l.onRecordStopped(outputPath, startTime);
        }
    }

    @Override
    public void finishEditing() {
        refresh();
    }

    @Override
    public void refresh() {
        if (targetView != null) {
            targetView.invalidate();
        }
    }

    @Override
    public long getMemorySize() {
        return 0;
    }

    @Override
    public void release() {
        open = false;
        listener = null;
        targetView = null;
        cameraView = null;
    }
}
