/*
 * Robolectric test of CategoryAdapter's row reuse: when a ListView row view is recycled from one
 * category to another, each item's select flag must stay as it was.
 */
package zennezo.com.cn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import zennezo.com.cn.manager.Entities.CategoryItem;

@RunWith(RobolectricTestRunner.class)
public class CategoryActivityTest {

    private static CategoryItem item(String name, boolean select) {
        CategoryItem c = new CategoryItem();
        c.name = name;
        c.select = select;
        return c;
    }

    @Test
    public void aRowViewReusedForAnotherCategoryLeavesTheFirstOnesTick() {
        Context c = RuntimeEnvironment.getApplication();
        CategoryItem tools = item("工具", true);
        CategoryItem parts = item("备件", false);
        CategoryAdapter adapter = new CategoryAdapter(c, R.layout.item_category, new ArrayList<>(Arrays.asList(tools, parts)));
        ListView parent = new ListView(c);
        // The first getView creates the row that shows the ticked category; passing that view back
        // as convertView for position 1 is how a ListView recycles it.
        View row = adapter.getView(0, null, parent);
        // scrolled: the ticked row's view now shows the unticked category
        adapter.getView(1, row, parent);
        // Showing the new item's tick must not write through to the old item, nor tick the new
        // one.
        assertTrue(tools.select);
        assertFalse(parts.select);
    }
}
