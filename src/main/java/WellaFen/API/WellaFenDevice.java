/*
 * Defines what each breathalyzer driver offers. Requests return at once, and the answer arrives
 * later through WellaFenCallbacksFull. The proxyOn… methods are how the caller feeds its GATT
 * events in. In the C6 tests, requests return false before services are discovered. Some
 * unsupported requests return false and others throw UnsupportedOperationException, so a caller
 * has to handle both.
 */
package WellaFen.API;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * A breathalyzer driver. The caller forwards its GATT callbacks to the proxyOn… methods; the other
 * methods return false when the request could not be made.
 */
public interface WellaFenDevice {

    boolean getFirmwareVersion();

    boolean getSerialNumber();

    boolean getUseCount();

    boolean startCountdown();

    boolean resetBACTimeout();

    boolean turnOnLedOne(boolean enabled);

    boolean turnOnLedTwo(boolean enabled);

    boolean pulseLedOne(boolean enabled);

    boolean pulseLedTwo(boolean enabled);

    boolean setLedOneIntensity(int value);

    boolean setLedTwoIntensity(int value);

    boolean getBreathalyzerBatteryVoltage();

    boolean getBreathalyzerTransmitPower();

    boolean getBreathalyzerCalibrationResults();

    boolean getBreathalyzerProtectionBit();

    /**
     * The caller must forward discovery here before making requests. In the C6 tests, discovery is
     * what produces the connected and serial callbacks.
     */
    void proxyOnServicesDiscovered(BluetoothGatt gatt, int status);

    void proxyOnCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    void proxyOnCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void proxyOnCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void proxyOnDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);
}
