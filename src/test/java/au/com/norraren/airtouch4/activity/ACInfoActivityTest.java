/*
 * Tests the home screen against a console server running in the same JVM. Each test starts from a
 * fresh install with the console up and ACInfoActivity opened by TestApp.startHome; it then taps,
 * drags or long-presses controls and polls until the console's reply changes what the screen
 * shows. tearDown closes the console and drops the connection after every test.
 */
package au.com.norraren.airtouch4.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.LocalTime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import au.com.norraren.airtouch4.R;
import au.com.norraren.airtouch4.TestApp;
import au.com.norraren.airtouch4.control.DurationTimerNumberPicker;
import au.com.norraren.airtouch4.data.AirTouchConfig;
import au.com.norraren.airtouch4.data.TimerData;
import au.com.norraren.airtouch4.tools.CommTool;
import standin.ConsoleServer;

@RunWith(RobolectricTestRunner.class)
public class ACInfoActivityTest {
    private Context context;
    private ConsoleServer console;
    private ACInfoActivity home;

    @Before
    public void setUp() throws Exception {
        context = TestApp.freshInstall();
        // The console must be up before startHome, which waits for the connection to it.
        console = TestApp.startConsole(true);
        home = TestApp.startHome().get();
    }

    @After
    public void tearDown() throws Exception {
        TestApp.stopConsole(console);
    }

    private static int imageOf(Activity activity, int id) {
        return TestApp.image(activity.getWindow().getDecorView(), id);
    }

    private static String textOf(Activity activity, int id) {
        return TestApp.text(activity.getWindow().getDecorView(), id);
    }

    /** Waits for the console's reply to change what the screen shows. */
    private static void waitForImage(Activity activity, int id, int image) throws InterruptedException {
        // 5 s covers a frame's round trip to the console and back.
        TestApp.runUntil(() -> imageOf(activity, id) == image, 5000);
    }

    /** Job 8: the guide shows once; the next-unit button moves to the other unit. */
    @Test
    public void switchesToOtherUnit() throws Exception {
        View guide = home.findViewById(R.id.IDAreaGuideInfo);
        assertEquals(View.VISIBLE, guide.getVisibility());
        guide.performClick();
        // One tap hides the guide and clears the showGuide setting, which is why the other unit's
        // screen below starts without it.
        assertTrue(guide.getVisibility() != View.VISIBLE);
        assertTrue(!AirTouchConfig.instance().getShowGuide());

        home.findViewById(R.id.IDACUnitNextBtn).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        // The next-unit button starts NextACInfoActivity, which the test then builds from that
        // Intent.
        assertEquals(NextACInfoActivity.class.getName(), next.getComponent().getClassName());
        NextACInfoActivity other = Robolectric.buildActivity(NextACInfoActivity.class, next).setup().get();
        TestApp.run(500);

        assertEquals(View.GONE, other.findViewById(R.id.IDAreaGuideInfo).getVisibility());
        // The second unit's data comes from the console: its name, off in heat mode, with its
        // error sign shown.
        assertEquals("Upstairs", textOf(other, R.id.IDACUnitName));
        assertEquals(R.drawable.acinfo_power_off_heat, imageOf(other, R.id.IDBtnPower));
        assertEquals(View.VISIBLE, other.findViewById(R.id.IDSignACError).getVisibility());
        // The modes this unit supports (no dry), its own mode (heat) selected.
        assertEquals(R.drawable.acinfo_mode_cool, imageOf(other, R.id.IDMode1));
        assertEquals(R.drawable.acinfo_mode_heat_s, imageOf(other, R.id.IDMode2));
        assertEquals(R.drawable.acinfo_mode_fan, imageOf(other, R.id.IDMode3));
        assertEquals(R.drawable.acinfo_auto, imageOf(other, R.id.IDMode4));

        other.findViewById(R.id.IDACUnitLastBtn).performClick();
        // The last-unit button leads back to ACInfoActivity.
        assertEquals(ACInfoActivity.class.getName(),
                shadowOf(other).getNextStartedActivity().getComponent().getClassName());
    }

    /** Job 9: power, mode and fan speed reach the console and come back on the screen. */
    @Test
    public void powerModeAndFanSpeed() throws Exception {
        home.findViewById(R.id.IDBtnPower).performClick();
        // The unit starts on in cool mode; each image wait shows the console applied the change
        // and replied, not just that the tap was seen.
        waitForImage(home, R.id.IDBtnPower, R.drawable.acinfo_power_off_cool);
        home.findViewById(R.id.IDBtnPower).performClick();
        waitForImage(home, R.id.IDBtnPower, R.drawable.acinfo_power_on_cool);

        // The first tap opens the mode menu, a tap on heat chooses it.
        home.findViewById(R.id.IDMode1).performClick();
        // 300 ms lets the opened menu show its other entries before the second tap.
        TestApp.run(300);
        home.findViewById(R.id.IDMode2).performClick();
        waitForImage(home, R.id.IDMode2, R.drawable.acinfo_mode_heat_s);
        // The power drawable follows the mode, so it turns from cool to heat without a power tap.
        assertEquals(R.drawable.acinfo_power_on_heat, imageOf(home, R.id.IDBtnPower));

        // Fan speeds of this unit: low, med, high, auto; low is on.
        home.findViewById(R.id.IDFan1).performClick();
        TestApp.run(300);
        home.findViewById(R.id.IDFan2).performClick();
        waitForImage(home, R.id.IDFan2, R.drawable.acinfo_fan_speed2_h);
        assertEquals(View.VISIBLE, home.findViewById(R.id.IDFan2).getVisibility());
        // After a choice, the menu collapses so that only the chosen speed's button stays visible.
        assertTrue(home.findViewById(R.id.IDFan1).getVisibility() != View.VISIBLE);

        // The menu folds onto the mode tapped, before any reply (none here: no connection).
        CommTool.instance().setConnection(null);
        home.findViewById(R.id.IDMode2).performClick();
        TestApp.run(300);
        home.findViewById(R.id.IDMode1).performClick();
        // No reply can arrive, so the visibility checked next comes from the app folding the menu
        // by itself.
        TestApp.run(500);
        assertEquals(View.VISIBLE, home.findViewById(R.id.IDMode1).getVisibility());
        assertTrue(home.findViewById(R.id.IDMode2).getVisibility() != View.VISIBLE);
    }

    /** Job 9: the setpoint is dragged down within the unit's limits, and capped going up. */
    @Test
    public void setpointIsDraggedWithinLimits() throws Exception {
        home.findViewById(R.id.IDAreaGuideInfo).performClick();
        View button = home.findViewById(R.id.IDSetpointCtrlBtn);
        // 4000 px down is far past any range, so the setpoint must stop at the unit's lowest
        // value.
        drag(button, 4000);
        // The unit's lowest setpoint is 16; the console applies it and it comes back.
        TestApp.runUntil(() -> "16".equals(textOf(home, R.id.IDTextSetpoint)), 5000);
        // A further 500 ms and a repeat check show that 16 is where the value settles, not a value
        // it passed through.
        TestApp.run(500);
        assertEquals("16", textOf(home, R.id.IDTextSetpoint));

        // In cool mode a zone at 22 caps the unit's setpoint: the limit is shown.
        drag(button, -4000);
        // The upward drag would overshoot any range, so reaching exactly 22 along with the
        // setpoint_limit toast shows the value was capped.
        TestApp.runUntil(() -> "22".equals(textOf(home, R.id.IDTextSetpoint)), 5000);
        assertEquals(context.getString(R.string.setpoint_limit), ShadowToast.getTextOfLatestToast());
    }

    private void drag(View button, int dy) throws InterruptedException {
        int[] at = new int[2];
        button.getLocationInWindow(at);
        // The drag starts at the button's centre, in window coordinates.
        float x = at[0] + button.getWidth() / 2f;
        float y = at[1] + button.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Events go straight to the activity's onTouchEvent rather than through
        // dispatchTouchEvent, so only the activity's own handler sees them; all of them carry time
        // t.
        home.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves of a tenth of dy each: with dy 4000 they land at y + 400, y + 800, up to y
            // + 4000.
            home.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
        }
        home.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y + dy, 0));
        TestApp.run(100);
    }

    /** Job 10: a long press on power sets a duration timer; the cancel dialog clears timers. */
    @Test
    public void durationTimerIsSetAndCancelled() throws Exception {
        View timerSign = home.findViewById(R.id.IDSignACTimer);
        assertEquals(View.GONE, timerSign.getVisibility());

        setDuration(1, 2);   // 1 h 30 min
        // The sign appears only after the console reports the timer back.
        TestApp.runUntil(() -> timerSign.getVisibility() == View.VISIBLE, 5000);
        // The unit is on, so the timer turns it off: the off timer is now + 1:30.
        timerSign.performClick();
        LocalTime off = LocalTime.now().plusMinutes(90);
        String time = textOf(home, R.id.IDTxtACTimerOff);
        // The console sets the timer before now is read here, so a minute boundary crossed in
        // between is allowed: set at 10:14:59 and read at 10:15:00, the screen shows 11:44 while
        // off is 11:45.
        assertTrue(time, time.equals(timeText(off)) || time.equals(timeText(off.minusMinutes(1))));
        assertEquals(context.getString(R.string.none), textOf(home, R.id.IDTxtACTimerOn));

        // Cancel the current timer (the default choice).
        home.findViewById(R.id.IDTxtClearTimerOK).performClick();
        TestApp.runUntil(() -> timerSign.getVisibility() == View.GONE, 5000);

        // 0 h 0 min sends the timer-enable form, which sets no timer.
        setDuration(1, 0);
        // A 1 h timer is set first, so that clearing it with 0 h 0 min can be observed.
        TestApp.runUntil(() -> timerSign.getVisibility() == View.VISIBLE, 5000);
        setDuration(0, 0);
        TestApp.runUntil(() -> timerSign.getVisibility() == View.GONE, 5000);

        // The unit's timers, then all units' timers.
        for (int choice : new int[] {R.id.IDTxtDeleteACTimer, R.id.IDTxtDeleteAllTimer}) {
            // A 2 h timer each round, then cleared through the chosen option and the same OK
            // button.
            setDuration(2, 1);
            TestApp.runUntil(() -> timerSign.getVisibility() == View.VISIBLE, 5000);
            timerSign.performClick();
            home.findViewById(choice).performClick();
            home.findViewById(R.id.IDTxtClearTimerOK).performClick();
            TestApp.runUntil(() -> timerSign.getVisibility() == View.GONE, 5000);
        }
    }

    private static String timeText(LocalTime time) {
        TimerData timer = new TimerData();
        // Formats through TimerData, so the expected text matches the app's own time format.
        timer.setTime(time.getHour(), time.getMinute());
        return timer.getTime();
    }

    private void setDuration(int hourIndex, int minuteIndex) throws InterruptedException {
        View power = home.findViewById(R.id.IDBtnPower);
        long t = SystemClock.uptimeMillis();
        // Dispatched to the power button at its local (5, 5); 900 ms of looper time before the up
        // event lets the long press fire and open the duration picker.
        power.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        TestApp.run(900);
        power.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(View.VISIBLE, home.findViewById(R.id.IDAreaDurationTimer).getVisibility());
        // The title names the unit and OFF, since the unit is on.
        assertEquals("Set Living turn OFF in:", textOf(home, R.id.IDTxtDurationTimerTitle));
        ((DurationTimerNumberPicker) home.findViewById(R.id.IDPickerHour)).setValue(hourIndex);
        ((DurationTimerNumberPicker) home.findViewById(R.id.IDPickerMinute)).setValue(minuteIndex);
        home.findViewById(R.id.IDTxtDurationTimerOK).performClick();
        // OK hides the picker at once, before any reply.
        assertEquals(View.GONE, home.findViewById(R.id.IDAreaDurationTimer).getVisibility());
    }
}
