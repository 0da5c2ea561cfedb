/*
 * Defines one-byte status codes as constants: zero means success, and the error codes run from
 * 0x01 to 0x09.
 */
package WellaFen.Kotex.Constants;

public class Errors {
    public static final byte SUCCESS = 0x00;
    /**
     * Codes with the same name have different values in the DATech class; for example, blow error
     * is 0x01 here and 0x02 there.
     */
    public static final byte ERROR_BLOW_ERROR = 0x01;
    public static final byte ERROR_TEMPERATURE= 0x02;
    public static final byte ERROR_LOW_BATTERY = 0x03;
    public static final byte ERROR_CALIBRATION_FAIL = 0x04;
    public static final byte ERROR_NOT_CALIBRATED = 0x05;
    public static final byte ERROR_COM_ERROR = 0x06;
    public static final byte ERROR_INFLOW_ERROR = 0x07;
    public static final byte ERROR_SENSOR_ERROR = 0x08;
    public static final byte ERROR_BAC_UPPER_LIMIT = 0x09;
}
