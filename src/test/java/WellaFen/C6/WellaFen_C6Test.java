/*
 * Runs the C6 driver against a device played by the Robolectric GATT shadow. Each test connects a
 * fresh Caller from Example, and device replies are pushed into MESSAGE as notifications. The
 * callback lines Events records are then compared. Most tests call discover first, which clears
 * the connect-time callbacks so later checks see only what the test itself caused. expect compares
 * and then clears, so each expect covers only the events since the one before. Time is moved by
 * idling the main Looper, which is how the delayed analyzing callback shows up.
 */
package WellaFen.C6;

import static WellaFen.Example.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import WellaFen.C6.ble.BreathalyzerCommand;
import WellaFen.C6.ble.BreathalyzerService;
import WellaFen.C6.ble.GattUuids;
import WellaFen.Constants.BACTrackDeviceType;
import WellaFen.Example;
import WellaFen.SlowDevice;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class WellaFen_C6Test {

    /**
     * Built with no PrintStream, so callbacks are recorded but not printed. JUnit builds a new
     * test instance per method, so every test starts with an empty list.
     */
    private final Example.Events events = new Example.Events(null);
    private Example.Caller caller;

    @Before
    public void connect() {
        // The C6 advertised name makes connect build the C6 GATT table and a WellaFen_C6 driver
        // with no CommandQueue.
        caller = Example.connect(WellaFen_C6.BREATHALYZER_ADVERTISED_NAME, "00:11:22:33:44:C6", events);
    }

    private void discover() {
        caller.deviceConnects();
        // Discovery has already emitted the connected and serial callbacks. Clearing them keeps
        // each test's expect to its own events.
        events.list.clear();
    }

    private void reply(int... message) {
        // Every int becomes one byte, so 0x80 can be written as is.
        caller.deviceNotifies(BreathalyzerService.BREATHALYZER, GattUuids.MESSAGE, bytes(message));
    }

    private byte[] written() {
        // This is the last write of any kind the shadow saw, including descriptor writes, as the
        // discovery test shows. Each check must come straight after the write it means to see.
        return shadowOf(caller.gatt).getLatestWrittenBytes();
    }

    private void expect(String... expected) {
        assertEquals(Arrays.asList(expected), events.list);
        events.list.clear();
    }

    /**
     * Adds a readable characteristic to the vendor service after setup. The preset value is what a
     * later shadow read hands to the driver.
     */
    private BluetoothGattCharacteristic addToBreathalyzer(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = Example.addCharacteristic(
                caller.gatt.getService(BreathalyzerService.BREATHALYZER), uuid, BluetoothGattCharacteristic.PROPERTY_READ);
        characteristic.setValue(value);
        return characteristic;
    }

    @Test
    public void discoveryIdentifiesTheDeviceAndEnablesNotifications() {
        caller.deviceConnects();
        // Discovery alone yields the C6 type and a serial read from Device Information. No
        // firmware callback appears until firmware is asked for.
        expect("BACtrackConnected BACTrackDeviceType_C6", "BACtrackSerial 0601234");
        // The last write is ENABLE_NOTIFICATION_VALUE to MESSAGE's configuration descriptor, so
        // discovery ends by enabling replies.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, written());
        assertTrue(caller.driver.getFirmwareVersion());
    }

    @Test
    public void readsWaitForDiscoveryThenReportFirmwareAndSerial() {
        // Before discovery the driver refuses both reads and returns false.
        assertFalse(caller.driver.getFirmwareVersion());
        assertFalse(caller.driver.getSerialNumber());
        discover();
        // Changing the stored serial changes the model reported: 0601234 gave C6, while 1800042
        // gives C8.
        caller.gatt.getService(BreathalyzerService.DEVICE_INFORMATION).getCharacteristic(GattUuids.SERIAL_NUMBER).setValue("1800042");

        assertTrue(caller.driver.getFirmwareVersion());
        assertTrue(caller.driver.getSerialNumber());
        // Each shadow read answers at once. The serial read announces the connection again, with
        // the new type, before reporting the serial.
        expect("BACtrackFirmwareVersion C6 2.1.0", "BACtrackConnected BACTrackDeviceType_C8", "BACtrackSerial 1800042");
    }

    @Test
    public void breathTestRunsFromCountdownToResult() {
        discover();
        assertTrue(caller.driver.startCountdown());
        assertArrayEquals(BreathalyzerCommand.START_COUNTDOWN, written());

        // Progress frames are 0x80, a type, then data. Type 1 carries the countdown value, type 2
        // is start, and type 3 is a blow. Both blow frames give the overload with no volume.
        reply(0x80, 1, 2);
        reply(0x80, 2, 0);
        reply(0x80, 3, 2);
        reply(0x80, 3, 1);
        expect("BACtrackCountdown 2", "BACtrackStart", "BACtrackBlow", "BACtrackBlow");
        // Analyzing is posted with a delay: nothing arrives after 1099 ms, and it comes at 1100
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1099));
        expect();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        expect("BACtrackAnalyzing");

        // Type 6 is the result. Bytes 0x01 and 0x2C read high byte first give 300, which is
        // reported as 0.3.
        reply(0x80, 6, 0, 0x01, 0x2C);
        expect("BACtrackResults 0.3");
    }

    @Test
    public void progressTypesGiveErrorsOrNothing() {
        discover();
        // Every other type from 4 to 16 is sent. Types 4, 5, 13 and 16 give nothing, and the rest
        // report their own type number as the error code.
        for (int type = 4; type <= 16; type++) {
            if (type != 6) {
                reply(0x80, type, 0);
            }
        }
        reply(0x80, 3, 2);
        // Even after two seconds of idling, the final blow is the last event: no analyzing
        // callback follows it here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        expect("BACtrackError 7", "BACtrackError 8", "BACtrackError 9", "BACtrackError 10", "BACtrackError 11",
                "BACtrackError 12", "BACtrackError 14", "BACtrackError 15", "BACtrackBlow");
    }

    @Test
    public void batteryReplyGivesLevelAndPercent() {
        discover();
        assertTrue(caller.driver.getBreathalyzerBatteryVoltage());
        assertArrayEquals(BreathalyzerCommand.BATTERY_VOLTAGE, written());

        // 0x88 is the battery reply, read low byte first: 0x0E10 is 3600. That gives level 4 and
        // 50 in BACtrackBatteryVoltage.
        reply(0x88, 0x10, 0x0E); // 3600 mV
        expect("BACtrackBatteryLevel 4", "BACtrackBatteryVoltage 50");
    }

    @Test
    public void batteryBandsFollowTheirHysteresis() {
        discover();
        // Millivolts low byte first: 0x04E2 is 1250, 0x060E is 1550, 0x05AA is 1450 and 0x03E8 is
        // 1000.
        reply(0x88, 0xE2, 0x04); // 1.25 V: first reading, strict bounds
        reply(0x88, 0xE2, 0x04); // 1.25 V again: inclusive bounds
        reply(0x88, 0x0E, 0x06); // 1.55 V
        reply(0x88, 0xAA, 0x05); // 1.45 V after 1.55: kept
        reply(0x88, 0xAA, 0x05); // 1.45 V twice
        reply(0x88, 0xE8, 0x03); // 1.00 V
        // The same voltage can give different levels, as 1250 gives 2 and then 1. Each level
        // depends on the readings before it as well as the current one.
        assertEquals(Arrays.asList("2", "1", "1", "1", "2", "2"), events.values("BACtrackBatteryLevel"));
    }

    @Test
    public void useCountReply() {
        discover();
        assertTrue(caller.driver.getUseCount());
        assertArrayEquals(BreathalyzerCommand.USE_COUNT, written());

        // 0x85 is the use-count reply, read high byte first: 0x0307 is 3 × 256 + 7 = 775. The
        // battery reply reads the other way round.
        reply(0x85, 0x03, 0x07);
        expect("BACtrackUseCount 775");
    }

    @Test
    public void otherReadResultsArePassedOn() {
        discover();
        BluetoothGattCharacteristic power = addToBreathalyzer(GattUuids.TRANSMIT_POWER, bytes(0));
        for (int code = 0; code <= 4; code++) {
            power.setValue(bytes(code));
            // The shadow read calls onCharacteristicRead at once, and the Caller forwards it.
            // Codes 0 to 4 report -23, -6, 0, 4 and 0, so the code is mapped rather than passed
            // through.
            caller.gatt.readCharacteristic(power);
        }
        // SERIAL_HEX bytes come back as hex text, while calibration and protection bytes are
        // passed on raw as arrays.
        caller.gatt.readCharacteristic(addToBreathalyzer(GattUuids.SERIAL_HEX, bytes(0x0A, 0xFF)));
        caller.gatt.readCharacteristic(addToBreathalyzer(GattUuids.CALIBRATION_RESULTS, bytes(1, 2)));
        caller.gatt.readCharacteristic(addToBreathalyzer(GattUuids.PROTECTION_BITS, bytes(3)));
        expect("BACtrackTransmitPower -23", "BACtrackTransmitPower -6", "BACtrackTransmitPower 0",
                "BACtrackTransmitPower 4", "BACtrackTransmitPower 0", "BACtrackSerial 0AFF",
                "BACtrackCalibrationResults [1, 2]", "BACtrackProtectionBit [3]");
    }

    @Test
    public void queueRunsOneOperationAtATimeAndDropsFailedStarts() {
        discover();
        // Write acknowledgements are held, so each write stays in flight until its Runnable runs.
        List<Runnable> acknowledgements = SlowDevice.holdWriteAcknowledgements(caller);
        caller.driver.startCountdown();
        caller.driver.getUseCount();
        caller.driver.getBreathalyzerBatteryVoltage();
        caller.driver.getFirmwareVersion();
        // Four requests are queued. Only the first write has reached the device and nothing has
        // been reported yet.
        assertArrayEquals(BreathalyzerCommand.START_COUNTDOWN, written());
        expect();

        // Each queued write sends its own bytes.
        acknowledgements.remove(0).run();
        assertArrayEquals(BreathalyzerCommand.USE_COUNT, written());
        acknowledgements.remove(0).run();
        assertArrayEquals(BreathalyzerCommand.BATTERY_VOLTAGE, written());
        expect();
        // A read reply moves the queue on as well.
        caller.gatt.readCharacteristic(addToBreathalyzer(GattUuids.PROTECTION_BITS, bytes(1)));
        expect("BACtrackProtectionBit [1]", "BACtrackFirmwareVersion C6 2.1.0");

        // From here every characteristic write fails to start. The battery request is dropped with
        // no callback, and the serial read still runs, announcing the connection again.
        shadowOf(caller.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
        caller.driver.getBreathalyzerBatteryVoltage();
        caller.driver.getSerialNumber();
        expect("BACtrackConnected BACTrackDeviceType_C6", "BACtrackSerial 0601234");
    }

    @Test
    public void aCommandSentWhenConnectedWaitsForTheDiscoveryRead() {
        // Builds a connection whose connected callback sends a countdown straight away, which
        // means a write issued in the middle of discovery.
        caller = Example.connect(WellaFen_C6.BREATHALYZER_ADVERTISED_NAME, "00:11:22:33:44:C8", new Example.Events(null) {
            @Override
            public void BACtrackConnected(BACTrackDeviceType type) {
                caller.driver.startCountdown();
            }
        });
        List<Runnable> acknowledgements = SlowDevice.holdWriteAcknowledgements(caller);
        caller.gatt.discoverServices();
        // Discovery is triggered and its callback invoked directly, without deviceConnects.
        caller.onServicesDiscovered(caller.gatt, BluetoothGatt.GATT_SUCCESS);
        // Exactly one write is outstanding, so the countdown did not go out together with the
        // discovery work.
        assertEquals(1, acknowledgements.size());
        // The countdown write stays queued until the device acknowledges it.
        acknowledgements.remove(0).run();
    }

    @Test
    public void operationsTheC6LacksAreRefused() {
        // None of these calls needs discovery. The C6 refuses some by returning false and rejects
        // the rest with UnsupportedOperationException.
        assertFalse(caller.driver.resetBACTimeout());
        assertFalse(caller.driver.turnOnLedTwo(true));
        assertFalse(caller.driver.pulseLedTwo(true));
        assertFalse(caller.driver.setLedOneIntensity(1));
        assertFalse(caller.driver.setLedTwoIntensity(1));
        assertThrows(UnsupportedOperationException.class, () -> caller.driver.turnOnLedOne(true));
        assertThrows(UnsupportedOperationException.class, () -> caller.driver.pulseLedOne(true));
        assertThrows(UnsupportedOperationException.class, caller.driver::getBreathalyzerTransmitPower);
        assertThrows(UnsupportedOperationException.class, caller.driver::getBreathalyzerCalibrationResults);
        assertThrows(UnsupportedOperationException.class, caller.driver::getBreathalyzerProtectionBit);
    }
}
