/*
 * Runs once closeView is laid out. It centers the view horizontally, starts it at the
 * screen-height y position and animates it 220 pixels up over 270 ms through
 * ViewPositionAnimatorListener. It then records the view's size on the touch listener.
 */
package obdelor.info.screenrecorder;

import android.animation.ValueAnimator;

class ViewPositionRunnable implements Runnable {
    final LongClickRunnable longClickRunnable;
    final int screenHeight;
    final int screenWidth;

    ViewPositionRunnable(LongClickRunnable longClickRunnable, int width, int height) {
        this.longClickRunnable = longClickRunnable;
        screenWidth = width;
        screenHeight = height;
    }

    @Override
    public void run() {
        // Centering example: a 1080-wide screen and a 200-wide view give x = 540 - 100 = 440.
        longClickRunnable.touchListener.floatingService.closeParams.x = (screenWidth / 2) - (longClickRunnable.touchListener.floatingService.closeView.getWidth() / 2);
        longClickRunnable.touchListener.floatingService.closeParams.y = screenHeight;
        // With a 2340 screen height, y runs from 2340 to 2120; both ends are fixed when the
        // animator is built.
        ValueAnimator animator = ValueAnimator.ofInt(longClickRunnable.touchListener.floatingService.closeParams.y, longClickRunnable.touchListener.floatingService.closeParams.y - 220);
        animator.addUpdateListener(new ViewPositionAnimatorListener(this));
        animator.setDuration(270);
        animator.start();
        // Read here, after layout, so the touch listener gets closeView's measured width and
        // height rather than zero.
        longClickRunnable.touchListener.viewWidth = longClickRunnable.touchListener.floatingService.closeView.getWidth();
        longClickRunnable.touchListener.viewHeight = longClickRunnable.touchListener.floatingService.closeView.getHeight();
        System.out.println("EEE->" + longClickRunnable.touchListener.floatingService.closeParams.x + "<>" + screenWidth);
    }
}
