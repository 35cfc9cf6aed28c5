/*
 * Lists the AC timers and sends a chosen on or off time to the device. selectTime records which
 * timer and which edge are being edited, then opens the inherited time picker. The base class
 * later calls onSetTime, which sends the stored selection with the picked time through CommTool.
 * Each server state message refreshes the list.
 */
package au.com.norraren.airtouch4.activity;

import android.widget.ListView;

import au.com.norraren.airtouch4.R;
import au.com.norraren.airtouch4.adapter.ProgramACTimerAdapter;
import au.com.norraren.airtouch4.tools.CommTool;

public class ProgramACTimerActivity extends ProgramSetActivityBase {

    protected int getContentViewId(){
        return R.layout.activity_program_actimer;
    }
    private ProgramACTimerAdapter acTimerAdapter;
    protected void initSubClass(int screenWidth, int screenHeight, int btnHeight){
        super.initSubClass(screenWidth, screenHeight, btnHeight);

        // The header row sits at 14/75 of the width and is 12/75 tall. The list starts at 26/75,
        // directly below it, and runs down to the button row.
        int y = screenWidth*14/75;
        int h = screenWidth*12/75;
        setItemPosition(R.id.IDACTimerText, 0, y, screenWidth, h);
        setTextSize(R.id.IDACTimerText, screenWidth*6/75);
        setItemPadding(R.id.IDACTimerText, screenWidth*2/75);

        y = screenWidth*26/75;
        setItemPosition(R.id.IDACTimerList, 0, y, screenWidth, screenHeight-y-btnHeight);

        acTimerAdapter = new ProgramACTimerAdapter(this, screenWidth);
    }

    /**
     * These hold the selection between selectTime and onSetTime, so onSetTime applies to the most
     * recently selected timer.
     */
    private boolean isOnTimer;
    private int index;
    public void selectTime(int index, boolean isOnTimer, int hour, int minutes){
        this.index = index;
        this.isOnTimer = isOnTimer;
        showTimePicker(hour, minutes);
    }

    protected void onSubResume() {
        super.onSubResume();

        ((ListView)findViewById(R.id.IDACTimerList)).setAdapter(acTimerAdapter);
        ((ListView)findViewById(R.id.IDACTimerList)).setDivider(null);
    }

    protected void onSetTime(int hour, int minutes){
        CommTool.instance().setACTimerTime(index, isOnTimer, hour, minutes);
    }

    protected void doServerStateMessage(){
        // The adapter is null until initSubClass runs.
        if(null != acTimerAdapter){
            acTimerAdapter.notifyDataSetChanged();
        }
    }
}
