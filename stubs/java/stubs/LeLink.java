/*
 * Stand-in for the radio between the phone and an LE reader: one GATT connection to a Reader. The
 * reader offers the service, write and notify characteristics and descriptor of BLEdevice's first
 * table; the connection comes up off the app's thread, as on a phone; what the app writes reaches
 * the reader through ReaderGatt, and each reply frame goes back as characteristic changes of at
 * most 20 bytes. The thread ends when the app closes the connection.
 */
package stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.Arrays;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

class LeLink extends Thread {
    private static final UUID SERVICE = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb"),
            WRITE = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb"),
            NOTIFY = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb"),
            CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private final BluetoothGatt gatt;
    private final BluetoothGattCallback callback;
    private final Reader reader;
    private final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);

    LeLink(BluetoothGatt gatt, BluetoothGattCallback callback, Reader reader) {
        this.gatt = gatt;
        this.callback = callback;
        this.reader = reader;
        setDaemon(true);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notify);
    }

    @Override
    public void run() {
        try {
            Thread.sleep(20);
            callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            while (!shadowOf(gatt).isClosed()) {
                String reply = reader.poll();
                if (reply == null) {
                    Thread.sleep(5);
                    continue;
                }
                byte[] frame = Phone.bytes(reply);
                for (int i = 0; i < frame.length; i += 20) {
                    notify.setValue(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20)));
                    callback.onCharacteristicChanged(gatt, notify);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
