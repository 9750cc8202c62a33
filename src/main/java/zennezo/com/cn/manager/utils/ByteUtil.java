/*
 * Hex and checksum helpers for the serial/Bluetooth data path. Hex text produced here is upper
 * case without separators (getCrc alone separates its two bytes with a space, which callers strip);
 * hexStringToByteArray accepts either case and ignores spaces.
 */
package zennezo.com.cn.manager.utils;

import java.nio.charset.StandardCharsets;

public class ByteUtil {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** Hex text of the first len bytes of data, e.g. {0x55, (byte)0xAA}, 2 gives "55AA". */
    public static String byteToStr(byte[] data, int len) {
        return bytes2HexString(data, len);
    }

    /** Hex text of the first len bytes of data (len is clamped to the array length). */
    public static String bytes2HexString(byte[] data, int len) {
        if (data == null || len <= 0) {
            return "";
        }
        int n = Math.min(len, data.length);
        StringBuilder sb = new StringBuilder(n * 2);
        for (int i = 0; i < n; i++) {
            sb.append(HEX[(data[i] >> 4) & 0x0F]).append(HEX[data[i] & 0x0F]);
        }
        return sb.toString();
    }

    /** Hex text of the whole array; "" for null. */
    public static String bytesToHexString(byte[] data) {
        if (data == null) {
            return "";
        }
        return bytes2HexString(data, data.length);
    }

    /**
     * Parses hex text ("55AA", "55 aa") into bytes; spaces are ignored and a trailing odd digit is
     * dropped. Null gives an empty array.
     */
    public static byte[] hexStringToByteArray(String s) {
        if (s == null) {
            return new byte[0];
        }
        String h = s.replace(" ", "");
        int n = h.length() / 2;
        byte[] out = new byte[n];
        for (int i = 0; i < n; i++) {
            int hi = Character.digit(h.charAt(2 * i), 16);
            int lo = Character.digit(h.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not a hex string: " + s);
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /** Decodes hex text to bytes and those bytes to a UTF-8 string (sendStr encodes UTF-8). */
    public static String hexStringToString(String s) {
        return new String(hexStringToByteArray(s), StandardCharsets.UTF_8);
    }

    /**
     * CRC-16/MODBUS (poly 0xA001 reflected, init 0xFFFF), the same algorithm as
     * ProtocolUtil.crc16. The result is {high byte, low byte}, the
     * order ProtocolUtil places its CRC in a frame.
     */
    public static byte[] calcCrc16(byte[] data) {
        int crc = 0xFFFF;
        if (data != null) {
            for (byte b : data) {
                crc ^= b & 0xFF;
                for (int j = 0; j < 8; j++) {
                    if ((crc & 1) != 0) {
                        crc = (crc >> 1) ^ 0xA001;
                    } else {
                        crc >>= 1;
                    }
                }
            }
        }
        return new byte[]{(byte) ((crc >> 8) & 0xFF), (byte) (crc & 0xFF)};
    }

    /** Formats the two bytes of calcCrc16 as "HH LL" (in array order); callers strip the space. */
    public static String getCrc(byte[] crc) {
        if (crc == null || crc.length < 2) {
            return "00 00";
        }
        return bytes2HexString(new byte[]{crc[0]}, 1) + " " + bytes2HexString(new byte[]{crc[1]}, 1);
    }
}
