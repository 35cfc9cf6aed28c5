/*
 * A text view that toggles between a small and a large size on click, using sizes supplied through
 * addEvent. Large mode starts a single 3-second countdown that switches back to small, and going
 * small cancels and drops that timer. Sizes are applied by rewriting the margin layout params, so
 * the parent must supply MarginLayoutParams.
 */
package au.com.norraren.airtouch4.control;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView when you may have a long text to show
 * 
 * Expand the text area when user clicks to focus on the text 
 *
 */
public class LongTextView extends AppCompatTextView {
    private CountDownTimer mTimer = null;
    private boolean mInLargeMode;
    private int mSmallWidth;
    private int mSmallHeight;
    private int mLargeWidth;
    private int mLargeHeight;

    public LongTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isFocused() {
        return super.isFocused();
    }

    /**
     * Must run before show or changeArea, since both read these stored sizes. It resets the mode
     * flag to small without resizing the view.
     */
    public void addEvent(int smallWidth, int smallHeight, int largeWidth, int largeHeight) {
        mSmallWidth = smallWidth;
        mSmallHeight = smallHeight;
        mLargeWidth = largeWidth;
        mLargeHeight = largeHeight;
        mInLargeMode = false;

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LongTextView tv = (LongTextView)v;
                tv.show(!tv.mInLargeMode);
            }
        });
    }

    public void removeEvent() {
        setOnClickListener(null);
    }

    public void changeArea() {
        show(!mInLargeMode);
    }

    /**
     * While the view is already large, a second show(true) leaves the running timer alone, so the
     * 3 seconds count from the first switch to large and are not extended.
     */
    public void show(boolean largeMode) {
        mInLargeMode = largeMode;
        if(largeMode) {
            setSize(mLargeWidth, mLargeHeight);

            if (mTimer == null) {
                mTimer = new CountDownTimer(3000, 3000) {
                    @Override
                    public void onTick(long l) {
                    }

                    @Override
                    public void onFinish() {
                        // Calls show(false), which also clears mTimer, so the next switch to large
                        // creates a fresh timer.
                        show(false);
                    }
                };
                mTimer.start();
            }
        } else {
            // mTimer may be null here, on the first call or after the countdown has finished; the
            // exception from cancelling it is caught and ignored.
            try {
                mTimer.cancel();
            } catch(Exception ex) {
            }
            mTimer = null;
            setSize(mSmallWidth, mSmallHeight);
        }
    }

    private void setSize(int width, int height) {
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)getLayoutParams();
        // A negative value leaves that dimension unchanged; for example, setSize(-1, 200) only
        // changes the height.
        if(width >= 0) {
            params.width = width;
        }
        if (height >= 0) {
            params.height = height;
        }
        setLayoutParams(params);
        setGravity(Gravity.CENTER_HORIZONTAL);
    }
}
