/*
 * A NumberPicker whose wheel shows a given string array and which reports the selected entry
 * parsed as an integer. setValues must be called before getTextValue. The text size is pushed to
 * every EditText child, both those present now and those added later.
 */
package au.com.norraren.airtouch4.control;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

public class DurationTimerNumberPicker extends NumberPicker {
    private int textSize;
    private String[] values;

    public DurationTimerNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Applied to the text field already added, and to one added later through addView(View).
     */
    public void setTextSize(int size) {
        textSize = size;
        for (int i = 0; i < getChildCount(); i++) {
            updateView(getChildAt(i));
        }
    }

    public void addView(View child) {
        super.addView(child);
        updateView(child);
    }

    private void updateView(View view) {
        if (view instanceof EditText) {
            ((EditText) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
    }

    /**
     * The selectable range becomes 0 to length-1, so the picker value is an index into values; for
     * example, {"15","30","60"} gives a maximum of 2.
     */
    public void setValues(String[] values) {
        this.values = values;
        setDisplayedValues(values);
        setMaxValue(values.length - 1);
        setMinValue(0);
        setWrapSelectorWheel(true);
    }

    /**
     * Any exception is swallowed, so this returns 0 when the entry is not an integer, when values
     * is null or when the index is out of range; for example, "30" yields 30 and "Off" yields 0.
     */
    public int getTextValue() {
        int value = 0;
        try {
            value = Integer.parseInt(values[super.getValue()]);
        } catch (Exception e) {
            //Do nothing
        }
        return value;
    }
}
