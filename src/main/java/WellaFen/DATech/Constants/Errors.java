/*
 * Defines nine one-byte error codes as public static constants, numbered in sequence from 0x01 to
 * 0x09.
 */
package WellaFen.DATech.Constants;

public class Errors {
    /**
     * No constant here uses zero, while the Kotex class gives zero to success.
     */
    public static final byte ERROR_TIME_OUT = 0x01;
    public static final byte ERROR_BLOW_ERROR = 0x02;
    public static final byte ERROR_OUT_OF_TEMPERATURE = 0x03;
    public static final byte ERROR_LOW_BATTERY = 0x04;
    public static final byte ERROR_CALIBRATION_FAIL = 0x05;
    public static final byte ERROR_NOT_CALIBRATED = 0x06;
    public static final byte ERROR_COM_ERROR = 0x07;
    public static final byte ERROR_INFLOW_ERROR = 0x08;
    public static final byte ERROR_SOLENOID_ERROR = 0x09;
}
