/*
 * Holds back characteristic-write acknowledgements so a test can release them one at a time in its
 * own order. The shadow GATT gets a replacement callback that stores each write acknowledgement as
 * a Runnable in the returned list, while read callbacks still reach the caller at once.
 */
package WellaFen;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.List;

/** A device that acknowledges writes only when the test runs the acknowledgements it holds. */
public class SlowDevice {

    public static List<Runnable> holdWriteAcknowledgements(final Example.Caller caller) {
        final List<Runnable> acknowledgements = new ArrayList<Runnable>();
        shadowOf(caller.gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // Captures this callback's arguments, and the caller hears nothing until the test
                // runs the entry; entries stay in arrival order.
                acknowledgements.add(() -> caller.onCharacteristicWrite(gatt, characteristic, status));
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                caller.onCharacteristicRead(gatt, characteristic, status);
            }
        });
        return acknowledgements;
    }
}
