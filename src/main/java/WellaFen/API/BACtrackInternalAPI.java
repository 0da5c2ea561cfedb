/*
 * Adds unit reads and writes to the device contract, plus the three UUIDs a caller uses after
 * discovery to find the serial characteristic and turn on its notifications.
 */
package WellaFen.API;

import WellaFen.Constants.BACtrackUnit;

import java.util.UUID;

/**
 * What a VIO driver adds: units, and the UUIDs with which the caller enables notifications on the
 * serial characteristic.
 */
public interface BACtrackInternalAPI extends WellaFenDevice {

    boolean writeUnitsToDevice(BACtrackUnit units);

    boolean readUnitsFromDevice();

    UUID getSerialCommunicationServiceUuid();

    UUID getSerialCommunicationCharacteristicUuid();

    UUID getClientCharacteristicConfigurationDescriptorUuid();
}
