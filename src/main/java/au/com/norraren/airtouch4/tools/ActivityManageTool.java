/*
 * Keeps track of the app's open screens and the one in front, so other code can show toasts on it,
 * jump back to the last main screen, or shut the app down. onResume records the resumed screen as
 * current and adds it to a list of weak references. onPause clears the current screen only if that
 * screen is the one pausing. onExit finishes every tracked screen and the separately held PPTC
 * screen, clears temporary config values and drops the device connection held by CommTool.
 */
package au.com.norraren.airtouch4.tools;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import au.com.norraren.airtouch4.R;
import au.com.norraren.airtouch4.activity.AirTouchActivityBase;
import au.com.norraren.airtouch4.activity.PPTCActivity;
import au.com.norraren.airtouch4.activity.ProgramSetActivityBase;
import au.com.norraren.airtouch4.activity.SysActivityBase;
import au.com.norraren.airtouch4.communication.DeviceConnection;
import au.com.norraren.airtouch4.data.AirTouchConfig;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ActivityManageTool {

    /**
     * Created eagerly, and the constructor is private, so every caller of instance() shares this
     * one object.
     */
    private static ActivityManageTool mInstance = new ActivityManageTool();
    public static ActivityManageTool instance(){
        if(null == mInstance){
            mInstance = new ActivityManageTool();
        }
        return mInstance;
    }

    /**
     * Static and kept apart from the list, so removeAllBase leaves it alone; onExit finishes it as
     * well.
     */
    static private WeakReference<PPTCActivity> pptcAct = null;
    public void setPPTC(PPTCActivity pptc){
        pptcAct = new WeakReference<>(pptc);
    }

    private ActivityManageTool(){

    }

    private Activity mCurrActivity = null;
    /**
     * Weak references, so that a screen that has been destroyed is not kept alive by this list.
     */
    private ArrayList<WeakReference<Activity>> mActivities = new ArrayList<WeakReference<Activity>>();
    public void onExit(){
        lastBaseActivity = null;
        if(null == mActivities){
            return;
        }

        for(int i = 0 ; i< mActivities.size(); i++){
            Activity act = mActivities.get(i).get();
            if(act != null){
                act.finish();
            }
        }
        mActivities.clear();

        AirTouchConfig.instance().clearTempValue();

        // The connection is disconnected here, and setConnection(null) then releases CommTool's
        // reference to it.
        DeviceConnection conn = CommTool.instance().getConnection();
        if(conn != null){
            conn.disconnect();
        }

        CommTool.instance().setConnection(null);

        if(pptcAct != null){
            PPTCActivity act = pptcAct.get();
            if(act != null){
                act.finish();
            }
        }
    }

    /**
     * Finishes only screens derived from AirTouchActivityBase, yet empties the whole list, so any
     * other screen stays open but is no longer tracked; lastBaseActivity is left as it was.
     */
    public void removeAllBase(){
        for(int i = 0; i < mActivities.size(); i++){
            Activity act = mActivities.get(i).get();
            if(AirTouchActivityBase.class.isInstance(act)){
                act.finish();
            }
        }
        mActivities.clear();
    }

    //record last resume activity
    private Activity lastBaseActivity = null;
    /**
     * Adds the screen only if the same instance isn't already listed, found by identity with a
     * linear scan; entries whose screen has been collected stay in the list until it is cleared.
     */
    public void addActivity(Activity activity){
        if(null == mActivities){
            mActivities = new ArrayList<WeakReference<Activity>>();
        }
        int i = 0;
        for(i = 0; i < mActivities.size();i++){
            Activity act = mActivities.get(i).get();
            if(activity == act){
                break;
            }
        }

        if(i >= mActivities.size()){
            mActivities.add(new WeakReference<Activity>(activity));
        }

        //record last base activity that is NOT SysActivityBase or ProgramSetActivityBase
        if(AirTouchActivityBase.class.isInstance(activity) && !SysActivityBase.class.isInstance(activity) && !ProgramSetActivityBase.class.isInstance(activity)){
            lastBaseActivity = activity;
        }
    }

    public Activity getCurActivity(){
        return mCurrActivity;
    }

    /**
     * Opens a fresh instance of the recorded screen's class rather than bringing back that object;
     * returns false when none is recorded or starting it throws, for example when currAct is null.
     */
    public boolean gotoLastBaseActivity(Activity currAct, boolean anim){
        try {
            if(lastBaseActivity != null) {
                currAct.startActivity(new Intent(currAct, lastBaseActivity.getClass()));
                if (anim)
                    currAct.overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
                return true;
            }
            return  false;
        } catch(Exception e){
            return (false);
        }
    }

    public void onResume(Activity activity){
        mCurrActivity = activity;
        this.addActivity(activity);
    }

    /**
     * Clearing only on a match keeps a late pause from an older screen from wiping out a newer
     * current one.
     */
    public void onPause(Activity activity){
        if(mCurrActivity == activity){
            mCurrActivity = null;
        }
    }

    public void showInfo(int id){
        if(mCurrActivity != null){
            showInfo(mCurrActivity.getString(id));
        }
    }

    /**
     * Posting through runOnUiThread lets callers use this from background threads; nothing is
     * shown when no screen is current or the text is empty.
     */
    public void showInfo(String info){
        if(null != mCurrActivity && !info.isEmpty()){
            try {
                mCurrActivity.runOnUiThread(new ShowInfoRunnable(info));
            } catch (Exception e){

            }
        }
    }

    class ShowInfoRunnable implements Runnable{
        String info = "";
        // The screen current when the info was posted; it may have paused before this runs.
        Activity activity = mCurrActivity;
        ShowInfoRunnable(String info){
            this.info = info;
        }
        @Override
        public void run() {
            Toast.makeText(activity, info, Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Starts cls with the app's slide transition; curAct is not finished and stays on the back
     * stack.
     */
    public static void switchActivity(Activity curAct, Class<?> cls) {
        Intent intent = new Intent(curAct, cls);
        curAct.startActivity(intent);
        curAct.overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
    }
}
