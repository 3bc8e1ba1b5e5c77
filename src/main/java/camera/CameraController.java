package camera;

import android.view.View;

import clip.ClipRecorder;
import com.belrazo.android.cameraview.CameraView;
import recording.AnnotationRecorder;

/**
 * Records the page view, with the camera's picture over it, into a video file for a clip: the
 * host gives the view to record, the output file and the camera view, and hears progress and the
 * end of the recording through its ClipRecorder.Callback.
 */
public interface CameraController extends AnnotationRecorder {

    void setListener(ClipRecorder.Callback listener);

    void setTargetView(View target);

    void setOutputPath(String path);

    void attachCameraView(CameraView cameraView);

    /** True while a recording is open. */
    boolean isOpen();

    /** Ends the recording; the listener hears onRecordStopped with the output file. */
    void stopCapture();

    /** Ends the annotation edit that the recording follows. */
    void finishEditing();

    /** Redraws the recorded view. */
    void refresh();

    /** Bytes the recording holds in memory. */
    long getMemorySize();
}
