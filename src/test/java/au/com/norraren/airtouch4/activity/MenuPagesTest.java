/*
 * Robolectric tests of the pages opened from the home screen's menus: zones, favourites and their
 * definition, help with its hidden system info, settings with the policy pages, zone naming and
 * service details. Each test starts from a fresh install with a running console and a home screen
 * already connected. Pages are opened through TestApp.open from the page before them, and that
 * earlier page stays alive, so a change made on a later page can be checked on it. Console replies
 * arrive asynchronously, so each change is checked with waitFor rather than asserted at once.
 */
package au.com.norraren.airtouch4.activity;

import static au.com.norraren.airtouch4.TestApp.image;
import static au.com.norraren.airtouch4.TestApp.open;
import static au.com.norraren.airtouch4.TestApp.row;
import static au.com.norraren.airtouch4.TestApp.text;
import static au.com.norraren.airtouch4.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.lang.ref.WeakReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import au.com.norraren.airtouch4.R;
import au.com.norraren.airtouch4.TestApp;
import au.com.norraren.airtouch4.data.AirTouchConfig;
import standin.ConsoleServer;
import standin.ConsoleState;

/** Jobs 11, 12, 16 to 19 and the read-only pages of job 1, from the home screen's menus. */
@RunWith(RobolectricTestRunner.class)
public class MenuPagesTest {
    private ConsoleServer console;
    /**
     * Rebuilt in every setUp, so no test sees another test's home screen.
     */
    private ACInfoActivity home;

    @Before
    public void setUp() throws Exception {
        // Order matters: the install is cleared first, then the console listens, and only then
        // does the home screen connect.
        TestApp.freshInstall();
        console = TestApp.startConsole(true);
        home = TestApp.startHome().get();
    }

    @After
    public void tearDown() throws Exception {
        TestApp.stopConsole(console);
    }

    /** Job 11: a zones page that has been closed is not kept alive once another one has opened. */
    @Test
    public void closedZonesPageIsFreed() throws Exception {
        // The first page is held only weakly; a second open and close replaces whatever still
        // refers to the first one.
        WeakReference<ZonesActivity> first = openAndCloseZones();
        openAndCloseZones();
        // Up to 20 rounds of garbage collection, each followed by 100 ms of app time, which is
        // about 2 seconds at most before the assertion.
        for (int i = 0; i < 20 && first.get() != null; i++) {
            System.gc();
            TestApp.run(100);
        }
        assertNull(first.get());
    }

    private WeakReference<ZonesActivity> openAndCloseZones() throws Exception {
        home.findViewById(R.id.IDMenuZones).performClick();
        // The intent is taken from the home screen's started-activity queue and used to build the
        // page, just as the system would.
        Intent intent = shadowOf(home).getNextStartedActivity();
        ActivityController<ZonesActivity> zones = Robolectric.buildActivity(ZonesActivity.class, intent).setup();
        TestApp.run(300);
        // The controller is local, so once the page is destroyed the returned weak reference is
        // the test's only hold on it.
        zones.pause().stop().destroy();
        return new WeakReference<>(zones.get());
    }

    /** Job 11: zones under their units; power, value and control mode reach the console. */
    @Test
    public void zones() throws Exception {
        ZonesActivity zones = open(home, R.id.IDMenuZones, ZonesActivity.class);
        ListView list = zones.findViewById(R.id.IDZonesList);
        // Eight rows mix unit rows with zone rows: row 0 carries Living, the name the home screen
        // shows as the unit name, and row 5 carries Upstairs.
        assertEquals(8, list.getAdapter().getCount());
        assertEquals("Living", text(row(zones, R.id.IDZonesList, 0), R.id.IDZoneName));
        View lounge = row(zones, R.id.IDZonesList, 1);
        assertEquals("Lounge", text(lounge, R.id.IDZoneName));
        // In degree mode the value shows the setpoint, 22, beside the measured temperature, 23.
        assertEquals("22", text(lounge, R.id.IDOnText));
        assertEquals("23", text(lounge, R.id.IDZoneTemperatureText));
        assertEquals(R.drawable.zone_bg_degree, image(lounge, R.id.IDTextBg));
        assertEquals(View.VISIBLE, lounge.findViewById(R.id.IDZoneProgram).getVisibility());
        assertEquals(R.drawable.zone_state_spill, image(row(zones, R.id.IDZonesList, 4), R.id.IDZoneState));
        assertEquals("Upstairs", text(row(zones, R.id.IDZonesList, 5), R.id.IDZoneName));
        assertEquals(R.drawable.zone_state_low_battery, image(row(zones, R.id.IDZonesList, 6), R.id.IDZoneState));

        // Setpoint up, then a tap on the value switches the sensor zone to percentage control.
        lounge.findViewById(R.id.IDZoneUp).performClick();
        // Rows are fetched again in each check instead of trusting the View held in lounge, since
        // the list may rebuild its rows when data arrives. One tap up moves the setpoint from 22
        // to 23.
        waitFor(() -> "23".equals(text(row(zones, R.id.IDZonesList, 1), R.id.IDOnText)));
        lounge.findViewById(R.id.IDTextBg).performClick();
        waitFor(() -> image(row(zones, R.id.IDZonesList, 1), R.id.IDTextBg) == R.drawable.zone_bg_percent);
        // In percentage mode the same zone shows 80, and one tap down gives 75, a step of 5.
        assertEquals("80", text(row(zones, R.id.IDZonesList, 1), R.id.IDOnText));
        row(zones, R.id.IDZonesList, 1).findViewById(R.id.IDZoneDown).performClick();
        waitFor(() -> "75".equals(text(row(zones, R.id.IDZonesList, 1), R.id.IDOnText)));

        // Dining is off and may turbo: the first tap on a value turns it on, power cycles on.
        View dining = row(zones, R.id.IDZonesList, 3);
        assertEquals(R.drawable.zone_power_off, image(dining, R.id.IDZonePower));
        // On a zone that is off, the first tap on the value turns it on at 40 and does not change
        // the value.
        dining.findViewById(R.id.IDZoneUp).performClick();
        waitFor(() -> image(row(zones, R.id.IDZonesList, 3), R.id.IDZonePower) == R.drawable.zone_power_on_c);
        assertEquals("40", text(row(zones, R.id.IDZonesList, 3), R.id.IDOnText));
        // Power taps cycle on, then turbo, then off: the first shows the turbo state and the
        // second shows power off.
        row(zones, R.id.IDZonesList, 3).findViewById(R.id.IDZonePower).performClick();
        waitFor(() -> image(row(zones, R.id.IDZonesList, 3), R.id.IDZoneState) == R.drawable.zone_state_turbo_on);
        row(zones, R.id.IDZonesList, 3).findViewById(R.id.IDZonePower).performClick();
        waitFor(() -> image(row(zones, R.id.IDZonesList, 3), R.id.IDZonePower) == R.drawable.zone_power_off);
    }

    /** Job 12: a favourite is turned on and shows as on; its name and zones are defined. */
    @Test
    public void favourites() throws Exception {
        FavouritesActivity favourites = open(home, R.id.IDMenuFav, FavouritesActivity.class);
        assertEquals(4, ((ListView) favourites.findViewById(R.id.IDFavouriteList)).getAdapter().getCount());
        View day = row(favourites, R.id.IDFavouriteList, 0);
        assertEquals("Day", text(day, R.id.IDItemName));
        assertEquals(R.drawable.fav_btn_off, image(day, R.id.IDFavOnOffBtn));
        // Row 2's button shows the not-available image rather than off.
        assertEquals(R.drawable.fav_btn_na, image(row(favourites, R.id.IDFavouriteList, 2), R.id.IDFavOnOffBtn));

        day.findViewById(R.id.IDFavOnOffBtn).performClick();
        // Once the favourite is on, the zones page opened from the favourites page shows the
        // favourite sign and its name.
        waitFor(() -> image(row(favourites, R.id.IDFavouriteList, 0), R.id.IDFavOnOffBtn) == R.drawable.fav_btn_on);
        ZonesActivity zones = open(favourites, R.id.IDMenuZones, ZonesActivity.class);
        assertEquals(View.VISIBLE, zones.findViewById(R.id.IDSignFav).getVisibility());
        assertEquals("Day", ((TextView) zones.findViewById(R.id.IDSignFavTxt)).getText().toString());

        row(favourites, R.id.IDFavouriteList, 0).findViewById(R.id.IDFavDefineBtn).performClick();
        // The define page is built from the intent the favourites page started for row 0.
        FavouriteDefineActivity define = Robolectric.buildActivity(FavouriteDefineActivity.class,
                shadowOf(favourites).getNextStartedActivity()).setup().get();
        TestApp.run(300);
        // The define page is numbered from 1 for the first row.
        assertEquals("Favourite 1", text(define.getWindow().getDecorView(), R.id.IDFavouriteNumber));
        define.findViewById(R.id.IDFavouriteNameText).performClick();
        EditText name = define.findViewById(R.id.IDFavouriteName);
        name.setText("Morning");
        // The done action sends the new name; the favourites list, still alive behind the define
        // page, shows it once the console answers.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> "Morning".equals(text(row(favourites, R.id.IDFavouriteList, 0), R.id.IDItemName)));

        assertEquals(R.drawable.fav_btn_off, image(row(define, R.id.IDGroupList, 2), R.id.IDFavOnOffBtn));
        row(define, R.id.IDGroupList, 2).findViewById(R.id.IDFavOnOffBtn).performClick();
        // Group row 2 is switched on, and the favourite's name on the define page stays as it was
        // set.
        waitFor(() -> image(row(define, R.id.IDGroupList, 2), R.id.IDFavOnOffBtn) == R.drawable.fav_btn_on);
        assertEquals("Morning", text(define.getWindow().getDecorView(), R.id.IDFavouriteNameText));
    }

    /** Job 16: the contact lines; a long press shows the system info. */
    @Test
    public void helpShowsSystemInfoOnLongPress() throws Exception {
        // A command's reply carries the unit error, which makes the app ask for its text.
        home.findViewById(R.id.IDBtnPower).performClick();
        // Gives the command's reply time to arrive before help opens, so the unit error text is
        // already known.
        TestApp.run(500);
        HelpActivity help = open(home, R.id.IDMenuHelp, HelpActivity.class);
        assertEquals(help.getString(R.string.help_tel_number), text(help.getWindow().getDecorView(), R.id.IDHelpTelNumber));
        View info = help.findViewById(R.id.IDTxtSysInfo);
        assertEquals(View.GONE, info.getVisibility());

        long t = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, with no ACTION_UP, so the finger stays down through the 2300
        // ms run and the press counts as long.
        help.findViewById(R.id.IDHelpPage).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        TestApp.run(2300);
        assertEquals(View.VISIBLE, info.getVisibility());
        String shown = ((TextView) info).getText().toString();
        // Each line is checked by substring, and the whole text is the failure message, so a
        // mismatch shows what was shown.
        assertTrue(shown, shown.contains("AC1 ctrl sensor: AC") && shown.contains("[8|0x8]"));
        assertTrue(shown, shown.contains("AC2 ctrl sensor temp: 19"));
        assertTrue(shown, shown.contains("E5 Filter needs cleaning"));
        assertTrue(shown, shown.contains("Hardware Ver: 1.0.0.0") && shown.contains("Firmware Ver: 1.0.0.7")
                && shown.contains("Console Ver: 1.0.2.1"));
        // A tap on the info hides it again.
        info.performClick();
        assertEquals(View.GONE, info.getVisibility());
    }

    /** Job 17: owner name, the two switches, IP and id, and the read-only policy pages. */
    @Test
    public void settings() throws Exception {
        SysSettingActivity settings = open(home, R.id.IDBtnSetting, SysSettingActivity.class);
        View page = settings.getWindow().getDecorView();
        assertEquals(TestApp.CONSOLE_IP, text(page, R.id.IDIPText));
        assertEquals(ConsoleState.ID, text(page, R.id.IDDevIDText));
        assertEquals("Smith Home", text(page, R.id.IDOwnerName));

        settings.findViewById(R.id.IDOwnerName).performClick();
        EditText owner = settings.findViewById(R.id.IDOwnerEdit);
        owner.setText("Jones");
        owner.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The owner name is sent to the console and saved as element 1 of the first saved device
        // entry.
        waitFor(() -> "Jones".equals(AirTouchConfig.instance().getSavedDevInfo().get(0)[1]));
        assertEquals("Jones", text(page, R.id.IDOwnerName));

        assertTrue(AirTouchConfig.instance().isShowTemperature());
        // The temperature switch changes the setting at once, so it is asserted without waitFor.
        settings.findViewById(R.id.IDDisplayTempBtn).performClick();
        assertFalse(AirTouchConfig.instance().isShowTemperature());
        assertEquals(R.drawable.check_button_unsel, image(page, R.id.IDDisplayTempBtn));
        // Single-console mode is on (the start reconnected to the last console): switch it off.
        assertEquals(R.drawable.check_button_unsel, image(page, R.id.IDMultipleBtn));
        settings.findViewById(R.id.IDMultipleBtn).performClick();
        assertTrue(AirTouchConfig.instance().isMultiple());
        assertEquals(R.drawable.check_button_sel, image(page, R.id.IDMultipleBtn));

        // Both policy pages open in read-only form: no Next button and no agree box, only the page
        // matching the link is visible, and the title repeats the link's text.
        for (int link : new int[] {R.id.IDTxtPrivacyPolicy, R.id.IDTxtTermsConditions}) {
            PPTCActivity pptc = open(settings, link, PPTCActivity.class);
            assertEquals(View.GONE, pptc.findViewById(R.id.IDBtnNext).getVisibility());
            assertEquals(View.GONE, pptc.findViewById(R.id.IDCbAgree).getVisibility());
            View shown = pptc.findViewById(link == R.id.IDTxtPrivacyPolicy ? R.id.IDPagePP : R.id.IDPageTC);
            assertEquals(View.VISIBLE, shown.getVisibility());
            assertEquals(((TextView) settings.findViewById(link)).getText().toString(),
                    text(pptc.getWindow().getDecorView(), R.id.IDTxtTitle));
            // Back returns to settings before the next link is tried.
            open(pptc, R.id.IDBtnBack, SysSettingActivity.class);
        }
    }

    /** Job 18: a zone renamed by typing and by picking a preset; the zones page shows it. */
    @Test
    public void naming() throws Exception {
        SysSettingActivity settings = open(home, R.id.IDBtnSetting, SysSettingActivity.class);
        SysNamingActivity naming = open(settings, R.id.IDSysMenuNaming, SysNamingActivity.class);
        // The naming page lists six zones, with no unit rows.
        assertEquals(6, ((ListView) naming.findViewById(R.id.IDZonesList)).getAdapter().getCount());
        View first = row(naming, R.id.IDZonesList, 0);
        assertEquals("Zone 1", text(first, R.id.IDZoneNumber));
        assertEquals("Lounge", text(first, R.id.IDZoneName));

        first.findViewById(R.id.IDZoneRename).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText edit = TestApp.findEdit(dialog.getWindow().getDecorView());
        edit.setText("Family room");
        // Input is cut to 8 characters: "Family room" has 11 and becomes "Family r".
        assertEquals("Family r", edit.getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Family r".equals(text(row(naming, R.id.IDZonesList, 0), R.id.IDZoneName)));

        row(naming, R.id.IDZonesList, 1).findViewById(R.id.IDZoneSelect).performClick();
        assertEquals(View.VISIBLE, naming.findViewById(R.id.IDZoneNameSelect).getVisibility());
        // Row 10 of the preset list is Study; picking it closes the list once the name is saved.
        row(naming, R.id.IDZoneSelectList, 10).findViewById(R.id.IDListItemText).performClick();
        waitFor(() -> "Study".equals(text(row(naming, R.id.IDZonesList, 1), R.id.IDZoneName)));
        assertEquals(View.GONE, naming.findViewById(R.id.IDZoneNameSelect).getVisibility());

        ZonesActivity zones = open(naming, R.id.IDMenuZones, ZonesActivity.class);
        // On the zones page row 0 is a unit, so naming rows 0 and 1 show up as zone rows 1 and 2.
        assertEquals("Family r", text(row(zones, R.id.IDZonesList, 1), R.id.IDZoneName));
        assertEquals("Study", text(row(zones, R.id.IDZonesList, 2), R.id.IDZoneName));
    }

    /** Job 19: installer, phone, service due and the update line. */
    @Test
    public void service() throws Exception {
        SysSettingActivity settings = open(home, R.id.IDBtnSetting, SysSettingActivity.class);
        SysServiceActivity service = open(settings, R.id.IDSysMenuService, SysServiceActivity.class);
        View page = service.getWindow().getDecorView();
        assertEquals("CoolFix", text(page, R.id.IDInstallerName));
        assertEquals("0298765432", text(page, R.id.IDTelNumber));
        // The due line joins the period and the due text with one space.
        assertEquals(service.getString(R.string.one_year) + " " + service.getString(R.string.service_due),
                text(page, R.id.IDDueInfo));
        assertEquals(View.VISIBLE, service.findViewById(R.id.IDUpateLine).getVisibility());
    }

}
