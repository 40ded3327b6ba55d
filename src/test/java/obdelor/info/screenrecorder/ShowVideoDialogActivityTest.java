/*
 * Drives ShowVideoDialogActivity under Robolectric by building it from an intent that carries a
 * path and a video flag, clicking its views, and reading the next intent it started. The open,
 * edit and close buttons are checked for where they lead. The delete button opens a dialog
 * fragment tagged "delete", whose later and yes buttons are pressed through clickInDialog. The
 * main looper is idled so the fragment appears and goes. Deletion is judged by the file on disk,
 * by whether the activity is finishing, and by the MediaStore URIs the shadow content resolver
 * recorded.
 */
package obdelor.info.screenrecorder;

import static org.junit.Assert.*;
import static org.mockito.Mockito.mock;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;
import java.util.Arrays;

import obdelor.info.screenrecorder.imageedit.ImageEditActivity;
import obdelor.info.screenrecorder.video.NewVideoPlayerActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class ShowVideoDialogActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * setup() creates, starts and resumes the activity, so its views exist before any click. As
     * the tests show, the VideoPath and isVideo extras decide whether open leads to the player or
     * the image viewer.
     */
    private ShowVideoDialogActivity show(String path, boolean isVideo) {
        return Robolectric.buildActivity(ShowVideoDialogActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ShowVideoDialogActivity.class)
                        .putExtra("VideoPath", path).putExtra("isVideo", isVideo)).setup().get();
    }

    private Intent click(ShowVideoDialogActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Pops the oldest started intent not yet read, so each call returns the one this click
        // started, or null if the click started none.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void clickInDialog(ShowVideoDialogActivity activity, int id) {
        click(activity, R.id.txt_delete);
        // Idling runs the pending fragment transaction so findFragmentByTag("delete") can find the
        // dialog. The second idle lets the button's effects settle before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        ((DeleteFileDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("delete"))
                .getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openPlaysVideoOrShowsImageAndEditsImages() {
        ShowVideoDialogActivity video = show("/r/a.mp4", true);
        Intent play = click(video, R.id.txt_open);
        assertEquals(NewVideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("/r/a.mp4", play.getStringExtra("VideoPath"));
        // The edit button is hidden for a video.
        assertEquals(View.GONE, video.findViewById(R.id.txt_edit).getVisibility());

        ShowVideoDialogActivity image = show("/r/b.jpg", false);
        Intent view = click(image, R.id.txt_open);
        assertEquals(ShowImageActivity.class.getName(), view.getComponent().getClassName());
        assertEquals("/r/b.jpg", view.getStringExtra("ImgPath"));
        Intent edit = click(image, R.id.txt_edit);
        assertEquals(ImageEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("/r/b.jpg", edit.getStringExtra("ImageExtra"));
        click(image, R.id.txt_close);
        assertTrue(image.isFinishing());
    }

    @Test
    public void deleteLaterKeepsFileYesDeletesAndFinishes() throws Exception {
        File file = folder.newFile("c.jpg");
        // Registers a mocked provider under the MediaStore authority so the activity's delete
        // calls have a provider to reach. The shadow resolver still records each URI passed to
        // delete.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mock(ContentProvider.class));
        ShowVideoDialogActivity activity = show(file.getPath(), false);
        clickInDialog(activity, R.id.txt_later);
        // Later only dismisses the dialog: the fragment is gone, while the file and the activity
        // remain.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("delete"));
        assertTrue(file.exists());
        assertFalse(activity.isFinishing());

        clickInDialog(activity, R.id.txt_yes);
        assertFalse(file.exists());
        assertTrue(activity.isFinishing());

        // A second activity for a video file. The assertion reads both deletes through the first
        // activity's resolver, the images table first and then the video table.
        clickInDialog(show(folder.newFile("d.mp4").getPath(), true), R.id.txt_yes);
        assertEquals(Arrays.asList(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI),
                shadowOf(activity.getContentResolver()).getDeletedUris());
    }
}
