/*
 * Holds the app's one active device connection and gives the screens a single place to send AC,
 * group, program, favourite and owner-name commands through it. Each command method forwards its
 * arguments to the matching DeviceConnection call and does nothing when no connection is set.
 * Commands issued before setConnection, or after it is cleared, are therefore dropped without any
 * error reaching the caller. setConnection replaces the active connection, disconnecting the old
 * one first.
 */
package au.com.norraren.airtouch4.tools;

import au.com.norraren.airtouch4.communication.DeviceConnection;
import au.com.norraren.airtouch4.data.ACData;
import au.com.norraren.airtouch4.data.GroupData;
import au.com.norraren.airtouch4.data.ProgramData;
import au.com.norraren.airtouch4.data.ProgramNewData;

public class CommTool {
    /**
     * Created eagerly with a private constructor, so every caller of instance() shares this
     * object.
     */
    private static CommTool mInstance = new CommTool();
    public static CommTool instance(){
        if(null == mInstance){
            mInstance = new CommTool();
        }
        return mInstance;
    }

    public void setACPower(int acNo, boolean acOn){
        if(mConnection != null) {
            mConnection.sendACPowerCommand(acNo, acOn);
        }
    }

    public void setACMode(int acNo, ACData.ACMode newMode){
        if(mConnection != null) {
            mConnection.sendACModeCommand(acNo, newMode);
        }
    }

    public void setFanSpeed(int acNo, ACData.ACFanSpeed newSpeed){
        if(mConnection != null) {
            mConnection.sendACFanSpeedCommand(acNo, newSpeed);
        }
    }

    public void setSetpoint(int acNo, int newTemp){
        if(mConnection != null) {
            mConnection.sendACSetpointCommand(acNo, newTemp);
        }
    }

    public void setACTimerEnable(int acNo, boolean on, boolean enable){
        if(mConnection != null) {
            mConnection.sendACTimerEnableCommand(acNo, on, enable);
        }
    }

    public void setACTimerTime(int acNo, boolean on, int hour, int min){
        if(mConnection != null) {
            mConnection.sendACTimerTimeCommand(acNo, on, hour, min);
        }
    }

    public void setACProgram(int acNo, int programNo){
        if(mConnection != null) {
            mConnection.sendACProgram(acNo, programNo);
        }
    }

    public void queryACErrorCode(int acNo){
        if(mConnection != null) {
            mConnection.queryACErrorCode(acNo);
        }
    }

    /**
     * Returns nothing, so the caller gets no answer from this call itself.
     */
    public void querySystemUpdateInfo() {
        if(mConnection != null) {
            mConnection.querySystemUpdateInfo();
        }

    }

    public void setGroupPower(int groupNo, GroupData.PowerState powerState){
        if(mConnection != null) {
            mConnection.sendGroupPowerCommand(groupNo, powerState);
        }
    }

    public void setGroupCtrlMode(int groupNo, boolean percentageControl) {
        if(mConnection != null) {
            mConnection.sendGroupPercentageCtrlCommand(groupNo, percentageControl);
        }
    }

    public void setGroupPercentage(int groupNo, int newPercentage){
        if(mConnection != null) {
            mConnection.setGroupPercentage(groupNo, newPercentage);
        }
    }

    public void setGroupSetpoint(int groupNo, int newTemperature){
        if(mConnection != null) {
            mConnection.setGroupSetpoint(groupNo, newTemperature);
        }
    }

    public void setGroupName(int groupNo, String newGroupName){
        if(mConnection != null) {
            mConnection.sendGroupNameCommand(groupNo, newGroupName);
        }
    }

    public void setGroupProgram(int groupNo, int newProgramNo){
        if(mConnection != null) {
            mConnection.sendGroupProgram(groupNo, newProgramNo);
        }
    }

    /**
     * These three address a program by number, day and index; the methods from addProgramNew on
     * address a program by a single index.
     */
    public void setProgramTime(int progNo, ProgramData.Day day, int index, boolean on, int hour, int minute){
        if(mConnection != null){
            mConnection.sendProgramTime(progNo, day, index, on, hour, minute);
        }
    }

    public void setProgramTemperature(int progNo, ProgramData.Day day, int index, int temperature){
        if(mConnection != null){
            mConnection.sendProgramTemperature(progNo, day, index, temperature);
        }
    }

    public void setProgramEnable(int progNo, ProgramData.Day day, int index, boolean on, boolean enable){
        if(mConnection != null){
            mConnection.sendProgramEnable(progNo, day, index, on, enable);
        }
    }

    public void enableACLinkedToGroups(boolean enabled){
        if(mConnection != null){
            mConnection.enableACLinkedToGroups(enabled);
        }
    }

    public void addProgramNew(){
        if(mConnection != null){
            mConnection.sendProgramAddNew();
        }
    }

    /**
     * The index is passed on unchecked; any range rule is left to the connection.
     */
    public void deleteProgramNew(int index){
        if(mConnection != null){
            mConnection.sendProgramDeleteNew(index);
        }
    }

    public void pasteProgramNew(int index, ProgramNewData program){
        if(mConnection != null){
            mConnection.sendPasteProgramNew(index, program);
        }
    }

    public void enableProgramNew(int index, boolean enabled){
        if(mConnection != null){
            mConnection.sendProgramEnableNew(index, enabled);
        }
    }

    public void setProgramTimeNew(int index, boolean on, boolean enable, int hour, int minute){
        if(mConnection != null){
            mConnection.sendProgramTimeNew(index, on, enable, hour, minute);
        }
    }

    public void setProgramTemperatureNew(int index, int temperature){
        if(mConnection != null){
            mConnection.sendProgramTemperatureNew(index, temperature);
        }
    }

    public void setProgramNameNew(int index, String name){
        if(mConnection != null){
            mConnection.sendProgramNameNew(index, name);
        }
    }

    /**
     * Two overloads: this one sends the repeat flag for one day number, the next sends a flag with
     * no day, each to the matching sendProgramDayRepeat overload.
     */
    public void setProgramDayRepeat(int index, int day, boolean repeat){
        if(mConnection != null){
            mConnection.sendProgramDayRepeat(index, day, repeat);
        }
    }

    public void setProgramDayRepeat(int index, boolean repeat){
        if(mConnection != null){
            mConnection.sendProgramDayRepeat(index, repeat);
        }
    }

    public void setProgramAssignGroup(int index, int group, boolean assign){
        if(mConnection != null){
            mConnection.sendProgramAssignGroup(index, group, assign);
        }
    }

    public void setProgramAssignAC(int index, int ac, boolean assign){
        if(mConnection != null){
            mConnection.sendProgramAssignAC(index, ac, assign);
        }
    }

    public void setFavouriteOn(int index){
        if(mConnection != null){
            mConnection.sendFavouriteOn(index);
        }
    }

    public void setFavouriteName(int index, String name){
        if(mConnection != null){
            mConnection.sendFavouriteName(index, name);
        }
    }

    public void setFavouriteGroup(int index, int group, boolean on){
        if(mConnection != null){
            mConnection.sendFavouriteGroup(index, group, on);
        }
    }

    public void setOwnerName(String name){
        if(mConnection != null){
            mConnection.sendOwnerName(name);
        }
    }

    private DeviceConnection mConnection = null;
    /**
     * Disconnects the previous connection before storing the new one, then calls onSelected on it;
     * passing null just drops the current one. Passing the connection already held disconnects it
     * and then selects it again.
     */
    public void setConnection(DeviceConnection connection){
        if(null != mConnection){
            mConnection.disconnect();
        }
        mConnection = connection;
        if(null != connection){
            connection.onSelected();
        }
    }

    /**
     * Null when no connection has been set or it was cleared, so callers must check before use.
     */
    public DeviceConnection getConnection(){
        return mConnection;
    }

    private CommTool(){

    }
}
