package obdelor.info.screenrecorder.imageedit.fabric.numberpicker;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A size picker: android's NumberPicker over 1 to 50 (the pen starts at 5, the eraser at 35),
 * reporting changes to a listener of this class.
 */
public class NumberPicker extends android.widget.NumberPicker {
    public interface OnValueChangeListener {
        void onValueChange(NumberPicker picker, int oldVal, int newVal);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinValue(1);
        setMaxValue(50);
    }

    public void setOnValueChangedListener(final OnValueChangeListener listener) {
        super.setOnValueChangedListener(new android.widget.NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal) {
                listener.onValueChange(NumberPicker.this, oldVal, newVal);
            }
        });
    }
}
