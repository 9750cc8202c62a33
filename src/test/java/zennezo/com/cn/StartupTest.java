package zennezo.com.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import zennezo.com.cn.manager.utils.DataUtil;
import zennezo.com.cn.manager.utils.PreferencesUtils;
import zennezo.station.BaseStation;
import zennezo.station.Phone;
import zennezo.station.ShadowStationDevice;
import zennezo.station.ShadowStationSocket;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStationDevice.class, ShadowStationSocket.class})
public class StartupTest {

    @Test
    public void startPicksStationAndStockThenLoadsData() {
        Phone p = new Phone(BaseStation.fromDefault());
        MainActivity main = p.start();
        RelativeLayout bar = main.findViewById(R.id.rel_title_bar);
        assertTrue(p.top() instanceof DeviceListActivity);
        p.row("recyclerview", 0, null);
        assertEquals(Phone.STATION_ADDRESS, PreferencesUtils.getString(main, "bleaddr", null, "project"));
        assertTrue(p.waitFor(() -> p.top() instanceof stockListActivity, 30000));
        p.waitMillis(1500);
        assertEquals(main.getResources().getColor(R.color.red), ((ColorDrawable) bar.getBackground()).getColor());
        p.row("recyclerview", 1, null);
        assertEquals(1, PreferencesUtils.getInt(main, "stock_index", -1, "project"));
        assertTrue(p.waitFor(() -> DataUtil.getMaterailPercent() >= 100, 60000));
        assertTrue(p.station.isLoggedIn());
        p.waitMillis(1500);
        assertEquals(main.getResources().getColor(R.color.colorAccent), ((ColorDrawable) bar.getBackground()).getColor());
    }
}
