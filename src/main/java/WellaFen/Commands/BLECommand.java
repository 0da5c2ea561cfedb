/*
 * Wraps one GATT read or write so a CommandQueue can start it when its turn comes. Subclasses
 * supply start, and execute adds failure reporting around it. The listener, gatt and
 * characteristic are fixed at construction. A write sends whatever value the characteristic holds
 * when it starts, so that value must be set before the command is queued.
 */
package WellaFen.Commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * One GATT operation, run by a CommandQueue when its turn comes.
 */
public abstract class BLECommand {

    /**
     * The caller's; told of a command whose GATT operation could not start.
     */
    public interface BLECommandListener {
        void onCommandFailed(BLECommand command);
    }

    protected final BLECommandListener listener;
    protected final BluetoothGatt gatt;
    protected final BluetoothGattCharacteristic characteristic;

    protected BLECommand(BLECommandListener listener, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        this.listener = listener;
        this.gatt = gatt;
        this.characteristic = characteristic;
    }

    /**
     * Starts the GATT operation. Returns false, after telling the listener, when it could not start.
     */
    public boolean execute() {
        if (start()) {
            return true;
        }
        // With no listener, a failed start is reported only through the false return.
        if (listener != null) {
            listener.onCommandFailed(this);
        }
        return false;
    }

    protected abstract boolean start();
}
