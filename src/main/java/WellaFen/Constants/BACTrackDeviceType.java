/*
 * The model BACtrackConnected reports. In the C6 tests, serial 1800042 makes it report C8.
 */
package WellaFen.Constants;

public enum BACTrackDeviceType {
    BACTrackDeviceType_C6,
    BACTrackDeviceType_C8
}
