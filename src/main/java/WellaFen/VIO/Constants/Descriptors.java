/*
 * Holds the descriptor UUID that turns on notifications for the VIO serial characteristic.
 */
package WellaFen.VIO.Constants;

import java.util.UUID;

public class Descriptors
{
    /** The Bluetooth SIG's Client Characteristic Configuration descriptor, 0x2902. */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
