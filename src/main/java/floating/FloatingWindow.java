package floating;

import android.view.View;
import android.view.WindowManager;

/**
 * The one window the app floats over other apps (the minimised meet); close() takes it down and
 * brings the running meet's screen back.
 */
public final class FloatingWindow {

    private static final class InstanceHolder {
        static final FloatingWindow INSTANCE = new FloatingWindow();
    }

    private WindowManager windowManager;
    private View view;

    private FloatingWindow() {
    }

    public static FloatingWindow getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Shows the view as the floating window, in place of one shown before.
     */
    public void show(WindowManager windowManager, View view, WindowManager.LayoutParams params) {
        remove();
        windowManager.addView(view, params);
        this.windowManager = windowManager;
        this.view = view;
    }

    public void close() {
        remove();
        if (com.belrazo.binder.ui.meet.LiveMeetManager.isMeetInProgress()) {
            com.belrazo.binder.ui.meet.LiveMeetManager.getInstance().showMeetView(false, false);
        }
    }

    private void remove() {
        if (windowManager != null && view != null && view.isAttachedToWindow()) {
            windowManager.removeView(view);
        }
        windowManager = null;
        view = null;
    }
}
