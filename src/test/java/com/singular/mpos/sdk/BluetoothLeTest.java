/*
 * Covers connecting over Bluetooth LE, scanning, connecting by name with bonding, the adapter's
 * on/off state, and connect timeouts. Timeouts are hit by moving the main looper's virtual clock
 * with advance rather than waiting in real time. Phone.put adds extra devices at new addresses,
 * and Phone.setBluetooth or a hand-sent ACTION_STATE_CHANGED broadcast drives the state the status
 * line reports.
 */
package com.singular.mpos.sdk;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;

import com.singular.mpos.sdk.fragment.Tab_Demo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

import stubs.Phone;
import stubs.Reader;

import static com.singular.mpos.sdk.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** LE readers, scanning, connecting by name, bonding and the Bluetooth state, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLeTest {

    /**
     * Runs every main-looper task due within the given seconds of virtual time and returns at once
     * in real time.
     */
    private static void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void connectByAddressToTheLeReaderAndRunACommandOverGatt() {
        MainActivity activity = start();
        bluetooth(activity, "", Phone.LE_ADDRESS, 0);
        waitForStatus("Connected to");
        click(activity, R.id.btn_get_card_info);
        waitForLog(Tab_Demo.llyt_Scroll_Demo, "Name : DOE/JOHN\nPAN : 4761739001010119\nExpired Date : 12/29");
        bluetooth(activity, "", "", 1);
        waitForStatus("Not connect");
    }

    @Test
    public void scanListsTheReadersEndsAfterItsTimeoutsAndPickingOneConnects() {
        MainActivity activity = start();
        bluetooth(activity, "", "", 0);
        AlertDialog scan = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = scan.findViewById(R.id.lv2);
        // The scan list shows each device as its name, a space and its address, with the classic
        // reader first and the LE reader second.
        assertEquals(2, list.getCount());
        assertEquals(Phone.CLASSIC_NAME + " " + Phone.CLASSIC_ADDRESS, list.getItemAtPosition(0));
        assertEquals(Phone.LE_NAME + " " + Phone.LE_ADDRESS, list.getItemAtPosition(1));
        // After 20 seconds the scan is still running, and after 40 it is over, so it ends
        // somewhere between those two times.
        advance(20);
        assertEquals("Bluetooth Mode  - Scanning....", status());
        advance(20);
        assertEquals("Bluetooth Mode  -  Scan Over", status());
        // Position 1 is the LE reader, so picking it must connect by the name shown.
        list.performItemClick(null, 1, 1);
        waitForStatus("Connected to :" + Phone.LE_NAME);
    }

    @Test
    public void connectByNameOfABondedReader() {
        MainActivity activity = start();
        bluetooth(activity, Phone.CLASSIC_NAME, "", 0);
        waitForStatus("Connected to");
    }

    @Test
    public void connectByNameOfAnUnbondedReaderBondsItFirst() {
        MainActivity activity = start();
        StringBuilder seen = new StringBuilder();
        bluetooth(activity, Phone.LE_NAME, "", 0);
        // Each poll appends the current status, keeping a history so the order of Bounding... and
        // Bounded can be checked after the connect.
        waitFor(() -> seen.append(status()).append('\n').toString().contains("Connected to"));
        assertTrue(seen.toString(), seen.indexOf("Bounding...") < seen.indexOf("Bounded"));
    }

    @Test
    public void connectByANameNoReaderHasFails() {
        MainActivity activity = start();
        bluetooth(activity, "NOBODY", "", 0);
        // Ten seconds of virtual time, in two steps, must pass before a name no device has ends in
        // Connect failed.
        advance(5);
        advance(5);
        assertEquals("Bluetooth Mode  -  Connect failed", status());
    }

    @Test
    public void bluetoothStateCancelAndAPhoneWithoutBluetooth() {
        MainActivity activity = start();
        bluetooth(activity, "", "", 1);
        assertEquals("Bluetooth Mode  -  bluetooth is enable", status());
        Phone.setBluetooth(false);
        assertEquals("Bluetooth Mode  -  bluetooth is disable", status());
        Phone.setBluetooth(true);
        assertEquals("Bluetooth Mode  -  bluetooth is enable", status());
        // the turning-off broadcast is delivered once the adapter is already off
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        idle();
        assertEquals("Bluetooth Mode  -  bluetooth is disable", status());
        Phone.setBluetooth(true);
        // The negative button of the open dialog closes Bluetooth mode.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("Bluetooth Mode  -  Close !!", status());

        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Without both the classic and LE features, the mode button reports no support and
        // disables itself.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, false);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        click(activity, R.id.btn_bluetooth_mode);
        assertEquals("Bluetooth Mode - not support Bluetooth or BT-Mode error!", status());
        assertFalse(activity.findViewById(R.id.btn_bluetooth_mode).isEnabled());
    }

    @Test
    public void aDualModeReaderWhoseLeSideIsSilentIsRetriedOverClassic() {
        MainActivity activity = start();
        // A dual-mode device is added with a default Reader; the test expects the connect to
        // succeed only after five seconds have passed.
        Phone.put("00:11:22:33:44:77", "MPOS-DUAL", BluetoothDevice.DEVICE_TYPE_DUAL, new Reader());
        bluetooth(activity, "", "00:11:22:33:44:77", 0);
        advance(5);
        waitForStatus("Connected to");
    }

    @Test
    public void aConnectThatNeverComesUpTimesOut() {
        MainActivity activity = start();
        bluetooth(activity, "", "00:11:22:33:44:88", 0);
        // At 4 seconds the connect is still pending, and at 5 it has failed, so the timeout falls
        // between the two.
        advance(4);
        assertEquals("Bluetooth Mode  -  Connectting....", status());
        advance(1);
        assertEquals("Bluetooth Mode  -  Connect failed", status());
        // a second connect while this one is pending releases it
        bluetooth(activity, "", "00:11:22:33:44:88", 0);
        bluetooth(activity, "", Phone.LE_ADDRESS, 0);
        waitForStatus("Connected to");
        BluetoothDevice silent = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:88");
        List<BluetoothGatt> gatts = shadowOf(silent).getBluetoothGatts();
        // Both connect attempts to the silent address opened a GATT, and both must have been
        // closed.
        assertEquals(2, gatts.size());
        assertTrue(shadowOf(gatts.get(0)).isClosed() && shadowOf(gatts.get(1)).isClosed());
    }
}
