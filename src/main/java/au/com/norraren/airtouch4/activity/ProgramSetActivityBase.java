/*
 * Manages a time picker overlay shared by program pages, with isInSetting recording whether it is
 * shown. showTimePicker fills in the picker and shows it. OK reads the chosen time, hands it to
 * the subclass through onSetTime, then hides the overlay through onBackPressed. Cancel only hides
 * it. Back with no picker open goes to the new or old program menu, depending on AirTouchData.
 * Layouts without the picker area skip all of this.
 */
package au.com.norraren.airtouch4.activity;

import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TimePicker;

import au.com.norraren.airtouch4.R;
import au.com.norraren.airtouch4.data.AirTouchData;
import au.com.norraren.airtouch4.tools.ActivityManageTool;

/*
Base class for the program setting activities, with a shared time picker

 */

public abstract class ProgramSetActivityBase extends AirTouchActivityBase {
    /**
     * True only while the picker overlay is visible; it decides what back does.
     */
    private boolean isInSetting;


    @Override
    public void onBackPressed() {
        // Back first closes an open picker instead of leaving the page.
        if (isInSetting) {
            View timePickerArea = findViewById(R.id.IDTimePickerArea);
            if (null != timePickerArea) {
                timePickerArea.setVisibility(View.GONE);
            }
            isInSetting = false;

        } else {
            ActivityManageTool.switchActivity(this, getSysMenuActivityClass());
        }
    }

    @Override
    protected void initSubClass(int width, int height, int headerHeight) {
        ((ImageView) (findViewById(R.id.IDMenuProgram))).setImageResource(R.drawable.menu_program_s);
    }

    @Override
    protected Class getSysMenuActivityClass() {
        // The program menu page depends on which program version AirTouchData reports.
        if (AirTouchData.instance().isNewProgramVersion()) {
            return ProgramNewActivity.class;
        }
        return ProgramOldActivity.class;
    }

    @Override
    protected void onSubResume() {
        // Resume always starts with the picker hidden. Listeners are attached only when the layout
        // has the picker area.
        isInSetting = false;
        View timePickerArea = findViewById(R.id.IDTimePickerArea);
        if (null != timePickerArea) {
            timePickerArea.setVisibility(View.GONE);
            findViewById(R.id.IDBtnCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            findViewById(R.id.IDBtnOK).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TimePicker tp = findViewById(R.id.IDTimePicker);
                    int hour, minute;
                    // getHour and getMinute exist from API 23; older devices use the deprecated
                    // getCurrentHour and getCurrentMinute.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        hour = tp.getHour();
                        minute = tp.getMinute();
                    } else {
                        hour = tp.getCurrentHour();
                        minute = tp.getCurrentMinute();
                    }
                    // onSetTime runs before onBackPressed. With isInSetting still true, back only
                    // hides the picker and does not leave the page.
                    onSetTime(hour, minute);
                    onBackPressed();
                }
            });
        }
    }

    protected abstract void onSetTime(int hour, int minute);

    @Override
    protected boolean isSubMenuPage() {
        return true;
    }

    protected void showTimePicker(int hour, int minute) {
        View timePickerArea = findViewById(R.id.IDTimePickerArea);
        if (null != timePickerArea) {
            TimePicker tp = findViewById(R.id.IDTimePicker);
            // The picker shows 12-hour time, but it still takes and returns hours 0–23.
            tp.setIs24HourView(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                tp.setHour(hour);
                tp.setMinute(minute);
            } else {
                tp.setCurrentHour(hour);
                tp.setCurrentMinute(minute);
            }

            timePickerArea.setVisibility(View.VISIBLE);
            // Set only after the overlay is shown, so a layout without the area never enters
            // setting mode.
            isInSetting = true;
        }
    }

    @Override
    protected boolean isShowUpdateSign() {
        return false;
    }
}
