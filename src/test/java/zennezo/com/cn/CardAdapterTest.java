/*
 * Robolectric tests of CardAdapter's filtering, selection and row binding, built on three fixed
 * materials. The first two tests drive the adapter with no context and read back its list,
 * selection and state. The third builds it on the main screen of a started Phone and checks, by
 * reflection, a private stop list in that screen's first fragment.
 */
package zennezo.com.cn;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zennezo.com.cn.manager.Entities.Material;
import zennezo.station.Phone;
import zennezo.station.ShadowStationDevice;
import zennezo.station.ShadowStationSocket;

@RunWith(RobolectricTestRunner.class)
public class CardAdapterTest {

    /**
     * Sets id and rfId to the same value; mask is the category bit mask, and state is the value
     * that setSelectAll's argument picks items by.
     */
    private static Material m(long rfId, String name, String spec, long mask, int state) {
        Material m = new Material();
        m.id = rfId;
        m.rfId = rfId;
        m.name = name;
        m.spec = spec;
        m.categoryMask = mask;
        m.state = state;
        return m;
    }

    private static final Material WRENCH = m(268435457L, "活动扳手", "200mm", 1, 1);
    private static final Material TAPE = m(268435459L, "绝缘胶带", "黑色", 2, 0);
    /**
     * Masks 1, 2 and 6 put WRENCH in bit 0 only, TAPE in bit 1 only and METER in bits 1 and 2;
     * WRENCH and METER have state 1, TAPE state 0.
     */
    private static final Material METER = m(268435460L, "数字万用表", "UT33", 6, 1);

    private static List<String> names(CardAdapter a) {
        List<String> n = new ArrayList<>();
        for (Material m : a.getList()) n.add(m.name);
        return n;
    }

    @Test
    public void categoryBitAndKeywordFilterTheWholeList() {
        CardAdapter a = new CardAdapter(null);
        a.setKeyword("表");
        a.setList(new ArrayList<>(Arrays.asList(WRENCH, TAPE, METER)));
        assertEquals(Arrays.asList("数字万用表"), names(a));
        // Category 0 keeps only masks with bit 0, and the keyword 表 still applies, so nothing is
        // left; only WRENCH has the bit.
        a.setCategoryType(0);
        assertEquals(Arrays.asList(), names(a));
        // the empty list still has its placeholder row
        assertEquals(1, a.getItemCount());
        assertEquals(2, a.getItemViewType(0));
        a.setKeyword("");
        assertEquals(Arrays.asList("活动扳手"), names(a));
        a.setCategoryType(1);
        assertEquals(Arrays.asList("绝缘胶带", "数字万用表"), names(a));
        // The keyword also matches the card number's digits: 435459 occurs only in TAPE's
        // 268435459.
        a.setKeyword("435459");
        assertEquals(Arrays.asList("绝缘胶带"), names(a));
        a.setKeyword("UT");
        // -1 lifts the category filter, and UT matches METER's spec UT33; the count of 2 is one
        // row more than the single match, just as the empty case counted 1.
        a.setCategoryType(-1);
        assertEquals(Arrays.asList("数字万用表"), names(a));
        assertEquals(2, a.getItemCount());
    }

    @Test
    public void selectAllTogglesAndAModeChangeClearsTheSelection() {
        CardAdapter a = new CardAdapter(null);
        a.setList(new ArrayList<>(Arrays.asList(WRENCH, TAPE, METER)));
        // Argument 1 selects only the state-1 items and returns 1; a second call while anything is
        // selected clears the selection and returns 0.
        assertEquals(1, a.setSelectAll(1));
        assertEquals(Arrays.asList(WRENCH, METER), a.selectlist);
        assertEquals(0, a.setSelectAll(1));
        assertEquals(0, a.selectlist.size());
        assertEquals(1, a.setSelectAll(-1));
        assertEquals(3, a.selectlist.size());
        // all selected: the next call clears
        assertEquals(0, a.setSelectAll(1));
        assertEquals(0, a.selectlist.size());

        // Setting the same mode again keeps the selection; a different mode clears it and
        // remembers the previous mode, which a bare setState() restores, clearing the selection
        // again.
        a.setState(2);
        a.setSelectAll(-1);
        a.setState(2);
        assertEquals(3, a.selectlist.size());
        a.setState(3);
        assertEquals(0, a.selectlist.size());
        assertEquals(2, a.getLastState());
        a.setSelectAll(-1);
        a.setState();
        assertEquals(2, a.getState());
        assertEquals(0, a.selectlist.size());
    }

    @Test
    @Config(shadows = {ShadowStationDevice.class, ShadowStationSocket.class})
    public void aCheckedRowViewReusedForAnUncheckedItemQueuesNoStop() {
        Phone p = Ready.phone();
        Material called = m(268435457L, "活动扳手", "250mm", 1, 1);
        called.select = true;
        Material idle = m(268435459L, "绝缘胶带", "18mm×10m", 6, 1);
        idle.select = false;
        CardAdapter a = new CardAdapter(p.top());
        a.setList(new ArrayList<>(Arrays.asList(called, idle)));
        // View type 1 is an item row; positions 1 and 2 hold the two items, after the extra row
        // the counts above include.
        RecyclerView.ViewHolder row = a.onCreateViewHolder(new FrameLayout(p.top()), 1);
        a.onBindViewHolder(row, 1);
        // scrolled: the checked row's view now shows the unchecked item
        a.onBindViewHolder(row, 2);
        // Rebinding the checked view to the unchecked item must not count as unticking the called
        // tag, so the first fragment's stop list stays empty.
        assertEquals(0, ((List<?>) field(((MainActivity) p.top()).fragments[0], "stopCard")).size());
    }

    /**
     * Reads a private field by reflection; a missing field fails the test as an AssertionError
     * instead of a checked exception.
     */
    private static Object field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
