/*
 * Stand-in for the phone's adapter (Robolectric shadow of BluetoothAdapter, listed in
 * robolectric.properties): switching it on is broadcast, and every reader in range answers an LE
 * scan, on the main thread.
 */
package stubs;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class ReaderBluetoothAdapter extends ShadowBluetoothAdapter {

    @Implementation
    @Override
    protected boolean enable() {
        boolean enabled = super.enable();
        Phone.stateChanged(BluetoothAdapter.STATE_ON);
        return enabled;
    }

    @Implementation
    @Override
    protected boolean startLeScan(final BluetoothAdapter.LeScanCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (String address : Phone.inRange)
                    callback.onLeScan(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), -60, new byte[0]);
            }
        });
        return super.startLeScan(callback);
    }
}
