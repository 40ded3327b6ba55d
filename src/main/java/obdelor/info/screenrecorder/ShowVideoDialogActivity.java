/*
 * Previews a just-saved file with Glide and offers actions on it: Open starts the player or the
 * image viewer depending on "isVideo", and Edit, shown only for images, opens the editor. Delete
 * hands the path to DeleteFileDialogFragment, and Close finishes.
 */
package obdelor.info.screenrecorder;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import obdelor.info.screenrecorder.imageedit.ImageEditActivity;
import obdelor.info.screenrecorder.video.NewVideoPlayerActivity;

/**
 * Shows a file just saved ("VideoPath", a video when "isVideo") with Open, Edit (images only),
 * Delete and Close.
 */
public class ShowVideoDialogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_video_dialog);
        // The same path serves both kinds; isVideo defaults to false, so a missing flag treats the
        // file as an image.
        final String path = getIntent().getStringExtra("VideoPath");
        final boolean isVideo = getIntent().getBooleanExtra("isVideo", false);

        // Glide can take a frame from a video path as well as an image, so one thumbnail view
        // serves both kinds.
        Glide.with(this).load(path).centerCrop().into((ImageView) findViewById(R.id.img_thumb));

        findViewById(R.id.txt_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                if (isVideo) {
                    intent = new Intent(ShowVideoDialogActivity.this, NewVideoPlayerActivity.class);
                    // The player and the viewer read the path under different extra keys.
                    intent.putExtra("VideoPath", path);
                } else {
                    intent = new Intent(ShowVideoDialogActivity.this, ShowImageActivity.class);
                    intent.putExtra("ImgPath", path);
                }
                startActivity(intent);
            }
        });
        View edit = findViewById(R.id.txt_edit);
        // Hiding Edit for videos also makes its click listener unreachable for them.
        edit.setVisibility(isVideo ? View.GONE : View.VISIBLE);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShowVideoDialogActivity.this, ImageEditActivity.class);
                intent.putExtra("ImageExtra", path);
                startActivity(intent);
            }
        });
        findViewById(R.id.txt_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After a delete the dialog finishes this activity.
                DeleteFileDialogFragment dialog = new DeleteFileDialogFragment();
                Bundle bundle = new Bundle();
                // The dialog gets the path and the kind under the keys "video" and "isVideo".
                bundle.putString("video", path);
                bundle.putBoolean("isVideo", isVideo);
                dialog.setArguments(bundle);
                dialog.show(getSupportFragmentManager(), "delete");
            }
        });
        findViewById(R.id.txt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
