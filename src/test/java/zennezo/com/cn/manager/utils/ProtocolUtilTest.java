/*
 * Feeds hex text into the callback that BlueToothUtils registers, exactly as the link would
 * deliver it. It then checks what ProtocolUtil reports through its callback: frame reassembly
 * across chunks, skipping noise, dropping frames with a bad CRC, and failing sends when there is
 * no link. The @Before step resets ProtocolUtil and records every event, so each test reads only
 * its own events.
 */
package zennezo.com.cn.manager.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import zennezo.com.cn.manager.Entities.RfLable;

/** Frames as they come from the link: BlueToothUtils' callback hands hex text to ProtocolUtil. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolUtilTest {
    /**
     * One entry per callback: {event, result, data, len}. data holds the parsed objects, for
     * example RfLable instances for a tag notification.
     */
    private final List<Object[]> events = new ArrayList<>();

    @Before
    public void listen() {
        // Resets the parser before each test, so bytes left over from an earlier test cannot join
        // this test's frames.
        ProtocolUtil.init();
        ProtocolUtil.setCallBack((event, result, data, len) -> events.add(new Object[]{event, result, data, len}));
    }

    /** A tag notification frame (cmd 5) for one tag: id, attr, rssi. */
    private static byte[] tagFrame(long id, int attr, int rssi) {
        // Layout: 55 AA, cmd 5, seq 0, len 9. The 9 payload bytes are status 0, tag count 1, entry
        // length 6, a 4-byte big-endian id, attr and rssi. Two CRC bytes follow, for 16 bytes in
        // total.
        byte[] f = {0x55, (byte) 0xAA, 5, 0, 9, 0, 1, 6,
                (byte) (id >> 24), (byte) (id >> 16), (byte) (id >> 8), (byte) id, (byte) attr, (byte) rssi, 0, 0};
        // The CRC covers 12 bytes starting at index 2 (cmd, seq, len and the payload) and is
        // stored high byte first.
        int crc = ProtocolUtil.crc16(f, 2, f.length - 4);
        f[f.length - 2] = (byte) (crc >> 8);
        f[f.length - 1] = (byte) crc;
        return f;
    }

    /**
     * Sends bytes[from, to) as two lowercase hex digits per byte. For example, 0x55 0xAA becomes
     * "55aa".
     */
    private static void receive(byte[] bytes, int from, int to) {
        StringBuilder hex = new StringBuilder();
        for (int i = from; i < to; i++) hex.append(String.format("%02x", bytes[i] & 0xFF));
        BlueToothUtils.getCallBack().onReceiveData(hex.toString());
    }

    @Test
    public void splitFrameAfterNoiseIsParsedOnceWhole() {
        // The lone 0x55 is not followed by 0xAA, so the parser has to skip it instead of starting
        // a frame there.
        byte[] noise = {0x00, 0x55, 0x12};
        receive(noise, 0, noise.length);
        byte[] f = tagFrame(0x10000003L, 1, -35);
        // The first 6 bytes end inside the payload, so no event may be reported until the rest
        // arrives.
        receive(f, 0, 6);
        assertEquals(0, events.size());
        receive(f, 6, f.length);
        assertEquals(1, events.size());
        assertEquals(ProtocolUtil.EVENT_LABLE_NOTIFY, events.get(0)[0]);
        RfLable tag = (RfLable) ((Object[]) events.get(0)[2])[0];
        assertEquals(0x10000003L, tag.cardId);
        assertEquals(1, tag.attr);
        // rssi -35 travels as the byte 0xDD and must be read back as a signed value.
        assertEquals(-35, tag.rssi);
    }

    @Test
    public void badCrcIsDroppedAndTheNextFrameStillParses() {
        byte[] bad = tagFrame(0x10000001L, 0, -28);
        // Flips one bit of the CRC's low byte, so this frame must be dropped without any event.
        bad[bad.length - 1] ^= 0x01;
        receive(bad, 0, bad.length);
        assertEquals(0, events.size());
        byte[] good = tagFrame(0x10000004L, 0, -40);
        receive(good, 0, good.length);
        assertEquals(1, events.size());
        assertEquals(0x10000004L, ((RfLable) ((Object[]) events.get(0)[2])[0]).cardId);
    }

    @Test
    public void sendWithoutLinkFailsAndLeavesTheProtocolFree() {
        // No link is connected in this test. The second request is made right after the first one
        // fails and must get the same Bluetooth error.
        assertEquals(ProtocolUtil.RESULT_BLUETOOTH_ERROR, ProtocolUtil.sndGetVerReq());
        assertEquals(ProtocolUtil.RESULT_BLUETOOTH_ERROR, ProtocolUtil.proSndStockNameReq());
    }
}
