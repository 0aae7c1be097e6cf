/*
 * Stand-in for the card reader (a device): it takes the SDK's request frames and answers the frames
 * CommonLib reads. The Bluetooth and audio glue share it: receive() takes one request frame (hex),
 * poll() hands out one reply frame at a time. Request: 1B/2B, ND, NN, command id, data, XOR
 * checksum. Reply: 1C, ND, NN, status, data, checksum; reader messages: 2C, ND, NN, id, data.
 * Its state is public so that a run or a test can change it.
 */
package stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class Reader {
    public String version = "MPOS-R1 FW 1.4";
    public String serial = "8800123456";
    public String battery = "03";
    public String sleepTimer = "05";
    // the card
    public boolean swiped = true, inserted = true, powered = false;
    public String track1 = "%B4761739001010119^DOE/JOHN^29121010000000000000?";
    public String track2 = ";4761739001010119=29121010000000000?";
    public String track3 = ";4761739001010119=0000?";
    public String holderName = "DOE/JOHN";
    public String pan = "4761739001010119";
    public String expiry = "291231"; // YYMMDD
    public List<String> aids = new ArrayList<String>(Arrays.asList("A0000000031010", "A0000000032010"));
    public String pin = "1234";
    public String atr = "3B6800000073C84013009000";
    /** One entry (the batch data) per finished transaction. */
    public List<String> log = new ArrayList<String>();

    private final LinkedBlockingQueue<String> out = new LinkedBlockingQueue<String>();
    private final StringBuilder packages = new StringBuilder();
    private final StringBuilder request = new StringBuilder();
    // EMV conversation: the command awaited next, and what the transaction has gathered
    private String awaited = null;
    private String onlineData = "";

    /** The next reply frame for the phone, or null. */
    public String poll() {
        return out.poll();
    }

    /** Bytes as they come over the air: request frames are cut out by their length byte. */
    public synchronized void write(byte[] bytes) {
        for (byte b : bytes) {
            request.append(hex2(b & 0xFF));
            if (request.length() >= 6 && request.length() == 8 + 2 * Integer.parseInt(request.substring(4, 6), 16)) {
                receive(request.toString());
                request.setLength(0);
            }
        }
    }

    public synchronized void receive(String frame) {
        if (xor(frame) != 0) {
            reply("03", "");
            return;
        }
        String nd = frame.substring(2, 4), cmd = frame.substring(6, 10);
        packages.append(frame.substring(10, frame.length() - 2));
        if (nd.charAt(0) != nd.charAt(1)) { // more packages follow
            reply("0A", "");
            return;
        }
        String data = packages.toString();
        packages.setLength(0);
        handle(cmd, data);
    }

    private void handle(String cmd, String data) {
        if (cmd.equals("2521")) {
            reply("00", ascii(version));
        } else if (cmd.equals("1011")) {
            if (swiped)
                reply("00", "A1" + ascii(track1) + "A2" + ascii(track2) + "A3" + ascii(track3));
            else
                reply("05", "");
        } else if (cmd.equals("2535")) {
            reply("00", inserted ? "01" : "00");
        } else if (cmd.equals("2536")) {
            powered = inserted;
            reply(inserted ? "00" : "12", inserted ? atr : "");
        } else if (cmd.equals("2537")) {
            powered = false;
            reply("00", "");
        } else if (cmd.equals("2538")) {
            if (!inserted)
                reply("12", "");
            else if (!powered)
                reply("14", "");
            else
                reply("00", apdu(data));
        } else if (cmd.equals("4520")) {
            reply("00", ascii(pin));
        } else if (cmd.equals("252D")) {
            String[] info = {serial, battery, sleepTimer};
            int item = Integer.parseInt(data, 16);
            if (item < info.length)
                reply("00", info[item]);
            else
                reply("02", "");
        } else if (cmd.equals("252E")) {
            if (data.startsWith("02") && data.length() > 2) {
                sleepTimer = data.substring(2);
                reply("00", "");
            } else
                reply("02", "");
        } else if (cmd.equals("5530")) {
            if (inserted)
                message("6630", "A1" + ascii(holderName) + "A2" + ascii(pan) + "A3"
                        + ascii(expiry.substring(2, 4) + expiry.substring(0, 2)));
            else
                reply("12", "");
        } else if (cmd.equals("5520")) {
            log.clear();
            reply("00", "");
        } else if (cmd.equals("5521")) {
            message("6621", hex2(log.size()));
        } else if (cmd.equals("5522")) {
            int index = Integer.parseInt(data, 16);
            if (index < log.size())
                message("6622", log.get(index));
            else
                reply("02", "");
        } else if (cmd.equals("5532")) {
            reply("00", "");
        } else if (cmd.startsWith("55")) {
            emv(cmd, data);
        } else {
            reply("01", "");
        }
    }

    /** The EMV transaction, one step per command the app sends. */
    private void emv(String cmd, String data) {
        if (cmd.equals("5501")) { // cancel
            boolean running = awaited != null;
            awaited = null;
            out.clear();
            reply("00", "");
            if (running)
                message("6606", "05");
        } else if (cmd.equals("5502")) { // start
            if (!inserted) {
                reply("12", "");
                return;
            }
            // option, PIN flag, type, amount, other amount (4 bytes each), currency, yyMMddHHmmss
            long amount = Long.parseLong(data.substring(6, 14), 16);
            long other = Long.parseLong(data.substring(14, 22), 16);
            String pan = this.pan.length() % 2 == 0 ? this.pan : this.pan + "F";
            onlineData = "9F0206" + String.format("%012d", amount) + "9F0306" + String.format("%012d", other)
                    + "5F2A02" + data.substring(22, 26) + "9A03" + data.substring(26, 32)
                    + "5A" + hex2(pan.length() / 2) + pan + "5F2403" + expiry + "880101";
            reply("00", "");
            message("6611", "06");
            StringBuilder list = new StringBuilder();
            for (String aid : aids)
                list.append(list.length() > 0 ? "FF" : "").append(ascii(aid));
            message("6601", list.toString());
            awaited = "5503";
        } else if (!cmd.equals(awaited)) {
            reply("01", "");
        } else if (cmd.equals("5503")) { // AID selected
            reply("00", "");
            message("6602", "");
            awaited = "5504";
        } else if (cmd.equals("5504")) { // PIN entry
            reply("00", "");
            for (int i = 0; i < pin.length(); i++)
                message("6603", "");
            message("6604", "");
            awaited = "5506";
        } else if (cmd.equals("5506")) { // server connectivity
            reply("00", "");
            if (data.equals("01")) {
                message("6605", onlineData);
                awaited = "5507";
            } else
                finish("04", "");
        } else { // online process result
            reply("00", "");
            String arc = tag(data, "8A");
            finish("3030".equals(arc) ? "02" : "06", arc == null ? "" : "8A02" + arc);
        }
    }

    private void finish(String result, String tail) {
        message("6606", result);
        message("6607", onlineData + tail);
        log.add(onlineData + tail);
        awaited = null;
    }

    private String apdu(String c) {
        if (c.startsWith("00A404") && c.length() >= 10) {
            int lc = Integer.parseInt(c.substring(8, 10), 16);
            String aid = c.substring(10, Math.min(c.length(), 10 + 2 * lc));
            if (aids.contains(aid))
                return "6F" + hex2(aid.length() / 2 + 2) + "84" + hex2(aid.length() / 2) + aid + "9000";
            return "6A82";
        }
        return "6D00";
    }

    /** The value of a top-level primitive tag in a TLV string, or null. */
    static String tag(String tlv, String wanted) {
        int i = 0;
        while (i + 4 <= tlv.length()) {
            int tagLen = (Integer.parseInt(tlv.substring(i, i + 2), 16) & 0x1F) == 0x1F ? 4 : 2;
            String t = tlv.substring(i, i + tagLen);
            int len = Integer.parseInt(tlv.substring(i + tagLen, i + tagLen + 2), 16);
            int start = i + tagLen + 2, end = Math.min(tlv.length(), start + 2 * len);
            if (t.equals(wanted))
                return tlv.substring(start, end);
            i = end;
        }
        return null;
    }

    private void reply(String status, String data) {
        out.add(frame("1C", status + data));
    }

    private void message(String id, String data) {
        out.add(frame("2C", id + data));
    }

    static String frame(String head, String body) {
        String s = head + "00" + hex2(body.length() / 2) + body;
        return s + hex2(xor(s));
    }

    static int xor(String hex) {
        int x = 0;
        for (int i = 0; i + 1 < hex.length(); i += 2)
            x ^= Integer.parseInt(hex.substring(i, i + 2), 16);
        return x;
    }

    static String hex2(int b) {
        return String.format("%02X", b);
    }

    static String ascii(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray())
            sb.append(hex2(c));
        return sb.toString();
    }
}
