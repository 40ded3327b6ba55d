package obdelor.info.screenrecorder;

import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.functions.Function;

/**
 * Starts one capture per emitted value, and the value is ignored. FloatingService.mediaProjection
 * must already be set, because it is used unchecked.
 */
class ScreenshotStarter implements Function<Long, MaybeSource<Boolean>> {
    final FloatingService service;
    final boolean isVideo;

    ScreenshotStarter(FloatingService floatingService, boolean isVideo) {
        service = floatingService;
        this.isVideo = isVideo;
    }

    @Override
    public MaybeSource<Boolean> apply(Long value) {
        Log.e("Screen Recorder", "Screenshot Starts");
        service.prefs.getString("example_list_orientation", "Auto");
        // The reader and the virtual display share one size in videoWidth, videoHeight order,
        // which ScreenshotListener relies on.
        service.imageReader = ImageReader.newInstance(FloatingService.videoWidth, FloatingService.videoHeight, PixelFormat.RGBA_8888, 1);
        FloatingService.virtualDisplay = FloatingService.mediaProjection.createVirtualDisplay("screencap", FloatingService.videoWidth, FloatingService.videoHeight, service.getResources().getDisplayMetrics().densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, service.imageReader.getSurface(), null, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // new Handler() binds to the calling thread's Looper, so apply must run on a thread that
            // has one.
            service.imageReader.setOnImageAvailableListener(new ScreenshotListener(this), new Handler());
        }
        return Maybe.just(true);
    }
}
