/*
 * Stand-in for the phone around the app (Robolectric has no radio, headset or reader): Bluetooth
 * features on, the adapter's state changes broadcast, the readers in range (a bonded classic reader
 * and an unbonded LE one) and the audio reader plugged into the headset jack. The start and the
 * tests call setUp() before launching.
 */
package stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

public final class Phone {
    public static final String CLASSIC_NAME = "MPOS-CB", CLASSIC_ADDRESS = "00:11:22:33:44:55";
    public static final String LE_NAME = "MPOS-LE", LE_ADDRESS = "00:11:22:33:44:66";
    static final Map<String, Reader> classicReaders = new HashMap<String, Reader>();
    static final Map<String, Reader> leReaders = new HashMap<String, Reader>();
    static final List<String> inRange = new ArrayList<String>();
    private static final Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();

    /** The readers in range; audio is the one in the jack, null when nothing there answers. */
    public static Reader classic, le, audio;

    public static void setUp() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        classicReaders.clear();
        leReaders.clear();
        inRange.clear();
        bonded.clear();
        classic = new Reader();
        le = new Reader();
        bond(put(CLASSIC_ADDRESS, CLASSIC_NAME, BluetoothDevice.DEVICE_TYPE_CLASSIC, classic));
        put(LE_ADDRESS, LE_NAME, BluetoothDevice.DEVICE_TYPE_LE, le);
        audio = new Reader();
        AudioJack.reset();
        setHeadset(true);
    }

    /** Plugs the headset jack in or out; the state is a sticky broadcast, as on a phone. */
    public static void setHeadset(boolean plugged) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
                .putExtra("state", plugged ? 1 : 0));
    }

    /** Puts a reader in range: an LE one answers over GATT, any other over RFCOMM only. */
    public static BluetoothDevice put(String address, String name, int type, Reader reader) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(type);
        (type == BluetoothDevice.DEVICE_TYPE_LE ? leReaders : classicReaders).put(address, reader);
        inRange.add(address);
        return device;
    }

    static synchronized void bond(BluetoothDevice device) {
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        bonded.add(device);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<BluetoothDevice>(bonded));
    }

    /** Turns the adapter off or on through its intermediate state, broadcasting each change. */
    public static void setBluetooth(boolean on) {
        int[] states = on ? new int[] {BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON}
                : new int[] {BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF};
        for (int state : states) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(state);
            stateChanged(state);
            settle();
        }
    }

    /** Broadcasts the adapter's new state, as the phone does on every change. */
    static void stateChanged(int state) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }

    /** Waits until the app's main thread has handled what was sent to it. */
    static void settle() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        for (int i = 0; i < 400 && !Looper.getMainLooper().getQueue().isIdle(); i++) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
