/*
 * Framing bytes for serial messages: escape, start and end markers.
 */
package WellaFen.VIO.Constants;

public class ControlBytes
{
    public static final byte SERIAL_DL_ESCAPE = 0x10;
    public static final byte SERIAL_START_OF_MSG = 0x02;
    public static final byte SERIAL_END_OF_MSG = 0x17;
}
