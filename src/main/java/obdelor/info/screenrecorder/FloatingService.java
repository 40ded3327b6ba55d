/*
 * Shows a bubble, a centred menu and a close target as windows drawn over other apps, and records
 * the screen or takes screenshots from the static MediaProjection. The projection, sizes and
 * density are read here but never assigned, so they must be set before a capture broadcast
 * arrives. onCreate adds the three windows hidden, registers the receiver and goes foreground,
 * then onShowFloating shows the bubble and queues its shrink. The receiver reacts to
 * "RunningSerovericeCheck" broadcasts: some pause, resume, reshow or stop, and any other one hides
 * the overlays and starts a screenshot or a recording. Recording state goes to
 * StorageUtils.setState (1 recording, 2 paused, 0 stopped), and the notification switches between
 * its idle and its recording actions.
 */
package obdelor.info.screenrecorder;

import android.animation.ValueAnimator;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import obdelor.info.screenrecorder.model.FileItem;
import obdelor.info.screenrecorder.utils.StorageUtils;

/**
 * The floating bubble with its menu and close target, and the screen capture: recording with
 * MediaRecorder and screenshots through ScreenshotStarter. It is driven by the
 * "RunningSerovericeCheck" broadcast and runs in the foreground with a notification.
 */
public class FloatingService extends Service {

    /**
     * Dereferenced by startRecording and by the receiver's capture branch; onDestroy and a failed
     * startRecording stop it and set it to null.
     */
    static MediaProjection mediaProjection;
    /**
     * Created by startRecording on the recorder's input surface; stopRecording and a failed start
     * release it and set it to null.
     */
    static VirtualDisplay virtualDisplay;
    /**
     * The same width, height and density go to both the recorder and the virtual display, so the
     * frames the display renders match the encoded size.
     */
    static int videoWidth;
    static int videoHeight;
    static int screenDensity;

    SharedPreferences prefs;
    ImageReader imageReader;
    WindowManager windowManager;
    View bubbleView;
    ImageView bubbleIcon;
    WindowManager.LayoutParams bubbleParams;
    View closeView;
    WindowManager.LayoutParams closeParams;
    View menuOverlay;
    /**
     * Screen size in pixels, read once in onCreate; it places the close target and bounds the edge
     * snap in moveToSide.
     */
    Point displaySize = new Point();
    Handler mainHandler;
    Runnable shrinkBubbleTask;
    int lastTouchX, lastTouchY;
    /**
     * Cleared while a screenshot is pending and set again by onShowFloating.
     */
    boolean canTap = true;
    boolean skipNextClick;
    boolean longPressBlocked;
    int overlayType;
    /**
     * Path of the latest recording; the ShowFloating branch opens it in the dialog, and
     * logContentSelected stores it when a file is saved.
     */
    String outputPath;

    MediaRecorder mediaRecorder;
    /**
     * Files saved while this service lives; each save appends one entry and rewrites the whole
     * list as JSON.
     */
    private final ArrayList<FileItem> savedFiles = new ArrayList<>();

    /**
     * The first of these boolean extras found true decides the action; a broadcast carrying none
     * of them starts a capture.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("PauseRecording", false)) {
                mediaRecorder.pause();
                // Stores 2 for paused; resuming below stores 1, the same value startRecording
                // stores.
                StorageUtils.setState(FloatingService.this, 2);
            } else if (intent.getBooleanExtra("ResumeRecording", false)) {
                mediaRecorder.resume();
                StorageUtils.setState(FloatingService.this, 1);
            } else if (intent.getBooleanExtra("NeShowFloatingBubble", false)) {
                bubbleView.setVisibility(View.VISIBLE);
            } else if (intent.getBooleanExtra("ShowFloating", false)) {
                // Stopping first finishes the MP4 before the dialog opens it; stopRecording also
                // logs the save and restores the idle notification.
                stopRecording();
                onShowFloating();
                Intent dialog = new Intent(FloatingService.this, ShowVideoDialogActivity.class);
                dialog.putExtra("VideoPath", outputPath);
                dialog.putExtra("isVideo", true);
                dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(dialog);
            } else {
                // Both overlays are hidden so they do not show up in the captured frames.
                bubbleView.setVisibility(View.GONE);
                menuOverlay.setVisibility(View.GONE);
                // Android 14 refuses a virtual display of a projection without a callback.
                mediaProjection.registerCallback(new MediaProjection.Callback() {
                }, mainHandler);
                if (intent.getBooleanExtra("IsScreenShot", false)) {
                    canTap = false;
                    // The short delay lets the hidden bubble and menu leave the screen first.
                    Single.timer(400, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                            .flatMapMaybe(new ScreenshotStarter(FloatingService.this, false))
                            .subscribe(new Consumer<Boolean>() {
                                @Override
                                public void accept(Boolean started) {
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable th) {
                                    th.printStackTrace();
                                    // On failure onShowFloating shows the bubble again and
                                    // re-enables taps.
                                    onShowFloating();
                                }
                            });
                } else {
                    // Runs synchronously on the receiver's thread; startRecording handles its own
                    // failures.
                    startRecording();
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, not bound, so no binder is offered.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Publishes this instance through MainActivity; onDestroy clears it again.
        MainActivity.cachedService = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A Handler built without a looper uses the current thread's looper; onCreate runs on the
        // main thread, so the shrink runs there too.
        mainHandler = new Handler();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getSize(displaySize);
        // Apps can use only TYPE_APPLICATION_OVERLAY for such windows from Android 8 (API 26) on;
        // older versions take TYPE_PHONE.
        overlayType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        LayoutInflater inflater = LayoutInflater.from(this);

        closeView = inflater.inflate(R.layout.floating_close, null);
        closeParams = overlayParams();
        // With TOP|LEFT gravity this is a window offset: on a 1080x2340 screen the close target
        // sits at (540, 2240).
        closeParams.x = displaySize.x / 2;
        closeParams.y = displaySize.y - 100;
        closeView.setVisibility(View.GONE);
        windowManager.addView(closeView, closeParams);

        menuOverlay = inflater.inflate(R.layout.floating_menu, null);
        menuOverlay.findViewById(R.id.menu_record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two capture entries open the same activity and differ only in this boolean
                // extra.
                startFromMenu(new Intent(FloatingService.this, RecordingActivity.class).putExtra("TyeToStartrecorder", false));
            }
        });
        menuOverlay.findViewById(R.id.menu_screenshot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFromMenu(new Intent(FloatingService.this, RecordingActivity.class).putExtra("TyeToStartrecorder", true));
            }
        });
        menuOverlay.findViewById(R.id.menu_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFromMenu(new Intent(FloatingService.this, GalleryActivity.class));
            }
        });
        WindowManager.LayoutParams menuParams = overlayParams();
        // CENTER replaces the TOP|LEFT gravity from overlayParams, so the menu opens in the middle
        // of the screen.
        menuParams.gravity = Gravity.CENTER;
        menuOverlay.setVisibility(View.GONE);
        windowManager.addView(menuOverlay, menuParams);

        bubbleView = inflater.inflate(R.layout.floating_bubble, null);
        bubbleIcon = bubbleView.findViewById(R.id.bubble_icon);
        bubbleParams = overlayParams();
        // Restores the saved position; on first run the bubble starts at the left edge, a third of
        // the way down.
        bubbleParams.x = prefs.getInt("posX", 0);
        bubbleParams.y = prefs.getInt("posY", displaySize.y / 3);
        // BubbleTouchListener handles dragging; it gets the screen height and the same prefs the
        // position is read from.
        bubbleView.setOnTouchListener(new BubbleTouchListener(this, displaySize.y, prefs));
        bubbleView.setVisibility(View.GONE);
        windowManager.addView(bubbleView, bubbleParams);

        // Shrinks the idle bubble to 70% and dims its icon to half; it is posted 1.5 s after the
        // bubble appears or settles.
        shrinkBubbleTask = new Runnable() {
            @Override
            public void run() {
                // no listener: the touch's ViewFadeAnimatorListener would restore the alpha
                bubbleView.animate().scaleX(0.7f).scaleY(0.7f).setDuration(300).setListener(null).start();
                bubbleIcon.setAlpha(0.5f);
            }
        };

        // From here on the broadcasts reach the receiver; onDestroy unregisters it.
        registerReceiver(receiver, new IntentFilter("RunningSerovericeCheck"));
        // From Android 8 on the channel must exist before startForeground posts to it;
        // IMPORTANCE_LOW keeps it silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("FloatingService", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // Moves the service to the foreground at once, with the idle notification.
        showNotification(false);
        onShowFloating();
    }

    @Override
    public void onDestroy() {
        // A running recording is finished and saved before the windows go away.
        stopRecording();
        // Drops a queued shrink so it cannot run after the views are removed.
        mainHandler.removeCallbacks(shrinkBubbleTask);
        for (View view : new View[]{bubbleView, closeView, menuOverlay}) {
            try {
                // the bubble and the menu are gone already when the bubble was dropped on the close target
                windowManager.removeView(view);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        unregisterReceiver(receiver);
        // Ending the projection here stops capture for anyone else holding the static reference.
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
        MainActivity.cachedService = null;
        super.onDestroy();
    }

    private WindowManager.LayoutParams overlayParams() {
        // Each overlay wraps its content and cannot take focus, so key input stays with the app
        // underneath; TRANSLUCENT allows see-through pixels.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, overlayType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        return params;
    }

    private void startFromMenu(Intent intent) {
        // The click came from the visible menu, so toggleMenu hides it before the activity opens.
        toggleMenu();
        // A service is not an activity, so NEW_TASK is needed to start an activity from it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private PendingIntent receiverIntent(Class<?> receiverClass) {
        // Every action uses request code 0, but the PendingIntents stay distinct because each one
        // targets a different receiver class; Android 12 and later require a mutability flag.
        return PendingIntent.getBroadcast(this, 0, new Intent(this, receiverClass), PendingIntent.FLAG_IMMUTABLE);
    }

    private void showNotification(boolean recording) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "FloatingService")
                .setSmallIcon(R.drawable.bubble_icon)
                .setContentTitle(getString(R.string.app_name))
                .setOngoing(true);
        // While recording, the notification offers pause, resume, stop and show bubble; when idle
        // it offers only record.
        if (recording) {
            builder.setContentText(getString(R.string.recording))
                    .addAction(0, getString(R.string.pause), receiverIntent(BroadcastReceiverPauseRecord.class))
                    .addAction(0, getString(R.string.resume), receiverIntent(BroadcastReceiverResumeRecord.class))
                    .addAction(0, getString(R.string.stop), receiverIntent(BroadcastReceiverStopRecord.class))
                    .addAction(0, getString(R.string.show_bubble), receiverIntent(BroadcastReceiverShowBubble.class));
        } else {
            builder.addAction(0, getString(R.string.record), receiverIntent(BroadcastReceiverVideoIRecording.class));
        }
        // Reusing id 1 replaces the notification instead of adding another one.
        startForeground(1, builder.build());
    }

    private void startRecording() {
        // The preference drives both the audio source and the audio encoder below, so they are set
        // together or not at all.
        boolean audio = prefs.getBoolean("notifications_audio", true);
        mediaRecorder = new MediaRecorder();
        try {
            if (audio) {
                // MediaRecorder needs this order: sources, then output format, then file, size and
                // encoders, then prepare; a call out of order throws and lands in the catch.
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            // Named Video_<current ms>.mp4; getAppFolder's NameNotFoundException is also caught
            // below.
            outputPath = new File(StorageUtils.getAppFolder(this), "Video_" + System.currentTimeMillis() + ".mp4").getPath();
            mediaRecorder.setOutputFile(outputPath);
            mediaRecorder.setVideoSize(videoWidth, videoHeight);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            if (audio) {
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
            // 8 Mbit/s at 30 frames per second.
            mediaRecorder.setVideoEncodingBitRate(8000000);
            mediaRecorder.setVideoFrameRate(30);
            mediaRecorder.prepare();
            // getSurface yields the input surface only after prepare, and the display must exist
            // before start so frames arrive once recording begins; AUTO_MIRROR mirrors the default
            // display.
            virtualDisplay = mediaProjection.createVirtualDisplay("screenrecord", videoWidth, videoHeight, screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mediaRecorder.getSurface(), null, null);
            mediaRecorder.start();
        } catch (Exception e) {
            // A failed start undoes the recorder, the display and the projection, then brings the
            // bubble back; it stores no state and shows no recording notification.
            e.printStackTrace();
            mediaRecorder.release();
            mediaRecorder = null;
            if (virtualDisplay != null) {
                virtualDisplay.release();
                virtualDisplay = null;
            }
            // as the other teardowns: a kept projection would count as recording
            mediaProjection.stop();
            mediaProjection = null;
            onShowFloating();
            return;
        }
        StorageUtils.setState(this, 1);
        logContentSelected(true, true);
        showNotification(true);
    }

    // Stops and keeps a running recording; nothing when none runs.
    private void stopRecording() {
        // Called from ShowFloating and from onDestroy; with no recorder there is nothing to
        // finish.
        if (mediaRecorder == null) {
            return;
        }
        try {
            // stop throws a RuntimeException when no valid data was recorded, for example when
            // stopped right after start; release still runs.
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        mediaRecorder.release();
        mediaRecorder = null;
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        StorageUtils.setState(this, 0);
        // With started false this also adds outputPath to savedFiles and persists the list.
        logContentSelected(true, false);
        showNotification(false);
    }

    /**
     * Creates no file; it only returns a fresh Screenshot_<ms>.jpg path in the app folder.
     */
    String saveScreenshot() throws PackageManager.NameNotFoundException {
        return new File(StorageUtils.getAppFolder(this), "Screenshot_" + System.currentTimeMillis() + ".jpg").getPath();
    }

    void onShowFloating() {
        canTap = true;
        // "1": the recorder is controlled from the notification only.
        if (!"1".equals(prefs.getString("example_list_recorder", "0"))) {
            bubbleView.setVisibility(View.VISIBLE);
        }
        // An earlier shrink already queued is not removed, so repeated calls can queue several.
        mainHandler.postDelayed(shrinkBubbleTask, 1500);
    }

    public void closeSystemDialogs() {
        // ACTION_CLOSE_SYSTEM_DIALOGS closes the notification shade and other system dialogs.
        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    // Logs the start of a recording or a saved file; a saved one (outputPath) joins the stored list.
    void logContentSelected(boolean isVideo, boolean started) {
        Bundle bundle = new Bundle();
        // The event name joins the two flags: (true, false) gives "Video saved".
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, (isVideo ? "Video " : "Screenshot ") + (started ? "started" : "saved"));
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Event");
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        if (started) {
            return;
        }
        // The entry keeps the path, the kind and the save time.
        savedFiles.add(new FileItem(outputPath, isVideo, System.currentTimeMillis()));
        // ScreenshotListLoader turns the list into a JSON string, which replaces "savedFiles" in
        // the "SharedDataVideoRecorder" prefs.
        Single.just(savedFiles).flatMap(new ScreenshotListLoader(this, new Gson())).subscribe(new Consumer<String>() {
            @Override
            public void accept(String json) {
                getSharedPreferences("SharedDataVideoRecorder", MODE_PRIVATE).edit().putString("savedFiles", json).apply();
            }
        });
    }

    int dpToPx(int dp) {
        // 48 dp at density 2.75 gives 132 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    void toggleMenu() {
        menuOverlay.setVisibility(menuOverlay.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    // Slides the bubble to the edge that BubbleTouchListener saves as posX, by the bubble's own x
    // (not the finger's x); it shrinks after 1.5 s idle.
    void moveToSide(int x) {
        // The split is at the midpoint of the bubble's travel: with a 1080 px screen and a 150 px
        // bubble it is 465, so x = 400 goes to 0 and x = 500 goes to 930.
        int edgeX = bubbleParams.x < (displaySize.x - bubbleView.getWidth()) / 2 ? 0 : displaySize.x - bubbleView.getWidth();
        ValueAnimator animator = ValueAnimator.ofInt(bubbleParams.x, edgeX);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                bubbleParams.x = (Integer) animation.getAnimatedValue();
                // The view can be removed during the 300 ms, for example when dropped on the close
                // target; updateViewLayout then throws and that frame is skipped.
                try {
                    windowManager.updateViewLayout(bubbleView, bubbleParams);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
        animator.setDuration(300);
        animator.start();
        // Once the bubble settles, it shrinks after 1.5 s idle.
        mainHandler.postDelayed(shrinkBubbleTask, 1500);
    }
}
