/*
 * Stand-in for the phone's GATT client towards an LE reader (Robolectric shadow of BluetoothGatt,
 * listed in robolectric.properties): a characteristic the app writes also reaches the reader.
 */
package stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class ReaderGatt extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt gatt;

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        boolean written = super.writeCharacteristic(characteristic);
        Reader reader = Phone.leReaders.get(gatt.getDevice().getAddress());
        if (written && reader != null)
            reader.write(characteristic.getValue());
        return written;
    }
}
