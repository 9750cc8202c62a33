/*
 * Vertical LinearLayoutManager used by the fragments' lists.
 */
package zennezo.com.cn;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

public class MyLinearLayoutManager extends LinearLayoutManager {
    public MyLinearLayoutManager(Context context) {
        super(context);
    }
}
