/*
 * On each animation frame, copies the animator's current integer into closeParams.y and applies
 * the new layout through the window manager, moving closeView vertically.
 */
package obdelor.info.screenrecorder;

import android.animation.ValueAnimator;

class ViewPositionAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
    final ViewPositionRunnable positionRunnable;

    ViewPositionAnimatorListener(ViewPositionRunnable viewPositionRunnable) {
        positionRunnable = viewPositionRunnable;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        positionRunnable.longClickRunnable.touchListener.floatingService.closeParams.y = (Integer) valueAnimator.getAnimatedValue();
        try {
            // updateViewLayout throws if closeView is not attached to the window manager; the
            // error is printed and that frame is skipped.
            positionRunnable.longClickRunnable.touchListener.floatingService.windowManager.updateViewLayout(positionRunnable.longClickRunnable.touchListener.floatingService.closeView, positionRunnable.longClickRunnable.touchListener.floatingService.closeParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
