/*
 * Process-wide helpers used from several places: two plain static fields hold screen state (the
 * PPTCActivity page choice and a stored window frame), next to a CRC-16 over a byte range, a
 * dotted-version comparison, Base64 text round trips, a reversible key mixing for the saved
 * password, and soft-keyboard show and hide. The statics are unsynchronized, so a getter returns
 * whatever the last setter stored, or 0 and null before any set. simpleDecrypt undoes
 * simpleEncrypt, giving back the original text.
 */
package au.com.norraren.airtouch4.tools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.nio.charset.StandardCharsets;

/**
 * Common functions shared by the screens, the configuration and the frame builders
 */
public class FunctionTool {
    /** Page PPTCActivity shows: 0 agreement, 1 privacy policy, other terms and conditions */
    private static int sShowType = 0;

    /** Visible window frame stored by InitActivity, used by every other screen for its layout */
    private static Rect sWindowRect = null;

    /** Key the saved password bytes are mixed with */
    private static final byte[] sSimpleKey = "Norraren".getBytes(StandardCharsets.UTF_8);

    public static int getShowType() {
        return sShowType;
    }

    public static void setShowType(int type) {
        sShowType = type;
    }

    public static Rect getWindowRect() {
        return sWindowRect;
    }

    public static void setWindowRect(Rect rect) {
        sWindowRect = rect;
    }

    /**
     * CRC-16/MODBUS (polynomial 0xA001 reflected, initial value 0xFFFF) of length bytes from start
     */
    public static int crc16Modbus(byte[] data, int start, int length) {
        // The register starts at 0xFFFF and only ever shifts right or XORs with 0xA001, so the
        // result always fits in 16 bits; a length of 0 returns 0xFFFF unchanged.
        int crc = 0xFFFF;
        // Reads data[start] through data[start + length - 1]; the caller must keep that range
        // inside the array, or the loop throws ArrayIndexOutOfBoundsException.
        for (int i = start; i < start + length; i++) {
            // The 0xFF mask turns a signed byte into 0..255, so -1 XORs in 0xFF rather than a
            // sign-extended value.
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 1) != 0) {
                    crc = (crc >> 1) ^ 0xA001;
                } else {
                    crc >>= 1;
                }
            }
        }
        return crc;
    }

    /**
     * Compares dotted versions part by part as numbers, a missing part counting as 0
     * @return above 0 when a is newer, 0 when equal, below 0 when b is newer
     */
    public static int compareVersions(String a, String b) {
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int va = i < pa.length ? parseVersionPart(pa[i]) : 0;
            int vb = i < pb.length ? parseVersionPart(pb[i]) : 0;
            if (va != vb) {
                // The first differing part decides: "2.10" against "2.9" gives 0x10 - 9 = 7, so a
                // is newer; "1.0" and "1" compare equal, since the shorter one is padded with 0.
                return va - vb;
            }
        }
        return 0;
    }

    private static int parseVersionPart(String part) {
        try {
            // Parts are read in base 16, not base 10, so "a" is 10 and "10" is 16; a part that is
            // not hex, such as "" or "1x", counts as 0 rather than failing the comparison.
            return Integer.parseInt(part.trim(), 16);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String encodeBase64(String text) {
        // NO_WRAP keeps the output on one line with no trailing newline.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decodeBase64(String text) {
        // Base64.decode throws IllegalArgumentException on text that is not valid Base64.
        return new String(Base64.decode(text, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    /**
     * Mixes the password with a key behind one leading length byte and writes it as Base64, so
     * the result is never empty and holds no ':' or '`'
     */
    public static String simpleEncrypt(String text) {
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        byte[] mixed = new byte[plain.length + 1];
        // The leading byte is the plain length cast to a byte and is not mixed with the key; it
        // keeps even an empty password one byte long before encoding.
        mixed[0] = (byte) plain.length;
        for (int i = 0; i < plain.length; i++) {
            // Byte i is XORed with key byte i modulo the key length, so the key repeats over long
            // passwords; the same XOR in simpleDecrypt restores the byte.
            mixed[i + 1] = (byte) (plain[i] ^ sSimpleKey[i % sSimpleKey.length]);
        }
        return Base64.encodeToString(mixed, Base64.NO_WRAP);
    }

    public static String simpleDecrypt(String text) {
        byte[] mixed = Base64.decode(text, Base64.NO_WRAP);
        // The length byte is skipped, not read: the size comes from the decoded length minus one,
        // and Math.max turns an empty decode into a length of 0 instead of a negative array size.
        byte[] plain = new byte[Math.max(mixed.length - 1, 0)];
        for (int i = 0; i < plain.length; i++) {
            plain[i] = (byte) (mixed[i + 1] ^ sSimpleKey[i % sSimpleKey.length]);
        }
        return new String(plain, StandardCharsets.UTF_8);
    }

    public static void showKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding uses the view's window token, so the view must be attached to a window; flags 0
        // does not limit hiding to implicitly shown keyboards.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
