/*
 * Queues one characteristic read. Its end arrives through onCharacteristicRead, which must call
 * commandCompleted. start returns false when the stack will not issue the read.
 */
package WellaFen.Commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public class ReadCharacteristicCommand extends BLECommand {

    public ReadCharacteristicCommand(BLECommandListener listener, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super(listener, gatt, characteristic);
    }

    @Override
    protected boolean start() {
        return gatt.readCharacteristic(characteristic);
    }
}
