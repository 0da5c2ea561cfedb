/*
 * Queues a write of the characteristic's current value. Its end arrives through
 * onCharacteristicWrite, which must call commandCompleted. A false start makes the queue drop it.
 */
package WellaFen.Commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public class WriteCharacteristicCommand extends BLECommand {

    public WriteCharacteristicCommand(BLECommandListener listener, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super(listener, gatt, characteristic);
    }

    @Override
    protected boolean start() {
        return gatt.writeCharacteristic(characteristic);
    }
}
