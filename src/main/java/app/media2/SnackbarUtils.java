/*
 * Creates Material snackbars anchored bottom-center with an 8 dp inset on the left, right and
 * bottom. Variants add an extra pixel offset, show a caller-supplied view, or carry an
 * indeterminate spinner. The make* methods only build and position a snackbar, so the caller can
 * adjust and show it; the show* methods also call show(). Every path goes through positionSnackbar
 * or positionSnackbarWithOffset, which rewrite the snackbar view's layout params. The one
 * exception is the progress path, which leaves the params as Snackbar.make set them.
 */
package app.media2;

import app.interactor.AppContext;

import app.res.R;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicatorSpec;
import com.google.android.material.progressindicator.IndeterminateDrawable;
import com.google.android.material.snackbar.Snackbar;

public class SnackbarUtils {

    /**
     * Converts a dp value to pixels
     *
     * @param dp
     *            float
     * @return int
     */
    private static int dpToPx(float dp)
    {
        // Uses the application context's display density, so the result does not depend on any
        // passed-in view. At density 2.625, 8 dp gives Math.round(21.0) = 21 px; at density 1.5 it
        // gives 12 px.
        float density = AppContext.getAppContext().getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    public static Snackbar makeSnackbar(Context context, View parentView, String message, int duration, boolean inProgress) {
        if (inProgress) {
            return setSnackbarProgress(context, Snackbar.make(parentView, message, duration),
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, inProgress);
        }
        return positionSnackbar(Snackbar.make(parentView, message, duration),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    private static Snackbar setSnackbarProgress(Context context, Snackbar snackbar, int gravity, boolean inProgress) {
        if (inProgress) {
            // The spinner is shown as the icon of the snackbar's built-in action button, which is
            // made visible even though no action text or listener is set here. If that view is not
            // a MaterialButton, nothing changes.
            Button actionButton = ((Snackbar.SnackbarLayout) snackbar.getView()).findViewById(R.id.snackbar_action);
            if (actionButton instanceof MaterialButton) {
                // The spinner's look comes from the snackbar_progress style resource, read with no
                // attribute set and no default attribute.
                CircularProgressIndicatorSpec d = new CircularProgressIndicatorSpec(context, null, 0, R.style.snackbar_progress);
                IndeterminateDrawable<CircularProgressIndicatorSpec> drawable = IndeterminateDrawable.createCircularDrawable(context, d);
                MaterialButton button = (MaterialButton) actionButton;
                button.setIcon(drawable);
                button.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
                actionButton.setVisibility(View.VISIBLE);
            }
        }
        else
            positionSnackbar(snackbar, gravity);
        return snackbar;
    }

    public static Snackbar makeSnackbarFromResId(View parentView, int resId, int duration) {
        return makeTextSnackbar(parentView, parentView.getContext().getResources().getString(resId), duration);
    }

    public static Snackbar makeTextSnackbar(View parentView, String message, int duration) {
        return positionSnackbar(Snackbar.make(parentView, message, duration), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    /**
     * Positions snackbar with margin with default size
     *
     * @param snackbar
     * @param gravity
     * @return Snackbar
     */
    private static Snackbar positionSnackbar(Snackbar snackbar, int gravity) {
        ViewGroup.LayoutParams lp = snackbar.getView().getLayoutParams();
        // CoordinatorLayout params are edited in place and set back on the view, and
        // setLayoutParams then requests a new layout. Any other parent type gets fresh FrameLayout
        // params that copy only width and height, dropping whatever else the old params held. The
        // else branch needs getLayoutParams to be non-null.
        if (lp instanceof CoordinatorLayout.LayoutParams)
        {
            CoordinatorLayout.LayoutParams cl_lp = (CoordinatorLayout.LayoutParams) lp;
            cl_lp.gravity = gravity;
            cl_lp.bottomMargin = dpToPx(8);
            cl_lp.leftMargin = dpToPx(8);
            cl_lp.rightMargin = dpToPx(8);

            snackbar.getView().setLayoutParams(lp);
        } else
        {
            FrameLayout.LayoutParams fl_lp = new FrameLayout.LayoutParams(lp.width, lp.height);
            fl_lp.gravity = gravity;
            fl_lp.bottomMargin = dpToPx(8);
            fl_lp.leftMargin = dpToPx(8);
            fl_lp.rightMargin = dpToPx(8);

            snackbar.getView().setLayoutParams(fl_lp);
        }
        return snackbar;
    }

    /**
     * Positions snackbar with the default margins plus the specified bottom margin
     *
     * @param snackbar
     * @param gravity
     * @param bottomMargin
     * @return Snackbar
     */
    private static Snackbar positionSnackbarWithOffset(Snackbar snackbar, int gravity, int bottomMargin) {
        ViewGroup.LayoutParams lp = snackbar.getView().getLayoutParams();
        if (lp instanceof CoordinatorLayout.LayoutParams)
        {
            CoordinatorLayout.LayoutParams cl_lp = (CoordinatorLayout.LayoutParams) lp;
            cl_lp.gravity = gravity;
            // bottomMargin is added in pixels, not dp: at density 2 with an offset of 100, the
            // bottom margin becomes 16 + 100 = 116 px.
            cl_lp.bottomMargin = dpToPx(8) + bottomMargin;
            cl_lp.leftMargin = dpToPx(8);
            cl_lp.rightMargin = dpToPx(8);

            snackbar.getView().setLayoutParams(lp);
        } else
        {
            FrameLayout.LayoutParams fl_lp = new FrameLayout.LayoutParams(lp.width, lp.height);
            fl_lp.gravity = gravity;
            fl_lp.bottomMargin = dpToPx(8) + bottomMargin;
            fl_lp.leftMargin = dpToPx(8);
            fl_lp.rightMargin = dpToPx(8);

            snackbar.getView().setLayoutParams(fl_lp);
        }
        return snackbar;
    }

    public static Snackbar showSnackbarFromResId(View parentView, int resId, int duration) {
        return showSnackbar(parentView, parentView.getContext().getResources().getString(resId), duration);
    }

    public static Snackbar showSnackbarWithOffset(View parentView, int resId, int duration, int bottomOffset) {
        String message = parentView.getContext().getResources().getString(resId);
        Snackbar snackbar = Snackbar.make(parentView, message, duration);
        positionSnackbarWithOffset(snackbar, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, bottomOffset);
        snackbar.show();
        return snackbar;
    }

    public static Snackbar showSnackbarWithView(View parentView, int duration, int bottomOffset, View view) {
        // The empty message keeps the default text view in place. The caller's view is appended
        // after it inside the SnackbarLayout and must not already have a parent, or addView
        // throws.
        Snackbar snackbar = Snackbar.make(parentView, "", duration);
        positionSnackbarWithOffset(snackbar, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, bottomOffset);
        Snackbar.SnackbarLayout sl = (Snackbar.SnackbarLayout) snackbar.getView();
        sl.addView(view);
        snackbar.show();
        return snackbar;
    }

    public static Snackbar showSnackbar(View parentView, String message, int duration) {
        return showPositionedSnackbar(Snackbar.make(parentView, message, duration), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    private static Snackbar showPositionedSnackbar(Snackbar snackbar, int gravity) {
        positionSnackbar(snackbar, gravity);
        snackbar.show();
        return snackbar;
    }
}
