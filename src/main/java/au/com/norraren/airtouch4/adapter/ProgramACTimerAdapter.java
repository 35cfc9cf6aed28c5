/*
 * Lists two timer rows per AC, an on timer followed by an off timer. Each row shows the AC name,
 * the timer label, the set time or none, and a toggle image. The row position decodes to an AC
 * index and a timer kind. Tapping the time of an enabled timer opens the activity's time picker.
 * The image toggles the timer by click or by horizontal swipe, and both send the change through
 * CommTool. One listener class serves both roles, switched by its setTime flag.
 */
package au.com.norraren.airtouch4.adapter;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.norraren.airtouch4.R;
import au.com.norraren.airtouch4.activity.ProgramACTimerActivity;
import au.com.norraren.airtouch4.data.ACData;
import au.com.norraren.airtouch4.data.AirTouchData;
import au.com.norraren.airtouch4.data.TimerData;
import au.com.norraren.airtouch4.tools.CommTool;

public class ProgramACTimerAdapter extends BaseAdapter {
    private ProgramACTimerActivity activity;

    private int width;
    private int height;

    public ProgramACTimerAdapter(ProgramACTimerActivity activity, int width) {
        this.activity = activity;

        this.width = width;
        // Row height, 14/75 of the width; it is also the reference for vertically centring the
        // toggle image.
        this.height = width * 14 / 75;
    }

    @Override
    public int getCount() {
        // One "on" and one "off" timer row per AC
        return AirTouchData.instance().getACCount() * 2;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.list_item_program_actimer, parent, false);
        }

        TextView txtACName = convertView.findViewById(R.id.IDACName);
        TextView txtTimerName = convertView.findViewById(R.id.IDTimerName);
        TextView txtTime = convertView.findViewById(R.id.IDTime);
        ImageView imgTimerOn = convertView.findViewById(R.id.IDTimerOnOffBtn);

        // Columns are laid out left to right: name 28/75, label 10/75, time 21/75, then the image
        // at 16/75 wide and 10/75 high. At width 750 that gives left edges of 0, 280, 380 and 590
        // px, with the image 160 by 100 px.
        int acNameWidth = width * 28 / 75;
        setItemPosition(txtACName, 0, acNameWidth);
        int left = acNameWidth;
        int timerNameWidth = width * 10 / 75;
        setItemPosition(txtTimerName, left, timerNameWidth);
        left += timerNameWidth;
        int timeWidth = width * 21 / 75;
        setItemPosition(txtTime, left, timeWidth);
        int imgLength = width * 16 / 75;
        setItemPosition(imgTimerOn, left + timeWidth, imgLength, width * 10 / 75);

        txtACName.setPadding(width * 2 / 75, 0, 0, 0);
        txtACName.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 4 / 75);
        txtTimerName.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 4 / 75);
        txtTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 4 / 75);

        // Two rows per AC: position 5 gives AC 2, and because it is odd, that AC's off timer.
        int acPosition = position / 2;
        ACData acData = AirTouchData.instance().getACData(acPosition);
        String title = "";
        if (acData != null) {
            title = acData.getName();
            txtACName.setText(title);

            TimerData timerData;
            boolean isOnTime;
            if (position % 2 == 0) {
                isOnTime = true;
                txtTimerName.setText(convertView.getResources().getText(R.string.on));
                timerData = acData.getOnTimerData();
            } else {
                isOnTime = false;
                txtTimerName.setText(convertView.getResources().getText(R.string.off));
                timerData = acData.getOffTimerData();
            }

            if (timerData != null && timerData.isEnabled()) {
                imgTimerOn.setImageResource(R.drawable.program_timer_on);
                txtTime.setText(timerData.getTime());
                // Only an enabled timer's time is clickable. Clearing the listener otherwise stops
                // a recycled row from keeping an earlier one.
                txtTime.setOnClickListener(new onTimerSetClickListener(acPosition, isOnTime, timerData, true, imgLength));
            } else {
                imgTimerOn.setImageResource(R.drawable.program_timer_off);
                txtTime.setText(convertView.getResources().getText(R.string.none));
                txtTime.setOnClickListener(null);
            }

            // The image gets the same instance as both click and touch listener, so the swipe
            // state and the click share one object. imgLength becomes the base for the swipe
            // threshold.
            onTimerSetClickListener onCheckClickListener = new onTimerSetClickListener(acPosition, isOnTime, timerData, false, imgLength);
            imgTimerOn.setOnClickListener(onCheckClickListener);
            imgTimerOn.setOnTouchListener(onCheckClickListener);
        }
        return convertView;
    }

    private void setItemPosition(View view, int left, int width) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        layoutParams.leftMargin = left;
        layoutParams.topMargin = 0;
        view.setLayoutParams(layoutParams);
    }

    // Vertically centred within the row height
    private void setItemPosition(View view, int left, int width, int height) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        layoutParams.leftMargin = left;
        // The top margin centres the shorter view: with row height 140 and image height 100 it is
        // 20.
        layoutParams.topMargin = (this.height - height) / 2;
        view.setLayoutParams(layoutParams);

    }

    private class onTimerSetClickListener implements View.OnClickListener, View.OnTouchListener {
        int index;
        boolean isOnTimer;
        boolean setTime;

        /**
         * beenSet marks that a swipe already sent a command during the current gesture. isDown
         * says a press is active and has not yet been used by a swipe.
         */
        boolean beenSet;
        boolean isDown;
        int downX;
        int downY;
        int fullSize;
        TimerData timerData;

        onTimerSetClickListener(int index, boolean isOnTimer, TimerData timerData, boolean setTime, int fullSize) {
            this.index = index;
            this.isOnTimer = isOnTimer;
            this.timerData = timerData;
            this.setTime = setTime;
            this.fullSize = fullSize;
        }

        // Horizontal swipe over half the button width switches the timer off (right) or on (left)
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // The time-text listener never handles touches, so its clicks follow the normal path.
            if (setTime) {
                return false;
            }

            int x = (int) event.getX();
            int y = (int) event.getY();
            int action = event.getAction();
            if (MotionEvent.ACTION_DOWN == action) {
                System.out.println(" ** MotionEvent.ACTION_DOWN ");
                isDown = true;
                beenSet = false;
                downX = x;
                downY = y;
            } else if (MotionEvent.ACTION_MOVE == action) {
                if (isDown) {
                    // The threshold is half the image width, 80 px for a 160 px image. Clearing
                    // isDown makes one gesture send at most one command.
                    if ((x - downX) > fullSize / 2) {
                        CommTool.instance().setACTimerEnable(index, isOnTimer, false);
                        beenSet = true;
                        isDown = false;
                    } else if ((downX - x) > fullSize / 2) {
                        CommTool.instance().setACTimerEnable(index, isOnTimer, true);
                        beenSet = true;
                        isDown = false;
                    }
                }
                System.out.println(" ** MotionEvent.ACTION_MOVE ");
            } else if (MotionEvent.ACTION_UP == action) {
                System.out.println(" ** MotionEvent.ACTION_UP ");
                isDown = false;
                // Returning true for the release after a swipe consumes it, so the view's own
                // click handling does not also toggle the timer. Every other event returns false
                // and passes on.
                if (beenSet) {
                    beenSet = false;
                    return true;

                }
            }
            return false;
        }

        @Override
        public void onClick(View v) {
            if (setTime) {
                if (timerData != null && timerData.isEnabled()) {
                    activity.selectTime(index, isOnTimer, timerData.getHour(), timerData.getMinute());
                }
            } else {
                System.out.println(" ** OnClick ");
                // With no timer data the click enables the timer; otherwise it requests the
                // opposite of the current enabled state.
                boolean setOn = true;
                if (timerData != null) {
                    setOn = !timerData.isEnabled();
                }
                CommTool.instance().setACTimerEnable(index, isOnTimer, setOn);
            }
        }
    }
}
