/*
 * Nine one-byte error codes, numbered 0x01 to 0x09 in declaration order; the class holds constants
 * only.
 */
package WellaFen.MobileV2.Constants;

public class Errors {


    /**
     * Every value fits in a signed byte, so none of them needs a cast.
     */
    public static final byte ERROR_TIME_OUT = 0x01;

    public static final byte ERROR_BLOW_ERROR = 0x02;

    public static final byte ERROR_OUT_OF_TEMPERATURE = 0x03;

    public static final byte ERROR_LOW_BATTERY = 0x04;

    // CALIBRATION_FAIL
    public static final byte ERROR_CALIBRATION_FAIL = 0x05;

    // NOT_CALIBRATED
    public static final byte ERROR_NOT_CALIBRATED = 0x06;

    // COM_ERROR
    public static final byte ERROR_COM_ERROR = 0x07;

    // inflow error
    public static final byte ERROR_INFLOW_ERROR = 0x08;

    //solenoid error
    public static final byte ERROR_SOLENOID_ERROR = 0x09;

}
