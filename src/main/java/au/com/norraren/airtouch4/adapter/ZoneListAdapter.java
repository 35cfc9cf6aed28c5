/*
 * Builds the rows of an air-conditioning zone list from the AirTouchData singleton rather than
 * from items stored in the ArrayAdapter, and sends user actions through CommTool. getCount and
 * getGroupIndex share one row layout: when there is more than one AC and the system is not
 * one-duct, each AC gets a header row followed by its visible groups; otherwise only visible
 * groups appear. getView turns a position into either a group index or a negative AC code, reuses
 * inflated rows through ViewHolder, and sizes every child as a fraction of the width given to the
 * constructor. Click listeners created on each bind change a group's power, setpoint, percentage
 * or control mode.
 */
package au.com.norraren.airtouch4.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.com.norraren.airtouch4.R;
import au.com.norraren.airtouch4.control.AutoFitTextView;
import au.com.norraren.airtouch4.data.ACData;
import au.com.norraren.airtouch4.data.AirTouchConfig;
import au.com.norraren.airtouch4.data.AirTouchData;
import au.com.norraren.airtouch4.data.GroupData;
import au.com.norraren.airtouch4.tools.CommTool;

public class ZoneListAdapter extends ArrayAdapter {
    /**
     * Every dimension field is a pixel length set once in the constructor as a multiple of
     * mWidth/75, with the multiply done before the integer divide.
     */
    private int mHeight;
    private int mNameSize;
    private int mNamePos;
    private int mWidth;
    private int mSetTxtEnd;
    private int mNameWidth;
    private int mCtrlSize;
    private int mCtrlBtnSize;

    /**
     * Example with width 750: height 140, name size 40, name position 100, mSetTxtEnd 120, name
     * width 250, control area 330, control buttons 80.
     */
    public ZoneListAdapter(Context context, int width)
    {
        super(context, 0);
        mWidth = width;
        mHeight = mWidth * 14 / 75;
        mNameSize = mWidth * 4 / 75;
        mNamePos = mWidth * 10 / 75;
        mSetTxtEnd = mWidth * 12 / 75;
        mNameWidth = mWidth * 25 / 75;
        mCtrlSize = mWidth * 33 / 75;
        mCtrlBtnSize = mWidth * 8 / 75;
    }

    /**
     * Header rows are counted only when there are at least two ACs and it is not a one-duct
     * system. For example, 2 ACs with 8 groups, 2 of them hidden, give 2 + 6 = 8 rows.
     */
    @Override
    public int getCount()
    {
        int totalItemCnt = 0;
        AirTouchData airTouchData = AirTouchData.instance();

        //In Monobloc or One Duct System, we don't need AC Name Item.
        if(airTouchData.getACCount() > 1 && !airTouchData.isOneDuctSys())
            totalItemCnt = airTouchData.getACCount();

        totalItemCnt += airTouchData.getGroupCount() - airTouchData.getHiddenGroupCount();

        return totalItemCnt;
    }

    /**
     * Returns true when the group is off, after asking CommTool to turn it on, and also when there
     * is no group data. Callers stop handling the click on true, so pressing a control on an off
     * zone only powers it on.
     */
    private boolean checkPowerOff(int groupIndex)
    {
        GroupData groupData = AirTouchData.instance().getGroupData(groupIndex);

        if(groupData != null)
        {
            if(groupData.isPowerOn())
                return false;

            CommTool.instance().setGroupPower(groupIndex, GroupData.PowerState.ON);
        }

        return true;
    }

    /**
     * The same recycled view can show a group row or an AC header row, so each branch must reset
     * every property the other branch changes.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        ViewHolder holder;
        int groupIndex = getGroupIndex(position);

        if (view == null)
        {
            view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_zones, parent, false);
            holder = new ViewHolder();

            holder.name = view.findViewById(R.id.IDZoneName);
            holder.groupInfo = view.findViewById(R.id.IDAreaGroupInfo);
            holder.zoneState = view.findViewById(R.id.IDZoneState);
            holder.zoneProgram = view.findViewById(R.id.IDZoneProgram);
            holder.power = view.findViewById(R.id.IDZonePower);
            holder.zoneUp = view.findViewById(R.id.IDZoneUp);
            holder.zoneDown = view.findViewById(R.id.IDZoneDown);
            holder.zoneText = view.findViewById(R.id.IDOnText);
            holder.textBg = view.findViewById(R.id.IDTextBg);
            holder.ctrlBg =  view.findViewById(R.id.IDCtrlBg);
            holder.ctrlArea = view.findViewById(R.id.IDCtrlArea);
            holder.tempArea = view.findViewById(R.id.IDZoneTemperatureArea);
            holder.tempText = view.findViewById(R.id.IDZoneTemperatureText);

            view.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)view.getTag();
        }

        // The name size is set with the default unit on every bind, unlike the pixel sizes set in
        // initGroupItems.
        holder.name.setTextSize(mNameSize);

        if(groupIndex >= 0) {

            initGroupItems(holder, groupIndex);

            showGroupInformation(holder, groupIndex);
        }
        else {
            AirTouchData airTouchData = AirTouchData.instance();
            // A recycled group row may have these views visible; initGroupItems makes groupInfo
            // visible again for group rows.
            holder.groupInfo.setVisibility(View.GONE);
            holder.zoneState.setVisibility(View.GONE);
            // Decodes the negative code from getGroupIndex: -1 gives AC 0 and -2 gives AC 1.
            ACData item = airTouchData.getACData(-1 - groupIndex);

            if (item != null) {

                // Headers are bold and fully opaque, while group rows clear bold and may be dimmed
                // to 0.5 when off.
                holder.name.getPaint().setFakeBoldText(true);
                holder.name.setAlpha(1.0f);
                holder.name.setPosition(mNameSize, mNameSize, mWidth - mNameSize, mHeight - mNameSize, mWidth/75);
                holder.name.setText(item.getName());
            }

            // Removes the power listener a recycled group row may have left on the name, so
            // tapping a header sends nothing.
            holder.name.setOnClickListener(null);
        }

        return view;
    }

    /**
     * Positions are reapplied on every bind. New listeners are made each time so they capture the
     * group index of this row, not the one a recycled view last showed.
     */
    private void initGroupItems(ViewHolder holder, int groupIndex)
    {
        holder.name.setPosition(mNamePos, mNameSize, mNameWidth, mHeight - mNameSize, mWidth * 2 / 75);
        holder.name.getPaint().setFakeBoldText(false);

        // Power is a square of row height on the left. The control area is right-aligned, with
        // down and up buttons at its two ends.
        setItemPosition(holder.power, 0, 0, mHeight, mHeight);
        setItemPosition(holder.ctrlArea, mWidth - mCtrlSize, 0, mCtrlSize, mHeight);
        setItemPosition(holder.ctrlBg, 0, 0, mCtrlSize, mHeight);
        setItemPosition(holder.textBg, 0, 0, mCtrlSize, mHeight);
        setItemPosition(holder.zoneDown, 0, 0, mCtrlBtnSize, mHeight);
        setItemPosition(holder.zoneUp, mCtrlSize - mCtrlBtnSize, 0, mCtrlBtnSize, mHeight);
        // The indicators sit left of the control area. With width 750 the control area starts at
        // 420, state is at 390 (30 wide), program at 360 and temperature at 290 (80 wide).
        setItemPosition(holder.tempArea, mWidth - mCtrlSize - 13*mWidth/75, 0, mCtrlBtnSize, mHeight);
        setItemPosition(holder.zoneState, mWidth - mCtrlSize - 3*mWidth/75, 0, 3*mWidth/75, mHeight);
        setItemPosition(holder.zoneProgram, mWidth - mCtrlSize - 6*mWidth/75, 0, 3*mWidth/75, mHeight);

        // These text sizes are in pixels, so they scale exactly with the row width.
        holder.tempText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 3*mWidth/75);
        holder.zoneText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCtrlBtnSize);

        holder.groupInfo.setVisibility(View.VISIBLE);

        PowerClickListener powerListener = new PowerClickListener(groupIndex);

        holder.power.setOnClickListener(powerListener);
        holder.name.setOnClickListener(powerListener);
        holder.zoneUp.setOnClickListener(new AdjClickListener(groupIndex, true));
        holder.zoneDown.setOnClickListener(new AdjClickListener(groupIndex, false));
        holder.textBg.setOnClickListener(new TxtClickListener(groupIndex));
    }

    /**
     * If the group data is missing the method returns early, and the row keeps whatever the
     * recycled view last showed.
     */
    private void showGroupInformation(ViewHolder holder, int groupIndex)
    {
        AirTouchData airTouchData = AirTouchData.instance();
        GroupData groupData = airTouchData.getGroupData(groupIndex);

        if (groupData == null) return;

        holder.name.setText(groupData.getName());

        boolean isHeatMode = false;
        // The heat or cool colour set comes from the current AC data and defaults to cool when
        // there is none.
        ACData acData = airTouchData.getCurACData();

        if(acData != null)
            isHeatMode = acData.isHeatMode();

        setGroupSignIcon(holder, groupData);

        if (groupData.isPowerOn()) {

            holder.zoneText.setVisibility(View.VISIBLE);
            holder.groupInfo.setAlpha(1.0f);
            holder.zoneState.setAlpha(1.0f);
            holder.name.setAlpha(1.0f);

            if (groupData.isPercentageCtrl()) {

                // Below 100 the text area is mCtrlSize - mHeight wide. At 100 it widens to
                // mCtrlSize - mSetTxtEnd to fit three digits; with width 750 that is 190 versus
                // 210.
                if(groupData.getPercentage() < 100)
                    setItemPosition(holder.zoneText, 0, mNameSize/2, mCtrlSize - mHeight, mHeight);
                else
                    setItemPosition(holder.zoneText, 0, mNameSize/2, mCtrlSize - mSetTxtEnd, mHeight);

                String percentage = "" + groupData.getPercentage();
                holder.textBg.setImageResource(R.drawable.zone_bg_percent);
                holder.zoneText.setText(percentage);
            } else {
                setItemPosition(holder.zoneText, 0, mNameSize/2, mCtrlSize - mHeight, mHeight);
                String temperature = "" + groupData.getSetpoint();
                holder.textBg.setImageResource(R.drawable.zone_bg_degree);
                holder.zoneText.setText(temperature);
            }

            if (isHeatMode) {
                holder.power.setImageResource(R.drawable.zone_power_on_h);
                holder.zoneUp.setBackgroundResource(R.drawable.zone_up_h);
                holder.zoneDown.setBackgroundResource(R.drawable.zone_down_h);
            } else {
                holder.power.setImageResource(R.drawable.zone_power_on_c);
                holder.zoneUp.setBackgroundResource(R.drawable.zone_up_c);
                holder.zoneDown.setBackgroundResource(R.drawable.zone_down_c);
            }
        }
        else
        {
            // An off row hides the value and dims the name and info. The state icon stays fully
            // opaque while spill is on, so that indicator still stands out.
            holder.textBg.setImageResource(R.drawable.zone_bg_off);
            holder.power.setImageResource(R.drawable.zone_power_off);
            holder.zoneText.setVisibility(View.GONE);
            holder.groupInfo.setAlpha(0.5f);

            if(groupData.isSpillOn())
                holder.zoneState.setAlpha(1.0f);
            else
                holder.zoneState.setAlpha(0.5f);

            holder.name.setAlpha(0.5f);
        }
    }

    /**
     * Only one status icon is shown, by priority: low battery, then spill, then turbo (on or off
     * image by power state). The temperature readout needs both a sensor and the config setting.
     * ctrlBg follows the sensor alone.
     */
    private void setGroupSignIcon(ViewHolder holder, GroupData groupData)
    {
        if(groupData.hasSensor()) {

            if(AirTouchConfig.instance().isShowTemperature()) {
                holder.tempArea.setVisibility(View.VISIBLE);

                String currTemperature = "" + groupData.getTemperature();
                holder.tempText.setText(currTemperature);
            }
            else
                holder.tempArea.setVisibility(View.GONE);

             holder.ctrlBg.setVisibility(View.VISIBLE);

        } else {
            holder.tempArea.setVisibility(View.GONE);
            holder.ctrlBg.setVisibility(View.GONE);
        }

        if(groupData.isLowBattery())
        {
            holder.zoneState.setVisibility(View.VISIBLE);
            holder.zoneState.setImageResource(R.drawable.zone_state_low_battery);
        }
        else if(groupData.isSpillOn())
        {
            holder.zoneState.setVisibility(View.VISIBLE);
            holder.zoneState.setImageResource(R.drawable.zone_state_spill);
        }
        else if(groupData.isTurboSet()) {

            holder.zoneState.setVisibility(View.VISIBLE);
            if(groupData.getPowerState() ==  GroupData.PowerState.TURBO) {
                holder.zoneState.setImageResource(R.drawable.zone_state_turbo_on);
            }
            else {
                holder.zoneState.setImageResource(R.drawable.zone_state_turbo_off);
            }
        }
        else
            holder.zoneState.setVisibility(View.GONE);

        // INVISIBLE rather than GONE keeps the program icon's space reserved.
        if(groupData.isProgramEnabled())
            holder.zoneProgram.setVisibility(View.VISIBLE);
        else
            holder.zoneProgram.setVisibility(View.INVISIBLE);
    }

    /**
     * Casts to MarginLayoutParams, so the view's parent must supply margin-capable params or the
     * cast throws. setLayoutParams requests a new layout with the new size and offsets.
     */
    private void setItemPosition(View view, int startX, int startY, int width, int height)
    {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

        params.width = width;
        params.height = height;
        params.leftMargin = startX;
        params.topMargin = startY;

        view.setLayoutParams(params);
    }

    /**
     * Walks the AC header positions: each AC advances the counter by one header plus its full
     * getGroupCount, including hidden groups. A position equal to a header returns false.
     */
    private boolean isGroupDataItem(int position)
    {
        AirTouchData airTouchData = AirTouchData.instance();
        if (airTouchData.getACCount() < 2 || airTouchData.isOneDuctSys())
            return true;

        int counter = 0;
        for (int k = 0; k < airTouchData.getACCount(); k++)
        {
            if (position == counter)
                return false;

            if (position < counter)
            {
                return true;
            }

            ACData item = airTouchData.getACData(k);
            counter++;
            counter += item.getGroupCount();
        }

        return true;
    }

    /**
     * With one AC or a one-duct system there are no headers, and each hidden group at or before
     * the target pushes the index one further. For example, with group 1 hidden, position 1 moves
     * from 1 to 2 and returns group 2.
     */
    private int getGroupIndex(int position)
    {
        AirTouchData airTouchData = AirTouchData.instance();

        // for monobloc system where no ac name item.
        if (airTouchData.getACCount() < 2 || airTouchData.isOneDuctSys()) {

            int groupIndex = position;
            // The loop bound grows as groupIndex grows, so hidden groups found after the skip are
            // also passed over.
            for (int i = 0; i <= groupIndex; i++)
            {
                GroupData item = airTouchData.getGroupData(i);

                if (item.isHidden())
                    groupIndex++;
            }

            return groupIndex;
        }

        // groupIndex counts rows here. Example: AC0 owns groups 0-2 with 1 hidden, and AC1 owns
        // 3-4. Positions 0..5 map to -1, 0, 2, -2, 3, 4.
        int groupIndex = 0;
        for (int k = 0; k < airTouchData.getACCount(); k++)
        {
            if (position == groupIndex)
            {
                // AC k is returned as -(k+1) so that AC 0 is still negative; getView reverses this
                // with -1 - groupIndex.
                return -(k+1);
            }

            ACData acData = airTouchData.getACData(k);
            groupIndex++;

            if (acData != null)
            {
                int startIndex = acData.getGroupStart();

                for (int i = 0; i < acData.getGroupCount(); i++)
                {
                    int gId = startIndex + i;
                    GroupData item = airTouchData.getGroupData(gId);

                    if (!item.isHidden())
                    {
                        if (groupIndex == position)
                            return gId;

                        groupIndex++;
                    }
                }
            }
        }

        return groupIndex;
    }

    /**
     * Sends the state that GroupData.nextState() gives after the current one. Only group rows get
     * this listener, and the negative-index guard also covers headers.
     */
    private class PowerClickListener implements View.OnClickListener {
        int mGroupIndex;

        PowerClickListener(int index)
        {
            mGroupIndex = index;
        }

        @Override
        public void onClick(View v) {

            if(mGroupIndex >= 0) {
                GroupData groupData = AirTouchData.instance().getGroupData(mGroupIndex);

                if(groupData != null) {
                    CommTool.instance().setGroupPower(mGroupIndex, groupData.nextState());
                }
            }
        }
    }

    /**
     * Percentage steps by 5 and setpoint steps by 1. The limit is checked before the step: add at
     * 100 stays 100, while 95 becomes 100. The command is sent even when the value is unchanged at
     * a limit.
     */
    private class AdjClickListener implements View.OnClickListener {
        int mGroupIndex;
        boolean mIsAddOpt;

        AdjClickListener(int index, boolean add)
        {
            mGroupIndex = index;
            mIsAddOpt = add;
        }

        @Override
        public void onClick(View v) {

            if(checkPowerOff(mGroupIndex))
                return;

            if(mGroupIndex >= 0) {
                GroupData groupData = AirTouchData.instance().getGroupData(mGroupIndex);

                if(groupData != null) {

                    if(!groupData.isPowerOn())
                        return;

                    // Percentage mode is adjusted against 0 and 100. Setpoint mode is adjusted
                    // against the group's own minimum and maximum setpoint.
                    if(groupData.isPercentageCtrl()) {
                        int percentage = groupData.getPercentage();

                        if(mIsAddOpt) {
                            if (percentage < 100)
                                percentage += 5;
                        }
                        else {
                            if(percentage > 0)
                                percentage -= 5;
                        }

                        CommTool.instance().setGroupPercentage(mGroupIndex, percentage);
                    }
                    else {
                        int setpoint = groupData.getSetpoint();

                        if(mIsAddOpt) {
                            if (setpoint < groupData.getMaxSetpoint())
                                setpoint += 1;
                        }
                        else {
                            if(setpoint > groupData.getMinSetpoint())
                                setpoint -= 1;
                        }
                        CommTool.instance().setGroupSetpoint(mGroupIndex, setpoint);
                    }
                }
            }
        }
    }

    /**
     * Tapping the value background switches a powered-on group between percentage and setpoint
     * control, but only for groups with a sensor.
     */
    private class TxtClickListener implements View.OnClickListener {
        int mGroupIndex;

        TxtClickListener(int index)
        {
            mGroupIndex = index;
        }

        @Override
        public void onClick(View v) {

            if(checkPowerOff(mGroupIndex))
                return;

            if(mGroupIndex >= 0) {
                GroupData groupData = AirTouchData.instance().getGroupData(mGroupIndex);

                if(groupData != null) {

                    if(groupData.hasSensor())
                        CommTool.instance().setGroupCtrlMode(mGroupIndex, !groupData.isPercentageCtrl());
                }
            }
        }
    }

    /**
     * Stored with setTag so findViewById runs once per inflated row, not on every bind.
     */
    static class ViewHolder {
        AutoFitTextView name;
        RelativeLayout groupInfo;
        ImageView zoneState;
        ImageView zoneProgram;
        ImageView power;
        ImageView textBg;
        ImageView ctrlBg;
        Button zoneUp, zoneDown;
        TextView zoneText;
        RelativeLayout ctrlArea;
        RelativeLayout tempArea;
        TextView tempText;
    }
}
