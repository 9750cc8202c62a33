/*
 * Converts between hex text, byte lists and checksummed frames. A frame has a 10-byte header with
 * the checksum in bytes 8 and 9, and the payload starts at byte 10. The checksum is always
 * computed with those two bytes zeroed, so sendStr and analysisData agree on it. Checksum and hex
 * conversion are delegated to ByteUtil.
 */
package zennezo.com.cn.manager.utils;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class SerialPortDataUtil {
    static final String TAG = "SerialPortDataUtil";
    /**
     * Replaced on each splicingData call and also returned, so it always holds the latest parsed
     * list.
     */
    static List<Byte> serialPortData;

    public static List<Byte> splicingData(String data) {
        // Splits the text into two-character pieces and rejoins them, which drops a trailing odd
        // character; "ABC" yields the single piece "AB".
        String[] s=new String[data.length()/2];
	    for(int i=0;i<s.length;i++){
		    s[i]=data.substring(2*i,2*(i+1));
	    }
        StringBuilder sb = new StringBuilder();
	    for (int i = 0; i < s.length; i++) {
            sb.append(s[i]);
        }
        byte[] arrstr = ByteUtil.hexStringToByteArray(sb.toString());
        serialPortData=new ArrayList<Byte>();
        for (int i = 0; i < arrstr.length; i++) {
            serialPortData.add(arrstr[i]);
        }
        return serialPortData;
    }

    public static String analysisData(List<Byte> data) {
        byte[] byteArray = new byte[data.size()];
        for (int i = 0; i < byteArray.length; i++) {
            byteArray[i] = data.get(i);
        }
        // Needs at least 10 bytes. The received checksum is saved first, then its slots are zeroed
        // so the frame matches the state it had when its checksum was computed.
        byte Crc0 = byteArray[8];
        byte Crc1 = byteArray[9];
        byteArray[8] = 0;
        byteArray[9] = 0;
        byte[] CRC = new byte[2];
        CRC = ByteUtil.calcCrc16(byteArray);
        String Str = ByteUtil.getCrc(CRC).replace(" ", "");
        byte CRC0 = ByteUtil.hexStringToByteArray(Str)[0];
        byte CRC1 = ByteUtil.hexStringToByteArray(Str)[1];

        // On a match, the payload after the 10-byte header is hex-encoded and decoded back to
        // text; any mismatch returns "".
        if (Crc0 == CRC0 && Crc1 == CRC1) {
            byte[] data2 = new byte[(data.size() - 10)];
            for (int i = 0; i < data2.length; i++) {
                data2[i] = data.get(i + 10);
            }
            String hexStr = ByteUtil.bytes2HexString(data2, data2.length);
            return ByteUtil.hexStringToString(hexStr);
        }
        return "";
    }

    public static void sendStr(String mTxt) {
        byte[] bytes = new byte[0];
        try {
            bytes = mTxt.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        int length = bytes.length;
        byte[] aa = new byte[10 + length];
        aa[0] = (byte) 0xAA;
        aa[1] = (byte) 0x1D;
        aa[2] = ByteUtil.hexStringToByteArray("0000")[0];
        aa[3] = ByteUtil.hexStringToByteArray("0000")[1];
        aa[4] = (byte) 0x03;
        aa[5] = (byte) 0x00;
        // High byte of the payload length; for example, 300 payload bytes give 1.
        aa[6] = (byte) ((length) / 256);
        aa[7] = (byte) ((length) - 256);
        aa[8] = (byte) 0x00;
        aa[9] = (byte) 0x00;
        for (int i = 0; i < length; i++)
        {
            aa[10 + i] = bytes[i];
        }
        // The checksum is taken while bytes 8 and 9 are still zero and is then written into them,
        // matching the check in analysisData.
        byte[] CRC = new byte[2];
        CRC = ByteUtil.calcCrc16(aa);
        String Str = ByteUtil.getCrc(CRC).replace(" ", "");
        aa[8] = ByteUtil.hexStringToByteArray(Str)[0];
        aa[9] = ByteUtil.hexStringToByteArray(Str)[1];
        Log.i(TAG, "hexStringToString:" + ByteUtil.hexStringToString(ByteUtil.bytes2HexString(aa, aa.length)));
    }
}
