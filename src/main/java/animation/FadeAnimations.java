/*
 * Fades a view in, holds it, then fades it out and hides it. The factory methods build the alpha
 * animations, and fadeInAndOut plays them together in one AnimationSet. It makes the view visible
 * before starting, so the fade-in can be seen, and its listener sets the view to GONE once the set
 * ends.
 */
package animation;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;

public class FadeAnimations {

  public static void fadeInAndOut(final View v, long startOffset) {
    if (v == null) {
      return;
    }
    v.setVisibility(View.VISIBLE);
    AnimationSet animSet = new AnimationSet(true);
    // Each fade lasts a fixed 500 ms, and startOffset becomes the hold between the two fades. With
    // startOffset 1000, the view fades in over 0–500 ms, stays fully shown until 1500, fades out
    // over 1500–2000, and is then GONE.
    Animation[] anims = createFadeSequence(500, startOffset);
    animSet.addAnimation(anims[0]);
    animSet.addAnimation(anims[1]);
    animSet.setAnimationListener(new Animation.AnimationListener() {
      
      @Override
      public void onAnimationStart(Animation animation) {
        v.setVisibility(View.VISIBLE);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {
        v.setVisibility(View.GONE);
      }
    });
    v.startAnimation(animSet);
  }

  public static Animation createFadeIn(long duration, long startOffset) {
    Animation anim = new AlphaAnimation(0.0f, 1.0f);
    DecelerateInterpolator sInterpolator = new DecelerateInterpolator();
    anim.setInterpolator(sInterpolator);
    anim.setDuration(duration);
    anim.setStartOffset(startOffset);
    return anim;
  }

  public static Animation createFadeOut(long duration, long startOffset) {
    Animation anim = new AlphaAnimation(1.0f, 0.0f);
    AccelerateInterpolator aInterpolator = new AccelerateInterpolator();
    anim.setInterpolator(aInterpolator);
    anim.setStartOffset(startOffset);
    anim.setDuration(duration);
    return anim;
  }

  public static Animation[] createFadeSequence(long duration, long startOffset) {
    Animation[] anims = new Animation[2];
    // The fade-in always starts at once. Only the fade-out is delayed, by the hold plus the
    // fade-in's own duration, so the two fades never overlap.
    anims[0] = createFadeIn(duration, 0L);
    anims[1] = createFadeOut(duration, startOffset + duration);
    return anims;
  }
}
