/*
 * Names the two services the C6 uses. Device Information holds the firmware and serial strings,
 * and the vendor service holds MESSAGE and the raw readings.
 */
package WellaFen.C6.ble;

import java.util.UUID;

public class BreathalyzerService {
    /** The Bluetooth SIG's Device Information service, 0x180A. */
    public static final UUID DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    /** Placeholder for the device's own vendor service. */
    public static final UUID BREATHALYZER = UUID.fromString("c6000000-0000-4000-8000-000000000000");
}
