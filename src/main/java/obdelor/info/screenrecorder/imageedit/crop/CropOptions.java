package obdelor.info.screenrecorder.imageedit.crop;

import android.graphics.Bitmap;

/**
 * What a crop is saved as, and the step of the rotate buttons.
 */
public class CropOptions {
    public Bitmap.CompressFormat outputCompressFormat = Bitmap.CompressFormat.JPEG;
    public int outputCompressQuality = 90;
    // 0 x 0 with NONE: the crop is written at its own size.
    public int outputRequestWidth = 0;
    public int outputRequestHeight = 0;
    public CropImageView.RequestSizeOptions outputRequestSizeOptions = CropImageView.RequestSizeOptions.NONE;
    public int rotationDegrees = 90;
}
