package com.belrazo.binder.ui.clip2;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.IBinder;

/**
 * Holds the screen capture that the user granted for a page clip: the page view binds it, and
 * hands it the answer of the system's screen-capture prompt (request 129). The capture is
 * stopped when the last client unbinds.
 */
public class RecordService extends Service {

    public class LocalBinder extends Binder {
        public RecordService getService() {
            return RecordService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private MediaProjection projection;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** Starts the screen capture from the prompt's result code and data. */
    public void startRecording(Context context, int resultCode, Intent data) {
        stopRecording();
        MediaProjectionManager manager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (manager != null && data != null) {
            projection = manager.getMediaProjection(resultCode, data);
        }
    }

    private void stopRecording() {
        if (projection != null) {
            projection.stop();
            projection = null;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        stopRecording();
        return super.onUnbind(intent);
    }
}
