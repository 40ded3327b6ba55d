/*
 * Runs on the main handler one second after a screenshot preview is shown. It removes the preview
 * overlay if that overlay is still attached. When the capture is not part of a video, it opens
 * ShowVideoDialogActivity on the saved file.
 */
package obdelor.info.screenrecorder;

import android.content.Intent;
import android.view.View;

import obdelor.info.screenrecorder.utils.StorageUtils;

class ScreenshotDoneRunnable implements Runnable {
    final ScreenshotListener listener;
    final View view;

    ScreenshotDoneRunnable(ScreenshotListener screenshotListener, View view) {
        listener = screenshotListener;
        this.view = view;
    }

    @Override
    public void run() {
        // The attachment check keeps removeView from being called on a view the window manager no
        // longer holds.
        if (view.isAttachedToWindow()) {
            listener.starter.service.windowManager.removeView(view);
        }
        if (!listener.starter.isVideo) {
            listener.starter.service.closeSystemDialogs();
            StorageUtils.setState(listener.starter.service, 0);
            Intent intent = new Intent(listener.starter.service, ShowVideoDialogActivity.class);
            intent.putExtra("VideoPath", listener.starter.service.outputPath);
            intent.putExtra("isVideo", false);
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service
            // context rather than from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            listener.starter.service.startActivity(intent);
        }
    }
}
