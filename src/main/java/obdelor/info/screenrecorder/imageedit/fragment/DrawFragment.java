/*
 * Lets the user draw over an image. Glide loads the "ImageExtra" picture into an ImageView, a
 * DrawingView takes pen and eraser strokes, and both sit in one FrameLayout container.
 * onViewCreated wires the pen, eraser and color buttons, which toggle a pen-size picker, an
 * eraser-size picker and a color bar so that at most one of them is visible. It also sets the
 * defaults: pen size 5, eraser size 35, black ink. When the done item is picked, saveDrawing
 * renders the container into a JPEG at a path from ImageEditActivity, reports it to the activity
 * and pops the back stack if it holds more than one entry.
 */
package obdelor.info.screenrecorder.imageedit.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import com.google.firebase.analytics.FirebaseAnalytics;

import io.reactivex.Single;
import io.reactivex.observers.DisposableSingleObserver;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import obdelor.info.screenrecorder.R;
import obdelor.info.screenrecorder.imageedit.ImageEditActivity;
import obdelor.info.screenrecorder.imageedit.colorseekbar.ColorSeekBar;
import obdelor.info.screenrecorder.imageedit.fabric.DrawingView;
import obdelor.info.screenrecorder.imageedit.fabric.numberpicker.NumberPicker;
import obdelor.info.screenrecorder.analytics.AnalyticsTracker;
import obdelor.info.screenrecorder.model.EditEvent;

public class DrawFragment extends Fragment {

    /**
     * saveDrawing captures this container, so the saved file holds whatever it draws, such as the
     * picture with the strokes, at the container's on-screen size.
     */
    private FrameLayout drawContainer;
    /**
     * Used both as the Glide source and as the input to the activity's getOutputPath; it stays
     * null if the fragment has no arguments.
     */
    private String imagePath;
    private NumberPicker eraserPicker;
    private NumberPicker penPicker;
    private Button eraserButton;
    private DrawingView drawingView;
    private ImageView imageView;
    private Button colorButton;
    private Button pencilButton;
    private ColorSeekBar colorSeekBar;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // imageView is assigned in onViewCreated, which runs before this callback.
        Glide.with(getContext()).load(imagePath).into(imageView);
        ((ImageEditActivity)getActivity()).setToolbarTitle(getString(R.string.draw));
        AnalyticsTracker.getInstance().trackEvent(getContext(),"Draw").subscribe(new DisposableSingleObserver<EditEvent>() {
            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }

            @Override
            public void onSuccess(EditEvent editEvent) {

            }


        });
        // Report the chosen edit tool to Firebase after a short delay
        Single.timer(50L, TimeUnit.MILLISECONDS).subscribe(new DisposableSingleObserver<Long>() {
            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }

            @Override
            public void onSuccess(Long aLong) {
                Random random = new Random();
                Bundle bundle = new Bundle();
                // A new random id is sent on every opening, not a fixed id for the draw tool.
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(random.nextInt()));
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Draw");
                FirebaseAnalytics.getInstance(DrawFragment.this.getContext()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        });


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments()!=null) {
            imagePath = getArguments().getString("ImageExtra");
        }
        // Required for onCreateOptionsMenu to run and show the done item.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_img_edit, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_draw, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_done){
            // The super result is returned, so the item is not reported as consumed here.
            saveDrawing();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        drawingView = view.findViewById(R.id.draw_view);
        imageView = view.findViewById(R.id.img_draw);
        drawContainer = view.findViewById(R.id.lay_draw);
        penPicker = view.findViewById(R.id.num_picker_pencil);
        eraserPicker = view.findViewById(R.id.num_picker_eraser);

        // The pen and the bar both start black so the two agree before the user picks a color.
        drawingView.setPenColor(ContextCompat.getColor(getContext(),R.color.black));
        pencilButton = view.findViewById(R.id.btn_pencil);
        colorSeekBar = view.findViewById(R.id.color_seek_bar);
        colorSeekBar.setColor(getResources().getColor(R.color.black));
        // The pen takes the color read back from the bar rather than the callback's selectedColor
        // argument.
        colorSeekBar.setOnColorChangeListener(new ColorSeekBar.OnColorChangeListener() {
            @Override
            public void onColorChange(int position, int selectedColor, int oldColor) {
                drawingView.setPenColor(colorSeekBar.getColor());
            }
        });
        colorButton = view.findViewById(R.id.btn_color);
        eraserButton = view.findViewById(R.id.btn_eraser);
        // Each click selects the pen, even a click that only closes the size picker. Opening the
        // picker hides the other two controls and clears the other buttons' backgrounds.
        pencilButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawingView.usePen();
                if(penPicker.getVisibility() == View.GONE){
                    colorButton.setBackgroundColor(Color.TRANSPARENT);
                    eraserButton.setBackgroundColor(Color.TRANSPARENT);
                    penPicker.setVisibility(View.VISIBLE);
                    eraserPicker.setVisibility(View.GONE);
                    colorSeekBar.setVisibility(View.GONE);
                }
                else{
                    pencilButton.setBackgroundColor(Color.TRANSPARENT);
                    penPicker.setVisibility(View.GONE);
                }
            }
        });
        // Each click switches to the eraser, even a click that closes its picker, so closing the
        // picker does not return to the pen.
        eraserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawingView.useEraser();
                if(eraserPicker.getVisibility()==View.GONE){
                    colorButton.setBackgroundColor(Color.TRANSPARENT);
                    pencilButton.setBackgroundColor(Color.TRANSPARENT);
                    eraserPicker.setVisibility(View.VISIBLE);
                    penPicker.setVisibility(View.GONE);
                    colorSeekBar.setVisibility(View.GONE);
                }else{
                    eraserButton.setBackgroundColor(Color.TRANSPARENT);
                    eraserPicker.setVisibility(View.GONE);
                }
            }
        });
        // Opening the color bar also selects the pen and reapplies the bar's color, so drawing
        // resumes with the shown color after using the eraser.
        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawingView.usePen();
                if(colorSeekBar.getVisibility()==View.GONE){
                    eraserButton.setBackgroundColor(Color.TRANSPARENT);
                    pencilButton.setBackgroundColor(Color.TRANSPARENT);
                    eraserPicker.setVisibility(View.GONE);
                    penPicker.setVisibility(View.GONE);
                    colorSeekBar.setVisibility(View.VISIBLE);
                    drawingView.setPenColor(colorSeekBar.getColor());
                }else{
                    colorButton.setBackgroundColor(Color.TRANSPARENT);
                    colorSeekBar.setVisibility(View.GONE);
                }
            }
        });

        // Picker values map directly to stroke sizes: a pen value of 8 gives a pen size of 8.
        penPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                drawingView.setPenSize(newVal);
            }
        });
        eraserPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                drawingView.setEraserSize(newVal);
            }
        });
        penPicker.setValue(5);
        eraserPicker.setValue(35);
        // The sizes are set directly as well, so the drawing view gets 35 and 5 whether or not
        // setValue notifies the listeners above.
        drawingView.setEraserSize(35);
        drawingView.setPenSize(5);
        drawingView.usePen();
        // post runs this after onViewCreated returns, resetting the bar to black and copying its
        // color to the pen a second time.
        colorSeekBar.post(new Runnable() {
            @Override
            public void run() {
                colorSeekBar.setColor(Color.parseColor("#000000"));
                drawingView.setPenColor(colorSeekBar.getColor());
            }
        });
        // Starting state: pen mode with the color bar open and both size pickers hidden.
        drawingView.usePen();
        eraserButton.setBackgroundColor(Color.TRANSPARENT);
        pencilButton.setBackgroundColor(Color.TRANSPARENT);
        eraserPicker.setVisibility(View.GONE);
        penPicker.setVisibility(View.GONE);
        colorSeekBar.setVisibility(View.VISIBLE);
        drawingView.setPenColor(colorSeekBar.getColor());

    }

    /**
     * Hides all three controls and shows the progress, then waits 600 ms on a Handler bound to the
     * calling thread before capturing the container. The capture is copied out of the drawing
     * cache so the cache can be destroyed, and it is written as a JPEG at quality 100.
     */
    public void saveDrawing(){
        penPicker.setVisibility(View.GONE);
        eraserPicker.setVisibility(View.GONE);
        colorSeekBar.setVisibility(View.GONE);
        ((ImageEditActivity)getActivity()).showProgress();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                drawContainer.buildDrawingCache();
                Bitmap bitmap = Bitmap.createBitmap(drawContainer.getDrawingCache());
                drawContainer.destroyDrawingCache();
                try {
                    String destinationImagePath = ((ImageEditActivity)getActivity()).getOutputPath(imagePath);


                    // A file that cannot be opened throws FileNotFoundException, an IOException,
                    // so it reaches the catch below, which hides the progress and shows the toast.
                    FileOutputStream out = new FileOutputStream(destinationImagePath);
                    try {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    } finally {
                        out.close();
                    }
                    ((ImageEditActivity)getActivity()).updateImage(destinationImagePath);

                    ((ImageEditActivity)getActivity()).hideProgress();
                    // With zero or one back stack entry, nothing is popped and the drawing screen
                    // stays.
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
}
