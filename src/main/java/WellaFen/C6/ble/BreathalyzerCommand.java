/*
 * Holds the one-byte requests the C6 driver writes to MESSAGE. The device answers each one by
 * notifying on that same characteristic.
 */
package WellaFen.C6.ble;

/**
 * Commands written to the MESSAGE characteristic. The bytes are placeholders for the device's own.
 */
public class BreathalyzerCommand {
    public static final byte[] START_COUNTDOWN = {0x00};
    public static final byte[] USE_COUNT = {0x05};
    public static final byte[] BATTERY_VOLTAGE = {0x08};
}
