/*
 * Builds outgoing serial frames and turns incoming ones into callbacks. On the send side,
 * buildMessageWithData wraps a command with markers, a length byte and an XOR checksum. On the
 * receive side, validateCheckSum checks a frame already reduced to length, body and checksum, and
 * doCallbacksForMessageData dispatches the body on its first byte. Status handling also uses a
 * shared main-thread Handler whose delayed disconnect callback each new status cancels or
 * restarts.
 */
package WellaFen.VIO;

import WellaFen.API.WellaFenCallbacksFull;
import WellaFen.Utilities.Utilities;
import WellaFen.VIO.Constants.Commands;
import WellaFen.VIO.Constants.ControlBytes;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class Messaging {

    private static final String TAG = "Messaging_VIO";
    /**
     * Created lazily by getHandler and shared by every call; removeCallbacksAndMessages(null) on
     * it cancels every pending disconnect runnable, whichever call posted it.
     */
    static Handler handler;

    public static byte[] buildMessageWithData(byte[] data) {

        // A frame takes data.length + 6 bytes, so more than 14 data bytes overflow this buffer and
        // put throws BufferOverflowException. Shorter frames come back zero-padded to 20 bytes;
        // for example {0x76, 0x00} fills 8 bytes and leaves 12 zeros.
        byte[] cmdOut = new byte[20];
        ByteBuffer outBuf = ByteBuffer.wrap(cmdOut);
        // start marker 0x10 0x02, length, data, checksum, terminator 0x10 0x17
        outBuf.put(ControlBytes.SERIAL_DL_ESCAPE);
        outBuf.put(ControlBytes.SERIAL_START_OF_MSG);
        outBuf.put((byte) data.length);
        outBuf.put(data);

        outBuf.put(generateCheckSum(data));
        outBuf.put(ControlBytes.SERIAL_DL_ESCAPE);
        outBuf.put(ControlBytes.SERIAL_END_OF_MSG);
        return outBuf.array();
    }

    /**
     * XORs the length with every data byte: {0x76, 0x00} gives 0x02 ^ 0x76 ^ 0x00 = 0x74, and
     * empty data gives 0.
     */
    private static byte generateCheckSum(byte[] data) {

        byte ret = (byte) data.length;
        for (byte b : data) {
            ret ^= b;
        }
        return ret;
    }

    /**
     * Drops the first byte (length) and the last byte (checksum). Frames of 3 bytes or fewer give
     * an empty body, so a body needs at least 2 bytes; for example {0x02, 0x81, 0x05, cs} gives
     * {0x81, 0x05}.
     */
    private static byte[] getMessageBody(byte[] message) {

        byte[] body = new byte[0];
        if (message.length > 3) {
            body = Arrays.copyOfRange(message, 1, message.length - 1);
        }

        return body;
    }

    public static boolean validateCheckSum(byte[] message) {

        byte[] body = getMessageBody(message);
        if (body.length == 0) {
            Log.d(TAG, String.format("Invalid body length! %d", body.length));
            return false;
        }

        // message[0] is signed, so a length byte of 0x80 or more is negative and never matches.
        if (body.length != message[0]) {
            Log.d(TAG, String.format("Body length mismatch! %d, %d", body.length, message[0]));
            return false;
        }

        if (generateCheckSum(body) != message[message.length - 1]) {
            Log.d(TAG, String.format("Invalid checksum! %d", message[message.length - 1]));
            return false;
        }
        return true;
    }

    public static Handler getHandler(){
        if (handler == null) {
            Log.d(TAG, "creating new handler");
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    /**
     * body[1] packs battery in its high nibble and status in its low nibble, body[2] is a count,
     * and body[3..4] is the result. The returned battery keeps its nibble in place (0x00 to 0xF0),
     * so it can never equal the 0x0F returned for a short body.
     */
    public static byte processStatusMessage(byte[] body, final WellaFenCallbacksFull callbacks) {

        if (body.length < 5) {
            Log.e(TAG, String.format("Status message too short: %d", body.length));
            return (byte) 0x0F;
        }
        byte battery = (byte) (body[1] & 0xF0);
        byte status = (byte) (body[1] & 0x0F);
        byte heatCount = body[2];
        byte[] bac = Arrays.copyOfRange(body, 3, 5);

        final Handler handler = getHandler();
        // Posted with a delay by the keep-blowing, analyzing and idle cases; unless a later status
        // cancels it, BACtrackDisconnected runs on the main thread.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "bactrack status update not received in too long, setting as disconnected");
                callbacks.BACtrackDisconnected();
            }
        };
        switch (status) {
            // finished
            case Commands.STATUS_FINISHED: {
                handler.removeCallbacksAndMessages(null);
                callbacks.BACtrackAnalyzing();

                // Little-endian and scaled by 1/10000: bytes {0x20, 0x03} give (3 * 256 + 32) /
                // 10000 = 0.08.
                float bacResult = (((bac[1] & 0xFF) * 256) + (bac[0] & 0xFF)) / 10000.0f;
                callbacks.BACtrackResults(bacResult);

                callbacks.BACtrackOnStateActive();
                handler.removeCallbacksAndMessages(null);
                break;
            }
            // countdown
            case Commands.STATUS_COUNTDOWN: {
                handler.removeCallbacksAndMessages(null);
                int countdown = heatCount;
                // Integer division: a count of 8 gives 3, and a count of 0 or 1 gives 0.
                countdown = (countdown + 1) / 3;
                callbacks.BACtrackCountdown(countdown);

                callbacks.BACtrackOnStateActive();
                break;
            }
            // blow now
            case Commands.STATUS_BLOW_NOW: {
                // Blow-now neither cancels nor posts, so any pending disconnect timer keeps
                // running.
                callbacks.BACtrackStart();

                callbacks.BACtrackOnStateActive();
                break;
            }
            // keep blowing
            case Commands.STATUS_KEEP_BLOWING: {
                callbacks.BACtrackBlow(0.0f);

                callbacks.BACtrackOnStateActive();
                // Cancelling and then posting restarts the 10-second timer on each such update, so
                // only a 10-second silence triggers the disconnect.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(r, 10000);
                break;
            }
            // analyzing
            case Commands.STATUS_ANALYZING: {
                callbacks.BACtrackAnalyzing();

                callbacks.BACtrackOnStateActive();
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(r, 10000);
                break;
            }
            // idle
            case Commands.STATUS_IDLE: {
                Log.d(TAG, "Status update!");
                handler.removeCallbacksAndMessages(null);
                callbacks.BACtrackOnStateIdle();
                handler.postDelayed(r, 5000);
                break;
            }
            default:
                Log.e(TAG, "Unknown status response!");
        }

        return battery;
    }

    public static void processSettingsResponseMessage(byte[] body, final WellaFenCallbacksFull callbacks) {

        // Needs at least 4 bytes: type, parameter id, status and one value byte.
        if (body.length <= 3) {
            Log.e(TAG, String.format("Settings response too short: %d", body.length));
            return;
        }
        byte param_id = body[1];
        byte param_status = body[2];

        switch (param_id) {

            // battery voltage
            case Commands.SETTING_BATTERYSTATUS:
                byte battery = body[3];
                callbacks.BACtrackBatteryVoltage(battery);
                break;

            // use count
            case Commands.SETTING_USECOUNT:
                if (body.length < 5) {
                    Log.e(TAG, String.format("Use count response too short: %d", body.length));
                    break;
                }
                // Big-endian, unlike the BAC result: {0x01, 0x2C} gives 256 + 44 = 300.
                int blowCount = ((body[3] & 0xFF) * 256) + (body[4] & 0xFF);
                callbacks.BACtrackUseCount(blowCount);
                break;

            default:
                break;
        }
    }

    /**
     * Takes a frame laid out as length, body and checksum, not a bare body. Only a status message
     * can change the returned value; every other case returns 0x0F, which WellaFen_VIO treats as
     * no battery reading.
     */
    public static byte doCallbacksForMessageData(byte[] data, final WellaFenCallbacksFull callbacks) {

        byte[] body = getMessageBody(data);
        byte batteryVoltage = (byte) 0x0F;
        if (body.length == 0) {
            Log.d(TAG, "doCallbacksForMessageData: empty body");
            return batteryVoltage;
        }
        byte command = body[0];
        Log.d(TAG, String.format("doCallbacksForMessageData Body: %s", Utilities.byteArrayToHexString(body)));

        switch (command) {

            // status response
            case Commands.MSG_STATUS:
                batteryVoltage = processStatusMessage(body, callbacks);
                break;
            // error message
            case Commands.MSG_ERROR:
                if (body.length < 2) {
                    Log.e(TAG, String.format("Error message too short: %d", body.length));
                    break;
                }
                callbacks.BACtrackError(body[1]);
                break;
            // settings response
            case Commands.MSG_SETTINGS_RSP:
                processSettingsResponseMessage(body, callbacks);
                break;

            default:
                Log.d(TAG, String.format("Unknown message command: %s", Utilities.byteArrayToHexString(body)));
        }

        return batteryVoltage;
    }
}
