/*
 * Follows the app's first start against the default station, then checks the main screen's loading
 * state and polling. The start chain runs from the main screen to the device list, whose pick
 * saves bleaddr and leads to the stock list. The stock list's pick saves stock_index and starts
 * the data load. The title bar is red before the stock pick and turns colorAccent once the app is
 * logged in and loaded.
 */
package zennezo.com.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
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
// the app keeps its link and data in statics, so the app's first start (start...) runs first
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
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
        // The pause lets the title bar's color follow the link state before it is read.
        p.waitMillis(1500);
        assertEquals(main.getResources().getColor(R.color.red), ((ColorDrawable) bar.getBackground()).getColor());
        p.row("recyclerview", 1, null);
        assertEquals(1, PreferencesUtils.getInt(main, "stock_index", -1, "project"));
        assertTrue(p.waitFor(() -> DataUtil.getMaterailPercent() >= 100, 60000));
        assertTrue(p.station.isLoggedIn());
        p.waitMillis(1500);
        assertEquals(main.getResources().getColor(R.color.colorAccent), ((ColorDrawable) bar.getBackground()).getColor());
    }

    @Test
    public void whenLoadingEndsBehindASubscreenRefreshComesBack() {
        Phone p = Ready.phone();
        MainActivity main = (MainActivity) p.top();
        // The test polls because the refresh button may not be found right after the load.
        assertTrue(p.waitFor(() -> p.find("img_refresh") != null, 5000));
        // the station answers nothing until the settings screen is open
        synchronized (p.station) {
            p.tap("img_refresh");
            assertEquals(View.VISIBLE, main.findViewById(R.id.progress_materail).getVisibility());
            // Opening settings while still holding the station means the reload can only finish
            // behind that screen.
            p.tap("img_left");
        }
        assertTrue(p.waitFor(() -> DataUtil.getMaterailPercent() >= 100, 60000));
        p.waitMillis(1000);
        p.up();
        // A visible refresh button and a gone progress bar show that the main screen caught the
        // end of a load that finished while it was covered.
        assertEquals(View.VISIBLE, main.findViewById(R.id.img_refresh).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.progress_materail).getVisibility());
    }

    @Test
    public void whenTheMainScreenIsLeftItsPollingEnds() {
        // The baseline is taken before Ready.phone, so the main screen this test starts must leave
        // no thread behind after back.
        int before = InventoryActivityTest.running("zennezo.com.cn.MainActivity$");
        Phone p = Ready.phone();
        p.back();
        p.waitMillis(1000);
        assertEquals(before, InventoryActivityTest.running("zennezo.com.cn.MainActivity$"));
    }
}
