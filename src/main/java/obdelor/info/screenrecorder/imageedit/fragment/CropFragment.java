/*
 * Shows one image in a CropImageView and lets the user crop, flip or rotate it, chosen by boolean
 * arguments. onCreate turns the "ImageExtra" path into a Uri and reads the mode flags.
 * onViewCreated loads the image into the view and shows only the chosen tool's controls, and
 * onActivityCreated sets the toolbar title and sends analytics. When the done menu item is picked,
 * crop mode saves through the view and finishes in onCropImageComplete, while flip and rotate
 * render the view into a JPEG. Both save paths hand the new file path to ImageEditActivity, then
 * pop the back stack if it holds more than one entry.
 */
package obdelor.info.screenrecorder.imageedit.fragment;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import io.reactivex.Single;
import io.reactivex.observers.DisposableSingleObserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import obdelor.info.screenrecorder.R;
import obdelor.info.screenrecorder.imageedit.ImageEditActivity;
import obdelor.info.screenrecorder.imageedit.crop.CropImageView;
import obdelor.info.screenrecorder.imageedit.crop.CropOptions;
import obdelor.info.screenrecorder.analytics.AnalyticsTracker;
import obdelor.info.screenrecorder.model.EditEvent;

/**
 * Registers itself as the view's load and crop completion listener, but only between onStart and
 * onStop.
 */
public class CropFragment extends Fragment implements CropImageView.OnSetImageUriCompleteListener, CropImageView.OnCropImageCompleteListener {

    /**
     * Built from imagePath in onCreate, then passed to setImageUriAsync and used by applyCrop to
     * name the output file.
     */
    private Uri imageUri;
    private CropImageView cropView;
    /**
     * Every branch tests these in the order crop, flip, rotate, so if several arguments are true
     * crop wins, then flip. If none is true, no title is set, the tool panels are left as the
     * layout declares them and done saves nothing.
     */
    private boolean cropMode,flipMode,rotateMode;
    private CropOptions cropOptions;
    /**
     * Raw argument string; saveEditedImage derives its output path from this, while applyCrop uses
     * imageUri.toString() instead.
     */
    private String imagePath;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(cropMode){
            ((ImageEditActivity)getActivity()).setToolbarTitle(getString(R.string.crop));
            // The tracking result is discarded; a failure is only printed.
            AnalyticsTracker.getInstance().trackEvent(getContext(),"Crop").subscribe(new DisposableSingleObserver<EditEvent>() {
                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                }

                @Override
                public void onSuccess(EditEvent editEvent) {

                }


            });
        }else if(flipMode){
            ((ImageEditActivity)getActivity()).setToolbarTitle(getString(R.string.flip));
            AnalyticsTracker.getInstance().trackEvent(getContext(),"Flip").subscribe(new DisposableSingleObserver<EditEvent>() {
                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                }

                @Override
                public void onSuccess(EditEvent editEvent) {

                }
            });
        }else if(rotateMode){
            ((ImageEditActivity)getActivity()).setToolbarTitle(getString(R.string.rotate));
            AnalyticsTracker.getInstance().trackEvent(getContext(),"Rotate").subscribe(new DisposableSingleObserver<EditEvent>() {
                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                }

                @Override
                public void onSuccess(EditEvent editEvent) {

                }
            });
        }
        // Report the chosen edit tool to Firebase after a short delay
        Single.timer(50L, TimeUnit.MILLISECONDS).subscribe(new DisposableSingleObserver<Long>() {
            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }

            @Override
            public void onSuccess(Long aLong) {
                // ITEM_ID is a fresh random int on every call, so two openings of the same tool
                // get different ids.
                Random random = new Random();
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(random.nextInt()));
                // With no mode flag set, the bundle carries only ITEM_ID.
                if(cropMode)
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Crop");
                else if(flipMode)
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Flip");
                else if(rotateMode)
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Rotate");
                FirebaseAnalytics.getInstance(CropFragment.this.getContext()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        });


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, imageUri stays null and all three modes stay false.
        if(getArguments()!=null) {
            imagePath = getArguments().getString("ImageExtra");
            if (imagePath.contains("file://"))
                imageUri = Uri.parse(imagePath);
            else
                imageUri = Uri.fromFile(new File(imagePath));
            cropMode = getArguments().getBoolean("isCrop");
            flipMode = getArguments().getBoolean("isFlip");
            rotateMode = getArguments().getBoolean("isRotate");
        }
        // Default options supply the rotation step used by the rotate buttons and the output
        // format, quality and size that applyCrop passes to the view.
        cropOptions = new CropOptions();
        // Without this, onCreateOptionsMenu is never called and the done item never appears.
        setHasOptionsMenu(true);
    }

    /**
     * The load result is ignored, so a failed load gives the user no message.
     */
    @Override
    public void onSetImageUriComplete(CropImageView cropImageView, Uri uri, Exception e) {
    }

    /**
     * Called by the view when the save started in applyCrop ends. On error it hides the progress,
     * shows the save-permission toast and keeps the fragment open. On success it passes the saved
     * file's path to the activity.
     */
    @Override
    public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
        if (result.getError() != null) {
            ((ImageEditActivity)getActivity()).hideProgress();
            Toast.makeText(getActivity(), R.string.no_permission_allow_save_img, Toast.LENGTH_LONG).show();
            return;
        }
        ((ImageEditActivity)getActivity()).updateImage(result.getUri().getPath());
        ((ImageEditActivity)getActivity()).hideProgress();
        // With zero or one back stack entry, nothing is popped and the fragment stays shown.
        if(getActivity().getSupportFragmentManager().getBackStackEntryCount()>1)
            getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_img_edit, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_crop, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Done runs the crop save in crop mode and the drawing-cache save in flip or rotate mode.
        // The super result is returned either way, so the item is not reported as consumed here.
        if(item.getItemId() == R.id.action_done){
            if(cropMode)
                applyCrop();
            else if(flipMode||rotateMode){
                saveEditedImage();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and cleared in onStop; keep the pair matched so the view holds no listener
        // pointing at this fragment after onStop.
        cropView.setOnSetImageUriCompleteListener(this);
        cropView.setOnCropImageCompleteListener(this);
    }

    /**
     * Output goes to the path the activity derives from imageUri's string form. The result arrives
     * later through onCropImageComplete, and that listener is cleared in onStop.
     */
    protected void applyCrop() {
        ((ImageEditActivity)getActivity()).showProgress();
        cropView.saveCroppedImageAsync(Uri.fromFile(new File(((ImageEditActivity)getActivity()).getOutputPath(imageUri.toString()))), cropOptions.outputCompressFormat,cropOptions.outputCompressQuality,cropOptions.outputRequestWidth,cropOptions.outputRequestHeight,cropOptions.outputRequestSizeOptions);
    }

    /**
     * Runs 600 ms later on a Handler bound to the calling thread, then copies the view's drawing
     * cache into a new bitmap so the cache can be destroyed. The saved JPEG is therefore the view
     * as rendered on screen, including any flips or rotations, at the view's size and at quality
     * 100.
     */
    private void saveEditedImage() {
        ((ImageEditActivity)getActivity()).showProgress();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                cropView.buildDrawingCache();
                Bitmap bitmap = Bitmap.createBitmap(cropView.getDrawingCache());
                cropView.destroyDrawingCache();
                try {
                    String destinationImagePath = ((ImageEditActivity)getActivity()).getOutputPath(imagePath);


                    // If the file cannot be opened, the FileNotFoundException is caught below as
                    // an IOException, which hides the progress and shows the toast.
                    FileOutputStream out = new FileOutputStream(destinationImagePath);
                    try {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    } finally {
                        // The stream is closed even if compress throws.
                        out.close();
                    }
                    ((ImageEditActivity)getActivity()).updateImage(destinationImagePath);

                    ((ImageEditActivity)getActivity()).hideProgress();
                    Log.i("jj", "run: popback "+getActivity().getSupportFragmentManager().getBackStackEntryCount());
                    if(getActivity().getSupportFragmentManager().getBackStackEntryCount()>1)
                        getActivity().getSupportFragmentManager().popBackStack();
                } catch (IOException e) {
                    e.printStackTrace();
                    ((ImageEditActivity)getActivity()).hideProgress();
                    Toast.makeText(getActivity(), R.string.no_permission_allow_save_img, Toast.LENGTH_LONG).show();
                }
            }
        }, 600);
    }


    @Override
    public void onStop() {
        super.onStop();
        cropView.setOnSetImageUriCompleteListener(null);
        cropView.setOnCropImageCompleteListener(null);
    }

    /**
     * The sign of degrees sets the direction: the left button passes the negated step and the
     * right button the step itself, so with a 90-degree step the left button passes -90.
     */
    protected void rotateImage(int degrees) {
        cropView.rotateImage(degrees);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onStart, onStop and both save paths use cropView, which is assigned only here.
        cropView = view.findViewById(R.id.img_crop);
        // Loading is asynchronous; its completion goes to onSetImageUriComplete, which does
        // nothing.
        cropView.setImageUriAsync(imageUri);
        // All four tool buttons are wired in every mode; the visibility settings below decide
        // which ones the user can reach.
        view.findViewById(R.id.txt_rotate_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rotateImage(-cropOptions.rotationDegrees);
            }
        });
        view.findViewById(R.id.txt_rotate_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rotateImage(cropOptions.rotationDegrees);
            }
        });
        view.findViewById(R.id.txt_flip_horizontal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cropView.flipImageHorizontally();
            }
        });
        view.findViewById(R.id.txt_flip_vertical).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cropView.flipImageVertically();
            }
        });
        // Crop hides both panels and shows the crop overlay. Flip and rotate each show only their
        // own panel and hide the overlay.
        if(cropMode){
            view.findViewById(R.id.lay_flip).setVisibility(View.GONE);
            view.findViewById(R.id.lay_rotate).setVisibility(View.GONE);
            cropView.setShowCropOverlay(true);
        }else if(flipMode){
            view.findViewById(R.id.lay_rotate).setVisibility(View.GONE);
            view.findViewById(R.id.lay_flip).setVisibility(View.VISIBLE);
            cropView.setShowCropOverlay(false);
        }else if(rotateMode){
            view.findViewById(R.id.lay_rotate).setVisibility(View.VISIBLE);
            view.findViewById(R.id.lay_flip).setVisibility(View.GONE);
            cropView.setShowCropOverlay(false);
        }
    }
}
