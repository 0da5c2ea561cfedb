/*
 * Byte constants for message type codes, status values and setting identifiers; the class holds
 * only static final fields.
 */
package WellaFen.VIO.Constants;

public class Commands
{
    // Control messages
    public static final byte MSG_STATUS = -127;
    /**
     * Since Java bytes are signed, -127 to -125 are the unsigned bytes 0x81 to 0x83.
     */
    public static final byte MSG_ERROR = -126;
    public static final byte MSG_SETTINGS_RSP = -125;

    // Status byte values
    public static final byte STATUS_IDLE = 0;
    /**
     * Status values rise by one from idle to finished.
     */
    public static final byte STATUS_COUNTDOWN = 1;
    public static final byte STATUS_BLOW_NOW = 2;
    public static final byte STATUS_KEEP_BLOWING = 3;
    public static final byte STATUS_ANALYZING = 4;
    public static final byte STATUS_FINISHED = 5;

    // Setting values
    public static final byte SETTING_BLOWTIME = 0;
    public static final byte SETTING_USECOUNT = 1;
    /**
     * Battery status skips from 1 to 16.
     */
    public static final byte SETTING_BATTERYSTATUS = 16;
}
