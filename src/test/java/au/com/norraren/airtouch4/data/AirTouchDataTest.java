/*
 * Checks values that AirTouchData works out from several frames together: the current favourite
 * from the zones' power, and the hidden zones from the spill map and each unit's setting. setUp
 * loads ConsoleState's full state before every test. receive() wraps hand-made data in a frame
 * with a correct CRC and gives it to DataFormatterAT4.
 */
package au.com.norraren.airtouch4.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import au.com.norraren.airtouch4.communication.DataFormatterAT4;
import standin.ConsoleState;

public class AirTouchDataTest {
    private final ConsoleState console = new ConsoleState(true);
    private final DataFormatterAT4 formatter = new DataFormatterAT4();

    private void receive(int cmd, byte[] data) {
        byte[] frame = console.frame(cmd, data);
        formatter.onRecv(frame, frame.length);
    }

    @Before
    public void setUp() {
        byte[] full = console.handle(0x2F, new byte[] {3, (byte) 0xFF});
        formatter.onRecv(full, full.length);
    }

    /** A favourite is on when the zones' power matches it; one that turns all zones off never is. */
    @Test
    public void currentFavouriteMatchesZonesButNeverAllOff() {
        AirTouchData at = AirTouchData.instance();
        // After the full state, zones 0, 1, 3 and 4 are on, which is mask 0x1B. That matches none
        // of the favourite masks 0x0B, 0x30, 0x00 and 0x3F.
        assertNull(at.getCurFavourite());

        // Zones 5 and 6 on, the others off: "Night".
        byte[] groups = new byte[36];
        for (int g = 0; g < 6; g++) {
            // Byte 0 is the power in its top two bits (0x40 means on) plus the zone index. Zones 4
            // and 5 on make mask 0x30, which is the mask of "Night".
            groups[g * 6] = (byte) ((g >= 4 ? 0x40 : 0) | g);
        }
        receive(0x2B, groups);
        assertEquals("Night", at.getCurFavourite().getName());

        // Every zone off matches "Away", which defines no zone on: no favourite is current.
        for (int g = 0; g < 6; g++) {
            // Every zone off makes mask 0x00, which equals the mask of "Away".
            groups[g * 6] = (byte) g;
        }
        receive(0x2B, groups);
        // "Away" still counts as on by itself, but it is not reported as the current favourite.
        assertTrue(at.getFavouriteData(2).isFavOn());
        assertNull(at.getCurFavourite());
    }

    /** A spill zone is hidden only when its unit's setting says so, and only in that unit. */
    @Test
    public void spillZonesHiddenByTheirUnitsSetting() {
        AirTouchData at = AirTouchData.instance();
        // The spill map sets bit g in bytes 4 and 5 for zone g, and bit 2 × unit in byte 0, the
        // layout ConsoleState uses. 0x18 sets zone indexes 3 and 4, and 0x01 sets unit 0's bit.
        receive(0x69, new byte[] {0x01, 0, 0, 0, 0x18, 0});   // zones 4 and 5 spill, in units 1 and 2
        // Two bytes per unit, with both first bytes clear, so no spill zone is hidden.
        receive(0x79, new byte[] {0, 0, 1, 0});
        assertEquals(0, at.getHiddenGroupCount());

        // 0x80 in unit 0's first byte hides only unit 0's spill zone, index 3. Index 4 belongs to
        // the unit whose zones start at 4, so it stays visible.
        receive(0x79, new byte[] {(byte) 0x80, 0, 1, 0});     // unit 1 hides its spill zones
        assertEquals(1, at.getHiddenGroupCount());
        assertTrue(at.getGroupData(3).isHidden());
        assertTrue(!at.getGroupData(4).isHidden());
    }
}
