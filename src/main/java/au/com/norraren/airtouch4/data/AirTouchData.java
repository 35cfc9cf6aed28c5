/*
 * Holds the app's in-memory model of the controller in one shared instance reached through
 * instance(). The model covers device details, up to four ACData and sixteen GroupData slots, four
 * favourites, and old- and new-style program tables. setACNumber and setGroupNumber create the
 * missing slots and set the counts that bound every index lookup, so getACData and getGroupData
 * return null until those setters have run. updateACSetpointAbility and the setpoint min/max scans
 * walk the group range an AC covers and look only at powered groups. GroupData and FavouriteData
 * read this same instance for group counts, group state and program state.
 */
package au.com.norraren.airtouch4.data;

import au.com.norraren.airtouch4.tools.FunctionTool;

public class AirTouchData {

    /**
     * Temperatures at or below this value mean no reading. GroupData stores it when a group loses
     * its sensor, and isInvalidTemperature compares against it.
     */
    public static final int sInvalidTemperature = -499;

    private String themeName = "au";
    /**
     * Index of the AC currently shown. setACNumber keeps it below acCount and gotoNextAC wraps it.
     */
    private int curACIndex = 0;
    private int acCount = 0;
    private int groupCount = 0;
    private int hiddenGroupCount;
    private String deviceIP;
    private String deviceId;
    private String serviceName;
    private String servicePhone;
    private String swVersion;
    private String fwVersion;
    private String hwVersion;
    private String ownerName;
    /**
     * Always one of 0, 1, 2 or 4 after setServiceDue.
     */
    private int serviceDue;
    private boolean oneDuctSys = false;
    private boolean displaySensor;

    /**
     * Fixed capacities of four ACs, sixteen groups and four favourites. acCount and groupCount say
     * how many leading slots are in use, so counts above these sizes overrun the arrays in the
     * setters.
     */
    private ACData[] acDatas                 = new ACData[4];
    private GroupData[] groupDatas           = new GroupData[16];
    private FavouriteData[] favouriteArray   = new FavouriteData[4];
    private boolean updateAvailable = false;
    /**
     * Old-style programs, addressed 1-based through getProgramData and setProgramData. Slots stay
     * null until set.
     */
    private ProgramData[] programArray = new ProgramData[4];
    /**
     * New-style programs, addressed 0-based. All eight are filled by the constructor.
     */
    private ProgramNewData[] programNewArray = new ProgramNewData[8];
    private int programCount;
    private boolean linkAcToGroups;
    private int intParameter;

    /**
     * Only the new-program slots are created here. AC and group slots are created by the count
     * setters.
     */
    private AirTouchData() {
        for (int n = 0; n < programNewArray.length; n++) {
            programNewArray[n] = new ProgramNewData();
        }
    }

    /**
     * Created when the class loads and shared by every caller of instance().
     */
    private static AirTouchData mInstance = new AirTouchData();
    public static AirTouchData instance()
    {
        if (null == mInstance) {
            mInstance = new AirTouchData();
        }
        return mInstance;
    }

    /**
     * Creates ACData only for empty slots below n, so existing ACs keep their state across a
     * recount. Then the current AC resets to 0 if it now falls outside the range. Lowering n
     * leaves the old objects in the array, but getACData no longer returns them. n must be at most
     * 4.
     */
    public void setACNumber(int n) {
        for (int i = 0 ; i < n ; i ++) {
            if (acDatas[i] == null) acDatas[i] = new ACData(i);
        }
        acCount = n;
        if (curACIndex >= acCount) {
            curACIndex = 0;
        }
    }

    /**
     * Like setACNumber, this fills only empty slots, but it has no current index to reset. n must
     * be at most 16.
     */
    public void setGroupNumber(int n) {
        groupCount = n;
        for (int i = 0 ; i < groupCount; i++) {
            if (null == groupDatas[i])  groupDatas[i] = new GroupData(i);
        }
    }

    public void setOwnerName(String name) {
        // name must be non-null. Surrounding spaces are dropped.
        ownerName = name.trim();
    }

    public void setDeviceIP(String ip) {
        deviceIP = ip;
    }

    public String getDeviceIP() {
        return deviceIP;
    }

    public void setDeviceId(String id) {
        deviceId = id;
    }

    /**
     * Steps the current AC with wrap-around. With 3 ACs, next from 2 goes to 0 and previous from 0
     * goes to 2.
     */
    public void gotoNextAC(boolean next) {
        if (next) {
            if (curACIndex >= acCount - 1) {
                curACIndex = 0;
            } else {
                curACIndex ++;
            }
        } else {
            if (curACIndex <= 0) {
                curACIndex = acCount - 1;
            } else {
                curACIndex --;
            }
        }
    }

    public String getOwnerName() {
        return ownerName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getACCount() {
        return acCount;
    }

    public int getGroupCount() {
        return groupCount;
    }

    public boolean isOneDuctSys() {
        // With fewer than two ACs this reports a single duct whatever setOneDuctSys stored.
        if (acCount < 2) return true;
        return oneDuctSys;
    }

    public void setOneDuctSys(boolean oneDuctSys) {
        this.oneDuctSys = oneDuctSys;
    }

    public ACData getCurACData() {
        return getACData(curACIndex);
    }

    /**
     * Returns COOL when there is no current AC, HEAT whenever the AC reports heat mode, and
     * otherwise the AC's own mode.
     */
    public ACData.ACMode getCurBGMode() {
        ACData ac = getCurACData();
        if (null == ac) {
            return ACData.ACMode.COOL;
        } else {
            if (ac.isHeatMode()) {
                return ACData.ACMode.HEAT;
            } else {
                return ac.getMode();
            }
        }
    }

    public int getCurACIndex() {
        return curACIndex;
    }

    public ACData getACData(int index) {
        // Indexes outside 0..acCount-1 give null even if the array still holds an object there.
        if (index < 0 || index >= acCount) return null;
        return acDatas[index];
    }

    public GroupData getGroupData(int index) {
        if (index < 0 || index >= groupCount) return null;
        return groupDatas[index];
    }

    public void setFavouriteData(int index, FavouriteData data) {
        // Out-of-range indexes are ignored. A null data clears the slot.
        if (index < 0 || index >= favouriteArray.length) return;
        favouriteArray[index] = data;
    }

    public FavouriteData getFavouriteData(int index) {
        if (index < 0 || index >= favouriteArray.length) return null;
        return favouriteArray[index];
    }

    /**
     * Returns the first favourite in slot order that is not flagged all-off and whose group layout
     * matches the groups' current power states. Returns null when none matches.
     */
    public FavouriteData getCurFavourite() {
        for (int n = 0; n < favouriteArray.length ; n ++) {
            if (null != favouriteArray[n] && !favouriteArray[n].isAllOff() && favouriteArray[n].isFavOn()) {
                return favouriteArray[n];
            }
        }
        return null;
    }

    public void setIntParameter(int intParameter) {
        this.intParameter = intParameter;
    }

    public int getIntParameter() {
        return intParameter;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServicePhone() {
        return servicePhone;
    }

    public void setServicePhone(String servicePhone) {
        this.servicePhone = servicePhone;
    }

    /**
     * Reduces a bit mask to its highest level: bit value 4 beats 2, and any other non-zero value
     * becomes 1. For example, 6 gives 4, 3 gives 2, and both 1 and 8 give 1.
     */
    public void setServiceDue(int serviceDue) {
        if ((serviceDue & 4) != 0) {
            this.serviceDue = 4;
        }else if ((serviceDue & 2) != 0) {
            this.serviceDue = 2;
        }else if (serviceDue != 0) {
            this.serviceDue = 1;
        } else {
            this.serviceDue = 0;
        }
    }



    public void setFwVersion(String fwVersion) {
        this.fwVersion = fwVersion;
    }

    public String getFwVersion() {
        return fwVersion;
    }

    /**
     * False when no firmware version is known. Otherwise true when FunctionTool.compareVersions
     * returns a positive value against 1.0.0.6. GroupData uses this to choose between the new and
     * old program tables.
     */
    public boolean isNewProgramVersion() {
        if (null == this.fwVersion) return false;
        return FunctionTool.compareVersions(fwVersion, "1.0.0.6") > 0;
    }

    public void setHwVersion(String hwVersion) {
        this.hwVersion = hwVersion;
    }

    public String getHwVersion() {
        return hwVersion;
    }

    public boolean isDisplaySensor() {
        return displaySensor;
    }

    public void setDisplaySensor(boolean displaySensor) {
        this.displaySensor = displaySensor;
    }

    public int getServiceDue() {
        return serviceDue;
    }

    public void setSwVersion(String swVersion) {
        this.swVersion = swVersion;
    }

    public String getSwVersion() {
        return swVersion;
    }

    public void setUpdateAvailable(boolean updateAvailable) {
        this.updateAvailable = updateAvailable;
    }

    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public String getThemeName() {
        return themeName;
    }

    public void setThemeName(String themeName) {
        this.themeName = themeName;
    }

    /**
     * Takes a 1-based program number. Out-of-range numbers and unset slots count as disabled;
     * otherwise a program is enabled when any of its timers is.
     */
    public boolean isProgramEnabled(int index) {
        ProgramData program = getProgramData(index);
        if (null == program) return false;
        return program.isAnyTimeEnable();
    }

    /**
     * 1-based: index 1 reads programArray[0] and index 4 reads programArray[3]. Index 0 and
     * negatives give null.
     */
    public ProgramData getProgramData(int index) {
        if (index > 0 && index <= programArray.length) {
            return programArray[index - 1];
        } else {
            return null;
        }
    }

    public void setProgramData(int index, ProgramData data) {
        if (index > 0 && index <= programArray.length) {
            programArray[index - 1] = data;
        }
    }

    /**
     * 0-based, unlike getProgramData. Valid indexes never give null because the constructor fills
     * every slot.
     */
    public ProgramNewData getProgramNewData(int index) {
        if (index >= 0 && index < programNewArray.length) {
            return programNewArray[index];
        } else {
            return null;
        }
    }

    public void setLinkAcToGroups(boolean linkAcToGroups) {
        this.linkAcToGroups = linkAcToGroups;
    }

    public boolean isLinkAcToGroups() {
        return linkAcToGroups;
    }

    public void setProgramCount(int programCount) {
        this.programCount = programCount;
    }

    public int getProgramCount() {
        return programCount;
    }

    /**
     * For each AC, scans its powered groups starting at getGroupStart(), clipped to groupCount.
     * The result is the control mode of the last group examined. With the economy thermostat the button
     * shows only if every powered group is percentage-controlled. Otherwise it shows if any
     * powered group is. It also shows when no group is powered.
     */
    public void updateACSetpointAbility() {
        for (int n = 0 ; n < acCount ; n++) {
            ACData acData = getACData(n);
            if (null == acData) continue;
            boolean percentageMode = true;
            // Indexes are relative to the AC's first group. For example, a start of 4 and a count
            // of 4 examine slots 4 to 7.
            for (int i = 0; i < acData.getGroupCount() ; i++) {
                int gIndex = acData.getGroupStart() + i;
                // Slots at or past groupCount are not in use, so the scan ends there.
                if (gIndex >= groupCount) break;
                GroupData gData = groupDatas[gIndex];
                if (null == gData) continue;
                if (!gData.isPowerOn()) continue;

                percentageMode = gData.isPercentageCtrl();
                // Stop at the first powered group whose control mode doesn't match the thermostat
                if (acData.getThermostat() == ACData.sThermostatEconomy) {
                    if (!gData.isPercentageCtrl()) {
                        break;
                    }
                }else {
                    if (gData.isPercentageCtrl()) {
                        break;
                    }
                }
            }
            acData.setShowSetpointBtn(percentageMode);
        }
    }

    public int getHiddenGroupCount() {
        return hiddenGroupCount;
    }

    public void setHiddenGroupCount(int hiddenGroupCount) {
        this.hiddenGroupCount = hiddenGroupCount;
    }

    /**
     * Returns the highest setpoint among powered, temperature-controlled groups in
     * startIndex..startIndex+groupCount-1. The parameter shadows the field, so the range is
     * clipped with this.groupCount. For example, powered groups with setpoints 22 and 24 plus a
     * powered percentage group give 24. An empty range or no qualifying group gives 0.
     */
    public int getGroupMaxSetpoint(int startIndex, int groupCount) {
        if (groupCount < 1) return 0;
        int max = 0;
        for (int i = 0 ; i < groupCount ;i ++) {
            int gIndex = startIndex + i;
            if (gIndex >= this.groupCount) break;
            GroupData gData = groupDatas[gIndex];
            if (null == gData) continue;
            if (!gData.isPowerOn()) continue;

            if (!gData.isPercentageCtrl()) {
                if (gData.getSetpoint() > max) {
                    max = gData.getSetpoint();
                }
            }
        }
        return max;
    }

    /**
     * Mirror of getGroupMaxSetpoint. 99 is returned when the range is empty or no powered
     * temperature-controlled group is found, so callers must treat 99 as "none".
     */
    public int getGroupMinSetpoint(int startIndex, int groupCount) {
        if (groupCount < 1) return 99;
        int min = 99;
        for (int i = 0 ; i < groupCount ;i ++) {
            int gIndex = startIndex + i;
            if (gIndex >= this.groupCount) break;
            GroupData gData = groupDatas[gIndex];
            if (null == gData) continue;
            if (!gData.isPowerOn()) continue;

            if (!gData.isPercentageCtrl()) {
                if (gData.getSetpoint() < min) {
                    min = gData.getSetpoint();
                }
            }
        }
        return min;
    }

    /**
     * Any value at or below the invalid marker counts, so -500 is invalid as well as -499.
     */
    public static boolean isInvalidTemperature(int temperature) {
        return temperature <= sInvalidTemperature;
    }
}
