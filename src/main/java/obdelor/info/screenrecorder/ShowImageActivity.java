/*
 * Shows one image full screen. Glide decodes the path from the "ImgPath" extra into a bitmap and
 * places it in a TouchImageView when loading finishes. On API 19 and later the window may draw
 * past the screen edges. Tapping the image hides the navigation and status bars, and onStart
 * performs that tap whenever the screen becomes visible.
 */
package obdelor.info.screenrecorder;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import obdelor.info.screenrecorder.utils.TouchImageView;

public class ShowImageActivity extends AppCompatActivity {
    private TouchImageView imageView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_image);
        if(getIntent()==null){
            Toast.makeText(this, "Unable to Read Image", Toast.LENGTH_LONG).show();
            this.finish();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        imageView = findViewById(R.id.img_touch_image);
        // The bitmap is set only in onResourceReady, so the view stays empty until decoding
        // completes.
        Glide.with(this).load(getIntent().getStringExtra("ImgPath"))
                .asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> transition) {
                imageView.setImageBitmap(bitmap);
            }
        });
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The system shows the bars again on the next user interaction, and another tap
                // hides them again.
                imageView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reapplies the hidden-bars flags each time the activity becomes visible, because the bars
        // may have been restored while it was in the background.
        imageView.callOnClick();

    }
}
