/*
 * Restores bubbleIcon to full opacity when the animator it listens to ends; the start, cancel and
 * repeat callbacks do nothing.
 */
package obdelor.info.screenrecorder;

import android.animation.Animator;

class ViewFadeAnimatorListener implements Animator.AnimatorListener {
    final BubbleTouchListener touchListener;

    ViewFadeAnimatorListener(BubbleTouchListener bubbleTouchListener) {
        touchListener = bubbleTouchListener;
    }

    @Override
    public void onAnimationStart(Animator animator) {
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // Setting alpha to 1.0 overrides whatever value the animation left on the icon.
        touchListener.floatingService.bubbleIcon.setAlpha(1.0f);
    }

    @Override
    public void onAnimationCancel(Animator animator) {
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
    }
}
