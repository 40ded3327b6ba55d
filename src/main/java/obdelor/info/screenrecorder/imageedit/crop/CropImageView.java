/*
 * Decodes an image from a content Uri on an io thread and keeps the bitmap; rotations and flips
 * pile up in one orientation matrix. fitImage combines that matrix with a scale and a centring
 * offset into drawMatrix, maps the bitmap's bounds through it to get imageRect (the image as
 * shown), and resets the crop window to cover imageRect. Touches edit the crop window but keep it
 * inside imageRect. Saving turns the full bitmap with the orientation, then maps the window back
 * to its pixels by the ratio of the turned width to the shown width. Both listeners are called on
 * the main thread.
 */
package obdelor.info.screenrecorder.imageedit.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

/**
 * Shows an image, turned and mirrored as asked, fitted into the view (a view of wrap_content
 * takes the size of the image as shown). While the crop overlay is shown, a window over the
 * image is moved by dragging inside it and resized by dragging an edge or a corner.
 */
public class CropImageView extends View {
    /**
     * On success the error is null; otherwise it wraps the failure to open or decode the Uri.
     */
    public interface OnSetImageUriCompleteListener {
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    /**
     * NONE: the crop is written at its own size, whatever size is requested.
     */
    public enum RequestSizeOptions {
        NONE
    }

    /**
     * The Uri is the one the crop was meant to be saved to, whether or not the save worked.
     */
    public static class CropResult {
        private final Uri uri;
        private final Throwable error;

        CropResult(Uri uri, Throwable error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        /**
         * Why the crop could not be saved, or null when it was.
         */
        public Throwable getError() {
            return error;
        }
    }

    private Bitmap bitmap;
    // The rotations and flips, in the order they were made.
    private final Matrix orientation = new Matrix();
    // Bitmap to view: the orientation, then scaled and centred.
    private final Matrix drawMatrix = new Matrix();
    private final RectF imageRect = new RectF();
    private final RectF cropWindow = new RectF();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint shadePaint = new Paint();
    private final Paint borderPaint = new Paint();
    /**
     * 24 dp. This is both how near an edge a touch must land to grab it and the smallest side a
     * resize may leave.
     */
    private final float touchRadius;
    private boolean showCropOverlay;
    /**
     * These flags are the edges the current gesture moves. All four true means the whole window
     * moves.
     */
    private boolean dragLeft, dragTop, dragRight, dragBottom;
    /**
     * These hold the previous pointer position, so each move is applied as a delta from it.
     */
    private float lastX, lastY;
    private OnSetImageUriCompleteListener setImageUriListener;
    private OnCropImageCompleteListener cropImageListener;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        touchRadius = 24 * density;
        shadePaint.setColor(0x99000000);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * density);
    }

    public void setImageUriAsync(final Uri uri) {
        Single.fromCallable(new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws IOException {
                // The image is decoded at full size. A stream that does not decode gives null,
                // which is turned into an IOException so it reaches onError.
                InputStream in = getContext().getContentResolver().openInputStream(uri);
                try {
                    Bitmap decoded = BitmapFactory.decodeStream(in);
                    if (decoded == null)
                        throw new IOException("Unable to decode " + uri);
                    return decoded;
                } finally {
                    in.close();
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new DisposableSingleObserver<Bitmap>() {
            @Override
            public void onSuccess(Bitmap decoded) {
                bitmap = decoded;
                // The turns and flips of the previous image are dropped. requestLayout is needed
                // because a wrap_content size follows the bitmap. fitImage fits the image to the
                // current size now, and onSizeChanged fits it again if the layout changes the
                // size.
                orientation.reset();
                requestLayout();
                fitImage();
                if (setImageUriListener != null)
                    setImageUriListener.onSetImageUriComplete(CropImageView.this, uri, null);
            }

            @Override
            public void onError(Throwable e) {
                if (setImageUriListener != null)
                    setImageUriListener.onSetImageUriComplete(CropImageView.this, uri, new Exception(e));
            }
        });
    }

    public void setShowCropOverlay(boolean show) {
        showCropOverlay = show;
        invalidate();
    }

    public void rotateImage(int degrees) {
        // A 90 degree turn swaps width and height, so the measured size may change. That is why
        // relayout is requested here and not for flips, which keep the bounds. Each turn or flip
        // also resets the crop window to the whole image.
        orientation.postRotate(degrees);
        requestLayout();
        fitImage();
    }

    public void flipImageHorizontally() {
        orientation.postScale(-1, 1);
        fitImage();
    }

    public void flipImageVertically() {
        orientation.postScale(1, -1);
        fitImage();
    }

    /**
     * Writes the part of the turned and mirrored image under the crop window to saveUri, off the
     * main thread, then reports it, or why it failed, on the main thread.
     */
    public void saveCroppedImageAsync(final Uri saveUri, final Bitmap.CompressFormat format, final int quality, int reqWidth, int reqHeight, RequestSizeOptions options) {
        // The bitmap, orientation and window are copied on the main thread, before the work moves
        // off it. The offset makes the window relative to the image's top left corner.
        final Bitmap source = bitmap;
        final Matrix turn = new Matrix(orientation);
        final RectF window = new RectF(cropWindow);
        window.offset(-imageRect.left, -imageRect.top);
        final float shownWidth = imageRect.width();
        Single.fromCallable(new Callable<CropResult>() {
            @Override
            public CropResult call() throws IOException {
                // Bitmap.createBitmap with a matrix returns the turned image with its top left at
                // 0, 0, which matches the image-relative window.
                Bitmap turned = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), turn, true);
                // Example: a 1080x1920 bitmap turned 90 degrees becomes 1920x1080. If it is shown
                // 960 wide, the scale is 2, so a window left of 100 becomes pixel 200.
                float scale = turned.getWidth() / shownWidth;
                Rect area = new Rect(Math.round(window.left * scale), Math.round(window.top * scale),
                        Math.round(window.right * scale), Math.round(window.bottom * scale));
                // This clips any rounding that reaches past the edge of the turned bitmap.
                area.intersect(0, 0, turned.getWidth(), turned.getHeight());
                Bitmap cropped = Bitmap.createBitmap(turned, area.left, area.top, area.width(), area.height());
                OutputStream out = getContext().getContentResolver().openOutputStream(saveUri);
                try {
                    cropped.compress(format, quality, out);
                } finally {
                    out.close();
                }
                return new CropResult(saveUri, null);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new DisposableSingleObserver<CropResult>() {
            @Override
            public void onSuccess(CropResult result) {
                if (cropImageListener != null)
                    cropImageListener.onCropImageComplete(CropImageView.this, result);
            }

            @Override
            public void onError(Throwable e) {
                // The failure travels in the CropResult together with saveUri.
                e.printStackTrace();
                if (cropImageListener != null)
                    cropImageListener.onCropImageComplete(CropImageView.this, new CropResult(saveUri, e));
            }
        });
    }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
        setImageUriListener = listener;
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        cropImageListener = listener;
    }

    private RectF turnedBounds() {
        RectF bounds = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Mapping through the orientation alone can give negative coordinates; for example, a 90
        // degree turn about the origin maps a w x h bitmap to (-h, 0, 0, w). fitImage therefore
        // translates by -left and -top.
        orientation.mapRect(bounds);
        return bounds;
    }

    /**
     * Fits the turned image into the view and sets the crop window over all of it.
     */
    private void fitImage() {
        invalidate();
        // Before the first layout the size is 0; onSizeChanged calls this again once the size is
        // known.
        if (bitmap == null || getWidth() == 0 || getHeight() == 0)
            return;
        RectF bounds = turnedBounds();
        // Example: a 1080x1500 view and turned bounds of 1920x1080 give min(0.5625, 1.389) =
        // 0.5625. The image is shown at 1080x607.5 and moved down by (1500 - 607.5) / 2 = 446.25.
        float scale = Math.min(getWidth() / bounds.width(), getHeight() / bounds.height());
        drawMatrix.set(orientation);
        drawMatrix.postTranslate(-bounds.left, -bounds.top);
        drawMatrix.postScale(scale, scale);
        drawMatrix.postTranslate((getWidth() - bounds.width() * scale) / 2, (getHeight() - bounds.height() * scale) / 2);
        imageRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawMatrix.mapRect(imageRect);
        // imageRect is the bitmap's rectangle on screen. Any earlier crop window is replaced by
        // the whole image.
        cropWindow.set(imageRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (bitmap == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        RectF bounds = turnedBounds();
        // With no limit the image keeps its own size, at scale 1. Otherwise it is fitted inside
        // the given size with its aspect ratio kept, and the scale may be above 1. For example,
        // 500x1000 bounds inside at most 1080x1920 give min(2.16, 1.92) = 1.92, so 960x1920.
        float maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? bounds.width() : MeasureSpec.getSize(widthMeasureSpec);
        float maxHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? bounds.height() : MeasureSpec.getSize(heightMeasureSpec);
        float scale = Math.min(maxWidth / bounds.width(), maxHeight / bounds.height());
        setMeasuredDimension(resolveSize(Math.round(bounds.width() * scale), widthMeasureSpec),
                resolveSize(Math.round(bounds.height() * scale), heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null)
            return;
        canvas.drawBitmap(bitmap, drawMatrix, bitmapPaint);
        if (showCropOverlay) {
            // Four shade bands cover the image outside the window. The top and bottom bands span
            // the full width, and the side bands only the window's height, so no area is darkened
            // twice.
            canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, cropWindow.top, shadePaint);
            canvas.drawRect(imageRect.left, cropWindow.bottom, imageRect.right, imageRect.bottom, shadePaint);
            canvas.drawRect(imageRect.left, cropWindow.top, cropWindow.left, cropWindow.bottom, shadePaint);
            canvas.drawRect(cropWindow.right, cropWindow.top, imageRect.right, cropWindow.bottom, shadePaint);
            canvas.drawRect(cropWindow, borderPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With the overlay hidden, returning false leaves the touch to the views behind this one.
        if (!showCropOverlay || bitmap == null)
            return false;
        float x = event.getX();
        float y = event.getY();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // An edge can be grabbed only if the touch is also within reach of that edge's span.
            // Near a corner, one horizontal and one vertical flag are both set, so that corner
            // moves.
            boolean acrossX = y > cropWindow.top - touchRadius && y < cropWindow.bottom + touchRadius;
            boolean acrossY = x > cropWindow.left - touchRadius && x < cropWindow.right + touchRadius;
            // Of two edges within reach, the nearer one is taken.
            dragLeft = acrossX && Math.abs(x - cropWindow.left) < Math.min(touchRadius, Math.abs(x - cropWindow.right));
            dragRight = acrossX && !dragLeft && Math.abs(x - cropWindow.right) < touchRadius;
            dragTop = acrossY && Math.abs(y - cropWindow.top) < Math.min(touchRadius, Math.abs(y - cropWindow.bottom));
            dragBottom = acrossY && !dragTop && Math.abs(y - cropWindow.bottom) < touchRadius;
            if (!dragLeft && !dragRight && !dragTop && !dragBottom) {
                // A down that is neither near an edge nor inside the window returns false, so the
                // rest of that gesture is not delivered here.
                if (!cropWindow.contains(x, y))
                    return false;
                // Inside the window: the whole window moves.
                dragLeft = dragTop = dragRight = dragBottom = true;
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dx = x - lastX;
            float dy = y - lastY;
            if (dragLeft && dragRight && dragTop && dragBottom) {
                // The delta is clamped so the window stays inside the image. For example, if the
                // window's left is 10 px right of the image's left and dx is -25, the window moves
                // only -10.
                dx = Math.max(imageRect.left - cropWindow.left, Math.min(imageRect.right - cropWindow.right, dx));
                dy = Math.max(imageRect.top - cropWindow.top, Math.min(imageRect.bottom - cropWindow.bottom, dy));
                cropWindow.offset(dx, dy);
            } else {
                if (dragLeft)
                    cropWindow.left = Math.max(imageRect.left, Math.min(cropWindow.right - touchRadius, cropWindow.left + dx));
                if (dragRight)
                    cropWindow.right = Math.min(imageRect.right, Math.max(cropWindow.left + touchRadius, cropWindow.right + dx));
                if (dragTop)
                    cropWindow.top = Math.max(imageRect.top, Math.min(cropWindow.bottom - touchRadius, cropWindow.top + dy));
                if (dragBottom)
                    cropWindow.bottom = Math.min(imageRect.bottom, Math.max(cropWindow.top + touchRadius, cropWindow.bottom + dy));
            }
            invalidate();
        }
        // The last position is also updated on down, so the first move's delta is measured from
        // the touch point.
        lastX = x;
        lastY = y;
        return true;
    }
}
