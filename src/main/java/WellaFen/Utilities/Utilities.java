/*
 * Formats raw bytes as upper-case hex text, for serial numbers and logged writes.
 */
package WellaFen.Utilities;

public class Utilities {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Two upper-case hex digits a byte, with no separator. Example: {0x0A, (byte) 0xFF} gives
     * "0AFF".
     */
    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Shifting the sign-extended byte and masking with 0x0F keeps negative bytes right.
            // (byte) 0xFF >> 4 is -1, and masking gives 15, which is 'F'.
            hex.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
        }
        return hex.toString();
    }
}
