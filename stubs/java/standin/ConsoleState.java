// Stand-in for the air-conditioning console (a device, not rebuilt here): the state it keeps and
// the frames it answers, as the app's AT4Command writes them and DataFormatterAT4 reads them
// (../shared/protocol.md). Plain Java on the JDK alone; used by ConsoleServer and CloudServer.
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.Arrays;

public class ConsoleState {
    /** Device type word of the UDP answer, and the device id (8 digits, also in the state frame) */
    public static final String TYPE = "AirTouch4";
    public static final String ID = "24191930";

    static final int AC_COUNT = 2;
    static final int GROUP_COUNT = 6;

    private final byte[] fwVersion;
    private String ownerName = "Smith Home";
    private int seq = 0;

    // AC units: name, first group, group count, brand, sensor, mode and fan bits, limits
    private final String[] acName = {"Living", "Upstairs"};
    private final int[] acGroupStart = {0, 4};
    private final int[] acGroupCount = {4, 2};
    private final int[] acBrand = {8, 21};
    private final int[] acThermostat = {128, 254};
    private final int[] acModeBits = {0x1F, 0x1B};
    private final int[] acFanBits = {0x1D, 0x0F};
    private final int[] acMin = {16, 18};
    private final int[] acMax = {30, 28};
    // AC states: power, mode (0 auto 1 heat 2 dry 3 fan 4 cool), fan speed, setpoint, temperature
    private final boolean[] acPower = {true, false};
    private final int[] acMode = {4, 1};
    private final int[] acFan = {2, 1};
    private final int[] acSetpoint = {22, 24};
    /**
     * Neither these unit temperatures nor the zone temperatures in groupTemp are changed by any
     * command or by the passing of time, so every state frame repeats them, unlike a real console,
     * whose readings follow the rooms.
     */
    private final int[] acTemp = {24, 19};
    private final int[] acError = {0, 0x0105};
    private final String[] acErrorText = {"", "E5 Filter needs cleaning"};
    private final int[] acProgram = {0, 2};
    // AC timers: [ac][0 on, 1 off] = {hour, minute, enabled}
    private final int[][][] acTimer = {{{7, 30, 0}, {22, 0, 0}}, {{6, 0, 0}, {0, 0, 0}}};

    // Zones: name, power (0 off 1 on 3 turbo), percentage, temperature control, setpoint, sensor,
    // temperature, low battery, turbo set, spill, program
    private final String[] groupName = {"Lounge", "Kitchen", "Dining", "Study", "Bed 1", "Bed 2"};
    private final int[] groupPower = {1, 1, 0, 1, 1, 0};
    private final int[] groupPercent = {80, 50, 40, 100, 60, 30};
    private final boolean[] groupTempCtrl = {true, false, false, false, false, false};
    private final int[] groupSetpoint = {22, 22, 23, 22, 21, 22};
    private final boolean[] groupSensor = {true, false, true, false, true, false};
    private final int[] groupTemp = {23, 0, 25, 0, 20, 0};
    private final boolean[] groupLowBattery = {false, false, false, false, true, false};
    private final boolean[] groupTurboSet = {false, false, true, false, false, false};
    private final boolean[] groupSpill = {false, false, false, true, false, false};
    private final int[] groupProgram = {1, 0, 0, 0, 2, 0};

    private final String[] favName = {"Day", "Night", "Away", "Guests"};
    private final int[] favMask = {0x0B, 0x30, 0x00, 0x3F};

    // Old programs: [program][day Mon..Sun][slot] = {onHour, onMinute, onEnabled, temperature,
    // offHour, offMinute, offEnabled}
    private final int[][][][] oldProgram = new int[4][7][2][];

    // New programs: count, flags (bit 0: AC linked to groups), 8 records of 32 bytes
    private int programCount = 2;
    private int programFlags = 0;
    private final byte[][] programRecord = new byte[8][32];

    private final boolean updateAvailable = true;
    private final String updateVersion = "1.0.2.1";

    public ConsoleState(boolean newProgramFirmware) {
        fwVersion = new byte[] {0x10, (byte) (newProgramFirmware ? 0x07 : 0x06)};
        for (int p = 0; p < 4; p++) {
            for (int d = 0; d < 7; d++) {
                oldProgram[p][d][0] = new int[] {6 + p, 30, 1, 22, 8 + p, 0, 1};
                oldProgram[p][d][1] = new int[] {17, 0, d < 5 ? 1 : 0, 21, 22, 30, d < 5 ? 1 : 0};
            }
        }
        for (int i = 0; i < 8; i++) {
            programRecord[i] = emptyProgram(i);
        }
        setProgram(0, true, "Morning", 0x1F, 0x0003, 0x1, 6, 30, 23, 9, 0);
        setProgram(1, false, "Evening", 0x7F, 0x0030, 0x2, 17, 0, 21, 23, 0);
    }

    /**
     * Applies one console command (frame data after the 8 header bytes) and returns the reply
     * frames, one or more, as the console sends them.
     */
    public synchronized byte[] handle(int cmd, byte[] d) {
        switch (cmd) {
            case 0x2F:
                return d.length > 0 && d[0] == 0x0C ? frame(0x2F, oldProgramState()) : frame(0x2F, fullState());
            case 0x79:
                return frame(0x79, acSettings());
            case 0x69:
                return frame(0x69, spill());
            case 0x2B:
                return frame(0x2B, groupRecords());
            case 0x2C:
                acControl(d);
                return frame(0x2D, acRecords());
            case 0x2A:
                groupControl(d);
                return frame(0x2B, groupRecords());
            case 0x36:
                for (int ac = 0; ac < AC_COUNT; ac++) {
                    readTimer(d, ac * 8, acTimer[ac][0], 0);
                    readTimer(d, ac * 8 + 2, acTimer[ac][1], 0);
                }
                return timerReplies();
            case 0x1F:
                return extended(d);
            case 0x3C:
                programCount = d[0] & 0xFF;
                programFlags = d[1] & 0xFF;
                for (int i = 0; i < 8; i++) {
                    programRecord[i] = Arrays.copyOfRange(d, 4 + i * 32, 4 + i * 32 + 32);
                }
                return frame(0x3D, programTable());
            case 0x3D:
                return frame(0x3D, programTable());
            case 0x34:
                oldProgramField(d);
                return frame(0x35, oldProgramRecord((d[0] & 0xFF) - 0x90));
            case 0x38:
                for (int g = 0; g < GROUP_COUNT; g++) {
                    groupProgram[g] = programFromByte(d[g]);
                }
                return frame(0x39, programBytes(groupProgram, 16));
            case 0x3A:
                for (int ac = 0; ac < AC_COUNT; ac++) {
                    acProgram[ac] = programFromByte(d[ac]);
                }
                return frame(0x3B, programBytes(acProgram, 4));
            case 0x30:
                for (int g = 0; g < GROUP_COUNT; g++) {
                    groupPower[g] = (favMask[d[0]] >> g & 1) != 0 ? 1 : 0;
                }
                return frame(0x31, new byte[0]);
            case 0x32: {
                int fav = (d[0] & 0xFF) - 0x70;
                favName[fav] = text(d, 1, 8);
                favMask[fav] = (d[9] & 0xFF) | (d[10] & 0xFF) << 8;
                byte[] r = new byte[11];
                r[0] = (byte) fav;
                System.arraycopy(d, 1, r, 1, 10);
                return frame(0x33, r);
            }
            case 0x52: {
                int g = d[0];
                groupName[g] = text(d, 1, 8);
                byte[] r = new byte[9];
                r[0] = (byte) g;
                putText(r, 1, groupName[g], 8);
                return frame(0x53, r);
            }
            case 0x54: {
                ownerName = text(d, 0, 16);
                byte[] r = new byte[16];
                putText(r, 0, ownerName, 16);
                return frame(0x55, r);
            }
            default:
                return frame(0x2D, acRecords());
        }
    }

    private byte[] extended(byte[] d) {
        int sub = d[1] & 0xFF;
        if (sub == 0x10) {
            return extendedText(0x10, d[2], acErrorText[d[2]]);
        }
        if (sub == 0x30) {
            return extendedText(0x30, updateAvailable ? 1 : 0, updateVersion);
        }
        if (sub == 0x20) {
            // Duration timer: the unit's on (or off) timer fires this long from now.
            int ac = d[2];
            LocalTime at = LocalTime.now().plusHours(d[4]).plusMinutes(d[5]);
            acTimer[ac][d[3] == 1 ? 0 : 1] = new int[] {at.getHour(), at.getMinute(), 1};
        } else if (sub == 0x21) {
            // Cancel timers: one unit or all (0xFF); 0x80 both timers, 1 the on timer, 0 the off.
            for (int ac = 0; ac < AC_COUNT; ac++) {
                if ((d[2] & 0xFF) == 0xFF || d[2] == ac) {
                    if ((d[3] & 0xFF) == 0x80 || d[3] == 1) {
                        acTimer[ac][0][2] = 0;
                    }
                    if ((d[3] & 0xFF) == 0x80 || d[3] == 0) {
                        acTimer[ac][1][2] = 0;
                    }
                }
            }
        } else if (sub == 0x2A) {
            if (programCount < 8) {
                programRecord[programCount] = emptyProgram(programCount);
                programCount++;
            }
            return frame(0x3D, programTable());
        } else if (sub == 0x2B) {
            int n = d[2];
            for (int i = n; i < 7; i++) {
                programRecord[i] = programRecord[i + 1];
                programRecord[i][0] = (byte) ((programRecord[i][0] & 0x80) | i);
            }
            programRecord[7] = emptyProgram(7);
            programCount--;
            return frame(0x3D, programTable());
        }
        return timerReplies();
    }

    /** A timer change is answered with the timers and the unit records, which carry its sign. */
    private byte[] timerReplies() {
        return concat(frame(0x37, acTimers()), frame(0x2D, acRecords()));
    }

    /** An extended reply: FF, sub-command, one value byte, then a length-prefixed text */
    private byte[] extendedText(int sub, int value, String text) {
        byte[] t = text.getBytes(StandardCharsets.US_ASCII);
        byte[] r = new byte[4 + t.length];
        r[0] = (byte) 0xFF;
        r[1] = (byte) sub;
        r[2] = (byte) value;
        r[3] = (byte) t.length;
        System.arraycopy(t, 0, r, 4, t.length);
        return frame(0x1F, r);
    }

    private void acControl(byte[] d) {
        int ac = d[0] & 0x3F;
        int power = (d[0] >> 6) & 3;
        if (power == 3) {
            acPower[ac] = true;
        } else if (power == 2) {
            acPower[ac] = false;
        }
        int mode = (d[1] >> 4) & 0xF;
        int fan = d[1] & 0xF;
        if (mode != 0xF) {
            acMode[ac] = mode;
        }
        if (fan != 0xF) {
            acFan[ac] = fan;
        }
        if ((d[2] & 0x40) != 0) {
            acSetpoint[ac] = Math.max(acMin[ac], Math.min(acMax[ac], d[2] & 0x3F));
        }
    }

    private void groupControl(byte[] d) {
        int g = d[0];
        int power = d[1] & 7;
        if (power == 2) {
            groupPower[g] = 0;
        } else if (power == 3) {
            groupPower[g] = 1;
        } else if (power == 5) {
            groupPower[g] = 3;
        }
        int ctrl = (d[1] >> 3) & 3;
        if (ctrl == 2) {
            groupTempCtrl[g] = false;
        } else if (ctrl == 3) {
            groupTempCtrl[g] = true;
        }
        int value = (d[1] >> 5) & 7;
        if (value == 4) {
            groupPercent[g] = Math.max(0, Math.min(100, d[2]));
        } else if (value == 5) {
            int ac = groupAC(g);
            groupSetpoint[g] = Math.max(acMin[ac], Math.min(acMax[ac], d[2]));
        }
    }

    private int groupAC(int g) {
        return g < acGroupStart[1] ? 0 : 1;
    }

    private void oldProgramField(byte[] d) {
        int[] slot = oldProgram[(d[0] & 0xFF) - 0x90][d[1]][d[2] / 3];
        switch (d[2] % 3) {
            case 0:
                readTimer(d, 3, slot, 0);
                break;
            case 1:
                slot[3] = (d[3] & 0x1F) + 4;
                break;
            default:
                readTimer(d, 3, slot, 4);
                break;
        }
    }

    // ---- frames the console sends

    private byte[] fullState() {
        byte[] r = new byte[452];
        r[0] = 0x03;
        r[1] = (byte) 0xFF;
        for (int i = 0; i < 4; i++) {
            r[2 + i] = (byte) Integer.parseInt(ID.substring(i * 2, i * 2 + 2), 16);
        }
        r[6] = 0x10;
        r[8] = fwVersion[0];
        r[9] = fwVersion[1];
        r[12] = GROUP_COUNT;
        r[13] = AC_COUNT;
        r[15] = 2;
        putText(r, 16, "CoolFix", 10);
        putText(r, 26, "0298765432", 12);
        putText(r, 42, ownerName, 16);
        r[60] = 0x08;
        for (int ac = 0; ac < AC_COUNT; ac++) {
            int o = 52 + 18 * ac;
            r[o + 10] = (byte) acGroupStart[ac];
            r[o + 11] = (byte) acGroupCount[ac];
            r[o + 12] = (byte) acBrand[ac];
            r[o + 13] = (byte) (acBrand[ac] >> 8);
            r[o + 14] = (byte) acThermostat[ac];
            r[o + 16] = (byte) acModeBits[ac];
            r[o + 17] = (byte) acFanBits[ac];
            r[o + 18] = (byte) acMax[ac];
            r[o + 19] = (byte) acMin[ac];
            putText(r, o + 20, acName[ac], 8);
        }
        for (int g = 0; g < GROUP_COUNT; g++) {
            putText(r, 134 + g * 8, groupName[g], 8);
        }
        for (int f = 0; f < 4; f++) {
            putText(r, 0x10C + f * 10, favName[f], 8);
            r[0x10C + f * 10 + 8] = (byte) favMask[f];
            r[0x10C + f * 10 + 9] = (byte) (favMask[f] >> 8);
        }
        byte[] timers = acTimers();
        for (int ac = 0; ac < AC_COUNT; ac++) {
            System.arraycopy(timers, ac * 8, r, 0x134 + ac * 4, 4);
        }
        System.arraycopy(acRecords(), 0, r, 0x144, 8 * AC_COUNT);
        System.arraycopy(groupRecords(), 0, r, 0x164, 6 * GROUP_COUNT);
        return r;
    }

    private byte[] acRecords() {
        byte[] r = new byte[8 * AC_COUNT];
        for (int ac = 0; ac < AC_COUNT; ac++) {
            int o = ac * 8;
            boolean timerSet = acTimer[ac][0][2] == 1 || acTimer[ac][1][2] == 1;
            r[o] = (byte) ((acPower[ac] ? 0x40 : 0) | ac);
            r[o + 1] = (byte) (acMode[ac] << 4 | acFan[ac]);
            r[o + 2] = (byte) ((timerSet ? 0x40 : 0) | acSetpoint[ac]);
            putTemperature(r, o + 4, acTemp[ac]);
            r[o + 6] = (byte) (acError[ac] >> 8);
            r[o + 7] = (byte) acError[ac];
        }
        return r;
    }

    private byte[] groupRecords() {
        byte[] r = new byte[6 * GROUP_COUNT];
        for (int g = 0; g < GROUP_COUNT; g++) {
            int o = g * 6;
            r[o] = (byte) (groupPower[g] << 6 | g);
            r[o + 1] = (byte) ((groupTempCtrl[g] ? 0x80 : 0) | groupPercent[g]);
            r[o + 2] = (byte) ((groupLowBattery[g] ? 0x80 : 0) | (groupTurboSet[g] ? 0x40 : 0) | groupSetpoint[g]);
            r[o + 3] = (byte) (groupSensor[g] ? 0x80 : 0);
            putTemperature(r, o + 4, groupTemp[g]);
            r[o + 5] |= (byte) ((groupSpill[g] ? 0x10 : 0) | (groupProgram[g] == 0 ? 7 : groupProgram[g] - 1));
        }
        return r;
    }

    /** Tenths of a degree above -50, in 11 bits: 8 in the first byte, 3 atop the second. */
    private static void putTemperature(byte[] r, int o, int celsius) {
        int raw = celsius * 10 + 500;
        r[o] = (byte) (raw >> 3);
        r[o + 1] = (byte) ((raw & 7) << 5);
    }

    private byte[] acTimers() {
        byte[] r = new byte[32];
        for (int ac = 0; ac < AC_COUNT; ac++) {
            putTimer(r, ac * 8, acTimer[ac][0], 0);
            putTimer(r, ac * 8 + 2, acTimer[ac][1], 0);
        }
        return r;
    }

    /** A timer's two bytes, [hour | 0x80 when disabled, minute], into {hour, minute, enabled} at. */
    private static void readTimer(byte[] d, int o, int[] timer, int at) {
        timer[at] = d[o] & 0x1F;
        timer[at + 1] = d[o + 1] & 0x3F;
        timer[at + 2] = (d[o] & 0x80) == 0 ? 1 : 0;
    }

    private static void putTimer(byte[] r, int o, int[] timer, int at) {
        r[o] = (byte) (timer[at] | (timer[at + 2] == 1 ? 0 : 0x80));
        r[o + 1] = (byte) timer[at + 1];
    }

    private byte[] acSettings() {
        byte[] r = new byte[2 * AC_COUNT];
        for (int ac = 0; ac < AC_COUNT; ac++) {
            r[ac * 2] = (byte) ac;
        }
        return r;
    }

    private byte[] spill() {
        byte[] r = new byte[6];
        for (int g = 0; g < GROUP_COUNT; g++) {
            if (groupSpill[g]) {
                r[4 + g / 8] |= (byte) (1 << (g % 8));
                r[0] |= (byte) (1 << (2 * groupAC(g)));
            }
        }
        return r;
    }

    private byte[] oldProgramState() {
        byte[] r = new byte[348];
        r[0] = 0x0C;
        for (int p = 0; p < 4; p++) {
            System.arraycopy(oldProgramRecord(p), 1, r, 2 + p * 84, 84);
        }
        for (int g = 0; g < GROUP_COUNT; g++) {
            int nibble = groupProgram[g] == 0 ? 0xF : groupProgram[g] - 1;
            r[338 + g / 2] |= (byte) (g % 2 == 0 ? nibble : nibble << 4);
        }
        for (int ac = 0; ac < 4; ac++) {
            int nibble = ac >= AC_COUNT || acProgram[ac] == 0 ? 0xF : acProgram[ac] - 1;
            r[346 + ac / 2] |= (byte) (ac % 2 == 0 ? nibble : nibble << 4);
        }
        return r;
    }

    private byte[] oldProgramRecord(int p) {
        byte[] r = new byte[85];
        r[0] = (byte) p;
        for (int d = 0; d < 7; d++) {
            for (int s = 0; s < 2; s++) {
                int[] slot = oldProgram[p][d][s];
                int o = 1 + d * 12 + s * 6;
                putTimer(r, o, slot, 0);
                r[o + 2] = (byte) (slot[3] - 4);
                putTimer(r, o + 4, slot, 4);
            }
        }
        return r;
    }

    private static int programFromByte(byte b) {
        return (b & 0xFF) < 4 ? b + 1 : 0;
    }

    private static byte[] programBytes(int[] programs, int size) {
        byte[] r = new byte[size];
        for (int i = 0; i < size; i++) {
            r[i] = (byte) (i >= programs.length || programs[i] == 0 ? 0x80 : programs[i] - 1);
        }
        return r;
    }

    private byte[] programTable() {
        byte[] r = new byte[4 + 8 * 32];
        r[0] = (byte) programCount;
        r[1] = (byte) programFlags;
        r[3] = 32;
        for (int i = 0; i < 8; i++) {
            System.arraycopy(programRecord[i], 0, r, 4 + i * 32, 32);
        }
        return r;
    }

    private static byte[] emptyProgram(int id) {
        byte[] p = new byte[32];
        p[0] = (byte) id;
        p[20] = (byte) 0x80;
        p[22] = 22;
        p[24] = (byte) 0x80;
        return p;
    }

    private void setProgram(int id, boolean enabled, String name, int days, int groups, int acs,
                            int onHour, int onMinute, int temperature, int offHour, int offMinute) {
        byte[] p = programRecord[id];
        p[0] = (byte) (id | (enabled ? 0x80 : 0));
        p[1] = (byte) days;
        putText(p, 2, name, 8);
        p[10] = (byte) groups;
        p[11] = (byte) (groups >> 8);
        p[18] = (byte) acs;
        p[20] = (byte) onHour;
        p[21] = (byte) onMinute;
        p[22] = (byte) temperature;
        p[24] = (byte) offHour;
        p[25] = (byte) offMinute;
    }

    // ---- frame format

    /** A console frame: 55 55, address B0 80, sequence, command, length, data, CRC */
    public byte[] frame(int cmd, byte[] data) {
        return frame(0x55, cmd, data);
    }

    /** A frame with the given second sync byte: 0x56 marks the cloud server's own replies */
    byte[] frame(int sync, int cmd, byte[] data) {
        byte[] f = new byte[10 + data.length];
        f[0] = 0x55;
        f[1] = (byte) sync;
        f[2] = (byte) 0xB0;
        f[3] = (byte) 0x80;
        f[4] = (byte) seq++;
        f[5] = (byte) cmd;
        f[6] = (byte) (data.length >> 8);
        f[7] = (byte) data.length;
        System.arraycopy(data, 0, f, 8, data.length);
        int crc = crc16(f, 2, 6 + data.length);
        f[f.length - 2] = (byte) (crc >> 8);
        f[f.length - 1] = (byte) crc;
        return f;
    }

    /** CRC-16/MODBUS */
    static int crc16(byte[] b, int start, int length) {
        int crc = 0xFFFF;
        for (int i = start; i < start + length; i++) {
            crc ^= b[i] & 0xFF;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return crc;
    }

    static String text(byte[] b, int start, int max) {
        int end = start;
        while (end < start + max && end < b.length && b[end] != 0) {
            end++;
        }
        return new String(b, start, end - start, StandardCharsets.US_ASCII).trim();
    }

    static void putText(byte[] b, int start, String s, int max) {
        byte[] t = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(t, 0, b, start, Math.min(t.length, max));
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }
}
