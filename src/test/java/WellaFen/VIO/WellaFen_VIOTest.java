/*
 * Drives the WellaFen_VIO driver over Robolectric's shadow GATT through an Example.Caller, feeding
 * notifications on the serial RX characteristic and checking both the bytes the driver writes and
 * the events it reports. Each test connects in connect(), usually clears the connection events
 * with discover(), then compares the recorded event strings in order with expect(). Timers are
 * driven by advancing the main looper's clock, and SlowDevice holds write acknowledgements back so
 * the command queue can be watched.
 */
package WellaFen.VIO;

import static WellaFen.Example.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import WellaFen.Example;
import WellaFen.SlowDevice;
import WellaFen.VIO.Constants.Characteristics;
import WellaFen.VIO.Constants.Services;

import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Looper;
import android.util.Log;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WellaFen_VIOTest {

    /**
     * The written value is padded with zero bytes to 20, so each framed command is copied into a
     * 20-byte array before it is compared.
     */
    private static final byte[] COUNTDOWN_FRAME = Arrays.copyOf(bytes(0x10, 0x02, 0x02, 0x76, 0x00, 0x74, 0x10, 0x17), 20);
    private static final byte[] USE_COUNT_FRAME = Arrays.copyOf(bytes(0x10, 0x02, 0x02, 0x73, 0x01, 0x70, 0x10, 0x17), 20);

    /**
     * expect() and discover() clear its list, so each assertion sees only the events since the
     * previous clear.
     */
    private final Example.Events events = new Example.Events(null);
    private Example.Caller caller;
    private WellaFen_VIO vio;

    @Before
    public void connect() {
        caller = Example.connect(WellaFen_VIO.BREATHALYZER_ADVERTISED_NAME, "00:11:22:33:44:10", events);
        vio = (WellaFen_VIO) caller.driver;
    }

    private void discover() {
        caller.deviceConnects();
        events.list.clear();
    }

    /** Raw bytes from the device, in one notification. */
    private void serial(int... data) {
        // Unlike message(), this sends the bytes unframed, so a test can split, join or corrupt
        // frames.
        caller.deviceNotifies(Services.SERIAL, Characteristics.SERIAL_RX, bytes(data));
    }

    /** One message from the device, framed. */
    private void message(int... body) {
        caller.deviceNotifies(Services.SERIAL, Characteristics.SERIAL_RX, Messaging.buildMessageWithData(bytes(body)));
    }

    private byte[] written() {
        return shadowOf(caller.gatt).getLatestWrittenBytes();
    }

    private void idle(long millis) {
        // Runs every main-looper task due within the given time, which is how the watchdog timers
        // fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void expect(String... expected) {
        assertEquals(Arrays.asList(expected), events.list);
        events.list.clear();
    }

    @Test
    public void discoveryLetsTheCallerEnableSerialNotifications() {
        // Before the device connects, the driver refuses to start a read.
        assertFalse(vio.getFirmwareVersion());
        caller.deviceConnects();
        // Connecting ends with the notification-enable value written to a descriptor, and the next
        // assertion ties that descriptor to SERIAL_RX through the UUIDs the driver reports.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, written());
        assertEquals(Characteristics.SERIAL_RX, caller.gatt.getService(vio.getSerialCommunicationServiceUuid())
                .getCharacteristic(vio.getSerialCommunicationCharacteristicUuid())
                .getDescriptor(vio.getClientCharacteristicConfigurationDescriptorUuid()).getCharacteristic().getUuid());
    }

    @Test
    public void firmwareVersionIsReadThroughTheQueue() {
        discover();
        assertTrue(vio.getFirmwareVersion());
        expect("BACtrackFirmwareVersion VIO 1.4");
    }

    @Test
    public void breathTestRunsFromCountdownToResult() {
        discover();
        assertTrue(vio.startCountdown());
        // The queue is empty after discovery, so startCountdown writes its frame at once.
        assertArrayEquals(COUNTDOWN_FRAME, written());

        message(0x81, 0x51, 8, 0, 0);
        message(0x81, 0x52, 0, 0, 0);
        message(0x81, 0x53, 0, 0, 0);
        message(0x81, 0x54, 0, 0, 0);
        message(0x81, 0x55, 0, 0x2C, 0x01);
        message(0x81, 0x50, 0, 0, 0);
        // Every status message is followed by an active or idle state and battery level 2; the
        // analyzing message before the result adds BACtrackAnalyzing, so the result appears as
        // Analyzing then Results 0.03.
        expect("BACtrackCountdown 3", "BACtrackOnStateActive", "BACtrackBatteryLevel 2",
                "BACtrackStart", "BACtrackOnStateActive", "BACtrackBatteryLevel 2",
                "BACtrackBlow 0.0", "BACtrackOnStateActive", "BACtrackBatteryLevel 2",
                "BACtrackAnalyzing", "BACtrackOnStateActive", "BACtrackBatteryLevel 2",
                "BACtrackAnalyzing", "BACtrackResults 0.03", "BACtrackOnStateActive", "BACtrackBatteryLevel 2",
                "BACtrackOnStateIdle", "BACtrackBatteryLevel 2");
    }

    @Test
    public void watchdogDisconnectsUnlessALaterStatusCancelsIt() {
        discover();
        message(0x81, 0x50, 0, 0, 0); // idle: 5 s
        // At 4999 ms nothing has fired, and the next millisecond reaches the 5000 ms timeout.
        idle(4999);
        assertFalse(events.list.contains("BACtrackDisconnected"));
        idle(1);
        assertTrue(events.list.contains("BACtrackDisconnected"));
        events.list.clear();

        message(0x81, 0x53, 0, 0, 0); // keep blowing: 10 s
        idle(9000);
        message(0x81, 0x54, 0, 0, 0); // analyzing re-arms 10 s
        // By now 18000 ms have passed since the keep-blowing status, more than its 10 s, so the
        // analyzing status must have replaced the earlier timer rather than added a second one.
        idle(9000);
        message(0x81, 0x51, 8, 0, 0); // countdown cancels
        // After the countdown status no timer remains, so 20 s pass with no disconnect.
        idle(20000);
        assertFalse(events.list.contains("BACtrackDisconnected"));
    }

    @Test
    public void framesAreRebuiltFromTheSerialStream() {
        discover();
        // Each frame below starts 0x10 0x02, ends 0x10 0x17 and carries an error message whose
        // second byte becomes the reported number, so the expected list shows which frames
        // survived: 5 is missing, and the frame with the short length adds nothing.
        serial(0x10, 0x02, 0x02, 0x82);                         // split over two notifications
        serial(0x01, 0x81, 0x10, 0x17);
        serial(0x10, 0x02, 0x02, 0x82, 0x02, 0x82, 0x10, 0x17,  // two frames in one
                0x10, 0x02, 0x02, 0x82, 0x03, 0x83, 0x10, 0x17);
        serial(0x55, 0x00, 0x10, 0x02, 0x02, 0x82, 0x04, 0x84, 0x10, 0x17); // bytes before a frame
        serial(0x10, 0x02, 0x02, 0x82, 0x05, 0x00, 0x10, 0x17,  // wrong checksum
                0x10, 0x02, 0x02, 0x82, 0x06, 0x86, 0x10, 0x17);
        serial(0x10, 0x02, 0x01, 0x82, 0x83, 0x10, 0x17,        // length too short for a message
                0x10, 0x02, 0x02, 0x82, 0x07, 0x87, 0x10, 0x17);
        // A lone 0x02 or 0x10 before the start marker must not be taken as part of the frame that
        // follows.
        serial(0x02, 0x10, 0x02, 0x02, 0x82);                   // a stray 0x02, then a split frame
        serial(0x08, 0x88, 0x10, 0x17);
        serial(0x10, 0x10, 0x02, 0x02, 0x82);                   // a stray 0x10, then a split frame
        serial(0x09, 0x89, 0x10, 0x17);
        expect("BACtrackError 1", "BACtrackError 2", "BACtrackError 3", "BACtrackError 4", "BACtrackError 6",
                "BACtrackError 7", "BACtrackError 8", "BACtrackError 9");
    }

    @Test
    public void useCountIsAskedAndReported() {
        discover();
        assertTrue(vio.getUseCount());
        assertArrayEquals(USE_COUNT_FRAME, written());
        // The expected 300 matches the last two bytes 0x01 0x2C read high byte first.
        message(0x83, 0x01, 0x00, 0x01, 0x2C);
        expect("BACtrackUseCount 300");
    }

    @Test
    public void batteryComesFromStatusAndSettings() {
        discover();
        // With no reading yet the voltage event reports -1; after a status message it reports 64,
        // and after the settings message 90, the value of that message's last byte 0x5A.
        assertTrue(vio.getBreathalyzerBatteryVoltage());
        message(0x81, 0x41, 2, 0, 0);
        assertTrue(vio.getBreathalyzerBatteryVoltage());
        message(0x83, 16, 0, 0x5A);
        expect("BACtrackBatteryVoltage -1", "BACtrackCountdown 1", "BACtrackOnStateActive", "BACtrackBatteryLevel 1",
                "BACtrackBatteryVoltage 64", "BACtrackBatteryVoltage 90");
    }

    @Test
    public void batteryBandsFollowTheirHysteresis() {
        discover();
        // Both calls pass 3.8 V, yet the expected levels are 2 then 1, so the first reading uses
        // different bounds from later ones. After that, one 3.96 V status keeps level 1 and a
        // second raises it to 2, while a single 3.58 V reading lowers it to 0 at once.
        vio.determineIndexLevelFromVoltage(3.8f); // first reading, strict bounds
        vio.determineIndexLevelFromVoltage(3.8f); // inclusive bounds afterwards
        message(0x81, 0x51, 2, 0, 0);            // 3.96 V after 3.8: kept
        message(0x81, 0x51, 2, 0, 0);            // 3.96 V twice
        message(0x81, 0x31, 2, 0, 0);            // 3.58 V: drops at once
        assertEquals(Arrays.asList("2", "1", "1", "2", "0"), events.values("BACtrackBatteryLevel"));
    }

    @Test
    public void deviceErrorsAreReportedAndShortMessagesIgnored() {
        discover();
        message(0x82, 0x05);
        // None of the next four messages produces an event, and the short status leaves the
        // voltage unread, so the request below still reports -1.
        message(0x81, 0x41, 2, 0);       // status too short: no battery reading either
        message(0x83, 16, 0);             // settings too short
        message(0x83, 0x01, 0x00, 0x01);  // use count too short
        message(0x90, 0x00);              // unknown command
        vio.getBreathalyzerBatteryVoltage();
        expect("BACtrackError 5", "BACtrackBatteryVoltage -1");
    }

    @Test
    public void queueRunsOneCommandAtATimeAndDropsFailedStarts() {
        discover();
        // From here each queued command starts only when the test runs the previous command's
        // acknowledgement.
        List<Runnable> acknowledgements = SlowDevice.holdWriteAcknowledgements(caller);
        vio.getUseCount();
        vio.testCall();
        // testCall waits behind getUseCount, so only the use-count frame is written until its
        // acknowledgement runs; testCall then writes the same frame that startCountdown does.
        assertArrayEquals(USE_COUNT_FRAME, written());
        acknowledgements.remove(0).run();
        assertArrayEquals(COUNTDOWN_FRAME, written());

        vio.startCountdown();
        vio.getFirmwareVersion();
        // The queue is still waiting on testCall's acknowledgement, so the failing write has not
        // been tried yet.
        shadowOf(caller.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
        expect();
        acknowledgements.remove(0).run();
        // Running that acknowledgement starts startCountdown, whose write fails to start and is
        // reported and dropped; the queue then moves on to the firmware read, whose callback
        // SlowDevice passes straight through.
        expect("onCommandFailed WriteCharacteristicCommand", "BACtrackFirmwareVersion VIO 1.4");
    }

    @Test
    public void operationsTheVioLacksAreRefusedWithAWarning() {
        // These calls run without discover(), so the device has not connected.
        boolean[] answers = {vio.getSerialNumber(), vio.resetBACTimeout(), vio.getBreathalyzerTransmitPower(),
                vio.turnOnLedOne(true), vio.turnOnLedTwo(true), vio.pulseLedOne(true), vio.pulseLedTwo(true),
                vio.setLedOneIntensity(1), vio.setLedTwoIntensity(1), vio.getBreathalyzerCalibrationResults(),
                vio.getBreathalyzerProtectionBit(), vio.writeUnitsToDevice(null), vio.readUnitsFromDevice()};
        // A new boolean array is all false, so every operation must answer false.
        assertArrayEquals(new boolean[answers.length], answers);
        int warnings = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WellaFen_VIO")) {
            warnings += item.type == Log.WARN ? 1 : 0;
        }
        // Only warnings are counted, and there are 11 of them for the 13 calls.
        assertEquals(11, warnings);
    }
}
