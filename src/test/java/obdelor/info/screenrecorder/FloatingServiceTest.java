/*
 * Exercises FloatingService under Robolectric through the same inputs a device gives it: bubble
 * touches, notification action taps and the "RunningSerovericeCheck" capture broadcast. Each test
 * builds a fresh service with start(). The recording and screenshot tests first call project(),
 * which puts a fake-backed MediaProjection and a capture size into FloatingService's static
 * fields. The tests then check window-manager views, preferences, started activities, the recorder
 * shadow and the fake's call log. The helpers share the controller, service and fake fields, so
 * start() has to run before any helper that touches the service.
 */
package obdelor.info.screenrecorder;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.media.projection.MediaProjectionManager;
import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import obdelor.info.screenrecorder.utils.StorageUtils;

@RunWith(RobolectricTestRunner.class)
public class FloatingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Default preferences hold the keys the tests write and read back: posX, posY and
     * example_list_recorder.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private ServiceController<FloatingService> controller;
    private FloatingService service;
    private FakeMediaProjection fake;

    @After
    public void tearDown() {
        // These static fields outlive each service instance. Clearing them keeps one test's
        // projection and display from leaking into the next test.
        FloatingService.mediaProjection = null;
        FloatingService.virtualDisplay = null;
    }

    private void start() {
        controller = Robolectric.buildService(FloatingService.class).create();
        service = controller.get();
    }

    /**
     * The fake goes through the real MediaProjectionManager, so the service receives a genuine
     * MediaProjection whose calls land in fake.calls. The width, height and density are the static
     * capture settings the recording tests rely on.
     */
    private void project(int width, int height) {
        fake = new FakeMediaProjection();
        FloatingService.mediaProjection = app.getSystemService(MediaProjectionManager.class)
                .getMediaProjection(FakeMediaProjection.RESULT_OK, fake.resultData());
        FloatingService.videoWidth = width;
        FloatingService.videoHeight = height;
        FloatingService.screenDensity = 160;
    }

    private void idle(long ms) {
        // idleFor advances the paused main looper's clock and runs posts due within that window,
        // such as the snap and fade delays. idle(0) runs only what is already due.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void touch(int action, float x, float y) {
        // Each event has a single pointer, downTime 0 and the current uptime. Its coordinates are
        // in the bubble view's own space.
        service.bubbleView.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private List<View> windows() {
        // The shadow lists every view added to this window manager and not yet removed. That is
        // how the tests see the bubble, close target and preview windows.
        return ((ShadowWindowManagerImpl) Shadow.extract(service.windowManager)).getViews();
    }

    private Intent nextActivity(Class<?> activity) {
        // Each call consumes the next queued activity start. A missing start makes intent null, so
        // the assertion fails with a NullPointerException.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    // Sends the notification action with this title, as a tap on it does.
    private void tapAction(String title) throws Exception {
        for (Notification.Action action : shadowOf(service).getLastForegroundNotification().actions) {
            // contentEquals compares the action title's text, whatever CharSequence type it has.
            // send() only queues the PendingIntent, and idle(0) delivers it before returning.
            if (title.contentEquals(action.title)) {
                action.actionIntent.send();
                idle(0);
                return;
            }
        }
        throw new AssertionError("no action " + title);
    }

    private int state() {
        // Returns -1 when no state has been written. The tests expect 1 while recording, 2 when
        // paused and 0 after stopping.
        return app.getSharedPreferences("SharedDataVideoRecorder", 0).getInt("state", -1);
    }

    private String savedFiles() {
        return app.getSharedPreferences("SharedDataVideoRecorder", 0).getString("savedFiles", "");
    }

    private void capture(boolean screenshot) {
        // Carries the same extras RecordingActivity broadcasts after consent. ShowFloating false
        // goes with the hidden bubble asserted once capture starts.
        app.sendBroadcast(new Intent("RunningSerovericeCheck").putExtra("IsScreenShot", screenshot).putExtra("ShowFloating", false));
        idle(0);
    }

    @Test
    public void startShowsBubbleAtSavedPositionWithRecordNotification() throws Exception {
        // commit() writes synchronously, so the position is stored before the service is created.
        prefs.edit().putInt("posX", 7).putInt("posY", 90).commit();
        start();
        assertSame(service, MainActivity.cachedService);
        assertTrue(windows().contains(service.bubbleView));
        assertEquals(View.VISIBLE, service.bubbleView.getVisibility());
        assertEquals(7, service.bubbleParams.x);
        assertEquals(90, service.bubbleParams.y);
        assertEquals(View.GONE, service.menuOverlay.getVisibility());
        tapAction("Record");
        // The notification's Record action asks RecordingActivity for a video with
        // TyeToStartrecorder false. The menu's screenshot item sends true.
        assertFalse(nextActivity(RecordingActivity.class).getBooleanExtra("TyeToStartrecorder", true));

        controller.destroy();
        // With example_list_recorder set to "1", a newly created service keeps its bubble hidden.
        prefs.edit().putString("example_list_recorder", "1").commit();
        start();
        assertEquals(View.GONE, service.bubbleView.getVisibility());
    }

    @Test
    public void dragSnapsToTheSavedEdgeThenShrinks() {
        start();
        // the bubble is dropped past the middle while the finger is left of it
        int fingerX = (service.displaySize.x - service.bubbleView.getWidth()) / 2 + 10;
        assertTrue(fingerX < service.displaySize.x / 2);
        touch(MotionEvent.ACTION_DOWN, 5, 170);
        touch(MotionEvent.ACTION_MOVE, fingerX, 200);
        touch(MotionEvent.ACTION_UP, fingerX, 200);
        // The first second lets the snap settle: the position is saved and the icon is still fully
        // opaque. After a second more idle period, the icon fades to half alpha.
        idle(1000);
        int rightEdge = service.displaySize.x - service.bubbleView.getWidth();
        assertEquals(rightEdge, service.bubbleParams.x);
        assertEquals(rightEdge, prefs.getInt("posX", -1));
        assertEquals(service.bubbleParams.y, prefs.getInt("posY", -1));
        assertEquals(1f, service.bubbleIcon.getAlpha(), 0f);
        idle(1000);
        assertEquals(0.5f, service.bubbleIcon.getAlpha(), 0f);
    }

    @Test
    public void tapOpensMenuWhoseItemsStartTheirActivities() {
        start();
        // A down and an up at the same point with no time passing between them count as a tap,
        // which opens the menu overlay.
        touch(MotionEvent.ACTION_DOWN, 10, 170);
        touch(MotionEvent.ACTION_UP, 10, 170);
        assertEquals(View.VISIBLE, service.menuOverlay.getVisibility());
        service.menuOverlay.findViewById(R.id.menu_screenshot).performClick();
        assertTrue(nextActivity(RecordingActivity.class).getBooleanExtra("TyeToStartrecorder", false));
        assertEquals(View.GONE, service.menuOverlay.getVisibility());
        // Each menu item starts its activity. Picking one also hides the overlay.
        service.menuOverlay.findViewById(R.id.menu_gallery).performClick();
        nextActivity(GalleryActivity.class);
    }

    @Test
    public void longPressThenDropOnCloseTargetStopsService() {
        start();
        touch(MotionEvent.ACTION_DOWN, 10, 170);
        // Holding still for a second is a long press, and it reveals the close target.
        idle(1000);
        assertEquals(View.VISIBLE, service.closeView.getVisibility());
        touch(MotionEvent.ACTION_MOVE, service.closeParams.x, service.closeParams.y);
        // Releasing over the close target's layout position stops the service and removes the
        // bubble window at once. destroy then removes every remaining window and clears
        // MainActivity.cachedService.
        touch(MotionEvent.ACTION_UP, service.closeParams.x, service.closeParams.y);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(windows().contains(service.bubbleView));
        controller.destroy();
        assertTrue(windows().isEmpty());
        assertNull(MainActivity.cachedService);
    }

    @Test
    public void recordPauseResumeShowBubbleAndStopFromNotification() throws Exception {
        // Capture is set to a small 64 by 96 frame.
        project(64, 96);
        start();
        capture(false);
        // The shadow is held here so the recorder's state can still be read after Stop releases
        // it.
        ShadowMediaRecorder recorder = shadowOf(service.mediaRecorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        String video = service.outputPath;
        // The video is an .mp4 placed directly in the app folder.
        assertEquals(new File(StorageUtils.getAppFolder(app), new File(video).getName()).getPath(), video);
        assertTrue(video.endsWith(".mp4"));
        assertNotNull(FloatingService.virtualDisplay);
        assertEquals(View.GONE, service.bubbleView.getVisibility());
        assertEquals(1, state());

        // Each action goes through tapAction, which idles, so the stored state already reflects
        // the tap when it is read.
        tapAction("Pause");
        assertEquals(2, state());
        tapAction("Resume");
        assertEquals(1, state());
        tapAction("Show bubble");
        assertEquals(View.VISIBLE, service.bubbleView.getVisibility());
        tapAction("Stop");
        // Stop ends the projection, which the fake logs, and releases the recorder. It then opens
        // the result activity with the video path and isVideo true, and records the path in
        // savedFiles.
        assertTrue(fake.calls.contains("stop"));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertEquals(0, state());
        Intent result = nextActivity(ShowVideoDialogActivity.class);
        assertEquals(video, result.getStringExtra("VideoPath"));
        assertTrue(result.getBooleanExtra("isVideo", false));
        assertTrue(savedFiles().contains(video));
    }

    /**
     * Makes every MediaRecorder.prepare throw, so recording fails before it starts.
     */
    @Implements(MediaRecorder.class)
    public static class FailingMediaRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void prepare() {
            throw new IllegalStateException("prepare failed");
        }
    }

    @Test
    @Config(shadows = FailingMediaRecorder.class)
    public void recorderThatFailsToStartEndsTheProjectionSoTapOpensMenu() {
        project(64, 96);
        start();
        capture(false);
        // A failed start leaves no recorder and no static projection, and it stops the fake. A tap
        // then opens the menu.
        assertNull(service.mediaRecorder);
        assertNull(FloatingService.mediaProjection);
        assertTrue(fake.calls.contains("stop"));
        touch(MotionEvent.ACTION_DOWN, 10, 170);
        touch(MotionEvent.ACTION_UP, 10, 170);
        assertEquals(View.VISIBLE, service.menuOverlay.getVisibility());
    }

    @Test
    public void destroyWhileRecordingKeepsTheVideo() {
        project(64, 96);
        start();
        capture(false);
        ShadowMediaRecorder recorder = shadowOf(service.mediaRecorder);
        // Destroying mid-recording still releases the recorder, lists the file in savedFiles and
        // stops the projection.
        controller.destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertTrue(savedFiles().contains(service.outputPath));
        assertTrue(fake.calls.contains("stop"));
    }

    @Test
    public void screenshotSavesJpegShowsPreviewAndResultThenTearsDown() throws Exception {
        project(4, 6);
        start();
        capture(true);
        assertEquals(View.GONE, service.bubbleView.getVisibility());
        // While a screenshot is pending, the bubble is hidden and taps are disabled. The 500 ms
        // idle lets the service set up its ImageReader, whose listener is taken from the mListener
        // field so it can be called directly.
        assertFalse(service.canTap);
        idle(500);
        ImageReader.OnImageAvailableListener listener = ReflectionHelpers.getField(service.imageReader, "mListener");
        assertNotNull(FloatingService.virtualDisplay);

        Image.Plane plane = mock(Image.Plane.class);
        // rows padded to 20 bytes, but for the last
        when(plane.getBuffer()).thenReturn(ByteBuffer.allocate(20 * 5 + 4 * 4));
        when(plane.getPixelStride()).thenReturn(4);
        when(plane.getRowStride()).thenReturn(20);
        Image image = mock(Image.class);
        when(image.getPlanes()).thenReturn(new Image.Plane[]{plane});
        ImageReader reader = mock(ImageReader.class);
        when(reader.acquireLatestImage()).thenReturn(image);
        // The mock reader replaces the real one, so the service acquires the mocked image.
        service.imageReader = reader;
        // The count taken before the image arrives is the index where the preview window will
        // appear.
        int windows = windows().size();
        listener.onImageAvailable(reader);

        File jpeg = new File(service.outputPath);
        assertTrue(jpeg.getName().endsWith(".jpg"));
        assertTrue(jpeg.length() > 0);
        assertEquals(new File(StorageUtils.getAppFolder(app), jpeg.getName()), jpeg);
        assertNotNull(windows().get(windows).findViewById(R.id.iv_thumb));
        assertTrue(savedFiles().contains(jpeg.getPath()));
        // After a second the preview window is gone, and the result activity receives the .jpg
        // path with isVideo false.
        idle(1000);
        assertEquals(windows, windows().size());
        Intent result = nextActivity(ShowVideoDialogActivity.class);
        assertEquals(jpeg.getPath(), result.getStringExtra("VideoPath"));
        assertFalse(result.getBooleanExtra("isVideo", true));

        listener.onImageAvailable(reader);
        // Over both listener calls, the reader is closed exactly once. After the second call the
        // projection is cleared and stopped, taps work again and the bubble is visible.
        verify(reader).close();
        assertNull(FloatingService.mediaProjection);
        assertTrue(fake.calls.contains("stop"));
        assertTrue(service.canTap);
        assertEquals(View.VISIBLE, service.bubbleView.getVisibility());
    }
}
