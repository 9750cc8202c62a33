/*
 * Opens SettingActivity from the main screen's left title button and checks the station, stock and
 * device details it shows. A pick in the stock list must replace the stock name, and picking the
 * station again must end on a new connection that can load data.
 */
package zennezo.com.cn;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import zennezo.com.cn.manager.utils.BlueToothUtils;
import zennezo.com.cn.manager.utils.DataUtil;
import zennezo.station.Phone;
import zennezo.station.ShadowStationDevice;
import zennezo.station.ShadowStationSocket;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStationDevice.class, ShadowStationSocket.class})
public class SettingActivityTest {

    @Test
    public void showsTheStationAndChangesTheStock() {
        Phone p = Ready.phone();
        p.tap("img_left");
        assertTrue(p.top() instanceof SettingActivity);
        String shown = p.describe();
        assertTrue(shown, shown.contains("设置") && shown.contains("RFID-BS") && shown.contains("一号仓库")
                && shown.contains("20190718") && shown.contains("2.03") && shown.contains("基站 V2.3")
                && shown.contains("63%") && shown.contains("0 天 0 小时"));

        p.tap("lin_label");
        assertTrue(p.top() instanceof stockListActivity);
        // Row 1 is 二号仓库, and the pick returns straight to the settings screen.
        p.row("recyclerview", 1, null);
        assertTrue(p.top() instanceof SettingActivity);
        shown = p.describe();
        assertTrue(shown, shown.contains("二号仓库") && !shown.contains("一号仓库"));

        // picking the station again: the running link connects again while the list shows, then
        // the pick closes it and a new link comes up, on which a stock pick loads the data
        p.tap("lin_ble");
        assertTrue(p.top() instanceof DeviceListActivity);
        p.waitMillis(2500);
        p.row("recyclerview", 0, null);
        assertTrue(p.top() instanceof SettingActivity);
        // Requiring both the disconnect toast and a live link means the old link dropped and the
        // new one came up.
        assertTrue(p.waitFor(() -> ShadowToast.showedToast("蓝牙断开连接") && BlueToothUtils.bleIsConnect(), 20000));
        p.back();
        // Back on the main screen, the house button opens the stock list, and its row 0 starts the
        // load on the new link.
        p.tap("img_house");
        p.row("recyclerview", 0, null);
        assertTrue(p.waitFor(() -> DataUtil.getMaterailPercent() == 100, 60000));
    }
}
