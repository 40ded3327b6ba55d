package obdelor.info.screenrecorder;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

/**
 * The launcher. It asks for the permissions that recording and saving use, opens the system's
 * "draw over other apps" screen when that is not allowed, and shows StartServiceDialogFragment,
 * whose buttons start FloatingService and finish.
 */
public class MainActivity extends AppCompatActivity {

    // The running FloatingService, set by the service itself.
    public static FloatingService cachedService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        if (!Settings.canDrawOverlays(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        }
        // A restored activity gets its dialog back from the fragment manager.
        if (savedInstanceState == null) {
            new StartServiceDialogFragment().show(getSupportFragmentManager(), "start");
        }
    }
}
