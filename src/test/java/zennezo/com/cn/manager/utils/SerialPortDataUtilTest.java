package zennezo.com.cn.manager.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class SerialPortDataUtilTest {

    /** A frame as sendStr lays it out: 10-byte header, checksum in bytes 8 and 9, then the text. */
    private static byte[] frame(String text) {
        byte[] t = text.getBytes(StandardCharsets.UTF_8);
        byte[] f = new byte[10 + t.length];
        f[0] = (byte) 0xAA;
        f[1] = 0x1D;
        f[4] = 0x03;
        f[7] = (byte) t.length;
        System.arraycopy(t, 0, f, 10, t.length);
        byte[] crc = ByteUtil.calcCrc16(f);
        f[8] = crc[0];
        f[9] = crc[1];
        return f;
    }

    @Test
    public void receivedHexGivesItsTextOnlyWhileTheChecksumHolds() {
        byte[] f = frame("一号仓库");
        // a trailing odd hex digit is dropped
        String hex = ByteUtil.bytesToHexString(f) + "F";
        assertEquals("一号仓库", SerialPortDataUtil.analysisData(SerialPortDataUtil.splicingData(hex)));

        f[f.length - 1] ^= 0x01;
        assertEquals("", SerialPortDataUtil.analysisData(SerialPortDataUtil.splicingData(ByteUtil.bytesToHexString(f))));
    }
}
