/*
 * Tests DataUtil against the default station after Ready.phone. A material's state follows the
 * station's presence report only after a delay, and callLable refuses bad arguments without
 * sending anything. A reconnect lets the same stock log in and load again, and one lookup must
 * wait through several description fetches within five seconds.
 */
package zennezo.com.cn.manager.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import zennezo.com.cn.Ready;
import zennezo.com.cn.manager.Entities.Card;
import zennezo.com.cn.manager.Entities.Material;
import zennezo.station.Phone;
import zennezo.station.ShadowStationDevice;
import zennezo.station.ShadowStationSocket;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStationDevice.class, ShadowStationSocket.class})
public class DataUtilRulesTest {

    // Fails the test unless the code is found, then returns the material's state.
    private static int state(String code) {
        Material m = new Material();
        assertEquals(DataUtil.RESULT_OK, DataUtil.getMaterialByCode(code, m));
        return m.state;
    }

    @Test
    public void aTagThatStopsAnsweringTurnsAbsentAndBadCallsAreRefused() {
        Phone p = Ready.phone();
        assertTrue(p.waitFor(() -> state("GJ-001") == 1 && state("DG-001") == 1, 20000));
        assertEquals(0, state("GJ-002"));
        p.station.setPresent(0x10000001L, false, false);
        // After the tag is marked absent, GJ-001 keeps state 1 for at least five seconds, then
        // turns 0 within 25 more seconds while DG-001 stays 1.
        p.waitMillis(5000);
        assertEquals(1, state("GJ-001"));
        assertTrue(p.waitFor(() -> state("GJ-001") == 0, 25000));
        assertEquals(1, state("DG-001"));

        // call requests the station can't take are refused before anything is sent
        int calls = p.station.callLog().size();
        assertEquals(DataUtil.RESULT_PARAM_WRONG, DataUtil.callLable(null, 0));
        assertEquals(DataUtil.RESULT_PARAM_WRONG, DataUtil.callLable(new Card[0], 0));
        // The refused cases are a null array, an empty array, and an array of 41 entries passed
        // with count 41.
        assertEquals(DataUtil.RESULT_PARAM_WRONG, DataUtil.callLable(new Card[41], 41));
        // The pause gives any call that slipped through time to reach the station's log before the
        // count is compared.
        p.waitMillis(1000);
        assertEquals(calls, p.station.callLog().size());
    }

    @Test
    public void theSameStockLoadsAgainAfterAReconnect() {
        Phone p = Ready.phone();
        // as picking another station in the device list does
        DataUtil.reconenct();
        assertTrue(p.waitFor(() -> DataUtil.getStockName(new String[4]) == DataUtil.RESULT_OK, 20000));
        // login is called with 0 and must return 0 before the load is awaited.
        assertEquals(0, DataUtil.login(0));
        assertTrue(p.waitFor(() -> DataUtil.getMaterailPercent() >= 100, 30000));
    }

    @Test
    public void descriptionsFollowEachOtherWithoutWaitingOut() {
        Phone p = Ready.phone();
        Material m = new Material();
        // three descriptions to fetch: GJ-001's, HC-001's, then DG-001's
        assertTrue(p.waitFor(() -> DataUtil.getMaterialByCode("DG-001", m) == DataUtil.RESULT_OK
                && "借用请登记。".equals(m.desc), 5000));
    }
}
