/*
 * Names the two VIO services: Device Information for the firmware string, and the serial service
 * that carries framed requests and replies.
 */
package WellaFen.VIO.Constants;

import java.util.UUID;

public class Services
{
    /** The Bluetooth SIG's Device Information service, 0x180A. */
    public static final UUID INFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    /** Placeholder for the device's own serial service. */
    public static final UUID SERIAL = UUID.fromString("71000000-0000-4000-8000-000000000000");
}
