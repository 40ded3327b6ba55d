package obdelor.info.screenrecorder.imageedit;

import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;

import java.io.File;

import obdelor.info.screenrecorder.R;
import obdelor.info.screenrecorder.imageedit.fragment.CropFragment;
import obdelor.info.screenrecorder.imageedit.fragment.DrawFragment;

/**
 * Shows the image of the "ImageExtra" extra under an action bar with Draw, Crop, Flip and Rotate.
 * Each opens its edit screen over the image on the back stack; its Done saves a new .jpg beside
 * the image, which then is the one shown and edited.
 */
public class ImageEditActivity extends AppCompatActivity {
    private ImageView imageView;
    private ProgressBar progressBar;
    private String imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_edit);
        imageView = findViewById(R.id.img_edit);
        progressBar = findViewById(R.id.progress_edit);
        final FragmentManager fragmentManager = getSupportFragmentManager();
        if (savedInstanceState == null) {
            imagePath = getIntent().getStringExtra("ImageExtra");
            // The image is the back stack's first entry: the edit screens' Done pops only above it.
            fragmentManager.beginTransaction().addToBackStack(null).commit();
        } else {
            imagePath = savedInstanceState.getString("ImageExtra");
        }
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (fragmentManager.getBackStackEntryCount() <= 1)
                    setToolbarTitle(getString(R.string.app_name));
                invalidateOptionsMenu();
            }
        });
        Glide.with(this).load(imagePath).into(imageView);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("ImageExtra", imagePath);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The edit screens bring their own Done instead.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1)
            getMenuInflater().inflate(R.menu.menu_image_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_draw)
            openEditor(new DrawFragment(), null);
        else if (id == R.id.action_crop)
            openEditor(new CropFragment(), "isCrop");
        else if (id == R.id.action_flip)
            openEditor(new CropFragment(), "isFlip");
        else if (id == R.id.action_rotate)
            openEditor(new CropFragment(), "isRotate");
        else
            return super.onOptionsItemSelected(item);
        return true;
    }

    private void openEditor(Fragment fragment, String flag) {
        Bundle arguments = new Bundle();
        arguments.putString("ImageExtra", imagePath);
        if (flag != null)
            arguments.putBoolean(flag, true);
        fragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction().replace(R.id.lay_edit_fragment, fragment).addToBackStack(null).commit();
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 1)
            super.onBackPressed();
        else
            finish();
    }

    public void setToolbarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * A new .jpg in the folder of the image, given as a path or a file:// string.
     */
    public String getOutputPath(String imagePath) {
        if (imagePath.startsWith("file://"))
            imagePath = Uri.parse(imagePath).getPath();
        File folder = new File(imagePath).getParentFile();
        return new File(folder, "Edited_" + System.currentTimeMillis() + ".jpg").getPath();
    }

    /**
     * The saved file becomes the image shown and edited.
     */
    public void updateImage(String imagePath) {
        this.imagePath = imagePath;
        Glide.with(this).load(imagePath).into(imageView);
    }
}
