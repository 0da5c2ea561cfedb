/*
 * Receives every event a driver reports: connection and disconnection, the identity replies, the
 * breath test from countdown through blow and analyzing to a result or an error code, then
 * battery, use-count and raw device readings, and the active or idle state. Drivers call only
 * these methods. In the tests, Events records each call as one line of text.
 */
package WellaFen.API;

import WellaFen.Constants.BACTrackDeviceType;

/**
 * Implemented by the caller. The drivers report what the breathalyzer says through these methods.
 */
public interface WellaFenCallbacksFull {

    void BACtrackConnected(BACTrackDeviceType type);

    void BACtrackDisconnected();

    void BACtrackFirmwareVersion(String version);

    void BACtrackSerial(String serialNumber);

    void BACtrackCountdown(int countdown);

    void BACtrackStart();

    void BACtrackBlow();

    /**
     * The second blow overload carries a breath volume. The C6 tests only see the form without a
     * value.
     */
    void BACtrackBlow(float breathVolume);

    void BACtrackAnalyzing();

    void BACtrackResults(float bac);

    void BACtrackError(byte errorCode);

    void BACtrackBatteryLevel(int level);

    void BACtrackBatteryVoltage(byte voltage);

    void BACtrackUseCount(int count);

    void BACtrackTransmitPower(byte transmitPower);

    void BACtrackCalibrationResults(byte[] results);

    void BACtrackProtectionBit(byte[] protectionBits);

    void BACtrackOnStateActive();

    void BACtrackOnStateIdle();
}
