/*
 * Drives the app through its audio path, starting from a fresh launch. Tests open the Audio Mode
 * dialog, pick Initial or Stop, then wait for text on the status line or in a tab's log. Changing
 * Phone.audio, AudioJack.highRate or the AudioRecord shadow before Initial selects the case under
 * test. startInitialised is also reused by SdkCallsTest.
 */
package com.singular.mpos.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.widget.EditText;

import com.singular.mpos.sdk.fragment.Tab_Debug;
import com.singular.mpos.sdk.fragment.Tab_Demo;
import com.singular.mpos.sdk.fragment.Tab_Device_Info;
import com.singular.mpos.sdk.fragment.Tab_Transaction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.AudioJack;
import stubs.Phone;
import stubs.Reader;

import static com.singular.mpos.sdk.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reader on the headset jack, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    /** Audio Mode, then the dialog's Initial (0) or Stop (1). */
    static void audio(MainActivity activity, int item) {
        // The click opens the mode dialog, so the latest AlertDialog is the one whose list holds
        // Initial and Stop.
        click(activity, R.id.btn_audio_mode);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The item index is passed as both position and id. No row view is needed, so null is
        // passed.
        dialog.getListView().performItemClick(null, item, item);
        idle();
    }

    /**
     * Blocks until the status line reads Initial success, so callers can send commands straight
     * away.
     */
    static MainActivity startInitialised() {
        MainActivity activity = start();
        audio(activity, 0);
        waitForStatus("Initial success");
        return activity;
    }

    @Test
    public void headsetPluggedUnpluggedAndStop() {
        MainActivity activity = start();
        // The dialog is left open here, so the headset broadcasts reach the app while audio mode
        // is being chosen.
        click(activity, R.id.btn_audio_mode);
        Phone.setHeadset(true);
        idle();
        assertEquals("Audio Mode  -  Set volume to maximum", status());
        Phone.setHeadset(false);
        idle();
        assertEquals("Audio Mode  -  Headset unplug", status());
        // Stop is picked on the dialog left open above, and the status is read without idling the
        // looper.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        assertEquals("Audio Mode  -  Close !!", status());
    }

    /** A microphone that cannot record mono 16-bit sound at the rate the SDK asks for. */
    @Implements(AudioRecord.class)
    public static class NoMicrophone {
        /**
         * Returning ERROR_BAD_VALUE makes every buffer-size query fail, which is how the
         * microphone is refused.
         */
        @Implementation
        protected static int getMinBufferSize(int sampleRate, int channels, int format) {
            return AudioRecord.ERROR_BAD_VALUE;
        }
    }

    @Test
    @Config(shadows = NoMicrophone.class)
    public void audioModeOnAPhoneWhoseMicrophoneCannotRecordShowsTheErrorAndUndoesItsChanges() {
        MainActivity activity = start();
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // A known volume of 3 is set first, so the test can prove the failed start put it back
        // rather than leaving it at maximum.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        click(activity, R.id.btn_audio_mode);
        assertEquals("Audio Mode  -  Audio initial failed", status());
        assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The failed start must also leave no receiver for headset-plug broadcasts registered.
        assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)).isEmpty());
    }

    @Test
    public void initialFailsWhenNothingAnswersAndSucceedsOnceTheReaderDoes() {
        MainActivity activity = start();
        Reader reader = Phone.audio;
        // With no reader on the jack, Initial is expected to try the high rate, then the medium
        // rate, and then report failure; the three waits check that order.
        Phone.audio = null;
        audio(activity, 0);
        waitForStatus("High rate 4.4K Hz");
        waitForStatus("Medium rate 2.2K Hz");
        waitForStatus("Initial fail !!");
        // The reader is put back before retrying, and Initial is picked again on the same dialog,
        // with no second Audio Mode click.
        Phone.audio = reader;
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        waitForStatus("Initial success");
    }

    @Test
    public void initialFallsBackToTheMediumRate() {
        MainActivity activity = start();
        // Switched off before Initial, so the later version reply shows that the medium rate
        // carries commands.
        AudioJack.highRate = false;
        audio(activity, 0);
        waitForStatus("Initial success");
        click(activity, R.id.btn_get_terminal_version);
        waitForLog(Tab_Demo.llyt_Scroll_Demo, ">> MPOS-R1 FW 1.4");
    }

    @Test
    public void demoCommandsOverAudio() {
        MainActivity activity = startInitialised();
        click(activity, R.id.btn_get_terminal_version);
        waitForLog(Tab_Demo.llyt_Scroll_Demo, ">> MPOS-R1 FW 1.4");
        click(activity, R.id.btn_get_mag_card);
        waitForLog(Tab_Demo.llyt_Scroll_Demo, "T3=;4761739001010119=0000?");
    }

    @Test
    public void aLongApduGoesInPackages() {
        MainActivity activity = startInitialised();
        click(activity, R.id.btn_icc_power_on);
        waitForLog(Tab_Debug.llyt_Scroll_Debug, ">> ATR : ");
        click(activity, R.id.ibtn_icc_access);
        // Picks entry 11 of the APDU picker; the test expects this command to reach the reader in
        // several packages and still get one R-APDU back.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 11, 11);
        click(activity, R.id.btn_icc_access);
        waitForLog(Tab_Debug.llyt_Scroll_Debug, ">> R-APDU : 6D00");
    }

    @Test
    public void setTimeThenGetTimeOverAudio() {
        MainActivity activity = startInitialised();
        ((EditText) activity.findViewById(R.id.et_time)).setText("30");
        click(activity, R.id.btn_set_time);
        waitForLog(Tab_Device_Info.llyt_Scroll_Device_Info, ">>>>>> Set Time.\n>> 0 ; PASS");
        click(activity, R.id.btn_get_time);
        waitForLog(Tab_Device_Info.llyt_Scroll_Device_Info, ">> Sleep Time : 30min.");
    }

    @Test
    public void aTransactionOverAudio() {
        MainActivity activity = startInitialised();
        click(activity, R.id.btn_start_emv);
        waitForLog(Tab_Transaction.llyt_Scroll_Transaction, "Transaction Batch Data");
        String log = text(Tab_Transaction.llyt_Scroll_Transaction);
        // The default amount shows under tag 9F02 as twelve digits, 000000000100.
        assertTrue(log, log.contains("[9F02](Amount, Authorised (Numeric))\n000000000100\n"));
        assertTrue(log, log.contains(">> 2 ; Online approved\n"));
    }
}
