package obdelor.info.screenrecorder.list;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Dims a row's action icon while it is pressed. Returns false so the click still happens.
 */
class TouchListener implements View.OnTouchListener {
    final ImageView icon;

    TouchListener(ImageView icon) {
        this.icon = icon;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                icon.setAlpha(0.5f);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                icon.setAlpha(1f);
                break;
        }
        return false;
    }
}
