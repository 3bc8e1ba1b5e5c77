package clip;

import android.graphics.Bitmap;

/**
 * Records a clip of the page view; its host hears the progress, the memory used, the end of the
 * recording and errors, and may stamp a watermark on each video frame.
 */
public class ClipRecorder {

    public interface Callback {
        void onRecordStopped(String videoPath, long recordStartTime);

        void onMemoryUsage(int sizeInByte);

        Bitmap onCreateVideoWatermark(Bitmap frame);

        void onStopped();

        void onErrorCode(int errorCode, String message);

        void onProgress(int pageIndex, String message);
    }
}
