package zennezo.com.cn;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import zennezo.station.Phone;
import zennezo.station.ShadowStationDevice;
import zennezo.station.ShadowStationSocket;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStationDevice.class, ShadowStationSocket.class})
public class InventoryActivityTest {

    @Test
    public void aPickedCategoryListsItsMaterials() {
        Phone p = Ready.phone();
        p.top().startActivity(new Intent(p.app, InventoryActivity.class));
        p.settle();
        assertTrue(p.top() instanceof InventoryActivity);
        p.tap("editCategory");
        assertTrue(p.top() instanceof CategoryActivity);
        p.row("listCategory", 0, "checkboxCategory");
        p.up();
        assertTrue(p.top() instanceof InventoryActivity);
        String shown = p.describe();
        assertTrue(shown, shown.contains("editCategory: 工具") && shown.contains("活动扳手")
                && shown.contains("十字螺丝刀") && shown.contains("手电钻") && !shown.contains("绝缘胶带"));
    }
}
