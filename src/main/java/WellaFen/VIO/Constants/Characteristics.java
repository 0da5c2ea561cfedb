/*
 * Holds the VIO characteristics. Firmware is read from Device Information. Requests go out on
 * SERIAL_TX, and replies come back on SERIAL_RX once the caller has enabled its notifications
 * after discovery.
 */
package WellaFen.VIO.Constants;

import java.util.UUID;

public class Characteristics
{
    /** The Bluetooth SIG's Firmware Revision String, 0x2A26. */
    public static final UUID FIRMWARE_VERSION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    /** Placeholders for the device's own serial characteristics: TX is written, RX notifies. */
    public static final UUID SERIAL_TX = UUID.fromString("71000000-0000-4000-8000-000000000001");
    public static final UUID SERIAL_RX = UUID.fromString("71000000-0000-4000-8000-000000000002");
}
