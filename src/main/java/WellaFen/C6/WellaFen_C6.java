/*
 * Drives a breathalyzer over Bluetooth LE through an Android BluetoothGatt, turning public
 * requests into characteristic reads and writes and turning GATT callbacks into events on a
 * WellaFenCallbacksFull listener. Requests go through enqueue into a FIFO guarded by commandLock;
 * the head is the operation in flight, and it stays there until its proxy callback removes it and
 * processQueue starts the next. After service discovery a serial-number read is queued and
 * notifications are enabled on the MESSAGE characteristic, with descriptorWritePending holding the
 * queue until proxyOnDescriptorWrite. Notifications on MESSAGE are decoded by their first byte
 * into countdown, blow, result, error, battery and use-count events.
 */
package WellaFen.C6;

import WellaFen.API.WellaFenCallbacksFull;
import WellaFen.API.WellaFenDevice;
import WellaFen.C6.ble.BreathalyzerCommand;
import WellaFen.C6.ble.BreathalyzerService;
import WellaFen.C6.ble.DescriptorUuids;
import WellaFen.C6.ble.GattUuids;
import WellaFen.Constants.BACTrackDeviceType;
import WellaFen.util.ByteFormat;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

public class WellaFen_C6 implements WellaFenDevice {
	private final Context context;
	private final WellaFenCallbacksFull callbacks;
	private boolean connected = false;
	private boolean closed = false;
	/**
	 * Compared with the first byte of the serial-number value to choose the C6 or C8 type reported
	 * through BACtrackConnected.
	 */
	private int c6SerialPrefix = 0x30;
	private int c8SerialPrefix = 0x31;

	private BluetoothGatt gatt;
	private boolean initialized;
	/**
	 * Set only after the notification descriptor write was issued successfully in
	 * proxyOnServicesDiscovered; requestRead refuses every read while it is false.
	 */
	private boolean notificationsEnabled;
	public static final String BREATHALYZER_ADVERTISED_NAME = "C_Family";
	/**
	 * Previous voltage and level index used for band hysteresis; the constructor sets both to -1
	 * so the first reading is banded by absolute thresholds alone.
	 */
	private float lastVoltage;
	private int batteryLevelIndex;
    /**
     * Pending GATT operations in FIFO order; the head is the one in flight and leaves the queue
     * only when its callback arrives or its start fails.
     */
    private Queue<QueuedCommand> commandQueue;
	ReentrantLock commandLock;
	/**
	 * While true, processQueue starts nothing, so no read or write is issued during the
	 * outstanding notification descriptor write.
	 */
	private boolean descriptorWritePending = false;

	private enum CommandType {
		readCharacteristic,
		writeCharacteristic
	}

	/**
	 * One pending operation; value is used only by writes, because processQueue copies it into the
	 * characteristic right before writing.
	 */
	private final class QueuedCommand {
		public final CommandType type;
		public final BluetoothGattCharacteristic characteristic;
		public final byte[] value;

		public QueuedCommand(CommandType type, BluetoothGattCharacteristic characteristic, byte[] value) {
			this.type = type;
			this.characteristic = characteristic;
			this.value = value;
		}
	}

	public WellaFen_C6(Context context, BluetoothGatt gatt, WellaFenCallbacksFull callbacks) {
        this.commandQueue = new LinkedList<QueuedCommand>();
        this.commandLock = new ReentrantLock();

		this.context = context;
		this.callbacks = callbacks;
		this.gatt = gatt;
		this.initialized = true;
		this.lastVoltage = -1;
		this.batteryLevelIndex = -1;
	}

	@Override
	public boolean getFirmwareVersion() {
		return requestRead(BreathalyzerService.DEVICE_INFORMATION, GattUuids.FIRMWARE_VERSION);
	}

	@Override
	public boolean getSerialNumber() {
		return requestRead(BreathalyzerService.DEVICE_INFORMATION, GattUuids.SERIAL_NUMBER);
	}

	@Override
	public boolean getUseCount() {
		return sendBytes(BreathalyzerCommand.USE_COUNT);
	}

	@Override
	public boolean startCountdown() {
		return sendBytes(BreathalyzerCommand.START_COUNTDOWN);
	}

	/**
	 * These operations report false without contacting the device, while the ones that throw
	 * UnsupportedOperationException fail at the call instead.
	 */
	@Override
	public boolean resetBACTimeout() {
		return false;
	}

	@Override
	public boolean turnOnLedOne(boolean enabled) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean turnOnLedTwo(boolean enabled) {
		return false;
	}

	@Override
	public boolean pulseLedOne(boolean enabled) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean pulseLedTwo(boolean enabled) {
		return false;
	}

	@Override
	public boolean setLedOneIntensity(int value) {
		return false;
	}

	@Override
	public boolean setLedTwoIntensity(int value) {
		return false;
	}

	@Override
	public boolean getBreathalyzerBatteryVoltage() {
		return sendBytes(BreathalyzerCommand.BATTERY_VOLTAGE);
	}

	@Override
	public boolean getBreathalyzerTransmitPower() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean getBreathalyzerCalibrationResults() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean getBreathalyzerProtectionBit() {
		throw new UnsupportedOperationException();
	}


	/**
	 * Maps a voltage to a level index 0 to 4 and reports it; once a level exists it changes only
	 * when the current and previous voltages both lie in the same band.
	 */
	public void determineIndexLevelFromVoltage(float voltage) {
		if (this.batteryLevelIndex < 0) {
			if (voltage < 1f)
				this.batteryLevelIndex = 0;
			else if (voltage < 1.25f)
				this.batteryLevelIndex = 1;
			else if (voltage < 1.5f)
				this.batteryLevelIndex = 2;
			else if (voltage < 1.6f)
				this.batteryLevelIndex = 3;
			else
				this.batteryLevelIndex = 4;
		} else {
			// Example: level 2 with last 1.4 V and new 1.55 V matches no branch, so the level
			// stays 2; a following 1.55 V reading has both values in the 1.5 to 1.6 band and moves
			// it to 3.
			if (voltage <= 1f && this.lastVoltage <= 1f)
				this.batteryLevelIndex = 0;
			else if (voltage > 1f && this.lastVoltage > 1f && voltage <= 1.25f && this.lastVoltage <= 1.25f)
				this.batteryLevelIndex = 1;
			else if (voltage > 1.25f && this.lastVoltage > 1.25f && voltage <= 1.5f && this.lastVoltage <= 1.5f)
				this.batteryLevelIndex = 2;
			else if (voltage > 1.5f && this.lastVoltage > 1.5f && voltage <= 1.6f && this.lastVoltage <= 1.6f)
				this.batteryLevelIndex = 3;
			else if (voltage > 1.6f && this.lastVoltage > 1.6f)
				this.batteryLevelIndex = 4;
		}

		this.lastVoltage = voltage;
		this.callbacks.BACtrackBatteryLevel(this.batteryLevelIndex);
	}

	/**
	 * Same banding and hysteresis as determineIndexLevelFromVoltage; this is the variant the
	 * battery-voltage response calls.
	 */
	public void sendBatteryLevelEvent(float voltage) {
		if (this.batteryLevelIndex < 0) {
			if (voltage < 1f)
				this.batteryLevelIndex = 0;
			else if (voltage < 1.25f)
				this.batteryLevelIndex = 1;
			else if (voltage < 1.5f)
				this.batteryLevelIndex = 2;
			else if (voltage < 1.6f)
				this.batteryLevelIndex = 3;
			else
				this.batteryLevelIndex = 4;
		} else {
			if (voltage <= 1f && this.lastVoltage <= 1f)
				this.batteryLevelIndex = 0;
			else if (voltage > 1f && this.lastVoltage > 1f && voltage <= 1.25f && this.lastVoltage <= 1.25f)
				this.batteryLevelIndex = 1;
			else if (voltage > 1.25f && this.lastVoltage > 1.25f && voltage <= 1.5f && this.lastVoltage <= 1.5f)
				this.batteryLevelIndex = 2;
			else if (voltage > 1.5f && this.lastVoltage > 1.5f && voltage <= 1.6f && this.lastVoltage <= 1.6f)
				this.batteryLevelIndex = 3;
			else if (voltage > 1.6f && this.lastVoltage > 1.6f)
				this.batteryLevelIndex = 4;
		}

		this.lastVoltage = voltage;
		this.callbacks.BACtrackBatteryLevel(this.batteryLevelIndex);
	}

	public void doCallbacksForMessageData(byte[] messageData) {
		// Dispatches on the first byte and ignores any first byte with no case; each case reads
		// fixed indexes, so the frame must be at least that long.
		switch (messageData[0]) {
			// test progress event
			case -128: {
				// Byte 1 selects the test phase and byte 2 carries the countdown or blow counter.
				byte messageType = messageData[1];
				byte counter = messageData[2];
				switch (messageType) {
					case 1:
						this.callbacks.BACtrackCountdown(counter);
						return;
					case 2:
						this.callbacks.BACtrackStart();
						return;
					case 3:
						this.callbacks.BACtrackBlow();
						// When the blow counter reaches 1, BACtrackAnalyzing is posted to the main
						// looper 1100 ms later, whichever thread delivered the notification.
						if (counter == 1) {
							Handler handler = new Handler(Looper.getMainLooper());
							handler.postDelayed(new Runnable() {
								public final void run() {
									WellaFen_C6.this.callbacks.BACtrackAnalyzing();
								}
							}, 1100L);
						}
						return;
					case 6:
						// Result is big-endian in bytes 3 and 4, in thousandths: bytes 0x00, 0x50
						// give 80, reported as 0.080.
						int lsb = messageData[4] & 0xFF;
						int msb = (messageData[3] & 0xFF) * 256;
						float bac = (msb + lsb) / 1000.0f;
						this.callbacks.BACtrackResults(bac);
						return;
					case 7:
					case 8:
					case 9:
					case 10:
					case 11:
					case 12:
					// These types pass through unchanged as the error code; type 13 and any
					// unlisted type produce no callback.
					case 14:
					case 15:
						this.callbacks.BACtrackError(messageType);
						return;
					case 13:
						return;
				}
				return;
			}
			// battery voltage response
			case -120: {
				// Little-endian thousandths in bytes 1 and 2: bytes 0x10, 0x0E give 14*256+16 =
				// 3600, so 3.6 V.
				int lsb = messageData[1] & 0xFF;
				int msb = (messageData[2] & 0xFF) * 256;
				float voltage = (msb + lsb) / 1000.0f;
				sendBatteryLevelEvent(voltage);
				// Linear scale from 3.0 V to 4.2 V: 3.6 V gives 0.6/1.2/0.01 = 50; voltages
				// outside that range give values below 0 or above 100 before the byte cast.
				byte percent = (byte) ((voltage - 3.0f) / (4.2f - 3.0f) / 0.01f);
				this.callbacks.BACtrackBatteryVoltage(percent);
				return;
			}
			// use count response
			case -123: {
				// Big-endian count in bytes 1 and 2: bytes 0x01, 0x2C give 300.
				int count = (messageData[1] & 0xFF) * 256 + (messageData[2] & 0xFF);
				this.callbacks.BACtrackUseCount(count);
				return;
			}
		}
	}

	@Override
	public void proxyOnCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		UUID characteristicUuid = characteristic.getUuid();
		byte[] valueRead = characteristic.getValue();
		// A notification with no value ends the in-flight command instead of being decoded.
		if (valueRead == null) {
			completeCommand();
			return;
		}
		if (characteristicUuid.equals(GattUuids.MESSAGE)) {
			doCallbacksForMessageData(valueRead);
			return;
		}
	}

	@Override
	public void proxyOnCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		// The status is not examined: every write callback pops the head and starts the next
		// command.
		completeCommand();
	}

	@Override
	public void proxyOnDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		this.commandLock.lock();
		try {
			// Clearing the flag and running the queue starts whatever was queued during the
			// descriptor write, such as the serial-number read from service discovery.
			descriptorWritePending = false;
			processQueue();
		} finally {
			commandLock.unlock();
		}
	}

	@Override
	public void proxyOnCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		UUID characteristicUuid = characteristic.getUuid();
		byte[] valueRead = characteristic.getValue();
		if (valueRead == null) {
			completeCommand();
			return;
		}
		if (characteristicUuid.equals(GattUuids.FIRMWARE_VERSION)) {
			String firmwareString = new String(valueRead);
			this.callbacks.BACtrackFirmwareVersion(firmwareString);
		} else if (characteristicUuid.equals(GattUuids.SERIAL_HEX)) {
			String serialNumberHex = ByteFormat.toSerialHex(valueRead);
			this.callbacks.BACtrackSerial(serialNumberHex);
		} else if (characteristicUuid.equals(GattUuids.TRANSMIT_POWER)) {
			// Raw codes 0 to 3 map to -23, -6, 0 and 4; any other code reports 0.
			byte transmitPower = 0;
			switch (valueRead[0]) {
				case 0: {
					transmitPower = -23;
					break;
				}
				case 1: {
					transmitPower = -6;
					break;
				}
				case 2: {
					transmitPower = 0;
					break;
				}
				case 3: {
					transmitPower = 4;
					break;
				}
			}
			this.callbacks.BACtrackTransmitPower(transmitPower);
		} else if (characteristicUuid.equals(GattUuids.CALIBRATION_RESULTS)) {
			this.callbacks.BACtrackCalibrationResults(valueRead);
		} else if (characteristicUuid.equals(GattUuids.PROTECTION_BITS)) {
			this.callbacks.BACtrackProtectionBit(valueRead);
		} else if (characteristicUuid.equals(GattUuids.SERIAL_NUMBER)) {
			// the first serial character tells the device model
			if (valueRead[0] == c6SerialPrefix) {
				// A first byte matching neither prefix reports neither a connection nor a serial;
				// new String decodes with the platform default charset.
				this.callbacks.BACtrackConnected(BACTrackDeviceType.BACTrackDeviceType_C6);
				String serialNumberString = new String(valueRead);
				this.callbacks.BACtrackSerial(serialNumberString);
			}
			else if (valueRead[0] == c8SerialPrefix) {
				this.callbacks.BACtrackConnected(BACTrackDeviceType.BACTrackDeviceType_C8);
				String serialNumberString = new String(valueRead);
				this.callbacks.BACtrackSerial(serialNumberString);
			}
		}

		// The head is removed for every read result, including UUIDs not matched above, so the
		// queue never stalls on a read. An empty queue, as after a read the caller made itself, is
		// left alone.
		this.commandLock.lock();
		try {
			commandQueue.poll();
			processQueue();
		} finally {
			commandLock.unlock();
		}
	}

	@Override
	public void proxyOnServicesDiscovered(BluetoothGatt gatt, int status) {
		// Uses the gatt given to the constructor rather than the callback parameter.
		BluetoothGattService deviceInfoService = this.gatt.getService(BreathalyzerService.DEVICE_INFORMATION);
		if (deviceInfoService != null) {
			BluetoothGattCharacteristic serialCharacteristic = deviceInfoService.getCharacteristic(GattUuids.SERIAL_NUMBER);
			// This read goes through the queue like any other. Its result arrives in
			// proxyOnCharacteristicRead and reports the connected device type.
			enqueue(CommandType.readCharacteristic, serialCharacteristic, null);
		}

		BluetoothGattService mainService = this.gatt.getService(BreathalyzerService.BREATHALYZER);
		try {
			// Blocks the callback thread for one second; an interrupt is not swallowed but
			// re-flagged on the thread.
			Thread.sleep(1000);
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		}
		if (mainService == null) {
			return;
		}
		BluetoothGattCharacteristic characteristic = mainService.getCharacteristic(GattUuids.MESSAGE);
		if (characteristic == null) {
			return;
		}
		boolean success = this.gatt.setCharacteristicNotification(characteristic, true);
		if (!success) {
			return;
		}
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(DescriptorUuids.CLIENT_CHARACTERISTIC_CONFIG);
		if (descriptor == null) {
			return;
		}
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		// Raised before writeDescriptor so that commands queued from here on wait for
		// proxyOnDescriptorWrite.
		descriptorWritePending = true;
		success = this.gatt.writeDescriptor(descriptor);
		try {
			Thread.sleep(1000);
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		}
		if (!success) {
			return;
		}
		// Reached only when writeDescriptor returned true; otherwise requestRead keeps refusing
		// reads.
		this.notificationsEnabled = true;
	}

	private boolean requestRead(UUID serviceUuid, UUID characteristicUuid) {
		// Both gates must pass and the service and characteristic must exist, or nothing is queued
		// and false is returned.
		if (!this.initialized) {
			return false;
		}
		if (!this.notificationsEnabled) {
			return false;
		}

		BluetoothGattService service = this.gatt.getService(serviceUuid);
		if (service == null) {
			return false;
		}

		BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
		if (characteristic == null) {
			return false;
		}

		enqueue(CommandType.readCharacteristic, characteristic, null);
		return true;
	}

	private void enqueue(CommandType type, BluetoothGattCharacteristic characteristic, byte[] value) {
		this.commandLock.lock();
		try {
			this.commandQueue.add(new QueuedCommand(type, characteristic, value));
			// Processing starts only when the new command is alone; otherwise the callback of the
			// in-flight head drives the queue forward.
			if (this.commandQueue.size() == 1) {
				processQueue();
			}
		} finally {
			commandLock.unlock();
		}
	}

	// Takes the finished head off the queue and starts the next one, holding the lock that enqueue
	// holds.
	private void completeCommand() {
		this.commandLock.lock();
		try {
			// remove throws NoSuchElementException on an empty queue, unlike the poll used after
			// reads.
			commandQueue.remove();
			processQueue();
		} finally {
			commandLock.unlock();
		}
	}

	// Starts the next queued GATT operation; failed ones are dropped.
	private void processQueue() {
		// Loops past commands whose start call returns false, so a failed read followed by a good
		// write still starts the write.
		while (!this.commandQueue.isEmpty() && !this.descriptorWritePending) {
			QueuedCommand nextCommand = this.commandQueue.element();
			if (nextCommand.type.equals(CommandType.writeCharacteristic)) {
				// The characteristic is shared by all queued writes, so each one sets its own bytes.
				nextCommand.characteristic.setValue(nextCommand.value);
				if (this.gatt.writeCharacteristic(nextCommand.characteristic)) {
					return;
				}
				this.commandQueue.remove();
				continue;
			} else if (!nextCommand.type.equals(CommandType.readCharacteristic) || this.gatt.readCharacteristic(nextCommand.characteristic)) {
				return;
			}
			commandQueue.remove();
		}
	}

	/**
	 * Unlike requestRead, writes are not gated on initialized or notificationsEnabled, only on the
	 * MESSAGE characteristic existing.
	 */
	private boolean sendBytes(byte[] bytes) {
		BluetoothGattService service = gatt.getService(BreathalyzerService.BREATHALYZER);
		BluetoothGattCharacteristic characteristic = null;

		if (service != null) {
			characteristic = service.getCharacteristic(GattUuids.MESSAGE);
		}

		if (characteristic == null) {
			return false;
		}

		// Sets the value now only to check it is accepted; processQueue sets it again from the
		// stored bytes when this command reaches the head.
		boolean success = characteristic.setValue(bytes);
		if (!success) {
			return false;
		}

		// A write with response: proxyOnCharacteristicWrite then fires and pops this command off the
		// queue.
		characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		enqueue(CommandType.writeCharacteristic, characteristic, bytes);
		return true;
	}
}
