/*
 * Lists up to four stock names read from DataUtil and lets the user pick one. Tapping a row other
 * than the stored stock_index clears the app-wide material selection, stores the new position,
 * logs in with it and returns RESULT_OK. Tapping the stored row returns RESULT_CANCELED. Either
 * tap finishes the screen. The adapter reads names from the activity's list and uses the same
 * preference to highlight the current stock.
 */
package zennezo.com.cn;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import zennezo.com.cn.manager.MyApplication;
import zennezo.com.cn.manager.utils.DataUtil;
import zennezo.com.cn.manager.utils.PreferencesUtils;

import java.util.LinkedList;
import java.util.List;

public class stockListActivity extends BaseActivity {
    final String TAG="stockListActivity";
    RecyclerView recyclerView;
    SmartRefreshLayout refreshLayout;

    String stocks[];
    List<String> list = new LinkedList<>();
    Myadapter myadapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_stocklist);
        setBackButton(true);
        setTitle("选择仓库");
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        refreshLayout = (SmartRefreshLayout) findViewById(R.id.refreshlayout);
        refreshLayout.setEnableRefresh(true);
        refreshLayout.setEnableLoadmore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // A pull reads the stock names again and then stops the spinner.
                myadapter.clear();
                init();
                myadapter.notifyDataSetChanged();
                refreshlayout.finishRefresh();
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        // init fills list before the adapter is created, so the first layout already shows the
        // names.
        init();
        myadapter = new Myadapter(this);
        recyclerView.setAdapter(myadapter);

    }

    /**
     * Adds a name only if it is not already in the list, but always refreshes the view.
     */
    private void addStock(String name) {
        if (!list.contains(name)) {
            list.add(name);
        }
        myadapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void init() {
        stocks = new String[DataUtil.STOCK_MAX];
        // Names are added only when the read returns 0, and all four slots are added as returned;
        // if the read fails, the list stays empty.
        int result = DataUtil.getStockName(stocks);
        if (result == DataUtil.RESULT_OK) {
            for (int i = 0; i < DataUtil.STOCK_MAX; i++) {
                list.add(stocks[i]);
            }
        }
    }

    /**
     * Backed by the activity's list field; the context argument is not kept.
     */
    class Myadapter extends RecyclerView.Adapter {

        public void clear() {
            list.clear();
            notifyDataSetChanged();
        }

        public Myadapter(Context context) {
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyHolder(
                    LayoutInflater
                    .from(mContext)
                    .inflate(R.layout
                            .item_deivce
                            , parent, false));
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final MyHolder myHolder = (MyHolder) holder;
            final Resources resources = mContext.getResources();
            final String name = getItem(position);
            myHolder.textView.setText(name);
            // Row positions match stock slot indices because init adds the four slots in order, so
            // the stored index can be compared directly with position.
            int index = PreferencesUtils.getInt(mContext , "stock_index", -1, "project");
            if(index==position){
                myHolder.textView.setBackgroundColor(resources.getColor(R.color.bar_text_sel));
            } else {
                // A reused view may still carry another row's highlight.
                myHolder.textView.setBackground(null);
            }
            myHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // index was read at bind time, so the comparison uses the stored stock as it
                    // was when the row was drawn.
                    if (index!= position) {
                        // Picks from the previous stock are cleared before switching to the new
                        // one.
                        if(((MyApplication)((Activity)mContext).getApplication()).selList!=null) {
                            ((MyApplication) ((Activity) mContext).getApplication()).selList.clear();
                        }
                        PreferencesUtils.putInt(mContext, "stock_index", position, "project");
                        DataUtil.login(position);
                        Log.i(TAG, "====================  re login " + position);
                        setResult(RESULT_OK);
                    }else{
                        setResult(RESULT_CANCELED);
                    }
                    stockListActivity.this.finish();

                }
            });
        }

        /**
         * Returns the name at that row from the activity's list.
         */
        public String getItem(int i) {
            return list.get(i);

        }

        @Override
        public int getItemCount() {
            return list.size();
        }
    }

    /**
     * Holds the row's single text view, found by id in the item layout.
     */
    class MyHolder extends RecyclerView.ViewHolder {
        TextView textView;

        public MyHolder(View itemView) {
            super(itemView);

            textView = (TextView) itemView.findViewById(R.id.textview);
        }
    }
}
