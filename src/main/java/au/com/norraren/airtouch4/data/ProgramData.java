/*
 * Holds one old-style weekly program as a grid of TimerData, with two on timers and two off timers
 * for each day, and reports whether any of them is enabled. getDayFromIndex maps numbers 1 to 6
 * onto Monday to Saturday and every other number to Sunday, which is ordinal 0 in Day.
 */
package au.com.norraren.airtouch4.data;

public class ProgramData {

    public static Day getDayFromIndex(int index) {
        switch (index) {
            case 1:
                return Day.Monday;
            case 2:
                return Day.Tuesday;
            case 3:
                return Day.Wednesday;
            case 4:
                return Day.Thursday;
            case 5:
                return Day.Friday;
            case 6:
                return Day.Saturday;
            default:
                return Day.Sunday;
        }
    }

    public enum Day {
        Sunday,
        Monday,
        Tuesday,
        Wednesday,
        Thursday,
        Friday,
        Saturday,
    }

    /**
     * Rows 0 to 1 hold on timers and rows 2 to 3 hold off timers, with one column per Day. The
     * timerIndex argument must be 0 or 1.
     */
    private TimerData[][] timerData;

    /**
     * Every cell starts as a disabled TimerData, so getters return non-null until a setter stores
     * null.
     */
    public ProgramData() {
        timerData = new TimerData[4][7];

        for (int i = 0 ; i < 4 ; i++) {
            for (int j = 0 ; j < 7; j++) {
                timerData[i][j] = new TimerData();
            }
        }

    }

    /**
     * Null cells are skipped because the setters accept null.
     */
    public boolean isAnyTimeEnable() {
        for (int i = 0 ; i < 4 ; i++) {
            for (int j = 0 ; j < 7 ; j++) {
                if (null != timerData[i][j] && timerData[i][j].isEnabled()) {
                    return true;
                }
            }
        }

        return false;
    }

    public void setOnTimerData(int timerIndex, Day day, TimerData data) {
        timerData[timerIndex][day.ordinal()] = data;
    }

    public TimerData getOnTimerData(int timerIndex, Day day) {
        return timerData[timerIndex][day.ordinal()];
    }

    /**
     * Off timers live two rows below on timers, so off timer 1 for Friday is row 3, column 5.
     */
    public void setOffTimerData(int timerIndex, Day day, TimerData data) {
        timerData[timerIndex + 2][day.ordinal()] = data;
    }

    public TimerData getOffTimerData(int timerIndex, Day day) {
        return timerData[timerIndex + 2][day.ordinal()];
    }
}
