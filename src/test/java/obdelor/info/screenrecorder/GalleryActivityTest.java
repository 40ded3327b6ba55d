/*
 * Drives GalleryActivity over two files in the app folder: an .mp4 and an older .jpg. The Scanner
 * shadow stores the media-scan callback instead of scanning, so a test can complete the scan by
 * hand. Tests reach each row's views through the RecyclerView, press dialog buttons, and build the
 * player, image viewer and trimmer from the intents the gallery starts.
 */
package obdelor.info.screenrecorder;

import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static org.junit.Assert.*;
import static org.mockito.Mockito.mock;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaFormat;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;

import obdelor.info.screenrecorder.utils.StorageUtils;
import obdelor.info.screenrecorder.video.NewVideoPlayerActivity;

import org.junit.Before;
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
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GalleryActivityTest.Scanner.class)
public class GalleryActivityTest {
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        /**
         * Reset in setUp. Null means the activity never asked for a scan.
         */
        static MediaScannerConnection.OnScanCompletedListener listener;

        @Implementation
        protected static void scanFile(Context c, String[] paths, String[] types, MediaScannerConnection.OnScanCompletedListener l) {
            listener = l;
        }
    }

    private File video;
    private ActivityController<GalleryActivity> controller;
    private GalleryActivity activity;
    private ShadowActivity shadow;

    @Before
    public void setUp() throws Exception {
        Scanner.listener = null;
        File folder = StorageUtils.getAppFolder(RuntimeEnvironment.getApplication());
        // 1572864 bytes is 1.5 × 1048576, shown as "1.5M". The modification times 2000 and 1000
        // make the video newer, so it comes first. A duration of 125000 ms is 125 s, shown as
        // "02:05".
        video = make(folder, "video.mp4", 1572864, 2000);
        make(folder, "shot.jpg", 10, 1000);
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), METADATA_KEY_DURATION, "125000");
        controller = Robolectric.buildActivity(GalleryActivity.class).setup();
        activity = controller.get();
        shadow = shadowOf(activity);
        // setup() runs the activity through resume, and idling then drains work it posted.
        idle();
    }

    private static File make(File folder, String name, int size, long time) throws Exception {
        File f = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        f.setLastModified(time);
        return f;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int i) {
        RecyclerView list = activity.findViewById(R.id.recycler_gallery);
        // Rows that are not laid out have no view holder, and a missing row fails here with a
        // NullPointerException.
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    private String text(int i, int id) {
        return ((TextView) row(i).findViewById(id)).getText().toString();
    }

    private void click(int i, int id) {
        row(i).findViewById(id).performClick();
        idle();
    }

    private void resume() {
        // A pause followed by a resume gives the activity its resume-time behaviour, as the share
        // and trim tests rely on.
        controller.pause().resume();
        idle();
    }

    @Test
    public void listsNewestFirstAndOpensPlayerOrViewer() {
        assertEquals("video", text(0, R.id.txt_file_name));
        assertEquals("1.5M", text(0, R.id.txt_file_size));
        assertEquals("02:05", text(0, R.id.txt_file_duration));
        assertEquals("shot", text(1, R.id.txt_file_name));

        row(0).performClick();
        ShadowActivity.IntentForResult player = shadow.getNextStartedActivityForResult();
        assertEquals(734, player.requestCode);
        assertEquals(video.getPath(), player.intent.getStringExtra("VideoPath"));
        NewVideoPlayerActivity playing = Robolectric.buildActivity(NewVideoPlayerActivity.class, player.intent).setup().get();
        assertEquals(video.getPath(), shadowOf((VideoView) playing.findViewById(R.id.video_player)).getVideoPath());

        // The .jpg row opens ShowImageActivity. Its image view gets a 100 by 100 bitmap, and the
        // fitted matrix is read before any pinch.
        row(1).performClick();
        ShadowActivity.IntentForResult viewer = shadow.getNextStartedActivityForResult();
        assertEquals(3411, viewer.requestCode);
        ImageView image = Robolectric.buildActivity(ShowImageActivity.class, viewer.intent).setup().get().findViewById(R.id.img_touch_image);
        image.setImageBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        float[] fit = new float[9];
        float[] zoomed = new float[9];
        image.getImageMatrix().getValues(fit);
        // The two pointers start 100 apart and spread to 200 and then 600. The test asserts only
        // more than double the fitted scale, well within TouchImageView's five-times cap.
        image.dispatchTouchEvent(pinch(MotionEvent.ACTION_DOWN, 50));
        // The pointer index shifted into the action bits marks pointer 1 as the one going down.
        image.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50));
        image.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 100));
        image.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 300));
        image.getImageMatrix().getValues(zoomed);
        assertTrue(zoomed[Matrix.MSCALE_X] > fit[Matrix.MSCALE_X] * 2);
    }

    /**
     * Builds two pointers, ids 0 and 1, placed symmetrically about x 400 at the given half-span.
     * Both have y 0, and both precisions are set to 1.
     */
    private static MotionEvent pinch(int action, float span) {
        MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        p[1].id = 1;
        c[0].x = 400 - span;
        c[1].x = 400 + span;
        return MotionEvent.obtain(0, 0, action, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void deleteRemovesFileAndRow() {
        // As on a device, a file MediaStore does not hold deletes no row there (the fake throws).
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mock(ContentProvider.class));
        // Confirming with txt_yes deletes the file and removes its row, leaving only the .jpg.
        click(0, R.id.img_delete_video);
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_yes).performClick();
        assertFalse(video.exists());
        assertEquals("shot", text(0, R.id.txt_file_name));
        assertEquals(1, activity.<RecyclerView>findViewById(R.id.recycler_gallery).getAdapter().getItemCount());
    }

    @Test
    public void shareScansThenOpensChooserAndKeepsList() {
        click(0, R.id.img_share_video);
        // Share waits for the scan. Completing it with a content Uri opens the chooser.
        Scanner.listener.onScanCompleted(video.getPath(), Uri.parse("content://media/1"));
        assertEquals(Intent.ACTION_CHOOSER, shadow.getNextStartedActivity().getAction());
        video.delete();
        // The first resume after sharing keeps the removed video's row. Only the next resume drops
        // it.
        resume();
        assertEquals("video", text(0, R.id.txt_file_name));
        resume();
        assertEquals("shot", text(0, R.id.txt_file_name));
    }

    @Test
    public void compressEndsUnableAndClosesProgress() throws Exception {
        // With compression enabled, sharing asks first. Accepting runs compression behind a
        // ProgressDialog.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("notifications_compress", true).apply();
        click(0, R.id.img_share_video);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // Waits up to 5 s, in 500 steps of 10 ms, for background work to close the progress
        // dialog. Compressing the zero-filled file ends with no scan and no share.
        for (int i = 0; i < 500 && progress.isShowing(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertFalse(progress.isShowing());
        assertNull(Scanner.listener);
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void renameKeepsDialogOnEmptyOrTakenName() {
        click(0, R.id.img_rename_video);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = (EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        View save = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // An empty name and a name already in use each set an error and keep the dialog open.
        save.performClick();
        assertEquals(activity.getString(R.string.valid_name), name.getError());
        name.setText("video");
        save.performClick();
        assertEquals(activity.getString(R.string.video_exists), name.getError());
        assertTrue(dialog.isShowing());

        name.setText("trip");
        save.performClick();
        idle();
        assertFalse(dialog.isShowing());
        // A valid name renames the file, keeps the .mp4 extension, closes the dialog and updates
        // the row.
        assertTrue(new File(video.getParent(), "trip.mp4").exists());
        assertFalse(video.exists());
        assertEquals("trip", text(0, R.id.txt_file_name));
    }

    @Test
    public void trimWritesNewMp4AndRefusesShortVideo() throws Exception {
        click(0, R.id.img_trim_video);
        ShadowActivity.IntentForResult trim = shadow.getNextStartedActivityForResult();
        assertEquals(342, trim.requestCode);
        // The trim request carries the 125000 ms duration read from the metadata shadow.
        assertEquals(125000L, trim.intent.getLongExtra("Video Duration", 0));

        // One 100-byte avc track is all the trimmer finds to copy, so the new file ends up exactly
        // 100 bytes long.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getPath()), MediaFormat.createVideoFormat("video/avc", 1280, 720), new byte[100]);
        TrimVideoActivity trimmer = Robolectric.buildActivity(TrimVideoActivity.class, trim.intent).setup().get();
        trimmer.findViewById(R.id.btn_trim).performClick();
        // Polls for up to 5 s until the background trim finishes the trimmer.
        for (int i = 0; i < 500 && !trimmer.isFinishing(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(trimmer).getResultCode());
        resume();
        // The trimmed file is now the newest, so after resume it is row 0 and the original has
        // moved to row 1.
        File out = new File(video.getParent(), text(0, R.id.txt_file_name) + ".mp4");
        assertNotEquals(video, out);
        assertEquals(100, out.length());

        // 4999 ms is under five seconds, so trimming is refused with a toast and no activity
        // starts.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), METADATA_KEY_DURATION, "4999");
        resume();
        click(1, R.id.img_trim_video);
        assertEquals("Trim Not Allowed for videos below 5 seconds", ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getNextStartedActivityForResult());
    }
}
