/*
 * Runs view animations: a cross-fade between two views and vertical slides, one of which hides the
 * view when it ends. crossFade builds, starts and returns an AnimatorSet, while hideWithSlide
 * delegates to slideTo with a listener that sets the view to GONE at animation end.
 */
package app.media2;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.Interpolator;

import androidx.core.view.animation.PathInterpolatorCompat;

public class AnimationUtils {

    public static Animator crossFade(final View fromView, final View toView, long duration, final Animator.AnimatorListener listener) {
        final Interpolator interpolator = PathInterpolatorCompat.create(0.25f, 0.1f, 0.25f, 0.1f);
        // The outgoing view fades from 1 to 0 over 300 ms and the incoming one starts 150 ms
        // later, so the fades overlap for 150 ms and the whole fade takes 450 ms after the set's
        // delay.
        ObjectAnimator fromViewAnimator = ObjectAnimator.ofFloat(fromView, "alpha", 1, 0);
        fromViewAnimator.setDuration(300);
        fromViewAnimator.setInterpolator(interpolator);
        fromViewAnimator.setStartDelay(0);

        ObjectAnimator toViewAnimator = ObjectAnimator.ofFloat(toView, "alpha", 0, 1);
        toViewAnimator.setDuration(300);
        toViewAnimator.setInterpolator(interpolator);
        toViewAnimator.setStartDelay(150);

        AnimatorSet animatorSet = new AnimatorSet();
        // The duration argument delays the start of the whole set rather than setting its length;
        // e.g. 1000 starts the fade after one second. Returning the set lets the caller cancel it.
        animatorSet.setStartDelay(duration);
        animatorSet.addListener(listener);
        animatorSet.playTogether(fromViewAnimator, toViewAnimator);
        animatorSet.start();

        return animatorSet;
    }

    public static void hideWithSlide(final View view, int posY, int duration) {
        AnimationUtils.slideTo(view, posY, duration, new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Hiding only after the slide finishes keeps the view visible while it moves.
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    public static void slideTo(final View view, int posY, int duration, Animator.AnimatorListener listener) {
        // A null view makes this a no-op, so the listener is never called.
        if (view == null) {
            return;
        }

        if (duration == View.GONE) {
            if (posY == 0) {
                view.setVisibility(View.GONE);
            } else {
                // translationY is absolute, so posY is an offset from the view's layout position,
                // not a step from where it is now.
                view.animate().translationY(posY).setDuration(400);
                view.animate().setListener(listener);
            }
        } else {
            view.animate().translationY(posY).setDuration(400);
            // Clearing the listener keeps one left by an earlier hide from setting the view GONE
            // after it is shown again.
            view.animate().setListener(null);
            view.setVisibility(View.VISIBLE);
        }
    }

}
