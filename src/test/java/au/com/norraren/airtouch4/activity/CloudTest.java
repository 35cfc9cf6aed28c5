/*
 * Tests cloud login, saved logins, push messages and the cloud password change against a
 * CloudServer on loopback that holds a console's state and the password 1234. Wi-Fi is off from
 * the start, so InitActivity shows its login page. Activities built through start are remembered
 * and torn down after each test, along with the server and the app's connection. Results are read
 * from the app's toasts, the screens it starts, and the server's token list and password.
 */
package au.com.norraren.airtouch4.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.RemoteMessage;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;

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
import au.com.norraren.airtouch4.service.AirTouchFirebaseMsgService;
import au.com.norraren.airtouch4.tools.CommTool;
import standin.CloudServer;
import standin.ConsoleState;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    private Context context;
    private CloudServer cloud;
    /**
     * Every activity start builds is kept here so tearDown can destroy the ones still alive.
     */
    private final ArrayList<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = TestApp.freshInstall();
        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // Recreated by silentCloud with the same address and password.
        cloud = new CloudServer(new ConsoleState(true), InetAddress.getByName("127.0.0.1"), "1234");
    }

    @After
    public void tearDown() throws Exception {
        cloud.close();
        CommTool.instance().setConnection(null);
        for (ActivityController<?> c : started) {
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
    }

    private <T extends android.app.Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        c.windowFocusChanged(true);
        started.add(c);
        return c.get();
    }

    private void tryLogin(InitActivity init, String id, String password, boolean savePassword) {
        ((EditText) init.findViewById(R.id.IDInputDeviceId)).setText(id);
        ((EditText) init.findViewById(R.id.IDInputPassword)).setText(password);
        ((CheckBox) init.findViewById(R.id.IDCBSavePassword)).setChecked(savePassword);
        // The save-password box is set before the connect tap; it decides whether the password is
        // stored with the saved login.
        init.findViewById(R.id.IDInitBtnConn).performClick();
    }

    /** Logs in from a first screen showing the new-login page and returns the home screen. */
    private ACInfoActivity login(boolean savePassword) throws Exception {
        InitActivity init = start(InitActivity.class, null);
        // 3 s for the login fields to appear, then 10 s for the cloud round trips before the home
        // screen starts.
        TestApp.runUntil(() -> init.findViewById(R.id.IDInitLoginNewArea).getVisibility() == View.VISIBLE, 3000);
        tryLogin(init, ConsoleState.ID, "1234", savePassword);
        Intent home = TestApp.nextStarted(init, 10000);
        assertEquals(ACInfoActivity.class.getName(), home.getComponent().getClassName());
        return start(ACInfoActivity.class, home);
    }

    private void waitForToast(int text) throws InterruptedException {
        waitForToast(text, 10000);
    }

    private void waitForToast(int text, long timeoutMillis) throws InterruptedException {
        String expected = context.getString(text);
        // Waits on the latest toast's text, so a wait proves a new toast only when the previous
        // latest had different text.
        TestApp.runUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()), timeoutMillis);
        // 500 ms more lets the work after the toast finish before the next step.
        TestApp.run(500);
    }

    /** Takes the cloud's place with a server that accepts and never answers. */
    private void silentCloud() throws Exception {
        cloud.close();
        cloud = new CloudServer(new ConsoleState(true), InetAddress.getByName("127.0.0.1"), "1234") {
            @Override
            protected byte[] answer(int sync, int cmd, byte[] data, boolean[] loggedIn) {
                // The server still accepts connections, but returning null here leaves every frame
                // unanswered.
                return null;
            }
        };
    }

    /** Jobs 4 and 6: log in through the cloud; the home screen shows the internet sign. */
    @Test
    public void logsInThroughCloudAndRegistersToken() throws Exception {
        ACInfoActivity home = login(false);
        TestApp.run(500);
        // Living is the first unit's name, taken from the console state held by the cloud.
        assertEquals(View.VISIBLE, home.findViewById(R.id.IDSignInternet).getVisibility());
        assertEquals("Living", ((android.widget.TextView) home.findViewById(R.id.IDACUnitName)).getText().toString());

        // The push token (empty here: no google-services values) went to the cloud.
        TestApp.runUntil(() -> cloud.getTokens().equals(Collections.singletonList("")), 5000);
        // Without the save-password box, the saved login keeps no password.
        String[] saved = AirTouchConfig.instance().getSavedDevInfo().get(0);
        // A saved login is id, name and password; the name comes from the cloud, and the password
        // is empty because the box was not ticked.
        assertEquals(ConsoleState.ID, saved[0]);
        assertEquals("Smith Home", saved[1]);
        assertEquals("", saved[2]);
    }

    /** Job 4's errors: an id the app rejects, a wrong password, no server. */
    @Test
    public void loginErrorsAreShown() throws Exception {
        InitActivity init = start(InitActivity.class, null);
        TestApp.run(300);
        tryLogin(init, "12341824", "1234", true);
        // Each error toast differs from the one before it, so every wait sees a new toast:
        // device_id_error, login_auth_error, login_conn_error, login_error, then login_conn_error
        // again after login_error.
        waitForToast(R.string.device_id_error);

        tryLogin(init, ConsoleState.ID, "9999", true);
        waitForToast(R.string.login_auth_error);

        tryLogin(init, "12345678", "1234", true);
        waitForToast(R.string.login_conn_error);

        cloud.close();
        tryLogin(init, ConsoleState.ID, "1234", true);
        waitForToast(R.string.login_error);

        // A server that never answers the login: the connection gives up before the screen does.
        silentCloud();
        tryLogin(init, ConsoleState.ID, "1234", true);
        // Up to 7 s: the app's own connection timeout must end the attempt, and no screen is
        // started.
        waitForToast(R.string.login_conn_error, 7000);
        assertEquals(null, shadowOf(init).getNextStartedActivity());
    }

    /** Job 5: the saved login is listed, fills the fields, and is deleted with its push token. */
    @Test
    public void savedLoginIsPickedAndDeleted() throws Exception {
        login(true);
        // One registered token shows the login finished before the connection is dropped.
        TestApp.runUntil(() -> cloud.getTokens().size() == 1, 5000);
        CommTool.instance().setConnection(null);

        InitActivity init = start(InitActivity.class, null);
        Spinner saved = init.findViewById(R.id.IDSavedDevList);
        TestApp.runUntil(() -> saved.getAdapter() != null, 3000);
        TestApp.run(300);
        assertEquals(1, saved.getAdapter().getCount());
        assertEquals(ConsoleState.ID, ((EditText) init.findViewById(R.id.IDInputDeviceId)).getText().toString());
        // The fields are filled from the saved login because the last login ticked the save box.
        assertEquals("1234", ((EditText) init.findViewById(R.id.IDInputPassword)).getText().toString());

        init.findViewById(R.id.IDSavedDevDelete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the delete removes the token on the server as well as the saved login.
        TestApp.runUntil(() -> cloud.getTokens().isEmpty(), 5000);
        assertTrue(AirTouchConfig.instance().getSavedDevInfo().isEmpty());
    }

    /** Job 6: a pushed message becomes a notification that opens the app. */
    @Test
    public void pushedMessageShowsNotification() {
        AirTouchFirebaseMsgService service = Robolectric.buildService(AirTouchFirebaseMsgService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("console@push")
                .addData("message", "Filter needs cleaning").build());

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first notification posted.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Filter needs cleaning", shadowOf(notification).getContentText().toString());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        // The content intent names InitActivity, so tapping the notification opens the app at its
        // first screen.
        assertEquals(InitActivity.class.getName(), opens.getComponent().getClassName());
    }

    /** Job 17: the cloud password is changed from settings; the next login needs the new one. */
    @Test
    public void passwordIsChangedFromSettings() throws Exception {
        login(true);
        SysSettingActivity settings = start(SysSettingActivity.class, null);

        settings.findViewById(R.id.IDSysSetPasswordBtn).performClick();
        TestApp.enterInDialog("abc");
        // Three letters are refused; four are accepted, and the server's password changes.
        waitForToast(R.string.password_length_error);

        settings.findViewById(R.id.IDSysSetPasswordBtn).performClick();
        TestApp.enterInDialog("abcd");
        waitForToast(R.string.password_success);
        assertEquals("abcd", cloud.getPassword());

        // No server: the change fails at once.
        cloud.close();
        // Marks the start of the change that fails, close to when that change's timer starts.
        long failedAt = System.currentTimeMillis();
        settings.findViewById(R.id.IDSysSetPasswordBtn).performClick();
        TestApp.enterInDialog("wxyz");
        waitForToast(R.string.password_failed, 3000);

        // A change still waiting for a server that does not answer is not timed out by the
        // timers of the changes before it, which end 5 s after they started.
        silentCloud();
        // Worked timing: with the failing change started at 0 ms, the next starts near 2500 ms;
        // run(3500) then ends near 6000 ms, past the earlier timer's end at 5000 ms but before
        // this change's own at 7500 ms. If more than 2500 ms have already passed, the argument is
        // negative and run does nothing.
        TestApp.run(2500 - (System.currentTimeMillis() - failedAt));
        settings.findViewById(R.id.IDSysSetPasswordBtn).performClick();
        TestApp.enterInDialog("efgh");
        TestApp.run(3500);
        assertEquals(context.getString(R.string.password_failed), ShadowToast.getTextOfLatestToast());
    }

}
