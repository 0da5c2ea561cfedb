/*
 * Plays both the library's caller and a breathalyzer under Robolectric. connect registers a device
 * by address and name, builds its GATT table in the shadow, and picks the C6 or VIO driver from
 * the advertised name. Caller takes every GATT callback and forwards it to the driver, and for the
 * VIO it also completes the CommandQueue. Events turns each driver callback into one text line for
 * tests to compare. The run test walks both devices through a session, printing each step, pushing
 * device replies in as notifications and idling the main Looper to release delayed callbacks.
 */
package WellaFen;

import static org.robolectric.Shadows.shadowOf;

import WellaFen.API.WellaFenCallbacksFull;
import WellaFen.API.WellaFenDevice;
import WellaFen.C6.WellaFen_C6;
import WellaFen.C6.ble.BreathalyzerService;
import WellaFen.C6.ble.DescriptorUuids;
import WellaFen.C6.ble.GattUuids;
import WellaFen.Commands.BLECommand;
import WellaFen.Commands.CommandQueue;
import WellaFen.Constants.BACTrackDeviceType;
import WellaFen.Utilities.Utilities;
import WellaFen.VIO.Messaging;
import WellaFen.VIO.WellaFen_VIO;
import WellaFen.VIO.Constants.Characteristics;
import WellaFen.VIO.Constants.Services;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The library's caller, with Robolectric as the Android host: ShadowBluetoothGatt holds each
 * device's GATT table and stands in for the radio and the breathalyzer, whose replies are fed in
 * as notifications. Run with: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /** Each driver callback as one line, "name value...", kept and, with an out, printed. */
    public static class Events implements WellaFenCallbacksFull {
        /**
         * Lines are added in callback order. Tests clear the list between the stretches they
         * check.
         */
        public final List<String> list = new ArrayList<String>();
        /**
         * Null means record only. The run test passes System.out so that each line is printed too.
         */
        private final PrintStream out;

        public Events(PrintStream out) {
            this.out = out;
        }

        public void record(String name, Object... values) {
            StringBuilder line = new StringBuilder(name);
            for (Object value : values) {
                // Byte arrays go through Arrays.toString, so {1, 2} shows as [1, 2]. Other values
                // use their string form, so a float shows as 0.3 and a byte as signed decimal.
                line.append(' ').append(value instanceof byte[] ? Arrays.toString((byte[]) value) : value);
            }
            list.add(line.toString());
            if (out != null) {
                out.println("  " + line);
            }
        }

        /** The value of each callback with this name, in order. */
        public List<String> values(String name) {
            List<String> values = new ArrayList<String>();
            for (String line : list) {
                // Adding the space makes the prefix match only the whole callback name, and lines
                // with no value are left out.
                if (line.startsWith(name + " ")) {
                    values.add(line.substring(name.length() + 1));
                }
            }
            return values;
        }

        @Override public void BACtrackConnected(BACTrackDeviceType type) { record("BACtrackConnected", type); }
        @Override public void BACtrackDisconnected() { record("BACtrackDisconnected"); }
        @Override public void BACtrackFirmwareVersion(String version) { record("BACtrackFirmwareVersion", version); }
        @Override public void BACtrackSerial(String serialNumber) { record("BACtrackSerial", serialNumber); }
        @Override public void BACtrackCountdown(int countdown) { record("BACtrackCountdown", countdown); }
        @Override public void BACtrackStart() { record("BACtrackStart"); }
        @Override public void BACtrackBlow() { record("BACtrackBlow"); }
        /**
         * Both blow overloads record the same name, so only the line carrying a value is the
         * volume form.
         */
        @Override public void BACtrackBlow(float breathVolume) { record("BACtrackBlow", breathVolume); }
        @Override public void BACtrackAnalyzing() { record("BACtrackAnalyzing"); }
        @Override public void BACtrackResults(float bac) { record("BACtrackResults", bac); }
        @Override public void BACtrackError(byte errorCode) { record("BACtrackError", errorCode); }
        @Override public void BACtrackBatteryLevel(int level) { record("BACtrackBatteryLevel", level); }
        @Override public void BACtrackBatteryVoltage(byte voltage) { record("BACtrackBatteryVoltage", voltage); }
        @Override public void BACtrackUseCount(int count) { record("BACtrackUseCount", count); }
        @Override public void BACtrackTransmitPower(byte transmitPower) { record("BACtrackTransmitPower", transmitPower); }
        @Override public void BACtrackCalibrationResults(byte[] results) { record("BACtrackCalibrationResults", results); }
        @Override public void BACtrackProtectionBit(byte[] protectionBits) { record("BACtrackProtectionBit", protectionBits); }
        @Override public void BACtrackOnStateActive() { record("BACtrackOnStateActive"); }
        @Override public void BACtrackOnStateIdle() { record("BACtrackOnStateIdle"); }
    }

    /**
     * The caller's side of one connection: it forwards every GATT callback to the driver and, for
     * a VIO, tells the CommandQueue of each finished write or read.
     */
    public static class Caller extends BluetoothGattCallback implements BLECommand.BLECommandListener {
        public final Events events;
        public final BluetoothDevice device;
        /**
         * Set by connect after construction, because connectGatt needs this Caller as its
         * callback.
         */
        public BluetoothGatt gatt;
        public WellaFenDevice driver;
        /**
         * Set only for the VIO. C6 connections leave it null, and the completion calls below skip
         * it.
         */
        public CommandQueue queue;

        Caller(BluetoothDevice device, Events events) {
            this.device = device;
            this.events = events;
        }

        /** The device answers the connection; the caller then discovers its services. */
        public void deviceConnects() {
            // The shadow reports the connection to onConnectionStateChange, which starts
            // discovery. The C6 tests show the driver's discovery callbacks follow from this one
            // call.
            shadowOf(gatt).notifyConnection(device.getAddress());
        }

        /** A device reply, fed in as a notification the way the Bluetooth stack delivers one. */
        public void deviceNotifies(UUID service, UUID characteristic, byte... value) {
            BluetoothGattCharacteristic target = gatt.getService(service).getCharacteristic(characteristic);
            // The value is stored on the characteristic first, because the two-argument
            // onCharacteristicChanged below passes only the characteristic to the driver.
            target.setValue(value);
            onCharacteristicChanged(gatt, target, value);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Only the connected state starts discovery. Any other state does nothing here.
                gatt.discoverServices();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // The driver handles discovery first. For a VIO, the caller then enables notifications
            // on the serial characteristic, using the UUIDs the driver provides.
            driver.proxyOnServicesDiscovered(gatt, status);
            if (driver instanceof WellaFen_VIO) {
                WellaFen_VIO vio = (WellaFen_VIO) driver;
                BluetoothGattCharacteristic rx = gatt.getService(vio.getSerialCommunicationServiceUuid())
                        .getCharacteristic(vio.getSerialCommunicationCharacteristicUuid());
                gatt.setCharacteristicNotification(rx, true);
                BluetoothGattDescriptor config = rx.getDescriptor(vio.getClientCharacteristicConfigurationDescriptorUuid());
                config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // Both steps are needed. setCharacteristicNotification only enables delivery on
                // the phone, while writing ENABLE_NOTIFICATION_VALUE to the descriptor asks the
                // device to send.
                gatt.writeDescriptor(config);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            driver.proxyOnCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            driver.proxyOnCharacteristicRead(gatt, characteristic, status);
            // The queue advances only after the driver has handled the reply, so the next
            // operation starts once this one is fully processed.
            if (queue != null) {
                queue.commandCompleted();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            driver.proxyOnCharacteristicWrite(gatt, characteristic, status);
            // Write completions advance the queue the same way.
            if (queue != null) {
                queue.commandCompleted();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Descriptor writes never go through the queue, so they complete no command.
            driver.proxyOnDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCommandFailed(BLECommand command) {
            // Recorded in the same list as the driver's callbacks, as for example "onCommandFailed
            // WriteCharacteristicCommand". An unexpected failure therefore shows up in a test's
            // comparison.
            events.record("onCommandFailed", command.getClass().getSimpleName());
        }
    }

    /**
     * Connects to the device with this advertised name and picks its driver by that name. The
     * device's GATT table is set up in the shadow first; services are discovered once the device
     * connects.
     */
    public static Caller connect(String name, String address, Events events) {
        Application app = RuntimeEnvironment.getApplication();
        // Granted first, because Android 12 and later require this permission for connectGatt and
        // device names.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(address);
        // The name set here is what selects the driver below.
        shadowOf(device).setName(name);

        Caller caller = new Caller(device, events);
        // autoConnect is false, and this Caller receives every callback for the returned gatt.
        caller.gatt = device.connectGatt(app, false, caller);
        if (WellaFen_C6.BREATHALYZER_ADVERTISED_NAME.equals(device.getName())) {
            // Services are added in the shadow before discovery runs, so the driver finds them
            // when discovery reports.
            BluetoothGattService info = addService(caller.gatt, BreathalyzerService.DEVICE_INFORMATION);
            addCharacteristic(info, GattUuids.FIRMWARE_VERSION, BluetoothGattCharacteristic.PROPERTY_READ).setValue("C6 2.1.0");
            addCharacteristic(info, GattUuids.SERIAL_NUMBER, BluetoothGattCharacteristic.PROPERTY_READ).setValue("0601234");
            BluetoothGattService breathalyzer = addService(caller.gatt, BreathalyzerService.BREATHALYZER);
            addNotifying(caller.gatt, breathalyzer, GattUuids.MESSAGE, DescriptorUuids.CLIENT_CHARACTERISTIC_CONFIG);
            // The C6 driver gets no queue: it is built from only the context, the gatt and the
            // callbacks.
            caller.driver = new WellaFen_C6(app, caller.gatt, events);
        } else if (WellaFen_VIO.BREATHALYZER_ADVERTISED_NAME.equals(device.getName())) {
            BluetoothGattService info = addService(caller.gatt, Services.INFO);
            addCharacteristic(info, Characteristics.FIRMWARE_VERSION, BluetoothGattCharacteristic.PROPERTY_READ).setValue("VIO 1.4");
            BluetoothGattService serial = addService(caller.gatt, Services.SERIAL);
            addCharacteristic(serial, Characteristics.SERIAL_TX, BluetoothGattCharacteristic.PROPERTY_WRITE);
            caller.queue = new CommandQueue();
            // The VIO shares the queue the Caller completes, and it gets the Caller as its failure
            // listener.
            WellaFen_VIO vio = new WellaFen_VIO(app, caller.queue, caller, caller.gatt, events);
            // Added after the driver exists, because the descriptor UUID comes from the driver.
            addNotifying(caller.gatt, serial, Characteristics.SERIAL_RX, vio.getClientCharacteristicConfigurationDescriptorUuid());
            caller.driver = vio;
        }
        return caller;
    }

    public static BluetoothGattService addService(BluetoothGatt gatt, UUID uuid) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        shadowOf(gatt).addDiscoverableService(service);
        return service;
    }

    public static BluetoothGattCharacteristic addCharacteristic(BluetoothGattService service, UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    private static void addNotifying(BluetoothGatt gatt, BluetoothGattService service, UUID uuid, UUID configUuid) {
        BluetoothGattCharacteristic characteristic = addCharacteristic(service, uuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        characteristic.addDescriptor(new BluetoothGattDescriptor(configUuid, BluetoothGattDescriptor.PERMISSION_WRITE));
        // Allowed in the shadow so that the caller's setCharacteristicNotification on this
        // characteristic succeeds.
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
    }

    public static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low eight bits: 0x80 becomes -128 and 0xFF becomes -1, so
            // unsigned literals can be written.
            result[i] = (byte) values[i];
        }
        return result;
    }

    private static void idle(long millis) {
        // Moves the main Looper's clock forward, running every callback posted with a delay up to
        // that point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void step(String what) {
        System.out.println(what);
    }

    /** Prints the call, then the callbacks it gives at once, then its answer. */
    private static void call(String what, BooleanSupplier call) {
        step(what);
        // The callbacks print while getAsBoolean runs, so they appear between the step line and
        // the returned line.
        System.out.println("  returned " + call.getAsBoolean());
    }

    @Test
    public void run() {
        Events events = new Events(System.out);

        step("== C6: a device advertising \"" + WellaFen_C6.BREATHALYZER_ADVERTISED_NAME + "\"");
        Caller c6 = connect(WellaFen_C6.BREATHALYZER_ADVERTISED_NAME, "00:11:22:33:44:C6", events);
        // Called before discovery, so the driver refuses and this prints false.
        call("getFirmwareVersion, before discovery (refused)", c6.driver::getFirmwareVersion);
        step("the device connects and the caller discovers its services");
        c6.deviceConnects();
        call("getFirmwareVersion", c6.driver::getFirmwareVersion);
        call("startCountdown; the device counts down, then takes a blow", c6.driver::startCountdown);
        // Countdown frames 3, 2 and 1, then start, then two blow frames.
        for (int[] progress : new int[][] {{0x80, 1, 3}, {0x80, 1, 2}, {0x80, 1, 1}, {0x80, 2, 0}, {0x80, 3, 2}, {0x80, 3, 1}}) {
            c6.deviceNotifies(BreathalyzerService.BREATHALYZER, GattUuids.MESSAGE, bytes(progress));
        }
        // 1100 ms is the delay the C6 test shows before analyzing.
        idle(1100);
        // 0x012C is 300, printed as a result of 0.3.
        c6.deviceNotifies(BreathalyzerService.BREATHALYZER, GattUuids.MESSAGE, bytes(0x80, 6, 0, 0x01, 0x2C));
        call("getBreathalyzerBatteryVoltage; the device answers 3.9 V", c6.driver::getBreathalyzerBatteryVoltage);
        // Low byte first, 0x0F3C is 3900 mV.
        c6.deviceNotifies(BreathalyzerService.BREATHALYZER, GattUuids.MESSAGE, bytes(0x88, 0x3C, 0x0F));
        call("getUseCount", c6.driver::getUseCount);
        // High byte first, 0x012C gives a use count of 300.
        c6.deviceNotifies(BreathalyzerService.BREATHALYZER, GattUuids.MESSAGE, bytes(0x85, 0x01, 0x2C));

        step("== VIO: a device advertising \"" + WellaFen_VIO.BREATHALYZER_ADVERTISED_NAME + "\"");
        Caller vio = connect(WellaFen_VIO.BREATHALYZER_ADVERTISED_NAME, "00:11:22:33:44:10", events);
        step("the device connects; the caller discovers its services and enables SERIAL_RX notifications");
        vio.deviceConnects();
        call("getFirmwareVersion", vio.driver::getFirmwareVersion);
        call("startCountdown", vio.driver::startCountdown);
        // Prints the VIO's countdown request exactly as it was written to the device.
        step("  wrote " + Utilities.byteArrayToHexString(shadowOf(vio.gatt).getLatestWrittenBytes()));
        // Status frames: 0x81, battery nibble | state, heat count, BAC little-endian.
        for (int[] status : new int[][] {{0x81, 0x41, 8, 0, 0}, {0x81, 0x42, 0, 0, 0}, {0x81, 0x43, 0, 0, 0},
                {0x81, 0x44, 0, 0, 0}, {0x81, 0x45, 0, 0x2C, 0x01}}) {
            // Each payload is wrapped by buildMessageWithData. 0x41 to 0x45 keep battery nibble 4
            // while the state goes from 1 to 5, and the last frame's BAC bytes 0x2C, 0x01 make
            // 300.
            vio.deviceNotifies(Services.SERIAL, Characteristics.SERIAL_RX, Messaging.buildMessageWithData(bytes(status)));
        }
        // Counting before and after shows exactly what the hand-built frame caused.
        int before = events.list.size();
        // Built by hand instead of with buildMessageWithData, so its checksum does not match and
        // the driver drops it.
        vio.deviceNotifies(Services.SERIAL, Characteristics.SERIAL_RX, bytes(0x10, 0x02, 0x02, 0x82, 0x01, 0x00, 0x10, 0x17));
        step("an error frame with a bad checksum: dropped, " + (events.list.size() - before) + " callbacks");
        call("getBreathalyzerBatteryVoltage, the cached status byte", vio.driver::getBreathalyzerBatteryVoltage);
        step("a settings reply with the battery voltage");
        vio.deviceNotifies(Services.SERIAL, Characteristics.SERIAL_RX, Messaging.buildMessageWithData(bytes(0x83, 16, 0, 0x5A)));
        call("getUseCount", vio.driver::getUseCount);
        vio.deviceNotifies(Services.SERIAL, Characteristics.SERIAL_RX, Messaging.buildMessageWithData(bytes(0x83, 1, 0, 0x01, 0x2C)));
        step("the device goes idle, then is heard from no more");
        // State nibble 0, with battery nibble 4 as before.
        vio.deviceNotifies(Services.SERIAL, Characteristics.SERIAL_RX, Messaging.buildMessageWithData(bytes(0x81, 0x40, 0, 0, 0)));
        // Five quiet seconds let callbacks the driver schedules after the last frame run and
        // print.
        idle(5000);
    }
}
