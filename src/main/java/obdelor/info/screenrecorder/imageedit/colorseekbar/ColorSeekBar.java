/*
 * Paints a fixed palette of ten colours as equal swatches across the padded width and frames the
 * swatch at the current position. A touch or drag maps its x to a swatch index; when that index
 * changes, the view redraws and tells the listener the new position, the new colour and the old
 * colour. setColor moves the frame without calling the listener, and getColor reads the palette at
 * the current position.
 */
package obdelor.info.screenrecorder.imageedit.colorseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar of colours: touching or dragging along it picks the colour under the finger.
 */
public class ColorSeekBar extends View {
    public interface OnColorChangeListener {
        void onColorChange(int position, int selectedColor, int oldColor);
    }

    /**
     * The index into this array is the position that is framed and reported to the listener.
     */
    private static final int[] COLORS = {Color.BLACK, Color.GRAY, Color.WHITE, Color.RED, 0xFFFF9800,
            Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA};

    private final Paint paint = new Paint();
    private int position;
    private OnColorChangeListener listener;

    public ColorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This width is used only for the frame around the picked swatch.
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    /**
     * A colour that is not in the palette leaves the position as it was, and the listener is not
     * called.
     */
    public void setColor(int color) {
        for (int i = 0; i < COLORS.length; i++) {
            if (COLORS[i] == color) {
                position = i;
                invalidate();
            }
        }
    }

    public int getColor() {
        return COLORS[position];
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        this.listener = listener;
    }

    /**
     * For example, a width of 330 with 15 px of padding on each side gives 300 / 10 = 30 px per
     * swatch.
     */
    private float swatchWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) COLORS.length;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = swatchWidth();
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < COLORS.length; i++) {
            paint.setColor(COLORS[i]);
            canvas.drawRect(getPaddingLeft() + i * width, top, getPaddingLeft() + (i + 1) * width, bottom, paint);
        }
        // The picked colour is framed.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.DKGRAY);
        canvas.drawRect(getPaddingLeft() + position * width, top, getPaddingLeft() + (position + 1) * width, bottom, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The cast truncates toward zero: with 15 px of left padding and 30 px swatches, x = 100
        // gives 85 / 30 = 2.83, so index 2 (white), and x = 300 gives 9. A touch in the padding or
        // past either end falls outside 0 to 9, and the clamp brings it back to the first or last
        // swatch.
        int picked = (int) ((event.getX() - getPaddingLeft()) / swatchWidth());
        picked = Math.max(0, Math.min(COLORS.length - 1, picked));
        // The colour is read before the position moves, so oldColor is the previous swatch.
        // Dragging inside one swatch does not call the listener again.
        if (picked != position) {
            int oldColor = getColor();
            position = picked;
            invalidate();
            if (listener != null)
                listener.onColorChange(picked, COLORS[picked], oldColor);
        }
        // Returning true for every action keeps the rest of the drag coming to this view.
        return true;
    }
}
