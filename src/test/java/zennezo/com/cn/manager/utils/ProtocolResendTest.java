/*
 * Runs the app against a BaseStation subclass over the shadowed Bluetooth device and socket, to
 * test two protocol paths end to end. One path is the resend and give-up behaviour for a version
 * request that gets no answer. The other is how a refused login's status reaches DataUtil's
 * callback. Each test drives the app through Phone and waits, with long timeouts, for the stock
 * list screen before it asserts.
 */
package zennezo.com.cn.manager.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import zennezo.com.cn.stockListActivity;
import zennezo.station.BaseStation;
import zennezo.station.Phone;
import zennezo.station.ShadowStationDevice;
import zennezo.station.ShadowStationSocket;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStationDevice.class, ShadowStationSocket.class})
public class ProtocolResendTest {

    /** Sequence numbers of the version requests that reached the station; the first five go unanswered. */
    private final List<Integer> versionSeqs = new ArrayList<>();

    @Test
    public void anUnansweredRequestIsResentThenGivenUpAndAskedAnew() {
        // Records the sequence byte of every version request. It answers the first five with an
        // empty array, which means no frame is sent back.
        BaseStation station = new BaseStation(Paths.get(BaseStation.DEFAULT_PATH)) {
            @Override
            public synchronized byte[] handle(byte[] f) {
                if (f.length > 3 && f[2] == BaseStation.CMD_GETVER) {
                    // & 0xFF reads the sequence byte as 0..255 rather than as a negative number.
                    versionSeqs.add(f[3] & 0xFF);
                    if (versionSeqs.size() <= 5) return new byte[0];
                }
                return super.handle(f);
            }
        };
        Phone p = new Phone(station);
        p.start();
        p.row("recyclerview", 0, null);
        // The stock list can only appear after the sixth version request has been answered, so the
        // wait spans every resend. Hence the 40 s timeout.
        assertTrue(p.waitFor(() -> p.top() instanceof stockListActivity, 40000));
        List<Integer> seqs;
        // handle runs on the station's reader thread while holding the station's lock, so the list
        // is copied under that same lock.
        synchronized (station) {
            seqs = new ArrayList<>(versionSeqs);
        }
        // the same frame four more times, then a new request with the next sequence number
        assertEquals(6, seqs.size());
        // Requests 2 to 5 repeat the first sequence number (resends). The sixth carries a
        // different number, so it is a fresh request.
        for (int i = 1; i < 5; i++) assertEquals(seqs.get(0), seqs.get(i));
        assertNotEquals(seqs.get(0), seqs.get(5));
    }

    @Test
    public void aRefusedLoginReportsTheStationsStatus() {
        BaseStation station = new BaseStation(Paths.get(BaseStation.DEFAULT_PATH)) {
            @Override
            public synchronized byte[] handle(byte[] f) {
                // A refused login is answered with STATUS_PARAM followed by the user name. On a
                // CMD_LOGIN frame, this override returns that answer in place of the base class's
                // checks.
                if (f.length > 3 && f[2] == BaseStation.CMD_LOGIN) {
                    // refused: status, then the user name
                    return frame(CMD_LOGIN, f[3] & 0xFF, new byte[]{STATUS_PARAM, 'a', 'n', 'd', 'r', 'o', 'i', 'd'});
                }
                return super.handle(f);
            }
        };
        List<Integer> results = new ArrayList<>();
        // Collects only the result code of EVENT_LOGIN_OK events.
        DataUtil.setCallBack((event, result) -> {
            if (event == DataUtil.EVENT_LOGIN_OK) results.add(result);
        });
        Phone p = new Phone(station);
        p.start();
        p.row("recyclerview", 0, null);
        assertTrue(p.waitFor(() -> p.top() instanceof stockListActivity, 40000));
        p.row("recyclerview", 0, null);
        // With STATUS_PARAM = 3, the expected result is 43.
        assertTrue(p.waitFor(() -> !results.isEmpty(), 20000));
        // the raw code plus 40
        assertEquals(BaseStation.STATUS_PARAM + 40, (int) results.get(0));
    }
}
