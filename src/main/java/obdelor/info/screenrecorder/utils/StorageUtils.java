package obdelor.info.screenrecorder.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;

/**
 * The app's folder and the recorder state kept in the SharedDataVideoRecorder preferences.
 */
public class StorageUtils {

    /**
     * The one folder of saved videos and screenshots, named after the app's label.
     */
    public static File getAppFolder(Context context) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        String label = pm.getApplicationLabel(pm.getApplicationInfo(context.getPackageName(), 0)).toString();
        File folder = new File(Environment.getExternalStorageDirectory(), label);
        folder.mkdirs();
        return folder;
    }

    /**
     * 0 idle, 1 recording, 2 paused.
     */
    public static void setState(Context context, int state) {
        context.getSharedPreferences("SharedDataVideoRecorder", Context.MODE_PRIVATE).edit().putInt("state", state).apply();
    }

    /**
     * Keeps the last user action (5: share).
     */
    public static void recordAction(Context context, int action) {
        context.getSharedPreferences("SharedDataVideoRecorder", Context.MODE_PRIVATE).edit().putInt("lastAction", action).apply();
    }
}
