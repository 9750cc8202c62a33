package zennezo.com.cn.manager.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.huawei.hms.hmsscankit.ScanStandInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;

import zennezo.com.cn.MainActivity;
import zennezo.com.cn.MaterialActivity;
import zennezo.com.cn.Ready;
import zennezo.com.cn.SelectActivity;
import zennezo.com.cn.manager.Entities.Material;
import zennezo.com.cn.manager.MyApplication;
import zennezo.com.cn.manager.utils.PreferencesUtils;
import zennezo.station.Phone;
import zennezo.station.ShadowStationDevice;
import zennezo.station.ShadowStationSocket;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStationDevice.class, ShadowStationSocket.class})
public class CallPageTest {

    // Scans the station's call log for an entry with this tag and mode whose third value is 5; an
    // entry that differs in any of the three is ignored.
    private static boolean called(Phone p, long tag, long mode) {
        for (long[] c : p.station.callLog()) if (c[0] == tag && c[1] == mode && c[2] == 5) return true;
        return false;
    }

    @Test
    public void selectedMaterialsAreCalledShownAndDeleted() {
        Phone p = Ready.phone();
        p.tap("img_add");
        assertTrue(p.top() instanceof SelectActivity);
        assertTrue(p.waitFor(() -> p.find("sel_recycler") != null, 20000));
        // Rows 1 and 5 of the unfiltered picker are 活动扳手 and 数字万用表, and each is checked through
        // its witch child.
        p.row("sel_recycler", 1, "witch");
        p.row("sel_recycler", 5, "witch");
        p.tap("sel_close");
        assertTrue(p.top() instanceof MainActivity);
        String shown = p.describe();
        assertTrue(shown, shown.contains("活动扳手") && shown.contains("数字万用表") && !shown.contains("绝缘胶带"));

        // beep on, LED off by default: checking a row calls its tag with mode 0x01
        p.row("call_recycler", 1, "witch");
        assertTrue(p.waitFor(() -> called(p, 0x10000001L, 0x01), 20000));
        // the link stays up while the calls go on
        assertTrue(p.waitFor(() -> p.station.callLog().size() >= 3, 20000));
        assertFalse(ShadowToast.showedToast("蓝牙断开连接"));

        // LED mode 1 and beep off are saved and change the mode byte of the next calls
        p.tap("img_led");
        p.tap("img_beep");
        assertEquals(1, PreferencesUtils.getInt(p.app, CallFragment.KEY_CALL_LED, -1, "project"));
        assertEquals(0, PreferencesUtils.getInt(p.app, CallFragment.KEY_CALL_BEEP, -1, "project"));
        // Select all also checks 数字万用表, so it is called with the new mode.
        p.tap("call_select_all");
        assertTrue(p.waitFor(() -> called(p, 0x10000004L, 0x02), 20000));
        assertTrue(p.describe().contains("| [x] | 数字万用表"));
        p.tap("call_select_none");
        assertFalse(p.describe().contains("| [x]"));

        // details of the highlighted row
        p.row("call_recycler", 2, null);
        p.tap("call_detail");
        assertTrue(p.top() instanceof MaterialActivity);
        shown = p.describe();
        assertTrue(shown, shown.contains("DG-001") && shown.contains("电工器材") && shown.contains("1 - 4")
                && shown.contains("268435460") && shown.contains("借用请登记。"));
        p.back();

        // delete asks first (the row is still picked); only 确认 removes it
        p.tap("call_delete");
        assertTrue(p.describe().contains("确认要从呼叫列表中删除物品【数字万用表】?"));
        p.tap("confirm_button");
        List<Material> sel = ((MyApplication) p.app).selList;
        assertEquals(1, sel.size());
        assertEquals("活动扳手", sel.get(0).name);
    }

    private static void scan(Phone p, String code) {
        p.tap("image_scan");
        assertTrue(p.top() instanceof ScanStandInActivity);
        p.type("edit", code);
        p.tap("button1");
    }

    @Test
    public void aScannedCodeAddsItsMaterialOnce() {
        Phone p = Ready.phone();
        scan(p, "HC-001");
        assertTrue(p.top() instanceof MainActivity);
        List<Material> sel = ((MyApplication) p.app).selList;
        assertEquals(1, sel.size());
        assertEquals("绝缘胶带", sel.get(0).name);

        scan(p, "HC-001");
        assertEquals("该物品已在呼叫列表中", ShadowToast.getTextOfLatestToast());
        scan(p, "XX-404");
        assertEquals("未找到对应的物品", ShadowToast.getTextOfLatestToast());
        assertEquals(1, sel.size());

        // nothing picked: details and delete only say so
        p.tap("call_detail");
        assertEquals("还未选择要查看的物品", ShadowToast.getTextOfLatestToast());
        p.tap("call_delete");
        assertEquals("还未选择要删除的物品", ShadowToast.getTextOfLatestToast());

        // the call list holds at most 100
        for (long id = 1000; sel.size() < 100; id++) {
            Material m = new Material();
            m.id = id;
            sel.add(m);
        }
        scan(p, "GJ-001");
        assertEquals("最多同时呼100个物品", ShadowToast.getTextOfLatestToast());
        assertEquals(100, sel.size());
    }

    @Test
    public void closingTheAppEndsTheCallLoop() {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Phone p = Ready.phone();
        // Exactly one thread started by this phone must run a lambda of activeLoadStep3; the
        // baseline keeps threads from earlier tests out of the count.
        List<Thread> loops = Ready.startedSince(before, e -> e.getMethodName().startsWith("lambda$activeLoadStep3"));
        assertEquals(1, loops.size());
        p.back();
        assertTrue(p.waitFor(() -> !loops.get(0).isAlive(), 5000));
    }

    @Test
    public void theRefreshPassKeepsOffTheCallListWhileItIsChanged() throws Exception {
        Phone p = Ready.phone();
        scan(p, "HC-001");
        List<Material> sel = ((MyApplication) p.app).selList;
        // threadLcok is a static field read by reflection, so get(null) returns the lock object.
        Field lock = CallFragment.class.getDeclaredField("threadLcok");
        lock.setAccessible(true);
        // what a delete or a scan add holds while it changes the list
        synchronized (lock.get(null)) {
            sel.get(0).name = "x";
            // A refresh pass that touched the list during these 2.5 seconds could replace the
            // entry's name, so x surviving shows the pass waited for the lock.
            Thread.sleep(2500);
            assertEquals("x", sel.get(0).name);
        }
    }
}
