/*
 * Declares how every command sent to the air-conditioning controller is encoded as a byte array,
 * and how received bytes are handled. DeviceConnection and InternetCommand each hold one instance
 * and send whatever arrays it returns. For InternetCommand, the value returned by onRecv decides
 * when a reply is finished: any value of 500 or more ends the wait, and a value that is also a
 * multiple of 10 counts as success.
 */
package au.com.norraren.airtouch4.communication;

import au.com.norraren.airtouch4.data.ACData;
import au.com.norraren.airtouch4.data.GroupData;
import au.com.norraren.airtouch4.data.ProgramData;
import au.com.norraren.airtouch4.data.ProgramNewData;

/**
 * DeviceConnection.sendData drops a null array without sending anything, so a builder that returns
 * null leaves the connection unchanged.
 */
public interface DataFormatter
{
	// Remote a/c commands

	byte[] getACPowerCommand(int acNum, boolean on);
	byte[] getACModeCommand(int acNum, ACData.ACMode mode);
	byte[] getACFanSpeedCommand(int acNum, ACData.ACFanSpeed fanSpeed);
	/**
	 * The caller's setpoint is passed through unchanged; DeviceConnection checks no range before
	 * calling this.
	 */
	byte[] getACSetpointCommand(int acNum, int setpoint);

	byte[] getACDurationTimerCommand(int acNum, boolean on, int hours, int mins);
	byte[] getACTimerEnableCommand(int acNum, boolean on, boolean enable);
	byte[] getDisableACTimerCommand(int acNum, boolean cancelBoth, boolean cancelOn);
	byte[] getACTimerTimeCommand(int acNum, boolean on, int hours, int mins);
	byte[] getACProgramCommand(int acNum, int progNum);

	byte[] getACErrorCodeCommand(int acNum);

    // System Update
    byte[] getSystemUpdateInfoCommand();

    // Group Commands
	byte[] getGroupPowerCommand(int groupNum, GroupData.PowerState power);
	byte[] getGroupPercentageCtrlCommand(int groupNum, boolean percentageControl);
	byte[] getGroupPercentageCommand(int groupNum, int percentage);
	byte[] getGroupSetpointCommand(int groupNum, int setpoint);
	byte[] getGroupNameCommand(int groupNum, String name);
	byte[] getGroupProgramCommand(int groupNum, int progNum);

	// Program Commands
	byte[] getProgramTimeCommand(int progNum, ProgramData.Day day, int timerIndex, boolean on, int hours, int mins);
	byte[] getProgramTemperatureCommand(int progNum, ProgramData.Day day, int timerIndex, int temperature);
	byte[] getProgramEnableCommand(int progNum, ProgramData.Day day, int timerIndex, boolean on, boolean enable);
	byte[] getEnableACLinkedToGroupsCommand(boolean on);

	// Program New Commands
	byte[] getProgramAddNewCommand();
	byte[] getProgramDeleteNewCommand(int progNum);
	byte[] getProgramPasteNewCommand(int progNum, ProgramNewData newProgram);
	byte[] getProgramEnableNewCommand(int progNum, boolean on);
	byte[] getProgramTemperatureNewCommand(int progNum, int temperature);
	byte[] getProgramTimeNewCommand(int progNum, boolean on, boolean enable, int hours, int mins);
	byte[] getProgramNameNewCommand(int progNum, String name);
	byte[] getProgramDayRepeatCommand(int progNum, boolean everyDay);
	byte[] getProgramDayRepeatCommand(int progNum, int day, boolean on);
	byte[] getProgramAssignGroupCommand(int progNum, int groupNum, boolean on);
	byte[] getProgramAssignACCommand(int progNum, int acNum, boolean on);

	// Favourite Commands
	byte[] getFavouriteOnCommand(int favNum);
	byte[] getFavouriteNameCommand(int favNum, String name);
	byte[] getFavouriteGroupCommand(int favNum, int groupNum, boolean on);

	// Owner name Commands
	byte[] getOwnerNameCommand(String name);

	// Internet Commands
	byte[] getUPnPRequestCmd(String devId, String psw);
	byte[] getUPnPPermissionCmd(String devId);
	/**
	 * InternetCommand.changePassword sends this and reports success only if onRecv later returns a
	 * multiple of 10 that is at least 500.
	 */
	byte[] getChangePasswordCmd(String devId, String psw);
	/**
	 * InternetCommand passes add as true to register the token and false to remove it, both with a
	 * timeout of 0.
	 */
	byte[] getTokenCmd(String devId, String token, boolean add);

	// Query the whole status of an airtouch
	byte[] getQueryACSettingCmd();
	byte[] getQueryStateCmd();
	/**
	 * Sent right after a successful connect, after getQueryACSettingCmd, while the state is still
	 * CONNECTING.
	 */
	byte[] getQuerySpillCmd();

	// Login
	byte[] getAuthenticationCmd(String devId, String psw);

    /**
     * DeviceConnection.getVersionNumber returns this value unchanged.
     */
    int getVersionNumber();

    // Receive data.
	int onRecv(byte buf[], int len);

	/**
	 * Reached through DeviceConnection.onSelected, which forwards the call with no state check.
	 */
	void onSelected();
}
