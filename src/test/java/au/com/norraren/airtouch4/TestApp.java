/*
 * Helpers the tests share to play the host around the app. restart and freshInstall null the app's
 * singletons by reflection and reload the configuration; joinWifi and ip feed the Wi-Fi shadow a
 * /30 address. run, runUntil and nextStarted advance the paused main looper in 50 ms real-time
 * steps, so work posted by the app's threads actually runs. startHome, open and started build each
 * next activity from the Intent the previous one started; the rest read views, type into dialogs,
 * and send the console's search answer over UDP.
 */
package au.com.norraren.airtouch4;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import au.com.norraren.airtouch4.activity.ACInfoActivity;
import au.com.norraren.airtouch4.activity.InitActivity;
import au.com.norraren.airtouch4.activity.PPTCActivity;
import au.com.norraren.airtouch4.data.AirTouchConfig;
import au.com.norraren.airtouch4.data.AirTouchData;
import au.com.norraren.airtouch4.tools.ActivityManageTool;
import au.com.norraren.airtouch4.tools.CommTool;
import standin.ConsoleServer;
import standin.ConsoleState;

/**
 * The host's side of the tests: a fresh install, the simulated Wi-Fi, the main looper kept going
 * in real time while the app's threads work, and the console's answer to the search.
 */
public final class TestApp {
    /** The console stand-in listens here; the app's Wi-Fi is 127.0.0.1/30, so it probes it. */
    public static final String CONSOLE_IP = "127.0.0.2";

    private TestApp() {
    }

    /** A fresh install whose user has agreed to the policy and terms, on the loopback Wi-Fi. */
    public static Context freshInstall() throws Exception {
        Context context = restart();
        // Recording the current PPTCActivity version as agreed lets InitActivity start without the
        // agreement page, which AppStart still sees because it does not call this.
        AirTouchConfig.instance().setAgreedPPTC(PPTCActivity.version);
        return context;
    }

    /** The app started again: its singletons anew, its configuration read back from its file. */
    public static Context restart() throws Exception {
        // The old CommTool drops its connection before its field is cleared, so no open connection
        // outlives the instance that held it.
        CommTool.instance().setConnection(null);
        // Each cleared field relies on that class's instance() building a new object when the
        // field is null.
        clear(AirTouchConfig.class, "mInstance");
        clear(AirTouchData.class, "mInstance");
        clear(CommTool.class, "mInstance");
        clear(ActivityManageTool.class, "mInstance");
        Context context = RuntimeEnvironment.getApplication();
        // init runs after the clearing, so the new AirTouchConfig reads the saved configuration
        // back.
        AirTouchConfig.instance().init(context);
        joinWifi("127.0.0.1");
        return context;
    }

    /**
     * The simulated Wi-Fi: this phone at the given address, which is also the gateway, on a /30,
     * so the search probes the one other address of the subnet, where the console stand-in is.
     */
    public static void joinWifi(String address) {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = ip(address);
        dhcp.ipAddress = ip(address);
        dhcp.netmask = ip("255.255.255.252");
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    /** An address in DhcpInfo's byte order: first octet in the low byte. */
    public static int ip(String dotted) {
        String[] p = dotted.split("\\.");
        return Integer.parseInt(p[0]) | Integer.parseInt(p[1]) << 8 | Integer.parseInt(p[2]) << 16
                | Integer.parseInt(p[3]) << 24;
    }

    /** Keeps the main looper going in real time while the app's threads work. */
    public static void run(long millis) throws InterruptedException {
        // Runs whole 50 ms steps, rounding up: run(120) takes three steps, 150 ms, and a zero or
        // negative value takes none.
        for (long t = 0; t < millis; t += 50) {
            // The sleep gives the app's own threads real time; idleFor then moves the looper's
            // clock by the same 50 ms and runs whatever became due, including work those threads
            // posted.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Runs until the condition holds; fails after the timeout. */
    public static void runUntil(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        // The condition is checked before each step, so one that is already true returns at once
        // without running the looper.
        while (!done.getAsBoolean()) {
            // Measured on the wall clock, so a wait can overrun the limit by one step plus the
            // time the condition takes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            run(50);
        }
    }

    /** Runs until the activity starts another one, and returns its intent. */
    public static Intent nextStarted(Activity activity, long timeoutMillis) throws InterruptedException {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the Intent it returns, so the single non-null result is
        // kept in the array, which the lambda can write to, unlike a local.
        runUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, timeoutMillis);
        return next[0];
    }

    /**
     * Connects to the console stand-in on CONSOLE_IP as the app does on a later start (one
     * console, the last one's address) and returns the home screen it opens.
     */
    public static ActivityController<ACInfoActivity> startHome() throws Exception {
        AirTouchConfig.instance().setMultiple(false);
        AirTouchConfig.instance().setDefaultVersion(4);
        // With a single console and a saved version and address, InitActivity connects straight to
        // CONSOLE_IP; the console must already be listening there.
        AirTouchConfig.instance().setDefaultIP(CONSOLE_IP);
        ActivityController<InitActivity> init = Robolectric.buildActivity(InitActivity.class).setup();
        init.windowFocusChanged(true);
        // Waits up to 10 s for the connection and the start of ACInfoActivity.
        Intent home = nextStarted(init.get(), 10000);
        init.pause().stop().destroy();
        ActivityController<ACInfoActivity> controller = Robolectric.buildActivity(ACInfoActivity.class, home).setup();
        // 500 ms lets the first replies fill the home screen before it is returned.
        run(500);
        return controller;
    }

    /** Runs until the condition holds, for up to 5 s: the round trip of a frame to the console. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        runUntil(done, 5000);
    }

    /** Taps a button that starts another page, and opens that page as the host would. */
    public static <T extends Activity> T open(Activity from, int button, Class<T> page) throws Exception {
        from.findViewById(button).performClick();
        return started(from, page);
    }

    /** Opens the page the activity has just started, which must be of the given class. */
    public static <T extends Activity> T started(Activity from, Class<T> page) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Compares class names and fails naming the activity that was actually started.
        if (!page.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName());
        }
        T activity = Robolectric.buildActivity(page, intent).setup().get();
        // 300 ms lets the new page's posted work run before the caller inspects it.
        run(300);
        return activity;
    }

    /** A row of a list as its adapter draws it now. */
    public static View row(Activity activity, int list, int position) {
        ListView view = activity.findViewById(list);
        // A null convertView makes the adapter inflate a new row from its current data, separate
        // from the rows on screen.
        return view.getAdapter().getView(position, null, view);
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The drawable resource an image view shows. */
    public static int image(View view, int id) {
        // Reads the resource id the drawable was created from, so tests compare R.drawable values
        // instead of pixels.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Starts the console stand-in on CONSOLE_IP, inside the test JVM. */
    public static ConsoleServer startConsole(boolean newProgramFirmware) throws Exception {
        return new ConsoleServer(new ConsoleState(newProgramFirmware), InetAddress.getByName(CONSOLE_IP));
    }

    /** Switches the console stand-in off and drops the app's connection. */
    public static void stopConsole(ConsoleServer console) throws Exception {
        console.close();
        // The server is closed first and then the app's connection dropped, so the next test
        // starts with neither.
        CommTool.instance().setConnection(null);
    }

    /** Types into the latest dialog's text field and taps its OK button. */
    public static void enterInDialog(String text) {
        // The latest dialog must be an androidx AlertDialog that contains an EditText, or the cast
        // or setText fails.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEdit(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The text field of a dialog or a page. */
    public static EditText findEdit(View view) {
        // Searches depth-first in child order and returns the first EditText, or null when the
        // tree has none.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEdit(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Answers the app's search probe as the console does, until the condition holds. */
    public static void answerSearchUntil(BooleanSupplier done, long timeoutMillis) throws Exception {
        // Address, a fixed MAC, the console type and the console id, comma-separated, in the
        // platform's default charset.
        byte[] answer = (CONSOLE_IP + ",02:00:00:00:00:01," + ConsoleState.TYPE + "," + ConsoleState.ID).getBytes();
        try (DatagramSocket socket = new DatagramSocket()) {
            DatagramPacket packet = new DatagramPacket(answer, answer.length, InetAddress.getByName("127.0.0.1"), 49004);
            runUntil(() -> {
                try {
                    // One answer goes out before each check, so at least one is sent even if done
                    // already holds; sends then repeat every 50 ms step.
                    socket.send(packet);
                } catch (IOException e) {
                    // BooleanSupplier cannot throw a checked exception, so a send failure is
                    // rethrown unchecked and ends the wait.
                    throw new UncheckedIOException(e);
                }
                return done.getAsBoolean();
            }, timeoutMillis);
        }
    }

    private static void clear(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        // Passing null as the target works only for a static field; setAccessible comes first in
        // case the field is not public.
        field.set(null, null);
    }
}
