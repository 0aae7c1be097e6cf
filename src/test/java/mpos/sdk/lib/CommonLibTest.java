/*
 * Feeds reply frames to CommonLib through a subclass whose receive buffer is a StringBuilder. Each
 * test appends hex to that buffer and calls onDataReceived, then checks the callbacks recorded by
 * Calls and what is left in the buffer. Util.getCommandCRC completes each frame so that it passes
 * the checksum check; the one frame that ends in a hand-written FF fails it. Most tests set the
 * current action first, and the reply then comes out through the matching callback, for example
 * GetTerminalVersion through onGetTerminalVersion.
 */
package mpos.sdk.lib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import mpos.sdk.lib.interfaces.NextListener;
import mpos.sdk.lib.util.Util;

import static org.junit.Assert.assertEquals;

/** How CommonLib reads reply frames that arrive in pieces, in packages, or short. */
@RunWith(RobolectricTestRunner.class)
public class CommonLibTest {
    /**
     * JUnit builds a new instance for each test, so every test starts with an empty record.
     */
    private final Calls recorded = new Calls();
    private final List<String> calls = recorded.list;
    private final Wire wire = new Wire();

    /** A transport whose receive buffer the test fills. */
    private static class Wire extends CommonLib {
        /**
         * This is the transport's receive buffer: getCommand returns all of it and clearCommand
         * empties it, and the split-frame test's last check relies on that.
         */
        StringBuilder buffer = new StringBuilder();
        /**
         * Returned by isStreamMode: with true a short frame waits for more data, with false it is
         * reported as a length error.
         */
        boolean stream = true;
        public String getCommand() { return buffer.toString(); }
        public void clearCommand() { buffer.setLength(0); }
        public boolean isStreamMode() { return stream; }
        /**
         * The command senders do nothing, because these tests only feed replies in.
         */
        public void cmdGetDeviceInfo(int id) {}
        public void cmdSetDeviceInfo(int id, String data) {}
        public void cmdGetMagCardData() {}
        public void cmdICCardStatus() {}
        public void cmdICCardPowerOn() {}
        public void cmdICCardAccess(String command) {}
        public void cmdICCardPowerOff() {}
        public void cmdGetTerminalVersion() {}
        public void cmdGetPIN() {}
        public void cmdGetCardInfo() {}
        public void cmdTransactionStart(int a, boolean b, int c, long d, long e, String f, String g) {}
        public void cmdTransactionCancel() {}
        public void cmdTransactionPinEntry() {}
        public void cmdTransactionSelectAid(int listSize) {}
        public void cmdTransactionServerConnectivity(boolean result) {}
        public void cmdTransactionOnlineProcessResult(String remainData) {}
        public void cmdTransactionLogGetCount() {}
        public void cmdTransactionLogGet(int logIndex) {}
        public void cmdTransactionLogReset() {}
    }

    public CommonLibTest() {
        // Registered here so that every test's callbacks go to the same recorder.
        wire.setCommandListener(recorded.listener);
    }

    /**
     * Works like a new read from the transport: the hex joins whatever is still buffered, and
     * CommonLib parses the result.
     */
    private void receive(String hex) {
        wire.buffer.append(hex);
        wire.onDataReceived();
    }

    @Test
    public void aFrameSplitAcrossReadsIsReadWhenComplete() {
        wire.setCurrentAction("GetTerminalVersion");
        // Length byte 03 counts the 00 byte and the two data bytes 5631, which come out as V1.
        String frame = Util.getCommandCRC("1C000300" + "5631");
        // Seven hex characters stop in the middle of a byte, so nothing is reported until the rest
        // arrives.
        receive(frame.substring(0, 7));
        assertEquals(0, calls.size());
        receive(frame.substring(7));
        assertEquals(Arrays.asList("onGetTerminalVersion[V1]"), calls);
        // Once the reply is reported, the buffer is empty again.
        assertEquals("", wire.getCommand());
    }

    @Test
    public void aShortFrameOutsideStreamModeIsALengthError() {
        wire.stream = false;
        wire.setCurrentAction("GetTerminalVersion");
        // The same frame cut to nine characters is not waited on here; it is reported with status
        // -128.
        receive(Util.getCommandCRC("1C000300" + "5631").substring(0, 9));
        assertEquals(Arrays.asList("onTerminalStatus[-128, Receiver length error]"), calls);
    }

    @Test
    public void aBadChecksumOrALowBatteryStatusIsReportedAndDroppedSoTheNextReplyIsRead() {
        wire.setCurrentAction("GetTerminalVersion");
        // FF in place of the checksum gives status 3, CRC error. The next frame's status byte 18
        // (24) is Low Battery. Both are dropped, so the third frame is read on its own.
        receive("1C0003005631FF");
        receive(Util.getCommandCRC("1C000118"));
        receive(Util.getCommandCRC("1C000300" + "5631"));
        assertEquals(Arrays.asList("onTerminalStatus[3, CRC error]", "onTerminalStatus[24, Low Battery]",
                "onGetTerminalVersion[V1]"), calls);
    }

    @Test
    public void anAidListIsSplitAtItsSeparatorBytes() {
        // Length 0A covers the ten bytes after it; the data after 6601 is split at the FF byte
        // into VISA/ and MC.
        receive(Util.getCommandCRC("2C000A6601" + "564953412F" + "FF" + "4D43"));
        assertEquals(Arrays.asList("onTransactionAid[[VISA/, MC]]"), calls);
    }

    @Test
    public void packagesAreJoinedBeforeTheReplyIsReported() {
        wire.setCurrentAction("GetMagCardData");
        // Package byte 12 reports nothing; the reply is only reported once package 22 arrives,
        // with the data of both packages joined.
        receive(Util.getCommandCRC("1C120400" + "A131A2"));
        assertEquals(0, calls.size());
        receive(Util.getCommandCRC("1C220400" + "32A333"));
        assertEquals(Arrays.asList("onGetMagCardData[A131A232A333, 1, 2, 3]"), calls);
        // Cleared so that the ICCardAccess case is checked on its own.
        calls.clear();
        wire.setCurrentAction("ICCardAccess");
        receive(Util.getCommandCRC("1C120300" + "6F01"));
        assertEquals(0, calls.size());
        receive(Util.getCommandCRC("1C220300" + "9000"));
        assertEquals(Arrays.asList("onICCardAccess[6F019000]"), calls);
    }

    @Test
    public void statusNextPackageAsksTheSenderForIt() {
        // A one-element array lets the anonymous listener count.
        final int[] asked = {0};
        wire.setNextListener(new NextListener() {
            public void onSDKReadyReceiveNext() {}
            public void onBoardReadyReceiveNext() { asked[0]++; }
        });
        wire.setCurrentAction("ICCardAccess");
        // A frame written in full by hand with status 0A: it calls onBoardReadyReceiveNext once
        // and reaches no CommandListener callback.
        receive("1C00010A17");
        assertEquals(1, asked[0]);
        assertEquals(0, calls.size());
    }
}
