/*
 * Turns a serial number read as raw bytes into hex text by delegating to Utilities, so both give
 * the same upper-case form.
 */
package WellaFen.util;

import WellaFen.Utilities.Utilities;

public class ByteFormat {

    /**
     * A serial number read as raw bytes, as hex text.
     */
    public static String toSerialHex(byte[] bytes) {
        return Utilities.byteArrayToHexString(bytes);
    }
}
