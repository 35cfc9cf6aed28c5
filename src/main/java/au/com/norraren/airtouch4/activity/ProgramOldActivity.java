/*
 * Program screen for zones and ACs, with a full-screen overlay for choosing one of five programs.
 * showSelectPage records the target (an index plus whether it is a group) and shows the overlay,
 * coloured for heat or cool. Tapping a program row sends setGroupProgram or setACProgram through
 * CommTool, then closes the overlay. Tapping the backdrop or pressing Back closes it without
 * sending. A setIndex of -1 marks the overlay as closed, and hideSelectPage is the only method
 * that sets it.
 */
package au.com.norraren.airtouch4.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import au.com.norraren.airtouch4.R;
import au.com.norraren.airtouch4.adapter.ProgramOldItemAdapter;
import au.com.norraren.airtouch4.data.AirTouchData;
import au.com.norraren.airtouch4.tools.ActivityManageTool;
import au.com.norraren.airtouch4.tools.CommTool;

public class ProgramOldActivity extends AirTouchActivityBase {

    protected int getContentViewId(){
        return R.layout.activity_program_old;
    }
    private ProgramOldItemAdapter programListAdapter;
    protected void initSubClass(int screenWidth, int screenHeight, int btnHeight){
        int y=screenWidth*14/75;
        // With ACs present the timer row takes 14/75 to 26/75 of the width, and the list starts
        // below it. Otherwise the list starts at 14/75.
        if(AirTouchData.instance().getACCount() > 0) {
            findViewById(R.id.IDACTimerText).setVisibility(View.VISIBLE);
            findViewById(R.id.IDACTimerSetting).setVisibility(View.VISIBLE);

            setItemPosition(R.id.IDACTimerText, 0, y, screenWidth*60/75, screenWidth*12/75);
            setItemPosition(R.id.IDACTimerSetting, screenWidth*60/75, y, screenWidth*15/75, screenWidth*12/75);

            y = screenWidth*26/75;
        }
        else {
            findViewById(R.id.IDACTimerText).setVisibility(View.GONE);
            findViewById(R.id.IDACTimerSetting).setVisibility(View.GONE);
        }
        setItemPosition(R.id.IDZoneAndACList, 0, y, screenWidth, screenHeight-y-btnHeight);
        setTextSize(R.id.IDACTimerText, screenWidth*6/75);
        setItemPadding(R.id.IDACTimerText, screenWidth*2/75);


        programListAdapter = new ProgramOldItemAdapter(this, screenWidth);


        // select Program Page
        setItemPosition(R.id.IDProgramSelect, 0, 0, screenWidth, screenHeight);
        // The margin is reused as the group name's font size and as the padding for the name and
        // all five rows.
        int marginSide = screenWidth*5/75;

        setItemPosition(R.id.IDProgramGroupName, marginSide, screenWidth*18/75, screenWidth*65/75, screenWidth*12/75);

        // The five rows are 10/75 tall and stacked at 30/75 to 70/75. For a width of 750 they sit
        // at y = 300, 400, 500, 600 and 700, each 100 px tall.
        y = screenWidth*30/75;
        int h = screenWidth*10/75;
        setItemPosition(R.id.IDProgram0, marginSide, y, screenWidth*65/75, h);
        y = screenWidth*40/75;
        setItemPosition(R.id.IDProgram1, marginSide, y, screenWidth*65/75, h);
        y = screenWidth*50/75;
        setItemPosition(R.id.IDProgram2, marginSide, y, screenWidth*65/75, h);
        y = screenWidth*60/75;
        setItemPosition(R.id.IDProgram3, marginSide, y, screenWidth*65/75, h);
        y = screenWidth*70/75;
        setItemPosition(R.id.IDProgram4, marginSide, y, screenWidth*65/75, h);

        setTextSize(R.id.IDProgramGroupName, marginSide);
        int fontSize = screenWidth*4/75;
        setTextSize(R.id.IDProgram0, fontSize);
        setTextSize(R.id.IDProgram1, fontSize);
        setTextSize(R.id.IDProgram2, fontSize);
        setTextSize(R.id.IDProgram3, fontSize);
        setTextSize(R.id.IDProgram4, fontSize);


        setItemPadding(R.id.IDProgramGroupName, marginSide);
        setItemPadding(R.id.IDProgram0, marginSide);
        setItemPadding(R.id.IDProgram1, marginSide);
        setItemPadding(R.id.IDProgram2, marginSide);
        setItemPadding(R.id.IDProgram3, marginSide);
        setItemPadding(R.id.IDProgram4, marginSide);

        ImageView v = findViewById(R.id.IDMenuProgram);
        v.setImageResource(R.drawable.menu_program_s);

        findViewById(R.id.IDACTimerSetting).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                ActivityManageTool.switchActivity(ProgramOldActivity.this, ProgramACTimerActivity.class);
            }
        });

        // The backdrop gets -1, which closes the overlay without sending a program. The rows get
        // their program numbers 0 to 4.
        findViewById(R.id.IDProgramSelect).setOnClickListener(new onSelectProgramListener(-1));
        findViewById(R.id.IDProgram0).setOnClickListener(new onSelectProgramListener(0));
        findViewById(R.id.IDProgram1).setOnClickListener(new onSelectProgramListener(1));
        findViewById(R.id.IDProgram2).setOnClickListener(new onSelectProgramListener(2));
        findViewById(R.id.IDProgram3).setOnClickListener(new onSelectProgramListener(3));
        findViewById(R.id.IDProgram4).setOnClickListener(new onSelectProgramListener(4));
    }

    protected void onSubResume() {
        ((ListView)findViewById(R.id.IDZoneAndACList)).setAdapter(programListAdapter);
        ((ListView)findViewById(R.id.IDZoneAndACList)).setDivider(null);

        // Hiding the overlay on resume also resets setIndex. The screen never returns with the
        // overlay open.
        hideSelectPage();
    }

    protected void doServerStateMessage(){
        if(null != programListAdapter){
            programListAdapter.notifyDataSetChanged();
        }
    }

    public void gotoSettingPage(int index){
        // The index travels to ProgramOldItemSetActivity through AirTouchData's shared int
        // parameter.
        AirTouchData.instance().setIntParameter(index);
        ActivityManageTool.switchActivity(this, ProgramOldItemSetActivity.class);
    }

    private void setProgramNumber(int number){
        // -1 means no target was set by showSelectPage, so nothing is sent.
        if(-1 == setIndex){
            return;
        }
        // The isSetGroup flag recorded by showSelectPage decides whether the number goes to a
        // group or to an AC.
        if(isSetGroup){
            CommTool.instance().setGroupProgram(setIndex, number);
        }
        else {
            CommTool.instance().setACProgram(setIndex, number);
        }
    }

    private class onSelectProgramListener implements View.OnClickListener{
        int programNumber;
        onSelectProgramListener(int programNumber){
            this.programNumber = programNumber;
        }
        public void onClick(View v) {
            // Only rows with a number of 0 or more send. Every tap, including one on the backdrop,
            // closes the overlay.
            if(-1 < programNumber){
                setProgramNumber(programNumber);
            }
            hideSelectPage();
        }
    }

    public void onBackPressed(){
        // Back closes an open overlay first. It leaves the screen only when no selection is in
        // progress.
        if(-1 == setIndex){
            super.onBackPressed();
            return;
        }
        hideSelectPage();
    }

    private void hideSelectPage(){
        findViewById(R.id.IDProgramSelect).setVisibility(View.GONE);
        setIndex = -1;
    }

    private int setIndex;
    private boolean isSetGroup;
    public void showSelectPage(int index, boolean isGroup, String groupName){
        setIndex = index;
        isSetGroup = isGroup;

        findViewById(R.id.IDProgramSelect).setVisibility(View.VISIBLE);

        int color = getResources().getColor(R.color.bgCool);
        // The heat colour is used only when there is a current AC and it is in heat mode.
        // Otherwise, including when there is no current AC, the cool colour is used.
        if(null != AirTouchData.instance().getCurACData() && AirTouchData.instance().getCurACData().isHeatMode()) {
            color = getResources().getColor(R.color.bgHeat);
        }

        TextView txtView = findViewById(R.id.IDProgramGroupName);
        txtView.setBackgroundColor(color);
        txtView.setText(groupName);

        findViewById(R.id.IDProgram0).setBackgroundColor(color);
        findViewById(R.id.IDProgram1).setBackgroundColor(color);
        findViewById(R.id.IDProgram2).setBackgroundColor(color);
        findViewById(R.id.IDProgram3).setBackgroundColor(color);
        findViewById(R.id.IDProgram4).setBackgroundColor(color);
    }
}
