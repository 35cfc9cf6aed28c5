/*
 * Renders four rows of one program's timers for the day chosen in the activity. Even positions are
 * "on" timers and odd positions are "off" timers, and position / 2 picks timer slot 0 or 1. Each
 * bind reads the timers from the AirTouchData singleton, using the program number and day held by
 * the activity. It then sizes the child views in 75ths of the row width and attaches fresh
 * listeners. Those listeners read the timer data again when they fire, and send changes through
 * CommTool or hand time picking back to the activity.
 */
package au.com.norraren.airtouch4.adapter;

import android.text.InputFilter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.norraren.airtouch4.R;
import au.com.norraren.airtouch4.activity.ProgramOldItemSetActivity;
import au.com.norraren.airtouch4.data.AirTouchData;
import au.com.norraren.airtouch4.data.ProgramData;
import au.com.norraren.airtouch4.data.TimerData;
import au.com.norraren.airtouch4.tools.ActivityManageTool;
import au.com.norraren.airtouch4.tools.CommTool;
import au.com.norraren.airtouch4.tools.DialogTool;

public class ProgramSetAdapter extends BaseAdapter {

    /**
     * Supplies the program number and day on every bind and click, so the same rows show different
     * timers as those values change.
     */
    private ProgramOldItemSetActivity activity;
    /**
     * Row width in pixels; every child size, margin and text size is a fraction of it in 75ths.
     */
    private int width;

    public ProgramSetAdapter(ProgramOldItemSetActivity activity, int width) {
        this.activity = activity;
        this.width = width;
    }

    @Override
    public int getCount() {
        // Fixed at two slots times on/off. For example, position 3 gives index 1, an off timer,
        // shown with the second time label.
        return 4;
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
        ProgramData programData = AirTouchData.instance().getProgramData(activity.getProgramNumber());
        // A missing program still renders, using a default ProgramData, so the list never has to
        // handle null here.
        if(programData == null)  programData = new ProgramData();

        if(convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.list_item_program_set, parent, false);
        }

        ImageView txtOnOff = convertView.findViewById(R.id.IDProgramName);
        ImageView txtName = convertView.findViewById(R.id.IDProgramTimeName);
        TextView txtTime = convertView.findViewById(R.id.IDProgramTimeTxt);
        ImageView icon = convertView.findViewById(R.id.IDProgramTemperature);
        TextView txtTemp = convertView.findViewById(R.id.IDProgramTemperatureTxt);
        ImageView btnState = convertView.findViewById(R.id.IDProgramBtn);

        // The columns span 0–20, 20–36, 36–59 and 59–75 of 75, filling the width exactly. With
        // width 750, this label is 200×140 px at the top left.
        setItemPosition(txtOnOff, 0, 0, width * 20 / 75, width * 14 / 75);

        setItemPosition(txtName, width * 20 / 75, 0, width * 16 / 75, width * 8 / 75);

        // The icon and temperature sit on a lower line, top margin 8/75, under the name and time
        // columns.
        setItemPosition(icon, width * 25 / 75, width * 8 / 75, width * 28 / 75, width * 5 / 75);
        setItemPosition(txtTemp, width * 42 / 75, width * 8 / 75, width * 7 / 75, width * 4 / 75);
        setItemPosition(txtTime, width * 36 / 75, 0, width * 23 / 75, width * 8 / 75);

        setItemPosition(btnState, width * 59 / 75, width * 2 / 75, width * 16 / 75, width * 10 / 75);

        txtTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 4 / 75);
        txtTemp.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 3 / 75);

        TimerData data = null;
        int index = position / 2;
        boolean isOnTimer = false;
        // Only on timers carry a temperature; odd rows always hide the icon and temperature.
        if(position % 2 == 0) {
            isOnTimer = true;
            data = programData.getOnTimerData(index, activity.getDay());
            txtOnOff.setImageResource(R.drawable.program_txt_on);
            if(data != null && data.isEnabled()) {
                icon.setVisibility(View.VISIBLE);
                txtTemp.setVisibility(View.VISIBLE);
                // The string concatenation matters because TextView.setText(int) would treat the
                // number as a resource id.
                txtTemp.setText("" + data.getTemperature());
            }
            else {
                icon.setVisibility(View.GONE);
                txtTemp.setVisibility(View.GONE);
                txtTemp.setText("");
            }
        }
        else {
            txtOnOff.setImageResource(R.drawable.program_txt_off);

            icon.setVisibility(View.GONE);
            txtTemp.setVisibility(View.GONE);

            data = programData.getOffTimerData(index, activity.getDay());
        }

        // A default TimerData stands in for a missing slot, so the calls below need no null
        // checks.
        if(data == null) data = new TimerData();

        if(index == 0) {
            txtName.setImageResource(R.drawable.program_txt_time1);
        }
        else {
            txtName.setImageResource(R.drawable.program_txt_time2);
        }

        // A new listener is built on each bind because convertView is recycled and may still hold
        // listeners bound to another position. fullSize equals the button's width as set above.
        onEnableClickListener enableListener = new onEnableClickListener(index, isOnTimer, width * 16 / 75);
        btnState.setOnClickListener(enableListener);
        btnState.setOnTouchListener(enableListener);

        if(data.isEnabled()) {
            btnState.setImageResource(R.drawable.program_timer_on);
            txtTime.setText(data.getTime());
            if(isOnTimer)
                txtTemp.setOnClickListener(new onTemperatureClickListener(index));
            txtTime.setOnClickListener(new onTimeClickListener(index, isOnTimer));
        }
        else {
            btnState.setImageResource(R.drawable.program_timer_off);
            txtTime.setText(activity.getResources().getString(R.string.none));

            // Clearing both listeners stops a recycled row that was enabled before from reacting
            // to taps while it shows the "none" text.
            txtTemp.setOnClickListener(null);
            txtTime.setOnClickListener(null);
        }

        return convertView;
    }

    /**
     * The cast requires the parent layout to give children MarginLayoutParams; any other kind
     * throws ClassCastException.
     */
    private void setItemPosition(View convertView, int left, int top, int size_w, int size_h)
    {
        ViewGroup.MarginLayoutParams params;

        params = (ViewGroup.MarginLayoutParams) convertView.getLayoutParams();
        params.width = size_w;
        params.height = size_h;
        params.leftMargin = left;
        params.topMargin = top;

        convertView.setLayoutParams(params);
    }

    /**
     * Holds the slot index and on/off side shared by the temperature, time and enable listeners.
     */
    private abstract class onViewClickListener implements View.OnClickListener {
        int index;
        boolean isOnTimer;

        onViewClickListener(int index, boolean isOnTimer) {
            this.index = index;
            this.isOnTimer = isOnTimer;
        }

        /**
         * Looks the data up at event time rather than keeping the object seen at bind time. It
         * returns null when the program is absent, unlike getView, which substitutes a default.
         */
        TimerData getCurTimerData() {
            ProgramData programData = AirTouchData.instance().getProgramData(activity.getProgramNumber());
            if(programData == null) return null;

            if(isOnTimer)
                return programData.getOnTimerData(index, activity.getDay());
            else
                return programData.getOffTimerData(index, activity.getDay());
        }


        void onSetTemperature(int temp) {
            // No on/off flag is passed, because temperature belongs only to on timers.
            CommTool.instance().setProgramTemperature(activity.getProgramNumber(), activity.getDay(), index, temp);
        }

        void onEnable(boolean on) {
            CommTool.instance().setProgramEnable(activity.getProgramNumber(), activity.getDay(), index, isOnTimer, on);
        }
    }

    private class onTemperatureClickListener extends onViewClickListener {
        onTemperatureClickListener(int index) {
            // Always true, since only on-timer rows get this listener.
            super(index, true);
        }

        @Override
        public void onClick(View view) {
            TimerData data = getCurTimerData();
            if(data == null)  return;

            // This listener goes in as the dialog tag and is cast back in onEditDone. The
            // LengthFilter caps input at two characters, and the current temperature is prefilled.
            DialogTool.showEditDialog(activity, new DialogTool.OnEditDoneListener() {
                @Override
                public void onEditDone(String info, Object tag) {
                    // Unparseable input leaves 0, which fails the 16–32 range check and shows the
                    // error instead of sending.
                    int temp = 0;
                    try {
                        temp = Integer.parseInt(info);
                    }
                    catch (Exception e) {
                    }
                    if (temp < 16 || temp > 32) {
                        ActivityManageTool.instance().showInfo(activity.getResources().getString(R.string.set_temperature_error));
                        return;
                    }

                    ((onTemperatureClickListener)tag).onSetTemperature(temp);
                }
            }, this, activity.getResources().getString(R.string.set_temperature), "" + data.getTemperature(), true, new InputFilter[]{new InputFilter.LengthFilter(2)});
        }
    }

    private class onTimeClickListener extends onViewClickListener {
        onTimeClickListener(int index, boolean isOnTimer) {
            super(index, isOnTimer);
        }

        @Override
        public void onClick(View view) {
            TimerData data = getCurTimerData();
            // Disabled timers show "none" and open no time picker.
            if(data == null || !data.isEnabled())  return;

            // The activity receives the slot, the side and the current hour and minute as the
            // picker's starting point.
            activity.selectTime(index, isOnTimer, data.getHour(), data.getMinute());
        }
    }

    private class onEnableClickListener extends onViewClickListener implements View.OnTouchListener  {
        /**
         * isDown marks a press still waiting to reach the swipe distance. beenSet records that a
         * swipe already sent a change during this gesture.
         */
        boolean isDown;
        boolean beenSet;
        int downX, downY;
        int fullSize;

        onEnableClickListener(int index, boolean isOnTimer, int fullSize) {
            super(index, isOnTimer);
            this.fullSize = fullSize;
        }

        @Override
        public void onClick(View view) {
            TimerData data = getCurTimerData();
            if(data != null) {
                // A plain tap toggles the current state. A slot with no data counts as off, so the
                // tap enables it.
                onEnable(!(data.isEnabled()));
            }
            else {
                onEnable(true);
            }
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            int cx = (int)motionEvent.getX();
            int cy = (int)motionEvent.getY();

            int action = motionEvent.getAction();

            if(MotionEvent.ACTION_DOWN == action){
                System.out.println(" ** MotionEvent.ACTION_DOWN ");
               isDown = true;
               beenSet = false;
               downX = cx;
               downY = cy;
            }
            else if(MotionEvent.ACTION_MOVE == action){
                // a horizontal swipe over half the button width switches the timer: right turns off, left turns on
                if(isDown) {
                    // The threshold is half the button width. With width 750, fullSize is 160, so
                    // the finger must move more than 80 px. Clearing isDown stops a long swipe
                    // from sending again.
                    if(cx - downX > fullSize / 2) {
                        onEnable(false);
                        beenSet = true;
                        isDown = false;
                    }
                    else if(downX - cx > fullSize / 2) {
                        onEnable(true);
                        beenSet = true;
                        isDown = false;
                    }
                }
                System.out.println(" ** MotionEvent.ACTION_MOVE ");
            }
            else if (MotionEvent.ACTION_UP == action) {
                System.out.println(" ** MotionEvent.ACTION_UP ");
                isDown = false;
                if(beenSet) {
                    beenSet = false;
                    // Consuming UP after a swipe keeps the view from also treating the gesture as
                    // a tap, which would toggle the timer a second time.
                    return true;
                }
            }

            // Returning false lets the view process the touch normally, so ordinary taps still
            // reach onClick.
            return false;
        }
    }
}
