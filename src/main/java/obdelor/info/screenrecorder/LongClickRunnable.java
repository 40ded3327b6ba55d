/*
 * Runs when the bubble is long-pressed. It reads the display size, sets skipNextClick on the
 * service and shows closeView, then hands off to ViewPositionRunnable to place and slide that
 * view.
 */
package obdelor.info.screenrecorder;

import android.util.Log;
import android.view.View;

class LongClickRunnable implements Runnable {
    final BubbleTouchListener touchListener;

    LongClickRunnable(BubbleTouchListener bubbleTouchListener) {
        touchListener = bubbleTouchListener;
    }

    @Override
    public void run() {
        int width = touchListener.floatingService.windowManager.getDefaultDisplay().getWidth();
        int height = touchListener.floatingService.windowManager.getDefaultDisplay().getHeight();
        Log.d("sd", "Into runnable_longClick>>" + width + "<><" + height);
        touchListener.floatingService.skipNextClick = true;
        touchListener.floatingService.closeView.setVisibility(View.VISIBLE);
        // Posting to closeView runs the positioning after the now-visible view has been laid out,
        // so its getWidth returns a real size.
        touchListener.floatingService.closeView.post(new ViewPositionRunnable(this, width, height));
    }
}
