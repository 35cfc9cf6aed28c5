/*
 * Shows one schedule program as a strip of weekday tabs, a program title and a list, and lets the
 * user pick a day and set a time for one list entry. The tabs write the shared day field and
 * redraw through show(), which also refreshes the list adapter. selectTime stores the row index
 * and flag, then opens the base class time picker. When the user confirms, onSetTime sends the
 * program number, the current day and the stored values through CommTool. getDay and
 * getProgramNumber expose the current day and the program number from AirTouchData to other code.
 */
package au.com.norraren.airtouch4.activity;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import au.com.norraren.airtouch4.R;
import au.com.norraren.airtouch4.adapter.ProgramSetAdapter;
import au.com.norraren.airtouch4.data.AirTouchData;
import au.com.norraren.airtouch4.data.ProgramData;
import au.com.norraren.airtouch4.tools.CommTool;

public class ProgramOldItemSetActivity extends ProgramSetActivityBase {
    /**
     * Day whose tab is highlighted and whose entries are edited; it is reset to Monday on every
     * resume.
     */
    private ProgramData.Day day;
    private ProgramSetAdapter dataAdapter;
    /**
     * Row index and flag saved by selectTime, because the picker answers later through onSetTime.
     */
    private int index;
    private boolean isOnTimer;

    @Override
    protected void initSubClass(int width, int height, int headerHeight) {
        super.initSubClass(width, height, headerHeight);

        // Every size is a fraction of screen width in 75ths; for example width 750 gives menuTop
        // 140, tab width 100, strip height 120 and margin 6.
        int menuTop = 14 * width / 75;
        int weekBtnWidth = 10 * width / 75;
        int middle = 12 * width / 75;
        int margin = 6 * width / 750;
        setItemPosition(R.id.IDProgramMenuBg, 0, menuTop, width, middle);
        // Each tab gets its own listener bound to its day, so a tap only has to change the day
        // field and redraw.
        initMenu(R.id.IDProgramMenuSun, ProgramData.Day.Sunday, margin, weekBtnWidth, middle);
        initMenu(R.id.IDProgramMenuMon, ProgramData.Day.Monday, margin, weekBtnWidth, middle);
        initMenu(R.id.IDProgramMenuTue, ProgramData.Day.Tuesday, margin, weekBtnWidth, middle);
        initMenu(R.id.IDProgramMenuWed, ProgramData.Day.Wednesday, margin, weekBtnWidth, middle);
        initMenu(R.id.IDProgramMenuThu, ProgramData.Day.Thursday, margin, weekBtnWidth, middle);
        initMenu(R.id.IDProgramMenuFri, ProgramData.Day.Friday, margin, weekBtnWidth, middle);
        initMenu(R.id.IDProgramMenuSat, ProgramData.Day.Saturday, margin, weekBtnWidth, middle);
        setItemPosition(R.id.IDProgramName, 5 * width / 75, menuTop + 15 * width / 75, 65 * width / 75, menuTop);
        setTextSize(R.id.IDProgramName, 8 * width / 75);
        day = ProgramData.Day.Monday;

        // The list is capped to fit below the header. With width 750, height 1334 and header 100,
        // the natural height 566 is under the room left (1334-310-140-100=784), so it stays 566.
        // With height 1000 the room is 450, so the list shrinks to 450.
        int listHeight = 56 * width / 75 + 6;
        int listTop = 31 * width / 75;
        int deltaHeight = height - listTop - menuTop - headerHeight;
        if (listHeight > deltaHeight)
            listHeight = deltaHeight;
        setItemPosition(R.id.IDProgramList, 0, menuTop + listTop, width, listHeight);
        // The adapter is built once and reused if layout runs again.
        if (null == dataAdapter) {
            dataAdapter = new ProgramSetAdapter(this, width);
        }

        ((ListView) (findViewById(R.id.IDProgramList))).setAdapter(dataAdapter);

    }

    private void initMenu(int menuId, ProgramData.Day setDay, int left, int width, int height) {
        setItemPosition(menuId, left, 0, width, height);
        findViewById(menuId).setOnClickListener(new OnMenuClickListener(setDay));
    }

    @Override
    protected void onSubResume() {
        super.onSubResume();
        // Resuming always returns to the Monday tab and drops any earlier selection.
        day = ProgramData.Day.Monday;
        show();
    }

    @Override
    protected void doServerStateMessage() {
        // A server state update redraws, so the title and list follow the latest stored data.
        show();
    }

    /**
     * The selected tab is drawn at full opacity and the rest at 0.6. The title is the program text
     * followed by the program number. notifyDataSetChanged makes the list re-read its rows for the
     * new day or data.
     */
    private void show() {
        findViewById(R.id.IDProgramMenuSun).setAlpha(ProgramData.Day.Sunday == day ? 1.0f : 0.6f);
        findViewById(R.id.IDProgramMenuMon).setAlpha(ProgramData.Day.Monday == day ? 1.0f : 0.6f);
        findViewById(R.id.IDProgramMenuTue).setAlpha(ProgramData.Day.Tuesday == day ? 1.0f : 0.6f);
        findViewById(R.id.IDProgramMenuWed).setAlpha(ProgramData.Day.Wednesday == day ? 1.0f : 0.6f);
        findViewById(R.id.IDProgramMenuThu).setAlpha(ProgramData.Day.Thursday == day ? 1.0f : 0.6f);
        findViewById(R.id.IDProgramMenuFri).setAlpha(ProgramData.Day.Friday == day ? 1.0f : 0.6f);
        findViewById(R.id.IDProgramMenuSat).setAlpha(ProgramData.Day.Saturday == day ? 1.0f : 0.6f);


        String strProgram = getResources().getString(R.string.program);
        strProgram += getProgramNumber();
        ((TextView) (findViewById(R.id.IDProgramName))).setText(strProgram);

        dataAdapter.notifyDataSetChanged();

    }


    /**
     * The index and flag are kept in fields so onSetTime can use them once the picker is
     * confirmed; hour and minute only seed the picker.
     */
    public void selectTime(int index, boolean isOnTime, int hour, int minute) {
        this.index = index;
        this.isOnTimer = isOnTime;
        showTimePicker(hour, minute);
    }

    @Override
    protected void onSetTime(int hour, int minute) {
        // The program number comes from getIntParameter, the same value shown in the title; the
        // day is whichever tab is selected when OK is pressed.
        CommTool.instance().setProgramTime(AirTouchData.instance().getIntParameter(), day, index, isOnTimer, hour, minute);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_program_old_set;
    }

    public int getProgramNumber() {
        return AirTouchData.instance().getIntParameter();
    }

    public ProgramData.Day getDay() {
        return day;
    }

    /**
     * Holds the day for one tab; onClick writes it into the enclosing activity's day field.
     */
    class OnMenuClickListener implements View.OnClickListener {
        ProgramData.Day daySetTo;

        OnMenuClickListener(ProgramData.Day toDay) {
            daySetTo = toDay;
        }


        @Override
        public void onClick(View view) {
            day = daySetTo;
            show();
        }


    }
}
