/*
 * Program list screen. It has an optional AC timer row, a program options row and a list of
 * programs. Choosing the slot one past the last program asks the device to add a program and
 * remembers the index. Later server state messages open that new program once the program count
 * has grown past it. Choosing an existing program stores its index in AirTouchData and opens
 * ProgramNewItemSetActivity.
 */
package au.com.norraren.airtouch4.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import au.com.norraren.airtouch4.R;
import au.com.norraren.airtouch4.adapter.ProgramNewItemAdapter;
import au.com.norraren.airtouch4.data.AirTouchData;
import au.com.norraren.airtouch4.tools.ActivityManageTool;
import au.com.norraren.airtouch4.tools.CommTool;

public class ProgramNewActivity extends AirTouchActivityBase implements View.OnClickListener {

    protected int getContentViewId(){
        return R.layout.activity_program_new;
    }

    private ProgramNewItemAdapter nameListAdapter;
    private int addIndex;
    private boolean addNewProgram;
    protected void initSubClass(int screenWidth, int screenHeight, int btnHeight){
        int y = screenWidth*14/75;
        int h = screenWidth*12/75;
        int w = screenWidth*60/75;
        int padding = screenWidth*2/75;
        // With no ACs the timer row is hidden and y stays at 14/75, so the options row moves up
        // into its place.
        if(AirTouchData.instance().getACCount() > 0) {
            findViewById(R.id.IDACTimerText).setVisibility(View.VISIBLE);
            findViewById(R.id.IDACTimerSetting).setVisibility(View.VISIBLE);

            setItemPosition(R.id.IDACTimerText, 0, y, w, h);
            setItemPosition(R.id.IDACTimerSetting, w, y, screenWidth*15/75, h);

            y = screenWidth*26/75;
        }
        else {
            findViewById(R.id.IDACTimerText).setVisibility(View.GONE);
            findViewById(R.id.IDACTimerSetting).setVisibility(View.GONE);
        }

        setItemPosition(R.id.IDProgramOptionText, 0, y, w, h);
        setItemPosition(R.id.IDProgramOptionSetting, w, y, screenWidth*15/75, h);

        // The list starts directly below the options row and stops at the top of the button row.
        y += h;
        setItemPosition(R.id.IDProgramList, 0, y, screenWidth, screenHeight-y-btnHeight);

        int fontSize = screenWidth*6/75;
        setTextSize(R.id.IDACTimerText, fontSize);
        setItemPadding(R.id.IDACTimerText, padding);

        setTextSize(R.id.IDProgramOptionText, fontSize);
        setItemPadding(R.id.IDProgramOptionText, padding);


        nameListAdapter = new ProgramNewItemAdapter(this, screenWidth);

        ImageView v = findViewById(R.id.IDMenuProgram);
        v.setImageResource(R.drawable.menu_program_s);

        findViewById(R.id.IDACTimerSetting).setOnClickListener(this);
        findViewById(R.id.IDProgramOptionSetting).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each row's arrow opens its own sub-screen. Clicks from any other view are ignored.
        switch (v.getId()){
            case R.id.IDACTimerSetting:
                ActivityManageTool.switchActivity(this,ProgramACTimerActivity.class);
                break;
            case R.id.IDProgramOptionSetting:
                ActivityManageTool.switchActivity(this,ProgramOptionActivity.class);
                break;
        }
    }

    protected void onSubResume() {
        // Clearing the pending add on resume means a message that arrives later cannot jump into a
        // program the user did not just create.
        addNewProgram = false;
        addIndex = -1;

        ((ListView)findViewById(R.id.IDProgramList)).setAdapter(nameListAdapter);
        ((ListView)findViewById(R.id.IDProgramList)).setDivider(null);
    }

    protected void doServerStateMessage() {
        if (null != nameListAdapter) {
            nameListAdapter.notifyDataSetChanged();
        }
        // Example: with 3 programs, tapping index 3 sends an add and stores addIndex 3. When a
        // message reports 4 programs, 3 < 4, so onSelectProgram(3) takes the existing-program
        // branch. That branch clears the flag and opens settings.
        if(addNewProgram){
            if(addIndex < AirTouchData.instance().getProgramCount()){
                onSelectProgram(addIndex);
            }
        }
    }

    public void onSelectProgram(int index){
        int count = AirTouchData.instance().getProgramCount();

        // An index equal to the count means the extra "new" slot. An index above the count does
        // nothing.
        if(index == count){
            addNewProgram = true;
            addIndex = index;
            CommTool.instance().addProgramNew();
        }
        else if(index < count){
            addNewProgram = false;
            AirTouchData.instance().setIntParameter(index);
            ActivityManageTool.switchActivity(this,ProgramNewItemSetActivity.class);
        }
    }
}
