/*
 * Launches RecordingActivity with a given amount of free storage and the screenshot flag. The
 * tests answer its consent request with the fake projection's result and check whether the capture
 * broadcast goes out, along with its extras. One FakeMediaProjection per test provides both the
 * consent data and the log of stop calls. tearDown clears the static projection and any audio
 * source a test installed.
 */
package obdelor.info.screenrecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.media.projection.MediaProjectionManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecordingActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new instance is created for each test, so the call logs never mix.
     */
    private final FakeMediaProjection projection = new FakeMediaProjection();
    private ActivityController<RecordingActivity> controller;

    /** A camera held by another app: Camera.open throws. */
    @Implements(Camera.class)
    public static class ShadowBusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int id) {
            // Any open attempt fails as if another app held the camera.
            throw new RuntimeException("in use");
        }
    }

    @After
    public void tearDown() {
        FloatingService.mediaProjection = null;
        ShadowAudioRecord.clearSource();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecordingActivity start(boolean screenshot, int freeMiB) {
        // ShadowStatFs blocks are 4096 bytes, so 256 blocks make one MiB. For example, 10
        // registers 2560 free blocks. The tests show 10 MiB is accepted for video and 9 MiB is
        // refused.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 9999, freeMiB * 256, freeMiB * 256);
        controller = Robolectric.buildActivity(RecordingActivity.class,
                new Intent(app, RecordingActivity.class).putExtra("TyeToStartrecorder", screenshot)).setup();
        idle();
        return controller.get();
    }

    private void consent(RecordingActivity activity) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The consent request uses code 1. The activity receives RESULT_OK with the fake's binder
        // extra.
        assertEquals(1, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, FakeMediaProjection.RESULT_OK, projection.resultData());
        idle();
    }

    private Intent broadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Returns the most recent broadcast, or null when none was sent.
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    @Test
    public void videoAsksRecorderChoiceThenConsentThenBroadcasts() {
        RecordingActivity activity = start(false, 10);
        // Starting a video launches FloatingService and shows the recorder choice dialog, tagged
        // "asd". Pressing txt_no stores "1".
        assertEquals(FloatingService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        DialogFragment choice = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("asd");
        choice.getView().findViewById(R.id.txt_no).performClick();
        idle();
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app).getString("example_list_recorder", null));

        consent(activity);
        // After consent, the broadcast asks for video with the bubble hidden, and the activity
        // finishes.
        assertEquals("RunningSerovericeCheck", broadcast().getAction());
        assertFalse(broadcast().getBooleanExtra("IsScreenShot", true));
        assertFalse(broadcast().getBooleanExtra("ShowFloating", true));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenshotNeedsNoChoiceNorStorage() {
        // With 0 MiB free, a screenshot still gets its consent request and broadcasts, without the
        // recorder choice dialog.
        consent(start(true, 0));
        assertTrue(broadcast().getBooleanExtra("IsScreenShot", false));
    }

    @Test
    public void refusesWhenRecordingOrLowOnStorage() {
        FloatingService.mediaProjection = app.getSystemService(MediaProjectionManager.class)
                .getMediaProjection(FakeMediaProjection.RESULT_OK, projection.resultData());
        // A projection already held means a capture is running, so the activity finishes straight
        // away.
        assertTrue(start(false, 10).isFinishing());
        FloatingService.mediaProjection = null;

        RecordingActivity lowStorage = start(false, 9);
        // At 9 MiB nothing starts, neither the service nor the consent request.
        assertNull(shadowOf(lowStorage).getNextStartedService());
        assertNull(shadowOf(lowStorage).getNextStartedActivityForResult());
        assertTrue(lowStorage.isFinishing());
    }

    /** A video start (recorder chosen), consent, then a button of the conflict warning. */
    private RecordingActivity warnAndPress(int button) {
        // Storing "2" beforehand means consent is the only step before the conflict warning. No
        // broadcast is sent until a button is pressed.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("example_list_recorder", "2").apply();
        RecordingActivity activity = start(false, 10);
        consent(activity);
        assertNull(broadcast());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
        return activity;
    }

    @Test
    @Config(shadows = ShadowBusyCamera.class)
    public void busyCameraCancelClearsProjectionAndFinishes() {
        // Cancelling the camera warning clears and stops the projection and finishes the activity
        // without broadcasting.
        RecordingActivity activity = warnAndPress(DialogInterface.BUTTON_NEGATIVE);
        assertNull(FloatingService.mediaProjection);
        assertTrue(projection.calls.contains("stop"));
        assertTrue(activity.isFinishing());
        assertNull(broadcast());
    }

    @Test
    public void busyMicrophoneContinueSendsBroadcast() {
        // A source that reads no samples is what this test uses for a busy microphone. Continuing
        // past the warning sends the broadcast.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                return 0;
            }
        });
        warnAndPress(DialogInterface.BUTTON_POSITIVE);
        assertEquals("RunningSerovericeCheck", broadcast().getAction());
        // the camera probe ran twice; its availability callback leaves with the activity
        controller.destroy();
        // An empty registered-callback set shows that destroy unregistered every camera
        // availability callback.
        assertTrue(ReflectionHelpers.<Set<?>>getStaticField(ShadowCameraManager.class, "registeredCallbacks").isEmpty());
    }
}
