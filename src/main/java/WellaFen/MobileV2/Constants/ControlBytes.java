/*
 * Byte constants for a serial frame protocol: start and end markers, three message-type codes,
 * five status codes and a one-byte command array.
 */
package WellaFen.MobileV2.Constants;

public class ControlBytes {

    public static final byte SERIAL_START_OF_MSG = 0x02;
    /**
     * The cast is required because 0xE0 is outside the byte range, so the stored value is -32; the
     * 0x81, 0x82 and 0xA0 values are likewise negative.
     */
    public static final byte SERIAL_END_OF_MSG = (byte) 0xE0;

    public static final byte MSG_ACK = (byte) 0xA0;
    public static final byte MSG_STATUS = (byte) 0x81;
    public static final byte MSG_ERROR = (byte) 0x82;

    public static final byte STATUS_COUNTDOWN = 0x01;
    public static final byte STATUS_BLOW_NOW = 0x02;
    public static final byte STATUS_KEEP_BLOWING = 0x03;
    public static final byte STATUS_ANALYZING = 0x04;
    public static final byte STATUS_FINISHED = 0x05;


    public static final byte[] CMD_RESET_TIMEOUT = {0x01};

}
