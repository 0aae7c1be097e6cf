/*
 * Helpers the tests share to act on the app and wait for results on its status line or in a tab's
 * log. start keeps the last launched activity so the next launch can back out of it first. waitFor
 * polls its condition while moving the main looper forward in small steps, so replies from the
 * reader are handled on the main thread as they arrive.
 */
package com.singular.mpos.sdk;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.Phone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What a user does on the screen, for the tests. */
final class Ui {
    /**
     * The activity launched last, backed out of before the next launch.
     */
    private static MainActivity last;

    /** Launches the app; the one an earlier test launched is left with Back, which stops its reader. */
    static MainActivity start() {
        if (last != null)
            last.onBackPressed();
        Phone.setUp();
        last = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return last;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's main thread run, its clock keeping pace, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // The deadline is 20 seconds of real time, not looper time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; status: " + status(), System.currentTimeMillis() < end);
            // Both the looper clock and real time move 10 ms per round, so work on other threads
            // advances in step with the main thread's timers.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Runs anything posted at the moment the condition became true.
        idle();
    }

    static String status() {
        return MainActivity.tv_Msg.getText().toString();
    }

    static void waitForStatus(String part) {
        waitFor(() -> status().contains(part));
    }

    /**
     * Joins every child's text with a newline after each: children "a" and "b" give "a\nb\n".
     * Searches can therefore span several log lines. Every child must be a TextView.
     */
    static String text(ViewGroup log) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < log.getChildCount(); i++)
            sb.append(((TextView) log.getChildAt(i)).getText()).append('\n');
        return sb.toString();
    }

    static void waitForLog(ViewGroup log, String part) {
        waitFor(() -> text(log).contains(part));
    }

    static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Bluetooth Mode, then the dialog's fields and its Connect (0) or Disconnect (1) line. */
    static void bluetooth(MainActivity activity, String name, String address, int line) {
        // The fields are filled before the list click, because the click acts on what they hold.
        click(activity, R.id.btn_bluetooth_mode);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_bt_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.et_bt_address)).setText(address);
        ListView list = dialog.findViewById(R.id.lv);
        list.performItemClick(null, line, line);
        idle();
    }

    static void connectClassic(MainActivity activity) {
        bluetooth(activity, "", Phone.CLASSIC_ADDRESS, 0);
        // Blocks until the connect has finished, so the next click already reaches the reader.
        waitForStatus("Connected to");
    }
}
