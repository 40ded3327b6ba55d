/*
 * Receives frames from the ImageReader that ScreenshotStarter builds and turns the first frame
 * into a JPEG file. The capturing flag splits the work. The first callback copies the pixel plane
 * row by row into a bitmap and writes it to the path from saveScreenshot. It then shows a fading
 * full-screen preview overlay and schedules ScreenshotDoneRunnable to remove it. Any later
 * callback closes the reader, stops the shared projection when not recording video, and brings
 * back the floating view. Once the bitmap exists, each way out recycles it, closes the image and,
 * outside video mode, shows the bubble and records an analytics event.
 */
package obdelor.info.screenrecorder;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import obdelor.info.screenrecorder.analytics.AnalyticsTracker;

class ScreenshotListener implements ImageReader.OnImageAvailableListener {
    /**
     * Set before the first frame is copied and never cleared in this class, so only the first
     * delivered image is saved; every later callback takes the teardown branch.
     */
    boolean capturing;
    final ScreenshotStarter starter;
    /**
     * Path from saveScreenshot for the frame being written; outside video mode it is also copied
     * to service.outputPath, which ScreenshotDoneRunnable passes to the dialog activity.
     */
    String savedPath;

    ScreenshotListener(ScreenshotStarter screenshotStarter) {
        starter = screenshotStarter;
    }

    @Override
    public void onImageAvailable(ImageReader imageReader) {
        try {
            if (capturing) {
                // a frame was already taken: release the reader and the projection
                starter.service.imageReader.close();
                // In video mode only the reader is closed here; the shared projection is left
                // open.
                if (!starter.isVideo) {
                    MediaProjection projection = FloatingService.mediaProjection;
                    if (projection != null) {
                        projection.stop();
                    }
                    FloatingService.mediaProjection = null;
                }
                starter.service.onShowFloating();
                return;
            }
            // acquireLatestImage discards older queued frames and returns null when none is ready;
            // with maxImages of 1 from ScreenshotStarter, this image must be closed before another
            // can be acquired.
            Image image = starter.service.imageReader.acquireLatestImage();
            if (image == null) {
                return;
            }
            Image.Plane[] planes = image.getPlanes();
            // Only plane 0 is read; for the RGBA_8888 format requested in ScreenshotStarter, that
            // single plane holds all four channels interleaved.
            ByteBuffer buffer = planes[0].getBuffer();
            buffer.rewind();
            // pixelStride is bytes per pixel (4 for RGBA_8888); rowStride is bytes from one row
            // start to the next, padding included.
            int pixelStride = planes[0].getPixelStride();
            int rowStride = planes[0].getRowStride();
            // A row is videoWidth pixels. pixelBuffer holds videoHeight rows with no padding, e.g.
            // 1080 * 4 = 4320 bytes per row.
            byte[] rowBytes = new byte[FloatingService.videoWidth * pixelStride];
            ByteBuffer pixelBuffer = ByteBuffer.allocate(FloatingService.videoWidth * pixelStride * FloatingService.videoHeight);
            // The bitmap is videoWidth wide and videoHeight tall, matching the reader built in
            // ScreenshotStarter. Change all these sizes together.
            Bitmap bitmap = Bitmap.createBitmap(FloatingService.videoWidth, FloatingService.videoHeight, Bitmap.Config.ARGB_8888);
            try {
                // Set before any step that can fail, so even a failed save sends the next callback
                // to teardown instead of a second capture.
                capturing = true;
                // copy the image row by row, skipping the row padding
                int row = 0;
                while (row < FloatingService.videoHeight) {
                    // rowStride can exceed the copied row length, e.g. 4352 against 4320. Seeking
                    // to row * rowStride skips the padding bytes; the last row may have none.
                    buffer.position(row * rowStride);
                    buffer.get(rowBytes, 0, FloatingService.videoWidth * pixelStride);
                    row++;
                    pixelBuffer.put(rowBytes);
                }
                // Without rewinding, the position would sit at the end and copyPixelsFromBuffer
                // would find no bytes left and throw.
                pixelBuffer.rewind();
                bitmap.copyPixelsFromBuffer(pixelBuffer);
                savedPath = starter.service.saveScreenshot();
                if (!starter.isVideo) {
                    starter.service.outputPath = savedPath;
                }
                // If the path cannot be opened, the FileNotFoundException goes to the outer
                // handler, which in video mode also tears down the reader and projection and shows
                // a toast.
                OutputStream fileOutputStream = new FileOutputStream(savedPath);
                try {
                    // Quality 100 gives the least lossy JPEG; the stream written here is closed by
                    // the finally block below.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                    View previewView = LayoutInflater.from(starter.service).inflate(R.layout.show_image, null);
                    ImageView imageView = previewView.findViewById(R.id.iv_thumb);
                    // The preview decodes the saved file rather than reusing bitmap, so it shows
                    // what was written; if decoding returns null, getWidth throws and the
                    // Exception branch does the cleanup.
                    Bitmap thumbnail = BitmapFactory.decodeFile(savedPath);
                    imageView.setImageBitmap(thumbnail);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                    // The thumbnail is drawn at 80% of its pixel size, e.g. a 1080 x 2340 frame
                    // gives 864 x 1872.
                    layoutParams.width = (int) (thumbnail.getWidth() * 0.8f);
                    layoutParams.height = (int) (thumbnail.getHeight() * 0.8f);
                    // From Android O on, overlays added from a service must use
                    // TYPE_APPLICATION_OVERLAY; older versions use TYPE_PHONE.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        starter.service.overlayType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                    } else {
                        starter.service.overlayType = WindowManager.LayoutParams.TYPE_PHONE;
                    }
                    // The overlay fills the screen but is not focusable, so it takes no key input;
                    // FLAG_LAYOUT_IN_SCREEN lets it be placed across the whole screen area.
                    starter.service.windowManager.addView(previewView, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, starter.service.overlayType, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT));
                    // The fade starts after 400 ms and lasts 800 ms, ending at 1200 ms, while
                    // ScreenshotDoneRunnable removes the overlay at 1000 ms, so the view is taken
                    // down partway through the fade.
                    AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                    alphaAnimation.setDuration(800);
                    alphaAnimation.setStartOffset(400);
                    imageView.startAnimation(alphaAnimation);
                    starter.service.mainHandler.postDelayed(new ScreenshotDoneRunnable(this, previewView), 1000);
                    starter.service.logContentSelected(false, false);
                    // The full bitmap is no longer needed once compressed; the preview shows the
                    // separately decoded thumbnail.
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    // Closing the image frees the reader's only slot.
                    if (image != null) {
                        image.close();
                    }
                    if (!starter.isVideo) {
                        starter.service.bubbleView.setVisibility(View.VISIBLE);
                        AnalyticsTracker.getInstance().track(starter.service.getApplicationContext(), 1, starter.service.outputPath, "0");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    if (image != null) {
                        image.close();
                    }
                    if (!starter.isVideo) {
                        starter.service.bubbleView.setVisibility(View.VISIBLE);
                        AnalyticsTracker.getInstance().track(starter.service.getApplicationContext(), 1, starter.service.outputPath, "0");
                    }
                } catch (Throwable t) {
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    if (image != null) {
                        image.close();
                    }
                    if (!starter.isVideo) {
                        starter.service.bubbleView.setVisibility(View.VISIBLE);
                        AnalyticsTracker.getInstance().track(starter.service.getApplicationContext(), 1, starter.service.outputPath, "0");
                    }
                } finally {
                    // Runs after the success or catch branch, so the file stream is closed on
                    // every path through the inner try.
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (FileNotFoundException | PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // Only in video mode does this branch close the reader, stop the projection and
                // warn that the image could not be saved; otherwise it only cleans up.
                if (starter.isVideo) {
                    starter.service.imageReader.close();
                    MediaProjection projection = FloatingService.mediaProjection;
                    if (projection != null) {
                        projection.stop();
                    }
                    FloatingService.mediaProjection = null;
                    Toast.makeText(starter.service, R.string.no_permission_allow_save_img, Toast.LENGTH_LONG).show();
                }
                if (bitmap != null) {
                    bitmap.recycle();
                }
                if (image != null) {
                    image.close();
                }
                if (!starter.isVideo) {
                    starter.service.bubbleView.setVisibility(View.VISIBLE);
                    AnalyticsTracker.getInstance().track(starter.service.getApplicationContext(), 1, starter.service.outputPath, "0");
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (bitmap != null) {
                    bitmap.recycle();
                }
                if (image != null) {
                    image.close();
                }
                if (!starter.isVideo) {
                    starter.service.bubbleView.setVisibility(View.VISIBLE);
                    AnalyticsTracker.getInstance().track(starter.service.getApplicationContext(), 1, starter.service.outputPath, "0");
                }
            }
        } catch (Exception e) {
            // Failures before the bitmap exists, such as reading the planes or allocating buffers,
            // end here with only a toast.
            e.printStackTrace();
            Toast.makeText(starter.service, R.string.no_permission_allow_save_img, Toast.LENGTH_LONG).show();
        }
    }
}
