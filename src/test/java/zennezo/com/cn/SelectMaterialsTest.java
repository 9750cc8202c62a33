/*
 * Tests SelectActivity, which the main screen's add button opens. The category spinner and the
 * search box narrow the list, checks made under a filter stay after the filter is lifted, and
 * closing puts the checked materials into MyApplication.selList for the main screen to show. The
 * second test expects as many threads in SelectActivity's nested classes one second after closing
 * as before opening.
 */
package zennezo.com.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import zennezo.com.cn.manager.MyApplication;
import zennezo.station.Phone;
import zennezo.station.ShadowStationDevice;
import zennezo.station.ShadowStationSocket;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStationDevice.class, ShadowStationSocket.class})
public class SelectMaterialsTest {

    @Test
    public void keywordAndCategoryNarrowTheListAndCheckedRowsJoinTheSelection() {
        Phone p = Ready.phone();
        p.tap("img_add");
        // The list view appears only once the screen has loaded, so the test polls for it.
        assertTrue(p.waitFor(() -> p.find("sel_recycler") != null, 20000));
        String shown = p.describe();
        assertTrue(shown, shown.contains("全部") && shown.contains("活动扳手") && shown.contains("数字万用表"));

        p.tap("sel_detail");
        assertEquals("还未选择要查看的物品", ShadowToast.getTextOfLatestToast());

        // 耗材 (the spinner's third entry) holds only 绝缘胶带
        p.row("spinner_category", 2, null);
        shown = p.describe();
        assertTrue(shown, shown.contains("耗材") && shown.contains("绝缘胶带") && !shown.contains("活动扳手"));
        // Clicking row 1 under this filter checks 绝缘胶带, which later shows as [x] in the full list.
        p.row("sel_recycler", 1, null);

        // back to all; the keyword matches names, specs and tag ids
        p.row("spinner_category", 0, null);
        p.type("call_edit_search", "268435460");
        shown = p.describe();
        assertTrue(shown, shown.contains("数字万用表") && !shown.contains("绝缘胶带"));
        // Under this keyword, row 1 is 数字万用表, and it is checked through its witch child.
        p.row("sel_recycler", 1, "witch");
        p.type("call_edit_search", "");
        assertTrue(p.describe().contains("| [x] | 绝缘胶带"));

        p.tap("sel_close");
        assertTrue(p.top() instanceof MainActivity);
        // Two entries, one checked under each filter.
        assertEquals(2, ((MyApplication) p.app).selList.size());
        shown = p.describe();
        assertTrue(shown, shown.contains("绝缘胶带") && shown.contains("数字万用表"));
    }

    @Test
    public void closingTheScreenEndsItsPolling() {
        Phone p = Ready.phone();
        int before = InventoryActivityTest.running("zennezo.com.cn.SelectActivity$");
        p.tap("img_add");
        assertTrue(p.waitFor(() -> p.find("sel_recycler") != null, 20000));
        p.tap("sel_close");
        assertTrue(p.top() instanceof MainActivity);
        p.waitMillis(1000);
        assertEquals(before, InventoryActivityTest.running("zennezo.com.cn.SelectActivity$"));
    }
}
