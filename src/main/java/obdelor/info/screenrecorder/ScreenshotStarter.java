package obdelor.info.screenrecorder;

import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import d.a.i;
import d.a.l;
import d.a.w.d_2;

/**
 * Starts one capture per emitted value, and the value is ignored. FloatingService.mediaProjection
 * must already be set, because it is used unchecked.
 */
class ScreenshotStarter implements d_2<Long, l<Boolean>> {
    final FloatingService service;
    final boolean isVideo;

    ScreenshotStarter(FloatingService floatingService, boolean z) {
        service = floatingService;
        isVideo = z;
    }

    @Override
    public l<Boolean> f(Long value) {
        Log.e("Screen Recorder", "Screenshot Starts");
        service.prefs.getString("example_list_orientation", "Auto");
        // The reader and the virtual display share one size in videoHeight, videoWidth order,
        // which ScreenshotListener relies on.
        service.imageReader = ImageReader.newInstance(FloatingService.videoHeight, FloatingService.videoWidth, 1, 1);
        FloatingService.virtualDisplay = FloatingService.mediaProjection.createVirtualDisplay("screencap", FloatingService.videoHeight, FloatingService.videoWidth, service.getResources().getDisplayMetrics().densityDpi, 16, service.imageReader.getSurface(), null, null);
        if (Build.VERSION.SDK_INT >= 19) {
            // new Handler() binds to the calling thread's Looper, so f must run on a thread that
            // has one.
            service.imageReader.setOnImageAvailableListener(new ScreenshotListener(this), new Handler());
        }
        return i.l(Boolean.valueOf(true));
    }
}
