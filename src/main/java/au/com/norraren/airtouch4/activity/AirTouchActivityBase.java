/*
 * Base screen for every app page: it lays out the shared title bar, settings button, update dot,
 * themed background and five-button bottom menu, then hands sizing to the subclass. Sizes are
 * fractions of the window width in 75ths. While the page is in the foreground, a 500 ms polling
 * timer watches the shared connection and falls back to InitActivity if it is missing or stays
 * down for more than 15 s. Server updates arrive through onServerStateMessage, which runs the
 * shared red-dot refresh and then the subclass hook on the UI thread. Subclasses can run a
 * one-shot, restartable timer through startTimer and onTimer.
 */
package au.com.norraren.airtouch4.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import au.com.norraren.airtouch4.R;
import au.com.norraren.airtouch4.communication.DeviceConnection;
import au.com.norraren.airtouch4.data.ACData;
import au.com.norraren.airtouch4.data.AirTouchData;
import au.com.norraren.airtouch4.tools.ActivityManageTool;
import au.com.norraren.airtouch4.tools.CommTool;
import au.com.norraren.airtouch4.tools.FunctionTool;

import java.io.InputStream;
import java.util.Date;

public abstract class AirTouchActivityBase extends AppCompatActivity {
    /**
     * The optional page timer; it is replaced on each startTimer call and nulled by stopTimer.
     */
    protected UITimer mTimer;
    /**
     * The connection polling timer, created on each resume that finds a connection, cancelled on
     * pause.
     */
    private CountDownTimer mConnCheckTimer;
    protected ImageView redDot;

    /**
     * How long the connection may stay down, not connecting, before the page gives up and returns
     * to InitActivity.
     */
    private static final int sTryReconnectTime = 15000;//MilliSeconds,

    /**
     * The mode whose background is currently drawn; starting at Other makes the first setBgImage
     * call load a background.
     */
    protected ACData.ACMode curBgMode = ACData.ACMode.Other;

    /**
     * One-shot timer whose duration and tick interval are both the requested interval, so only
     * onFinish matters. On finish it asks the activity for the next interval and restarts when
     * that is positive, so onTimer returning 0 ends the cycle.
     */
    class UITimer extends CountDownTimer{
        private AirTouchActivityBase mParent;

        UITimer(AirTouchActivityBase aParent, int aInterval) {
            super(aInterval, aInterval);
            mParent = aParent;
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            int aNextInterval = mParent.onTimer();
            if(aNextInterval > 0){
                mParent.startTimer(aNextInterval);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // System bar colours can only be set from Lollipop on; translucency is cleared first so
        // the colours show.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Window aWin = getWindow();
            aWin.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            aWin.setStatusBarColor(getResources().getColor(R.color.colorSystemBar));
            aWin.setNavigationBarColor(getResources().getColor(R.color.colorSystemBar));
        }

        setContentView(getContentViewId());

        // Without a window size nothing can be laid out, so both the shared area and initSubClass
        // are skipped.
        Rect aRect = FunctionTool.getWindowRect();
        if(aRect == null){
            return;
        }

        int aWidth = aRect.width();
        int aHeight = aRect.height();

        initPublicArea(aWidth,aHeight);
        // Same menu height that initPublicArea computes, e.g. width 750 gives 80 px, passed on so
        // subclasses can fit their content above the menu.
        int aMenuHeight = aWidth * 8 / 75;
        initSubClass(aWidth,aHeight,aMenuHeight);
    }

    @Override
    public void onBackPressed() {
        // Back leaves the app through the shared manager rather than returning to a previous page.
        ActivityManageTool.instance().onExit();
    }

    //common behaviours
    protected abstract void initSubClass(int aWidth, int aHeight, int aMenuHeight);
    protected abstract int getContentViewId();
    protected abstract void doServerStateMessage();

    //Override if different
    protected Class getSysMenuActivityClass(){
        return SysSettingActivity.class;
    }

    //functions
    public void onServerStateMessage(){
        // Server messages may arrive off the UI thread, so all view updates are posted there:
        // shared red dot first, then the page's own refresh.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                doPublicMessage();
                doServerStateMessage();
            }
        });
    }

    private void doPublicMessage(){
        // The dot shows only when the page allows it and the shared data reports an update.
        if(isShowUpdateSign() && AirTouchData.instance().isUpdateAvailable()) {
            redDot.setVisibility(View.VISIBLE);
        }else{
            redDot.setVisibility(View.INVISIBLE);
        }
    }

    protected void startTimer(int aTimeOut){
        mTimer = new UITimer(this, aTimeOut);
        mTimer.start();
    }

    protected void stopTimer(){
        if(mTimer != null){
            mTimer.cancel();
            mTimer = null;
        }
    }

    //for overriding
    //return next time OUT
    protected int onTimer(){
        return 0;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both timers stop while paused so no connection checks or page callbacks run in the
        // background.
        if(mConnCheckTimer != null) {
            mConnCheckTimer.cancel();
        }

        stopTimer();

        ActivityManageTool.instance().onPause(this);
    }



    @Override
    protected void onResume() {
        super.onResume();
        ActivityManageTool.instance().onResume(this);

        // No connection at all means the app must start over from the init page; the polling timer
        // is not created in that case.
        if(CommTool.instance().getConnection() == null) {
            System.out.println("connect is null, might stop for long time, go to init page");
            startActivity(new Intent(this, InitActivity.class));
            return;
        }

        // Polls every 500 ms by restarting itself at the end of each run. mTryConnTime is -1 while
        // connected and holds the first time a down, idle connection was seen. For example, if it
        // drops at t, then at t+0.5 s the time is recorded and a reconnect is started on every
        // poll until t+15.5 s. At that point the lost message shows, InitActivity starts and
        // polling stops.
        mConnCheckTimer = new CountDownTimer(500,500) {
            private Activity mActivity = AirTouchActivityBase.this;
            private long mTryConnTime = 0;
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                boolean aIsLost = false;
                DeviceConnection aConnection = CommTool.instance().getConnection();
                if(aConnection == null) {
                    System.out.println("connect is null, might stop for long time, go to init page");
                    aIsLost = true;
                }else if(!aConnection.isConnected()){
                    // While a connect attempt is already running, the check only waits, so
                    // attempts do not pile up.
                    if(!aConnection.isConnecting()) {
                        long aCurTime = new Date().getTime();
                        if(mTryConnTime < 0){
                            mTryConnTime = aCurTime;
                        }else if(aCurTime - mTryConnTime > sTryReconnectTime){
                            aIsLost = true;
                            System.out.println("connect lost too long, go to init page");
                            ActivityManageTool.instance().showInfo(R.string.conn_lost);
                        }
                        if(!aIsLost) {
                            System.out.println(aCurTime + ": connect lost, try to connect again");
                            aConnection.connect(0);
                        }
                    }else{
                        System.out.println("trying");
                    }
                }else{
                    if(mTryConnTime > 0){
                        System.out.println("connected again");
                    }
                    // Marks the connection as healthy so the next outage starts its own 15 s
                    // window.
                    mTryConnTime = -1;
                }

                if(aIsLost){
                    mActivity.startActivity(new Intent(mActivity, InitActivity.class));
                    return;
                }else{
                    mConnCheckTimer.start();
                }
            }
        };
        //in case error occurred
        try {
            mConnCheckTimer.start();//check connection every 500ms
            setBgImage();
            // On submenu pages the settings button becomes a close icon.
            if(isSubMenuPage()) {
                ImageView aMenu = findViewById(R.id.IDBtnSetting);
                aMenu.setImageResource(R.drawable.icon_close);
            }
            doPublicMessage();
            onSubResume();
        }catch (Exception aEx){
            System.out.println("Exception happened!, go to init page");
            startActivity(new Intent(this, InitActivity.class));
        }
    }

    //default yes
    protected boolean isShowUpdateSign(){
        return true;
    }

    private class MenuClickListener implements View.OnClickListener{
        Class mGotoClass;

        MenuClickListener(Class aGotoClass){
            mGotoClass = aGotoClass;
        }
        @Override
        public void onClick(View view) {
            ActivityManageTool.switchActivity(AirTouchActivityBase.this, mGotoClass);
        }
    }

    /**
     * Blurred backgrounds use the asset name with an "_s" suffix, see setBgImage.
     */
    protected boolean isBlurBGImage(){
        return true;
    }

    protected boolean isSubMenuPage(){
        return false;
    }
    protected void onSubResume(){}

    /**
     * Loads the asset named by theme, an underscore, the image name and ".png", e.g.
     * "<theme>_heat_s.png". A missing asset or failed decode is only printed, and the view keeps
     * its old image.
     */
    protected void setImage(int aViewID, String aImgName){
        try (InputStream ims = getAssets().open(AirTouchData.instance().getThemeName() + "_" + aImgName + ".png")) {
            Bitmap bmp = BitmapFactory.decodeStream(ims);
            ImageView aImageView = findViewById(aViewID);
            aImageView.setImageBitmap(bmp);
        } catch (Exception aEx) {
            aEx.printStackTrace();
        }
    }

    /**
     * Colour and picture are reloaded only when the mode has changed since the last call. The mask
     * colour is set on every call, and only on layouts that have a mask view.
     */
    protected void setBgImage(){
        ACData.ACMode aBgMode = AirTouchData.instance().getCurBGMode();
        if(!aBgMode.equals(curBgMode)) {
            View aMaskView = findViewById(R.id.IDBGDisplay);
            aMaskView.setBackgroundColor(AirTouchActivityBase.this.getBGColour(aBgMode));

            String aBGName = getBGImageName(aBgMode);
            if (!isBlurBGImage()) {
                setImage(R.id.IDBGImgDisplay, aBGName);
            } else {
                setImage(R.id.IDBGImgDisplay, aBGName + "_s");
            }
            curBgMode = aBgMode;
        }

        View aMaskView = findViewById(R.id.IDBGMask);
        if(aMaskView != null)
            aMaskView.setBackgroundColor(getMaskColour(aBgMode));
    }

    /**
     * Modes other than HEAT, FAN and DRY, including Other, get the cool colour.
     */
    private int getMaskColour(ACData.ACMode aMode){
        switch (aMode){
            case HEAT:
                return getResources().getColor(R.color.bgMaskHeat);
            case FAN:
                return getResources().getColor(R.color.bgMaskFan);
            case DRY:
                return getResources().getColor(R.color.bgMaskDry);
        }
        return getResources().getColor(R.color.bgMaskCool);
    }

    protected int getBGColour(ACData.ACMode aMode){
        switch (aMode){
            case HEAT:
                return getResources().getColor(R.color.bgHeat);
            case FAN:
                return getResources().getColor(R.color.bgFan);
            case DRY:
                return getResources().getColor(R.color.bgDry);
        }
        return getResources().getColor(R.color.bgCool);
    }

    /**
     * Names match the asset files used by setImage; any other mode falls back to "cool".
     */
    protected String getBGImageName(ACData.ACMode aMode){
        switch (aMode){
            case HEAT:
                return "heat";
            case FAN:
                return "fan";
            case DRY:
                return "dry";
        }
        return "cool";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * All positions are in 75ths of the width. For width 750: icon buttons are 130 px square, the
     * title starts at 200 px and is 350 px wide, and the red dot is 30 px at (700, 30). The
     * background image is 750 by 1500, and the five menu icons are each 150 by 80 along the
     * bottom. The menu views share a top and left of 0, so their placement across the bar comes
     * from the containing layout.
     */
    protected void initPublicArea(int aWidth, int aHeight){

        //title and setting button
        int aIconBtnSize = aWidth * 13 / 75;
        setItemPosition(R.id.IDTitle, aWidth * 20 / 75, 0, aWidth * 35 / 75, aIconBtnSize);
        setItemPosition(R.id.IDBtnSetting, aWidth - aIconBtnSize, 0, aIconBtnSize, aIconBtnSize);

        //internet sign and red dot on top right corner
        int aInternetSignWidth = aWidth * 10 / 75;
        setItemPosition(R.id.IDSignInternet, aWidth - aInternetSignWidth, 0, aInternetSignWidth, aWidth * 4 / 75);

        redDot = setItemPosition(R.id.IDBtnRedDot, aWidth * 70 / 75, aWidth * 3 / 75, aWidth / 25, aWidth / 25);
        //show internet sign only for a remote connection
        DeviceConnection aConn = CommTool.instance().getConnection();
        if(aConn != null && !aConn.isLocalConnection()){
            findViewById(R.id.IDSignInternet).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.IDSignInternet).setVisibility(View.GONE);
        }

        //add for display BG
        setItemPosition(R.id.IDBGDisplay,0, 0, aWidth, aHeight);
        setItemPosition(R.id.IDBGImgDisplay, 0, 0, aWidth, aWidth * 2);
        setItemPosition(R.id.IDBGAnim, 0, 0, aWidth, aHeight);
        setItemPosition(R.id.IDBGImgAnim, 0, 0, aWidth, aWidth * 2).setVisibility(View.GONE);

        //init menu;
        int aMenuHeight = aWidth * 8 / 75;
        int aIconWidth = aWidth / 5;
        setItemPosition(R.id.IDMenuArea , 0, aHeight - aMenuHeight, aWidth, aMenuHeight);
        setItemPosition(R.id.IDMenuHome, 0, 0, aIconWidth, aMenuHeight);
        setItemPosition(R.id.IDMenuZones, 0, 0, aIconWidth, aMenuHeight);
        setItemPosition(R.id.IDMenuProgram, 0, 0, aIconWidth, aMenuHeight);
        setItemPosition(R.id.IDMenuFav, 0, 0, aIconWidth, aMenuHeight);
        setItemPosition(R.id.IDMenuHelp, 0, 0, aIconWidth, aMenuHeight);

            addMenuClickEvent(R.id.IDMenuHome, ACInfoActivity.class);


        addMenuClickEvent(R.id.IDMenuZones, ZonesActivity.class);

        // The programs button opens one of two pages depending on which program version the shared
        // data reports.
        if(AirTouchData.instance().isNewProgramVersion()){
            addMenuClickEvent(R.id.IDMenuProgram, ProgramNewActivity.class);
        }else{
            addMenuClickEvent(R.id.IDMenuProgram, ProgramOldActivity.class);
        }

        addMenuClickEvent(R.id.IDMenuFav, FavouritesActivity.class);
        addMenuClickEvent(R.id.IDMenuHelp, HelpActivity.class);

        // getSysMenuActivityClass is virtual, so a subclass override is already in effect here
        // during onCreate.
        addMenuClickEvent(R.id.IDBtnSetting, getSysMenuActivityClass());
        addMenuClickEvent(R.id.IDBtnRedDot, getSysMenuActivityClass());
    }

    protected void addMenuClickEvent(int aMenuID, Class aActivityClass){
        // The button for the page already on screen gets no listener, so tapping it does nothing.
        if(!aActivityClass.isInstance(this)) {
            findViewById(aMenuID).setOnClickListener(new MenuClickListener(aActivityClass));
        }
    }

    /**
     * Sets size and top-left margins of a view; a negative width or height keeps the current
     * value. Returns null when the layout has no such view. The cast needs the parent to supply
     * margin layout params.
     */
    public <T extends View> T setItemPosition(int aID, int aLeft, int aTop, int aWidth, int aHeight){
        View aView = findViewById(aID);
        if(aView == null){
            return null;
        }
        ViewGroup.MarginLayoutParams aParams = (ViewGroup.MarginLayoutParams)aView.getLayoutParams();
        if(aWidth >= 0) {
            aParams.width = aWidth;
        }
        if(aHeight >= 0) {
            aParams.height = aHeight;
        }
        aParams.leftMargin = aLeft;
        aParams.topMargin = aTop;
        aView.setLayoutParams(aParams);
        return (T) aView;
    }

    protected <T extends TextView> T setTextSize(int aID, int aSize){

        TextView aView = findViewById(aID);
        setTextSize(aView,aSize);
        return (T)aView;
    }

    protected TextView setTextSize(TextView aView, int aSize){
        // Sizes are given in raw pixels so text scales with the width-based layout rather than
        // with the density.
        aView.setTextSize(TypedValue.COMPLEX_UNIT_PX, aSize);
        return aView;
    }

    protected void setItemPadding(int aID, int aPadding){
        View aView = findViewById(aID);
        // Only left padding is set; the other sides are reset to 0.
        aView.setPadding(aPadding, 0, 0, 0);
    }

    protected void setItemPadding(View aView, int aPadding){
        aView.setPadding(aPadding, 0, 0, 0);
    }
}
