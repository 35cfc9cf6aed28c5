/*
 * Robolectric tests of the programs pages. startHome opens the home screen against a console that
 * reports either the old program firmware or the new one, and that choice decides whether the
 * programs menu opens ProgramOldActivity or ProgramNewActivity. The tests pick programs for zones
 * and units, set the old day timers, set the AC timers, and add, edit, copy, paste and delete new
 * programs before setting the program option. Times go through the shared picker in pickTime, and
 * temperatures through TestApp.enterInDialog, where an out-of-range value raises an error toast.
 */
package au.com.norraren.airtouch4.activity;

import static au.com.norraren.airtouch4.TestApp.image;
import static au.com.norraren.airtouch4.TestApp.open;
import static au.com.norraren.airtouch4.TestApp.row;
import static au.com.norraren.airtouch4.TestApp.started;
import static au.com.norraren.airtouch4.TestApp.text;
import static au.com.norraren.airtouch4.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import au.com.norraren.airtouch4.R;
import au.com.norraren.airtouch4.TestApp;
import au.com.norraren.airtouch4.data.AirTouchData;
import standin.ConsoleServer;

/** Jobs 13, 14 and 15: programs of old and new firmware, AC timers, program options. */
@RunWith(RobolectricTestRunner.class)
public class ProgramsTest {
    /**
     * Set by startHome in each test and stopped in tearDown.
     */
    private ConsoleServer console;

    private ACInfoActivity startHome(boolean newProgramFirmware) throws Exception {
        TestApp.freshInstall();
        console = TestApp.startConsole(newProgramFirmware);
        ACInfoActivity home = TestApp.startHome().get();
        // Taps the guide area once, so each test starts from the home screen in the same state.
        home.findViewById(R.id.IDAreaGuideInfo).performClick();
        return home;
    }

    @After
    public void tearDown() throws Exception {
        TestApp.stopConsole(console);
    }

    /**
     * Requires the picker area to be showing. The hour is given on a 24-hour clock, so 17 would
     * mean 05:00PM, and OK confirms the choice.
     */
    private static void pickTime(Activity activity, int hour, int minute) {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.IDTimePickerArea).getVisibility());
        TimePicker picker = activity.findViewById(R.id.IDTimePicker);
        picker.setHour(hour);
        picker.setMinute(minute);
        activity.findViewById(R.id.IDBtnOK).performClick();
    }

    /** Job 13: firmware 1.0.0.6 shows the old programs: pick one, then set its day timers. */
    @Test
    public void oldPrograms() throws Exception {
        ACInfoActivity home = startHome(false);
        ProgramOldActivity programs = open(home, R.id.IDMenuProgram, ProgramOldActivity.class);
        // Nine rows of zones and units, each row showing the program it follows.
        assertEquals(9, ((ListView) programs.findViewById(R.id.IDZoneAndACList)).getAdapter().getCount());
        assertEquals("Program 1", text(row(programs, R.id.IDZoneAndACList, 0), R.id.IDProgramName));
        assertEquals("No program", text(row(programs, R.id.IDZoneAndACList, 1), R.id.IDProgramName));
        assertEquals("Upstairs", text(row(programs, R.id.IDZoneAndACList, 8), R.id.IDItemName));

        // A zone, then a unit, each given a program from the selection page.
        row(programs, R.id.IDZoneAndACList, 1).findViewById(R.id.IDItemName).performClick();
        assertEquals(View.VISIBLE, programs.findViewById(R.id.IDProgramSelect).getVisibility());
        programs.findViewById(R.id.IDProgram3).performClick();
        waitFor(() -> "Program 3".equals(text(row(programs, R.id.IDZoneAndACList, 1), R.id.IDProgramName)));
        // A unit row opens the same selection from its program name; Program0 sets "No program".
        row(programs, R.id.IDZoneAndACList, 8).findViewById(R.id.IDProgramName).performClick();
        programs.findViewById(R.id.IDProgram0).performClick();
        waitFor(() -> "No program".equals(text(row(programs, R.id.IDZoneAndACList, 8), R.id.IDProgramName)));

        row(programs, R.id.IDZoneAndACList, 0).findViewById(R.id.IDSettingBtn).performClick();
        // started builds the page from the intent the list page started.
        ProgramOldItemSetActivity set = started(programs, ProgramOldItemSetActivity.class);
        assertEquals("Program 1", text(set.getWindow().getDecorView(), R.id.IDProgramName));
        View on = row(set, R.id.IDProgramList, 0);
        assertEquals("06:30AM", text(on, R.id.IDProgramTimeTxt));
        assertEquals("22", text(on, R.id.IDProgramTemperatureTxt));

        on.findViewById(R.id.IDProgramTimeTxt).performClick();
        // 7 and 45 show as "07:45AM" once the console confirms.
        pickTime(set, 7, 45);
        waitFor(() -> "07:45AM".equals(text(row(set, R.id.IDProgramList, 0), R.id.IDProgramTimeTxt)));

        row(set, R.id.IDProgramList, 0).findViewById(R.id.IDProgramTemperatureTxt).performClick();
        // 35 is rejected with the error toast and the value stays; 24 is then accepted.
        TestApp.enterInDialog("35");
        waitFor(() -> set.getString(R.string.set_temperature_error).equals(ShadowToast.getTextOfLatestToast()));
        row(set, R.id.IDProgramList, 0).findViewById(R.id.IDProgramTemperatureTxt).performClick();
        TestApp.enterInDialog("24");
        waitFor(() -> "24".equals(text(row(set, R.id.IDProgramList, 0), R.id.IDProgramTemperatureTxt)));

        // Turning a timer off leaves its time shown as none.
        row(set, R.id.IDProgramList, 1).findViewById(R.id.IDProgramBtn).performClick();
        waitFor(() -> image(row(set, R.id.IDProgramList, 1), R.id.IDProgramBtn) == R.drawable.program_timer_off);
        assertEquals(set.getString(R.string.none), text(row(set, R.id.IDProgramList, 1), R.id.IDProgramTimeTxt));

        // Another day shows that day's timers: the second timer runs on weekdays only.
        assertEquals("05:00PM", text(row(set, R.id.IDProgramList, 2), R.id.IDProgramTimeTxt));
        set.findViewById(R.id.IDProgramMenuSat).performClick();
        assertEquals(set.getString(R.string.none), text(row(set, R.id.IDProgramList, 2), R.id.IDProgramTimeTxt));
        assertEquals("06:30AM", text(row(set, R.id.IDProgramList, 0), R.id.IDProgramTimeTxt));
    }

    /** Job 14: the AC timers page sets a unit's timer time and enables or disables it. */
    @Test
    public void acTimers() throws Exception {
        ACInfoActivity home = startHome(true);
        ProgramNewActivity programs = open(home, R.id.IDMenuProgram, ProgramNewActivity.class);
        ProgramACTimerActivity timers = open(programs, R.id.IDACTimerSetting, ProgramACTimerActivity.class);
        // Four rows, with the Living unit's first timer at row 0.
        assertEquals(4, ((ListView) timers.findViewById(R.id.IDACTimerList)).getAdapter().getCount());
        View livingOn = row(timers, R.id.IDACTimerList, 0);
        assertEquals("Living", text(livingOn, R.id.IDACName));
        assertEquals(timers.getString(R.string.none), text(livingOn, R.id.IDTime));

        // Enabling a timer with no time shows the console's 07:30AM.
        livingOn.findViewById(R.id.IDTimerOnOffBtn).performClick();
        waitFor(() -> "07:30AM".equals(text(row(timers, R.id.IDACTimerList, 0), R.id.IDTime)));
        row(timers, R.id.IDACTimerList, 0).findViewById(R.id.IDTime).performClick();
        pickTime(timers, 6, 15);
        waitFor(() -> "06:15AM".equals(text(row(timers, R.id.IDACTimerList, 0), R.id.IDTime)));
        // A second press disables the timer again, shown by the off image.
        row(timers, R.id.IDACTimerList, 0).findViewById(R.id.IDTimerOnOffBtn).performClick();
        waitFor(() -> image(row(timers, R.id.IDACTimerList, 0), R.id.IDTimerOnOffBtn) == R.drawable.program_timer_off);
    }

    /** Job 15: firmware 1.0.0.7 shows the new programs: add, edit, copy and paste, delete, option. */
    @Test
    public void newPrograms() throws Exception {
        ACInfoActivity home = startHome(true);
        ProgramNewActivity programs = open(home, R.id.IDMenuProgram, ProgramNewActivity.class);
        // Two programs plus a last row that adds one.
        assertEquals(3, ((ListView) programs.findViewById(R.id.IDProgramList)).getAdapter().getCount());
        assertEquals("Morning", text(row(programs, R.id.IDProgramList, 0), R.id.IDItemName));

        // The extra row adds a program, which then opens.
        row(programs, R.id.IDProgramList, 2).findViewById(R.id.IDItemName).performClick();
        // peekNextStartedActivity leaves the intent queued, so started can still take it.
        TestApp.runUntil(() -> shadowOf(programs).peekNextStartedActivity() != null, 5000);
        ProgramNewItemSetActivity added = started(programs, ProgramNewItemSetActivity.class);
        // Adding makes three programs.
        assertEquals(3, AirTouchData.instance().getProgramCount());
        added.onBackPressed();

        // Program 1: name, enable, times, temperature, days, zones and units.
        row(programs, R.id.IDProgramList, 0).findViewById(R.id.IDSettingBtn).performClick();
        ProgramNewItemSetActivity set = started(programs, ProgramNewItemSetActivity.class);
        View page = set.getWindow().getDecorView();
        set.findViewById(R.id.IDProgramName).performClick();
        EditText name = set.findViewById(R.id.IDEditProgramName);
        name.setText("Wake");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The app sends the name padded with spaces; it comes back as sent.
        waitFor(() -> "Wake".equals(AirTouchData.instance().getProgramNewData(0).getName().trim()));

        set.findViewById(R.id.IDProgramOnTimeText).performClick();
        pickTime(set, 5, 45);
        // The label puts three spaces between "Time" and the time.
        waitFor(() -> "Time   05:45AM".equals(text(page, R.id.IDProgramOnTimeText)));

        set.findViewById(R.id.IDProgramTemperatureTxt).performClick();
        // 40 is rejected with the error toast, and 25 is then accepted.
        TestApp.enterInDialog("40");
        waitFor(() -> set.getString(R.string.set_temperature_error).equals(ShadowToast.getTextOfLatestToast()));
        set.findViewById(R.id.IDProgramTemperatureTxt).performClick();
        TestApp.enterInDialog("25");
        waitFor(() -> "25".equals(text(page, R.id.IDProgramTemperatureTxt)));

        set.findViewById(R.id.IDCbRepeatSaturday).performClick();
        waitFor(() -> image(page, R.id.IDCbRepeatSaturday) == R.drawable.check_button_sel);
        // Every day also selects Sunday.
        set.findViewById(R.id.IDCbRepeatEveryDay).performClick();
        waitFor(() -> image(page, R.id.IDCbRepeatSunday) == R.drawable.check_button_sel);
        assertEquals("Dining", text(page, R.id.IDTxtProgramGroup3));
        set.findViewById(R.id.IDCbProgramGroup3).performClick();
        waitFor(() -> image(page, R.id.IDCbProgramGroup3) == R.drawable.check_button_sel);
        set.findViewById(R.id.IDCbProgramAC2).performClick();
        waitFor(() -> image(page, R.id.IDCbProgramAC2) == R.drawable.check_button_sel);
        // AC3 is hidden, since the console has only two units.
        assertEquals(View.GONE, set.findViewById(R.id.IDCbProgramAC3).getVisibility());

        // The button shows the enable image while the program is disabled, and a second press
        // restores it.
        set.findViewById(R.id.IDProgramBtnDisable).performClick();
        waitFor(() -> image(page, R.id.IDProgramBtnDisable) == R.drawable.program_btn_enable);
        set.findViewById(R.id.IDProgramBtnDisable).performClick();
        waitFor(() -> image(page, R.id.IDProgramBtnDisable) == R.drawable.program_btn_disable);

        // Copy it, paste it over program 2, then delete program 2.
        set.findViewById(R.id.IDProgramBtnCopy).performClick();
        // Copying makes the paste button show its active image.
        assertEquals(R.drawable.program_btn_paste, image(page, R.id.IDProgramBtnPaste));
        set.onBackPressed();
        // Takes the intent queued by going back, so the queue is empty before the next tap.
        started(set, ProgramNewActivity.class);
        row(programs, R.id.IDProgramList, 1).findViewById(R.id.IDSettingBtn).performClick();
        ProgramNewItemSetActivity second = started(programs, ProgramNewItemSetActivity.class);
        assertEquals("Evening", text(second.getWindow().getDecorView(), R.id.IDProgramName));
        second.findViewById(R.id.IDProgramBtnPaste).performClick();
        // Pasting over program 2 takes program 1's name and time, and program 1 keeps its name.
        waitFor(() -> "Wake".equals(text(second.getWindow().getDecorView(), R.id.IDProgramName).trim()));
        assertEquals("Time   05:45AM", text(second.getWindow().getDecorView(), R.id.IDProgramOnTimeText));
        assertEquals("Wake", AirTouchData.instance().getProgramNewData(0).getName().trim());

        second.findViewById(R.id.IDProgramBtnDelete).performClick();
        started(second, ProgramNewActivity.class);
        // Delete goes back to the list, and the count returns to two.
        waitFor(() -> AirTouchData.instance().getProgramCount() == 2);

        // The option page: AC linked to groups.
        ProgramOptionActivity option = open(programs, R.id.IDProgramOptionSetting, ProgramOptionActivity.class);
        View optionPage = option.getWindow().getDecorView();
        assertEquals(R.drawable.check_button_unsel, image(optionPage, R.id.IDLinkACToGroupBtn));
        option.findViewById(R.id.IDLinkACToGroupBtn).performClick();
        waitFor(() -> image(optionPage, R.id.IDLinkACToGroupBtn) == R.drawable.check_button_sel);
        // Turning the option on is checked both on the page and in AirTouchData.
        assertTrue(AirTouchData.instance().isLinkAcToGroups());
    }
}
