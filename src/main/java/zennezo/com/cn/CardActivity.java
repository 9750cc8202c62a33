/*
 * Base of the screens that show materials in a CardAdapter list. Subclasses set their layout
 * before super.onCreate and point recyclerView at their list in initOwnViews; onCreate then joins
 * mAdapter to it with a vertical LinearLayoutManager. When a subclass has no list of its own (the
 * main screen keeps its lists in fragments) recyclerView stays null and the adapter is left
 * unattached.
 */
package zennezo.com.cn;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class CardActivity extends BaseActivity {
    protected RecyclerView recyclerView;
    protected CardAdapter mAdapter;

    /**
     * Finds the subclass's own views, including recyclerView; called from onCreate.
     */
    protected abstract void initOwnViews();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new CardAdapter(this);
        initOwnViews();
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(mAdapter);
        }
    }
}
