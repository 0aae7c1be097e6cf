/*
 * Stand-in for the phone's Bluetooth stack towards the readers in range (Robolectric shadow of
 * BluetoothDevice, listed in robolectric.properties): an RFCOMM socket to a classic reader is
 * pumped to that Reader by a ClassicLink; a socket to any other address fails to connect.
 */
package stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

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
}
