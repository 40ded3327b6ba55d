/*
 * Gates the start of a screen recording or screenshot. It refuses to run while FloatingService
 * already holds a media projection, checks free storage, makes sure FloatingService is running,
 * and may first show a recorder choice dialog. It then asks the system for screen-capture consent
 * and stores the granted projection, screen density and real screen size in FloatingService's
 * static fields. Before starting it probes whether the microphone and camera can be opened, and if
 * either cannot, it lets the user cancel or continue. Starting means sending a
 * "RunningSerovericeCheck" broadcast with the mode extras, then finishing this activity and
 * calling finishAffinity.
 */
package obdelor.info.screenrecorder;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import obdelor.info.screenrecorder.dialogs.RecorderChoiceDialog;

public class RecordingActivity extends AppCompatActivity implements DialogInterface.OnDismissListener {

    /**
     * Starts at 3, so onBackPressed lets back through only in screenshot mode or once this is at
     * or below zero.
     */
    private int countdownLeft = 3;

    private SharedPreferences prefs;
    private MediaProjectionManager projectionManager;
    /**
     * Comes from the "TyeToStartrecorder" extra. When true, the storage check and the recorder
     * choice dialog are skipped, and the value is forwarded as "IsScreenShot".
     */
    private boolean screenShotMode;
    private boolean userInteractive;
    /**
     * Set when the user taps continue on a conflict warning, so the next checkConflictsAndStart
     * pass skips every warning. It is reset just before the start broadcast.
     */
    private boolean audioConflictAccepted;
    private boolean facebookLive;
    /**
     * Created at most once by isCameraAvailable and unregistered in onDestroy.
     */
    private CameraManager.AvailabilityCallback cameraCallback;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the screen-capture consent that requestScreenCapture launches.
        switch (requestCode) {
            case 1:
                // A denied or cancelled consent ends the activity, because no projection can be
                // obtained without it.
                if (resultCode != RESULT_OK) {
                    Toast.makeText(this, "Please Allow the Permission in order to perform Screen Recording Task.", Toast.LENGTH_LONG).show();
                    finish();
                    break;
                }
                FloatingService.mediaProjection = projectionManager.getMediaProjection(resultCode, data);
                // Now that the projection is set, requestScreenCapture takes its other branch and
                // runs the conflict checks.
                requestScreenCapture();
                break;
            default:
                Log.e("MainActivity", "Unknown request code: " + requestCode);
        }
    }

    @Override
    public void onBackPressed() {
        // With countdownLeft starting at 3, back presses are ignored outside screenshot mode.
        if (screenShotMode || countdownLeft <= 0)
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recording);
        // A non-null static projection means a capture is already under way, so a second one is
        // refused.
        if(FloatingService.mediaProjection != null) {
            Toast.makeText(getApplicationContext(),"Recorder Already Recording.Please Stop Recording then Try again", Toast.LENGTH_LONG).show();
            finish();
            return;

        }
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        if(getIntent()!=null){
            screenShotMode = getIntent().getBooleanExtra("TyeToStartrecorder", false);
            // Passing the launch intent through onNewIntent fills screenShotMode, userInteractive
            // and facebookLive the same way as for later intents.
            onNewIntent(getIntent());
        }
        FrameLayout activity_recording = findViewById(R.id.activity_recording);
        TextView txtCountDown = findViewById(R.id.txt_count_down);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The density is kept in FloatingService for the capture that follows.
        FloatingService.screenDensity = displayMetrics.densityDpi;
        startCountdownCheck();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // A choice still at "0" is replaced by "2", so startCountdownCheck will not show the
        // choice dialog again. In both cases capture consent is requested next.
        if(prefs.getString("example_list_recorder", "0").equalsIgnoreCase("0")){
            prefs.edit().putString("example_list_recorder","2").apply();
        }
        requestScreenCapture();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        screenShotMode = intent.getBooleanExtra("TyeToStartrecorder", false);
        userInteractive = intent.getBooleanExtra("isUserInteractive", false);
        facebookLive = intent.getBooleanExtra("facebookLive", false);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cameraCallback != null)
            ((CameraManager) getSystemService(Context.CAMERA_SERVICE)).unregisterAvailabilityCallback(cameraCallback);
    }

    /**
     * Probes the microphone by opening a 44100 Hz mono 16-bit PCM AudioRecord and reading one
     * buffer. A read of 0 or ERROR_INVALID_OPERATION, or any exception or error, yields false. The
     * recorder is released on the normal path and in the Exception handler.
     */
    private boolean isAudioAvailable() {
        int bufferSize = 0;
        AudioRecord audioRecord = null;
        boolean audioAvailable = false;
        try {
            bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            audioRecord.startRecording();
            short[] bufferShort = new short[bufferSize];
            int read = audioRecord.read(bufferShort, 0, bufferShort.length);
            if (read == AudioRecord.ERROR_INVALID_OPERATION || read == 0) {
                audioAvailable = false;
            } else {
                audioAvailable = true;
            }
            audioRecord.release();
            return audioAvailable;
        } catch (Exception e) {
            if (audioRecord != null)
                audioRecord.release();
        } catch (Throwable e) {
            // any other failure counts as audio being unavailable
        }
        return false;
    }

    /**
     * Returns the index of the first camera that reports front facing, or -1 if none does. For
     * example, with a back camera at 0 and a front camera at 1, it returns 1.
     */
    private int  findFrontCameraId() {
        int cameraId = -1;
        // Search for the front facing camera
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                break;
            }
        }
        return cameraId;
    }

    // Returns true when a camera can't be opened, i.e. it is already in use
    private boolean isCameraAvailable() {
        boolean isCameraInUse = false;
        // The availability callback only prints state changes, and the CameraManager API exists
        // only on API 21 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);

            // One callback for the activity: registered again it replaces itself, and onDestroy
            // unregisters it.
            if (cameraCallback == null)
                cameraCallback = new CameraManager.AvailabilityCallback() {
                @Override
                public void onCameraAvailable(String cameraId) {
                    super.onCameraAvailable(cameraId);
                    System.out.println("CAMERA AVAIALBLE-->");
                }

                @Override
                public void onCameraUnavailable(String cameraId) {
                    super.onCameraUnavailable(cameraId);
                    System.out.println("CAMERA NOT AVAILABLE--");

                }
            };
            manager.registerAvailabilityCallback(cameraCallback, null);


        }
        Camera camera = null;
        try {
            // Tries the front camera, falling back to camera 0. A RuntimeException from
            // Camera.open is taken to mean the camera is busy.
            int cameraId=findFrontCameraId();
            if (cameraId != -1) {
                //Open the front Facing Camera
                camera = Camera.open(cameraId);
            }
            else
            camera = Camera.open(0);
        } catch (RuntimeException exception) {
            isCameraInUse = true;
        } catch (Throwable throwable) {
            // other failures leave the camera reported as free
        } finally {
            // The probe camera is released on every path, so the check itself does not keep the
            // camera held.
            if (camera != null) {
                camera.release();
            }
        }
        return isCameraInUse;
    }

    /**
     * Compares fully qualified class names against each service that ActivityManager reports as
     * running. On newer Android versions getRunningServices reports only the caller's own
     * services, which still covers FloatingService in this app.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Without a projection, this launches the system consent screen with request code 1, and the
     * answer arrives in onActivityResult. With a projection already stored, it goes straight to
     * the conflict checks. If no activity handles the consent intent, only a toast is shown and
     * the activity stays open.
     */
    private void requestScreenCapture() {
        if (FloatingService.mediaProjection == null) {
            try {
                startActivityForResult(
                        projectionManager.createScreenCaptureIntent(),
                        1);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.media_proj_support_error,
                        Toast.LENGTH_LONG).show();
            }

        }
        else{
            checkConflictsAndStart();
        }
    }

    private void startCountdownCheck() {
        try {
            // Computes free external storage in whole megabytes as available blocks times block
            // size, divided by 1048576 (1024 * 1024). For example, 2000 blocks of 4096 bytes give
            // 8192000 bytes, which is 7 MB and below the 10 MB limit.
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
            long sdAvailSize = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
            long megAvailable = sdAvailSize / 1048576;
            if (screenShotMode == false) {
                if (megAvailable < 10) {
                    Toast.makeText(getApplicationContext(), "Low Memory For Video Recording", Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }

            }
        } catch (Exception e) {
            // A failing storage query is only logged, and the flow continues as though space were
            // sufficient.
            e.printStackTrace();
        }
        if (!isServiceRunning(FloatingService.class)) {
            // Clears MainActivity's cached service reference before a fresh FloatingService is
            // started.
            MainActivity.cachedService = null;
            Intent floatingServiceIntent = new Intent(RecordingActivity.this, FloatingService.class);
            startService(floatingServiceIntent);

        }
        // A value of "0" in example_list_recorder means no recorder has been chosen yet. In video
        // mode the choice dialog is shown and the method returns without requesting capture.
        if ((prefs.getString("example_list_recorder", "0").equalsIgnoreCase("0"))) {
            if (!screenShotMode) {
                RecorderChoiceDialog  choiceDialog=new RecorderChoiceDialog();
                 Bundle bundle = new Bundle();
                 bundle.putInt("type",5);
                 choiceDialog.setArguments(bundle);
                choiceDialog.show(getSupportFragmentManager(),"asd");
                return;
            }

        }

        requestScreenCapture();
    }

    /**
     * Runs once a projection exists and may call itself again. Tapping continue on any warning
     * sets audioConflictAccepted and reruns this method. Because all three warning branches
     * require that flag to be false, the rerun falls through to the start branch. Tapping cancel
     * stops and clears the projection and finishes the activity.
     */
    private void checkConflictsAndStart() {
        // Warns when the microphone or camera is already in use before starting
        try {
            final boolean audioAvailable = isAudioAvailable();
            // True here means the camera could not be opened, which is what isCameraAvailable
            // returns.
            final boolean cameraAvailable = isCameraAvailable();

            System.out.println("VIDEO-->" + cameraAvailable);
            AlertDialog.Builder builder = null;
            // Mic and camera are both busy and audio warnings are enabled by notifications_audio
            // (default true), so one combined warning is shown.
            if (!audioAvailable && !audioConflictAccepted && cameraAvailable && prefs.getBoolean("notifications_audio", true)) {
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.audio_video_already_used);
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if(FloatingService.mediaProjection!=null){
                            FloatingService.mediaProjection.stop();
                        }
                        FloatingService.mediaProjection = null;
                        finish();

                    }
                });
                builder.setPositiveButton(R.string.audio_already_continue, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        audioConflictAccepted = true;
                        checkConflictsAndStart();
                    }
                });
            } else if (!audioAvailable && !audioConflictAccepted && prefs.getBoolean("notifications_audio", true)) {
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.audio_already_used);
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if(FloatingService.mediaProjection!=null){
                            FloatingService.mediaProjection.stop();
                        }
                        FloatingService.mediaProjection = null;
                        finish();


                    }
                });
                builder.setPositiveButton(R.string.audio_already_continue, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        audioConflictAccepted = true;
                        checkConflictsAndStart();
                    }
                });
            } else if (cameraAvailable &&!audioConflictAccepted) {
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.video_already_used);
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if(FloatingService.mediaProjection!=null){
                            FloatingService.mediaProjection.stop();
                        }
                        FloatingService.mediaProjection = null;

                        finish();

                    }
                });
                builder.setPositiveButton(R.string.audio_already_continue, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        audioConflictAccepted = true;
                        checkConflictsAndStart();
                    }
                });

            }
            else {
                // Start branch. Resetting the flag makes a later run of this flow warn again.
                audioConflictAccepted = false;
                storeScreenSize();
                Intent intent = new Intent("RunningSerovericeCheck");
                if(screenShotMode){
                    intent.putExtra("IsScreenShot", true);
                }
                else{
                    intent.putExtra("IsScreenShot", false);
                }
                // "ShowFloating" is always sent as false from here.
                intent.putExtra("ShowFloating", false);
                intent.putExtra("isUserInteractive2", userInteractive);
                intent.putExtra("facebookLive", facebookLive);
                sendBroadcast(intent);
                finish();
                // Also finishes the activities below this one in the task that share its affinity.
                finishAffinity();
                return;
            }
            if (builder != null)
                builder.show();
        }catch(Throwable e){
        e.printStackTrace();
    }
    }

    private void storeScreenSize(){
        Point size = new Point();
        // getRealSize gives the full display size, including the areas under the system bars,
        // which is stored as FloatingService's video width and height.
        getWindowManager().getDefaultDisplay().getRealSize(size);
        FloatingService.videoWidth = size.x;
        FloatingService.videoHeight = size.y;
    }

}
