/*
 * Drives the app from a launch with no recorded agreement: InitActivity hands over to the
 * agreement page, whose Next leads back to InitActivity, which searches the Wi-Fi or logs in
 * through the cloud depending on start.login, and then ACInfoActivity opens. Each hop takes the
 * Intent the previous activity started, destroys that activity and builds the next from the
 * Intent, so only one screen is alive at a time. Between steps, TestApp.run advances the main
 * looper in real time so the app's network threads can finish before each capture.
 */
package au.com.norraren.airtouch4;

import static au.com.norraren.airtouch4.TestApp.nextStarted;
import static au.com.norraren.airtouch4.TestApp.run;
import static au.com.norraren.airtouch4.TestApp.runUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import au.com.norraren.airtouch4.activity.ACInfoActivity;
import au.com.norraren.airtouch4.activity.InitActivity;
import au.com.norraren.airtouch4.activity.PPTCActivity;
import standin.ConsoleState;

/**
 * The start: runs the app as its host does, from the launcher activity on a fresh install, and
 * writes each screen it reaches to target/screens. Run by stubs/start.sh, beside the console
 * stand-in in its network namespace and the cloud stand-in; -Dstart.login=cloud logs in through
 * the cloud instead of searching the Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    /**
     * Numbers the captures; the Wi-Fi path writes 01-agreement, 02-search, 03-consoles, 04-guide
     * and 05-home, and the cloud path writes 01-agreement, 02-login, 03-guide and 04-home.
     */
    private int screenCount = 0;

    @Test
    public void start() throws Exception {
        TestApp.joinWifi("10.44.0.1");   // this machine's side of the stand-in's /30
        // Unlike TestApp.freshInstall, nothing here marks the agreement as accepted, so this
        // InitActivity starts PPTCActivity; that Intent is read from the shadow before the
        // activity is torn down.
        ActivityController<InitActivity> init = Robolectric.buildActivity(InitActivity.class).setup();
        Intent next = shadowOf(init.get()).getNextStartedActivity();
        init.pause().stop().destroy();

        // First run: the agreement page, agreed to as a person would.
        ActivityController<PPTCActivity> pptc = Robolectric.buildActivity(PPTCActivity.class, next).setup();
        pptc.windowFocusChanged(true);
        // Half a second of real-time looper steps lets posted work reach the screen before it is
        // captured.
        run(500);
        screen(pptc.get(), "agreement");
        // The box is ticked before Next is tapped; the Intent that Next starts builds the second
        // InitActivity.
        pptc.get().findViewById(R.id.IDCbAgree).performClick();
        pptc.get().findViewById(R.id.IDBtnNext).performClick();
        next = shadowOf(pptc.get()).getNextStartedActivity();
        pptc.pause().stop().destroy();

        // The first screen, with window focus as a device gives it.
        if ("cloud".equals(System.getProperty("start.login"))) {
            ((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        }
        // When start.login is cloud, Wi-Fi was switched off just before this build, so this screen
        // shows the login fields instead of searching.
        init = Robolectric.buildActivity(InitActivity.class, next).setup();
        init.windowFocusChanged(true);
        run(500);
        if ("cloud".equals(System.getProperty("start.login"))) {
            // No Wi-Fi: the login page; the console's id and the cloud password, typed.
            ((EditText) init.get().findViewById(R.id.IDInputDeviceId)).setText(ConsoleState.ID);
            ((EditText) init.get().findViewById(R.id.IDInputPassword)).setText("1234");
            screen(init.get(), "login");
            init.get().findViewById(R.id.IDInitBtnConn).performClick();
        } else {
            // The Wi-Fi is searched; a tap on the console found connects to it.
            screen(init.get(), "search");
            ListView list = init.get().findViewById(R.id.IDInitLocalList);
            // The adapter stays null until the search fills it, hence both checks; the search gets
            // 10 s to find the console at the other host address of the /30.
            runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 10000);
            run(300);
            screen(init.get(), "consoles");
            // getView with no recycled view builds a fresh row for position 0, and the click goes
            // to that row's text view, not to the ListView.
            list.getAdapter().getView(0, null, list).findViewById(R.id.IDListItemText).performClick();
        }
        // Polls for up to 15 s while the connection completes; getNextStartedActivity consumes the
        // Intent, so it is taken only once, here.
        next = nextStarted(init.get(), 15000);
        init.pause().stop().destroy();
        ActivityController<ACInfoActivity> home = Robolectric.buildActivity(ACInfoActivity.class, next).setup();
        // 1.5 s lets the first replies from the console reach the home screen, which still shows
        // its guide overlay.
        run(1500);
        screen(home.get(), "guide");
        // Tapping the guide area dismisses it, so the last capture shows the plain home screen.
        home.get().findViewById(R.id.IDAreaGuideInfo).performClick();
        run(300);
        screen(home.get(), "home");
        home.pause().stop().destroy();
    }

    private void screen(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Draws the decor view into an ARGB_8888 bitmap of its laid-out size; a width or height of
        // 0 would make createBitmap throw.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // The counter is pre-incremented, so numbering starts at 01.
        File out = new File(String.format("target/screens/%02d-%s.png", ++screenCount, name));
        // mkdirs creates target/screens on first use; its false result when the directory already
        // exists is ignored.
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screen: " + out);
    }
}
