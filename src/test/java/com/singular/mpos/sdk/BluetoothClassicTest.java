/*
 * Runs each tab's buttons against the reader over Bluetooth classic, starting from a fresh launch
 * and a connect by address. Every test starts with Ui.start, connects through connectClassic, then
 * waits for an expected line in a tab's log. Flags on Phone.classic are flipped mid-test to make
 * the reader answer with a card not swiped, a card removed, or a transaction log entry.
 */
package com.singular.mpos.sdk;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.singular.mpos.sdk.fragment.Tab_Debug;
import com.singular.mpos.sdk.fragment.Tab_Demo;
import com.singular.mpos.sdk.fragment.Tab_Device_Info;
import com.singular.mpos.sdk.fragment.Tab_Transaction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Phone;

import static com.singular.mpos.sdk.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The reader over Bluetooth classic, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothClassicTest {

    @Test
    public void connectByAddressThenDisconnect() {
        MainActivity activity = start();
        // An address of five groups, not the six a Bluetooth address has, fails at once; the
        // status is read with no wait.
        bluetooth(activity, "", "00:11:22:33:44", 0);
        assertEquals("Bluetooth Mode - Connect to 00:11:22:33:44 fail", status());
        connectClassic(activity);
        bluetooth(activity, "", "", 1);
        waitForStatus("Not connect");
    }

    @Test
    public void demoTab() {
        MainActivity activity = start();
        connectClassic(activity);
        click(activity, R.id.btn_get_terminal_version);
        waitForLog(Tab_Demo.llyt_Scroll_Demo, ">> MPOS-R1 FW 1.4");
        click(activity, R.id.btn_get_mag_card);
        waitForLog(Tab_Demo.llyt_Scroll_Demo, "T3=;4761739001010119=0000?");
        String log = text(Tab_Demo.llyt_Scroll_Demo);
        // One swipe fills all three tracks; only track 3 is waited on, so the whole log is read
        // after it arrives.
        assertTrue(log, log.contains("T1=%B4761739001010119^DOE/JOHN^29121010000000000000?"));
        assertTrue(log, log.contains("T2=;4761739001010119=29121010000000000?"));
        // After this the reader reports no swipe, so the next request ends in status 5.
        Phone.classic.swiped = false;
        click(activity, R.id.btn_get_mag_card);
        waitForLog(Tab_Demo.llyt_Scroll_Demo, ">> 5 ; MagCard not swipe");
        click(activity, R.id.btn_get_card_info);
        waitForLog(Tab_Demo.llyt_Scroll_Demo, "Expired Date : 12/29");
        log = text(Tab_Demo.llyt_Scroll_Demo);
        assertTrue(log, log.contains("Name : DOE/JOHN\nPAN : 4761739001010119\n"));
        click(activity, R.id.btn_cancel);
        waitForLog(Tab_Demo.llyt_Scroll_Demo, ">>>>>> Cancel.\n>> 0 ; PASS");
    }

    @Test
    public void tradeTabRunsAWholeTransaction() {
        MainActivity activity = start();
        connectClassic(activity);
        ((EditText) activity.findViewById(R.id.et_amount)).setText("12.34");
        click(activity, R.id.btn_start_emv);
        waitForLog(Tab_Transaction.llyt_Scroll_Transaction, "Transaction Batch Data");
        String log = text(Tab_Transaction.llyt_Scroll_Transaction);
        assertTrue(log, log.contains(">> 6 ; Processing\n"));
        assertTrue(log, log.contains(">> Select Aid :[A0000000031010, A0000000032010]"));
        // The PIN entry's PASS is followed by four asterisk lines in the log.
        assertTrue(log, log.contains(">>>>>> Start Pin Entry.\n>> 0 ; PASS\n*\n*\n*\n*\n"));
        assertTrue(log, log.contains("[9F02](Amount, Authorised (Numeric))\n000000001234\n"));
        assertTrue(log, log.contains("[9F03](Amount, Other (Numeric))\n000000000100\n"));
        assertTrue(log, log.contains("[5A](Application Primary Account Number (PAN))\n4761739001010119\n"));
        assertTrue(log, log.contains("SFI=12\n>> Send Transaction Online Process Result : 8A023030"));
        assertTrue(log, log.contains(">> 2 ; Online approved\n"));
        // The start button is expected to be enabled again once the transaction has ended.
        assertTrue(activity.findViewById(R.id.btn_start_emv).isEnabled());
        // One finished transaction leaves exactly one entry in the reader's transaction log.
        assertEquals(1, Phone.classic.log.size());
    }

    @Test
    public void tradeTabCancelAndAmountOutOfRange() {
        MainActivity activity = start();
        connectClassic(activity);
        ((EditText) activity.findViewById(R.id.et_amount)).setText("42949672.96");
        // Fills the log to 500 views, so the test can check that adding the error line keeps the
        // count at 500.
        for (int i = 0; i < 500; i++)
            Tab_Transaction.llyt_Scroll_Transaction.addView(new TextView(activity));
        click(activity, R.id.btn_start_emv);
        // Still 500 after the error line was added, so the oldest view must have been dropped.
        assertEquals(500, Tab_Transaction.llyt_Scroll_Transaction.getChildCount());
        assertTrue(text(Tab_Transaction.llyt_Scroll_Transaction)
                .endsWith(">>>>>> Amount or Cashback Amount error (0.00 ~ 42949672.95)\n"));
        // The out-of-range entry is rewritten to the upper bound, 42949672.95.
        assertEquals("42949672.95", ((EditText) activity.findViewById(R.id.et_amount)).getText().toString());
        click(activity, R.id.btn_emv_cancel);
        waitForLog(Tab_Transaction.llyt_Scroll_Transaction, ">>>>>> Cancel Transaction.\n>> 0 ; PASS");
    }

    @Test
    public void debugTab() {
        MainActivity activity = start();
        connectClassic(activity);
        click(activity, R.id.btn_get_pin);
        waitForLog(Tab_Debug.llyt_Scroll_Debug, ">> pin : 1234");
        click(activity, R.id.btn_icc_status);
        waitForLog(Tab_Debug.llyt_Scroll_Debug, ">> Status : Card inserted");
        // Card access before power on is expected to fail with status 20.
        click(activity, R.id.btn_icc_access);
        waitForLog(Tab_Debug.llyt_Scroll_Debug, ">> 20 ; Smart card APDU error");
        click(activity, R.id.btn_icc_power_on);
        waitForLog(Tab_Debug.llyt_Scroll_Debug, ">> ATR : 3B6800000073C84013009000");
        click(activity, R.id.btn_icc_access);
        waitForLog(Tab_Debug.llyt_Scroll_Debug, ">> R-APDU : 6A82");
        click(activity, R.id.ibtn_icc_access);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Picks entry 1 of the APDU picker, so the next access sends a different command and gets
        // a longer R-APDU.
        picker.getListView().performItemClick(null, 1, 1);
        click(activity, R.id.btn_icc_access);
        waitForLog(Tab_Debug.llyt_Scroll_Debug, ">> R-APDU : 6F098407A00000000310109000");
        click(activity, R.id.btn_icc_power_off);
        waitForLog(Tab_Debug.llyt_Scroll_Debug, ">>>>>> ICC Power Off.\n>> 0 ; PASS");
    }

    @Test
    public void aCardCommandWithoutACardGetsTheReadersStatus() {
        MainActivity activity = start();
        connectClassic(activity);
        // With no card inserted, power on must report the reader's status 18, not an ATR.
        Phone.classic.inserted = false;
        click(activity, R.id.btn_icc_power_on);
        waitForLog(Tab_Debug.llyt_Scroll_Debug, ">>>>>> ICC Power On.\n>> 18 ; Smart card removed");
    }

    @Test
    public void infoTab() {
        MainActivity activity = start();
        connectClassic(activity);
        click(activity, R.id.btn_get_sn);
        waitForLog(Tab_Device_Info.llyt_Scroll_Device_Info, ">> SN : 8800123456");
        click(activity, R.id.btn_get_battery);
        waitForLog(Tab_Device_Info.llyt_Scroll_Device_Info, ">> Battery : 3 ; Full");
        ((EditText) activity.findViewById(R.id.et_time)).setText("12");
        click(activity, R.id.btn_set_time);
        waitForLog(Tab_Device_Info.llyt_Scroll_Device_Info, ">>>>>> Set Time.\n>> 0 ; PASS");
        click(activity, R.id.btn_get_time);
        waitForLog(Tab_Device_Info.llyt_Scroll_Device_Info, ">> Sleep Time : 12min.");
        ((EditText) activity.findViewById(R.id.et_time)).setText("");
        click(activity, R.id.btn_set_time);
        assertTrue(text(Tab_Device_Info.llyt_Scroll_Device_Info).endsWith(">>>>>> Set Time.\n>>>>>> Time error (minutes, a whole number)\n"));
    }
}
