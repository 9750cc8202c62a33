/*
 * Tests the inventory check page, the second of MainActivity's fragments. A category pick lists
 * its materials and a total. Starting the check sorts them by what the station reports into
 * normal, low-power and not-found counts, and three filter boxes hide their groups. The last two
 * tests check that the fragment's one poll thread ends when the app closes and that a poll pass
 * waits while the fragment's monitor is held.
 */
package zennezo.com.cn.manager.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Set;

import zennezo.com.cn.CategoryActivity;
import zennezo.com.cn.MainActivity;
import zennezo.com.cn.Ready;
import zennezo.station.Phone;
import zennezo.station.ShadowStationDevice;
import zennezo.station.ShadowStationSocket;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStationDevice.class, ShadowStationSocket.class})
public class InventoryPageTest {

    private static String text(Phone p, String id) {
        return ((TextView) p.find(id)).getText().toString();
    }

    @Test
    public void aCheckOfOneCategoryCountsTheTagsTheStationHears() {
        Phone p = Ready.phone();
        p.tap("img_order");
        assertEquals("物品盘点", text(p, "txt_titile"));
        assertEquals("开始", text(p, "btn_pan"));

        // 电工器材 (bit 2): 绝缘胶带 heard low on power, 数字万用表 heard, 手电钻 not heard
        p.tap("img_add");
        assertTrue(p.top() instanceof CategoryActivity);
        // Row 2 of the category list is 电工器材, ticked through its checkbox child.
        p.row("listCategory", 2, "checkboxCategory");
        p.up();
        assertTrue(p.top() instanceof MainActivity);
        assertEquals("物品总数：3", text(p, "txtTotal"));
        String shown = p.describe();
        assertTrue(shown, shown.contains("绝缘胶带") && shown.contains("数字万用表") && shown.contains("手电钻")
                && !shown.contains("活动扳手"));

        // The button label follows the check's state: 开始 while stopped and 结束 while running.
        p.tap("btn_pan");
        assertEquals("结束", text(p, "btn_pan"));
        // The counts come from polling the station, so they are awaited rather than read at once.
        assertTrue(p.waitFor(() -> text(p, "txtFind").equals("正常：1") && text(p, "txtLowPower").equals("欠压：1")
                && text(p, "txtLost").equals("未找到：1"), 20000));

        // no other category while checking
        p.tap("img_add");
        assertEquals("请先停止盘点", ShadowToast.getTextOfLatestToast());
        assertTrue(p.top() instanceof MainActivity);

        // the filters hide their group; the last one shown cannot be unticked
        p.tap("chkLost");
        // With lost and low power unticked, only the normal group, 数字万用表, stays listed.
        p.tap("chkLowPower");
        shown = p.describe();
        assertTrue(shown, shown.contains("数字万用表") && !shown.contains("手电钻") && !shown.contains("绝缘胶带"));
        p.tap("chkFind");
        assertEquals("至少选择一项", ShadowToast.getTextOfLatestToast());
        assertTrue(((CheckBox) p.find("chkFind")).isChecked());
        // Ticking lost again brings 手电钻 back.
        p.tap("chkLost");
        assertTrue(p.describe().contains("手电钻"));

        p.tap("btn_pan");
        assertEquals("开始", text(p, "btn_pan"));
    }

    @Test
    public void closingTheAppEndsThePollThread() {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Phone p = Ready.phone();
        // Only threads started since the baseline and running code of InventoryFragment's nested
        // classes count.
        List<Thread> polls = Ready.startedSince(before, e -> e.getClassName().startsWith(InventoryFragment.class.getName() + "$"));
        assertEquals(1, polls.size());
        p.back();
        assertTrue(p.waitFor(() -> !polls.get(0).isAlive(), 5000));
    }

    @Test
    public void aPollPassKeepsOffTheListsWhileTheyAreReloaded() throws Exception {
        Phone p = Ready.phone();
        p.tap("img_order");
        p.tap("img_add");
        p.row("listCategory", 2, "checkboxCategory");
        p.up();
        p.tap("btn_pan");
        InventoryFragment f = (InventoryFragment) ((MainActivity) p.top()).fragments[1];
        // what loadData holds while it clears and refills the lists
        synchronized (f) {
            f.list.get(0).name = "x";
            // A poll pass that touched the list during these 2.5 seconds could change the entry,
            // so x surviving shows the pass waited on the fragment.
            Thread.sleep(2500);
            assertEquals("x", f.list.get(0).name);
        }
    }
}
