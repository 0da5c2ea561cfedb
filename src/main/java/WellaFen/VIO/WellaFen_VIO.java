/*
 * Drives one connected breathalyzer over Bluetooth LE. Requests are framed by Messaging and queued
 * as characteristic writes or reads on the CommandQueue, and replies return through the proxyOn*
 * callbacks. Serial notifications are appended to a byte buffer that may hold partial or several
 * frames; proxyOnCharacteristicChanged takes complete frames out one at a time, validates them and
 * hands them to Messaging. It then converts any battery byte into a voltage and a smoothed level.
 * Reads need proxyOnServicesDiscovered to have run, and many request methods are unsupported and
 * return false.
 */
package WellaFen.VIO;

import WellaFen.API.WellaFenCallbacksFull;
import WellaFen.API.BACtrackInternalAPI;
import WellaFen.Commands.BLECommand;
import WellaFen.Commands.CommandQueue;
import WellaFen.Commands.ReadCharacteristicCommand;
import WellaFen.Commands.WriteCharacteristicCommand;
import WellaFen.Constants.BACtrackUnit;
import WellaFen.Utilities.Utilities;
import WellaFen.VIO.Constants.Characteristics;
import WellaFen.VIO.Constants.Commands;
import WellaFen.VIO.Constants.ControlBytes;
import WellaFen.VIO.Constants.Descriptors;
import WellaFen.VIO.Constants.Services;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class WellaFen_VIO implements BACtrackInternalAPI {

    private final Context mContext;
    private final CommandQueue mCommandQueue;
    private final BLECommand.BLECommandListener mBleCommandListener;
    private final WellaFenCallbacksFull mCallbacks;
    /**
     * Raw battery byte from the last status message that carried one, returned as is by
     * getBreathalyzerBatteryVoltage; it is 0xFF until then.
     */
    private byte mLastVoltage = (byte) 0xFF;

    private BluetoothGatt mBreathalyzer;

    private boolean mBreathalyzerIsConnected;
    private boolean mServicesDiscovered;

    /**
     * Bytes received on the serial characteristic but not yet consumed; they persist across
     * notifications so that a frame split over several notifications can be rejoined.
     */
    private List<Byte> serialBuffer = new LinkedList<Byte>();

    /**
     * Previous converted voltage, compared with the new one in determineIndexLevelFromVoltage;
     * both fields start at -1, but only the index is tested to detect the first reading.
     */
    private float mLastBatteryVoltage;
    private int mBatteryThreasholdIndex;

    /**
     * Band edges in volts for determineIndexLevelFromVoltage: 3.7, 3.8, 4.0 and 5.9 separate
     * levels 0 to 4.
     */
    private static final float kRidiculousBatteryVoltage = 5.9f;

    private static final float kHighBatteryVoltage = 4.0f;
    private static final float kMidBatteryVoltage = 3.8f;
    private static final float kLowBatteryVoltage = 3.7f;

    public static final String BREATHALYZER_ADVERTISED_NAME = "bacTrack";

    private static final String TAG = "WellaFen_VIO";

    public WellaFen_VIO(final Context context, final CommandQueue commandQueue, final BLECommand.BLECommandListener bleCommandListener, final BluetoothGatt breathalyzer, final WellaFenCallbacksFull callbacks) {

        mContext = context;
        mCommandQueue = commandQueue;
        mBleCommandListener = bleCommandListener;
        mCallbacks = callbacks;
        mBreathalyzer = breathalyzer;
        // The gatt is taken as already connected; services count as unknown until
        // proxyOnServicesDiscovered sets mServicesDiscovered.
        mBreathalyzerIsConnected = true;
        Log.d(TAG, "WellaFen_VIO created successfully.");
        mLastBatteryVoltage = -1.0f;
        mBatteryThreasholdIndex = -1;

    }

    // implement methods from the interface that are relevant to VIO devices

    @Override
    public boolean getFirmwareVersion() {

        // True only means the read was queued; the version arrives later through
        // proxyOnCharacteristicRead and BACtrackFirmwareVersion.
        return requestCharacteristicRead(Services.INFO, Characteristics.FIRMWARE_VERSION);

    }

    @Override
    public boolean getSerialNumber() {

        // Returns false without queuing anything, as every unsupported method here does.
        Log.w(TAG, "Calling unsupported function: getBreathlyzerSerialNumber()");
        return false;

    }

    @Override
    public boolean writeUnitsToDevice(BACtrackUnit units) {

        return false;
    }

    @Override
    public boolean readUnitsFromDevice() {

        return false;
    }

    @Override
    public boolean getUseCount() {

        // Returns once the frame is queued; any reply comes through proxyOnCharacteristicChanged,
        // not as a return value.
        byte[] blowCount = {0x73, Commands.SETTING_USECOUNT};
        return sendSerialMessage(blowCount);

    }

    @Override
    public boolean startCountdown() {

        byte[] countDown = {0x76, 0x00};
        return sendSerialMessage(countDown);
    }

    public boolean testCall() {

        // Sends the same two bytes as startCountdown.
        byte[] countDown = {0x76, 0x00};
        return sendSerialMessage(countDown);

    }

    @Override
    public boolean getBreathalyzerBatteryVoltage() {
          // Reports the cached raw byte without asking the device.
          mCallbacks.BACtrackBatteryVoltage(mLastVoltage);
          return true;
    }

    @Override
    public boolean resetBACTimeout() {

        Log.w(TAG, "Calling unsupported function: resetBACTimeout()");
        return false;


    }

    @Override
    public boolean getBreathalyzerTransmitPower() {

        Log.w(TAG, "Calling unsupported function: getBreathalyzerTransmitPower()");
        return false;

    }

    @Override
    public boolean turnOnLedOne(final boolean turnOn) {


        Log.w(TAG, "Calling unsupported function: turnOnLedOne()");
        return false;

    }


    @Override
    public boolean turnOnLedTwo(final boolean turnOn) {

        Log.w(TAG, "Calling unsupported function: turnOnLedTwo()");
        return false;

    }


    @Override
    public boolean pulseLedOne(final boolean enablePulse) {

        Log.w(TAG, "Calling unsupported function: pulseLedOne()");
        return false;

    }


    @Override
    public boolean pulseLedTwo(final boolean enablePulse) {

        Log.w(TAG, "Calling unsupported function: pulseLedTwo()");
        return false;

    }


    @Override
    public boolean setLedOneIntensity(final int intensity) {

        Log.w(TAG, "Calling unsupported function: setLedOneIntensity()");
        return false;

    }


    @Override
    public boolean setLedTwoIntensity(final int intensity) {

        Log.w(TAG, "Calling unsupported function: setLedTwoIntensity()");
        return false;

    }



    /*
     * Area for methods related to calibration
     */
    @Override
    public boolean getBreathalyzerCalibrationResults() {

        Log.w(TAG, "Calling unsupported function: getBreathalyzerCalibrationResults()");
        return false;

    }

    /*
     * Area for methods related to overheat protection
     */
    @Override
    public boolean getBreathalyzerProtectionBit() {

        Log.w(TAG, "Calling unsupported function: getBreathalyzerProtectionBit()");
        return false;

    }

    /**
     * The first reading is bucketed directly by the thresholds. After that, a reading of 3.7 V or
     * below moves to level 0 at once, but any other change needs the current and previous readings
     * in the same band; otherwise the level stays. For example, at level 2 with a last reading of
     * 3.9, a reading of 4.1 keeps level 2, and a second 4.1 moves to level 3. The level is
     * reported on every call.
     */
    public void determineIndexLevelFromVoltage(final float voltageLevel) {

        if (mBatteryThreasholdIndex < 0) {
            // just init this to whatever level we're at currently
            if (voltageLevel < kLowBatteryVoltage) {
                mBatteryThreasholdIndex = 0;
            } else if (voltageLevel < kMidBatteryVoltage) {
                mBatteryThreasholdIndex = 1;
            } else if (voltageLevel < kHighBatteryVoltage) {
                mBatteryThreasholdIndex = 2;
            } else if (voltageLevel < kRidiculousBatteryVoltage) {
                mBatteryThreasholdIndex = 3;
            } else {
                mBatteryThreasholdIndex = 4;
            }

        } else if (voltageLevel <= kLowBatteryVoltage) {
            mBatteryThreasholdIndex = 0;
        } else if (voltageLevel > kLowBatteryVoltage && mLastBatteryVoltage > kLowBatteryVoltage && voltageLevel <= kMidBatteryVoltage && mLastBatteryVoltage <= kMidBatteryVoltage) {
            mBatteryThreasholdIndex = 1;
        } else if (voltageLevel > kMidBatteryVoltage && mLastBatteryVoltage > kMidBatteryVoltage && voltageLevel <= kHighBatteryVoltage && mLastBatteryVoltage <= kHighBatteryVoltage) {
            mBatteryThreasholdIndex = 2;
        } else if (voltageLevel > kHighBatteryVoltage && mLastBatteryVoltage > kHighBatteryVoltage && voltageLevel <= kRidiculousBatteryVoltage && mLastBatteryVoltage <= kRidiculousBatteryVoltage) {
            mBatteryThreasholdIndex = 3;
        } else if (voltageLevel > kRidiculousBatteryVoltage && mLastBatteryVoltage > kRidiculousBatteryVoltage) {
            mBatteryThreasholdIndex = 4;
        }

        // Stored after the comparisons so that the next call checks against this reading.
        mLastBatteryVoltage = voltageLevel;
        mCallbacks.BACtrackBatteryLevel(mBatteryThreasholdIndex);

    }

    @Override
    public void proxyOnServicesDiscovered(final BluetoothGatt gatt, final int status) {

        Log.d(TAG, "Service discovery completed successfully");
        // Set whatever status is passed; requestCharacteristicRead refuses reads until this has
        // run.
        mServicesDiscovered = true;
    }

    @Override
    public UUID getSerialCommunicationServiceUuid() {

        return Services.SERIAL;

    }

    @Override
    public UUID getSerialCommunicationCharacteristicUuid() {

        // The receive characteristic whose notifications proxyOnCharacteristicChanged parses;
        // outgoing frames go to SERIAL_TX.
        return Characteristics.SERIAL_RX;
    }

    @Override
    public UUID getClientCharacteristicConfigurationDescriptorUuid() {

        return Descriptors.CLIENT_CHARACTERISTIC_CONFIGURATION;
    }

    /**
     * Appends the new bytes and tries to take one complete frame from the buffer. It returns the
     * frame without markers, as length, body and checksum, or an empty array when no frame is
     * complete and valid; an empty input only rescans what is buffered. Example: a buffer of ESC,
     * START, 02, 81, 05, cs, ESC, END returns {02, 81, 05, cs} and leaves the buffer empty.
     */
    private byte[] processNewSerialData(byte[] data){

        //add all the new data to the buffer of old data
        for (byte b : data){
            serialBuffer.add(b);
        }
        boolean startFound = false;
        boolean messageFound = false;
        List<Byte> message = new LinkedList<Byte>();

        //find the start of the message: 0x10 followed by 0x02
        byte byteOne;
        byte byteTwo;
        int byteIndex = 0;
        // Stops two short of the end, so a length byte always follows a start pair that is found.
        for (int j = 0; j < (serialBuffer.size() - 2) ; j++){
            byteOne = serialBuffer.get(j);
            if (byteOne == ControlBytes.SERIAL_DL_ESCAPE){
                byteTwo = serialBuffer.get(j+1);
                if (byteTwo == ControlBytes.SERIAL_START_OF_MSG){
                    startFound = true;
                    byteIndex = j+2;
                    break;
                }
            }
        }

        if (startFound) {
            int start = byteIndex;
            byte msgBodyLen;
            msgBodyLen = serialBuffer.get(byteIndex);
            message.add(msgBodyLen);
            //length byte + body + checksum + two terminator bytes
            byte msgLen = (byte) (msgBodyLen + 4);
            byteIndex+=1;

            //serialBuffer carrying complete message?
            if (start + msgLen <= serialBuffer.size()) {
                //copy the body, the checksum and the terminator
                for (; byteIndex < (start + msgLen); byteIndex++) {
                    byte b = serialBuffer.get(byteIndex);
                    message.add(b);
                }
                //throw it into an array so I can look at it
                byte message_array [] = new byte[message.size()];
                int byteNum = 0;
                Iterator<Byte> messageByteIterator = message.iterator();
                while (messageByteIterator.hasNext()) {
                    Byte b = messageByteIterator.next();
                    message_array[byteNum] = b;
                    byteNum++;
                }
                byte secondLastByte = 0;
                //the message must end with 0x10 0x17
                if (message_array.length >= 2) {
                    secondLastByte = message_array[message_array.length - 2];
                }
                byte lastByte = message_array[message_array.length - 1];

                // Only the terminator is checked here; the length byte and checksum are checked by
                // Messaging.validateCheckSum.
                if ((secondLastByte == ControlBytes.SERIAL_DL_ESCAPE) && (lastByte == ControlBytes.SERIAL_END_OF_MSG)) {
                    // byteIndex is now start + msgLen, one past the terminator, which the removal
                    // at the end uses to drop the consumed frame and everything before it.
                    messageFound = true;
                    //remove the terminator bytes
                    message.subList(message.size()-2, message.size()).clear();
                }
                else {
                    //message invalid, so drop everything before it
                    serialBuffer.subList(0, start).clear();
                }
            }

        }
        // Reached when no start pair exists, the frame is still incomplete, or its terminator is
        // wrong; nothing is returned. If the first escape is immediately followed by a start byte,
        // the buffer is left as is, including any bytes before it, and the next call scans from
        // index 0 again.
        if (messageFound == false){
            //clear the message buffer
            message.clear();

            //there is a start byte inside the serialBuffer. Find and  remove everything from
            //index zero to start byte
            while (true){
                // Each pass looks at the first 0x10 in what remains and the first 0x02 after it.
                int escapeIndex = serialBuffer.indexOf(ControlBytes.SERIAL_DL_ESCAPE);
                // Evaluated before the escapeIndex test: with no escape the search covers the
                // whole buffer, and with the escape as the last byte it finds nothing, giving
                // startIndex == escapeIndex.
                int startIndex = escapeIndex + 1 + serialBuffer.subList(escapeIndex + 1, serialBuffer.size()).indexOf(ControlBytes.SERIAL_START_OF_MSG);
                if (escapeIndex < 0){
                    //we don't have a start byte at all, so clear the whole buffer
                    serialBuffer.clear();
                    break;
                }
                else if (startIndex == (escapeIndex + 1) || serialBuffer.size() == 1){
                    // message invalid, but this message contains a start at the end
                    // so leave the start until we get more
                    break;
                }
                else if (startIndex == (escapeIndex +1)){
                    //a separator followed by a start byte
                    serialBuffer.subList(0,escapeIndex+1).clear();
                    break;
                }
                else {//remove all the old invalid bytes up to this 0x10
                    // This 0x10 starts no frame, so cut through it and repeat on the rest; a
                    // frame start further on is kept.
                    serialBuffer.subList(0, escapeIndex + 1).clear();
                }
                //process whatever is left over again
                if (serialBuffer.size() <= 0) {
                    break;
                }
            }
        }
        else{
            //remove the consumed message from the buffer
            serialBuffer.subList(0,byteIndex).clear();
        }
        // Empty when no frame was taken.
        byte message_array [] = new byte[message.size()];
        int byteNum = 0;
        Iterator<Byte> messageByteIterator = message.iterator();
        while (messageByteIterator.hasNext()) {
            Byte b = messageByteIterator.next();
            message_array[byteNum] = b;
            byteNum++;
        }
        return (message_array);
    }

    @Override
    public void proxyOnCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {

        UUID uuid = characteristic.getUuid();

        byte[] valueRead = characteristic.getValue();

        if (valueRead == null) {
            Log.e(TAG, String.format("valueRead is null, cannot process value for characteristic %s", uuid));
            return;
        }

        if (uuid.equals(Characteristics.SERIAL_RX)) {

            byte [] emptyInput = new byte[0];

            // One notification may complete several frames, so the buffer is rescanned with empty
            // input until nothing more comes out. A frame with a bad terminator also yields an
            // empty array, so any frames after it wait for the next notification.
            byte[] message = processNewSerialData(valueRead);

            while (message.length > 0) {

                // A frame that fails the length or checksum test is logged and dropped; it has
                // already been removed from the buffer.
                if (Messaging.validateCheckSum(message)) {
                    Log.d(TAG, String.format("Received valid serial message: %s", Utilities.byteArrayToHexString(message)));

                    byte voltage = Messaging.doCallbacksForMessageData(message, mCallbacks);

                    //0x0F means the message carried no battery reading
                    if (voltage != 0x0F) {
                        mLastVoltage = voltage;
                        int voltageUnsigned = voltage & 0xFF;
                        // Linear map of 3.0 V plus 1.2 V per 100 counts on the high-nibble byte:
                        // 0x50 (80) gives 3.0 + 1.2 * 0.8 = 3.96 V, and 0xF0 (240) gives 5.88 V.
                        float voltageFloat = 3.0f + ((4.2f - 3.0f) * (voltageUnsigned * 0.01f));
                        determineIndexLevelFromVoltage(voltageFloat);
                    }

                } else {
                    Log.d(TAG, String.format("Garbage serial message found (data): %s", Utilities.byteArrayToHexString(message)));
                }

                message = processNewSerialData(emptyInput);
            }
        }
    }

    @Override
    public void proxyOnCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                                           final int status) {}

    @Override
    public void proxyOnDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {}

    @Override
    public void proxyOnCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                                          final int status) {

        UUID uuid = characteristic.getUuid();

        byte[] valueRead = characteristic.getValue();

        if (valueRead == null) {
            Log.e(TAG, String.format("valueRead is null, cannot process value for characteristic %s", uuid));
            return;
        }

        if (uuid.equals(Characteristics.FIRMWARE_VERSION)) {

            // Decoded with the platform default charset.
            String version = new String(valueRead);
            Log.d(TAG, String.format("Firmware version read: %s", version));
            mCallbacks.BACtrackFirmwareVersion(version);
        } else {
            Log.d(TAG, String.format("Characteristic read: %s is %s", uuid, Utilities.byteArrayToHexString(valueRead)));
        }

    }

    private boolean sendSerialMessage(final byte[] messageData){

        // buildMessageWithData returns a 20-byte array, so the zero-padded frame is what gets
        // written.
        byte[] bytesToSend = Messaging.buildMessageWithData(messageData);
        return sendBytesToCharacteristic(bytesToSend, Services.SERIAL, Characteristics.SERIAL_TX);

    }

    /*
     * "Private" helper functions for sending messages to bluetooth low energy device
     */
    private boolean sendBytesToCharacteristic(final byte[] data, final UUID serviceUUID, final UUID characteristicUUID) {

        // Only checks that the service and characteristic exist; unlike requestCharacteristicRead,
        // it does not test the connection or discovery flags.
        BluetoothGattService service = mBreathalyzer.getService(serviceUUID);
        if (service == null) {
            Log.e(TAG, String.format("Service (UUID: %s) is null", serviceUUID));
            return false;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);

        if (characteristic == null) {
            Log.e(TAG, String.format("Characteristic (UUID: %s) is null", characteristicUUID));
            return false;
        }

        // The value is stored on the characteristic before the command is queued; the queued
        // command does the actual write later, so true means queued, not delivered.
        boolean result = characteristic.setValue(data);
        if (!result) {
            Log.e(TAG, String.format("Could not set local value of characteristic (UUID: %s)",
                    characteristicUUID));
            return false;
        } else {
            Log.d(TAG, String.format("Sending bytes %s to characteristic (UUID: %s)",
                    Utilities.byteArrayToHexString(data), characteristicUUID));
        }

        WriteCharacteristicCommand writeCharacteristic = new WriteCharacteristicCommand(
                mBleCommandListener, mBreathalyzer, characteristic);
        mCommandQueue.queueCommand(writeCharacteristic);

        return true;
    }

    private boolean requestCharacteristicRead(final UUID serviceUUID, final UUID charUUID) {
        Log.d(TAG, "requestCharacteristicRead??");

        // Checks run in order: connection flag, discovery flag, then service and characteristic
        // lookup. The first failure returns false and queues nothing.
        if (!mBreathalyzerIsConnected) {
            Log.e(TAG, "Cannot request characteristic read: mBreathalyzerIsConnected is false");
            return false;
        }

        if (!mServicesDiscovered) {
            Log.e(TAG, "Cannot request characteristic read: mServicesDiscovered is false");
            return false;
        }

        BluetoothGattService service = mBreathalyzer.getService(serviceUUID);
        if (service == null) {
            Log.e(TAG, "Cannot request characteristic read: service is null");
            return false;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(charUUID);
        if (characteristic == null) {
            Log.e(TAG, "Cannot request characteristic read: characteristic is null");
            return false;
        }

        ReadCharacteristicCommand readCharacteristic = new ReadCharacteristicCommand(mBleCommandListener, mBreathalyzer,
                characteristic);
        mCommandQueue.queueCommand(readCharacteristic);

        return true;
    }
}
