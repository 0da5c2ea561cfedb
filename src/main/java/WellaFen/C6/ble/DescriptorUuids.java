/*
 * Holds the descriptor the caller writes with ENABLE_NOTIFICATION_VALUE to turn on C6 MESSAGE
 * notifications.
 */
package WellaFen.C6.ble;

import java.util.UUID;

public class DescriptorUuids {
    /** The Bluetooth SIG's Client Characteristic Configuration descriptor, 0x2902. */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
