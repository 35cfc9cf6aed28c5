/*
 * Checks DataFormatterAT4.onRecv, the receiving side. The tests cover how it finds and CRC-checks
 * frames in raw bytes, the number it returns for each kind of frame, and how a full state, an old
 * program table and unit records are stored in AirTouchData. Most frames come from
 * ConsoleState.handle or ConsoleState.frame, so the expected values come from ConsoleState's fixed
 * contents. The server login reply is built by hand so that its result byte and CRC can be chosen.
 */
package au.com.norraren.airtouch4.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import au.com.norraren.airtouch4.data.ACData;
import au.com.norraren.airtouch4.data.AirTouchData;
import standin.ConsoleState;

public class DataFormatterAT4Test {
    /** Server login reply: sync 55 56, address C0 B0, seq 00, command 01, length 0001, data 00 */
    private static byte[] loginReply(int result, int crcHi, int crcLo) {
        // The caller passes the CRC bytes, so a test can give a frame a wrong CRC on purpose.
        return new byte[] {0x55, 0x56, (byte) 0xC0, (byte) 0xB0, 0x00, 0x01, 0x00, 0x01,
                (byte) result, (byte) crcHi, (byte) crcLo};
    }

    @Test
    public void takesWellFormedFrameAndDropsBadCrc() {
        DataFormatterAT4 formatter = new DataFormatterAT4();
        byte[] ok = loginReply(0, 0x50, 0xC1);
        // onRecv returns 510 for an accepted login, 511 for a wrong password and 0 when no frame
        // is taken.
        assertEquals(510, formatter.onRecv(ok, ok.length));

        byte[] wrongPassword = loginReply(1, 0x90, 0x00);
        assertEquals(511, formatter.onRecv(wrongPassword, wrongPassword.length));

        // This frame has a good result byte and differs only in the low CRC byte, so the frame is
        // dropped and 0 is returned.
        byte[] badCrc = loginReply(0, 0x50, 0xC2);
        assertEquals(0, formatter.onRecv(badCrc, badCrc.length));
    }

    @Test
    public void frameSplitOverTwoReadsIsStillTaken() {
        DataFormatterAT4 formatter = new DataFormatterAT4();
        byte[] ok = loginReply(0, 0x50, 0xC1);
        // Five bytes end inside the header, so no frame is complete yet. The formatter must keep
        // these bytes, because the second call only passes the remaining six.
        assertEquals(0, formatter.onRecv(ok, 5));
        byte[] rest = Arrays.copyOfRange(ok, 5, ok.length);
        assertEquals(510, formatter.onRecv(rest, rest.length));
    }

    @Test
    public void fullStateLandsInAirTouchDataAndShortOneIsIgnored() {
        ConsoleState console = new ConsoleState(true);
        // A first data byte other than 0x0C asks for the full state, which has 452 data bytes.
        byte[] full = console.handle(0x2F, new byte[] {3, (byte) 0xFF});
        DataFormatterAT4 formatter = new DataFormatterAT4();

        // The same state cut one byte short of the last zone's record is ignored whole.
        byte[] data = Arrays.copyOfRange(full, 8, full.length - 2);
        // Framing it again gives a correct length and CRC, so the frame differs from the full one
        // only by its missing last byte.
        byte[] cut = console.frame(0x2F, Arrays.copyOf(data, data.length - 1));
        // Clears the unit count, so the count checked after the cut frame can only come from that
        // frame.
        AirTouchData.instance().setACNumber(0);
        assertEquals(0, formatter.onRecv(cut, cut.length));
        assertEquals(0, AirTouchData.instance().getACCount());

        // A full state returns 1.
        assertEquals(1, formatter.onRecv(full, full.length));
        AirTouchData at = AirTouchData.instance();
        // ConsoleState writes the eight digits of ID as four bytes, each pair read as hex, for
        // example "24" becomes 0x24.
        assertEquals(ConsoleState.ID, at.getDeviceId());
        // The version bytes 0x10 and 0x07 are read a digit at a time, which gives 1.0.0.7. This
        // version also switches on the new program table.
        assertEquals("1.0.0.7", at.getFwVersion());
        assertTrue(at.isNewProgramVersion());
        assertEquals("Smith Home", at.getOwnerName());
        assertEquals(2, at.getACCount());
        assertEquals(6, at.getGroupCount());

        ACData living = at.getACData(0);
        assertEquals("Living", living.getName());
        assertTrue(living.isPowerOn());
        // ConsoleState's mode 4 and fan value 2 for unit 0 are expected to read as COOL and LOW.
        assertEquals(ACData.ACMode.COOL, living.getMode());
        assertEquals(ACData.ACFanSpeed.LOW, living.getFanSpeed());
        assertEquals(22, living.getSetpoint());
        // The 24 °C passes through ConsoleState's encoding: 24 × 10 + 500 = 740 tenths.
        assertEquals(24, living.getTemperature());
        assertEquals(4, living.getGroupCount());
        ACData upstairs = at.getACData(1);
        assertFalse(upstairs.isPowerOn());
        // ConsoleState gives the second unit error 0x0105 and its zones from index 4 onward.
        assertEquals(0x0105, upstairs.getErrorCode());
        assertEquals(4, upstairs.getGroupStart());

        assertEquals("Lounge", at.getGroupData(0).getName());
        assertTrue(at.getGroupData(0).hasSensor());
        assertEquals(23, at.getGroupData(0).getTemperature());
        assertEquals("Day", at.getFavouriteData(0).getName());

        // Old firmware's program table, asked for on selection, tells the screen to refresh too.
        byte[] programs = new ConsoleState(false).handle(0x2F, new byte[] {0x0C, 0x00});
        assertEquals(1, formatter.onRecv(programs, programs.length));
        // ConsoleState sends zone 0's program 1 as nibble 0, and the test expects it back as
        // program 1.
        assertEquals(1, at.getGroupData(0).getProgramNumber());
    }

    /** A unit reported off-line (power bits 2) or with error FFFF offers no controls. */
    @Test
    public void unitThatCannotBeControlledOffersNoControls() {
        ConsoleState console = new ConsoleState(true);
        DataFormatterAT4 formatter = new DataFormatterAT4();
        // Sets one unit so that unit 0 exists without a full state being loaded.
        AirTouchData.instance().setACNumber(1);
        ACData unit = AirTouchData.instance().getACData(0);

        // An 8-byte unit record: 0x40 is power on for unit 0, 0x42 is mode 4 with fan 2, then
        // setpoint 22. The temperature bytes 0x5C 0x80 decode as (0x5C << 3) | 4 = 740, which is
        // 24 °C. The error is 0000.
        byte[] working = {0x40, 0x42, 22, 0, 0x5C, (byte) 0x80, 0, 0};
        // 18 is the whole frame: 8 header bytes, 8 data bytes and 2 CRC bytes.
        formatter.onRecv(console.frame(0x2D, working), 18);
        assertTrue(unit.isSupportCtrlMode() && unit.isSupportCtrlFanSpeed() && unit.isSupportCtrlSetpoint());

        // The top two bits of 0x80 give power value 2.
        byte[] offline = {(byte) 0x80, 0x42, 22, 0, 0x5C, (byte) 0x80, 0, 0};
        formatter.onRecv(console.frame(0x2D, offline), 18);
        assertFalse(unit.isSupportCtrlMode() || unit.isSupportCtrlFanSpeed() || unit.isSupportCtrlSetpoint());

        // Makes the unit controllable again first, so the next check depends only on the FFFF
        // error.
        formatter.onRecv(console.frame(0x2D, working), 18);
        byte[] broken = {0x40, 0x42, 22, 0, 0x5C, (byte) 0x80, (byte) 0xFF, (byte) 0xFF};
        formatter.onRecv(console.frame(0x2D, broken), 18);
        assertFalse(unit.isPowerOn() || unit.isSupportCtrlMode() || unit.isSupportCtrlSetpoint());
    }
}
