/*
 * Maps an AC unit's setpoint, within a shown range of 16 to 32, onto a button whose top edge moves
 * down a vertical track while its x follows a circular arc. setArea must run first to fix the
 * geometry. showCtrlBtn places the button from the stored setpoint. startCtrl, onMove and endCtrl
 * run a drag: a hit test, then converting y into a value and redrawing, then storing and sending
 * the value. The drag flag, the button position and the last computed value are shared between
 * these calls.
 */
package au.com.norraren.airtouch4.tools;

import android.widget.TextView;

import au.com.norraren.airtouch4.R;
import au.com.norraren.airtouch4.activity.AirTouchActivityBase;
import au.com.norraren.airtouch4.data.ACData;
import au.com.norraren.airtouch4.data.AirTouchData;

/**
 * Setpoint control of an AC unit
 */
public class SetpointCtrlTool {

    private int mPosX;
    private int mPosY;

    private int mWidth;
    private int mHeight;
    private int mYOffset;
    private int mBtnSize;

    private int mCtrlValue;
    private boolean mInCtrl;

    private float mTravelWidth;
    private float mHalfTravelHeight;
    private float mArcRadius;

    private int mCurX = -99;
    private int mCurY = -99;

    private static final int sShowMinSetpoint = 16;
    private static final int sShowMaxSetpoint = 32;

    private long lastWarningTime;


    public void setArea(int left, int top, int w, int h, int yOffset, int btnSize) {
        mPosX = left;
        mPosY = top + yOffset;
        mYOffset = yOffset;

        mWidth = w;
        mHeight = h;
        mTravelWidth = w - btnSize;
        mHalfTravelHeight = (h - btnSize) / 2.0f;
        mBtnSize = btnSize;

        // Radius of the circle through both track ends and the arc's middle, with the travel width
        // as the bulge. For example, a travel width of 40 and a half height of 100 give
        // (1600+10000)/80 = 145.
        mArcRadius = ((mTravelWidth * mTravelWidth + mHalfTravelHeight * mHalfTravelHeight) / (2 * mTravelWidth));

        mInCtrl = false;

        lastWarningTime = 0;
    }

    public void showCtrlBtn(AirTouchActivityBase activity, ACData data) {
        // Pixels per degree, using integer division. For example, a height of 400 and a button of
        // 80 give 320/16 = 20.
        int singleUnitHeight = (mHeight - mBtnSize) / (sShowMaxSetpoint - sShowMinSetpoint);

        int value = data.getSetpoint();
        if (value > data.getMaxSetpoint()) {
            value = data.getMaxSetpoint();
        } else if (value < data.getMinSetpoint()) {
            value = data.getMinSetpoint();
        }
        // Offset of the button's top edge, as shown, from the top of its track
        int offsetY = (sShowMaxSetpoint - value) * (mHeight - mBtnSize) / (sShowMaxSetpoint - sShowMinSetpoint);
        // Leaves the button where it is if its current y lies within one unit of the target, so it
        // does not jump over a few pixels.
        if (mCurY > mPosY + offsetY - singleUnitHeight && mCurY < mPosY + offsetY + singleUnitHeight) {
            // No need to move the button
            return;
        }

        setPosByY(activity, data, offsetY);
    }

    public boolean startCtrl(ACData aData, int x, int y) {
        // Once a drag has started, the touch no longer has to stay near the button.
        if (mInCtrl) {
            return true;
        }

        if (aData == null || !aData.isSupportCtrlSetpoint() || !aData.isShowSetpointBtn()) {
            mInCtrl = false;
            return mInCtrl;
        }
        // The touch area is widened by one button width on each side
        if (x < mCurX - mBtnSize || x > mCurX + 2 * mBtnSize) {
            mInCtrl = false;
        } else if (y < mCurY - mBtnSize || y > mCurY + 2 * mBtnSize) {
            mInCtrl = false;
        } else {
            mInCtrl = true;
        }

        return mInCtrl;
    }

    public boolean onMove(AirTouchActivityBase activity, ACData aData, int x, int y) {
        if (!mInCtrl || aData == null || !aData.isSupportCtrlSetpoint()) {
            return false;
        }
        // Only valid within the wider x range
        if (x < mPosX - mBtnSize) {
            return false;
        }
        // The button's top edge goes one button size above the touch y.
        int leftTop = y - mBtnSize;
        // Clamp to the track
        if (leftTop < mPosY) {
            leftTop = mPosY;
        }
        if (leftTop > mPosY + mHeight - mBtnSize) {
            leftTop = mPosY + mHeight - mBtnSize;
        }
        // Convert to an offset
        leftTop -= mPosY;
        setPosByY(activity, aData, leftTop);

        return true;
    }

    public boolean endCtrl(int index, int x, int y) {
        if (mInCtrl) {
            mInCtrl = false;
            ACData data = AirTouchData.instance().getACData(index);
            // The value is stored and sent only when it differs from the unit's setpoint, and only
            // that case returns true.
            if (mCtrlValue != data.getSetpoint()) {
                data.setSetpoint(mCtrlValue);
                // Send the setpoint
                CommTool.instance().setSetpoint(index, mCtrlValue);
                return true;
            }
        } else {
            mInCtrl = false;
        }

        return false;
    }

    public boolean isInCtrl() {
        return mInCtrl;
    }

    private void setPosByY(AirTouchActivityBase activity, ACData aData, int offsetY) {
        int singleUnitHeight = (mHeight - mBtnSize) / (sShowMaxSetpoint - sShowMinSetpoint);

        // Turns the offset into a value, rounding toward 32. With 20 px per unit, an offset of 90
        // gives 32 - 4 = 28.
        mCtrlValue = sShowMaxSetpoint - (offsetY / (singleUnitHeight));
        if (mCtrlValue > aData.getMaxSetpoint()) {
            mCtrlValue = aData.getMaxSetpoint();
        } else if (mCtrlValue < aData.getMinSetpoint()) {
            mCtrlValue = aData.getMinSetpoint();
        }
        int limitValue = getCurrentLimitValue(aData, mCtrlValue);
        // -499 is the no-limit marker from getCurrentLimitValue.
        if (limitValue != -499) {
            // Shows the limit warning at most once every five seconds, however many moves hit the
            // limit.
            if (System.currentTimeMillis() - lastWarningTime > 5000L) {
                lastWarningTime = System.currentTimeMillis();
                ActivityManageTool.instance().showInfo(R.string.setpoint_limit);
            }
            mCtrlValue = limitValue;
            // Recomputes the offset so the button snaps to the limited value rather than following
            // the touch.
            offsetY = (sShowMaxSetpoint - mCtrlValue) * (mHeight - mBtnSize) / (sShowMaxSetpoint - sShowMinSetpoint);
        }

        // Offset as drawn: taken from the half-travel height, then x is computed from it
        float tmpY = (mHalfTravelHeight - offsetY);
        // Gives x = 0 at the middle of the track (tmpY = 0). At either end (tmpY = ±half height),
        // r - sqrt(r² - h²) equals the travel width, so the ends sit furthest right.
        double offsetX = mArcRadius - Math.sqrt(mArcRadius * mArcRadius - tmpY * tmpY);

        mCurX = mPosX + (int) offsetX;
        mCurY = mPosY + offsetY;

        activity.setItemPosition(R.id.IDSetpointCtrlBtn, (int) offsetX, mYOffset + offsetY, mBtnSize, mBtnSize);

        TextView tv = activity.findViewById(R.id.IDTextSetpoint);
        tv.setText(mCtrlValue + "");
    }

    // The setpoint limited by the groups in the current mode, or -499 when there is no limit
    private int getCurrentLimitValue(ACData aData, int ctrlValue) {
        // In heating, the value may not drop below the groups' maximum setpoint. In cooling, it
        // may not rise above their minimum. Other modes have no limit.
        if (aData.getMode() == ACData.ACMode.HEAT) {
            int maxSetpoint = AirTouchData.instance().getGroupMaxSetpoint(aData.getGroupStart(),
                    aData.getGroupCount());
            if (ctrlValue < maxSetpoint) {
                return maxSetpoint;
            }
        } else if (aData.getMode() == ACData.ACMode.COOL) {
            int minSetpoint = AirTouchData.instance().getGroupMinSetpoint(aData.getGroupStart(),
                    aData.getGroupCount());
            if (ctrlValue > minSetpoint) {
                return minSetpoint;
            }
        }

        return -499;
    }
}
