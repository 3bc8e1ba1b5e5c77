package camera2;

import android.content.Context;

import camera.BasicCameraController;
import com.belrazo.binder.ui.clip2.RecordService;

/**
 * The camera controller for devices with camera2 support: the screen is captured by the bound
 * record service, at the display's density.
 */
public class Camera2Controller extends BasicCameraController {
    private final int densityDpi;
    private RecordService recordService;

    public Camera2Controller(Context context, int densityDpi) {
        super(context);
        this.densityDpi = densityDpi;
    }

    public void setRecordService(RecordService recordService) {
        this.recordService = recordService;
    }

    public int getDensityDpi() {
        return densityDpi;
    }

    @Override
    public void release() {
        recordService = null;
        super.release();
    }
}
