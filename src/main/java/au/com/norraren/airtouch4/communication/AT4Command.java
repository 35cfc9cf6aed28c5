package au.com.norraren.airtouch4.communication;

import au.com.norraren.airtouch4.data.ACData;
import au.com.norraren.airtouch4.data.AirTouchData;
import au.com.norraren.airtouch4.data.FavouriteData;
import au.com.norraren.airtouch4.data.GroupData;
import au.com.norraren.airtouch4.data.ProgramData;
import au.com.norraren.airtouch4.data.ProgramNewData;
import au.com.norraren.airtouch4.data.TimerData;
import au.com.norraren.airtouch4.tools.FunctionTool;

/**
 * The AirTouch4 Command is used to construct various command data to be delivered to the AirTouch Unit.
 *
 */
public class AT4Command {
    private byte count = 0;
    public static final byte CMD_EXPANDED                 = (byte)31;
    public static final byte CMD_EXPANDED_BYTE            = (byte)-1;

    public static final byte CMD_PROGRAM_NEW_SET = (byte)60;
    public static final byte CMD_PROGRAM_NEW = (byte)61;
    private static final int ProgramDataLen = 32;
    //// CMD_EXPANDED cmd bytes
    public static final byte CMD_EX_REQ_UPNP_INFO      = (byte)-31;
    public static final byte CMD_EX_CHECK_PERMISSION   = (byte)-23;
    public static final byte CMD_EX_AC_ERROR_CODE      = (byte)16;
    public static final byte CMD_EX_SYS_INFO_UPDATE    = (byte)48;
    public static final byte CMD_EX_AC_DURATION_TIMER  = (byte)32;
    public static final byte CMD_EX_CANCEL_AC_TIMER    = (byte)33;
    public static final byte CMD_EX_PROGRAM_ADD        = (byte)42;
    public static final byte CMD_EX_PROGRAM_DELETE     = (byte)43;

    /**
     * Frame layout: bytes 0-1 start marker, 2-3 address, 4 sequence, 5 command, 6-7 data length
     * (big-endian), then dataLen data bytes, then the two CRC bytes filled in by calculateCRC.
     * Data bytes not written stay 0.
     */
    private byte[] createArray(byte command, int dataLen) {
        byte[] cmd = new byte[10 + dataLen];
        cmd[0] = 0x55;
        cmd[1] = 0x55;
        cmd[2] = (byte)0x80;
        cmd[3] = (byte)0xB0;
        // The sequence byte is shared by both frame builders and wraps from 127 to -128, so it
        // cycles through 256 values.
        cmd[4] = count++;
        cmd[5] = command;

        set2BytesData(cmd, 6, dataLen);
        return cmd;
    }

    /**
     * Same layout as createArray but with 0x56 in byte 1 and 0xC0 in byte 2.
     */
    private byte[] createInternetArray(byte command, int dataLen) {
        byte[] cmd = new byte[10 + dataLen];
        cmd[0] = 0x55;
        cmd[1] = 0x56;
        cmd[2] = (byte)0xC0;
        cmd[3] = (byte)0xB0;
        cmd[4] = count++;
        cmd[5] = command;

        set2BytesData(cmd, 6, dataLen);
        return cmd;
    }

    /**
     * Must run last, after every data byte and any header override such as cmd[2] = 0x90, because
     * it covers bytes from index 2 up to the CRC. Passing start 2 and length len-4 leaves out the
     * two leading bytes and the two trailing CRC bytes. Any later write inside that range
     * invalidates the frame.
     */
    private void calculateCRC(byte[] cmd) {
        int len = cmd.length;
        int crc = FunctionTool.crc16Modbus(cmd, 2, len - 4);
        set2BytesData(cmd, len - 2, crc);
    }

    /**
     * Big-endian, low 16 bits only; 260 becomes 0x01, 0x04.
     */
    private void set2BytesData(byte[] cmd, int offset, int data) {
        cmd[offset] = (byte)((data & 0xFF00)>>8);
        cmd[offset+1] = (byte)(data & 0xFF);
    }

    /**
     * Copies at most maxLen bytes of the default-charset encoding; a shorter string leaves the
     * remaining bytes as they were. A null string throws NullPointerException.
     */
    private void setStringData(byte[] cmd, int offset, String data, int maxLen) {
        byte[] srcBytes = data.getBytes();
        int dstLen = srcBytes.length < maxLen? srcBytes.length : maxLen;
        System.arraycopy(srcBytes, 0, cmd, offset, dstLen);
    }

    public byte[] getUPnPRequestCmd(String userName, String password) {
        byte[] cmd = createInternetArray(CMD_EXPANDED, 20);
        // Byte 1 is outside the CRC range, so this override does not affect the checksum.
        cmd[1] = 0x55;  // force to 'U' instead of 'V'
        cmd[8] = CMD_EXPANDED_BYTE;
        cmd[9] = CMD_EX_REQ_UPNP_INFO;
        // Bytes 10 and 19 give the length of the 8-byte user name and password fields that follow
        // them.
        cmd[10] = 8;
        cmd[19] = 8;
        setStringData(cmd, 11, userName, 8);
        setStringData(cmd, 20, password, 8);
        calculateCRC(cmd);
        return cmd;
    }

    public byte[] getUPnPPermissionCmd(String deviceName) {
        // The length is counted in chars, while setStringData caps the copy at strLen bytes, so a
        // name that encodes to more bytes is cut to fit.
        int strLen = deviceName.length();
        byte[] cmd = createInternetArray(CMD_EXPANDED, strLen + 3);
        cmd[1] = 0x55;  // force to 'U' instead of 'V'
        cmd[8] = CMD_EXPANDED_BYTE;
        cmd[9] = CMD_EX_CHECK_PERMISSION;
        cmd[10] = (byte)strLen;
        setStringData(cmd, 11, deviceName, strLen);
        calculateCRC(cmd);
        return cmd;
    }

    public byte[] getAuthenticationCmd(String userName, String password) {
        byte[] cmd = createInternetArray((byte)0x01, 16);
        setStringData(cmd, 8, userName, 8);
        setStringData(cmd, 16, password, 8);
        calculateCRC(cmd);
        return cmd;
    }

    public byte[] getChangePasswordCmd(String userName, String password) {
        byte[] cmd = createInternetArray((byte)0x04, 16);
        setStringData(cmd, 8, userName, 8);
        setStringData(cmd, 16, password, 8);
        calculateCRC(cmd);
        return cmd;
    }

    public byte[] getTokenCmd(String userName, String token, boolean add) {
        // Data is 8 bytes user name, one byte set to 1, then the token.
        int cmdLen= 9 + token.length();
        byte[] cmd;

        if(add) {
            cmd = createInternetArray((byte) 0x02, cmdLen);
        }
        else {
            cmd = createInternetArray((byte) 0x03, cmdLen);
        }

        setStringData(cmd, 8, userName, 8);
        cmd[16] = 1;
        setStringData(cmd, 17, token, token.length());

        calculateCRC(cmd);
        return cmd;
    }

    public byte[] getQueryStateCmd() {
        byte[] cmd = createArray((byte)47, 2);
        cmd[8] = 3;
        cmd[9] = -1;
        calculateCRC(cmd);
        return cmd;
    }

    public byte[] getQueryACSettingCmd() {
        return getNoDataCommand((byte)121);
    }

    public byte[] getQuerySpillCmd() {
        return getNoDataCommand((byte)105);
    }

    /**
     * The command to turn on/off a AC
     * @param acNumber   AC number 0-3
     * @param on         True for on and False for off
     */
    public byte[] getACPowerCommand(int acNumber, boolean on) {
        byte[] cmd = createArray((byte)44, 4);

        cmd[8] = (byte)acNumber;
        if(on) {
            // The AC number shares this byte with the two top flag bits, so it must stay below
            // 0x40.
            cmd[8] |= 0xC0;  // turn on and continue
        }
        else {
            cmd[8] |= 0x80;  // turn off and continue
        }
        cmd[9] = -1;    // not change mode
        cmd[10] = 0x3F; // not change fan speed and set point

        calculateCRC(cmd);
        return cmd;
    }

    public byte[] getACModeCommand(int acNumber, ACData.ACMode mode) {
        byte[] cmd = createArray((byte)44, 4);
        cmd[8] = (byte)acNumber; // not change power
        // Mode ordinal goes in the high nibble and 0x0F in the low nibble keeps the fan speed;
        // ordinal 2 gives 0x2F. Reordering ACMode changes the values sent, and ordinals above 15
        // do not fit.
        cmd[9] = (byte)((mode.ordinal()<<4) | 0x0F);//change mode and not change fan speed
        cmd[10] = 0x3F;//no change setpoint and value

        calculateCRC(cmd);
        return cmd;
    }

    public byte[] getACFanSpeedCommand(int acNumber, ACData.ACFanSpeed fanSpeed) {
        byte[] cmd = createArray((byte)44, 4);
        cmd[8] = (byte)acNumber;
        // 0xF0 keeps the mode and the fan speed ordinal goes in the low nibble; ordinal 3 gives
        // 0xF3.
        cmd[9] = (byte)((0xF0) | fanSpeed.ordinal());
        cmd[10] = 0x3F;

        calculateCRC(cmd);
        return cmd;
    }

    /**
     * Send the Set point command to a AC
     * @param acNumber     The AC number 0-3
     * @param setPoint     The set point value
     */
    public byte[] getACSetpointCommand(int acNumber, int setPoint) {
        byte[] cmd = createArray((byte)44, 4);
        cmd[8] = (byte)acNumber;
        cmd[9] = -1;    // not change mode and fan speed
        // Set point must fit in the low 6 bits (0-63) or it overwrites the 0x40 flag; 24 gives
        // 0x58.
        cmd[10] = (byte)(0x40 | setPoint);

        calculateCRC(cmd);
        return cmd;
    }

    /**
     * Send the duration timer command to a AC.
     */
    public byte[] getACDurationTimerCommand(int acNumber, boolean turnOn, int hour, int minute) {
        byte[] cmd = createArray(CMD_EXPANDED, 6);
        cmd[2] = (byte)0x90;
        cmd[8] = CMD_EXPANDED_BYTE;
        cmd[9] = CMD_EX_AC_DURATION_TIMER;
        cmd[10] = (byte)(acNumber);
        cmd[11] = (byte)(turnOn?1:0);
        cmd[12] = (byte)(hour);
        cmd[13] = (byte)(minute);

        calculateCRC(cmd);
        return cmd;
    }

    public byte[] getDisableACTimerCommand(int acNumber, boolean cancelBoth, boolean cancelOn) {
        byte[] cmd = createArray(CMD_EXPANDED, 4);
        cmd[2] = (byte)0x90;
        cmd[8] = CMD_EXPANDED_BYTE;
        cmd[9] = CMD_EX_CANCEL_AC_TIMER;
        cmd[10] = (byte)(acNumber);
        if(cancelBoth) {
            cmd[11] = (byte)0x80;
        }
        else {
            cmd[11] = (byte)(cancelOn?1:0);// for cancel on timer
        }

        calculateCRC(cmd);
        return cmd;
    }

    public byte[] getACTimerEnableCommand(int acNumber, boolean on, boolean enable) {
        byte[] cmd = getACTimerBase();  // get current timer

        // Each AC owns an 8-byte slot in the 32-byte timer data: on timer at +0..1, off timer at
        // +2..3. AC 2's off timer is at 8 + 16 + 2 = 26.
        int offset = 8 + acNumber*8 + (on?0:2);
        TimerData timerData = getACTimerData(acNumber, on);
        timerData.setEnabled(enable);
        formatTimerDataByte(cmd, offset, timerData);

        calculateCRC(cmd);
        return cmd;
    }

    public byte[] getACTimerTimeCommand(int acNumber, boolean on, int hour, int minute) {
        byte[] cmd = getACTimerBase();  // get current timer

        int offset = 8 + acNumber*8 + (on?0:2);
        TimerData timerData = getACTimerData(acNumber, on);
        timerData.setTime(hour, minute);
        formatTimerDataByte(cmd, offset, timerData);

        calculateCRC(cmd);
        return cmd;
    }

    private TimerData getACTimerData(int acNumber, boolean on) {
        TimerData timerData = null;
        ACData acData = AirTouchData.instance().getACData(acNumber);
        if(acData!= null) {
            if(on) {
                timerData = acData.getOnTimerData();
            }
            else {
                timerData = acData.getOffTimerData();
            }
        }
        if(timerData != null) {
            timerData = timerData.clone();
        }
        else {
            timerData = new TimerData();
        }
        return timerData;
    }

    /**
     * Fills the current timers of all four ACs so the command only changes the targeted entry;
     * slots of ACs without data stay zero.
     */
    private byte[] getACTimerBase() {
        byte[] cmd = createArray((byte)54, 32);
        ACData acData;
        for(int i=0;i<4;i++) {
            acData = AirTouchData.instance().getACData(i);
            if(acData != null) {
                TimerData onTime = acData.getOnTimerData();
                TimerData offTime = acData.getOffTimerData();
                int offset = 8 + i*8;
                formatTimerDataByte(cmd, offset, onTime);
                formatTimerDataByte(cmd, offset+2, offTime);
            }
        }

        return cmd;
    }

    /**
     * Hour byte with 0x80 added when disabled; hour 7 disabled gives 0x87. No timer data is sent
     * as a disabled timer at 0:00.
     */
    private void formatTimerDataByte(byte[] cmd, int offset, TimerData timerData) {
        if(timerData == null) {
            timerData = new TimerData();
        }
        if(timerData.isEnabled()) {
            cmd[offset] = (byte)(timerData.getHour());
        }
        else {
            cmd[offset] = (byte)(timerData.getHour() + 0x80);
        }
        cmd[offset+1] = (byte)(timerData.getMinute());
    }

    /**
     * One byte per AC. The other ACs resend their current program so only acNumber changes.
     */
    public byte[] getACProgramCommand(int acNumber, int programNumber) {
        byte[] cmd = createArray((byte)58, 4);

        ACData acData;
        int number;
        for(int i=0;i<4;i++) {
            if(i != acNumber) {
                acData = AirTouchData.instance().getACData(i);
                number = (acData != null?acData.getProgramNumber():0);
            }
            else {
                number = programNumber;
            }

            // Program numbers are 1-based and 0 means none, sent as 0x80; program 3 is sent as 2.
            if(number == 0) {
                cmd[8 + i] = (byte)0x80;
            }
            else {
                number--;// from 1-based to 0-based
                cmd[8 + i] = (byte)number;
            }
        }

        calculateCRC(cmd);
        return cmd;
    }

    public byte[] getACErrorCodeCommand(int acNumber) {
        byte[] cmd = createArray(CMD_EXPANDED, 3);
        cmd[2] = (byte)0x90;
        cmd[8] = CMD_EXPANDED_BYTE;
        cmd[9] = CMD_EX_AC_ERROR_CODE;
        cmd[10] = (byte)acNumber;

        calculateCRC(cmd);
        return cmd;
    }

    public byte[] getSystemUpdateInfoCommand() {
        byte[] cmd = createArray(CMD_EXPANDED, 2);
        cmd[2] = (byte)0x90;
        cmd[8] = CMD_EXPANDED_BYTE;
        cmd[9] = CMD_EX_SYS_INFO_UPDATE;

        calculateCRC(cmd);
        return cmd;
    }

    /**
     * Send the power command to group
     * @param groupNumber  Group number 0-15
     * @param powerState   Power state
     */
    public byte[] getGroupPowerCommand(int groupNumber, GroupData.PowerState powerState) {
        byte[] cmd = createArray((byte)42, 4);
        cmd[8] = (byte)groupNumber;
        // Any state other than TURBO or ON is sent as 2.
        if(GroupData.PowerState.TURBO == powerState) {
            cmd[9] = 5;
        }
        else if(GroupData.PowerState.ON == powerState) {
            cmd[9] = 3;
        }
        else {
            cmd[9] = 2;
        }

        calculateCRC(cmd);
        return cmd;
    }

    /**
     * Send the control mode command to a group.
     * @param groupNumber        Group number 0-15
     * @param percentageControl  True for percentage control, False for setpoint control
     */
    public byte[] getGroupPercentageCtrlCommand(int groupNumber, boolean percentageControl) {
        byte[] cmd = createArray((byte)42, 4);
        cmd[8] = (byte)groupNumber;
        if(percentageControl) {
            cmd[9] = 0x10;
        }
        else {
            cmd[9] = 0x18;
        }

        calculateCRC(cmd);
        return cmd;
    }

    /**
     * Send the set percentage command to group, the exact command is to set the percentage of the group.
     * @param groupNumber   Group number 0-15
     * @param percentage    The target percentage value, 0-100
     */
    public byte[] getGroupPercentageCommand(int groupNumber, int percentage) {
        byte[] cmd = createArray((byte)42, 4);

        cmd[8] = (byte)groupNumber;
        cmd[9] = (byte)0x80;  // no change on power state
        cmd[10] = (byte)percentage;

        calculateCRC(cmd);
        return cmd;
    }

    /**
     * Send the set temperature command to group.
     * @param groupNumber   Group number 0-15
     * @param setpoint      The target setpoint value
     */
    public byte[] getGroupSetpointCommand(int groupNumber, int setpoint) {
        byte[] cmd = createArray((byte)42, 4);
        cmd[8] = (byte)groupNumber;     // no power change
        cmd[9] = (byte)0xA0;            // no change on power and percentage
        cmd[10] = (byte)setpoint;

        calculateCRC(cmd);
        return cmd;
    }

    /**
     * Set the name of the group
     * @param groupNumber   Group number 0-15
     * @param name          The name of the group
     */
    public byte[] getGroupNameCommand(int groupNumber, String name) {
        byte[] cmd = createArray((byte)82, 9);
        cmd[8] = (byte)groupNumber;
        setStringData(cmd, 9, name, 8);

        calculateCRC(cmd);
        return cmd;
    }

    /**
     * Set the program for a group.
     */
    public byte[] getGroupProgramCommand(int groupNumber, int programNumber) {
        // One byte per group, same encoding as getACProgramCommand; the other 15 groups resend
        // their current program.
        byte[] cmd = createArray((byte)56, 16);

        GroupData groupData;
        int number;
        for(int i=0;i<16;i++) {
            if(i != groupNumber) {
                groupData = AirTouchData.instance().getGroupData(i);
                number = (groupData != null?groupData.getProgramNumber():0);
            }
            else {
                number = programNumber;
            }

            if(number == 0) {
                cmd[8 + i] = (byte)0x80;
            }
            else {
                number--;// from 1-based to 0-based
                cmd[8 + i] = (byte)number;
            }
        }

        calculateCRC(cmd);
        return cmd;
    }

    /**
     * Set the Program time.
     * @param programNumber     Program number
     * @param day               Day selection, Monday to Saturday, Sunday
     * @param timerIndex        Program timer number
     * @param turnOnTimer       True: Modify the turn on timer time; False: Modify the turn off timer time
     * @param hour              Hour part of the turn on/off time
     * @param minute            Minute part of the turn on/off time
     */
    public byte[] getProgramTimeCommand(int programNumber, ProgramData.Day day, int timerIndex, boolean turnOnTimer, int hour, int minute) {
        TimerData timerData = new TimerData();
        timerData.setEnabled(true);
        timerData.setTime(hour, minute);

        byte[] cmd = getProgramBase(programNumber, day);
        // Each program timer has three fields: on time 0, temperature 1, off time 2. Timer 2's off
        // time is field 2*3 + 2 = 8.
        cmd[10] = (byte)(timerIndex* 3 + (turnOnTimer?0:2));
        formatTimerDataByte(cmd, 11, timerData);

        calculateCRC(cmd);
        return cmd;
    }

    /**
     * Set the temperature for a program.
     * @param programNumber     Program number
     * @param day               Day selection, Monday to Saturday, Sunday
     * @param timerIndex        Program timer number
     * @param temperature       The temperature set in the program timer
     */
    public byte[] getProgramTemperatureCommand(int programNumber, ProgramData.Day day, int timerIndex, int temperature) {
        byte[] cmd = getProgramBase(programNumber, day);
        cmd[10] = (byte)(timerIndex* 3 + 1);
        // Temperature is sent offset by 4; 22 is sent as 18.
        cmd[11] = (byte)(temperature-4);

        calculateCRC(cmd);
        return cmd;
    }

    public byte[] getProgramEnableCommand(int programNumber, ProgramData.Day day, int timerIndex, boolean turnOnTimer, boolean enabled) {
        TimerData timerData = null;
        ProgramData programData = AirTouchData.instance().getProgramData(programNumber);
        if(programData != null) {
            if(turnOnTimer){
                timerData = programData.getOnTimerData(timerIndex, day);
            }
            else {
                timerData = programData.getOffTimerData(timerIndex, day);
            }
        }

        if(timerData == null) {
            timerData = new TimerData();
        }

        timerData.setEnabled(enabled);

        byte[] cmd = getProgramBase(programNumber, day);
        cmd[10] = (byte)(timerIndex* 3 + (turnOnTimer?0:2));
        formatTimerDataByte(cmd, 11, timerData);

        calculateCRC(cmd);
        return cmd;
    }

    private byte[] getProgramBase(int programNumber, ProgramData.Day day) {
        byte[] cmd = createArray((byte)52, 5);
        // Program 1 gives 0x90.
        cmd[8] = (byte)(programNumber + 0x8F);
        if(ProgramData.Day.Sunday == day) {
            cmd[9] = 6;
        }
        else {
            // Monday to Saturday map to 0-5, so their ordinals in ProgramData.Day must stay
            // consecutive.
            cmd[9] = (byte)(day.ordinal() - ProgramData.Day.Monday.ordinal());
        }

        return cmd;
    }

    public byte[] getEnableACLinkedToGroupsCommand(boolean enable) {
        byte[] cmd = getProgramBaseNew();
        cmd[9] = (byte)(enable?1:0);

        calculateCRC(cmd);
        return cmd;
    }

    public byte[] getProgramAddNewCommand() {
        byte[] cmd = createArray(CMD_EXPANDED, 2);
        cmd[2] = (byte)0x90;
        cmd[8] = CMD_EXPANDED_BYTE;
        cmd[9] = CMD_EX_PROGRAM_ADD;

        calculateCRC(cmd);
        return cmd;
    }

    public byte[] getProgramDeleteNewCommand(int programNumber) {
        byte[] cmd = createArray(CMD_EXPANDED, 3);
        cmd[2] = (byte)0x90;
        cmd[8] = CMD_EXPANDED_BYTE;
        cmd[9] = CMD_EX_PROGRAM_DELETE;
        cmd[10] = (byte)programNumber;

        calculateCRC(cmd);
        return cmd;
    }

    public byte[] getProgramPasteNewCommand(int programNumber, ProgramNewData programNewData) {
        byte[] cmd = getProgramBaseNew();
        // first byte is program number
        int index = 8 + 4 + programNumber * ProgramDataLen;// 32 bytes program data
        // Bytes that setProgramNewCmd writes are replaced from programNewData; bytes it leaves
        // alone keep their values from the current table.
        setProgramNewCmd(cmd, index, programNumber, programNewData);
        // the first byte is the id of the program, 128 means enable, 0-7 for #1-#8
        if(programNewData.isEnabled()) {
            cmd[index] = (byte)(programNumber + 0x80);
        }
        else {
            cmd[index] = (byte)(programNumber);
        }

        calculateCRC(cmd);
        return cmd;
    }

    public byte[] getProgramEnableNewCommand(int programNumber, boolean enable) {
        byte[] cmd = getProgramBaseNew();
        if(enable) {
            cmd[8 + 4 + programNumber * ProgramDataLen] = (byte)(programNumber + 0x80);
        }
        else {
            cmd[8 + 4 + programNumber * ProgramDataLen] = (byte)(programNumber);
        }

        calculateCRC(cmd);
        return cmd;
    }

    /**
     * Set the turn on or turn off time for a program.
     */
    public byte[] getProgramTimeNewCommand(int programNumber, boolean turnOnTimer, boolean enabled, int hour, int minute) {
        byte[] cmd = getProgramBaseNew();
        int index;
        if(turnOnTimer){
            index = 8 + 4 + programNumber * ProgramDataLen + 20;  //on timer
        }
        else {
            index = 8 + 4 + programNumber * ProgramDataLen + 24;  //off timer
        }
        if(enabled) {
            cmd[index] = (byte)hour;
        }
        else {
            cmd[index] = (byte)(hour + 0x80);
        }
        index++;
        cmd[index] = (byte)minute;

        calculateCRC(cmd);
        return cmd;
    }

    public byte[] getProgramTemperatureNewCommand(int programNumber, int temperature) {
        byte[] cmd = getProgramBaseNew();
        cmd[8 + 4 + programNumber * ProgramDataLen + 20 + 2] = (byte)temperature;

        calculateCRC(cmd);
        return cmd;
    }

    /**
     * Set the name for a program.
     */
    public byte[] getProgramNameNewCommand(int programNumber, String name) {
        byte[] cmd = getProgramBaseNew();
        int index = 8 + 4 + programNumber * ProgramDataLen + 2;
        setStringData(cmd, index, name, 8);

        calculateCRC(cmd);
        return cmd;
    }

    public byte[] getProgramDayRepeatCommand(int programNumber, int day, boolean on) {
        byte[] cmd = getProgramBaseNew();
        // Bit day of the 7-bit repeat mask at record byte +1; day must be 0-6.
        byte d = (byte)(1<<day);
        if(on) {
            cmd[8 + 4 + programNumber * ProgramDataLen + 1] |= d;
        }
        else {
            d = (byte)((~d) & cmd[8 + 4 + programNumber * ProgramDataLen + 1]);
            cmd[8 + 4 + programNumber * ProgramDataLen + 1] = d;
        }

        calculateCRC(cmd);
        return cmd;
    }

    public byte[] getProgramDayRepeatCommand(int programNumber, boolean on) {
        byte[] cmd = getProgramBaseNew();
        if(on) {
            // 0x7F sets all seven day bits.
            cmd[8 + 4 + programNumber * ProgramDataLen + 1] = 0x7F;
        }
        else {
            cmd[8 + 4 + programNumber * ProgramDataLen + 1] = 0;
        }

        calculateCRC(cmd);
        return cmd;
    }


    public byte[] getProgramAssignGroupCommand(int programNumber, int groupNumber, boolean on) {
        byte[] cmd = getProgramBaseNew();
        int index = 8 + 4 + programNumber * ProgramDataLen + 10;
        // Groups 8-15 use the second mask byte; group 10 becomes bit 2 of +11.
        if(groupNumber > 7) {
            index++;
            groupNumber -= 8;
        }
        byte d = (byte)(1<<groupNumber);
        if(on) {
            cmd[index] |= d;
        }
        else {
            d = (byte)((~d) & cmd[index]);
            cmd[index] = d;
        }

        calculateCRC(cmd);
        return cmd;
    }

    public byte[] getProgramAssignACCommand(int programNumber, int acNumber, boolean on) {
        byte[] cmd = getProgramBaseNew();
        byte d = (byte)(1 << acNumber);
        if(on) {
            cmd[8 + 4 + programNumber * ProgramDataLen + 18] |= d;
        }
        else {
            d = (byte) ((~d) & cmd[8 + 4 + programNumber * ProgramDataLen + 18]);
            cmd[8 + 4 + programNumber * ProgramDataLen + 18] = d;
        }

        calculateCRC(cmd);
        return cmd;
    }

    /**
     * Rebuilds the whole eight-program table from AirTouchData, so every new-program command
     * resends all programs with one field changed. Data is 4 header bytes plus 8 records of 32
     * bytes: 260 bytes, 270 in the frame.
     */
    private byte[] getProgramBaseNew() {
        AirTouchData airTouchData = AirTouchData.instance();
        // Header bytes are: 8 program count, 9 AC-linked-to-groups flag, 10 left at 0, 11 record
        // length (32). Records start at 12.
        byte[] cmd = createArray(CMD_PROGRAM_NEW_SET, ProgramDataLen * 8 + 4);// total 260 bytes of data including the header data
        cmd[8] = (byte)airTouchData.getProgramCount();
        cmd[9] = (byte)(airTouchData.isLinkAcToGroups()?1:0);
        cmd[11] = ProgramDataLen;

        int index;

        for(int i = 0; i < 8; i++) {
            // the first byte is the id of the program, 128 means enable, 0-7 for #1-#8
            index = 12 + i * ProgramDataLen;// 32 bytes program data
            setProgramNewCmd(cmd, index, i, airTouchData.getProgramNewData(i));
        }

        return cmd;
    }

    /**
     * Record layout from index: +0 id (bit 0x80 = enabled), +1 repeat-day bits 0-6, +2..+9 name,
     * +10 groups 0-7, +11 groups 8-15, +18 AC bits 0-3, +20/+21 on hour/minute, +22 temperature,
     * +24/+25 off hour/minute. For program 2 the record starts at 12 + 2*32 = 76.
     */
    private void setProgramNewCmd(byte[] cmd, int index, int id, ProgramNewData data) {
        cmd[index] = (byte)(id & 0x07); // limit between 0-7
        // The day, group and AC bytes are built with += below, so they must start at zero or bits
        // from an earlier value would add up.
        cmd[index+1] = 0;//for correct init the possible old binding data
        // clear possible old data
        cmd[index+10] = 0;// clear group 0 - 7 mask
        cmd[index+11] = 0;// clear group 8 - 15 mask
        cmd[index+18] = 0;// clear AC mask

        if(data != null) {
            if(data.isEnabled()) {
                // enable - first byte
                cmd[index] += 0x80;
            }
            // program name - data byte 2-9
            setStringData(cmd, index+2, data.getName(), 8);

            // Repeat days, one bit per day - data byte 1 of programs
            byte day = 1;
            for(int i = 0; i < 7; i++) {
                if(data.isDayActive(i)) {
                    // Bit i is day i; days 0 and 2 give 0x05.
                    cmd[index+1] += day;
                }
                day = (byte)(day << 1);
            }

            byte groupNumber = 1;
            for(int i = 0; i < 8; i++) {
                if(data.isGroupActive(i)) {
                    // Group i sets bit i of +10 and group i+8 sets bit i of +11; group 9 gives
                    // 0x02 in +11.
                    cmd[index+10] += groupNumber;
                }
                if(data.isGroupActive(i+8)) {
                    cmd[index+11] += groupNumber;
                }
                groupNumber = (byte)(groupNumber << 1);
            }

            byte acNumber = 1;
            for(int i = 0; i < 4; i++) {
                if(data.isACActive(i)) {
                    cmd[index+18] += acNumber;// set  AC mask - 0-3
                }
                acNumber = (byte)(acNumber << 1);
            }

            // AC program turn on timer mode info
            formatTimerDataByte(cmd, index+18+2, data.getOnTimer());// set AC on timer
            // Temperature of AC turn on timer
            cmd[index + 18 + 2 + 2] = (byte)(data.getOnTimer().getTemperature() & 0x3F);

            // AC program turn off timer time info
            formatTimerDataByte(cmd, index+18+2+4, data.getOffTimer());
        }
    }

    public byte[] getFavouriteOnCommand(int favouriteNumber) {
        byte[] cmd = createArray((byte)48, 1);
        cmd[8] = (byte)favouriteNumber;

        calculateCRC(cmd);
        return cmd;
    }

    public byte[] getFavouriteNameCommand(int favouriteNumber, String name) {
        // Starts from the current favourite so the name and group fields not being changed are
        // resent as they are.
        FavouriteData favouriteData = new FavouriteData();
        favouriteData.copyFrom(AirTouchData.instance().getFavouriteData(favouriteNumber));
        favouriteData.setName(name);

        return getFavouriteDefineCommand(favouriteNumber, favouriteData);
    }

    public byte[] getFavouriteGroupCommand(int favouriteNumber, int groupNumber, boolean on) {
        FavouriteData favouriteData = new FavouriteData();
        favouriteData.copyFrom(AirTouchData.instance().getFavouriteData(favouriteNumber));
        favouriteData.setGroupOn(groupNumber, on);

        return getFavouriteDefineCommand(favouriteNumber, favouriteData);
    }

    private byte[] getFavouriteDefineCommand(int favouriteNumber, FavouriteData favouriteData) {
        byte[] cmd = createArray((byte)50, 11);
        // Favourite ids are sent with 0x70 added; favourite 1 gives 0x71.
        cmd[8] = (byte)(favouriteNumber+0x70);
        setStringData(cmd, 9 , favouriteData.getName(), 8);

        // Set the group bytes
        formatFavouriteGroupByte(cmd, 17, favouriteData);

        calculateCRC(cmd);
        return cmd;
    }

    /**
     * Same bit layout as program groups: groups 0-7 in offset, 8-15 in offset+1. The bytes are
     * zeroed first because the loop only ORs bits in.
     */
    private void formatFavouriteGroupByte(byte[] cmd, int offset, FavouriteData favouriteData) {
        cmd[offset] = 0;
        cmd[offset+1] = 0;
        byte groupNumber = 1;
        for(int i = 0; i < 8; i++) {
            if(favouriteData.isGroupOn(i)) {
                cmd[offset] |= groupNumber;
            }

            if(favouriteData.isGroupOn(i+8)) {
                cmd[offset+1] |= groupNumber;
            }
            groupNumber = (byte)(groupNumber << 1);
        }
    }

    public byte[] getOwnerNameCommand(String name) {
        byte[] cmd = createArray((byte)84, 16);
        setStringData(cmd, 8, name, 16);

        calculateCRC(cmd);
        return cmd;
    }

    byte[] getQueryProgramCmd() {
        byte[] cmd;
        // Newer firmware uses CMD_PROGRAM_NEW with no data; otherwise command 47 with 12 in byte
        // 8.
        if(AirTouchData.instance().isNewProgramVersion()) {
            cmd = createArray(CMD_PROGRAM_NEW, 0);
        }
        else {
            cmd = createArray((byte)47, 2);
            cmd[8] = 12;
        }

        calculateCRC(cmd);
        return cmd;
    }

    byte[] getQueryGroupCmd() {
        return getNoDataCommand((byte)43);
    }

    /**
     * Return the command only contains CMD
     * @param cmd   The command type
     * @return the entire command array
     */
    private byte[] getNoDataCommand(byte cmd) {
        byte[] cmdArr = createArray(cmd, 0);
        calculateCRC(cmdArr);
        return cmdArr;
    }
}
