/*
 * Robolectric tests of the first screen, InitActivity, run against a ConsoleServer that TestApp
 * starts before each test and stops after it. The tests cover finding, listing and tapping the
 * console to reach its home screen, reconnecting on a later start, having no Wi-Fi address, a
 * console that refuses the connection, the help dialog, and a lost connection that returns to the
 * first screen. Each test builds only the activities it needs from the intents the app starts, and
 * drives time with TestApp's run and wait helpers.
 */
package au.com.norraren.airtouch4.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import au.com.norraren.airtouch4.R;
import au.com.norraren.airtouch4.TestApp;
import au.com.norraren.airtouch4.data.AirTouchConfig;
import standin.ConsoleServer;
import standin.ConsoleState;

@RunWith(RobolectricTestRunner.class)
public class InitActivityTest {
    private Context context;
    private ConsoleServer console;
    /**
     * Set only by startInit, so tearDown finishes InitActivity only in tests that built it; it
     * stays null in tests that start from the home screen.
     */
    private ActivityController<InitActivity> init;

    @Before
    public void setUp() throws Exception {
        // Each test starts from a fresh install, and the returned context is used for system
        // services and string resources.
        context = TestApp.freshInstall();
        // The console server listens before any activity starts; true is the same flag
        // ProgramsTest passes as newProgramFirmware.
        console = TestApp.startConsole(true);
    }

    @After
    public void tearDown() throws Exception {
        TestApp.stopConsole(console);
        // Skipped when the activity was never built or has already been destroyed, because
        // destroying it a second time through the controller would go past the end of its
        // lifecycle.
        if (init != null && !init.get().isDestroyed()) {
            init.pause().stop().destroy();
        }
    }

    private InitActivity startInit() {
        // setup() runs create, start, resume and visible; window focus is then reported as it
        // would be once the window shows.
        init = Robolectric.buildActivity(InitActivity.class).setup();
        init.windowFocusChanged(true);
        return init.get();
    }

    /** Job 2: search, list the console under its default name, tap it, land on its home screen. */
    @Test
    public void findsListsAndConnectsToLocalConsole() throws Exception {
        InitActivity activity = startInit();
        ListView list = activity.findViewById(R.id.IDInitLocalList);
        // Answers the app's search until the adapter holds exactly one console, giving up after
        // 5000 ms.
        TestApp.answerSearchUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 5000);
        View item = list.getAdapter().getView(0, null, list);
        TextView text = item.findViewById(R.id.IDListItemText);
        // The label joins the default name and the console id, for example "AirTouch4 (" + ID +
        // ")".
        assertEquals("AirTouch4 (" + ConsoleState.ID + ")", text.getText().toString());
        text.performClick();

        // Waits up to 10000 ms for the next activity the init page starts, so the connection can
        // finish first.
        Intent home = TestApp.nextStarted(activity, 10000);
        assertEquals(ACInfoActivity.class.getName(), home.getComponent().getClassName());
        // After connecting, the saved configuration holds the console's address and protocol
        // version 4.
        assertEquals(TestApp.CONSOLE_IP, AirTouchConfig.instance().getDefaultIP());
        assertEquals(4, AirTouchConfig.instance().getDefaultVersion());

        // The home screen is built from the very intent the app started, so any extras it carries
        // reach ACInfoActivity.
        ACInfoActivity ac = Robolectric.buildActivity(ACInfoActivity.class, home).setup().get();
        // Gives the home screen 300 ms to receive the console's state before its views are read.
        TestApp.run(300);
        assertEquals("Living", ((TextView) ac.findViewById(R.id.IDACUnitName)).getText().toString());
        assertEquals("22", ((TextView) ac.findViewById(R.id.IDTextSetpoint)).getText().toString());
        assertEquals("24", ((TextView) ac.findViewById(R.id.IDTextTemp)).getText().toString());
        // Power, mode and fan are checked by the drawable resource each button shows.
        assertEquals(R.drawable.acinfo_power_on_cool, imageOf(ac, R.id.IDBtnPower));
        assertEquals(R.drawable.acinfo_mode_cool_s, imageOf(ac, R.id.IDMode1));
        assertEquals(R.drawable.acinfo_fan_speed1_c, imageOf(ac, R.id.IDFan1));
        assertEquals(View.GONE, ac.findViewById(R.id.IDSignACError).getVisibility());
        assertEquals(View.GONE, ac.findViewById(R.id.IDSignInternet).getVisibility());
    }

    /** Job 3: with one console (multiple off), the next start reconnects straight to it. */
    @Test
    public void singleModeReconnectsToLastConsole() throws Exception {
        // startHome reaches the home screen with no search, and the saved last id matches the
        // console's.
        ACInfoActivity home = TestApp.startHome().get();
        assertEquals("Living", ((TextView) home.findViewById(R.id.IDACUnitName)).getText().toString());
        assertEquals(ConsoleState.ID, AirTouchConfig.instance().getLastID());
    }

    /** Without a Wi-Fi address there is nothing to search: the login page shows. */
    @Test
    public void noWifiGoesToLoginPage() throws Exception {
        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // With Wi-Fi off, the login area replaces the local list, and no search is answered.
        InitActivity activity = startInit();
        TestApp.run(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.IDInitLoginNewArea).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.IDInitLocalListArea).getVisibility());
    }

    /** A console that is found but refuses the connection: the error shows, no home screen. */
    @Test
    public void consoleThatDoesNotAnswerShowsError() throws Exception {
        // The server is closed before the activity starts, so the app's connection attempt fails.
        console.close();
        InitActivity activity = startInit();
        String error = context.getString(R.string.login_error);
        // The search is still answered, and the wait lasts up to 15000 ms until the login error
        // toast appears.
        TestApp.answerSearchUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()), 15000);
        // No activity was started, so the failed connection never opened the home screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Job 7: the help button shows the help text. */
    @Test
    public void helpButtonShowsHelp() throws Exception {
        InitActivity activity = startInit();
        activity.findViewById(R.id.IDInitHelp).performClick();
        // The help text is read from the message view of the latest dialog shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(context.getString(R.string.help_content), message.getText().toString());
    }

    /** Job 20: the console goes away; the home screen retries, then returns to the first screen. */
    @Test
    public void lostConnectionReturnsToFirstScreen() throws Exception {
        ACInfoActivity home = TestApp.startHome().get();
        // Lets the home screen settle on a live connection before the console goes away.
        TestApp.run(500);

        console.close();
        // The wait is up to 25000 ms, longer than elsewhere, to cover the home screen's retries
        // before it gives up.
        Intent back = TestApp.nextStarted(home, 25000);
        assertEquals(InitActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(context.getString(R.string.conn_lost), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Looks the image up from the decor view, so any view in the activity's window can be checked.
     */
    private static int imageOf(android.app.Activity activity, int id) {
        return TestApp.image(activity.getWindow().getDecorView(), id);
    }
}
