/*
 * Makes SDK calls directly, as a library caller would, after the app has set up a reader. For
 * replies, a Calls listener replaces the app's own listener and records each reply as a string,
 * and the tests wait for given strings in that record. It also checks the Bluetooth state
 * receiver's registration and the DUKPT utility's logged output.
 */
package com.singular.mpos.sdk;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.singular.mpos.sdk.fragment.Tab_Transaction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import mpos.sdk.lib.AudioLib;
import mpos.sdk.lib.BTLib;
import mpos.sdk.lib.Calls;
import mpos.sdk.lib.util.DUKPTUtil;
import stubs.Phone;

import static com.singular.mpos.sdk.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SDK calls the app makes no button for, as a library caller makes them. */
@RunWith(RobolectricTestRunner.class)
public class SdkCallsTest {

    @Test
    public void transactionLogCountEntryAndReset() {
        MainActivity activity = start();
        connectClassic(activity);
        click(activity, R.id.btn_start_emv);
        waitForLog(Tab_Transaction.llyt_Scroll_Transaction, "Transaction Batch Data");
        // From here on, replies go to calls.list instead of the app's tab logs.
        Calls calls = new Calls();
        MainActivity.commonLib.setCommandListener(calls.listener);
        MainActivity.commonLib.cmdTransactionLogGetCount();
        // The one transaction run above leaves a count of 1.
        waitFor(() -> calls.list.contains("onTransactionLogGetCount[1]"));
        MainActivity.commonLib.cmdTransactionLogGet(0);
        // The entry read back must match the first entry the reader itself logged.
        waitFor(() -> calls.list.contains("onTransactionLogGet[" + Phone.classic.log.get(0) + "]"));
        MainActivity.commonLib.cmdTransactionLogReset();
        // A reset is answered with terminal status 0, PASS.
        waitFor(() -> calls.list.contains("onTerminalStatus[0, PASS]"));
        MainActivity.commonLib.cmdTransactionLogGetCount();
        waitFor(() -> calls.list.contains("onTransactionLogGetCount[0]"));
    }

    @Test
    public void tagsFromTheCardGoInPackagesOverAudio() {
        MainActivity activity = AudioTest.startInitialised();
        Calls calls = new Calls();
        MainActivity.commonLib.setCommandListener(calls.listener);
        ((AudioLib) MainActivity.commonLib).cmdGetTagsFromICCard("9F029F039F1A955F2A9A9C9F379F269F279F109F369F339F349F359F1E84");
        waitFor(() -> calls.list.contains("onTerminalStatus[0, PASS]"));
        // However many packages carry the request, the caller must receive exactly one reply.
        assertEquals(1, calls.list.size());
    }

    @Test
    public void listeningToTheBluetoothStateAgainKeepsOneReceiverAndStopReleasesIt() throws Exception {
        Phone.setUp();
        Application app = RuntimeEnvironment.getApplication();
        // Built straight on the application, with no activity involved.
        BTLib bt = new BTLib(app, true, true);
        bt.resumeListenBluetooth();
        Intent changed = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        // After resumeListenBluetooth, exactly one receiver for ACTION_STATE_CHANGED must be
        // registered.
        assertEquals(1, shadowOf(app).getReceiversForIntent(changed).size());
        bt.btStop();
        assertTrue(shadowOf(app).getReceiversForIntent(changed).isEmpty());
    }

    @Test
    public void dukptMainLogsTheIpekAndTheDecryptedData() {
        // Called with no arguments; the checks read only what it logged under DUKPTUtil_TAG.
        DUKPTUtil.main(new String[0]);
        List<String> logged = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(DUKPTUtil.DUKPTUtil_TAG))
            logged.add(item.msg);
        assertTrue(logged.toString(), logged.contains("IPEK=6AC292FAA1315B4D858AB3A3D7D5933A"));
        // The decrypt line must be the last one logged.
        assertTrue(logged.toString(), logged.get(logged.size() - 1).startsWith("Decrypt :"));
    }
}
