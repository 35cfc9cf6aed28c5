/*
 * A WebView that shows content but ignores user interaction. Every constructor runs the same
 * setup, which turns off clicking, long-press, focus and context clicks. Touch dispatch then
 * swallows down, up and move events before the page sees them.
 */
package au.com.norraren.airtouch4.control;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class DisplayOnlyWebView extends WebView {
    public DisplayOnlyWebView(Context context) {
        this(context, null);
    }

    public DisplayOnlyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        onInit();
    }

    public DisplayOnlyWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        onInit();
    }

    private void onInit() {
        // Context-click control is only available from API 23 (M), hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setContextClickable(false);
        }
        setLongClickable(false);
        setFocusable(false);

        setMotionEventSplittingEnabled(false);
        setClickable(false);
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        // Down, up and move are reported as handled without being passed on, so taps and scrolls
        // never reach the page. Other actions, such as cancel, still go to the superclass.
        if (event.getAction() == MotionEvent.ACTION_DOWN ||
                event.getAction() == MotionEvent.ACTION_UP ||
                event.getAction() == MotionEvent.ACTION_MOVE) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }
}
