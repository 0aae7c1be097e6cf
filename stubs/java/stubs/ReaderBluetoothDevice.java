/*
 * Stand-in for the phone's Bluetooth stack towards the readers in range (Robolectric shadow of
 * BluetoothDevice, listed in robolectric.properties): an RFCOMM socket to a classic reader is
 * pumped to that Reader by a ClassicLink, a socket to any other address fails to connect; a GATT
 * connection to an LE reader runs through a LeLink, one to any other address never comes up;
 * createBond bonds and broadcasts the bond states, as a phone does.
 */
package stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

@Implements(BluetoothDevice.class)
public class ReaderBluetoothDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        Reader reader = Phone.classicReaders.get(device.getAddress());
        if (reader != null) {
            new ClassicLink(socket, reader).start();
        } else {
            shadowOf(socket).setConnectException(new IOException("no reader at " + device.getAddress()));
            socket.close();
        }
        return socket;
    }

    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
        BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback);
        Reader reader = Phone.leReaders.get(device.getAddress());
        if (reader != null)
            new LeLink(gatt, callback, reader).start();
        return gatt;
    }

    @Implementation
    @Override
    protected boolean createBond() {
        bond(BluetoothDevice.BOND_BONDING);
        Phone.settle();
        bond(BluetoothDevice.BOND_BONDED);
        Phone.bond(device);
        return true;
    }

    private void bond(int state) {
        setBondState(state);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
    }
}
