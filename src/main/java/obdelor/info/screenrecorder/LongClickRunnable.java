package obdelor.info.screenrecorder;

import android.util.Log;
import android.view.View;

/**
 * Shows the close target after a long press on the bubble.
 */
class LongClickRunnable implements Runnable {
    final BubbleTouchListener touchListener;

    LongClickRunnable(BubbleTouchListener bubbleTouchListener) {
        touchListener = bubbleTouchListener;
    }

    @Override
    public void run() {
        int width = touchListener.service.windowManager.getDefaultDisplay().getWidth();
        int height = touchListener.service.windowManager.getDefaultDisplay().getHeight();
        Log.d("sd", "Into runnable_longClick>>" + width + "<><" + height);
        touchListener.service.skipNextClick = true;
        touchListener.service.closeView.setVisibility(View.VISIBLE);
        // This is posted to closeView so it runs after the view, just made visible, has been
        // measured.
        touchListener.service.closeView.post(new ViewPositionRunnable(this, width, height));
    }
}
