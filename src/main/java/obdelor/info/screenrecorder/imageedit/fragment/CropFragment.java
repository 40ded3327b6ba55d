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

import com.google.firebase.analytics.FirebaseAnalytics;

import d.a.o;
import d.a.y.b_2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import obdelor.info.screenrecorder.R;
import obdelor.info.screenrecorder.imageedit.ImageEditActivity;
import obdelor.info.screenrecorder.imageedit.crop.CropImageView;
import obdelor.info.screenrecorder.imageedit.crop.CropOptions;
import obdelor.info.screenrecorder.logging.AnalyticsTracker;
import obdelor.info.screenrecorder.model.EditEvent;

/**
 * Edit screen for one of three modes (crop, flip, rotate), picked by argument flags. Every branch
 * tests crop first, then flip, then rotate, so crop wins when more than one flag is set. With no
 * flag set, no title or event is sent, "done" does nothing, and the panels keep their layout
 * defaults.
 */
public class CropFragment extends b.j.a.d_2 implements CropImageView.OnSetImageUriCompleteListener, CropImageView.OnCropImageCompleteListener {

    private Uri imageUri;
    private CropImageView cropView;
    private boolean cropMode,flipMode,rotateMode;
    private CropOptions cropOptions;
    private String imagePath;


    @Override
    public void T(Bundle savedInstanceState) {
        super.T(savedInstanceState);
        if(cropMode){
            ((ImageEditActivity)h()).setToolbarTitle(G(R.string.crop));
            AnalyticsTracker.getInstance().trackEvent(p(),"Crop").a(new b_2<EditEvent>() {
                @Override
                public void a(Throwable e) {
                    e.printStackTrace();
                }

                @Override
                public void c(EditEvent editEvent) {

                }


            });
        }else if(flipMode){
            ((ImageEditActivity)h()).setToolbarTitle(G(R.string.flip));
            AnalyticsTracker.getInstance().trackEvent(p(),"Flip").a(new b_2<EditEvent>() {
                @Override
                public void a(Throwable e) {
                    e.printStackTrace();
                }

                @Override
                public void c(EditEvent editEvent) {

                }
            });
        }else if(rotateMode){
            ((ImageEditActivity)h()).setToolbarTitle(G(R.string.rotate));
            AnalyticsTracker.getInstance().trackEvent(p(),"Rotate").a(new b_2<EditEvent>() {
                @Override
                public void a(Throwable e) {
                    e.printStackTrace();
                }

                @Override
                public void c(EditEvent editEvent) {

                }
            });
        }
        // Report the chosen edit tool to Firebase after a short delay
        o.p(50L, TimeUnit.MILLISECONDS).a(new b_2<Long>() {
            @Override
            public void a(Throwable e) {
                e.printStackTrace();
            }

            @Override
            public void c(Long integer) {
                Random random = new Random();
                Bundle crop = new Bundle();
                // ITEM_ID is a fresh random int, which can be negative, and is not tied to the
                // image.
                crop.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(random.nextInt()));
                if(cropMode)
                    crop.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Crop");
                else if(flipMode)
                    crop.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Flip");
                else if(rotateMode)
                    crop.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Rotate");
                FirebaseAnalytics.getInstance(CropFragment.this.p()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, crop);
            }
        });


    }

    @Override
    public void Z(Bundle savedInstanceState) {
        super.Z(savedInstanceState);
        if(n()!=null) {
            imagePath = n().getString("ImageExtra");
            if (imagePath.contains("file://"))
                imageUri = Uri.parse(imagePath);
            else
                imageUri = Uri.fromFile(new File(imagePath));
            // Missing flags read as false.
            cropMode = n().getBoolean("isCrop");
            flipMode = n().getBoolean("isFlip");
            rotateMode = n().getBoolean("isRotate");
        }
        // Default options supply the crop output format, quality, requested size and the rotation
        // step used by the rotate buttons.
        cropOptions = new CropOptions();
        b1(true);
    }

    @Override
    public void onSetImageUriComplete(CropImageView cropImageView, Uri uri, Exception e) {
    }

    @Override
    public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
        ((ImageEditActivity)h()).updateImage(result.getUri().getPath());
        ((ImageEditActivity)h()).hideProgress();
        // Both "done" paths end with this same guarded call once the result is stored.
        if(h().q().f()>1)
            h().q().i();
    }

    @Override
    public void c0(Menu menu, MenuInflater inflater) {
        super.c0(menu, inflater);
        inflater.inflate(R.menu.menu_img_edit, menu);
    }

    @Override
    public View d0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_crop, container, false);
    }

    @Override
    public boolean n0(MenuItem item) {
        if(item.getItemId() == R.id.action_done){
            if(cropMode)
                applyCrop();
            else if(flipMode||rotateMode){
                saveEditedImage();
            }
        }
        return super.n0(item);
    }

    @Override
    public void v0() {
        super.v0();
        // Registered here and cleared in w0; keep the pair matched so the view holds no listener
        // pointing at this fragment after w0.
        cropView.setOnSetImageUriCompleteListener(this);
        cropView.setOnCropImageCompleteListener(this);
    }

    /**
     * Crop path: the progress shown here is hidden only in onCropImageComplete.
     */
    protected void applyCrop() {
        ((ImageEditActivity)h()).showProgress();
        cropView.saveCroppedImageAsync(Uri.fromFile(new File(((ImageEditActivity)h()).getOutputPath(imageUri.toString()))), cropOptions.outputCompressFormat,cropOptions.outputCompressQuality,cropOptions.outputRequestWidth,cropOptions.outputRequestHeight,cropOptions.outputRequestSizeOptions);
    }

    /**
     * Flip and rotate save whatever cropView currently draws, so the output size follows the view,
     * not the source file. The capture runs 600 ms later on the thread that created the Handler.
     */
    private void saveEditedImage() {
        ((ImageEditActivity)h()).showProgress();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap;
                cropView.buildDrawingCache();
                // The copy must be taken before destroyDrawingCache releases the cache.
                bitmap = Bitmap.createBitmap(cropView.getDrawingCache());
                cropView.destroyDrawingCache();
                try {
                    String destinationImagePath = ((ImageEditActivity)h()).getOutputPath(imagePath);


                    FileOutputStream out = new FileOutputStream(destinationImagePath);

                    // Always written as JPEG at quality 100, whatever the source format.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    ((ImageEditActivity)h()).updateImage(destinationImagePath);

                    ((ImageEditActivity)h()).hideProgress();
                    Log.i("jj", "run: popback "+h().q().f());
                    if(h().q().f()>1)
                        h().q().i();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }, 600);
    }


    @Override
    public void w0() {
        super.w0();
        cropView.setOnSetImageUriCompleteListener(null);
        cropView.setOnCropImageCompleteListener(null);
    }

    /**
     * Positive and negative degrees turn the image in opposite directions, as the left and right
     * buttons show.
     */
    protected void rotateImage(int degrees) {
        cropView.rotateImage(degrees);
    }

    @Override
    public void x0(View view, Bundle savedInstanceState) {
        super.x0(view, savedInstanceState);
        // v0, w0 and both save paths use cropView, which is assigned only here.
        cropView = view.findViewById(R.id.img_crop);
        cropView.setImageUriAsync(imageUri);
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
        // Flip and rotate save by capturing the view rather than through the crop call, so they
        // run with the overlay hidden.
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
