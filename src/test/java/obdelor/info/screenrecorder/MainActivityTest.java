/*
 * Launches MainActivity once for each button of its "start" dialog. Each launch requests the
 * audio, camera and storage permissions, opens the overlay-permission settings, and on either
 * button starts FloatingService and finishes. Only txt_yes stores recorder choice "2".
 */
package obdelor.info.screenrecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchAsksPermissionsAndBothButtonsStartTheService() {
        // Preferences persist between loop passes within one test, so txt_no must run first for
        // its null check to hold.
        for (int button : new int[]{R.id.txt_no, R.id.txt_yes}) {
            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            shadowOf(Looper.getMainLooper()).idle();
            assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    shadowOf(activity).getLastRequestedPermission().requestedPermissions);
            // The overlay settings screen is started during launch, separately from the permission
            // request.
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());

            DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("start");
            dialog.getView().findViewById(button).performClick();
            assertEquals(FloatingService.class.getName(),
                    shadowOf(activity).getNextStartedService().getComponent().getClassName());
            assertTrue(activity.isFinishing());
            assertEquals(button == R.id.txt_yes ? "2" : null, PreferenceManager
                    .getDefaultSharedPreferences(activity).getString("example_list_recorder", null));
        }
    }
}
