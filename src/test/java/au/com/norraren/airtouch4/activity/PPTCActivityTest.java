/*
 * Robolectric test of the policy and terms agreement on first run. With no agreement saved,
 * InitActivity finishes at once and starts PPTCActivity; the Next button there follows the agree
 * box, and pressing it returns to InitActivity. After TestApp.restart the saved configuration
 * holds PPTCActivity.version, so a new InitActivity no longer finishes at once.
 */
package au.com.norraren.airtouch4.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.widget.Button;
import android.widget.CheckBox;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import au.com.norraren.airtouch4.R;
import au.com.norraren.airtouch4.TestApp;
import au.com.norraren.airtouch4.data.AirTouchConfig;

@RunWith(RobolectricTestRunner.class)
public class PPTCActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Wi-Fi is switched off, so no search starts; the test is only about the agreement gate.
        TestApp.restart();
        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
    }

    @Test
    public void firstRunAgreesThenGoesOn() throws Exception {
        ActivityController<InitActivity> init = Robolectric.buildActivity(InitActivity.class).setup();
        // With no saved agreement, the init page sends the user to the agreement page and finishes
        // itself.
        Intent toAgreement = shadowOf(init.get()).getNextStartedActivity();
        assertEquals(PPTCActivity.class.getName(), toAgreement.getComponent().getClassName());
        assertTrue(init.get().isFinishing());
        init.pause().stop().destroy();

        PPTCActivity pptc = Robolectric.buildActivity(PPTCActivity.class, toAgreement).setup().get();
        Button next = pptc.findViewById(R.id.IDBtnNext);
        CheckBox agree = pptc.findViewById(R.id.IDCbAgree);
        // Next is disabled until the box is checked, and a second tap that unchecks it disables
        // Next again.
        assertFalse(next.isEnabled());

        agree.performClick();
        assertTrue(next.isEnabled());
        agree.performClick();
        assertFalse(next.isEnabled());
        // A third tap checks the box again before Next is pressed.
        agree.performClick();
        next.performClick();

        assertTrue(pptc.isFinishing());
        assertEquals(InitActivity.class.getName(),
                shadowOf(pptc).getNextStartedActivity().getComponent().getClassName());

        // The agreed version is kept in the saved configuration, so a new start goes on past it.
        TestApp.restart();
        // The restart reloads the configuration, which proves the agreement was saved and not just
        // held in memory.
        assertEquals(PPTCActivity.version, AirTouchConfig.instance().getAgreedPPTC());
        init = Robolectric.buildActivity(InitActivity.class).setup();
        // Not finishing shows the init page has gone on past the agreement check.
        assertFalse(init.get().isFinishing());
        init.pause().stop().destroy();
    }
}
