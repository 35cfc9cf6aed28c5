/*
 * Base class for one link to the controller, whatever the transport. It runs one connect attempt
 * on a connect thread while a receive thread loops on doReceive. Both threads share a volatile
 * state that moves from DISCONNECT to CONNECTING, then to CONNECTED or back to DISCONNECT, with
 * DISCONNECTING between disconnect and the end of the receive thread. Each public send method asks
 * the DataFormatter for the bytes and hands them to a fresh thread that calls sendDataProc.
 * Subclasses supply the transport through the abstract hooks.
 */
package au.com.norraren.airtouch4.communication;

import au.com.norraren.airtouch4.R;
import au.com.norraren.airtouch4.data.ACData;
import au.com.norraren.airtouch4.data.GroupData;
import au.com.norraren.airtouch4.data.ProgramData;
import au.com.norraren.airtouch4.data.ProgramNewData;
import au.com.norraren.airtouch4.tools.ActivityManageTool;

import java.util.Date;

public abstract class DeviceConnection
{
	/**
	 * DISCONNECT is set only by the constructor, by the receive thread when it ends, and by the
	 * connect thread when retries run out. DISCONNECTING is set only by disconnect.
	 */
	protected enum ConnState {
		DISCONNECT, CONNECTING, CONNECTED,
		DISCONNECTING
	};

	/**
	 * Volatile because the caller's thread, the receive thread and the connect thread all read and
	 * write it without a shared lock, except in disconnect and the end of ReceiveProc.
	 */
	private volatile ConnState connState;
	private Thread recvThread;
	private Thread connThread;
	/**
	 * Retries left after the current attempt. For example, connect(2) allows three attempts: after
	 * failures it goes to 1, then to 0, and the third failure ends in DISCONNECT.
	 */
	private int tryTimes;

	/**
	 * Cleared at the start of every attempt; set by ConnectProc when doConnect throws.
	 */
	String errorString;

	/**
	 * Consulted only once the state is already CONNECTED, as a second check of the live link.
	 */
	protected abstract boolean checkConnected();
	protected abstract void beforeConnect();
	/**
	 * Call order: beforeConnect runs on the caller's thread, then doConnect followed by
	 * afterConnect run on the connect thread. Meanwhile doReceive is called again and again on the
	 * receive thread, starting while doConnect may still be running.
	 */
	protected abstract void doConnect() throws Exception;
	protected abstract boolean afterConnect();
	protected abstract void doReceive(DataFormatter dataFormatter) throws Exception;
	/**
	 * sendData always passes -1 as size, and the array is passed as built.
	 */
	protected abstract void sendDataProc(byte [] buffer, int size);
	protected abstract void doBreak();
	public abstract boolean isLocalConnection();

    DataFormatter dataFormatter;

    /**
     * Does nothing if an attempt is running or the link is up. If a disconnect is pending, it
     * polls every millisecond until the receive thread has set DISCONNECT, so the new threads do
     * not overlap the old ones.
     */
    public void connect(int tryTimes)
	{
		if((connState == ConnState.CONNECTING) || (connState == ConnState.CONNECTED))
			return ;

		while(connState == ConnState.DISCONNECTING)
		{
			try
			{
				Thread.sleep(1);
			}
			catch(Exception e)
			{

			}
		}

		// Stored before the threads start, because ConnectProc reads and decrements it when an
		// attempt fails.
		this.tryTimes = tryTimes;
		this.reConnect();
	}

    public void onSelected() {
	    dataFormatter.onSelected();
    }

	/**
	 * The state must be CONNECTING before the receive thread starts; otherwise its loop condition
	 * fails at once and the thread ends without receiving anything.
	 */
	private void reConnect()
	{
		this.errorString = "";
		this.connState = ConnState.CONNECTING;

		this.beforeConnect();

		this.recvThread = new Thread(new ReceiveProc());
		this.connThread = new Thread(new ConnectProc());

		this.recvThread.start();
		this.connThread.start();
	}

	/**
	 * Both the state and the subclass check must agree. Every send method below uses this check,
	 * so commands issued while still connecting are dropped.
	 */
	public boolean isConnected()
	{
		if(this.connState == ConnState.CONNECTED)
		{
			return checkConnected();
		}

		return false;
	}

	public boolean isConnecting()
    {
	    return this.connState == ConnState.CONNECTING;
    }

	public String getLoginPassword() 
	{
		return null;
	}

	/**
	 * DISCONNECTING lasts until the receive thread ends; with no receive thread left, the state is
	 * kept, so that a later connect does not wait for it.
	 */
	public synchronized void disconnect()
	{
		// The transport is broken first, so a blocking doReceive can return and the receive loop
		// can see the new state.
		this.doBreak();
		if(this.recvThread != null)
			this.connState = ConnState.DISCONNECTING;
	}

	public String getErrorString()
	{
		return this.errorString;
	}

	/**
	 * Each array is sent on its own new thread, so the caller never waits for I/O. A null array,
	 * for example from a formatter that has nothing to send, is ignored.
	 */
	void sendData(byte [] buffer)
	{
        if (buffer == null)
            return;

        new Thread(new SendDataRunnable(buffer, -1, this)).start();
    }

	/**
	 * Package-private; every connection starts in DISCONNECT with an empty error string.
	 */
	DeviceConnection(final DataFormatter dataFormatter) {
	    this.dataFormatter = dataFormatter;

	    connState = ConnState.DISCONNECT;
	    errorString = "";
    }

    // Remote a/c commands

    public void sendACPowerCommand(int acNum, boolean on) {
	    // Commands made while not connected are dropped without queuing or any error to the
	    // caller.
	    if (!isConnected())
	        return;
	    sendData(dataFormatter.getACPowerCommand(acNum, on));
    }

    public void sendACModeCommand(int acNum, ACData.ACMode mode) {
	    if (!isConnected())
	        return;
	    sendData(dataFormatter.getACModeCommand(acNum, mode));
    }

    public void sendACFanSpeedCommand(int acNum, ACData.ACFanSpeed fanSpeed) {
	    if (!isConnected())
	        return;
	    sendData(dataFormatter.getACFanSpeedCommand(acNum, fanSpeed));
    }

    public void sendACSetpointCommand(int acNum, int setpoint) {
	    if (!isConnected())
	        return;
	    sendData(dataFormatter.getACSetpointCommand(acNum, setpoint));
    }

    public void sendACDurationTimerCommand(int acNum, boolean on, int hours, int mins) {
	    if (!isConnected())
	        return;
	    sendData(dataFormatter.getACDurationTimerCommand(acNum, on, hours, mins));
    }

    public void sendACTimerEnableCommand(int acNum, boolean on, boolean enable) {
	    if (!isConnected())
	        return;
	    sendData(dataFormatter.getACTimerEnableCommand(acNum, on, enable));
    }

	public void sendDisableACTimer(int acNum, boolean cancelBoth, boolean cancelOn) {
		if (!isConnected())
			return;
		sendData(dataFormatter.getDisableACTimerCommand(acNum, cancelBoth, cancelOn));
	}

    public void sendACTimerTimeCommand(int acNum, boolean on, int hours, int mins) {
	    if (!isConnected())
	        return;
	    sendData(dataFormatter.getACTimerTimeCommand(acNum, on, hours, mins));
    }

    public void sendACProgram(int acNum, int progNum) {
	    if (!isConnected())
	        return;
	    sendData(dataFormatter.getACProgramCommand(acNum, progNum));
    }

    /**
     * Only sends the request; this method returns nothing to the caller.
     */
    public void queryACErrorCode(int acNum) {
	    if (!isConnected())
	        return;
	    sendData(dataFormatter.getACErrorCodeCommand(acNum));
    }

    public void querySystemUpdateInfo() {
		if (!isConnected())
			return;

        sendData(dataFormatter.getSystemUpdateInfoCommand());
    }

    // Group Commands

    public void sendGroupPowerCommand(int groupNum, GroupData.PowerState power) {
	    if (!isConnected())
	        return;
	    sendData(dataFormatter.getGroupPowerCommand(groupNum, power));
    }

    public void sendGroupPercentageCtrlCommand(int groupNum, boolean percentageControl) {
	    if (!isConnected())
	        return;
	    sendData(dataFormatter.getGroupPercentageCtrlCommand(groupNum, percentageControl));
    }

    public void setGroupPercentage(int groupNum, int percentage) {
	    if (!isConnected())
	        return;
	    sendData(dataFormatter.getGroupPercentageCommand(groupNum, percentage));
    }

    public void setGroupSetpoint(int groupNum, int setpoint) {
	    if (!isConnected())
	        return;
	    sendData(dataFormatter.getGroupSetpointCommand(groupNum, setpoint));
    }

    public void sendGroupNameCommand(int groupNum, String name) {
	    if (!isConnected())
	        return;
	    sendData(dataFormatter.getGroupNameCommand(groupNum, name));
    }

    public void sendGroupProgram(int groupNum, int progNum) {
	    if (!isConnected())
	        return;
	    sendData(dataFormatter.getGroupProgramCommand(groupNum, progNum));
    }

    // Program Commands

    public void sendProgramTime(int progNum, ProgramData.Day day, int timerIndex, boolean on, int hours, int mins) {
	    if (!isConnected())
	        return;
	    sendData(dataFormatter.getProgramTimeCommand(progNum, day, timerIndex, on, hours, mins));
    }

    public void sendProgramTemperature(int progNum, ProgramData.Day day, int timerIndex, int temperature) {
	    if (!isConnected())
	        return;
	    sendData(dataFormatter.getProgramTemperatureCommand(progNum, day, timerIndex, temperature));
    }

    public void sendProgramEnable(int progNum, ProgramData.Day day, int timerIndex, boolean on, boolean enable) {
	    if (!isConnected())
	        return;
	    sendData(dataFormatter.getProgramEnableCommand(progNum, day, timerIndex, on, enable));
    }

    public void enableACLinkedToGroups(boolean on) {
	    if (!isConnected())
	        return;
	    sendData(dataFormatter.getEnableACLinkedToGroupsCommand(on));
    }

    // Program new Commands

    public void sendProgramAddNew() {
	    if (!isConnected())
	        return;
	    sendData(dataFormatter.getProgramAddNewCommand());
    }

    public void sendProgramDeleteNew(int progNum) {
	    if (!isConnected())
	        return;
	    sendData(dataFormatter.getProgramDeleteNewCommand(progNum));
    }

    public void sendPasteProgramNew(int progNum, ProgramNewData newProgram) {
	    if (!isConnected())
	        return;
	    sendData(dataFormatter.getProgramPasteNewCommand(progNum, newProgram));
    }

    public void sendProgramEnableNew(int progNum, boolean on) {
	    if (!isConnected())
	        return;
	    sendData(dataFormatter.getProgramEnableNewCommand(progNum, on));
    }

    public void sendProgramTemperatureNew(int progNum, int temperature) {
	    if (!isConnected())
	        return;
	    sendData(dataFormatter.getProgramTemperatureNewCommand(progNum, temperature));
    }

    public void sendProgramTimeNew(int progNum, boolean on, boolean enable, int hours, int mins) {
	    if (!isConnected())
	        return;
	    sendData(dataFormatter.getProgramTimeNewCommand(progNum, on, enable, hours, mins));
    }

    public void sendProgramNameNew(int progNum, String name) {
	    if (!isConnected())
	        return;
	    sendData(dataFormatter.getProgramNameNewCommand(progNum, name));
    }

    /**
     * Sets repetition for a single day; the overload below takes one flag for every day.
     */
    public void sendProgramDayRepeat(int progNum, int day, boolean on) {
	    if (!isConnected())
	        return;
	    sendData(dataFormatter.getProgramDayRepeatCommand(progNum, day, on));
    }

    public void sendProgramDayRepeat(int progNum, boolean everyDay) {
	    if (!isConnected())
	        return;
	    sendData(dataFormatter.getProgramDayRepeatCommand(progNum, everyDay));
    }

    public void sendProgramAssignGroup(int progNum, int groupNum, boolean on) {
	    if (!isConnected())
	        return;
	    sendData(dataFormatter.getProgramAssignGroupCommand(progNum, groupNum, on));
    }

    public void sendProgramAssignAC(int progNum, int acNum, boolean on) {
	    if (!isConnected())
	        return;
	    sendData(dataFormatter.getProgramAssignACCommand(progNum, acNum, on));
    }

    // Favourite Commands

    public void sendFavouriteOn(int favNum) {
	    if (!isConnected())
	        return;
	    sendData(dataFormatter.getFavouriteOnCommand(favNum));
    }

    public void sendFavouriteName(int favNum, String name) {
	    if (!isConnected())
	        return;
	    sendData(dataFormatter.getFavouriteNameCommand(favNum, name));
    }

    public void sendFavouriteGroup(int favNum, int groupNum, boolean on) {
	    if (!isConnected())
	        return;
	    sendData(dataFormatter.getFavouriteGroupCommand(favNum, groupNum, on));
    }

    // Owner name Commands

    public void sendOwnerName(String name) {
	    if (!isConnected())
	        return;
	    sendData(dataFormatter.getOwnerNameCommand(name));
    }

    // Others

    public int getVersionNumber() {
        return dataFormatter.getVersionNumber();
    }

    /**
     * Prints a timestamp, the tag, the length, and then each byte as two hex digits. The time
     * comes from epoch seconds: at epoch 0 it gives ss=0, minutes 0+30 give mm=30, and hours
     * 30/60+9 give hh=9, so the line starts "09:30:00. ".
     */
    void logData(String tag, byte [] buffer, int size)
	{
		long curTime = new Date().getTime();
		curTime /= 1000;

		int ss = (int) (curTime % 60);

		curTime /= 60;
		// Adding 30 before dividing by 60 lets a carry move into the hour count, as in the example
		// above.
		curTime += 30;

		int mm = (int) (curTime % 60);

		curTime /= 60;
		curTime += 9;

		int hh = (int) (curTime % 24);

		String curTimeStr;

		if(hh < 10)
			curTimeStr = "0" + hh + ":";
		else
			curTimeStr = hh + ":";

		if(mm < 10)
			curTimeStr += "0" + mm + ":";
		else
			curTimeStr += mm + ":";

		if(ss < 10)
			curTimeStr += "0" + ss + ". ";
		else
			curTimeStr += ss + ". ";

		System.out.println(curTimeStr + tag + ", len=" + size);

		for(int i = 0; i < size; ++i)
		{
			// Masking turns a signed byte into 0..255, so byte -1 prints as ff and not as a
			// negative number.
			int iv = buffer[i] & 255;
			String hex = Integer.toHexString(iv);

			// Pads a single hex digit to two places, so the value 10 prints as 0a.
			if(iv < 16)
				System.out.print("0" + hex + " ");
			else
				System.out.print(hex + " ");
		}

		System.out.println();
	}

	/**
	 * Keeps calling doReceive while the state is CONNECTING or CONNECTED. An exception is printed
	 * and the loop carries on, so one bad read does not end the link.
	 */
	private class ReceiveProc implements Runnable
	{
		public void run()
		{
			while((connState == ConnState.CONNECTING) || (connState == ConnState.CONNECTED))
			{
				try
				{
					doReceive(DeviceConnection.this.dataFormatter);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			// Locks the same object as disconnect, so that the check of recvThread there and its
			// clearing here cannot interleave.
			synchronized (DeviceConnection.this)
			{
				recvThread = null;
				connState = ConnState.DISCONNECT;
			}
		}
	}

	private class ConnectProc implements Runnable
	{
		public void run()
		{
			try
			{
				doConnect();
			}
			catch(Exception e)
			{
				// The message text comes from a string resource of the current activity;
				// afterConnect still runs below and decides the outcome.
				errorString = ActivityManageTool.instance().getCurActivity().getString(R.string.login_error);
				e.printStackTrace();
			}
			// Only afterConnect's result decides success, even when doConnect threw.
			if(afterConnect())
			{
                // These go out while the state is still CONNECTING. They pass because sendData
                // skips the isConnected check that the public send methods use.
                sendData(dataFormatter.getQueryACSettingCmd());
                sendData(dataFormatter.getQuerySpillCmd());
				connState = ConnState.CONNECTED;
				connThread = null;
			}
			else
			{
				connThread = null;
				// When no retries are left, DISCONNECT stops the receive loop, and the receive
				// thread then clears recvThread.
				if(tryTimes < 1)
				{
					connState = ConnState.DISCONNECT;
				}
				else
				{
					--tryTimes;
					// This attempt's receive thread and socket end before the next attempt starts
					disconnect();
					connect(tryTimes);
				}
			}
		}
	}

	/**
	 * Carries one array and its length from sendData to sendDataProc on a new thread.
	 */
	private class SendDataRunnable implements Runnable
	{
		private byte[] mData;
		private int mLen;
		private DeviceConnection mParent;

        SendDataRunnable(byte[] data, int len, DeviceConnection parent)
		{
			mData = data;
			mLen = len;
			mParent = parent;
		}

		public void run()
		{
			mParent.sendDataProc(mData, mLen);
		}
	}
}
