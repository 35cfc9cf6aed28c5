/*
 * Drives the app's start screen, which finds a unit on the local network or logs in to one by ID
 * and password, then hands the live connection on. The value in state is shared by two loops:
 * UITimer on the main thread redraws views, and WorkThread in the background searches, connects
 * and picks the next state. Each loop runs an entry step when it first sees a new state and a tick
 * step every 100 ms after that. The work loop also runs an exit step for the state it leaves. Once
 * a connection succeeds, onConnected stores it in CommTool, updates the saved device list and
 * starts ACInfoActivity.
 */
package au.com.norraren.airtouch4.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import au.com.norraren.airtouch4.R;
import au.com.norraren.airtouch4.adapter.DeviceSpinnerAdapter;
import au.com.norraren.airtouch4.adapter.StringListAdapter;
import au.com.norraren.airtouch4.communication.DeviceConnection;
import au.com.norraren.airtouch4.communication.InternetCommand;
import au.com.norraren.airtouch4.communication.LocalDevices;
import au.com.norraren.airtouch4.data.AirTouchConfig;
import au.com.norraren.airtouch4.data.AirTouchData;
import au.com.norraren.airtouch4.tools.ActivityManageTool;
import au.com.norraren.airtouch4.tools.AirTouchVersionTool;
import au.com.norraren.airtouch4.tools.CommTool;
import au.com.norraren.airtouch4.tools.DialogTool;
import au.com.norraren.airtouch4.tools.FunctionTool;
import au.com.norraren.airtouch4.tools.InternetTool;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.ArrayList;
import java.util.Date;

/**
 * Button clicks and the work loop change the screen only by writing state. Both loops pick up the
 * new value within about 100 ms, so handlers never call the show or connect methods directly.
 */
public class InitActivity extends AppCompatActivity{
    /**
     * Values of state. CHECK_SHOW_LIST searches the local network, LOGIN_SAVED and LOGIN_NEW show
     * the login forms, and the CONN_ states wait for a connection. CONN_LAST reuses the IP and
     * version stored by the last local connection.
     */
    private static final int ST_CHECK_SHOW_LIST = 0;
    private static final int ST_LOGIN_SAVED = 2;
    private static final int ST_LOGIN_NEW = 3;
    private static final int ST_CONN_LOCAL = 4;
    private static final int ST_CONN_INTERNET = 5;
    private static final int ST_CONN_LAST = 9;

    /**
     * A connection still connecting after this many milliseconds (10 s, about 100 work ticks) is
     * abandoned with a timeout error.
     */
    private static final long sMaxWaitConnectTime = 10000L;

    /**
     * Volatile because the main thread (clicks, UI ticks) and the work thread both read and write
     * it.
     */
    private volatile int state  = ST_CHECK_SHOW_LIST;
    /**
     * Entries are used as [0] device ID, [1] owner name, [2] password. A null list means "reload
     * from AirTouchConfig on next use", which is how the other methods ask for a refresh.
     */
    private ArrayList<String[]> savedDevices;

    private DeviceSpinnerAdapter  savedDeviceAdapter;
    /**
     * -1 means nothing is chosen, or a new login. In the search and local-connect states it
     * indexes the local device list. In the login states it indexes savedDevices. checkConnection
     * and connectToInternetDevice use -1 to choose between the new and saved login forms.
     */
    private int                 curSelectedIndex = -1;
    private StringListAdapter localListAdapter;
    private DeviceConnection deviceConnection = null;
    private LocalDevices localDevices = null;

    private UITimer  uiTimer;
    private WorkThread workThread;

    /**
     * Set by the work thread, then shown and cleared by the next UI tick.
     */
    private String errorInfo = null;
    private int waitingCount = 0;
    /**
     * Animation frames. showWaitingIcon steps through them one per UI tick, so 18 frames loop
     * every 1.8 s.
     */
    private int[] waitingIconId = new int[]{
        R.drawable.wait1,  R.drawable.wait3,  R.drawable.wait5,  R.drawable.wait7,  R.drawable.wait9,
        R.drawable.wait11, R.drawable.wait13, R.drawable.wait15, R.drawable.wait17, R.drawable.wait19,
        R.drawable.wait21, R.drawable.wait23, R.drawable.wait25, R.drawable.wait27, R.drawable.wait29,
        R.drawable.wait31, R.drawable.wait33, R.drawable.wait35
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Solid system bar colors need API 21 or later. Older devices keep the theme's bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS|WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.setStatusBarColor(getResources().getColor(R.color.colorSystemBar));
            window.setNavigationBarColor(getResources().getColor(R.color.colorSystemBar));
        }

        setContentView(R.layout.activity_init);

        // Clears any older activities that ActivityManageTool is tracking, so this screen becomes
        // its only tracked activity.
        ActivityManageTool.instance().removeAllBase();
        ActivityManageTool.instance().addActivity(this);

        FirebaseApp.initializeApp(this);

        int w=0,h=0;
        WindowManager wm = this.getWindowManager();
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        w = outMetrics.widthPixels;
        h = outMetrics.heightPixels;
        // The identifier is 0 when the platform has no such dimension, and then the full display
        // height is used.
        int status = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if(0 < status) {
            status = getResources().getDimensionPixelSize(status);
            h -= status;
        }

        if(null == savedDeviceAdapter) {
            savedDeviceAdapter = new DeviceSpinnerAdapter(this, w);
        }
        if(null == localListAdapter) {
            localListAdapter = new StringListAdapter(this);
        }

        // Layout is built in units of w/75. For example, w=750 gives 10 px per unit and a 380 px
        // logo. freeHeight is the height left below the logo block. If that is under 72 units, the
        // logo and spacing are scaled to the height instead. For example, w=750 and h=1100 give
        // 680 < 720, which recomputes to 560, liDy=322, space=16, fontSize=50.
        int freeHeight = h - w*42/75;
        // Sizes in px, scaled to width. For w=750: text 40, space 20, row height 90, title font
        // 60.
        int textSize = w*4/75;
        int space    = w*2/75;
        int ih = w*9/75;
        int fontSize = w*6/75;

        int liStart, liDy = w*38/75;

        if(freeHeight < w*72/75) {
            freeHeight = h - w*54/75;
            liDy = freeHeight*38/66;
            space = freeHeight/33;
            fontSize = freeHeight/11;
        }


        // Top of the area below the logo. For w=750 and no rescale, this is 20*2+380 = 420.
        liStart = space*2 + liDy;
        // Centers the square logo horizontally, e.g. x=(750-380)/2=185, with space as the top gap.
        setItemPosition(R.id.IDInitLogo, (w-liDy)/2,space,liDy,liDy);
        // The icon is 11 units wide starting at unit 32, so its center lands on unit 37.5, the
        // middle of the screen (320+55=375 at w=750).
        setItemPosition(R.id.IDInitWaitingIcon, w*32/75,liStart,w*11/75,w*11/75);
        liStart += w*11/75;
        setItemPosition(R.id.IDInitWaitingArea, 0,liStart,w,ih);
        // space is reused from here as the left inset for text fields and the waiting text size,
        // e.g. 50 px at w=750.
        space = w*5/75;
        setTextSize(R.id.IDInitWaitingTxt, space);
        int loginTextColor = getResources().getColor(R.color.loginText);

        setItemPosition(R.id.IDInitLocalTxt, space, liStart, w*65/75, ih);
        setTextSize(R.id.IDInitLocalTxt, textSize);

        // back to the bottom of the logo
        liStart -= w*11/75;

        // liDy is reused as the local list height: what is left below the list top, less room for
        // the bottom buttons.
        liDy = h - liStart - w*11/75 - ih*3 - fontSize*2;
        setItemPosition(R.id.IDInitLocalList, 0, liStart + w*20/75, w, liDy);

        localListAdapter.initItem(w,ih,w*2/75,textSize, loginTextColor, new StringListAdapter.OnItemClick() {
            @Override
            public void onClick(int position, String info) {
                onLocalItemSelected(position);
            }
        });

        // Bottom button that leaves the local list for the login forms.
        setItemPosition(R.id.IDInitBtnToSaved, 0, h-w*18/75 - fontSize,w*75/75,ih);

        setItemPosition(R.id.IDInitTitleLineBg, 0, liStart, w, ih);

        // ih is reused as the width of the title texts, 50 units.
        ih = w*50/75;
        setItemPosition(R.id.IDInitSavedTitleTxt, 0, liStart, ih, w*9/75);
        setItemPosition(R.id.IDInitAddNew, w*65/75, liStart, w*9/75, w*9/75);

        // Moves down past the title row to the row for the device ID or spinner.
        liStart += fontSize*1 + w*9/75;

        setItemPosition(R.id.IDInitDevIdLineBg, 0, liStart, w, w*9/75);
        setItemPosition(R.id.IDSavedDevList, 0, liStart, w, w*9/75);
        setItemPosition(R.id.IDSavedDevDownBtn, w*66/75, liStart, w*9/75, w*9/75);
        setItemPosition(R.id.IDSavedDevDelete, w*57/75, liStart, w*9/75, w*9/75);

        // This places the new-login title and back button on the same row as the saved title,
        // since liStart here minus that offset equals the title row top.
        setItemPosition(R.id.IDInitNewTitleTxt, 0, liStart-fontSize-w*9/75, ih, w*9/75);
        setItemPosition(R.id.IDInitBack, w*65/75, liStart-fontSize-w*9/75, w*9/75, w*9/75);

        setItemPosition(R.id.IDInputDeviceId, space, liStart, w*65/75, w*9/75);
        // ih is reused again, as the text size of both input fields.
        ih = w*8/75;
        setTextSize(R.id.IDInputDeviceId, ih);

        liStart += w*9/75+w*3/75;
        setItemPosition(R.id.IDInitPasswordTxt, 0, liStart,w, textSize);
        setItemPosition(R.id.IDCBSavePassword,    0, liStart,w-w*2/75, textSize);

        CheckBox cb = findViewById(R.id.IDCBSavePassword);
        // Gives a size of w*25/750 px, e.g. 25 px at w=750.
        int checkFontSize = w*25;
        cb.setTextSize(TypedValue.COMPLEX_UNIT_PX, checkFontSize/750);

        // The net advance is 6 units, so the password row overlaps the bottom of the checkbox row.
        liStart += w*9/75-w*3/75;

        setItemPosition(R.id.IDInitPasswordLineBg,    0, liStart,      w,w*9/75);
        setItemPosition(R.id.IDInitPasswordClear,    w*65/75, liStart, w*9/75, w*9/75);

        setItemPosition(R.id.IDInputPassword,        space, liStart,  w*60/75, w*9/75);
        setTextSize(R.id.IDInputPassword, ih);

        liStart += fontSize + w*9/75;
        setItemPosition(R.id.IDInitBtnConn, 0, liStart, w, w*9/75);

        // Help button pinned to the bottom left.
        setItemPosition(R.id.IDInitHelp,  0, h-w*9/75, w*20/75, w*9/75);

        int helpTitleTop = w*10/75;
        int helpTitleHeight = w*15/75;
        setItemPosition(R.id.IDHelpTitle,               space, helpTitleTop,                   w*65/75, helpTitleHeight);
        // Content height is chosen so it fills the gap exactly. The title ends at unit 25, and 25
        // units plus h-45 units ends at h-20 units, the top of the OK button.
        setItemPosition(R.id.IDHelpContentArea,         space, w*25/75,        w*65/75, h - w*45/75);
        setItemPosition(R.id.IDHelpOK,                 space, h - w*20/75,                    w*65/75, helpTitleHeight);
        findViewById(R.id.IDHelpTitle).setPadding(w*3/75,0,w*3/75,0);
        findViewById(R.id.IDHelpContentText).setPadding(w*3/75,w*3/75,w*3/75,w*3/75);
        findViewById(R.id.IDHelpOK).setPadding(w*3/75,0,w*3/75,0);
        setTextSize(R.id.IDHelpTitle, w*6/75);
        setTextSize(R.id.IDHelpContentText, textSize);
        setTextSize(R.id.IDHelpOK, w*6/75);

        ((CheckBox) findViewById(R.id.IDCBSavePassword)).setChecked(AirTouchConfig.instance().isSavePassword());
        ((CheckBox) findViewById(R.id.IDCBSavePassword)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton cb, boolean newValue) {
                AirTouchConfig.instance().setSavePassword(newValue);
            }
        });

        findViewById(R.id.IDInitAddNew).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // showLoginNew runs on the next UI tick. The work loop has nothing to do in this
                // state.
                state = ST_LOGIN_NEW;
            }
        });

        findViewById(R.id.IDInitBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setStateToLoginPage();
            }
        });

        findViewById(R.id.IDInitBtnConn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The work loop's next pass leaves the current state and calls
                // connectToInternetDevice, which reads the ID and password fields.
                state = ST_CONN_INTERNET;
            }
        });

        findViewById(R.id.IDInitPasswordClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((EditText) findViewById(R.id.IDInputPassword)).setText("");
            }
        });

        // Both this button and the back button go to the saved-device form, or the new-login form
        // if nothing is saved.
        findViewById(R.id.IDInitBtnToSaved).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setStateToLoginPage();
            }
        });

        findViewById(R.id.IDInitHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Help is shown as a dialog. The in-layout help area stays hidden unless something
                // else shows it.
                DialogTool.showMessage(InitActivity.this, R.string.help_title, R.string.help_content);
            }
        });

        // Returns from the in-layout help area to the main area.
        findViewById(R.id.IDHelpOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.IDAreaInitHelpInfo).setVisibility(View.GONE);
                findViewById(R.id.IDAreaMain).setVisibility(View.VISIBLE);
            }
        });

        findViewById(R.id.IDSavedDevDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list may have been cleared for reload, so it is read again before the index
                // is checked against it.
                if(null == savedDevices) {
                    savedDevices = AirTouchConfig.instance().getSavedDevInfo();
                }
                if(curSelectedIndex >= 0 && curSelectedIndex < savedDevices.size()) {
                    String[] device = savedDevices.get(curSelectedIndex);

                    // An empty name is given the default name for the confirm text. This also
                    // changes the entry in the list.
                    if(device[1].isEmpty()) device[1] = "AirTouch4";
                    String message = device[1].trim() + "(" + device[0] + ")";

                    // The ID in device[0] is passed to the dialog. The listener's argument o is
                    // used as the device ID to find the internet command.
                    DialogTool.showConfirm(InitActivity.this, R.string.login_delete_save, message, new DialogTool.OnMessageDoneListener() {
						@Override
						public void onMessageDone(Object o) {
							// Unregisters this phone's push token from the device before its entry
							// is dropped.
							String token = AirTouchConfig.instance().getToken();
								InternetCommand command = AirTouchVersionTool.getInternetCommand(o.toString());
								if(null != command) {
									command.removeDeviceToken(token);
								}


                            savedDevices.remove(curSelectedIndex);
                            AirTouchConfig.instance().setSavedDevInfo(savedDevices);
                            // Clearing the list makes checkLoginSaved on the next UI tick reload
                            // it. That refreshes the spinner, or switches to the new-login form if
                            // no devices remain.
                            savedDevices = null;

                            System.out.println("\r\n\r\n");
                            System.out.println("   ***  " + o.toString() + "  ***   ");
                            System.out.println("\r\n\r\n");
						}
					}, device[0]);
                }
            }
        });

        Spinner sp = findViewById(R.id.IDSavedDevList);
        // Picking a saved device fills the ID and password fields through onSavedItemSelected.
        // Setting the selection in code also triggers it.
        sp.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                onSavedItemSelected(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // The help area starts hidden on every create.
        findViewById(R.id.IDAreaMain).setVisibility(View.VISIBLE);
        findViewById(R.id.IDAreaInitHelpInfo).setVisibility(View.GONE);
    }

	/**
	 * Each focus change stores the visible window frame in FunctionTool, so it tracks changes such
	 * as a keyboard opening.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Rect r = new Rect();
		Window window = getWindow();
		View contentView = window.getDecorView();
		contentView.getWindowVisibleDisplayFrame(r);
		FunctionTool.setWindowRect(r);
	}

	/**
	 * Back is handed to ActivityManageTool instead of just closing this screen.
	 */
	@Override
    public void onBackPressed() {
        ActivityManageTool.instance().onExit();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Hides both login areas until the entry step of the chosen state shows the right one.
        findViewById(R.id.IDInitLoginNewArea).setVisibility(View.GONE);
        findViewById(R.id.IDInitLoginInfoArea).setVisibility(View.GONE);

        ActivityManageTool.instance().onResume(this);
        AirTouchConfig.instance().init(getApplicationContext());
        AirTouchData.instance().setUpdateAvailable(false);

        // The multiple setting chooses the start. With it, local devices are listed. Without it,
        // the device used last is reconnected first.
        if(AirTouchConfig.instance().isMultiple()) {
            state = ST_CHECK_SHOW_LIST;
        }
        else {
            state = ST_CONN_LAST;
        }

        // Resets everything the loops use, so the previous run's search and connection are not
        // reused.
        savedDevices = null;
        localDevices = null;
        workThread = null;
        uiTimer = null;
        deviceConnection = null;
        errorInfo = null;

        // If CommTool still holds a live connection, this screen tries to jump back to the last
        // base activity. If that works, it returns before starting the loops.
        if(null != CommTool.instance().getConnection() && CommTool.instance().getConnection().isConnected()) {
            if(ActivityManageTool.instance().gotoLastBaseActivity(this, false)) {
                return;
            }
        }

        startUIThread();
        startWorkThread();

        // If the stored privacy agreement version does not match PPTCActivity's, that screen opens
        // instead. onPause, which follows finish, stops the loops started just above.
        if(!AirTouchConfig.instance().getAgreedPPTC().equals(PPTCActivity.version)) {
            FunctionTool.setShowType(0);
            Intent intent = new Intent(this, PPTCActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Both loops stop on their next pass. UITimer does not reschedule itself, and WorkThread
        // leaves its loop after its sleep.
        if(null != workThread) {
            workThread.endRunning();
            workThread = null;
        }
        if(null != uiTimer) {
            uiTimer.endRunning();
            uiTimer = null;
        }
        // onConnected takes the connection for CommTool under the same lock, so a connection is
        // either handed over or dropped here, never both.
        synchronized (this) {
            if(null != deviceConnection) {
                deviceConnection.disconnect();
                deviceConnection = null;
            }
        }

        // The search is stopped and its results cleared. localDevices itself is replaced on the
        // next resume.
        if(null != localDevices) {
            localDevices.stopSearching();
            localDevices.clearAllList();
        }
    }

    private void startWorkThread() {
        workThread = new WorkThread();
        workThread.start();
    }
    protected void startUIThread() {
        uiTimer = new UITimer();
        uiTimer.start();
    }

// UI =======================================================================================
    private void onUIEntry(int st) {
        // default covers ST_CONN_LAST, so that state shows the same connecting screen as the other
        // connect states.
        switch (st) {
            default:
            case ST_CONN_LOCAL:
            case ST_CONN_INTERNET:
                showConnecting();
                break;
            case ST_CHECK_SHOW_LIST:
                showLocalChecking();
                break;
            case ST_LOGIN_SAVED:
                showLoginSaved();
                break;
            case ST_LOGIN_NEW:
                showLoginNew();
                break;
        }
    }

    private void onUITick(int st) {
        // Shows the error left by the work thread once, then clears it so later ticks do not show
        // it again.
        if(null != errorInfo && !errorInfo.isEmpty()) {
            ActivityManageTool.instance().showInfo(errorInfo);
            errorInfo = null;
        }

        switch (st) {
            default:
            case ST_CONN_LOCAL:
            case ST_CONN_INTERNET:
                showWaitingIcon();
                break;
            case ST_CHECK_SHOW_LIST:
                showLocalList();
                break;
            case ST_LOGIN_SAVED:
                checkLoginSaved();
                break;
            // The new-login form is static, so nothing is redrawn per tick.
            case ST_LOGIN_NEW:
                break;
        }
    }

    private void showLocalChecking() {
        findViewById(R.id.IDInitWaitingIcon).setVisibility(View.VISIBLE);
        findViewById(R.id.IDInitWaitingArea).setVisibility(View.GONE);
        findViewById(R.id.IDInitLoginInfoArea).setVisibility(View.GONE);
        findViewById(R.id.IDInitLocalListArea).setVisibility(View.VISIBLE);

        ((TextView) findViewById(R.id.IDInitLocalTxt)).setText(R.string.search_device);
        findViewById(R.id.IDInitLocalListArea).requestFocus();
        // Starts with an empty list. showLocalList fills it as devices are found.
        localListAdapter.setData(new String[0]);
        ((ListView) findViewById(R.id.IDInitLocalList)).setAdapter(localListAdapter);
    }

    private void showLocalList() {
        String name, id;
        int count = 0;

        count = localDevices != null ? localDevices.getCurrentCount() : 0;

        // The list is filled only in multiple mode. Otherwise checkLocalSelected connects to the
        // first device found without offering a choice.
        if (count > 0 && AirTouchConfig.instance().isMultiple()) {
            if (null == savedDevices) {
                savedDevices = AirTouchConfig.instance().getSavedDevInfo();
            }

            ListView list = findViewById(R.id.IDInitLocalList);
            // The rows are rebuilt only when the found count changes, not on every 100 ms tick.
            if (list.getCount() != count) {
                ArrayList<String> listStr = new ArrayList<String>();
                for (int i = 0; i < count; i++) {
                    id = localDevices.getID(i);
                    name = "AirTouch4";

                    // A saved name is used when the ID matches ignoring case. For example, saved
                    // ["ABC","Home",...] with found IDs abc and XYZ gives "Home (abc)" and
                    // "AirTouch4 (XYZ)".
                    for (int j = 0; j < savedDevices.size(); j++) {
                        String[] saved = savedDevices.get(j);

                        if (id.equalsIgnoreCase(saved[0])) {
                            name = saved[1];
                            break;
                        }
                    }

                    listStr.add(name + " (" + id + ")");

                }
                localListAdapter.setData(listStr);
                list.setAdapter(localListAdapter);
            }

            // After the search ends, the prompt changes to ask the user to pick a row.
            if (!localDevices.inSearching()) {
                ((TextView) findViewById(R.id.IDInitLocalTxt)).setText(R.string.click_to_connect);
            }
        }

        if (null != localDevices && localDevices.inSearching()) {
            showWaitingIcon();
        }
        else {
            findViewById(R.id.IDInitWaitingIcon).setVisibility(View.GONE);
        }
    }
    /**
     * The counter grows without bound. The modulo keeps the index in range, e.g. count 19 picks
     * frame 1.
     */
    private void showWaitingIcon() {
        waitingCount++;
        ((ImageView)findViewById(R.id.IDInitWaitingIcon)).setImageResource(waitingIconId[waitingCount%waitingIconId.length]);
    }

    private void showLoginSaved() {
        findViewById(R.id.IDInitWaitingIcon).setVisibility(View.GONE);
        findViewById(R.id.IDInitWaitingArea).setVisibility(View.GONE);
        findViewById(R.id.IDInitLocalListArea).setVisibility(View.GONE);
        findViewById(R.id.IDInitLoginInfoArea).setVisibility(View.VISIBLE);
        findViewById(R.id.IDInitLoginNewArea).setVisibility(View.INVISIBLE);
        findViewById(R.id.IDInitLoginSavedArea).setVisibility(View.VISIBLE);

        Spinner sp = findViewById(R.id.IDSavedDevList);

        // The selection is the saved device matching the remembered SelectId, or the last
        // connected ID if none. With no match it stays at 0. The loop has no break, so a later
        // duplicate ID wins.
        curSelectedIndex = 0;
        String selId = AirTouchConfig.instance().getTempValue("SelectId", AirTouchConfig.instance().getLastID());
        if(null == savedDevices) {
            savedDevices = AirTouchConfig.instance().getSavedDevInfo();
        }

        for(int i=0; i<savedDevices.size(); i++) {
            if(selId.equalsIgnoreCase(savedDevices.get(i)[0])) {
                curSelectedIndex = i;
            }
        }


        savedDeviceAdapter.setData(savedDevices);
        sp.setAdapter(savedDeviceAdapter);

        // Setting the selection fires onSavedItemSelected, which fills the ID and password fields
        // for that entry.
        sp.setSelection(curSelectedIndex);

    }

    /**
     * This runs every tick in LOGIN_SAVED but only acts when savedDevices was cleared for reload,
     * as the delete handler does. Then it rebinds the spinner at index 0, or switches to LOGIN_NEW
     * when the list is empty.
     */
    private void checkLoginSaved() {
        if(null == savedDevices) {
            savedDevices = AirTouchConfig.instance().getSavedDevInfo();
        }
        else {
            return;
        }

        if(savedDevices.size() < 1) {
            state = ST_LOGIN_NEW;
            return;
        }

        Spinner sp = findViewById(R.id.IDSavedDevList);

        curSelectedIndex = 0;

        savedDeviceAdapter.setData(savedDevices);

        sp.setAdapter(savedDeviceAdapter);
        sp.setSelection(curSelectedIndex);
    }

    private void onSavedItemSelected(int position) {
        // Ignores positions beyond the current list, which can happen while the spinner still
        // shows an older list.
        if(null != savedDevices && position < savedDevices.size()) {
            String[] device = savedDevices.get(position);
            ((EditText) findViewById(R.id.IDInputDeviceId)).setText(device[0]);
            ((EditText) findViewById(R.id.IDInputPassword)).setText(device[2]);
            curSelectedIndex = position;
            // Remembered so that showLoginSaved selects this device again the next time the form
            // opens.
            AirTouchConfig.instance().setTempValue("SelectId", device[0]);
        }
    }

    private void showLoginNew() {
        findViewById(R.id.IDInitWaitingIcon).setVisibility(View.GONE);
        findViewById(R.id.IDInitWaitingArea).setVisibility(View.GONE);
        findViewById(R.id.IDInitLocalListArea).setVisibility(View.GONE);
        findViewById(R.id.IDInitLoginInfoArea).setVisibility(View.VISIBLE);
        findViewById(R.id.IDInitLoginSavedArea).setVisibility(View.INVISIBLE);
        findViewById(R.id.IDInitLoginNewArea).setVisibility(View.VISIBLE);

        ((EditText) findViewById(R.id.IDInputDeviceId)).setText(AirTouchConfig.instance().getTempValue("LoginId",""));
        ((EditText) findViewById(R.id.IDInputPassword)).setText(AirTouchConfig.instance().getTempValue("LoginPwd",""));

        findViewById(R.id.IDInputDeviceId).requestFocus();

        // -1 marks a new login, so a failed connect returns to this form and not the saved one.
        curSelectedIndex = -1;
    }

    private void showConnecting() {
        findViewById(R.id.IDInitWaitingArea).setVisibility(View.VISIBLE);
        findViewById(R.id.IDInitWaitingIcon).setVisibility(View.VISIBLE);
        findViewById(R.id.IDInitLoginInfoArea).setVisibility(View.GONE);
        findViewById(R.id.IDInitLocalListArea).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.IDInitWaitingTxt)).setText(getString(R.string.conn_wait));
    }

// WORK =======================================================================================

    private void onWorkEntry(int st) {
        // Entry steps do the one-time work of a state: start a search or open a connection. States
        // without an entry step wait for clicks.
        switch (st) {
            case ST_CHECK_SHOW_LIST:
                searchingLocalDevices();
                break;
            case ST_CONN_LAST:
                connectToLastDevice();
                break;
            case ST_CONN_LOCAL:
                connectToLocalDevice();
                break;
            case ST_CONN_INTERNET:
                connectToInternetDevice();
                break;
            default:
                break;
        }
    }

    /**
     * Ticks poll the search or the pending connection and move state on when they finish.
     */
    private void onWorkTick(int st) {
        switch (st) {
            case ST_CONN_LAST:
            case ST_CONN_LOCAL:
            case ST_CONN_INTERNET:
                checkConnection();
                break;
            case ST_CHECK_SHOW_LIST:
                checkLocalSelected();
                break;
            default:
                break;
        }
    }

    /**
     * The first pass calls this with -1, which does nothing. Leaving a connect state drops any
     * connection that is still open.
     */
    private void onWorkExit(int st) {
        switch (st) {
            case ST_CONN_LAST:
            case ST_CONN_LOCAL:
            case ST_CONN_INTERNET:
                onExitConnection();
                break;
            case ST_CHECK_SHOW_LIST:
                stopSearchingLocalDevices();
                break;
            default:
                break;
        }
    }

    private void setStateToLoginPage() {
        // Always reloads, so a list cleared elsewhere is current before the form opens.
        savedDevices = AirTouchConfig.instance().getSavedDevInfo();
        if(null == savedDevices || savedDevices.isEmpty()) {
            state = ST_LOGIN_NEW;
        }
        else {
            state = ST_LOGIN_SAVED;
        }
    }

    private void searchingLocalDevices() {
        ArrayList<String> addrList = InternetTool.getWifiAddresses(this);

        // Stops any earlier search before localDevices is replaced.
        stopSearchingLocalDevices();

        // With no Wi-Fi address there is nothing to search. The next tick sees null and goes to
        // the login forms.
        if(null == addrList || addrList.isEmpty()) {
            localDevices = null;
        }
        else {
            localDevices = new LocalDevices();
            localDevices.startSearching(addrList);
            curSelectedIndex = -1;
        }
    }

    private void stopSearchingLocalDevices() {
        if(null != localDevices) {
            localDevices.stopSearching();
        }
    }

    /**
     * When not in multiple mode, the first device found is connected at once. Otherwise, while
     * searching with no tap, this waits. After the search, no devices means login, exactly one is
     * auto-selected, and several wait for a tap through onLocalItemSelected.
     */
    private void checkLocalSelected() {
        if(null == localDevices) {
            setStateToLoginPage();
        }
        else {
            if(!AirTouchConfig.instance().isMultiple() && localDevices.getCurrentCount() > 0) {
                curSelectedIndex = 0;
                state = ST_CONN_LOCAL;
                return;
            }
            if(localDevices.inSearching() && curSelectedIndex < 0) {
                return;
            }
            if(!localDevices.inSearching()) {
                if(localDevices.getCurrentCount() < 1) {
                    setStateToLoginPage();
                    return;
                }
                if(1 == localDevices.getCurrentCount()) {
                    curSelectedIndex = 0;
                }
            }
            if(curSelectedIndex > -1) { // some device selected
                state = ST_CONN_LOCAL;
            }
        }
    }

    private void onLocalItemSelected(int position) {
        // Runs on the main thread from a list click. The work loop picks up the index on its next
        // tick.
        if(null != localDevices && position < localDevices.getCurrentCount()) {
            curSelectedIndex = position;
        }
    }

    private void connectToLocalDevice() {
        String addr;

        // A non-multiple auto-connect may arrive with no selection, so the first device is used.
        if(-1 == curSelectedIndex) curSelectedIndex = 0;

        addr = localDevices.getIp(curSelectedIndex);

        // The connection type comes from the version reported by the found device.
        deviceConnection = AirTouchVersionTool.getLocalConnection(addr,AirTouchVersionTool.getVersionNumberByType(localDevices.getVersion(curSelectedIndex)));
        // When in multiple mode, the error is shown and state is left alone. checkConnection then
        // finds no connection and moves on. When not in multiple mode, this goes straight to the
        // login forms.
        if(null == deviceConnection) {
            if(AirTouchConfig.instance().isMultiple()) {
                errorInfo = getString(R.string.login_error);
            }
            else {
                setStateToLoginPage();
            }
        }
        else {
            AirTouchData.instance().setDeviceIP(addr);
            deviceConnection.connect(2);
            // The timeout in checkConnection is measured from here.
            connStartTime = (new Date()).getTime();
        }
    }

    /**
     * Uses the IP and version that onConnected stored after the last local connection. If no
     * connection is created, checkConnection sends the flow to the local search without an error.
     */
    private void connectToLastDevice() {
        String addr = AirTouchConfig.instance().getDefaultIP();

        deviceConnection = AirTouchVersionTool.getLocalConnection(addr,AirTouchConfig.instance().getDefaultVersion());
        if(null != deviceConnection) {
            AirTouchData.instance().setDeviceIP(addr);
            deviceConnection.connect(2);
            connStartTime = (new Date()).getTime();
        }
    }

    private void connectToInternetDevice() {
        // The fields are read from the work thread when this state is entered, so it uses what was
        // typed when Connect was pressed.
        String id = ((EditText) findViewById(R.id.IDInputDeviceId)).getText().toString();
        String pwd = ((EditText) findViewById(R.id.IDInputPassword)).getText().toString();

        deviceConnection = AirTouchVersionTool.getInternetConnection(id,pwd);

        // Kept even if the connection fails, so showLoginNew can restore the typed values.
        AirTouchConfig.instance().setTempValue("LoginId", id);
        AirTouchConfig.instance().setTempValue("LoginPwd", pwd);

        // No connection object means the ID was not accepted. The error is shown and the form the
        // user came from (new or saved, by curSelectedIndex) is shown again.
        if(null == deviceConnection) {
            errorInfo = getString(R.string.device_id_error);
            if(-1 == curSelectedIndex) {
                state = ST_LOGIN_NEW;
            }
            else {
                state = ST_LOGIN_SAVED;
            }
        }
        else {
            // An internet connection has no local IP.
            AirTouchData.instance().setDeviceIP("");
            deviceConnection.connect(0);
            connStartTime = (new Date()).getTime();
        }
    }

    /**
     * Written by each connect method and read only by checkConnection's timeout test.
     */
    private long connStartTime;

    private void checkConnection() {
        // Read once, as onPause may drop the field meanwhile.
        DeviceConnection deviceConnection = this.deviceConnection;
        if(null != deviceConnection && deviceConnection.isConnected()) {

            onConnected();
            return;
        }

        // A connection still connecting waits until 10 s have passed since connStartTime. One that
        // has stopped connecting reports its own error string.
        if(null != deviceConnection) {
            if(deviceConnection.isConnecting()) {
                long now = (new Date()).getTime();

                if((now-connStartTime) < sMaxWaitConnectTime) {
                    return;
                }
                else {
                    errorInfo = getString(R.string.login_conn_error);
                }
            }
            else {
                errorInfo = deviceConnection.getErrorString();
            }
        }
        
        // A failed reconnect to the last device, or a local connect when several devices were
        // found in multiple mode, goes back to the device list. Other failures return to the login
        // form that matches curSelectedIndex.
        if (ST_CONN_LAST == state
                || (ST_CONN_LOCAL == state && localDevices.getCurrentCount() > 1 && AirTouchConfig.instance().isMultiple()) ) {
            state = ST_CHECK_SHOW_LIST;
        }
        else {
            if(-1 == curSelectedIndex) {
                state = ST_LOGIN_NEW;
            }
            else {
                state = ST_LOGIN_SAVED;
            }
        }
    }

    /**
     * Synchronized with onPause and onConnected, so a connection is disconnected at most once and
     * never after it has been handed over.
     */
    private synchronized void onExitConnection() {

        if(null != deviceConnection) {
            deviceConnection.disconnect();
            deviceConnection = null;
        }
    }

    private void onConnected() {
        String id, pwd = null, token;

        try {
            // This blocks the work thread until the token task finishes. Any failure leaves an
            // empty token.
            token = getFirebaseToken();
        }
        catch (Exception e) {
            e.printStackTrace();
            token = "";
        }

        // Hands the live connection to CommTool before the next screen starts, so the next screen
        // can use it. It is taken from the field under the lock that onPause drops it under, so
        // that onPause does not disconnect it once CommTool holds it; if onPause has dropped it
        // already, there is nothing to hand over.
        DeviceConnection connection;
        synchronized (this) {
            connection = deviceConnection;
            deviceConnection = null;
        }
        if(null == connection) {
            return;
        }
        CommTool.instance().setConnection(connection);

        // The device ID comes from AirTouchData, which the connection is expected to have filled
        // in while logging in.
        id = AirTouchData.instance().getDeviceId();
        pwd = connection.getLoginPassword();

        AirTouchConfig.instance().setLastID(id);

        // Local connections store their IP and version for ST_CONN_LAST on the next start. For
        // internet connections, the password is kept only when Save password is checked.
        if(connection.isLocalConnection()) {
            AirTouchConfig.instance().setDefaultIP(AirTouchData.instance().getDeviceIP());
            AirTouchConfig.instance().setDefaultVersion(connection.getVersionNumber());
        }
        else {
            if(!((CheckBox) findViewById(R.id.IDCBSavePassword)).isChecked()) pwd = "";
        }

        // The token is stored, then registered with the device's internet command when one exists
        // for this ID.
        AirTouchConfig.instance().setToken(token);
		InternetCommand command = AirTouchVersionTool.getInternetCommand(id);
        if(null != command) {
            command.addDeviceToken(token);
        }

        if(null == savedDevices) {
            savedDevices = AirTouchConfig.instance().getSavedDevInfo();
        }
        String[] device;

        // An entry with a matching ID (ignoring case) gets a fresh owner name, and its password
        // unless pwd is null. id is set to null to mark it found, so no new entry is added below.
        if(null != id) {
            for (int i = 0; i < savedDevices.size(); i++) {
                device = savedDevices.get(i);
                if (id.compareToIgnoreCase(device[0]) == 0) {   // update saved info
                    device[1] = AirTouchData.instance().getOwnerName();
                    if (null != pwd)
                        device[2] = pwd;
                    id = null;
                    break;
                }
            }
        }

        if(null != id) {
            device = new String[3];
            device[0] = id;
            device[1] = AirTouchData.instance().getOwnerName();
            // A new entry with no password gets a fixed placeholder string.
            if(null == pwd)
                device[2] = "Norraren";
            else
                device[2] = pwd;

            savedDevices.add(device);
        }

        AirTouchConfig.instance().setSavedDevInfo(savedDevices);

        // The next screen uses the connection now held by CommTool. This activity finishes so that
        // back does not return to it.
        Intent intent = new Intent(this,ACInfoActivity.class);
        startActivity(intent);
        finish();
    }

    private String getFirebaseToken() {
		String token = "";
		// Polls the task every 100 ms until it completes, blocking the calling thread, which is
		// the work thread.
		Task<InstanceIdResult> task = FirebaseInstanceId.getInstance().getInstanceId();

		while(!task.isComplete()) {
			try {
				Thread.sleep(100L);
				System.out.println("Sleep wait token....");
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		// If the task failed, getResult throws, and onConnected's catch falls back to an empty
		// token. A null result returns "".
		InstanceIdResult result = task.getResult();
		if(null != result) {
			String id = result.getId();
			token = result.getToken();

			System.out.println("================================");
			System.out.println("id=" + id);
			System.out.println("================================");

		}

		return token;
	}

// COMMON ============================================================================
    private void setItemPosition(int id, int x, int y, int w, int h) {
        View view = findViewById(id);
        // Assumes the view's parent uses margin layout params. A negative width or height keeps
        // the view's current size.
        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

        if(w >= 0) param.width = w;
        if(h >= 0) param.height = h;
        param.leftMargin = x;
        param.topMargin = y;

        view.setLayoutParams(param);
    }
    /**
     * Sizes are in raw pixels, to match the pixel layout computed in onCreate.
     */
    private void setTextSize(int id, int size) {
        ((TextView) findViewById(id)).setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    /**
     * Runs on the main thread. Each 100 ms countdown ends in onFinish, which does one UI step and
     * restarts the timer, so this behaves as a repeating 100 ms tick until endRunning.
     */
    private class UITimer extends CountDownTimer {
        boolean isRunning;
        int lastState;

        UITimer() {
            super(100,100);

            isRunning = true;
            // -1 matches no state, so the first onFinish always runs the entry step.
            lastState = -1;
        }

        @Override
        public void onTick(long l) {
        }

        @Override
        public void onFinish() {
            if(isRunning) {
                // The entry step runs before the tick in the same pass, so a state's views are set
                // up before its tick updates them.
                if (lastState != state) {
                    lastState = state;
                    onUIEntry(lastState);
                }
                onUITick(lastState);

                // Restarting only while running is what ends the loop after endRunning.
                start();
            }
            else {
                System.out.println(" ***** Init [[ UI ]] Thread ENDED!!! *****");
            }
        }

        void endRunning() {
            isRunning = false;
        }
    }

    private class WorkThread extends Thread {
        /**
         * Volatile so that endRunning, called from the main thread in onPause, is seen by this
         * loop.
         */
        volatile boolean isRunning;
        int lastState;

        WorkThread() {
            isRunning = true;
            lastState = -1;
        }

        public void run() {
            super.run();

            while (isRunning) {
                // state is read into lastState once, so exit, entry and tick in this pass all use
                // the same value even if a click changes state meanwhile.
                if (lastState != state) {
                    int oldState = lastState;
                    lastState = state;
                    onWorkExit(oldState);
                    onWorkEntry(lastState);
                }

                onWorkTick(lastState);

                try {
                    // Polling period for searches and connections. checkConnection's timeout
                    // counts wall time, not ticks.
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            System.out.println(" ***** Init [[ Work ]] Thread ENDED!!! *****");
        }

        void endRunning() {
            isRunning = false;
        }
    }

}
