/*
 * Tests ImageEditActivity's draw, crop, rotate and flip editors against a generated 100x50 JPEG in
 * a temporary folder. Each test opens an editor in R.id.lay_edit_fragment, either from a menu item
 * or by committing a CropFragment with boolean arguments. It then waits for the editor's view to
 * reach its fitted size, acts on it with touches or clicks, and presses Done. done() checks the
 * shared outcome: exactly one new .jpg beside the original, no open descriptor on it, the editor
 * closed with the title restored, and the next crop editor pointed at the saved file. Waiting
 * combines real sleeps with looper idles, because idling alone does not finish the work.
 */
package obdelor.info.screenrecorder.imageedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import obdelor.info.screenrecorder.R;
import obdelor.info.screenrecorder.imageedit.fragment.CropFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImageEditActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Both fields are set fresh by openImage before each test. The activity is already resumed,
     * with the image path in ImageExtra.
     */
    private File image;
    private ImageEditActivity activity;

    // A 100x50 image, red on the left half, blue on the right.
    @Before
    public void openImage() throws Exception {
        image = folder.newFile("shot.jpg");
        Bitmap bitmap = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        int[] blue = new int[50 * 50];
        Arrays.fill(blue, Color.BLUE);
        // Writes the 50x50 blue block with stride 50 at x 50, y 0, covering columns 50 to 99,
        // which is the right half.
        bitmap.setPixels(blue, 0, 50, 50, 0, 50, 50);
        try (FileOutputStream out = new FileOutputStream(image)) {
            // Quality 100 keeps the colours near pure, so the crop test's thresholds (blue > 200,
            // red < 50) hold despite JPEG compression.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageEditActivity.class).putExtra("ImageExtra", image.getPath());
        activity = Robolectric.buildActivity(ImageEditActivity.class, intent).setup().get();
    }

    /**
     * Polls up to 500 times, sleeping 10 ms and idling the looper each time, about 5 s in all. It
     * then asserts, so a condition never met fails the test instead of passing silently.
     */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    // Waits until the editor's view shows the image (or its turn) fitted, with the given sides.
    private View shown(int id, int width, int height) throws InterruptedException {
        // Idles once first so the fragment transaction from the preceding click or commit has run
        // and findViewById can find the view. The captured view is then polled for its laid-out
        // size.
        shadowOf(Looper.getMainLooper()).idle();
        View view = activity.findViewById(id);
        waitFor(() -> view.getWidth() == width && view.getHeight() == height);
        return view;
    }

    private void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are all 0. Coordinates are in the view's own
        // pixels.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    // Done saved one new .jpg beside the image, returned to the image, and the next editor edits it.
    private Bitmap done() throws InterruptedException {
        shadowOf(activity).clickMenuItem(R.id.action_done);
        // Advances the looper clock 600 ms so delayed posts run. waitFor then covers work that
        // needs real time, until the back stack holds exactly one entry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 1);
        // Any .jpg other than shot.jpg counts as a save, and exactly one must exist.
        File[] saved = folder.getRoot().listFiles((dir, name) -> name.endsWith(".jpg") && !name.equals("shot.jpg"));
        assertEquals(1, saved.length);
        // no descriptor stays open on the saved file (the image loader's own read aside)
        waitFor(() -> Arrays.stream(new File("/proc/self/fd").listFiles()).noneMatch(fd -> sameFile(fd, saved[0])));
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.lay_edit_fragment));
        assertEquals("Screen Recorder", activity.getSupportActionBar().getTitle());
        // Opening the crop editor afterwards shows which path the next editor receives: its
        // ImageExtra argument must be the saved file.
        shadowOf(activity).clickMenuItem(R.id.action_crop);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(saved[0].getPath(), activity.getSupportFragmentManager().findFragmentById(R.id.lay_edit_fragment).getArguments().getString("ImageExtra"));
        return BitmapFactory.decodeFile(saved[0].getPath());
    }

    private static boolean sameFile(File link, File file) {
        try {
            return link.getCanonicalPath().equals(file.getCanonicalPath());
        } catch (IOException e) {
            // A link that cannot be resolved counts as no match, so the poll just keeps going.
            return false;
        }
    }

    /**
     * Each named flag is stored as true, and flags left out are simply absent from the bundle.
     * commit() is not immediate, so the caller's shown() idles the looper to let the replace run.
     */
    private void openCrop(String... flags) {
        Bundle arguments = new Bundle();
        arguments.putString("ImageExtra", image.getPath());
        for (String flag : flags)
            arguments.putBoolean(flag, true);
        CropFragment fragment = new CropFragment();
        fragment.setArguments(arguments);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.lay_edit_fragment, fragment).addToBackStack(null).commit();
    }

    @Test
    public void drawSavesTheImageWithItsStrokes() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_draw);
        // 320x160 keeps the image's 2:1 ratio.
        View canvas = shown(R.id.draw_view, 320, 160);
        assertEquals("Draw", activity.getSupportActionBar().getTitle());
        touch(canvas, MotionEvent.ACTION_DOWN, 10, 10);
        touch(canvas, MotionEvent.ACTION_MOVE, 100, 100);
        Bitmap saved = done();
        assertEquals(320, saved.getWidth());
        // The drawing is saved at the view's size, 320x160, rather than the image's 100x50.
        assertEquals(160, saved.getHeight());
    }

    @Test
    public void drawIntoAFolderThatIsGoneHidesProgressAndTells() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_draw);
        shown(R.id.draw_view, 320, 160);
        // Asserting both deletes guards the setup: the file goes first because a folder that still
        // holds a file cannot be removed.
        assertTrue(image.delete() && folder.getRoot().delete());
        shadowOf(activity).clickMenuItem(R.id.action_done);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // After the failed save, the progress view is hidden and the no-permission text is shown
        // as a toast.
        assertEquals(View.GONE, activity.findViewById(R.id.progress_edit).getVisibility());
        assertEquals(activity.getString(R.string.no_permission_allow_save_img), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cropSavesTheChosenWindow() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_crop);
        View crop = shown(R.id.img_crop, 320, 160);
        assertEquals(View.GONE, activity.findViewById(R.id.lay_flip).getVisibility());
        // The top left corner dragged to the middle: the blue bottom right quarter.
        touch(crop, MotionEvent.ACTION_DOWN, 0, 0);
        // In the 320x160 view showing the 100x50 image, the point (160, 80) maps to image pixel
        // (50, 25). The kept window is therefore x 50 to 99 and y 25 to 49: 50x25 pixels, all
        // blue.
        touch(crop, MotionEvent.ACTION_MOVE, 160, 80);
        touch(crop, MotionEvent.ACTION_UP, 160, 80);
        Bitmap saved = done();
        assertEquals(50, saved.getWidth());
        assertEquals(25, saved.getHeight());
        // (10, 10) lies inside the window and away from the blurred colour edge that JPEG leaves.
        int pixel = saved.getPixel(10, 10);
        assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 50);
    }

    @Test
    public void cropWinsOverFlipAndRotate() throws Exception {
        openCrop("isRotate", "isFlip", "isCrop");
        shown(R.id.img_crop, 320, 160);
        assertEquals(View.GONE, activity.findViewById(R.id.lay_rotate).getVisibility());
        // With all three flags set, the editor behaves as crop: the rotate row is hidden and the
        // title is Crop.
        assertEquals("Crop", activity.getSupportActionBar().getTitle());
        // Crop writes the window at the image's own size, flip and rotate the view as shown.
        assertEquals(100, done().getWidth());
    }

    @Test
    public void rotateSavesTheImageTurned() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_rotate);
        View crop = shown(R.id.img_crop, 320, 160);
        // Waiting until height exceeds width confirms the turned layout is in place before its
        // sizes are read.
        activity.findViewById(R.id.txt_rotate_right).performClick();
        waitFor(() -> crop.getHeight() > crop.getWidth());
        int width = crop.getWidth();
        int height = crop.getHeight();
        Bitmap saved = done();
        assertEquals(width, saved.getWidth());
        // The saved image takes the turned view's size, not the 100x50 source's.
        assertEquals(height, saved.getHeight());
        ImageView shownImage = activity.findViewById(R.id.img_edit);
        // The image view then shows the saved, turned image, which is taller than it is wide.
        waitFor(() -> shownImage.getDrawable() != null && shownImage.getDrawable().getIntrinsicHeight() > shownImage.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void flipWinsOverRotateAndSavesTheImageAsShown() throws Exception {
        openCrop("isRotate", "isFlip");
        shown(R.id.img_crop, 320, 160);
        // With isRotate and isFlip but not isCrop, the flip row shows and the rotate row is
        // hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.lay_rotate).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lay_flip).getVisibility());
        activity.findViewById(R.id.txt_flip_horizontal).performClick();
        Bitmap saved = done();
        assertEquals(320, saved.getWidth());
        // Flipping keeps the shown 320x160 size in the saved file.
        assertEquals(160, saved.getHeight());
    }
}
