/*
 * Holds one timer's enabled flag, its time of day as a 24-hour hour and minute, and its
 * temperature, defaulting to disabled at 26. getTime formats the time as a 12-hour string, and
 * clone gives the independent copy ProgramNewData.setCopyData relies on.
 */
package au.com.norraren.airtouch4.data;

public class TimerData {

    private boolean enabled = false;
    private int hour;
    private int minute;
    private int temperature = 26;

    @Override
    public TimerData clone() {
        TimerData data = new TimerData();

        data.enabled = enabled;
        data.hour = hour;
        data.minute = minute;
        data.temperature = temperature;

        return data;
    }

    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTime(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }

    /**
     * Hour 0 shows as 12AM, 12 as 12PM and 13 as 01PM, with hours and minutes padded to two
     * digits. For example, 9:05 gives 09:05AM.
     */
    public String getTime() {
        int showHour = hour;
        if (showHour == 0) showHour = 12;
        if (showHour > 12) showHour -= 12;

        String ret = showHour + ":";
        if (showHour < 10) {
            ret = "0" + showHour + ":";
        }
        if (minute < 10) {
            ret += "0" + minute;
        } else {
            ret += minute;
        }
        if (hour < 12) {
            ret += "AM";
        } else {
            ret += "PM";
        }
        return ret;
    }
}
