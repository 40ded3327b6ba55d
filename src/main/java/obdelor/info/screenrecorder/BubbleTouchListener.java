/*
 * Drives the floating bubble overlay of FloatingService from touch events. On DOWN it snaps the
 * bubble to the nearer side, restores its size and opacity, and schedules a long-press action. On
 * MOVE it drags the bubble with the finger or pins it over the close target. On UP it toggles the
 * menu for a quick tap, saves and animates the bubble to a side after a drag, or removes the
 * overlays and stops the service when released over the close target. It reads and writes the
 * service's fields directly, so its views, layout params and handlers must exist before touches
 * arrive.
 */
package obdelor.info.screenrecorder;

import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

class BubbleTouchListener implements View.OnTouchListener {

    final FloatingService floatingService;

    private float touchDownX;
    private float touchDownY;
    /**
     * Wall-clock time of the last DOWN; UP compares against it for the 680 ms and 300 ms tap
     * windows.
     */
    private long downTime;
    /**
     * Size of closeView captured at DOWN; MOVE uses it to build the close hit area and to place
     * the bubble over the close target.
     */
    int viewWidth,viewHeight;
    Handler handler;
    /**
     * Set on every MOVE and not cleared on DOWN, so UP acts on the value left by the latest MOVE.
     */
    boolean inCloseArea;
    final SharedPreferences preferences;
    Runnable longPressAction;
    /**
     * Bubble position after the DOWN edge snap; MOVE adds the finger's travel to it.
     */
    private int startLayoutX, startLayoutY;
    /**
     * UP moves the close view back to baseY - 100 before hiding it.
     */
    final int baseY;

    BubbleTouchListener(FloatingService service, int baseY, SharedPreferences preferences) {

        this.floatingService = service;
        this.baseY=baseY;
        this.preferences=preferences;
        // A Handler built with no Looper binds to the constructing thread's looper, so this must
        // be created on a looper thread.
        handler = new Handler();

        longPressAction = new LongClickRunnable(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Update touch coordinates
        floatingService.lastTouchX = (int) event.getRawX();
        floatingService.lastTouchY = (int) event.getRawY();

        // lastTouchX/lastTouchY are updated before this check, so they track the finger even while taps
        // are disabled.
        if (!floatingService.canTap) return false;

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                downTime = System.currentTimeMillis();
                // Cancels any pending shrink so the bubble stays full size while touched.
                floatingService.mainHandler.removeCallbacks(floatingService.shrinkBubbleTask);
                floatingService.bubbleIcon.setAlpha(1f);
                try {
                    // Snaps to the nearer edge: with display width 1080 and bubble width 156 the
                    // midpoint is (1080-156)/2 = 462, so x=300 gives 0 and x=500 gives 924.
                    int edgeX = (floatingService.bubbleParams.x < (floatingService.displaySize.x - floatingService.bubbleView.getWidth()) / 2) ? 0 : floatingService.displaySize.x - floatingService.bubbleView.getWidth();
                    floatingService.bubbleParams.x = edgeX;
                    floatingService.bubbleParams.width = floatingService.dpToPx(52);
                    floatingService.bubbleParams.height = floatingService.dpToPx(52);
                    floatingService.windowManager.updateViewLayout(floatingService.bubbleView, floatingService.bubbleParams);
                    floatingService.bubbleView.animate()
                            .scaleX(1f).scaleY(1f)
                            .setDuration(300)
                            .setListener(new ViewFadeAnimatorListener(BubbleTouchListener.this))
                            .start();

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Captured after the snap, so dragging starts from the edge position rather than
                // the old one.
                startLayoutX = floatingService.bubbleParams.x;
                startLayoutY = floatingService.bubbleParams.y;

                touchDownX = event.getRawX();
                touchDownY = event.getRawY();


                // Runs the long-press action after 450 ms unless UP removes it first.
                handler.postDelayed(longPressAction, 450);

                viewWidth = floatingService.closeView.getWidth();
                viewHeight = floatingService.closeView.getHeight();
                // Cleared here so that only movement within this gesture can block the long press.
                floatingService.longPressBlocked = false;
                break;

            case MotionEvent.ACTION_MOVE:
                // The close hit box is lopsided around closeParams: for x=500 and width 200 the X
                // range is 370 to 780.
                int lowBoundaryX = (floatingService.closeParams.x - viewWidth / 2) - 30;
                int highBoundaryX = (floatingService.closeParams.x + viewWidth / 2) + 180;
                int lowBoundaryY = (floatingService.closeParams.y - viewHeight / 2) - 60;
                int highBoundaryY = (floatingService.closeParams.y + viewHeight / 2) + 180;
                System.out.println("EVE1>>" + floatingService.closeParams.x + "<>" + floatingService.closeParams.y);
                System.out.println("EVE>>" + event.getRawX() + "<>" + event.getRawY() + "<>" + lowBoundaryX + "<>" + highBoundaryX + "<>" + lowBoundaryY + "<>" + highBoundaryY);


                if (((int) event.getRawX() >= lowBoundaryX && (int) event.getRawX() <= highBoundaryX) &&
                        ((int) event.getRawY() >= lowBoundaryY && (int) event.getRawY() <= highBoundaryY)) {
                    inCloseArea = true;
                } else {
                    inCloseArea = false;
                }

                // Both axes must move more than 30 px, so a purely horizontal or vertical drag
                // does not block the long press.
                if (Math.abs(event.getRawX() - touchDownX) > 30 && Math.abs(event.getRawY() - touchDownY) > 30) {
                    floatingService.longPressBlocked = true;
                }

                System.out.println("SID..-" + floatingService.skipNextClick + "<>" + inCloseArea);

                // While skipNextClick is set and the finger is in the close area, the bubble is
                // pinned to the close target instead of following the finger.
                if (floatingService.skipNextClick && inCloseArea) {
                    floatingService.bubbleParams.x = floatingService.closeParams.x + viewWidth / 2 - 67;
                    floatingService.bubbleParams.y = floatingService.closeParams.y + viewHeight / 2;
                    Log.i("jj", "onTouch: " + floatingService.bubbleParams.x + " " + floatingService.bubbleParams.y);
                } else {
                    // Example: start (0, 400) and finger travel (+120, -50) give (120, 350).
                    floatingService.bubbleParams.x = startLayoutX + (int) (event.getRawX() - touchDownX);
                    floatingService.bubbleParams.y = startLayoutY + (int) (event.getRawY() - touchDownY);
                    Log.i("jj", "onTouch:else " + floatingService.bubbleParams.x + " " + floatingService.bubbleParams.y);
                }
                floatingService.windowManager.updateViewLayout(floatingService.bubbleView, floatingService.bubbleParams);
                // Only MOVE is consumed; DOWN and UP fall through and return false.
                return true; // Consume the MOVE event

            case MotionEvent.ACTION_UP:
                boolean isClick = false;
                if (System.currentTimeMillis() - downTime < 680 && floatingService.canTap) {
                    // When skipNextClick is set or the static mediaProjection is non-null, a short
                    // press only clears the flag and schedules the shrink in 1.5 s.
                    if (floatingService.skipNextClick || FloatingService.mediaProjection != null) {
                        floatingService.skipNextClick = false;
                        floatingService.mainHandler.postDelayed(floatingService.shrinkBubbleTask, 1500);
                    } else {
                        floatingService.mainHandler.removeCallbacks(floatingService.shrinkBubbleTask);
                        // lastTouchX/lastTouchY hold this UP event's raw coordinates, set at the top of
                        // onTouch.
                        int dx = (int) (floatingService.lastTouchX - touchDownX);
                        int dy = (int) (floatingService.lastTouchY - touchDownY);
                        // A menu tap needs under 5 px of travel on each axis and under 300 ms; 4
                        // px in 200 ms toggles, while 6 px or 350 ms does not.
                        if (Math.abs(dx) < 5 && Math.abs(dy) < 5 && System.currentTimeMillis() - downTime < 300) {
                            floatingService.toggleMenu();
                            isClick = true;
                        }
                    }
                } else {
                    floatingService.mainHandler.postDelayed(floatingService.shrinkBubbleTask, 1500);
                }

                // Cancels the long press if it has not run yet.
                handler.removeCallbacks(longPressAction);

                try {
                    // Resets and hides the close target whichever branch follows.
                    floatingService.closeParams.y = baseY - 100;
                    floatingService.windowManager.updateViewLayout(floatingService.closeView, floatingService.closeParams);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                floatingService.closeView.setVisibility(View.GONE);

                if (!inCloseArea) {
                    if (!isClick) {
                        // The edge is chosen by the same midpoint test as on DOWN.
                        int targetX = (floatingService.bubbleParams.x < (floatingService.displaySize.x - floatingService.bubbleView.getWidth()) / 2) ? 0 : floatingService.displaySize.x - floatingService.bubbleView.getWidth();

                        if (preferences != null) {
                            // Stores the edge target rather than the current drag x, so the saved
                            // position is the one the bubble settles at.
                            preferences.edit().putInt("posX", targetX).putInt("posY", floatingService.bubbleParams.y).apply();
                        }
                        System.out.println("PositionS DS");
                        floatingService.moveToSide(floatingService.lastTouchX);
                    }

                } else {

                    Log.e("Screen recording", "TOUCH STOP SERVICE");
                    // removeView throws IllegalArgumentException for a view that is not attached,
                    // so each removal is caught on its own and stopSelf is still reached.
                    try {
                        if (floatingService.menuOverlay != null) floatingService.windowManager.removeView(floatingService.menuOverlay);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }

                    try {
                        if (floatingService.bubbleView != null) floatingService.windowManager.removeView(floatingService.bubbleView);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }

                    floatingService.stopSelf();
                }
                break;
        }
        return false;
    }
}
