/*
 * Stand-in for the phone around the app (Robolectric has no radio, headset or reader): Bluetooth
 * features on, and the readers in range. The start and the tests call setUp() before launching.
 */
package stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public final class Phone {
    public static final String CLASSIC_NAME = "MPOS-CB", CLASSIC_ADDRESS = "00:11:22:33:44:55";
    static final Map<String, Reader> classicReaders = new HashMap<String, Reader>();

    /** The classic reader in range. */
    public static Reader classic;

    public static void setUp() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        classicReaders.clear();
        classic = new Reader();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(CLASSIC_ADDRESS);
        shadowOf(device).setName(CLASSIC_NAME);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        classicReaders.put(CLASSIC_ADDRESS, classic);
    }

    static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
