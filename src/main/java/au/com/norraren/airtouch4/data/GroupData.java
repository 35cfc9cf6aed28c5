/*
 * Holds the state of one zone group as reported by the controller: name, power state, setpoint,
 * temperature or percentage, sensor and battery flags, limits and program number. Its fixed index
 * ties it to a slot in AirTouchData and to the per-group flags in ProgramNewData. isProgramEnabled
 * checks the shared AirTouchData firmware version to decide whether to consult the new program
 * table or an old 1-based program. nextState gives the power state a toggle moves to, and
 * getCheckTool packs the fields into an InfoCheckTool under fixed keys.
 */
package au.com.norraren.airtouch4.data;

import au.com.norraren.airtouch4.tools.InfoCheckTool;

public class GroupData {

    /**
     * Slot index of this group, used to look up its flag in ProgramNewData.
     */
    private int index;
    private String name;
    private boolean percentageCtrl;
    private boolean sensor;
    private PowerState powerState;
    private int setpoint;
    private int temperature;
    private int percentage;
    private boolean lowBattery;
    private boolean spillOn;
    private boolean spillSet;
    private boolean turboSet;
    private boolean hidden;
    private int minSetpoint;
    private int maxSetpoint;
    private int programNumber;

    public GroupData(int index) {
        this.index = index;
    }

    public boolean isPercentageCtrl() {
        return percentageCtrl;
    }

    public void setPercentageCtrl(boolean percentageCtrl) {
        this.percentageCtrl = percentageCtrl;
    }

    public boolean hasSensor() {
        return sensor;
    }

    public void setSensor(boolean sensor) {
        // Clearing the sensor also marks the temperature invalid, so an old reading is not kept.
        // Setting the sensor leaves the temperature as it is.
        this.sensor = sensor;
        if (!this.sensor) {
            temperature = AirTouchData.sInvalidTemperature;
        }
    }

    public boolean isTurboSet() {
        return turboSet;
    }

    public void setTurboSet(boolean turboSet) {
        this.turboSet = turboSet;
    }

    public boolean isSpillOn() {
        return spillOn;
    }

    public void setSpillOn(boolean spillOn) {
        this.spillOn = spillOn;
    }

    public void setSpillSet(boolean spillSet) {
        this.spillSet = spillSet;
    }

    public boolean isSpillSet() {
        return spillSet;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public int getProgramNumber() {
        return programNumber;
    }

    public void setProgramNumber(int programNumber) {
        this.programNumber = programNumber;
    }

    /**
     * On new firmware, the group counts as programmed if any of the first getProgramCount new
     * programs is active and includes this group's index. On older firmware, it checks the old
     * program whose 1-based number is stored in programNumber, so 0 means none.
     */
    public boolean isProgramEnabled() {
        AirTouchData data = AirTouchData.instance();

        if (data.isNewProgramVersion()) {
            int pCount = data.getProgramCount();
            // getProgramNewData gives null past index 7, so the program count must not exceed 8
            // here.
            for (int i = 0 ; i < pCount ; i++) {
                ProgramNewData pData = data.getProgramNewData(i);
                if (pData.isProgramActive() && pData.isGroupActive(index)) {
                    return true;
                }
            }
            return false;
        } else {
            return data.isProgramEnabled(getProgramNumber());
        }
    }

    public boolean isLowBattery() {
        return lowBattery;
    }

    public void setLowBattery(boolean lowBattery) {
        this.lowBattery = lowBattery;
    }

    public int getPercentage() {
        return percentage;
    }

    public void setPercentage(int percentage) {
        this.percentage = percentage;
    }

    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(int temperature) {
        // A reading implies a sensor, so the sensor flag is set along with the value.
        this.sensor = true;
        this.temperature = temperature;
    }

    public int getSetpoint() {
        return setpoint;
    }

    public void setSetpoint(int setpoint) {
        this.setpoint = setpoint;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name.trim();
    }

    public PowerState getPowerState() {
        return powerState;
    }

    public void setPowerState(PowerState state) {
        this.powerState = state;
    }

    /**
     * Toggle cycle: OFF goes to ON, and ON goes to TURBO only when turbo is set. Anything else
     * goes to OFF, including TURBO, ON without turbo, and an unset null state.
     */
    public PowerState nextState() {
        if (PowerState.OFF == powerState) {
            return PowerState.ON;
        } else if (turboSet && PowerState.ON == powerState) {
            return PowerState.TURBO;
        } else {
            return PowerState.OFF;
        }
    }

    public boolean isPowerOn() {
        // Only OFF counts as off, so TURBO and an unset null state both read as on.
        if (powerState == PowerState.OFF) return false;
        return true;
    }

    public void setSetpointLimit(int min, int max)
    {
        this.minSetpoint = min;
        this.maxSetpoint = max;
    }

    public int getMinSetpoint() {
        return minSetpoint;
    }

    public int getMaxSetpoint() {
        return maxSetpoint;
    }

    public InfoCheckTool getCheckTool() {
        InfoCheckTool icTool = new InfoCheckTool();
        icTool.addItem("Name", name);
        // An unset state is recorded as -1. Otherwise the ordinal is recorded: 0 for OFF, 1 for
        // ON, 2 for TURBO.
        if (null == powerState) {
            icTool.addItem("PowerState", -1);
        } else {
            icTool.addItem("PowerState", powerState.ordinal());
        }
        icTool.addItem("PercentageCtrl", percentageCtrl);
        icTool.addItem("Percentage", percentage);
        icTool.addItem("HasSensor", sensor);
        icTool.addItem("Setpoint", setpoint);
        icTool.addItem("Temperature", temperature);
        icTool.addItem("LowBattery", lowBattery);
        icTool.addItem("SpillOn", spillOn);
        icTool.addItem("TurboSet", turboSet);
        icTool.addItem("ProgramNumber", programNumber);

        return icTool;
    }

    /**
     * getCheckTool reports ordinals, so the order of these constants is significant.
     */
    public enum PowerState {
        OFF,
        ON,
        TURBO,
    }
}
