/*
 * Checks that the holder built for a list row keeps, as its aSwitch, the very view with id witch
 * inside that row's item view.
 */
package zennezo.com.cn.manager.utils;

import static org.junit.Assert.assertSame;

import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zennezo.com.cn.R;

@RunWith(RobolectricTestRunner.class)
public class MaterialAdapterTest {

    @Test
    public void listRowHolderTakesTheRowsCheckBox() {
        // A plain FrameLayout is enough as the parent. View type 1 is cast to MyHolder, so that
        // type must produce MyHolder.
        MaterialAdapter.MyHolder holder = (MaterialAdapter.MyHolder) new MaterialAdapter()
                .onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 1);
        assertSame(holder.itemView.findViewById(R.id.witch), holder.aSwitch);
    }
}
