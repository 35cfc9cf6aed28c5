/*
 * Animates one view's margins, layout size and alpha from start to end values by stepping them on
 * a CountDownTimer every 50 ms. Callers set the duration and whichever of position, size and alpha
 * they want, then call start. Each tick interpolates linearly, and the final step snaps to the end
 * values and applies the requested visibility. toEnd jumps straight to the end state, and end
 * cancels the timer. The view's layout params must be MarginLayoutParams, since setPosition and
 * setSize cast to that type.
 */
package au.com.norraren.airtouch4.tools;

import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;

public class AnimationTool {

    private static int sFrameTime = 50; //50ms per frame
    private boolean bInAnim = false;
    private int mMaxCount, mTime, mTick;

    private View mAnimView;
    private CountDownTimer mAnimTimer = null;
    private int mShowAfter;

    private boolean mDoPosition = false;
    private int mStartX, mStartY, mEndX, mEndY;

    private boolean mDoSize = false;
    private int mStartW, mStartH, mEndW, mEndH;

    private boolean mDoAlpha = false;
    private float mStartAlpha, mEndAlpha;

    public boolean isInAnim(){
        return bInAnim;
    }
    public void end(){
        if(mAnimTimer != null){
            mAnimTimer.cancel();
        }
        bInAnim = false;
        mAnimTimer = null;
    }

    public AnimationTool(int time){
        setTime(time);
    }
    /**
     * The timer runs 500 ms past the nominal time, so the tick count, not the timer's own finish,
     * normally ends the animation. E.g. time 300 gives mMaxCount 6 and an 800 ms timer, ending on
     * the sixth tick at about 300 ms. Under 50 ms, mMaxCount is 0 and the first tick ends it.
     */
    public void setTime(int time){
        mTime = time + 500;
        mMaxCount = time / sFrameTime;
    }

    public void setPosition(int x, int y, int x2, int y2){
        mDoPosition = true;
        mStartX = x;
        mStartY = y;
        mEndX = x2;
        mEndY = y2;
    }
    public void setSize(int w, int h, int w2, int h2){
        mDoSize = true;
        mStartW = w;
        mStartH = h;
        mEndW = w2;
        mEndH = h2;
    }
    public void setAlpha(float start, float end){
        mDoAlpha = true;
        mStartAlpha = start;
        mEndAlpha = end;
    }

    /**
     * While an animation is running, position, size and alpha go to the view it was started with,
     * but visibility goes to the view passed in. A positive or negative showAfter also overwrites
     * mEndAlpha with 1 or 0 for later runs. The timer is not cancelled, but clearing bInAnim makes
     * its remaining callbacks return at once.
     */
    public void toEnd(View view, int showAfter){
        if(!bInAnim){
            mAnimView = view;
        }
        if(mDoPosition){
            setPosition(mEndX, mEndY);
        }
        if(mDoSize){
            setSize(mEndW, mEndH);
        }
        if(showAfter > 0){
            view.setVisibility(View.VISIBLE);
            mEndAlpha = 1;
        } else if(showAfter < 0){
            view.setVisibility(View.INVISIBLE);
            mEndAlpha = 0;
        }
        if(mDoAlpha){
            mAnimView.setAlpha(mEndAlpha);
        }
        bInAnim = false;
    }

    public void start(View view){
        start(view, 0);
    }

    /**
     * A call made while animating is ignored. Start position and alpha are applied at once, while
     * size first changes on the first tick.
     */
    public void start(View view, int showAfter){
        if(bInAnim){
            return;
        }
        bInAnim = true;
        mTick = 0;
        mShowAfter = showAfter;

        mAnimView = view;
        if(mDoPosition){
            setPosition(mStartX, mStartY);
        }
        if(mDoAlpha){
            mAnimView.setAlpha(mStartAlpha);
        }

        mAnimView.setVisibility(View.VISIBLE);

        if(mAnimTimer != null){
            mAnimTimer.cancel();
        }
        mAnimTimer = new CountDownTimer(mTime, sFrameTime) {
            @Override
            public void onTick(long millisUntilFinished) {
                onAnim(false);
            }

            @Override
            public void onFinish() {
                onAnim(true);
            }
        };
        mAnimTimer.start();
    }

    private void onAnim(boolean bEnd){
        if(!bInAnim)
            return;

        if(bEnd) {
            if (mDoPosition) {
                setPosition(mEndX, mEndY);
            }
            if (mDoSize) {
                setSize(mEndW, mEndH);
            }

            if (mDoAlpha) {
                mAnimView.setAlpha(mEndAlpha);
            }

            if(mShowAfter > 0){
                mAnimView.setVisibility(View.VISIBLE);
            } else if(mShowAfter < 0) {
                mAnimView.setVisibility(View.INVISIBLE);
            }
            bInAnim = false;
            mAnimTimer = null;
            return;
        }

        mTick++;
        // Integer math multiplies before dividing, so moving x from 0 to 100 over 6 ticks gives
        // 16, 33, 50, 66, 83, and then the end step sets 100.
        if(mTick < mMaxCount){
            if (mDoPosition) {
                setPosition(mStartX + (mEndX - mStartX) * mTick / mMaxCount, mStartY + (mEndY - mStartY) * mTick / mMaxCount);
            }
            if (mDoSize) {
                setSize(mStartW + (mEndW - mStartW) * mTick / mMaxCount, mStartH + (mEndH - mStartH) * mTick / mMaxCount);
            }

            if (mDoAlpha) {
                float alpha = mStartAlpha + (mEndAlpha - mStartAlpha) * mTick / mMaxCount;
                mAnimView.setAlpha(alpha);
            }
        } else{
            onAnim(true);
        }
    }

    private void setPosition(int x, int y){
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mAnimView.getLayoutParams();
        params.leftMargin = x;
        params.topMargin = y;
        mAnimView.setLayoutParams(params);
    }

    private void setSize(int w, int h){
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mAnimView.getLayoutParams();
        params.width = w;
        params.height = h;
        mAnimView.setLayoutParams(params);
    }
}
