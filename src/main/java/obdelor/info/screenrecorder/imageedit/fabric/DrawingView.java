/*
 * Keeps strokes in an offscreen bitmap the size of the view and draws that bitmap over whatever
 * lies beneath. Each touch event draws one line segment from the previous point to the new one,
 * using the pen's colour and width or, with the eraser, the CLEAR mode, which makes pixels
 * transparent again. Pen, eraser, colour and size setters take effect from the next touch event.
 */
package obdelor.info.screenrecorder.imageedit.fabric;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A transparent layer over the image: the finger draws strokes in the pen's colour and size, or,
 * with the eraser, clears them in the eraser's size. Sizes are in dp.
 */
public class DrawingView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final PorterDuffXfermode clear = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    private final float density;
    private int penColor = Color.BLACK;
    private int penSize;
    private int eraserSize;
    private boolean erasing;
    private Bitmap strokes;
    private Canvas strokesCanvas;
    private float lastX, lastY;

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setPenColor(int color) {
        penColor = color;
    }

    public void setPenSize(int size) {
        penSize = size;
    }

    public void setEraserSize(int size) {
        eraserSize = size;
    }

    public void usePen() {
        erasing = false;
    }

    public void useEraser() {
        erasing = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            // A new blank bitmap is made on each size change, so strokes drawn before a resize are
            // not carried over.
            strokes = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            strokesCanvas = new Canvas(strokes);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // On down the segment starts and ends at the touch point; the round cap turns it into
            // a dot.
            lastX = x;
            lastY = y;
        }
        // Before the first layout there is no canvas, so touches only move the last point.
        if (strokesCanvas != null) {
            // CLEAR ignores the colour and clears every pixel under the stroke.
            paint.setXfermode(erasing ? clear : null);
            paint.setColor(penColor);
            // Sizes are in dp: a pen size of 5 at density 3 draws 15 px wide.
            paint.setStrokeWidth((erasing ? eraserSize : penSize) * density);
            strokesCanvas.drawLine(lastX, lastY, x, y, paint);
            invalidate();
        }
        lastX = x;
        lastY = y;
        // Returning true for every action keeps the gesture's move events coming to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (strokes != null)
            canvas.drawBitmap(strokes, 0, 0, null);
    }
}
