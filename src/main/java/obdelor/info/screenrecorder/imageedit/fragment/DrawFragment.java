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

import androidx.core.content.ContextCompat;

import c.a.a.g_2;

import com.google.firebase.analytics.FirebaseAnalytics;

import d.a.o;
import d.a.y.b_2;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import obdelor.info.screenrecorder.R;
import obdelor.info.screenrecorder.imageedit.ImageEditActivity;
import obdelor.info.screenrecorder.imageedit.colorseekbar.ColorSeekBar;
import obdelor.info.screenrecorder.imageedit.fabric.DrawingView;
import obdelor.info.screenrecorder.imageedit.fabric.numberpicker.NumberPicker;
import obdelor.info.screenrecorder.logging.AnalyticsTracker;
import obdelor.info.screenrecorder.model.EditEvent;

/**
 * Drawing screen. The saved result is a capture of the lay_draw container, so it holds the image
 * view and the strokes as laid out on screen.
 */
public class DrawFragment extends b.j.a.d_2 {

    private FrameLayout drawContainer;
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
    public void T(Bundle savedInstanceState) {
        super.T(savedInstanceState);

        g_2.t(p()).u(imagePath).p(imageView);
        ((ImageEditActivity)h()).setToolbarTitle(G(R.string.draw));
        AnalyticsTracker.getInstance().trackEvent(p(),"Draw").a(new b_2<EditEvent>() {
            @Override
            public void a(Throwable e) {
                e.printStackTrace();
            }

            @Override
            public void c(EditEvent editEvent) {

            }


        });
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
                crop.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(random.nextInt()));
                crop.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Draw");
                FirebaseAnalytics.getInstance(DrawFragment.this.p()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, crop);
            }
        });


    }

    @Override
    public void Z(Bundle savedInstanceState) {
        super.Z(savedInstanceState);
        // Without arguments, imagePath stays null.
        if(n()!=null) {
            imagePath = n().getString("ImageExtra");
        }
        b1(true);
    }

    @Override
    public void c0(Menu menu, MenuInflater inflater) {
        super.c0(menu, inflater);
        inflater.inflate(R.menu.menu_img_edit, menu);
    }

    @Override
    public View d0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_draw, container, false);
    }

    @Override
    public boolean n0(MenuItem item) {
        if(item.getItemId() == R.id.action_done){
            saveDrawing();
        }
        return super.n0(item);
    }

    @Override
    public void x0(View view, Bundle savedInstanceState) {
        super.x0(view, savedInstanceState);
        drawingView = view.findViewById(R.id.draw_view);
        imageView = view.findViewById(R.id.img_draw);
        drawContainer = view.findViewById(R.id.lay_draw);
        penPicker = view.findViewById(R.id.num_picker_pencil);
        eraserPicker = view.findViewById(R.id.num_picker_eraser);

        drawingView.setPenColor(ContextCompat.getColor(p(),R.color.black));
        pencilButton = view.findViewById(R.id.btn_pencil);
        colorSeekBar = view.findViewById(R.id.color_seek_bar);
        colorSeekBar.setColor(B().getColor(R.color.black));
        colorSeekBar.setOnColorChangeListener(new ColorSeekBar.OnColorChangeListener() {
            @Override
            public void onColorChange(int position, int selectedColor, int oldColor) {
                // Reads the bar's current colour rather than the selectedColor parameter.
                drawingView.setPenColor(colorSeekBar.getColor());
            }
        });
        colorButton = view.findViewById(R.id.btn_color);
        eraserButton = view.findViewById(R.id.btn_eraser);
        // Pencil toggles the pen-size picker, but switches to the pen on both open and close.
        pencilButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawingView.usePen();
                if(penPicker.getVisibility() == View.GONE){
                    // A background of 0 is fully transparent.
                    colorButton.setBackgroundColor(0);
                    eraserButton.setBackgroundColor(0);
                    penPicker.setVisibility(View.VISIBLE);
                    eraserPicker.setVisibility(View.GONE);
                    colorSeekBar.setVisibility(View.GONE);
                }
                else{
                    pencilButton.setBackgroundColor(0);
                    penPicker.setVisibility(View.GONE);
                }
            }
        });
        // Eraser toggles its size picker and switches to the eraser on both open and close.
        eraserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawingView.useEraser();
                if(eraserPicker.getVisibility()==View.GONE){
                    colorButton.setBackgroundColor(0);
                    pencilButton.setBackgroundColor(0);
                    eraserPicker.setVisibility(View.VISIBLE);
                    penPicker.setVisibility(View.GONE);
                    colorSeekBar.setVisibility(View.GONE);
                }else{
                    eraserButton.setBackgroundColor(0);
                    eraserPicker.setVisibility(View.GONE);
                }
            }
        });
        // The colour button also switches back to the pen, so picking a colour while erasing
        // resumes drawing.
        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawingView.usePen();
                if(colorSeekBar.getVisibility()==View.GONE){
                    eraserButton.setBackgroundColor(0);
                    pencilButton.setBackgroundColor(0);
                    eraserPicker.setVisibility(View.GONE);
                    penPicker.setVisibility(View.GONE);
                    colorSeekBar.setVisibility(View.VISIBLE);
                    drawingView.setPenColor(colorSeekBar.getColor());
                }else{
                    colorButton.setBackgroundColor(0);
                    colorSeekBar.setVisibility(View.GONE);
                }
            }
        });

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
        // The picker values and the sizes set on drawingView below must stay equal: pen 5, eraser
        // 35.
        penPicker.setValue(5);
        eraserPicker.setValue(35);
        drawingView.setEraserSize(35);
        drawingView.setPenSize(5);
        drawingView.usePen();
        // Runs later on the UI thread, after the synchronous setup below, and sets black on both
        // the bar and the pen again.
        colorSeekBar.post(new Runnable() {
            @Override
            public void run() {
                colorSeekBar.setColor(Color.parseColor("#000000"));
                drawingView.setPenColor(colorSeekBar.getColor());
            }
        });
        // Initial state matches the colour button's open branch: pen active, colour bar shown,
        // both size pickers hidden.
        drawingView.usePen();
        eraserButton.setBackgroundColor(0);
        pencilButton.setBackgroundColor(0);
        eraserPicker.setVisibility(View.GONE);
        penPicker.setVisibility(View.GONE);
        colorSeekBar.setVisibility(View.VISIBLE);
        drawingView.setPenColor(colorSeekBar.getColor());

    }

    /**
     * The panels are hidden first, then the container is captured 600 ms later on the thread that
     * created the Handler.
     */
    public void saveDrawing(){
        penPicker.setVisibility(View.GONE);
        eraserPicker.setVisibility(View.GONE);
        colorSeekBar.setVisibility(View.GONE);
        ((ImageEditActivity)h()).showProgress();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap;
                drawContainer.buildDrawingCache();
                // The copy must be taken before destroyDrawingCache releases the cache.
                bitmap = Bitmap.createBitmap(drawContainer.getDrawingCache());
                drawContainer.destroyDrawingCache();
                try {
                    String destinationImagePath = ((ImageEditActivity)h()).getOutputPath(imagePath);


                    FileOutputStream out = new FileOutputStream(destinationImagePath);

                    // Always written as JPEG at quality 100, whatever the source format.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    ((ImageEditActivity)h()).updateImage(destinationImagePath);

                    ((ImageEditActivity)h()).hideProgress();
                    if(h().q().f()>1)
                        h().q().i();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }, 600);

    }
}
