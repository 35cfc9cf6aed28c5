/*
 * Edits one program entry, the one at AirTouchData's int parameter. It sizes every view from the
 * screen width, shows the program's name, on and off timers, temperature, repeat days and assigned
 * groups and ACs, and turns taps into CommTool requests. show() reloads programData from
 * AirTouchData and repaints each section; it runs on resume, after a copy and on every server
 * state message. The click handlers do not change programData themselves: they send the negated or
 * picked value through CommTool, and the screen changes only when show() runs again. The fields
 * inEditMode, isOnTimer and temperatureEditText carry state from the step that opens the name
 * editor, time picker or temperature dialog to the step that finishes it.
 */
package au.com.norraren.airtouch4.activity;

import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import au.com.norraren.airtouch4.R;
import au.com.norraren.airtouch4.data.ACData;
import au.com.norraren.airtouch4.data.AirTouchData;
import au.com.norraren.airtouch4.data.GroupData;
import au.com.norraren.airtouch4.data.ProgramNewData;
import au.com.norraren.airtouch4.data.TimerData;
import au.com.norraren.airtouch4.tools.ActivityManageTool;
import au.com.norraren.airtouch4.tools.CommTool;
import au.com.norraren.airtouch4.tools.FunctionTool;

/**
 * One instance is the editor-action listener for the name field, the click listener for every view
 * registered in initSubClass and initOneLineOption, and the button listener for the temperature
 * dialog.
 */
public class ProgramNewItemSetActivity extends ProgramSetActivityBase implements TextView.OnEditorActionListener, View.OnClickListener, DialogInterface.OnClickListener {
    /**
     * True while the name EditText is visible in place of the name label; show() leaves both name
     * views alone while it is set, so typed text is not overwritten by a refresh.
     */
    private boolean inEditMode;
    /**
     * Set by selectTime before the picker opens and read by onSetTime, so the picked time goes to
     * the on timer (true) or the off timer (false).
     */
    private boolean isOnTimer;
    /**
     * Snapshot of the program at AirTouchData's int parameter, replaced on every show(); all click
     * guards read their enabled and active flags from it.
     */
    private ProgramNewData programData;
    /**
     * Created anew each time the temperature dialog opens, and read back by the dialog's onClick
     * when the positive button is pressed.
     */
    EditText temperatureEditText = null;
    /**
     * Sixteen group checkbox ids indexed by display slot, not by group index; setAssignGroupInfo
     * maps each slot to the next visible group and stores that group's index in the checkbox tag.
     */
    private static int[] IDGroupCb = {R.id.IDCbProgramGroup1, R.id.IDCbProgramGroup2, R.id.IDCbProgramGroup3, R.id.IDCbProgramGroup4,
            R.id.IDCbProgramGroup5, R.id.IDCbProgramGroup6, R.id.IDCbProgramGroup7, R.id.IDCbProgramGroup8,
            R.id.IDCbProgramGroup9, R.id.IDCbProgramGroup10, R.id.IDCbProgramGroup11, R.id.IDCbProgramGroup12,
            R.id.IDCbProgramGroup13, R.id.IDCbProgramGroup14, R.id.IDCbProgramGroup15, R.id.IDCbProgramGroup16};
    /**
     * Labels parallel to IDGroupCb, slot for slot.
     */
    private static int[] IDGroupTxt = {R.id.IDTxtProgramGroup1, R.id.IDTxtProgramGroup2, R.id.IDTxtProgramGroup3, R.id.IDTxtProgramGroup4,
            R.id.IDTxtProgramGroup5, R.id.IDTxtProgramGroup6, R.id.IDTxtProgramGroup7, R.id.IDTxtProgramGroup8,
            R.id.IDTxtProgramGroup9, R.id.IDTxtProgramGroup10, R.id.IDTxtProgramGroup11, R.id.IDTxtProgramGroup12,
            R.id.IDTxtProgramGroup13, R.id.IDTxtProgramGroup14, R.id.IDTxtProgramGroup15, R.id.IDTxtProgramGroup16};
    /**
     * AC checkbox and label ids, where slot i always shows AC index i because no AC is skipped.
     */
    private static int[] IDACCb = {R.id.IDCbProgramAC1, R.id.IDCbProgramAC2, R.id.IDCbProgramAC3, R.id.IDCbProgramAC4};
    private static int[] IDACTxt = {R.id.IDTxtProgramAC1, R.id.IDTxtProgramAC2, R.id.IDTxtProgramAC3, R.id.IDTxtProgramAC4};

    @Override
    protected int getContentViewId() {
        // Layout that the base class inflates, holding every id this class positions.
        return R.layout.activity_program_new_set;
    }

    @Override
    protected void initSubClass(int width, int height, int controlBarHeight) {
        super.initSubClass(width, height, controlBarHeight);
        // All sizes scale with screen width in 75ths. For example, width 750 gives itemHeight 140,
        // rowHeight 100, textSize 60 and buttonWidth 187.
        int itemHeight = width * 14 / 75;
        int rowHeight = width * 10 / 75;
        int textSize = width * 6 / 75;
        int buttonWidth = width * 187 / 750;
        // Label and value columns take 30/75 and 40/75 of the width; at width 750 they are 300 and
        // 400 pixels, starting at x 0 and x 300.
        int itemWidth = width * 30 / 75;
        int valueWidth = width * 40 / 75;
        int nameX = 0;
        int nameY = itemHeight;
        TextView nameTitle = setItemPosition(R.id.IDTextName, nameX, nameY, itemWidth, rowHeight);
        int valueX = itemWidth;
        TextView nameText = setItemPosition(R.id.IDProgramName, valueX, nameY, valueWidth, rowHeight);
        // The EditText gets the same rectangle as the name label; enterEditMode and exitEditMode
        // keep exactly one of the two visible.
        EditText editText = setItemPosition(R.id.IDEditProgramName, valueX, nameY, valueWidth, rowHeight);
        setTextSize(nameTitle, textSize);
        setTextSize(nameText, textSize);
        setTextSize(editText, textSize);
        int padding = width * 5 / 75;
        setItemPadding(nameTitle, padding);
        setItemPadding(nameText, padding);
        setItemPadding(editText, width * 2 / 75);
        editText.setOnEditorActionListener(this);
        nameText.setOnClickListener(this);
        // Four buttons of 187/750 width each start 1/750 in; at width 750 they sit at x 1, 188,
        // 375 and 562, all on one row just above the control bar.
        int buttonLeft = width / 750;
        setItemPosition(R.id.IDProgramBtnDisable, buttonLeft, height - controlBarHeight - itemHeight, buttonWidth, itemHeight).setOnClickListener(this);
        setItemPosition(R.id.IDProgramBtnPaste, buttonLeft + buttonWidth, height - controlBarHeight - itemHeight, buttonWidth, itemHeight).setOnClickListener(this);
        int copyButtonLeft = buttonWidth * 2 + buttonLeft;
        setItemPosition(R.id.IDProgramBtnCopy, copyButtonLeft, height - controlBarHeight - itemHeight, buttonWidth, itemHeight).setOnClickListener(this);
        setItemPosition(R.id.IDProgramBtnDelete, copyButtonLeft + buttonWidth, height - controlBarHeight - itemHeight, buttonWidth, itemHeight).setOnClickListener(this);
        // Settings page between the name row and the button row: top at itemHeight + rowHeight,
        // height of the screen minus the control bar, two itemHeights and one rowHeight. For
        // example, width 750, height 1334 and a control bar of 100 give 1334 - 100 - 140 - 100 -
        // 140 = 854.
        setItemPosition(R.id.IDPageProgramSetting, 0, itemHeight + rowHeight, width, (((height - controlBarHeight) - itemHeight) - rowHeight) - itemHeight);
        int areaInfoSettingHeight = 20 * width / 75;
        setItemPosition(R.id.IDAreaTimeSetting, 0, 0, width, areaInfoSettingHeight);
        TextView tvOnText = setItemPosition(R.id.IDProgramOnText, padding, 0, itemHeight, rowHeight);
        TextView tvOffText = setItemPosition(R.id.IDProgramOffText, padding, rowHeight, itemHeight, rowHeight);
        setTextSize(tvOnText, textSize);
        setTextSize(tvOffText, textSize);
        int nameWidth = width * 25 / 75;
        // Time text rows are 7/75 of the width high; the temperature row starts at that offset
        // with height padding (5/75), so the off-time text at 13/75 begins below it.
        int timeHeight = 7 * width / 75;
        setItemPosition(R.id.IDProgramOnTimeText, nameWidth, 0, itemWidth, timeHeight).setOnClickListener(this);
        setItemPosition(R.id.IDProgramOffTimeText, nameWidth, 13 * width / 75, itemWidth, timeHeight).setOnClickListener(this);
        int timeTextSize = width * 4 / 75;
        setTextSize(R.id.IDProgramOnTimeText, timeTextSize);
        setTextSize(R.id.IDProgramOffTimeText, timeTextSize);
        setItemPosition(R.id.IDProgramTemperature, 25 * width / 75, timeHeight, width * 28 / 75, padding).setOnClickListener(this);
        setItemPosition(R.id.IDProgramTemperatureTxt, 42 * width / 75, timeHeight, timeHeight, timeTextSize).setOnClickListener(this);
        setTextSize(R.id.IDProgramTemperatureTxt, 3 * width / 75);
        setItemPosition(R.id.IDProgramOnTimeBtn, width * 59 / 75, 0, width * 16 / 75, rowHeight).setOnClickListener(this);
        setItemPosition(R.id.IDProgramOffTimeBtn, width * 59 / 75, rowHeight, width * 16 / 75, rowHeight).setOnClickListener(this);
        // Option checkboxes are square at 8/75 of the width, and option rows use rowHeight as
        // their height.
        initOptionPageLayout(width, rowHeight, width * 8 / 75, timeTextSize);
    }

    /**
     * Positions the repeat-day, group and AC options two per row. Checkbox tags are 0 to 7 for
     * Monday through Sunday and then every day, 0 to 15 for groups, and 0 to 3 for ACs. onClick
     * reads these tags as indexes; setAssignGroupInfo later replaces the group tags.
     */
    private void initOptionPageLayout(int width, int height, int boxHeight, int textSize) {
        int itemWidth = width * 2 / 75;
        int stWidth = width * 25 / 75;
        int titleWidth = width * 70 / 75;
        TextView repeatTitle = setItemPosition(R.id.IDTxtProgramRepeatTitle, itemWidth, 0, titleWidth, height);
        int titleTextSize = width * 5 / 75;
        setTextSize(repeatTitle, titleTextSize);
        initOneLineOption(R.id.IDCbRepeatMonday, R.id.IDTxtRepeatMonday, R.id.IDCbRepeatTuesday, R.id.IDTxtRepeatTuesday, height, itemWidth, stWidth, boxHeight, textSize, 0);
        initOneLineOption(R.id.IDCbRepeatWednesday, R.id.IDTxtRepeatWednesday, R.id.IDCbRepeatThursday, R.id.IDTxtRepeatThursday, height, itemWidth, stWidth, boxHeight, textSize, 2);
        initOneLineOption(R.id.IDCbRepeatFriday, R.id.IDTxtRepeatFriday, R.id.IDCbRepeatSaturday, R.id.IDTxtRepeatSaturday, height, itemWidth, stWidth, boxHeight, textSize, 4);
        initOneLineOption(R.id.IDCbRepeatSunday, R.id.IDTxtRepeatSunday, R.id.IDCbRepeatEveryDay, R.id.IDTxtRepeatEveryDay, height, itemWidth, stWidth, boxHeight, textSize, 6);
        setTextSize((TextView) setItemPosition(R.id.IDTxtProgramAssignTitle, itemWidth, 0, titleWidth, height), titleTextSize);
        initOneLineOption(R.id.IDCbProgramGroup1, R.id.IDTxtProgramGroup1, R.id.IDCbProgramGroup2, R.id.IDTxtProgramGroup2, height, itemWidth, stWidth, boxHeight, textSize, 0);
        initOneLineOption(R.id.IDCbProgramGroup3, R.id.IDTxtProgramGroup3, R.id.IDCbProgramGroup4, R.id.IDTxtProgramGroup4, height, itemWidth, stWidth, boxHeight, textSize, 2);
        initOneLineOption(R.id.IDCbProgramGroup5, R.id.IDTxtProgramGroup5, R.id.IDCbProgramGroup6, R.id.IDTxtProgramGroup6, height, itemWidth, stWidth, boxHeight, textSize, 4);
        initOneLineOption(R.id.IDCbProgramGroup7, R.id.IDTxtProgramGroup7, R.id.IDCbProgramGroup8, R.id.IDTxtProgramGroup8, height, itemWidth, stWidth, boxHeight, textSize, 6);
        initOneLineOption(R.id.IDCbProgramGroup9, R.id.IDTxtProgramGroup9, R.id.IDCbProgramGroup10, R.id.IDTxtProgramGroup10, height, itemWidth, stWidth, boxHeight, textSize, 8);
        initOneLineOption(R.id.IDCbProgramGroup11, R.id.IDTxtProgramGroup11, R.id.IDCbProgramGroup12, R.id.IDTxtProgramGroup12, height, itemWidth, stWidth, boxHeight, textSize, 10);
        initOneLineOption(R.id.IDCbProgramGroup13, R.id.IDTxtProgramGroup13, R.id.IDCbProgramGroup14, R.id.IDTxtProgramGroup14, height, itemWidth, stWidth, boxHeight, textSize, 12);
        initOneLineOption(R.id.IDCbProgramGroup15, R.id.IDTxtProgramGroup15, R.id.IDCbProgramGroup16, R.id.IDTxtProgramGroup16, height, itemWidth, stWidth, boxHeight, textSize, 14);
        initOneLineOption(R.id.IDCbProgramAC1, R.id.IDTxtProgramAC1, R.id.IDCbProgramAC2, R.id.IDTxtProgramAC2, height, itemWidth, stWidth, boxHeight, textSize, 0);
        initOneLineOption(R.id.IDCbProgramAC3, R.id.IDTxtProgramAC3, R.id.IDCbProgramAC4, R.id.IDTxtProgramAC4, height, itemWidth, stWidth, boxHeight, textSize, 2);
    }

    /**
     * Gives each checkbox its tag: cbTag for the first and cbTag + 1 for the second. Labels get
     * the click listener too, but onClick has no case for label ids, so label taps reach its
     * default branch.
     */
    private void initOneLineOption(int cb1, int tv1, int cb2, int tv2, int height, int itemWidth, int stWidth, int boxHeight, int textSize, int cbTag) {
        View firstBox = setItemPosition(cb1, itemWidth, 0, boxHeight, boxHeight);
        firstBox.setTag(cbTag);
        firstBox.setOnClickListener(this);
        TextView firstText = setItemPosition(tv1, itemWidth, 0, stWidth, height);
        setTextSize(firstText, textSize).setOnClickListener(this);
        View secondBox = setItemPosition(cb2, itemWidth, 0, boxHeight, boxHeight);
        secondBox.setTag(cbTag + 1);
        secondBox.setOnClickListener(this);
        TextView secondText = setItemPosition(tv2, itemWidth, 0, stWidth, height);
        setTextSize(secondText, textSize).setOnClickListener(this);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning false lets the default editor handling run as well.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // The Done action commits the typed name the same way the back key does while editing.
            exitEditMode(true);
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.IDCbProgramAC1:
            case R.id.IDCbProgramAC2:
            case R.id.IDCbProgramAC3:
            case R.id.IDCbProgramAC4:
                // The tag is the AC index, 0 to 3, set by initOneLineOption.
                onACClicked(((Integer) v.getTag()).intValue());
                return;
            case R.id.IDCbProgramGroup1:
            case R.id.IDCbProgramGroup2:
            case R.id.IDCbProgramGroup3:
            case R.id.IDCbProgramGroup4:
            case R.id.IDCbProgramGroup5:
            case R.id.IDCbProgramGroup6:
            case R.id.IDCbProgramGroup7:
            case R.id.IDCbProgramGroup8:
            case R.id.IDCbProgramGroup9:
            case R.id.IDCbProgramGroup10:
            case R.id.IDCbProgramGroup11:
            case R.id.IDCbProgramGroup12:
            case R.id.IDCbProgramGroup13:
            case R.id.IDCbProgramGroup14:
            case R.id.IDCbProgramGroup15:
            case R.id.IDCbProgramGroup16:
                // The tag is the real group index written by setAssignGroupInfo, which can differ
                // from the slot when earlier groups are hidden.
                onGroupClicked(((Integer) v.getTag()).intValue());
                return;
            case R.id.IDCbRepeatEveryDay:
                // Every day is handled by id rather than tag, so its tag value of 7 is never read.
                onAllRepeatDayClicked();
                return;
            case R.id.IDCbRepeatFriday:
            case R.id.IDCbRepeatMonday:
            case R.id.IDCbRepeatSaturday:
            case R.id.IDCbRepeatSunday:
            case R.id.IDCbRepeatThursday:
            case R.id.IDCbRepeatTuesday:
            case R.id.IDCbRepeatWednesday:
                // The tag is 0 to 6 for Monday through Sunday, the same indexes setRepeatDayInfo
                // passes to isDayActive.
                onRepeatDayClicked(((Integer) v.getTag()).intValue());
                return;
            case R.id.IDProgramBtnCopy:
                // The copy is held statically in ProgramNewData, so it can be pasted into another
                // program later; show() then switches the paste button to its active image.
                ProgramNewData.setCopyData(this.programData);
                show();
                exitEditMode(true);
                return;
            case R.id.IDProgramBtnDelete:
                // Deletes the current program and leaves through the base back handler, skipping
                // this class's override, which would only close name editing.
                CommTool.instance().deleteProgramNew(AirTouchData.instance().getIntParameter());
                super.onBackPressed();
                return;
            case R.id.IDProgramBtnDisable:
                int index = AirTouchData.instance().getIntParameter();
                // The enabled flag is read fresh from AirTouchData rather than from programData
                // before it is negated.
                CommTool.instance().enableProgramNew(index, !AirTouchData.instance().getProgramNewData(index).isEnabled());
                return;
            case R.id.IDProgramBtnPaste:
                // Paste is ignored until something has been copied, matching the inactive paste
                // image that show() sets in that case.
                if (ProgramNewData.getCopyData() != null) {
                    CommTool.instance().pasteProgramNew(AirTouchData.instance().getIntParameter(), ProgramNewData.getCopyData());
                    return;
                }
                return;
            case R.id.IDProgramName:
                enterEditMode();
                return;
            case R.id.IDProgramOffTimeBtn:
                onTimerSwitch(false, this.programData.getOffTimer());
                return;
            case R.id.IDProgramOffTimeText:
                selectTime(false, false);
                return;
            case R.id.IDProgramOnTimeBtn:
                onTimerSwitch(true, this.programData.getOnTimer());
                return;
            case R.id.IDProgramOnTimeText:
                selectTime(true, false);
                return;
            case R.id.IDProgramTemperature:
            case R.id.IDProgramTemperatureTxt:
                selectTemperature();
                return;
            default:
                return;
        }
    }

    /**
     * Acts only while the program is enabled. An enabled timer is sent back with its current hour
     * and minute and the third flag false. A disabled timer opens the picker with isActive true,
     * so it shows even though the timer is off, and a picked time is then sent with the flag true
     * by onSetTime.
     */
    private void onTimerSwitch(boolean on, TimerData data) {
        if (this.programData.isEnabled()) {
            if (data.isEnabled()) {
                CommTool.instance().setProgramTimeNew(AirTouchData.instance().getIntParameter(), on, false, data.getHour(), data.getMinute());
            } else {
                selectTime(on, true);
            }
        }
    }

    /**
     * Day, group and AC toggles all require the program to be enabled and isAnyTimeEnabled to be
     * true. setTimerInfo dims this options area when the program is disabled or both timers are
     * off.
     */
    private void onRepeatDayClicked(int day) {
        if (this.programData.isEnabled() && this.programData.isAnyTimeEnabled()) {
            // Sends the negation of the current day state, so each tap toggles that one day.
            CommTool.instance().setProgramDayRepeat(AirTouchData.instance().getIntParameter(), day, !this.programData.isDayActive(day));
        }
    }

    private void onAllRepeatDayClicked() {
        if (this.programData.isEnabled() && this.programData.isAnyTimeEnabled()) {
            // The overload without a day index sets all days at once: all on unless all are
            // already active, in which case all go off.
            CommTool.instance().setProgramDayRepeat(AirTouchData.instance().getIntParameter(), !this.programData.isAllDayActive());
        }
    }

    private void onGroupClicked(int groupIndex) {
        if (this.programData.isEnabled() && this.programData.isAnyTimeEnabled()) {
            // Toggles membership of the group whose index came from the checkbox tag.
            CommTool.instance().setProgramAssignGroup(AirTouchData.instance().getIntParameter(), groupIndex, !this.programData.isGroupActive(groupIndex));
        }
    }

    private void onACClicked(int acIndex) {
        if (this.programData.isEnabled() && this.programData.isAnyTimeEnabled()) {
            CommTool.instance().setProgramAssignAC(AirTouchData.instance().getIntParameter(), acIndex, !this.programData.isACActive(acIndex));
        }
    }

    /**
     * Hides the name label, shows the editor, focuses it and opens the soft keyboard; exitEditMode
     * reverses each of these view changes.
     */
    private void enterEditMode() {
        this.inEditMode = true;
        findViewById(R.id.IDProgramName).setVisibility(View.GONE);
        EditText editText = findViewById(R.id.IDEditProgramName);
        editText.setVisibility(View.VISIBLE);
        editText.requestFocus();
        FunctionTool.showKeyboard(this, editText);
    }

    /**
     * Only an accepted edit made while in edit mode is kept: it copies the text to the label,
     * hides the keyboard and sends the name with eight spaces appended to the typed text. The mode
     * flag and view visibility are reset in every case, so a call with false simply discards the
     * edit.
     */
    private void exitEditMode(boolean isAccept) {
        EditText editText = findViewById(R.id.IDEditProgramName);
        if (this.inEditMode && isAccept) {
            String txt = editText.getText().toString();
            ((TextView) findViewById(R.id.IDProgramName)).setText(txt);
            FunctionTool.hideKeyboard(this, editText);
            CommTool.instance().setProgramNameNew(AirTouchData.instance().getIntParameter(), txt + "        ");
        }
        this.inEditMode = false;
        editText.setVisibility(View.GONE);
        findViewById(R.id.IDProgramName).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onSubResume() {
        super.onSubResume();
        show();
        // Any unfinished name edit is dropped without being sent when the screen resumes.
        exitEditMode(false);
    }

    @Override
    protected void doServerStateMessage() {
        // Each server state message repaints everything from AirTouchData, which is how sent
        // changes appear on screen.
        show();
    }

    private void show() {
        AirTouchData airTouchData = AirTouchData.instance();
        // An index past the end, for example index 3 with 3 programs after a delete, means the
        // program no longer exists, so the screen closes.
        if (airTouchData.getIntParameter() >= airTouchData.getProgramCount()) {
            super.onBackPressed();
            return;
        }
        this.programData = airTouchData.getProgramNewData(airTouchData.getIntParameter());
        // Name views are refreshed only when the user is not typing.
        if (!this.inEditMode) {
            ((TextView) findViewById(R.id.IDProgramName)).setText(this.programData.getName());
            ((EditText) findViewById(R.id.IDEditProgramName)).setText(this.programData.getName());
        }
        // A disabled program dims the timer area to half opacity, and the disable button shows the
        // image for the opposite action.
        if (this.programData.isEnabled()) {
            findViewById(R.id.IDAreaTimeSetting).setAlpha(1.0f);
            ((ImageView) findViewById(R.id.IDProgramBtnDisable)).setImageResource(R.drawable.program_btn_disable);
        } else {
            findViewById(R.id.IDAreaTimeSetting).setAlpha(0.5f);
            ((ImageView) findViewById(R.id.IDProgramBtnDisable)).setImageResource(R.drawable.program_btn_enable);
        }
        // The paste image shows whether a copied program is waiting.
        if (ProgramNewData.getCopyData() == null) {
            ((ImageView) findViewById(R.id.IDProgramBtnPaste)).setImageResource(R.drawable.program_btn_paste_n);
        } else {
            ((ImageView) findViewById(R.id.IDProgramBtnPaste)).setImageResource(R.drawable.program_btn_paste);
        }
        setTimerInfo();
        setRepeatDayInfo();
        setAssignGroupInfo();
        setAssignACInfo();
    }

    private void setTimerInfo() {
        TimerData onTimer = this.programData.getOnTimer();
        if (onTimer.isEnabled()) {
            ((TextView) findViewById(R.id.IDProgramOnTimeText)).setText("Time   " + onTimer.getTime());
            findViewById(R.id.IDProgramTemperatureTxt).setVisibility(View.VISIBLE);
            findViewById(R.id.IDProgramTemperature).setVisibility(View.VISIBLE);
            // Only 16 to 32 inclusive are shown as numbers; any other value, for example 63, is
            // shown as "--".
            if (onTimer.getTemperature() > 32 || onTimer.getTemperature() < 16) {
                ((TextView) findViewById(R.id.IDProgramTemperatureTxt)).setText("--");
            } else {
                ((TextView) findViewById(R.id.IDProgramTemperatureTxt)).setText("" + onTimer.getTemperature());
            }
            ((ImageView) findViewById(R.id.IDProgramOnTimeBtn)).setImageResource(R.drawable.program_timer_on);
        } else {
            ((TextView) findViewById(R.id.IDProgramOnTimeText)).setText("Time   None");
            // INVISIBLE hides the temperature views but keeps their layout space, unlike GONE.
            findViewById(R.id.IDProgramTemperatureTxt).setVisibility(View.INVISIBLE);
            findViewById(R.id.IDProgramTemperature).setVisibility(View.INVISIBLE);
            ((TextView) findViewById(R.id.IDProgramTemperatureTxt)).setText("--");
            ((ImageView) findViewById(R.id.IDProgramOnTimeBtn)).setImageResource(R.drawable.program_timer_off);
        }
        TimerData offTimer = this.programData.getOffTimer();
        if (offTimer.isEnabled()) {
            ((TextView) findViewById(R.id.IDProgramOffTimeText)).setText("Time   " + offTimer.getTime());
            ((ImageView) findViewById(R.id.IDProgramOffTimeBtn)).setImageResource(R.drawable.program_timer_on);
        } else {
            ((TextView) findViewById(R.id.IDProgramOffTimeText)).setText("Time   None");
            ((ImageView) findViewById(R.id.IDProgramOffTimeBtn)).setImageResource(R.drawable.program_timer_off);
        }
        // The options area is dimmed in the same cases where onRepeatDayClicked, onGroupClicked
        // and onACClicked refuse to send anything.
        if (!this.programData.isEnabled() || (!onTimer.isEnabled() && !offTimer.isEnabled())) {
            findViewById(R.id.IDAreaInfoSetting).setAlpha(0.5f);
        } else {
            findViewById(R.id.IDAreaInfoSetting).setAlpha(1.0f);
        }
    }

    /**
     * Indexes 0 to 6 are Monday to Sunday, the same as the checkbox tags; every day uses
     * isAllDayActive.
     */
    private void setRepeatDayInfo() {
        setSelectItem(this.programData.isDayActive(0), R.id.IDCbRepeatMonday);
        setSelectItem(this.programData.isDayActive(1), R.id.IDCbRepeatTuesday);
        setSelectItem(this.programData.isDayActive(2), R.id.IDCbRepeatWednesday);
        setSelectItem(this.programData.isDayActive(3), R.id.IDCbRepeatThursday);
        setSelectItem(this.programData.isDayActive(4), R.id.IDCbRepeatFriday);
        setSelectItem(this.programData.isDayActive(5), R.id.IDCbRepeatSaturday);
        setSelectItem(this.programData.isDayActive(6), R.id.IDCbRepeatSunday);
        setSelectItem(this.programData.isAllDayActive(), R.id.IDCbRepeatEveryDay);
    }

    /**
     * index walks the group list while i walks the 16 display slots. For example, if group 1 is
     * hidden, slot 0 shows group 0 and slot 1 shows group 2 with tag 2.
     */
    private void setAssignGroupInfo() {
        int index = 0;
        for (int i = 0; i < 16; i++) {
            // Skip hidden groups so only visible ones fill the option slots
            GroupData zoneData = AirTouchData.instance().getGroupData(index);
            while (zoneData != null && zoneData.isHidden()) {
                index++;
                zoneData = AirTouchData.instance().getGroupData(index);
            }
            // When no group data is left, this slot and all later slots are hidden and tagged -1.
            if (zoneData == null) {
                findViewById(IDGroupCb[i]).setVisibility(View.GONE);
                findViewById(IDGroupTxt[i]).setVisibility(View.GONE);
                findViewById(IDGroupCb[i]).setTag(-1);
            } else {
                ((TextView) findViewById(IDGroupTxt[i])).setText(zoneData.getName());
                setSelectItem(this.programData.isGroupActive(index), IDGroupCb[i]);
                // Stores the real group index so that a tap on this slot toggles the group shown
                // here.
                findViewById(IDGroupCb[i]).setTag(Integer.valueOf(index));
            }
            // Moves past the group just placed, so the next slot starts its search at the
            // following group.
            index++;
        }
    }

    /**
     * Slot i shows AC i; a null ACData hides that slot.
     */
    private void setAssignACInfo() {
        for (int i = 0; i < 4; i++) {
            ACData acData = AirTouchData.instance().getACData(i);
            if (acData == null) {
                findViewById(IDACCb[i]).setVisibility(View.GONE);
                findViewById(IDACTxt[i]).setVisibility(View.GONE);
            } else {
                ((TextView) findViewById(IDACTxt[i])).setText(acData.getName());
                setSelectItem(this.programData.isACActive(i), IDACCb[i]);
            }
        }
    }

    /**
     * Picks the checked or unchecked image; the returned flag is ignored by every caller here.
     */
    private boolean setSelectItem(boolean isSelect, int id) {
        if (isSelect) {
            ((ImageView) findViewById(id)).setImageResource(R.drawable.check_button_sel);
        } else {
            ((ImageView) findViewById(id)).setImageResource(R.drawable.check_button_unsel);
        }
        return isSelect;
    }

    @Override
    public void onBackPressed() {
        // Back while editing commits the name and stays on the screen; a second back leaves.
        if (this.inEditMode) {
            exitEditMode(true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Acts only while the program is enabled. The picker opens for an enabled timer, or when
     * isActive forces it from onTimerSwitch, and starts at that timer's hour and minute. It
     * records which timer is being set for onSetTime.
     */
    private void selectTime(boolean isOnTimer, boolean isActive) {
        if (this.programData.isEnabled()) {
            this.isOnTimer = isOnTimer;
            TimerData data = isOnTimer ? this.programData.getOnTimer() : this.programData.getOffTimer();
            if (isActive || data.isEnabled()) {
                showTimePicker(data.getHour(), data.getMinute());
            }
        }
    }

    @Override
    protected void onSetTime(int hour, int minute) {
        // Picker results always go out with the third flag true, unlike the switch-off call in
        // onTimerSwitch.
        CommTool.instance().setProgramTimeNew(AirTouchData.instance().getIntParameter(), this.isOnTimer, true, hour, minute);
    }

    /**
     * The dialog opens only for an enabled program whose on timer exists and is enabled. The field
     * starts at the current temperature, or 26 when the stored value is outside 16 to 32.
     */
    private void selectTemperature() {
        if (this.programData.isEnabled()) {
            TimerData data = this.programData.getOnTimer();
            if (data != null && data.isEnabled()) {
                String temperature = "" + data.getTemperature();
                if (data.getTemperature() > 32 || data.getTemperature() < 16) {
                    // For example, a stored 63 opens the dialog with "26".
                    temperature = "26";
                }
                this.temperatureEditText = new EditText(this);
                // The length filter caps input at two digits.
                this.temperatureEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
                this.temperatureEditText.setTextColor(Color.WHITE);
                this.temperatureEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                this.temperatureEditText.setText(temperature);
                // Places the cursor after the prefilled digits so typing continues from the end.
                this.temperatureEditText.setSelection(temperature.length());
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.NormalDialogTheme);
                builder.setTitle(getResources().getString(R.string.set_temperature));
                builder.setView(this.temperatureEditText);
                // Both buttons call back into this activity; no negative button is added.
                builder.setPositiveButton(R.string.comm_ok, this);
                builder.setNeutralButton(R.string.none, this);
                builder.show();
            }
        }
    }

    /**
     * Any button other than BUTTON_POSITIVE and BUTTON_NEUTRAL does nothing.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // data stays 0 when parsing fails, for example on an empty field, and 0 then fails the
        // range check and shows the error message.
        int data = 0;
        if (which == DialogInterface.BUTTON_POSITIVE) {
            try {
                data = Integer.parseInt(this.temperatureEditText.getText().toString());
            } catch (Exception e) {
            }
            // Accepts 16 to 32 inclusive; for example "15" or "33" shows an error and sends
            // nothing.
            if (data < 16 || data > 32) {
                ActivityManageTool.instance().showInfo(getResources().getString(R.string.set_temperature_error));
                return;
            }
        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
            // Neutral button: send 63 for no set temperature
            data = 63;
        } else {
            return;
        }
        // Sends the accepted temperature, or the neutral button's value, for the current program.
        CommTool.instance().setProgramTemperatureNew(AirTouchData.instance().getIntParameter(), data);
    }
}
