/*
 * Holds the state and capabilities of one air-conditioning unit, identified by its index and
 * filled in field by field. Mode changes drive derived flags: setMode and setAutoMode decide
 * whether the setpoint and fan speed are shown. The setpoint and fan-speed control getters return
 * false while their setting is hidden. Program status is looked up in the shared AirTouchData
 * instance, and getCheckTool flattens the state into an InfoCheckTool record.
 */
package au.com.norraren.airtouch4.data;

import au.com.norraren.airtouch4.tools.InfoCheckTool;

/**
 * Data for each AC unit
 *
 */
public class ACData {
    /**
     * NONE has no case in getBrandString and falls through to the default text "None".
     */
    public enum ACBrand {
        DAIKIN,
        FUJISTU,
        HITACHI,
        LG,
        MITSUBISHI_E,   // Mitsubishi Electric
        MITSUBISHI_HI,  // Mitsubishi Heavy Industries
        PANASONIC,
        PANASONIC_W_CZ,
        TOSHIBA,
        CARRIER,
        DFC,
        SAMSUNG,
        HAIER,
        CARRIERGATEWAY, // Midea-Carrier gateway
        GREEGATEWAY,    // Braemar-Gree gateway
        Other,          // Brand value the app cannot recognize
        NONE,
    }

    public final static int sThermostatAC = 0x80;
    public final static int sThermostatAuto = 0xFF;
    public final static int sThermostatAverage = 0xFE;
    public final static int sThermostatEconomy = 0xFD;
    public final static int sThermostatTouchPad1 = 0x90;
    public final static int sThermostatTouchPad2 = 0x91;

    public enum ACMode {
        AUTO,
        HEAT,
        DRY,
        FAN,
        COOL,
        Other,
    }

    public enum ACFanSpeed {
        AUTO,
        QUIET,
        LOW,
        MED,
        HIGH,
        POWERFUL,
        TURBO,
        Other,
    }

    /**
     * Passed to ProgramNewData.isACActive to decide whether a program covers this unit.
     */
    private int index;
    private String name;
    private int groupStart;
    private int groupCount;
    private boolean powerOn;
    /**
     * Holds AirTouchData.sInvalidTemperature until a reading is stored through setTemperature.
     */
    private int temperature = AirTouchData.sInvalidTemperature;
    private int errorCode;
    private String errorString;
    private int thermostat;

    private boolean supportCtrlSetpoint;
    /**
     * Set only by setMode and setAutoMode, so it is false on a new object and
     * isSupportCtrlSetpoint returns false until a mode is set.
     */
    private boolean showSetpoint;
    private boolean showSetpointBtn;
    private int setpoint;
    private int maxSetpoint;
    private int minSetpoint;

    private boolean supportCtrlMode;
    /**
     * Like showSetpoint, this is written only by the mode setters and starts false.
     */
    private boolean showFanSpeed;   //Whether to show fan speed setting

    private boolean heatMode;
    private ACBrand brand;
    private ACMode mode;
    private ACMode[] modeList;

    private boolean supportCtrlFanSpeed;
    private ACFanSpeed fanSpeed;
    private ACFanSpeed[] fanSpeedList;

    /**
     * Raw brand number kept separately from brand; the two are set independently and are not
     * checked against each other.
     */
    private int brandValue;

    private TimerData onTimer;
    private TimerData offTimer;
    private boolean timerSet;
    private boolean hideSpillGroup = false;

    private boolean spillOn = false;
    private int programNumber;
    private boolean showTemperature;

    /**
     * Both timers are created up front, so getOnTimerData and getOffTimerData never return null.
     */
    public ACData(int index) {
        onTimer = new TimerData();
        offTimer = new TimerData();
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // The name is stored trimmed, so it must not be null.
        this.name = name.trim();
    }

    public int getGroupCount() {
        return groupCount;
    }

    public void setGroupCount(int groupCount) {
        this.groupCount = groupCount;
    }

    public int getGroupStart() {
        return groupStart;
    }

    public void setGroupStart(int groupStart) {
        this.groupStart = groupStart;
    }

    public boolean isPowerOn() {
        return powerOn;
    }

    public void setPower(boolean powerOn) {
        this.powerOn = powerOn;
    }

    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public int getThermostat() {
        return thermostat;
    }

    public void setThermostat(int thermostat) {
        this.thermostat = thermostat;
    }

    public void setSupportCtrlSetpoint(boolean supportCtrlSetpoint) {
        this.supportCtrlSetpoint = supportCtrlSetpoint;
    }

    /**
     * Returns false in DRY and FAN mode, and before any mode is set, even when the unit supports
     * setpoint control.
     */
    public boolean isSupportCtrlSetpoint() {
        if (!showSetpoint) {
            return false;
        }
        return supportCtrlSetpoint;
    }

    public int getSetpoint() {
        return setpoint;
    }

    public void setSetpoint(int setpoint) {
        this.setpoint = setpoint;
    }

    public int getMaxSetpoint() {
        return maxSetpoint;
    }

    public int getMinSetpoint() {
        return minSetpoint;
    }

    public void setSupportCtrlMode(boolean supportCtrlMode) {
        this.supportCtrlMode = supportCtrlMode;
    }

    public boolean isSupportCtrlMode() {
        return supportCtrlMode;
    }

    public ACMode getMode() {
        return mode;
    }

    /**
     * HEAT sets heatMode to true, and every other mode except AUTO sets it to false. AUTO keeps
     * the earlier value, so HEAT followed by AUTO leaves heatMode true. DRY hides both the
     * setpoint and the fan speed, FAN hides only the setpoint, and all other modes show both.
     */
    public void setMode(ACMode newMode) {
        mode = newMode;
        if(ACMode.HEAT == mode) {
            heatMode = true;
        } else if(ACMode.AUTO != mode)  {
            heatMode = false;
        }

        if(ACMode.DRY == mode) {
            showSetpoint = false;
            showFanSpeed = false;
        } else if(ACMode.FAN == mode) {
            showSetpoint = false;
            showFanSpeed = true;
        } else {
            showSetpoint = true;
            showFanSpeed = true;
        }
    }

    /**
     * Unlike setMode(AUTO), which keeps the previous heat flag, this sets the flag explicitly. It
     * always shows both the setpoint and the fan speed.
     */
    public void setAutoMode(boolean heatMode) {
        mode = ACMode.AUTO;
        this.heatMode = heatMode;

        showSetpoint = true;
        showFanSpeed = true;
    }

    public ACMode[] getModeList() {
        return modeList;
    }

    public void setModeList(ACMode[] modes) {
        modeList = modes;
    }

    public boolean isHeatMode() {
        return this.heatMode;
    }

    public void setSupportCtrlFanSpeed(boolean support) {
        supportCtrlFanSpeed = support;
    }

    /**
     * Only DRY mode hides the fan speed, so this returns false in DRY and before any mode is set,
     * whatever the unit supports.
     */
    public boolean isSupportCtrlFanSpeed() {
        if (!showFanSpeed) {
            return false;
        }
        return supportCtrlFanSpeed;
    }

    /**
     * Requires fanSpeedList to be set. It checks whether the current speed appears in the list;
     * for example, the list {LOW, HIGH} with the speed MED gives false.
     */
    public boolean isFanSpeedAvailable() {
        boolean found = false;
        for(int i=0; i < fanSpeedList.length; i++) {
            if(fanSpeedList[i] == fanSpeed) {
                found = true;
                break;
            }
        }
        return found;
    }

    public ACFanSpeed getFanSpeed() {
        return fanSpeed;
    }

    public void setFanSpeed(ACFanSpeed speed) {
        fanSpeed = speed;
    }

    public ACFanSpeed[] getFanSpeedList() {
        return fanSpeedList;
    }

    public void setFanSpeedList(ACFanSpeed[] speedList) {
        fanSpeedList = speedList;
    }

    public void setBrandValue(int value) {
        brandValue = value;
    }

    public int getBrandValue() {
        return brandValue;
    }

    public void setBrand(ACBrand value) {
        brand = value;
    }

    public ACBrand getBrand() {
        return brand;
    }

    /**
     * brand must be set before this is called, since the switch reads it; any brand without a case
     * keeps "None".
     */
    public String getBrandString() {
        String value = "None";

        switch(brand) {
            case DAIKIN:
                value = "Daikin";
                break;

            case FUJISTU:
                value = "Fujistu";
                break;

            case HITACHI:
                value = "Hitachi";
                break;

            case LG:
                value = "LG";
                break;

            case MITSUBISHI_E:
                value = "ME";
                break;

            case MITSUBISHI_HI:
                value = "MHI";
                break;

            case PANASONIC:
                value = "Panasonic";
                break;

            case PANASONIC_W_CZ:
                value = "Panasonic W_CZ";
                break;

            case TOSHIBA:
                value = "Toshiba";
                break;

            case CARRIER:
                value = "Carrier";
                break;

            case DFC:
                value = "DFC";
                break;

            case SAMSUNG:
                value = "Samsung";
                break;

            case HAIER:
                value = "Haier";
                break;
            case CARRIERGATEWAY:
                value = "Midea-Carrier";
                break;
            case GREEGATEWAY:
                value = "Braemar-Gree";
                break;
            case Other:
                value = "Unknown";
                break;
        }
        return value;
    }

    public TimerData getOnTimerData() {
        return onTimer;
    }

    public TimerData getOffTimerData() {
        return offTimer;
    }

    public int getProgramNumber() {
        return programNumber;
    }

    public void setProgramNumber(int number) {
        programNumber = number;
    }

    /**
     * The path depends on the program version. With the new format, this scans every program and
     * returns true at the first one that is active and includes this unit's index. Otherwise it
     * asks whether the program number stored on this unit is enabled.
     */
    public boolean isProgramEnabled() {
        AirTouchData airTouchData = AirTouchData.instance();
        if (airTouchData.isNewProgramVersion()) {
            int progCount = airTouchData.getProgramCount();
            boolean isEnabled = false;

            for (int i = 0; i < progCount; ++i) {
                ProgramNewData program = airTouchData.getProgramNewData(i);
                if (program.isProgramActive() && program.isACActive(index)) {
                    isEnabled = true;
                    break;
                }
            }

            return isEnabled;
        } else {
            return airTouchData.isProgramEnabled(getProgramNumber());
        }
    }

    public void setShowTemperature(boolean show) {
        showTemperature = show;
    }

    public boolean isShowTemperature() {
        return showTemperature;
    }

    public void setErrorCode(int code) {
        errorCode = code;
    }
    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorString() {
        return errorString;
    }

    public void setErrorString(String str) {
        errorString = str;
    }

    public boolean isTimerSet() {
        return timerSet;
    }

    public void setTimerSet(boolean set) {
        timerSet = set;
    }

    public void setSetpointLimit(int min, int max) {
        minSetpoint = min;
        maxSetpoint = max;
    }

    public void setSpillOn(boolean on) {
        spillOn = on;
    }

    public void setHideSpillGroup(boolean hide) {
        hideSpillGroup = hide;
    }

    /**
     * True only when spill is on and hiding was requested.
     */
    public boolean needHideSpillGroup() {
        return spillOn && hideSpillGroup;
    }

    public boolean isShowSetpointBtn() {
        return showSetpointBtn;
    }

    public void setShowSetpointBtn(boolean showSetpointBtn) {
        this.showSetpointBtn = showSetpointBtn;
    }

    /**
     * Builds a new tool on each call. The Program item comes from isProgramEnabled, so it reflects
     * the shared AirTouchData state at call time.
     */
    public InfoCheckTool getCheckTool() {
        InfoCheckTool tool = new InfoCheckTool();
        tool.addItem("Name", name);
        tool.addItem("GroupCount", groupCount);
        tool.addItem("PowerOn", powerOn);
        tool.addItem("Temperature", temperature);
        tool.addItem("ErrorCode", errorCode);
        tool.addItem("TimerSet", timerSet);
        tool.addItem("Program", isProgramEnabled());
        // This reads the raw support flag rather than isSupportCtrlSetpoint, so a setpoint hidden
        // in DRY or FAN mode is still reported. Unsupported values are written as fixed markers,
        // -499 here and -1 for mode and fan speed, so every key is always present.
        if (supportCtrlSetpoint) {
            tool.addItem("Setpoint", setpoint);
        } else {
            tool.addItem("Setpoint", -499);
        }
        if (supportCtrlMode && mode != null) {
            // The ordinal is recorded, so reordering the ACMode constants changes the reported
            // numbers; the same holds for ACFanSpeed below.
            tool.addItem("CurMode", mode.ordinal());
        } else {
            tool.addItem("CurMode", -1);
        }
        if (supportCtrlFanSpeed && fanSpeed != null) {
            tool.addItem("CurFanSpeed", fanSpeed.ordinal());
        } else {
            tool.addItem("CurFanSpeed", -1);
        }
        tool.addItem("ShowSetpointBtn", showSetpointBtn);
        // Reported as shown only when both the system-wide sensor display and this unit's flag are
        // on.
        tool.addItem("ShowTemperature", AirTouchData.instance().isDisplaySensor() && showTemperature);
        return tool;
    }
}
