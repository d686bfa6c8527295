/*
 * Runs the scanner classes through ScannerHandler against a simulated module. Module.SendMessage
 * records each outgoing message as "code text" and queues a reply built from the module's own
 * state. pump() feeds each reply back through attach or attach_with_characteristic, calling
 * parse() after each piece, and parse() may send further messages whose replies join the same
 * queue. Session tests start a job with startConfig() or setRTSline(), pump once and compare every
 * recorded message in order. The remaining tests call ScannerHandler's static name rules,
 * CFRu5000Scanner's Frame class and TruConnectScanner's command queue directly.
 */
package com.garrobex.scanners;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garrobex.loggerlib.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/** The scanner jobs, driven through ScannerHandler as the SDM drives it. */
@RunWith(RobolectricTestRunner.class)
public class ScannerJobsTest {
    /**
     * SendMessage asserts this address on every message, so a message sent for any other device
     * fails the test.
     */
    static final String ADDR = "00:11:22:33:44:55";
    /**
     * Its 36 characters, padded to 37 bytes with the mode in the last byte, form the reply to
     * codes 180 and 181.
     */
    static final String MODE_UUID = "20b9794f-da1a-4d14-8014-a0fb9cefb2f7";

    /**
     * Plays a TruConnect module: answers mode reads/writes and text commands from its own state
     * (mode, echo, header, locked settings, the "get al" listing), as BLE would, in 20-byte chunks.
     */
    static final class Module implements ScannerCallbacks {
        /**
         * Both collections are thread-safe because the delayed RTS job in blueSnapRtsLine sends
         * its second command after a pause, while the test thread is polling replies.
         */
        final List<String> sent = new CopyOnWriteArrayList<>(); // "code text" of every SendMessage
        /**
         * Each entry is {Boolean, byte[]}. When the flag is true, the bytes go to
         * attach_with_characteristic in one piece; when false, they go to attach as text in
         * 20-byte chunks.
         */
        final Queue<Object[]> replies = new ConcurrentLinkedQueue<>();
        /**
         * Code 180 with m1 == 1 sets this to 3, and any other m1 sets 1. A test that presets 2
         * makes the handler report a wrong state.
         */
        int mode = 1;
        boolean echo, header, locked;
        /**
         * Returned verbatim as the body of the "get al" reply.
         */
        String settings = "";
        ScannerHandler h;

        /**
         * The tests choose the name so the handler drives the scanner kind under test: "EUB4-0001"
         * gives the text-command session, "RTS-0042" the RTS messages, "IDC-U5000" the frame
         * parser.
         */
        Module open(String name) {
            h = new ScannerHandler(ADDR, name, name, this, 2, new Logger(), RuntimeEnvironment.getApplication(), 0);
            return this;
        }

        @Override
        public void SendMessage(String id, int cmd, int m1, int m2, Object data) {
            assertEquals(ADDR, id);
            // With null data the text is m1 in decimal, which gives "181 0". A byte[] is decoded
            // as UTF-8; any other type is cast to String.
            String text = data == null ? "" + m1 : data instanceof byte[] ? new String((byte[]) data, UTF_8) : (String) data;
            sent.add(cmd + " " + text);
            // The mode changes before the reply is built, so the reply already carries the new
            // value: 180 with m1 = 1 answers with last byte 3.
            if (cmd == 180) mode = m1 == 1 ? 3 : 1;
            if (cmd == 180 || cmd == 181) {
                // copyOf zero-pads the 36-byte string to 37, leaving index 36 free for the mode
                // byte.
                byte[] b = Arrays.copyOf(MODE_UUID.getBytes(UTF_8), 37);
                b[36] = (byte) mode;
                replies.add(new Object[]{true, b});
            } else if (cmd == 103) {
                // The carriage return is stripped so the plain comparisons below match commands
                // sent as "set sy c h 1\r".
                String line = text.replace("\r", ""), body = "Success\r\n";
                int code = 0;
                String out = echo ? text + "\n" : "";  // echo as typed, before the command acts
                // A locked module rejects every "set" command with code 1 and leaves header and
                // echo unchanged.
                if (line.startsWith("set ") && locked) { code = 1; body = "Command failed\r\n"; }
                else if (line.equals("set sy c h 1")) header = true;
                else if (line.equals("set sy c e 1")) echo = true;
                else if (line.equals("get al")) body = settings;
                // With the header on, the body gets a prefix of "R", the code and the body length
                // in five digits. "Success\r\n" is 9 characters, giving "R000009\r\n"; "Command
                // failed\r\n" is 16, giving "R100016\r\n".
                out += (header ? String.format("R%d%05d\r\n", code, body.length()) : "") + body;
                replies.add(new Object[]{false, out.getBytes(UTF_8)});
            }
        }

        @Override
        public void MgapPushVariable(String var, String tag, String val) {
        }

        /** Delivers every pending reply, then returns what was sent to the host since the last call. */
        List<String> pump() {
            // Replies queued by SendMessage during parse() are drained by this same loop, so one
            // pump runs a whole session to its end.
            for (Object[] r; (r = replies.poll()) != null; ) {
                byte[] b = (byte[]) r[1];
                // A characteristic reply steps by its full length and takes one pass. A text reply
                // steps by 20: a 45-byte reply arrives as 20, 20 and 5 bytes, so the handler must
                // join lines split across chunks.
                for (int i = 0; i < b.length; i += (Boolean) r[0] ? b.length : 20) {
                    if ((Boolean) r[0]) h.attach_with_characteristic(buf(b));
                    else h.attach(buf(Arrays.copyOfRange(b, i, Math.min(b.length, i + 20))));
                    // parse() runs after every chunk, not once per reply.
                    h.parse();
                }
            }
            // The list is copied before clearing, so each call returns only the messages since the
            // previous call.
            List<String> out = new ArrayList<>(sent);
            sent.clear();
            return out;
        }
    }

    static ByteArrayBuffer buf(byte[] b) {
        ByteArrayBuffer buffer = new ByteArrayBuffer(0);
        buffer.append(b, 0, b.length);
        return buffer;
    }

    @Test
    public void truConnectConfigSession() {
        Module m = new Module().open("EUB4-0001");
        m.h.startConfig();
        // The mode read comes first. The module answers 1, so the handler writes 180 1, then sends
        // its three text commands.
        assertEquals(List.of("181 0", "180 1", "103 set sy c h 1\r", "103 set sy c e 1\r", "103 get al\r"), m.pump());
        // Mode 3 shows the handler's mode write reached the module.
        assertEquals(3, m.mode);

        // header set already, settings locked: the first reply fails, the mode ends, nothing more is sent
        m = new Module().open("EUB4-0001");
        // With the header already on, the failed reply is framed as "R100016\r\n" followed by
        // "Command failed\r\n".
        m.header = m.locked = true;
        m.h.startConfig();
        assertEquals(List.of("181 0", "180 1", "103 set sy c h 1\r",
                "12 TruConnectScanner. response from command failed: 1\n"), m.pump());

        m = new Module().open("EUB4-0001");
        // Mode 2 is neither 1 nor 3, so the session stops after the mode read with a single error
        // message.
        m.mode = 2;
        m.h.startConfig();
        assertEquals(List.of("181 0", "12 BlueSnap device in wrong state: LOCAL_COMMAND_MODE"), m.pump());
    }

    @Test
    public void blueSnapRtsLine() throws Exception {
        String flow = "12 " + BlueSnapRTSScanner.rts_flow_exception, gpio = "12 " + BlueSnapRTSScanner.rts_gpio_exception;
        Module m = new Module().open("RTS-0042");
        // Before any configuration, RTS is refused and only the flow exception is reported.
        assertFalse(m.h.setRTSline(11, 0));
        assertEquals(List.of(flow), m.pump());

        // After reading this listing, the handler reports both exceptions and RTS stays refused.
        m.settings = "ua f     : 1\r\n#  3 none\r\n";
        m.h.startConfig();
        assertEquals(List.of("181 0", "180 1", "103 set sy c h 1\r", "103 set sy c e 1\r", "103 get al\r", flow, gpio),
                m.pump());
        assertFalse(m.h.setRTSline(12, 0));
        assertEquals(List.of(flow), m.pump());

        m.settings = "ua f     : 0\r\n#  3 stdio\r\n";
        m.h.startConfig();
        // The module is already in mode 3 from the previous session, so no 180 write is sent this
        // time.
        assertEquals(List.of("181 0", "103 set sy c h 1\r", "103 set sy c e 1\r", "103 get al\r"), m.pump());
        assertTrue(m.h.setRTSline(11, 0));
        // Argument 11 sends "gse 3 0" and reports ON; 12 sends "gse 3 1" and reports OFF.
        assertEquals(List.of("103 gse 3 0\r", "12 RTS line ON"), m.pump());
        assertTrue(m.h.setRTSline(12, 0));
        assertEquals(List.of("103 gse 3 1\r", "12 RTS line OFF"), m.pump());

        long t0 = System.currentTimeMillis();
        // With 13 and 150, ON is sent at once and OFF follows at least 150 ms later. The loop
        // waits up to 5 s for OFF's reply to be queued.
        assertTrue(m.h.setRTSline(13, 150));
        assertEquals(List.of("103 gse 3 0\r", "12 RTS line ON"), m.pump());
        while (m.replies.isEmpty() && System.currentTimeMillis() - t0 < 5000) Thread.sleep(10);
        assertTrue(System.currentTimeMillis() - t0 >= 150);
        assertEquals(List.of("103 gse 3 1\r", "12 RTS line OFF"), m.pump());
        m.h.releaseResource();
    }

    /** A CF-RU5000 frame: "CT", 0, Len, address 0, cmd, status 0, data, checksum (bytes sum to 0). */
    public static byte[] frame(int cmd, int... data) {
        // Length is data plus 8: "CT", a zero byte, Len, address, cmd, status and checksum. Len
        // counts data plus 4.
        byte[] f = new byte[data.length + 8];
        f[0] = 'C'; f[1] = 'T'; f[3] = (byte) (data.length + 4); f[5] = (byte) cmd;
        for (int i = 0; i < data.length; i++) f[7 + i] = (byte) data[i];
        // Subtracting every earlier byte makes all bytes sum to 0 mod 256. For frame(0x40, 1, 2)
        // the sum before the checksum is 224, so the checksum is 32.
        for (int i = 0; i < f.length - 1; i++) f[f.length - 1] -= f[i];
        return f;
    }

    static int[] activeData() {   // serial 01..07, 2 tags of 12 bytes: len 0x0D, type, antenna, id, rssi
        // 40 values: 7 serial bytes, a tag count, then two 16-byte tag blocks of length, type,
        // antenna, 12 id bytes and rssi.
        int[] d = new int[8 + 2 * 16];
        for (int i = 0; i < 7; i++) d[i] = i + 1;
        d[7] = 2;
        for (int t = 0; t < 2; t++) {
            int o = 8 + 16 * t;
            d[o] = 0x0D; d[o + 1] = 1; d[o + 2] = t + 1; d[o + 15] = 0xC8;
            // The first id runs E2 to ED upward and the second A0 down to 95; the two "115"
            // messages report them as hex.
            for (int i = 0; i < 12; i++) d[o + 3 + i] = t == 0 ? 0xE2 + i : 0xA0 - i;
        }
        return d;
    }

    @Test
    public void cfRu5000Frames() {
        Module m = new Module().open("IDC-U5000");
        // This scanner sends nothing on startConfig; the pump below records only parsed results.
        m.h.startConfig();
        byte[] tags = frame(0x45, activeData()), bad = tags.clone();
        // Flipping one bit breaks the checksum, so this frame yields no message.
        bad[20] ^= 1;
        // At 50 bytes this reply arrives as 20, 20 and 10, so the frame starts two bytes into the
        // first chunk and spans all three.
        byte[] noise = new byte[tags.length + 2];   // stray bytes before the frame
        System.arraycopy(tags, 0, noise, 2, tags.length);
        m.replies.add(new Object[]{false, noise});
        m.replies.add(new Object[]{false, bad});
        m.replies.add(new Object[]{false, frame(0x10, 0x03, 0x21, 1, 2, 3, 4, 5, 6, 7)});
        assertEquals(List.of("115 E2E3E4E5E6E7E8E9EAEBECED", "115 A09F9E9D9C9B9A9998979695",
                "12 Soft:03 Hard:21 DevSN:01020304050607"), m.pump());
        m.h.parse();   // nothing pending: nothing again
        assertEquals(List.of(), m.pump());
    }

    @Test
    public void frameChecksum() {
        CFRu5000Scanner s = new CFRu5000Scanner(ADDR, "IDC-U5000", new Module(), 2);
        byte[] f = frame(0x40, 0xFF, 0xFF, 0x80);   // byte sum wraps past 255
        // The data bytes 0xFF, 0xFF and 0x80 already push the byte sum past 255, so the check must
        // work modulo 256.
        assertTrue(s.new Frame(f).isFrameCorrect());
        f[f.length - 1]++;
        assertFalse(s.new Frame(f).isFrameCorrect());
        // frame(0x40, 1, 2) is 10 bytes, and the copy keeps 9 of them.
        assertFalse(s.new Frame(Arrays.copyOf(frame(0x40, 1, 2), 9)).isFrameCorrect());  // shorter than Len
        // Each command entry from index 1 upward must also sum to 0 modulo 256.
        for (int c = 1; c < CFRu5000Scanner.CMD_DATA.length; c++) {   // what the reader is sent
            byte sum = 0;
            for (byte b : CFRu5000Scanner.CMD_DATA[c]) sum += b;
            assertEquals(0, sum);
        }
    }

    @Test
    public void commandQueueIsFifo() {
        TruConnectScanner s = new TruConnectScanner(ADDR, "EUB4reboot", new Module(), 2);
        // An empty queue answers -1.
        assertEquals(-1, s.getNextCommand());
        s.putCommand(6);
        s.putCommand(4);
        s.putCommand(15);
        assertEquals(6, s.getNextCommand());
        assertEquals(4, s.getNextCommand());
        s.finishMode();   // ends the session: what is left is dropped
        assertEquals(-1, s.getNextCommand());
    }

    @Test
    public void nameRules() {
        // The third value is passed as the service type. DB9 maps to 200 only with BLE and the
        // TruConnect service, "Scanfob 2006" maps differently with and without BLE, and a null
        // name gives 0.
        Object[][] table = {   // name, BLE, service type, scanner-type code
            {"RTS-0042", true, 0, 33}, {"IDC-U5000", true, 0, 106}, {"dChamp RU5000", false, 0, 106},
            {"idChamp Ultra-5109", false, 0, 105}, {"IDC-U5106", true, 0, 103}, {"IDC-U5102", true, 0, 107},
            {"IDC-U5202", true, 0, 108}, {"EUB4reboot", true, 1, 38}, {"EUA-1", true, 0, 24},
            {"idChamp RS4", false, 0, 23}, {"RS3-12", true, 0, 34}, {"idChamp NF2-5011", false, 0, 31},
            {"NF4-77", true, 0, 37}, {"idChamp-DX1", true, 0, 32}, {"SU2-1", true, 0, 42}, {"USL-1", true, 0, 42},
            {"idC-1862-9", true, 0, 22}, {"Scanfob-UHF", false, 0, 7}, {"Scanfob-HF", false, 0, 6},
            {"Scanfob 2006", true, 0, 21}, {"Scanfob 2006", false, 0, 3}, {"GPS-5", true, 0, 30},
            {"PX20-3", true, 0, 41}, {"WiEx-2", true, 0, 40}, {"iTAG", true, 0, 35}, {"DISTO D2", true, 0, 29},
            {"EziWeigh7", true, 0, 39}, {"KDC200", false, 0, 1}, {"DB9-4", true, ScannerHandler.BLE_SERVICE_TRUCONNECT, 200},
            {"DB9-4", true, 0, 0}, {"DB9-4", false, ScannerHandler.BLE_SERVICE_TRUCONNECT, 0}, {null, true, 0, 0},
        };
        for (Object[] r : table)
            assertEquals(String.valueOf(r[0]), r[3], ScannerHandler.detectScannerType((String) r[0], (Boolean) r[1], (Integer) r[2]));
        // The two-argument overload gives the same code as the table row for this name.
        assertEquals(33, ScannerHandler.detectScannerType("RTS-0042", true));
        assertTrue(ScannerHandler.isDeviceDB9("DB9-4") && ScannerHandler.isDeviceCfRu5103("RSA-1")
                && ScannerHandler.isDeviceRS3_SPP("RS3-9") && ScannerHandler.isDeviceUndefined("Undefined")
                && ScannerHandler.isDeviceScanfob2Di("Scanfob 2Di") && ScannerHandler.isDeviceRS4("idChamp EM-RS4")
                && ScannerHandler.isDeviceNF4("idChamp NF4") && ScannerHandler.isDeviceSUH("SUH-1")
                && ScannerHandler.isDeviceSNF("SNF-1") && ScannerHandler.isDeviceUhf1128("idChamp® 1128"));
        // Each predicate tried with null answers false rather than throwing.
        assertFalse(ScannerHandler.isDeviceITAG(null) || ScannerHandler.isDeviceScanfob2Di(null)
                || ScannerHandler.isDeviceUndefined(null) || ScannerHandler.isDeviceScanfobHF("Scanfob-UHF")
                || ScannerHandler.isDeviceEUA("EUB4reboot") || ScannerHandler.isDeviceRS3("RSA-1"));
    }
}
