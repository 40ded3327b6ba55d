package obdelor.info.screenrecorder;

import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import obdelor.info.screenrecorder.list.VideoListAdapter;
import obdelor.info.screenrecorder.model.MediaItem;
import obdelor.info.screenrecorder.utils.StorageUtils;

/**
 * Lists the app folder's videos (.mp4) and screenshots (.jpg), newest first. The rows open the
 * player (734), the image viewer (3411) and the trimmer (342); the list is read again whenever the
 * screen comes back, so a trimmed or changed file shows.
 */
public class GalleryActivity extends AppCompatActivity implements VideoListAdapter.ItemActionListener {

    // Set by VideoListAdapter when a share chooser opens: coming back from it keeps the list.
    public boolean isSharing;

    private VideoListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        RecyclerView list = findViewById(R.id.recycler_gallery);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new VideoListAdapter(this, true, this, false);
        list.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isSharing) {
            isSharing = false;
        } else {
            loadItems();
        }
    }

    private void loadItems() {
        adapter.clearItems();
        File[] files;
        try {
            files = StorageUtils.getAppFolder(this).listFiles();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }
        if (files == null) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        for (File file : files) {
            boolean isVideo = file.getName().endsWith(".mp4");
            if (isVideo || file.getName().endsWith(".jpg")) {
                adapter.addItem(toItem(file, isVideo));
            }
        }
    }

    private MediaItem toItem(File file, boolean isVideo) {
        long duration = 0;
        String resolution = null;
        if (isVideo) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(file.getPath());
                String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                if (width != null && height != null) {
                    resolution = width + "x" + height;
                }
                duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            } catch (Exception e) {
                // An unreadable video is listed with duration 0, which the trim action refuses.
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return new MediaItem(file.getPath(), file.getName(), isVideo, file.length(), duration, resolution, file.lastModified());
    }

    @Override
    public void onItemActionStarted() {
        // Nothing to do: the list is refreshed when the screen resumes.
    }

    @Override
    public void onDataChanged() {
        // The adapter has already removed the deleted row.
    }
}
