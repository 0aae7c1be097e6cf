/*
 * Checks the audio line code. MainRecorder decodes a reply only after at least 80 sync pairs and
 * the 111 guard, and it also decodes one with every bit inverted once negative mode is set.
 * Util.splitCommandInLength numbers the packages of a long command and sets each package's length
 * byte.
 */
package mpos.sdk.lib.audio;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mpos.sdk.lib.CommonLib;
import mpos.sdk.lib.util.Util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The audio line code: how MainRecorder finds a reply, and how a long command is cut in packages. */
@RunWith(RobolectricTestRunner.class)
public class AudioRulesTest {
    /**
     * Counts the calls of the recorder's listener.
     */
    private int received = 0;

    /**
     * Builds the sync run: pairs copies of 01.
     */
    private static String sync(int pairs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pairs; i++)
            sb.append("01");
        return sb.toString();
    }

    @Test
    public void aReplyIsDecodedOnlyAfterEnoughSyncPairsAndItsGuardBits() {
        MainRecorder recorder = new MainRecorder(() -> received++, RuntimeEnvironment.getApplication());
        CommonLib.currentAction = "GetTerminalVersion";
        // 10 opens the byte, its Manchester encoding follows, and 01 closes it.
        String frame = "10" + Util.manchesterEncodeToString(new byte[] {0x1C}) + "01";
        recorder.pushData(sync(80) + frame);
        assertEquals("", recorder.getCommand());
        // Only the 111 guard completes the frame, so the command stays empty until it arrives.
        recorder.pushData("111");
        assertEquals("1C", recorder.getCommand());
        // Idling the main looper runs whatever the recorder posted there before the listener count
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received);

        recorder.clearCommand();
        // With one pair fewer, 79, the same frame is not decoded.
        recorder.pushData(sync(79) + frame + "111");
        assertEquals("", recorder.getCommand());

        // negative bit mode: every bit inverted, the frame ends with "10" and the guard "000"
        recorder.setBitMode(MainRecorder.SYNC_MODE_NEGATIVE);
        recorder.pushData((sync(80) + frame + "111").replace('0', 'x').replace('1', '0').replace('x', '1'));
        assertEquals("1C", recorder.getCommand());
    }

    @Test
    public void aLongCommandIsCutInNumberedPackages() {
        StringBuilder data = new StringBuilder();
        for (int i = 0; i < 30; i++)
            data.append(String.format("%02X", i));
        // 30 bytes (60 hex characters) cut at 54 characters: the first package carries 27 bytes
        // with length byte 1D, which is 29, the 27 bytes plus 2538's two; the second carries 3
        // bytes with length 05; 12 and 22 number them one and two of two.
        String[] packages = Util.splitCommandInLength("1BNDNN2538<DATA>", data.toString(), 54);
        assertArrayEquals(new String[] {"1B121D2538" + data.substring(0, 54), "1B22052538" + data.substring(54)},
                packages);
    }
}
