package popup;

import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * A popup that floats beside an anchor area given in window coordinates: above it for gravity ABOVE
 * (the page view's context menu and text bubble), below it otherwise, centred on it, and kept on
 * screen. The setters return the popup, so a caller sets it up in one chain before showAt().
 */
public class FloatingPopupWindow extends android.widget.PopupWindow {

    public static final int ABOVE = 4;

    private int gravity;
    private RectF anchorRect = new RectF();

    public FloatingPopupWindow(View contentView, int width, int height) {
        super(contentView, width, height);
    }

    public FloatingPopupWindow setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public FloatingPopupWindow setAnchorRect(RectF anchorRect) {
        this.anchorRect = new RectF(anchorRect);
        return this;
    }

    public FloatingPopupWindow setBackgroundRes(int colorRes) {
        setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContentView().getContext(), colorRes)));
        return this;
    }

    public FloatingPopupWindow setBackgroundColor(int color) {
        setBackgroundDrawable(new ColorDrawable(color));
        return this;
    }

    public FloatingPopupWindow setFocusableEnabled(boolean focusable) {
        setFocusable(focusable);
        setOutsideTouchable(focusable);
        return this;
    }

    /** Shows the popup in the window of parent, placed by the anchor area and the gravity. */
    public void showAt(View parent) {
        View content = getContentView();
        content.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int popupWidth = content.getMeasuredWidth();
        int popupHeight = content.getMeasuredHeight();
        int x = Math.round(anchorRect.centerX() - popupWidth / 2f);
        int y = gravity == ABOVE ? Math.round(anchorRect.top) - popupHeight : Math.round(anchorRect.bottom);
        if (y < 0) {
            y = Math.round(anchorRect.bottom);
        }
        x = Math.max(0, Math.min(x, parent.getWidth() - popupWidth));
        y = Math.max(0, Math.min(y, parent.getHeight() - popupHeight));
        showAtLocation(parent, Gravity.TOP | Gravity.START, x, y);
    }
}
