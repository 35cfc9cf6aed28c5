package au.com.norraren.airtouch4.communication;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DataFormatterAT4Test {
    /** Server login reply: sync 55 56, address C0 B0, seq 00, command 01, length 0001, data 00 */
    private static byte[] loginReply(int result, int crcHi, int crcLo) {
        return new byte[] {0x55, 0x56, (byte) 0xC0, (byte) 0xB0, 0x00, 0x01, 0x00, 0x01,
                (byte) result, (byte) crcHi, (byte) crcLo};
    }

    @Test
    public void takesWellFormedFrameAndDropsBadCrc() {
        DataFormatterAT4 formatter = new DataFormatterAT4();
        byte[] ok = loginReply(0, 0x50, 0xC1);
        assertEquals(510, formatter.onRecv(ok, ok.length));

        byte[] wrongPassword = loginReply(1, 0x90, 0x00);
        assertEquals(511, formatter.onRecv(wrongPassword, wrongPassword.length));

        byte[] badCrc = loginReply(0, 0x50, 0xC2);
        assertEquals(0, formatter.onRecv(badCrc, badCrc.length));
    }

    @Test
    public void frameSplitOverTwoReadsIsStillTaken() {
        DataFormatterAT4 formatter = new DataFormatterAT4();
        byte[] ok = loginReply(0, 0x50, 0xC1);
        assertEquals(0, formatter.onRecv(ok, 5));
        byte[] rest = java.util.Arrays.copyOfRange(ok, 5, ok.length);
        assertEquals(510, formatter.onRecv(rest, rest.length));
    }
}
