/*
 * Decodes the same TLV hex with the SDK's Tlv and with TLVDecoder and expects the same tlvMap from
 * both. A constructed tag keeps its whole value, and its inner tags are added as well. The tests
 * also cover lengths in the 81 form, two-byte tags, and a last record whose length runs past the
 * input, which is left out. Tlv.main is checked through what it prints.
 */
package mpos.sdk.lib.util;

import com.singular.mpos.sdk.TLVDecoder;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Both TLV decoders: nested records, length forms, two-byte tags, truncated input; Tlv.main. */
public class TlvTest {

    @SuppressWarnings("unchecked")
    private static Map<String, String>[] decode(String tlv) {
        Tlv sdk = new Tlv();
        // The byte count passed is half the hex length.
        sdk.decodeTLV(tlv, tlv.length() / 2);
        TLVDecoder app = new TLVDecoder();
        app.decodeTLV(tlv, tlv.length() / 2);
        // A generic array is unchecked here; returning both maps lets each test run the same
        // checks over the two decoders.
        return new Map[] {sdk.tlvMap, app.tlvMap};
    }

    @Test
    public void nestedRecordsFillTheMapAndTagNamesAreLookedUp() {
        // 6F holds 84 and A5, and A5 holds 50, so all four tags land in the map.
        for (Map<String, String> map : decode("6F11" + "8407A0000000031010" + "A506" + "500456495341")) {
            assertEquals("8407A0000000031010A506500456495341", map.get("6F"));
            assertEquals("A0000000031010", map.get("84"));
            assertEquals("500456495341", map.get("A5"));
            assertEquals("56495341", map.get("50"));
        }
        assertEquals("Dedicated File (DF) Name", Tlv.gettagEMVMessage("84"));
        assertEquals("Application Label", TLVDecoder.gettagEMVMessage("50"));
    }

    @Test
    public void longLengthsTwoByteTagsAndTruncatedInput() {
        // 0x81 is 129 bytes, written as length 8181: the first 81 says that one length byte
        // follows.
        String value = bytes("41", 0x81);
        // 5A08 announces eight bytes but only four follow, so 5A is left out and the map holds two
        // entries.
        for (Map<String, String> map : decode("9F0206000000000100" + "508181" + value + "5A0847617390")) {
            assertEquals("000000000100", map.get("9F02"));
            assertEquals(value, map.get("50"));
            assertEquals(2, map.size());
        }
        // a length of exactly 128 in the 0x81 form, for each kind of tag
        String a = bytes("AA", 128), b = bytes("BB", 128), c = "577E" + bytes("CC", 126), d = "507E" + bytes("DD", 126);
        // Each 8180 gives a length of 128. 70 and BF0C are constructed, so their inner 57 and 50
        // are added too, and the final 5A024761 shows that parsing stayed aligned.
        for (Map<String, String> map : decode("9F468180" + a + "908180" + b + "708180" + c + "BF0C8180" + d + "5A024761")) {
            assertEquals(a, map.get("9F46"));
            assertEquals(b, map.get("90"));
            assertEquals(c, map.get("70"));
            assertEquals(bytes("CC", 126), map.get("57"));
            assertEquals(d, map.get("BF0C"));
            assertEquals(bytes("DD", 126), map.get("50"));
            assertEquals("4761", map.get("5A"));
        }
    }

    /**
     * Repeats a hex string count times.
     */
    private static String bytes(String hex, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++)
            sb.append(hex);
        return sb.toString();
    }

    @Test
    public void mainPrintsTheDecodedTags() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped to capture main's printing and restored in finally, even if main
        // throws.
        System.setOut(new PrintStream(printed));
        try {
            Tlv.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // The printed line gives tag 5A, its name, its length of 8 bytes and its 16 hex-character
        // value.
        assertTrue(printed.toString(), printed.toString().contains("5A(" + Tlv.gettagMessage("5A") + ") : 8 5433779715180902"));
    }
}
