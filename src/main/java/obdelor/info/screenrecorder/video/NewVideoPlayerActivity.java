/*
 * Shows a VideoView with an attached MediaController and starts playing the file whose path comes
 * in the launching intent's "VideoPath" extra.
 */
package obdelor.info.screenrecorder.video;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import obdelor.info.screenrecorder.R;

/**
 * Plays the video at the "VideoPath" extra with the system's media controls.
 */
public class NewVideoPlayerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_video_player);
        VideoView videoView = findViewById(R.id.video_player);
        MediaController controller = new MediaController(this);
        // Anchoring places the playback controls over the video view, and setMediaController lets
        // taps on the video show them.
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setVideoPath(getIntent().getStringExtra("VideoPath"));
        // start() can run before the file is prepared, because VideoView begins playback once
        // preparation completes.
        videoView.start();
    }
}
