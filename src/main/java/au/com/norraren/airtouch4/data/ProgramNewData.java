/*
 * Models one new-style program: a name, an enabled flag, one on and one off TimerData, and flags
 * for seven days, four ACs and sixteen groups. isProgramActive combines these and needs all three
 * of the enabled flag, at least one enabled timer and at least one active day. A single static
 * slot, shared by every instance, holds a copy of a program taken by setCopyData.
 */
package au.com.norraren.airtouch4.data;

public class ProgramNewData {

    private static ProgramNewData copyData;

    public static ProgramNewData getCopyData() {
        return copyData;
    }

    /**
     * Clones the timers and flag arrays so that later edits to the source leave the copy
     * unchanged. onTimer and offTimer are repointed at the new timerData entries to keep the
     * aliasing the constructor sets up.
     */
    public static void setCopyData(ProgramNewData data) {
        if (null == data) {
            copyData = null;
            return;
        }

        copyData = new ProgramNewData();
        copyData.timerData[0] = data.onTimer.clone();
        copyData.timerData[1] = data.offTimer.clone();
        copyData.onTimer = copyData.timerData[0];
        copyData.offTimer = copyData.timerData[1];
        copyData.enabled = data.enabled;
        copyData.name = data.name + "";
        copyData.activeDay = data.activeDay.clone();
        copyData.activeAC = data.activeAC.clone();
        copyData.activeGroup = data.activeGroup.clone();
    }

    /**
     * onTimer and offTimer are the same objects as timerData[0] and timerData[1], so a change
     * through either path shows in both.
     */
    private TimerData[] timerData;
    private TimerData onTimer;
    private TimerData offTimer;
    private boolean enabled;
    private String name;

    private boolean[] activeDay;
    private boolean[] activeAC;
    private boolean[] activeGroup;

    public ProgramNewData() {
        timerData = new TimerData[2];
        timerData[0] = new TimerData();
        timerData[1] = new TimerData();
        onTimer = timerData[0];
        offTimer = timerData[1];
        activeDay   = new boolean[7];
        activeAC    = new boolean[4];
        activeGroup = new boolean[16];
    }

    public TimerData getOnTimer() {
        return onTimer;
    }

    public TimerData getOffTimer() {
        return offTimer;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isAnyTimeEnabled() {
        return onTimer.isEnabled() || offTimer.isEnabled();
    }

    /**
     * Example: an enabled program with its on timer enabled but no day ticked is not active.
     */
    public boolean isProgramActive() {
        if (!enabled) return false;
        if (!isAnyTimeEnabled()) return false;

        for (int i = 0; i < 7 ; i ++) {
            if (activeDay[i]) return true;
        }
        return false;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The index setters and getters here ignore out-of-range writes and read false for
     * out-of-range indexes.
     */
    public boolean isDayActive(int index) {
        if (index < 0 || index >= activeDay.length) return false;
        return activeDay[index];
    }

    public void setActiveDay(int index, boolean value) {
        if (index < 0 || index >= activeDay.length) return;
        activeDay[index] = value;
    }

    public boolean isAllDayActive() {
        for (int i = 0 ; i < activeDay.length ;i++) {
            if (!activeDay[i]) return false;
        }
        return true;
    }

    /**
     * The index is a group slot, matching GroupData's own index.
     */
    public boolean isGroupActive(int index) {
        if (index < 0 || index >= activeGroup.length) return false;
        return activeGroup[index];
    }

    public void setActiveGroup(int index, boolean value) {
        if (index < 0 || index >= activeGroup.length) return;
        activeGroup[index] = value;
    }

    public boolean isACActive(int index) {
        if (index < 0 || index >= activeAC.length) return false;
        return activeAC[index];
    }

    public void setActiveAC(int index, boolean value) {
        if (index < 0 || index >= activeAC.length) return;
        activeAC[index] = value;
    }
}
