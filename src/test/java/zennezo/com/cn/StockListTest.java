/*
 * Checks the stock list opened by the main screen's house button. It must list both stocks.
 * Picking the current stock returns without reloading, while picking the other stock saves its
 * index, restarts the load and swaps the material data.
 */
package zennezo.com.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import zennezo.com.cn.manager.Entities.Material;
import zennezo.com.cn.manager.utils.DataUtil;
import zennezo.com.cn.manager.utils.PreferencesUtils;
import zennezo.station.Phone;
import zennezo.station.ShadowStationDevice;
import zennezo.station.ShadowStationSocket;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStationDevice.class, ShadowStationSocket.class})
public class StockListTest {

    @Test
    public void listsTheStationsStocksAndAnotherPickLoadsItsMaterials() {
        Phone p = Ready.phone();
        p.tap("img_house");
        assertTrue(p.top() instanceof stockListActivity);
        String shown = p.describe();
        assertTrue(shown, shown.contains("一号仓库") && shown.contains("二号仓库"));

        // the current stock again: nothing reloads
        p.row("recyclerview", 0, null);
        assertTrue(p.top() instanceof MainActivity);
        // The percentage is still 100 right after the pick, which shows no reload began.
        assertEquals(100, DataUtil.getMaterailPercent());

        p.tap("img_house");
        p.row("recyclerview", 1, null);
        assertEquals(1, PreferencesUtils.getInt(p.app, "stock_index", -1, "project"));
        // The drop below 100 is visible as soon as the pick returns, before any wait.
        assertTrue(DataUtil.getMaterailPercent() < 100);
        assertTrue(p.waitFor(() -> DataUtil.getMaterailPercent() >= 100, 60000));
        Material m = new Material();
        assertEquals(DataUtil.RESULT_OK, DataUtil.getMaterialByCode("BJ-001", m));
        assertEquals("深沟球轴承", m.name);
        // GJ-001 is not among the second stock's materials, so its lookup reports no data.
        assertEquals(DataUtil.RESULT_DATA_NO_DATA, DataUtil.getMaterialByCode("GJ-001", m));
    }
}
