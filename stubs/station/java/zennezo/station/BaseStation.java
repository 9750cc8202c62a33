// Stands in for the RFID base station device that the app reaches over Bluetooth RFCOMM.
// Test-only code (stubs/station/java is a test source root); plain Java, no Android dependency.
//
// It answers the frames zennezo.com.cn.manager.utils.ProtocolUtil sends, in the same frame
// format and CRC ProtocolUtil checks, computing every answer from a data file
// (stubs/station/station-data.txt by default) and the request. It also pushes tag
// notifications (CMD_LABLENOTIFY) for the tags the data file marks present.
//
// Frame (both directions):
//   0x55 0xAA | cmd | seq | len | payload[len] | crcHi crcLo
//   CRC-16/MODBUS (init 0xFFFF, reflected poly 0xA001, no final xor) over cmd, seq, len and the
//   payload (bytes 2 .. len+4), stored high byte first. Answers echo the request's cmd and seq.
//   Strings are GB2312 (ProtocolUtil decodes with "gb2312"), in fixed zero-padded fields.
package zennezo.station;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BaseStation {

    // ---- command bytes, as in ProtocolUtil ----
    public static final int CMD_GETVER = 0;
    public static final int CMD_LOGIN = 1;
    public static final int CMD_LOGOUT = 2;
    public static final int CMD_HANDSHAKE = 3;
    public static final int CMD_CALLLABLE = 4;
    public static final int CMD_LABLENOTIFY = 5;
    public static final int CMD_GETSTOCK = 6;
    public static final int CMD_GETCATEGORY = 8;
    public static final int CMD_TRAVERSEMATERIAL = 14;
    public static final int CMD_GETMATERIAL = 18;
    public static final int CMD_GETMATERIAL_MARK = 22;
    public static final int CMD_GETMATERIAL_CUSTOM = 36;

    // ---- status byte (payload[0]) of answers ----
    public static final int STATUS_OK = 0;
    /** No such record (unknown material id, stock or category). */
    public static final int STATUS_NO_DATA = 1;
    /** Request payload malformed or out of range. */
    public static final int STATUS_PARAM = 3;
    /** DataUtil treats raw code 7 as "not logged in" and logs in again. */
    public static final int STATUS_NOT_LOGGED_IN = 7;

    public static final String DEFAULT_PATH = "stubs/station/station-data.txt";

    static final int STOCK_MAX = 4;
    static final int CATEGORY_MAX = 32;
    static final int CUSTOM_MAX = 5;
    static final int NAME_LEN = 30;
    static final int CUSTOM_LEN = 20;
    static final int DESC_MAX = 250;
    /** A one-byte length caps a payload at 255 bytes: 2 + 36 * 7 tag entries. */
    static final int MAX_PAYLOAD = 255;

    private static final Charset GB = pickCharset();

    // ---- loaded data ----
    private final Path dataFile;
    private int verMajor = 1;
    private int verMinor = 0;
    private String verDesc = "";
    private long deviceId;
    private int power = 190;
    private long notifyPeriodMs = 3000;
    private final String[] stocks = new String[STOCK_MAX];
    private final List<TreeMap<Integer, String>> categories = new ArrayList<>();
    private final String[][] customs = new String[STOCK_MAX][CUSTOM_MAX];
    private final List<Mat> materials = new ArrayList<>();
    private final Map<Long, Tag> present = new LinkedHashMap<>();

    // ---- runtime state ----
    private final long startNanos = System.nanoTime();
    private boolean loggedIn;
    private int sessionTimeoutSec;
    private long lastRequestNanos;
    private boolean sessionExpiry = !"false".equalsIgnoreCase(System.getProperty("station.sessionExpiry"));
    private int notifySeq;
    private final List<long[]> callLog = new ArrayList<>();

    private final Object attachLock = new Object();
    private int generation;

    static final class Mat {
        int stock;
        int id;
        String code = "";
        String name = "";
        String spec = "";
        int unit;
        long count;
        long min;
        long max;
        long mask;
        long tag;
        final String[] custom = {"", "", "", "", ""};
        String desc = "";
    }

    static final class Tag {
        boolean low;
        int rssi = -30;
        int battery = -1;   // -1: no extension byte
        boolean key;
    }

    // =====================================================================================
    // construction / loading
    // =====================================================================================

    public BaseStation(Path dataFile) {
        this.dataFile = dataFile;
        for (int i = 0; i < STOCK_MAX; i++) {
            categories.add(new TreeMap<>());
            stocks[i] = "";
            for (int j = 0; j < CUSTOM_MAX; j++) customs[i][j] = "";
        }
        try {
            load(dataFile);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read station data " + dataFile + ": " + e, e);
        }
        String p = System.getProperty("station.notifyPeriodMs");
        if (p != null && !p.isEmpty()) notifyPeriodMs = Long.parseLong(p.trim());
    }

    /** Data file from system property station.data, else stubs/station/station-data.txt. */
    public static BaseStation fromDefault() {
        return new BaseStation(Paths.get(System.getProperty("station.data", DEFAULT_PATH)));
    }

    public static BaseStation load(String path) {
        return new BaseStation(Paths.get(path));
    }

    private synchronized void load(Path file) throws IOException {
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        int no = 0;
        for (String raw : lines) {
            no++;
            String line = raw.trim();
            if (no == 1 && line.startsWith("\uFEFF")) line = line.substring(1).trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            try {
                parseLine(line);
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(file + ":" + no + ": " + e.getMessage() + " -- " + raw, e);
            }
        }
        // categories of each stock must be slots 0..n-1: DataUtil stores the pages contiguously
        for (int s = 0; s < STOCK_MAX; s++) {
            int expect = 0;
            for (int idx : categories.get(s).keySet()) {
                if (idx != expect) {
                    throw new IllegalArgumentException(file + ": stock " + s + " categories must be numbered 0,1,2,... without gaps (missing " + expect + ")");
                }
                expect++;
            }
        }
        for (Mat m : materials) {
            for (int b = 0; b < CATEGORY_MAX; b++) {
                if ((m.mask & (1L << b)) != 0 && !categories.get(m.stock).containsKey(b)) {
                    throw new IllegalArgumentException(file + ": material " + m.id + " names category " + b + " that stock " + m.stock + " does not have");
                }
            }
        }
    }

    private void parseLine(String line) {
        String[] kv = line.split("\\s+", 2);
        String key = kv[0].toLowerCase();
        String rest = kv.length > 1 ? kv[1].trim() : "";
        switch (key) {
            case "version": {
                String[] p = rest.split("\\s+", 3);
                verMajor = range(parseNum(p[0]), 0, 127, "major");
                verMinor = range(parseNum(p[1]), 0, 127, "minor");
                verDesc = p.length > 2 ? p[2] : "";
                checkLen(verDesc, NAME_LEN, "version description");
                break;
            }
            case "device-id":
                deviceId = rangeL(parseNum(rest), 0, 0xFFFFFFFFL, "device-id");
                break;
            case "power":
                power = range(parseNum(rest), 0, 255, "power");
                break;
            case "notify-period-ms":
                notifyPeriodMs = rangeL(parseNum(rest), 0, Long.MAX_VALUE, "notify-period-ms");
                break;
            case "stock": {
                String[] p = rest.split("\\s+", 2);
                int s = range(parseNum(p[0]), 0, STOCK_MAX - 1, "stock index");
                stocks[s] = p.length > 1 ? p[1] : "";
                checkLen(stocks[s], NAME_LEN, "stock name");
                break;
            }
            case "category": {
                String[] p = rest.split("\\s+", 3);
                int s = range(parseNum(p[0]), 0, STOCK_MAX - 1, "stock index");
                int c = range(parseNum(p[1]), 0, CATEGORY_MAX - 1, "category index");
                String name = p.length > 2 ? p[2] : "";
                checkLen(name, NAME_LEN, "category name");
                categories.get(s).put(c, name);
                break;
            }
            case "custom": {
                String[] p = rest.split("\\s+", 3);
                int s = range(parseNum(p[0]), 0, STOCK_MAX - 1, "stock index");
                int c = range(parseNum(p[1]), 0, CUSTOM_MAX - 1, "custom slot");
                String name = p.length > 2 ? p[2] : "";
                checkLen(name, CUSTOM_LEN, "custom field name");
                customs[s][c] = name;
                break;
            }
            case "material":
                materials.add(parseMaterial(rest));
                break;
            case "present": {
                String[] p = rest.split("\\s+");
                long id = rangeL(parseNum(p[0]), 0, 0xFFFFFFFFL, "tag id");
                Tag t = new Tag();
                for (int i = 1; i < p.length; i++) {
                    String w = p[i].toLowerCase();
                    if (w.equals("low")) t.low = true;
                    else if (w.equals("key")) t.key = true;
                    else if (w.startsWith("rssi=")) t.rssi = range(parseNum(w.substring(5)), -128, 127, "rssi");
                    else if (w.startsWith("battery=")) t.battery = range(parseNum(w.substring(8)), 0, 150, "battery");
                    else throw new IllegalArgumentException("unknown present option " + p[i]);
                }
                present.put(id, t);
                break;
            }
            default:
                throw new IllegalArgumentException("unknown keyword " + kv[0]);
        }
    }

    private Mat parseMaterial(String rest) {
        Mat m = new Mat();
        boolean haveId = false;
        for (String part : rest.split("\\|")) {
            part = part.trim();
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            if (eq < 0) throw new IllegalArgumentException("material field without '=': " + part);
            String k = part.substring(0, eq).trim().toLowerCase();
            String v = part.substring(eq + 1).trim();
            switch (k) {
                case "stock": m.stock = range(parseNum(v), 0, STOCK_MAX - 1, "stock"); break;
                case "id": m.id = range(parseNum(v), 0, 4094, "material id"); haveId = true; break;
                case "code": m.code = v; checkLen(v, NAME_LEN, "code"); break;
                case "name": m.name = v; checkLen(v, NAME_LEN, "name"); break;
                case "spec": m.spec = v; checkLen(v, NAME_LEN, "spec"); break;
                case "unit": m.unit = range(parseNum(v), 0, 255, "unit"); break;
                case "count": m.count = rangeL(parseNum(v), 0, 0x7FFFFFFFL, "count"); break;
                case "min": m.min = rangeL(parseNum(v), 0, 0x7FFFFFFFL, "min"); break;
                case "max": m.max = rangeL(parseNum(v), 0, 0x7FFFFFFFL, "max"); break;
                case "tag": m.tag = rangeL(parseNum(v), 0, 0xFFFFFFFFL, "tag"); break;
                case "mask": m.mask = rangeL(parseNum(v), 0, 0xFFFFFFFFL, "mask"); break;
                case "categories":
                    for (String c : v.split(",")) {
                        if (!c.trim().isEmpty()) m.mask |= 1L << range(parseNum(c.trim()), 0, CATEGORY_MAX - 1, "category");
                    }
                    break;
                case "desc": m.desc = v; checkLen(v, DESC_MAX, "desc"); break;
                default:
                    if (k.length() == 2 && k.charAt(0) == 'c' && k.charAt(1) >= '0' && k.charAt(1) <= '4') {
                        m.custom[k.charAt(1) - '0'] = v;
                        checkLen(v, CUSTOM_LEN, k);
                    } else {
                        throw new IllegalArgumentException("unknown material field " + k);
                    }
            }
        }
        if (!haveId) throw new IllegalArgumentException("material without id");
        for (Mat o : materials) {
            if (o.stock == m.stock && o.id == m.id) throw new IllegalArgumentException("duplicate material id " + m.id + " in stock " + m.stock);
        }
        return m;
    }

    private static long parseNum(String s) {
        s = s.trim();
        boolean neg = s.startsWith("-");
        if (neg) s = s.substring(1);
        long v = (s.startsWith("0x") || s.startsWith("0X")) ? Long.parseLong(s.substring(2), 16) : Long.parseLong(s);
        return neg ? -v : v;
    }

    private static int range(long v, long lo, long hi, String what) {
        return (int) rangeL(v, lo, hi, what);
    }

    private static long rangeL(long v, long lo, long hi, String what) {
        if (v < lo || v > hi) throw new IllegalArgumentException(what + " " + v + " outside " + lo + ".." + hi);
        return v;
    }

    private static void checkLen(String s, int max, String what) {
        CharsetEncoder enc = GB.newEncoder();
        if (!enc.canEncode(s)) throw new IllegalArgumentException(what + " '" + s + "' is not encodable in " + GB.name());
        int n = s.getBytes(GB).length;
        if (n > max) throw new IllegalArgumentException(what + " '" + s + "' is " + n + " bytes in " + GB.name() + ", field holds " + max);
    }

    private static Charset pickCharset() {
        try {
            return Charset.forName("GB2312");
        } catch (RuntimeException e) {
            return Charset.forName("GBK");
        }
    }

    // =====================================================================================
    // frames
    // =====================================================================================

    /** CRC-16/MODBUS over data[start .. start+len), as ProtocolUtil computes it. */
    private static int crc(byte[] data, int start, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= data[start + i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return crc;
    }

    /**
     * Builds one frame: 55 AA cmd seq len payload crcHi crcLo. Public so tests can build requests
     * the way ProtocolUtil does.
     */
    public static byte[] frame(int cmd, int seq, byte[] payload) {
        if (payload.length > MAX_PAYLOAD) throw new IllegalArgumentException("payload " + payload.length + " > 255");
        byte[] f = new byte[payload.length + 7];
        f[0] = (byte) 0x55;
        f[1] = (byte) 0xAA;
        f[2] = (byte) cmd;
        f[3] = (byte) seq;
        f[4] = (byte) payload.length;
        System.arraycopy(payload, 0, f, 5, payload.length);
        int c = crc(f, 2, payload.length + 3);
        f[payload.length + 5] = (byte) (c >> 8);
        f[payload.length + 6] = (byte) c;
        return f;
    }

    /** True when f is one complete frame with a good header, length and CRC. */
    public static boolean frameOk(byte[] f) {
        if (f == null || f.length < 7 || f[0] != (byte) 0x55 || f[1] != (byte) 0xAA) return false;
        int len = f[4] & 0xFF;
        if (f.length != len + 7) return false;
        int c = crc(f, 2, len + 3);
        return ((f[len + 5] & 0xFF) << 8 | (f[len + 6] & 0xFF)) == c;
    }

    /** Payload of a frame (bytes 5 .. 5+len). */
    public static byte[] payload(byte[] f) {
        int len = f[4] & 0xFF;
        byte[] p = new byte[len];
        System.arraycopy(f, 5, p, 0, len);
        return p;
    }

    // =====================================================================================
    // request handling
    // =====================================================================================

    /**
     * Answers one whole request frame. Returns the answer frame, or an empty array when the frame
     * is malformed, fails the CRC, or the command gets no answer (unknown command, or a tag
     * notification echoed back).
     */
    public synchronized byte[] handle(byte[] f) {
        if (!frameOk(f)) return new byte[0];
        int cmd = f[2] & 0xFF;
        int seq = f[3] & 0xFF;
        byte[] p = payload(f);
        long now = System.nanoTime();
        if (loggedIn && sessionExpiry && sessionTimeoutSec > 0
                && now - lastRequestNanos > TimeUnit.SECONDS.toNanos(sessionTimeoutSec)) {
            loggedIn = false;   // the login's timeout passed with no traffic
        }
        lastRequestNanos = now;
        byte[] ans;
        switch (cmd) {
            case CMD_GETVER: ans = getVersion(); break;
            case CMD_LOGIN: ans = login(p); break;
            case CMD_LOGOUT: loggedIn = false; ans = new byte[]{STATUS_OK}; break;
            case CMD_HANDSHAKE: ans = loggedIn ? powerAndRunTime() : status(STATUS_NOT_LOGGED_IN); break;
            case CMD_CALLLABLE: ans = callLabels(p); break;
            case CMD_GETSTOCK: ans = stockNames(); break;
            case CMD_GETCATEGORY: ans = loggedIn ? categoryNames(p) : status(STATUS_NOT_LOGGED_IN); break;
            case CMD_TRAVERSEMATERIAL: ans = loggedIn ? traverse(p) : status(STATUS_NOT_LOGGED_IN); break;
            case CMD_GETMATERIAL: ans = loggedIn ? material(p) : status(STATUS_NOT_LOGGED_IN); break;
            case CMD_GETMATERIAL_MARK: ans = loggedIn ? mark(p) : status(STATUS_NOT_LOGGED_IN); break;
            case CMD_GETMATERIAL_CUSTOM: ans = loggedIn ? customNames(p) : status(STATUS_NOT_LOGGED_IN); break;
            default: return new byte[0];
        }
        return frame(cmd, seq, ans);
    }

    private static byte[] status(int s) {
        return new byte[]{(byte) s};
    }

    private long runTimeSeconds() {
        return (System.nanoTime() - startNanos) / 1_000_000_000L;
    }

    private static void put32(ByteArrayOutputStream o, long v) {
        o.write((int) (v >> 24));
        o.write((int) (v >> 16));
        o.write((int) (v >> 8));
        o.write((int) v);
    }

    /** GB2312 bytes of s in a zero-padded field of width bytes (s was length-checked at load). */
    private static void putStr(ByteArrayOutputStream o, String s, int width) {
        byte[] b = s == null ? new byte[0] : s.getBytes(GB);
        int n = Math.min(b.length, width);
        o.write(b, 0, n);
        for (int i = n; i < width; i++) o.write(0);
    }

    /** status, devId(4), major, minor, description (<= 30 bytes, unpadded): 7..37 bytes. */
    private byte[] getVersion() {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(STATUS_OK);
        put32(o, deviceId);
        o.write(verMajor);
        o.write(verMinor);
        byte[] d = verDesc.getBytes(GB);
        o.write(d, 0, Math.min(d.length, NAME_LEN));
        return o.toByteArray();
    }

    /** status, power level, run time in seconds (4): the login and handshake answers. */
    private byte[] powerAndRunTime() {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(STATUS_OK);
        o.write(power);
        put32(o, runTimeSeconds());
        return o.toByteArray();
    }

    /** Request: user[20] zero-padded, timeout (1..60 s). */
    private byte[] login(byte[] p) {
        if (p.length != 21) return status(STATUS_PARAM);
        int n = 0;
        while (n < 20 && p[n] != 0) n++;
        int t = p[20] & 0xFF;
        if (n == 0 || t == 0 || t > 60) {
            // failure answer as ProtocolUtil reads it: status, then the user name
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(STATUS_PARAM);
            o.write(p, 0, Math.max(n, 1));
            return o.toByteArray();
        }
        loggedIn = true;
        sessionTimeoutSec = t;
        return powerAndRunTime();
    }

    /** status + 4 names of 30 bytes = 121 bytes. */
    private byte[] stockNames() {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(STATUS_OK);
        for (int i = 0; i < STOCK_MAX; i++) putStr(o, stocks[i], NAME_LEN);
        return o.toByteArray();
    }

    /** Request: stock, offset, num. Answer: status, offset, n, n names of 30 bytes. */
    private byte[] categoryNames(byte[] p) {
        if (p.length != 3) return status(STATUS_PARAM);
        int stock = p[0] & 0xFF, off = p[1] & 0xFF, num = p[2] & 0xFF;
        if (stock >= STOCK_MAX || off >= CATEGORY_MAX || num > 7) return status(STATUS_PARAM);
        List<String> names = new ArrayList<>();
        for (Map.Entry<Integer, String> e : categories.get(stock).tailMap(off, true).entrySet()) {
            if (e.getKey() >= off + num) break;
            names.add(e.getValue());
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(STATUS_OK);
        o.write(off);
        o.write(names.size());
        for (String n : names) putStr(o, n, NAME_LEN);
        return o.toByteArray();
    }

    /** Request: custom index (the app passes its stock index). Answer: status + 5 x 20 bytes. */
    private byte[] customNames(byte[] p) {
        if (p.length != 1 || (p[0] & 0xFF) >= STOCK_MAX) return status(STATUS_PARAM);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(STATUS_OK);
        for (int i = 0; i < CUSTOM_MAX; i++) putStr(o, customs[p[0] & 0xFF][i], CUSTOM_LEN);
        return o.toByteArray();
    }

    private List<Mat> materialsOf(int stock, int category) {
        List<Mat> l = new ArrayList<>();
        for (Mat m : materials) {
            if (m.stock == stock && (m.mask & (1L << category)) != 0) l.add(m);
        }
        l.sort((a, b) -> Integer.compare(a.id, b.id));
        return l;
    }

    /**
     * Request: stock, category (page), start address (2, big-endian), count (1..126).
     * Answer: status, n, n material ids (2 bytes each, big-endian).
     */
    private byte[] traverse(byte[] p) {
        if (p.length != 5) return status(STATUS_PARAM);
        int stock = p[0] & 0xFF, cat = p[1] & 0xFF;
        int addr = ((p[2] & 0xFF) << 8) | (p[3] & 0xFF);
        int count = p[4] & 0xFF;
        if (stock >= STOCK_MAX || cat >= CATEGORY_MAX || count == 0 || count > 126) return status(STATUS_PARAM);
        List<Mat> l = materialsOf(stock, cat);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(STATUS_OK);
        int from = Math.min(addr, l.size());
        int to = Math.min(l.size(), from + count);
        o.write(to - from);
        for (int i = from; i < to; i++) {
            o.write(l.get(i).id >> 8);
            o.write(l.get(i).id);
        }
        return o.toByteArray();
    }

    private Mat find(byte[] p) {
        if (p.length != 3) return null;
        int stock = p[0] & 0xFF;
        int id = ((p[1] & 0xFF) << 8) | (p[2] & 0xFF);
        for (Mat m : materials) if (m.stock == stock && m.id == id) return m;
        return null;
    }

    /**
     * Request: stock, id (2). Answer (210 bytes): status, stock, name[30], unit, spec[30],
     * countMin(4), countMax(4), rfId(4), code[30], count(4), custom0..4[20 each], descLen.
     */
    private byte[] material(byte[] p) {
        if (p.length != 3) return status(STATUS_PARAM);
        Mat m = find(p);
        if (m == null) return status(STATUS_NO_DATA);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(STATUS_OK);
        o.write(m.stock);
        putStr(o, m.name, NAME_LEN);
        o.write(m.unit);
        putStr(o, m.spec, NAME_LEN);
        put32(o, m.min);
        put32(o, m.max);
        put32(o, m.tag);
        putStr(o, m.code, NAME_LEN);
        put32(o, m.count);
        for (int i = 0; i < CUSTOM_MAX; i++) putStr(o, m.custom[i], CUSTOM_LEN);
        o.write(Math.min(m.desc.getBytes(GB).length, DESC_MAX));
        return o.toByteArray();
    }

    /** Request: stock, id (2). Answer: status, L, L bytes of GB2312 description. */
    private byte[] mark(byte[] p) {
        if (p.length != 3) return status(STATUS_PARAM);
        Mat m = find(p);
        if (m == null) return status(STATUS_NO_DATA);
        byte[] d = m.desc.getBytes(GB);
        int n = Math.min(d.length, DESC_MAX);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(STATUS_OK);
        o.write(n);
        o.write(d, 0, n);
        return o.toByteArray();
    }

    /** Request: n, then n x (tagId(4) big-endian, mode, seconds). mode 0xff stops. Answer: status. */
    private byte[] callLabels(byte[] p) {
        if (!loggedIn) return status(STATUS_NOT_LOGGED_IN);
        if (p.length < 1) return status(STATUS_PARAM);
        int n = p[0] & 0xFF;
        if (n > 40 || p.length != n * 6 + 1) return status(STATUS_PARAM);
        for (int i = 0; i < n; i++) {
            int o = 1 + i * 6;
            long id = ((long) (p[o] & 0xFF) << 24) | ((p[o + 1] & 0xFF) << 16) | ((p[o + 2] & 0xFF) << 8) | (p[o + 3] & 0xFF);
            int mode = p[o + 4] & 0xFF;
            int sec = p[o + 5] & 0xFF;
            callLog.add(new long[]{id, mode, sec});
        }
        return status(STATUS_OK);
    }

    // =====================================================================================
    // tag notifications
    // =====================================================================================

    /**
     * CMD_LABLENOTIFY frames for the present tags: payload status 0, n, then per tag
     * entryLen (= 6 + extLen), tagId(4), attr (bit0 low power, bits 5-7 extLen), ext bytes, rssi.
     * With battery= or key in the data file one ext byte is sent: high nibble battery/10, bit0 key.
     * More tags than fit in 255 bytes are split across frames.
     */
    public synchronized List<byte[]> tagNotificationFrames() {
        List<byte[]> frames = new ArrayList<>();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int n = 0;
        for (Map.Entry<Long, Tag> e : present.entrySet()) {
            Tag t = e.getValue();
            int ext = (t.battery >= 0 || t.key) ? 1 : 0;
            if (2 + body.size() + 7 + ext > MAX_PAYLOAD) {
                frames.add(notifyFrame(n, body.toByteArray()));
                body.reset();
                n = 0;
            }
            body.write(6 + ext);
            put32(body, e.getKey());
            body.write((ext << 5) | (t.low ? 1 : 0));
            if (ext == 1) {
                int b = Math.max(0, Math.min(15, t.battery < 0 ? 10 : t.battery / 10));
                body.write((b << 4) | (t.key ? 1 : 0));
            }
            body.write(t.rssi);
            n++;
        }
        if (n > 0) frames.add(notifyFrame(n, body.toByteArray()));
        return frames;
    }

    private byte[] notifyFrame(int n, byte[] entries) {
        byte[] p = new byte[entries.length + 2];
        p[0] = STATUS_OK;
        p[1] = (byte) n;
        System.arraycopy(entries, 0, p, 2, entries.length);
        return frame(CMD_LABLENOTIFY, notifySeq++ & 0xFF, p);
    }

    // ---- runtime changes for tests ----

    public synchronized void setPresent(long tagId, boolean isPresent, boolean low) {
        if (!isPresent) {
            present.remove(tagId);
            return;
        }
        Tag t = present.get(tagId);
        if (t == null) {
            t = new Tag();
            present.put(tagId, t);
        }
        t.low = low;
    }

    /** Every call-tags entry received: {tagId, mode, seconds}. */
    public synchronized List<long[]> callLog() {
        return new ArrayList<>(callLog);
    }

    public synchronized boolean isLoggedIn() {
        return loggedIn;
    }

    // =====================================================================================
    // streams
    // =====================================================================================

    /**
     * Connects the stand-in to one socket's streams: fromApp carries what the app writes, toApp
     * what the app reads. Starts daemon threads that reassemble request frames (split or
     * concatenated, resynchronising on 55 AA after garbage or a bad CRC), answer each one, and
     * push tag notifications while the app is logged in. A new attach replaces the previous one
     * and starts a fresh session (not logged in), as a new RFCOMM connection would.
     */
    public void attach(InputStream fromApp, OutputStream toApp) {
        final int gen;
        final BlockingQueue<byte[]> q = new LinkedBlockingQueue<>();
        synchronized (attachLock) {
            gen = ++generation;
        }
        synchronized (this) {
            loggedIn = false;
        }
        Thread writer = new Thread(() -> {
            try {
                while (isCurrent(gen)) {
                    byte[] f = q.poll(200, TimeUnit.MILLISECONDS);
                    if (f == null) continue;
                    toApp.write(f);
                    toApp.flush();
                }
            } catch (IOException | InterruptedException e) {
                detach(gen);
            }
        }, "BaseStation-writer");
        Thread reader = new Thread(() -> readLoop(gen, fromApp, q), "BaseStation-reader");
        Thread notifier = new Thread(() -> notifyLoop(gen, q), "BaseStation-notifier");
        for (Thread t : new Thread[]{writer, reader, notifier}) {
            t.setDaemon(true);
            t.start();
        }
    }

    private void detach(int gen) {
        synchronized (attachLock) {
            if (generation == gen) {
                generation++;
            }
        }
    }

    private boolean isCurrent(int gen) {
        synchronized (attachLock) {
            return generation == gen;
        }
    }

    private void readLoop(int gen, InputStream in, BlockingQueue<byte[]> q) {
        byte[] buf = new byte[1024];
        byte[] acc = new byte[0];
        try {
            while (isCurrent(gen)) {
                int n = in.read(buf);
                if (n < 0) break;
                if (n == 0) continue;
                byte[] na = new byte[acc.length + n];
                System.arraycopy(acc, 0, na, 0, acc.length);
                System.arraycopy(buf, 0, na, acc.length, n);
                acc = na;
                int pos = 0;
                while (acc.length - pos >= 7) {
                    if (acc[pos] != (byte) 0x55 || acc[pos + 1] != (byte) 0xAA) {
                        pos++;
                        continue;
                    }
                    int total = (acc[pos + 4] & 0xFF) + 7;
                    if (acc.length - pos < total) break;
                    byte[] f = new byte[total];
                    System.arraycopy(acc, pos, f, 0, total);
                    if (!frameOk(f)) {
                        pos++;
                        continue;
                    }
                    pos += total;
                    if (!isCurrent(gen)) return;
                    byte[] ans = handle(f);
                    if (ans.length > 0) q.offer(ans);
                    if (ans.length > 0 && (f[2] & 0xFF) == CMD_CALLLABLE && ans[5] == STATUS_OK) {
                        for (byte[] nf : tagNotificationFrames()) q.offer(nf);
                    }
                }
                byte[] rest = new byte[acc.length - pos];
                System.arraycopy(acc, pos, rest, 0, rest.length);
                acc = rest;
            }
        } catch (IOException e) {
            // socket closed
        }
        detach(gen);
    }

    private void notifyLoop(int gen, BlockingQueue<byte[]> q) {
        while (isCurrent(gen)) {
            long period;
            synchronized (this) {
                period = notifyPeriodMs;
            }
            try {
                Thread.sleep(period > 0 ? period : 500);
            } catch (InterruptedException e) {
                return;
            }
            boolean send;
            synchronized (this) {
                send = notifyPeriodMs > 0 && loggedIn && !present.isEmpty();
            }
            // skip a round while earlier frames are still waiting for the app to read them
            if (send && isCurrent(gen) && q.size() < 4) {
                for (byte[] f : tagNotificationFrames()) q.offer(f);
            }
        }
    }
}
