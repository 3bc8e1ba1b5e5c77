/*
 * Detects the soft keyboard opening and closing by watching the window's visible display height on
 * each global layout pass of the activity's decor view. attach builds the detector, whose
 * constructor registers the layout listener, and then sets the callback. detach removes that
 * listener again. The shown or hidden flag and the reference height live in the instance and
 * change only after a jump of more than 200 pixels.
 */
package app.media2;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.belrazo.util.Log;

public class SoftKeyboardListener {

    private SoftKeyboardCallback listener;
    private View decorView;
    private boolean keyboardVisible = false;
    private int lastVisibleHeight;
    private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

    private SoftKeyboardListener(Activity activity) {
        decorView = activity.getWindow().getDecorView();
        globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                decorView.getWindowVisibleDisplayFrame(rect);
                int displayHeight = rect.height();
                // The first layout pass only records a baseline height, so the initial layout
                // fires no event.
                if (lastVisibleHeight == 0) {
                    lastVisibleHeight = displayHeight;
                    return;
                }
                if (lastVisibleHeight == displayHeight) {
                    return;
                }
                // A drop of more than 200 px while the keyboard is hidden counts as opening. The
                // callback receives the height from before the drop, and the new height becomes
                // the baseline: going from 1920 to 1100 reports show(1920) and stores 1100.
                // Changes of 200 px or less are ignored and do not move the baseline.
                if (lastVisibleHeight - displayHeight > 200 && !keyboardVisible) {// 键盘弹出
                    if (listener != null) {
                        Log.d("SoftKeyboardListener","onKeyboardShow()");
                        keyboardVisible = true;
                        listener.onKeyboardShow(lastVisibleHeight);
                    }
                    lastVisibleHeight = displayHeight;
                }
                // A rise of more than 200 px while the keyboard is shown counts as closing, and
                // the callback gets the new, larger height. With no listener set, neither branch
                // flips the flag, although the baseline still moves.
                if (displayHeight - lastVisibleHeight > 200 && keyboardVisible) {// 键盘撤下
                    if (listener != null) {
                        Log.d("SoftKeyboardListener","onKeyboardHide()");
                        keyboardVisible = false;
                        listener.onKeyboardHide(displayHeight);
                    }
                    lastVisibleHeight = displayHeight;
                }
            }
        };
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    public static SoftKeyboardListener attach(Activity activity, SoftKeyboardCallback listener) {
        Log.d("SoftKeyboardListener", "setListener()");
        SoftKeyboardListener softKeyboardStateHelper = new SoftKeyboardListener(activity);
        softKeyboardStateHelper.setListener(listener);
        return softKeyboardStateHelper;
    }

    private void setListener(SoftKeyboardCallback listener) {
        this.listener = listener;
    }

    public interface SoftKeyboardCallback {

        void onKeyboardShow(int visibleHeight);

        void onKeyboardHide(int visibleHeight);
    }

    public void detach() {
        Log.d("SoftKeyboardListener", "removeGlobalLayoutListener()");
        if (decorView != null && globalLayoutListener != null) {
            decorView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        }
    }
}
