package obdelor.info.screenrecorder;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Custom class to directly call the typeface and set it to the textview
 */
public class CustomTextviewkanit extends AppCompatTextView {
    //An initial constructor to setup context and attribute set
    public CustomTextviewkanit(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTypeface();
        markSelected();
    }

    private void initTypeface() {
        // isInEditMode is true in layout previews; skipping font loading there keeps the preview
        // rendering.
        if (!isInEditMode()) {
            // Font asset to set the typeface
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "kanit.ttf");
            //to set the text typeface to the textview
            setTypeface(tf);
        }
    }

    /**
     * A TextView marquee only scrolls while the view is selected, so this is set at construction.
     */
    private void markSelected() {
        setSelected(true);
    }

}
