package au.com.norraren.airtouch4.communication;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import au.com.norraren.airtouch4.data.AirTouchData;
import au.com.norraren.airtouch4.data.ProgramData;
import standin.ConsoleState;

public class AT4CommandTest {
    private final ConsoleState console = new ConsoleState(true);
    private final DataFormatterAT4 formatter = new DataFormatterAT4();

    /** Sends a frame the app built to the console stand-in and feeds its reply back. */
    private void roundTrip(byte[] frame) {
        // Byte 5 of a frame is its command, and the data runs from byte 8 up to the two CRC bytes
        // at the end. The app's length field and CRC are therefore never checked on this path.
        byte[] reply = console.handle(frame[5], Arrays.copyOfRange(frame, 8, frame.length - 2));
        // One reply buffer can hold several frames, because timer commands are answered with two
        // frames joined together.
        formatter.onRecv(reply, reply.length);
    }

    /** New programs are numbered from 0, a change to one sends the whole table unchanged, and a
     * paste replaces the target's fields. */
    @Test
    public void newProgramChangeKeepsTheOtherPrograms() {
        roundTrip(formatter.getQueryStateCmd());
        roundTrip(formatter.getQueryProgramCmd());   // firmware 1.0.0.7: the new program table
        AirTouchData at = AirTouchData.instance();
        assertEquals(2, at.getProgramCount());

        // Padded as ProgramNewItemSetActivity sends it, so no letter of the old name stays.
        byte[] frame = formatter.getProgramNameNewCommand(1, "Dinner" + "        ");
        // 0x3C sends the whole table: a count byte, a flags byte, two more bytes, then eight
        // records of 32 bytes from data offset 4. Frame byte 12 is therefore byte 0 of record 0,
        // and 12 + 32 is byte 0 of record 1.
        assertEquals(0x3C, frame[5]);
        assertEquals((byte) 0x80, frame[12]);        // program 0: id 0, enabled
        assertEquals(1, frame[12 + 32]);              // program 1: id 1, not enabled
        roundTrip(frame);
        assertEquals("Morning", at.getProgramNewData(0).getName());
        // ConsoleState sends the records back byte for byte, so the name keeps its space padding.
        // The test compares the trimmed name.
        assertEquals("Dinner", at.getProgramNewData(1).getName().trim());
        // Program 0's on hour of 6 comes from ConsoleState's own record, so it proves that the
        // other records came through unchanged.
        assertEquals(6, at.getProgramNewData(0).getOnTimer().getHour());

        roundTrip(formatter.getProgramEnableNewCommand(0, false));
        assertEquals(false, at.getProgramNewData(0).isEnabled());
        assertEquals("Dinner", at.getProgramNewData(1).getName().trim());

        // A paste replaces the target's units: program 0 has unit 0 (0x01), program 1 unit 1.
        frame = formatter.getProgramPasteNewCommand(1, at.getProgramNewData(0));
        // Byte 18 of a record is its unit mask. Program 1 started with 0x02, so 0x01 shows that
        // program 0's mask was copied over it.
        assertEquals(0x01, frame[12 + 32 + 18]);
    }

    /** Old programs are numbered from 1 in the app and from 0 in the console's frames. */
    @Test
    public void oldProgramNumbering() {
        roundTrip(formatter.getQueryStateCmd());
        // The arguments are program 1 as the app numbers it, Sunday, timer 1, and false, which
        // selects the off time rather than the on time, set to 18:30.
        byte[] frame = formatter.getProgramTimeCommand(1, ProgramData.Day.Sunday, 1, false, 18, 30);
        // 0x90 plus the console's program index: program 1 in the app is index 0 here.
        assertEquals((byte) 0x90, frame[8]);   // program 1
        assertEquals(6, frame[9]);              // Sunday comes after Saturday
        // The field byte is 3 × timer + kind, where kind 0 is on, 1 is temperature and 2 is off.
        // So 3 × 1 + 2 = 5.
        assertEquals(5, frame[10]);             // second timer, off time
        roundTrip(frame);
        ProgramData program = AirTouchData.instance().getProgramData(1);
        // 18:30 shows as "06:30PM".
        assertEquals("06:30PM", program.getOffTimerData(1, ProgramData.Day.Sunday).getTime());
        // Monday keeps the 22:30 off time that ConsoleState gives every second timer, so only the
        // day that was named changed.
        assertEquals("10:30PM", program.getOffTimerData(1, ProgramData.Day.Monday).getTime());
    }
}
