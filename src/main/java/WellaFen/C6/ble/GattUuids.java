/*
 * Lists the C6 characteristics. The first two are read from Device Information and the rest live
 * in the vendor breathalyzer service.
 */
package WellaFen.C6.ble;

import java.util.UUID;

/**
 * The Device Information characteristics are the Bluetooth SIG's; the others are placeholders for
 * the device's own vendor characteristics.
 */
public class GattUuids {
    /**
     * Both are read as text. The tests store "C6 2.1.0" and "0601234" and get them back unchanged
     * in the firmware and serial callbacks.
     */
    public static final UUID FIRMWARE_VERSION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID SERIAL_NUMBER = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");

    /**
     * Written with commands and notifying with replies, so the breath test, battery and use-count
     * exchanges all pass through this one characteristic.
     */
    public static final UUID MESSAGE = UUID.fromString("c6000000-0000-4000-8000-000000000001");
    /**
     * Read as raw bytes and reported as hex text: {0x0A, 0xFF} arrives as serial "0AFF".
     */
    public static final UUID SERIAL_HEX = UUID.fromString("c6000000-0000-4000-8000-000000000002");
    public static final UUID TRANSMIT_POWER = UUID.fromString("c6000000-0000-4000-8000-000000000003");
    public static final UUID CALIBRATION_RESULTS = UUID.fromString("c6000000-0000-4000-8000-000000000004");
    public static final UUID PROTECTION_BITS = UUID.fromString("c6000000-0000-4000-8000-000000000005");
}
