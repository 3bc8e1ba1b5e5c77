package com.belrazo.binder.ui.clip2;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.view.View;

import com.belrazo.android.cameraview.CameraView;
import com.belrazo.meetsdk.CameraSession;
import com.belrazo.meetsdk.CameraSource;
import com.belrazo.meetsdk.MeetCamera;

/**
 * The floating camera of the page view: a bound service that keeps the camera preview while the
 * page is annotated. The bound page view sets itself as the listener and hears the camera's
 * controls; it is started with the camera id in the "cameraId" extra.
 */
public class FloatingWindowService extends Service {

    public interface Listener {
        void onStartCamera(CameraSession.CameraInfo cameraInfo);

        void onStopCamera();

        void onStartFullScreenCamera(CameraSource.CameraInfo info);

        void onSwitchCamera(MeetCamera.CameraEvent cameraEvent);

        void onCameraClose(View view);

        void onSwitchCameraClick();

        void onCameraMinimized(View view, int cameraFacing);

        void hideFloating(View root);

        void onRecordClick(View v);

        void onToolClick(View view, int toolType);

        void onError(int errorCode, String message);

        void onSessionEnded();

        boolean canProceedWithMeet();
    }

    public class LocalBinder extends Binder {
        public FloatingWindowService getService() {
            return FloatingWindowService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private Listener listener;
    private CameraView cameraView;

    @Override
    public void onCreate() {
        super.onCreate();
        cameraView = new CameraView(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null) {
            cameraView.setFacing(intent.getIntExtra("cameraId", cameraView.getFacing()));
        }
        cameraView.start();
        return binder;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public CameraView getCameraView() {
        return cameraView;
    }

    public void switchCamera(int cameraId) {
        cameraView.setFacing(cameraId);
    }

    /** Stops the preview and drops the listener before the page view unbinds. */
    public void detach() {
        cameraView.stop();
        listener = null;
    }

    @Override
    public void onDestroy() {
        cameraView.stop();
        super.onDestroy();
    }
}
