package zennezo.com.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import zennezo.com.cn.manager.Entities.Material;
import zennezo.com.cn.manager.utils.DataUtil;
import zennezo.station.BaseStation;
import zennezo.station.Phone;
import zennezo.station.ShadowStationDevice;
import zennezo.station.ShadowStationSocket;

/** DataUtil's states as the title bar's buttons meet them: before a stock, after the load, and after the station forgets the login. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStationDevice.class, ShadowStationSocket.class})
public class LinkRulesTest {

    @Test
    public void refreshNeedsAStockThenReloadsAndALostLoginIsRenewed() throws Exception {
        Phone p = new Phone(BaseStation.fromDefault());
        MainActivity main = p.start();
        main.findViewById(R.id.img_refresh).performClick();
        assertEquals("还未选择仓库", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.img_add).performClick();
        assertEquals("还未选择仓库", ShadowToast.getTextOfLatestToast());

        p.row("recyclerview", 0, null);
        assertTrue(p.waitFor(() -> p.top() instanceof stockListActivity, 30000));
        p.row("recyclerview", 0, null);
        assertTrue(p.waitFor(() -> DataUtil.getMaterailPercent() >= 100, 60000));

        main.findViewById(R.id.img_refresh).performClick();
        assertTrue(DataUtil.getMaterailPercent() < 100);
        assertEquals(View.VISIBLE, main.findViewById(R.id.progress_materail).getVisibility());
        assertTrue(p.waitFor(() -> DataUtil.getMaterailPercent() >= 100, 60000));
        p.waitMillis(2000);

        // the station restarts its session: the next handshake is refused and the app logs in again
        // (the station is logged in again only by a new login frame)
        Field loggedIn = BaseStation.class.getDeclaredField("loggedIn");
        loggedIn.setAccessible(true);
        synchronized (p.station) {
            loggedIn.setBoolean(p.station, false);
        }
        assertTrue(p.waitFor(() -> p.station.isLoggedIn() && DataUtil.isLoginOk(), 20000));
        Material m = new Material();
        assertTrue(p.waitFor(() -> DataUtil.getMaterialByCode("GJ-001", m) == DataUtil.RESULT_OK, 30000));
        assertEquals("活动扳手", m.name);
    }
}
