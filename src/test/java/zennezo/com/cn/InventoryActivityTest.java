/*
 * Drives InventoryActivity through the Phone harness on a phone that Ready.phone has already taken
 * to loaded data. Each test starts the activity from the top activity and lets the looper settle.
 * One test picks a category in CategoryActivity and checks the narrowed list in the describe text.
 * Another feeds the same pick result again and expects no duplicate rows. The third counts threads
 * running the activity's nested classes before the screen opens and after it is left.
 */
package zennezo.com.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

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
        // Row 0's checkbox child is 工具, and up returns that pick to the inventory screen.
        p.row("listCategory", 0, "checkboxCategory");
        p.up();
        assertTrue(p.top() instanceof InventoryActivity);
        String shown = p.describe();
        assertTrue(shown, shown.contains("editCategory: 工具") && shown.contains("活动扳手")
                && shown.contains("十字螺丝刀") && shown.contains("手电钻") && !shown.contains("绝缘胶带"));
    }

    @Test
    public void pickingTheCategoryAgainListsEachMaterialOnce() {
        Phone p = Ready.phone();
        p.top().startActivity(new Intent(p.app, InventoryActivity.class));
        p.settle();
        p.tap("editCategory");
        p.row("listCategory", 0, "checkboxCategory");
        p.up();
        // the picker's answer for 工具 once more
        shadowOf(p.top()).callOnActivityResult(1000, 1,
                new Intent().putExtra("category", 1L).putExtra("categoryStr", "工具"));
        p.settle();
        // the list's head row and the three tools
        assertEquals(p.describe(), 4, ((RecyclerView) p.find("inv_recycler")).getAdapter().getItemCount());
    }

    @Test
    public void leavingTheScreenEndsItsPolling() {
        Phone p = Ready.phone();
        // The baseline is taken before the screen opens, so the later count must drop back to it.
        int before = running("zennezo.com.cn.InventoryActivity$");
        p.top().startActivity(new Intent(p.app, InventoryActivity.class));
        p.settle();
        p.up();
        assertTrue(p.top() instanceof MainActivity);
        // One second gives the screen's polling thread time to exit before the recount.
        p.waitMillis(1000);
        assertEquals(before, running("zennezo.com.cn.InventoryActivity$"));
    }

    /** How many live threads run code of that class (earlier tests' screens stay open). */
    static int running(String cls) {
        // An empty exclusion set makes every live thread a candidate, and startedSince stops at a
        // thread's first matching frame, so each thread counts once.
        return Ready.startedSince(java.util.Collections.emptySet(), e -> e.getClassName().startsWith(cls)).size();
    }
}
