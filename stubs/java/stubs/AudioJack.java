/*
 * Stand-in for the headset jack with the audio reader plugged in (Robolectric shadow of AudioTrack,
 * listed in robolectric.properties, and the AudioRecord source). What the app plays is decoded
 * back into frames (square waves: '0' positive, each character a fixed count of samples, the
 * Manchester sync run, then "10" + 16 characters + "01" per byte) and handed to Phone.audio; the
 * handshake byte AA is answered with AA. Replies go to the microphone one at a time, each once the
 * app has handled the previous one, at half the samples per character the phone played: sync pairs,
 * "10" + Manchester byte + "01" per byte, then "111".
 */
package stubs;

import android.media.AudioTrack;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

@Implements(AudioTrack.class)
public class AudioJack extends ShadowAudioTrack {
    /** Whether the reader decodes the high rate (10 samples per character); if not, it stays silent. */
    public static boolean highRate = true;
    private static final LinkedBlockingQueue<String> handshakes = new LinkedBlockingQueue<String>();
    private static volatile int replyRate = 5;

    /** A fresh jack: a phone-like minimum track buffer (44.1 kHz stereo), the microphone wired. */
    static void reset() {
        highRate = true;
        handshakes.clear();
        ShadowAudioTrack.setMinBufferSize(3528);
        ShadowAudioRecord.setSource(new Microphone());
    }

    @Implementation
    protected int native_write_short(short[] data, int off, int len, int format, boolean blocking) {
        int n = 0;
        while (n < len && data[off + n] > 0)
            n++;
        Reader reader = Phone.audio;
        if (n == 0 || reader == null || (n == 10 && !highRate))
            return len;
        StringBuilder chars = new StringBuilder();
        for (int i = off; i < off + len && data[i] != 0; i += n)
            chars.append(data[i] > 0 ? '0' : '1');
        byte[] bytes = new byte[(chars.length() - 128) / 20];
        int count = 0;
        for (int p = 128; p + 20 <= chars.length() && chars.substring(p, p + 2).equals("10")
                && chars.substring(p + 18, p + 20).equals("01"); p += 20) {
            int b = 0;
            for (int i = p + 2; i < p + 18; i += 2)
                b = (b << 1) | (chars.charAt(i) == '1' ? 1 : 0);
            bytes[count++] = (byte) b;
        }
        replyRate = n / 2;
        if (count == 1 && bytes[0] == (byte) 0xAA)
            handshakes.add("AA");
        else
            reader.write(Arrays.copyOf(bytes, count));
        return len;
    }

    /** The microphone: the reader's replies, silence in between. */
    static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private short[] reply = new short[0];
        private int sent = 0;

        @Override
        public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
            if (sent == reply.length && Looper.getMainLooper().getQueue().isIdle()) {
                String next = handshakes.poll();
                if (next == null && Phone.audio != null)
                    next = Phone.audio.poll();
                if (next != null) {
                    reply = encode(next, replyRate);
                    sent = 0;
                }
            }
            int count = Math.min(size, sent < reply.length ? reply.length - sent : 441);
            if (sent < reply.length) {
                System.arraycopy(reply, sent, buffer, offset, count);
                sent += count;
            } else {
                Arrays.fill(buffer, offset, offset + count, (short) 0);
            }
            try {
                Thread.sleep(count / 44 + 1);
            } catch (InterruptedException e) {
                return 0;
            }
            return count;
        }
    }

    static short[] encode(String hex, int samplesPerChar) {
        StringBuilder chars = new StringBuilder();
        for (int i = 0; i < 100; i++)
            chars.append("01");
        for (int i = 0; i < hex.length(); i += 2) {
            chars.append("10");
            int b = Integer.parseInt(hex.substring(i, i + 2), 16);
            for (int bit = 7; bit >= 0; bit--)
                chars.append(((b >> bit) & 1) == 0 ? "01" : "10");
            chars.append("01");
        }
        chars.append("111");
        short[] samples = new short[chars.length() * samplesPerChar];
        for (int i = 0; i < samples.length; i++)
            samples[i] = chars.charAt(i / samplesPerChar) == '0' ? (short) 20000 : (short) -20000;
        return samples;
    }
}
