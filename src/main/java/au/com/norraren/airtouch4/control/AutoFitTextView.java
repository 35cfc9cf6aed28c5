package au.com.norraren.airtouch4.control;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView that shrinks its text size until the text fits its area
 */
public class AutoFitTextView extends AppCompatTextView {
    /**
     * Usable area for the text; set only by setPosition.
     */
    private int width;
    private int height;
    private int maxSize;

    public AutoFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setText(String text) {
        if(text == null) {
            text = "";
        }
        super.setText(text);

        // Starts at maxSize and shrinks by 1px per pass. It stops at the first size whose text
        // bounds are strictly smaller than both width and height, or at 1px.
        int curSize = maxSize;
        final Rect bounds = new Rect();
        while(curSize > 0) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, curSize);
            Paint myPaint = new Paint();
            // Copy the view's paint after setting the size, so the measurement uses the size just
            // applied.
            myPaint.set(getPaint());
            myPaint.getTextBounds(text, 0, text.length(), bounds);
            curSize--;

            if(bounds.width() < width && bounds.height() < height) {
                //No need to reduce size
                break;
            }
        }
    }

    public void setPosition(int x, int y, int width, int height, int widthOffset) {
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)getLayoutParams();

        params.width = width;
        params.height = height;
        params.leftMargin = x;
        params.topMargin = y;

        setLayoutParams(params);
        // The fit test uses the width minus widthOffset. For example, width 200 and offset 20 give
        // a fit width of 180. The layout width stays 200.
        this.width = width - widthOffset;
        this.height = height;
    }

    /**
     * Also becomes the starting size for the shrink loop in setText.
     */
    public void setTextSize(int size) {
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        maxSize = size;
    }
}
