/*
 * Shows a searchable, category-filtered list of materials so the user can pick one and open its
 * detail screen, while the action bar colour follows the link state. onCreate wires the views and
 * starts loadData. loadData uses a worker thread to retry reading category names and materials
 * through DataUtil, then hands the list and spinner entries to the UI thread. The search box and
 * spinner pass a keyword and a category index to mAdapter. A second thread, until the activity is
 * destroyed, checks Bluetooth and login state about once a second and posts codes to handler,
 * which recolours the action bar.
 */
package zennezo.com.cn;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.wang.avi.AVLoadingIndicatorView;

import zennezo.com.cn.manager.Entities.Material;
import zennezo.com.cn.manager.MyApplication;
import zennezo.com.cn.manager.utils.BlueToothUtils;
import zennezo.com.cn.manager.utils.DataUtil;

import java.util.LinkedList;
import java.util.List;

public class SelectActivity extends CardActivity {
    Spinner spinerCategory;
    EditText txtKey;
    LinearLayout lineAv;
    private AVLoadingIndicatorView avLoading;
    private ArrayAdapter<String> adapter;
    public BottomNavigationView navigationViewOk;
    private SelectActivity mContex;
    /**
     * Written by loadData's worker thread and read by the runnable it posts to the UI thread; it
     * holds up to 32 names, and the first null marks the end of the valid ones.
     */
    String[] categoryName;


    /**
     * Finds the tapped item's position in the bottom menu. Position 0 opens the selected row's
     * details and position 1 closes the screen. Any other item returns false, so it is not shown
     * as selected.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationCallItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            for (int i = 0; i < navigationViewOk.getMenu().size(); i++) {
                if (item.getItemId() == navigationViewOk.getMenu().getItem(i).getItemId()) {
                    if (i == 0) {
                        // A selectRow of -1 means no row is chosen, so only a toast is shown.
                        if (mAdapter.selectRow == -1) {
                            Toast.makeText(mContext, "还未选择要查看的物品", Toast.LENGTH_SHORT).show();
                        } else {
                            Material mm = mAdapter.getList().get(mAdapter.selectRow);
                            // Re-reads the material by id into the same object, so the extras
                            // below carry the fields read now rather than those captured when the
                            // list loaded.
                            DataUtil.getMaterialById(mm.id, mm);
                            Log.i(BaseActivity.TAG, "material count:" + mm.count);
                            Intent intent = new Intent(mContext, MaterialActivity.class);
                            intent.putExtra("name", mm.name);
                            intent.putExtra("spec", mm.spec);
                            intent.putExtra("code", mm.code);

                            // Category names are fetched again into a fresh 32-slot array; count
                            // ends at the first null, so only names in front of it are used.
                            String categoryName[] = new String[DataUtil.CATEGROY_MAX];
                            DataUtil.getCategoryName(categoryName);
                            int count = 0;
                            for (; count < categoryName.length; count++) {
                                if (categoryName[count] == null) {
                                    break;
                                }
                            }
                            String categoryStr = "";
                            // Each set bit k of categoryMask picks categoryName[k], and the picks
                            // are joined with commas. For example, mask 5 (bits 0 and 2) with
                            // names A, B, C gives "A,C". Bits at positions count and above are
                            // ignored.
                            for (int k = 0; k < count; k++) {
                                if ((mm.categoryMask & (1 << k)) != 0) {
                                    if (!categoryStr.isEmpty()) {
                                        categoryStr += ",";
                                    }
                                    categoryStr += categoryName[k];
                                }
                            }
                            Log.i(BaseActivity.TAG, "mask:" + mm.categoryMask + ", str: " + categoryStr);
                            intent.putExtra("category", categoryStr);
                            // A negative bound is shown as "___"; for example, countMin -1 and
                            // countMax 50 give "___ - 50".
                            String minMax = "";
                            if (mm.countMin < 0) {
                                minMax += "___";
                            } else {
                                minMax += mm.countMin;
                            }
                            minMax += " - ";

                            if (mm.countMax < 0) {
                                minMax += "___";
                            } else {
                                minMax += mm.countMax;
                            }
                            intent.putExtra("minMax", minMax);
                            // count and rfId are sent as strings by appending "".
                            intent.putExtra("count", mm.count + "");
                            intent.putExtra("rfid", mm.rfId + "");
                            intent.putExtra("desc", mm.desc);
                            intent.putExtra("custm0", mm.custom0);
                            intent.putExtra("custm1", mm.custom1);
                            intent.putExtra("custm2", mm.custom2);
                            intent.putExtra("custm3", mm.custom3);
                            intent.putExtra("custm4", mm.custom4);
                            // power is passed only when state is above zero; otherwise the extra
                            // is still present but holds an empty string.
                            if (mm.state > 0) {
                                intent.putExtra("power", mm.power);
                            } else {
                                intent.putExtra("power", "");
                            }
                            startActivityForResult(intent, 1005);
                        }
                        return true;
                    } else if (i == 1) {
                        finish();
                        return true;
                    }
                }
            }

            return false;
        }
    };

    /**
     * Runs on the thread that created the activity. The codes come from the polling thread in
     * onCreate: 0 sets grey (Bluetooth not connected), 1 sets the accent colour (connected and
     * logged in), and 5 sets red (connected but login not OK). Other codes change nothing.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ActionBar actionBar = getSupportActionBar();
            switch (msg.what) {
                case 0:
                    actionBar.setBackgroundDrawable(new ColorDrawable(Color.GRAY));
                    break;
                case 1:
                    actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorAccent)));
                    break;
                case 5:
                    actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.red)));
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // recyclerView is used right after super.onCreate and comes from this layout through
        // initOwnViews, so the layout is set first.
        setContentView(R.layout.activity_select);

        super.onCreate(savedInstanceState);

        setBackButton(true);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("选择呼叫查找的物品");
        }

        // The list stays hidden and the loading row stays visible until loadData posts the
        // materials.
        recyclerView.requestFocus();
        recyclerView.setVisibility(View.GONE);
        avLoading = (AVLoadingIndicatorView) findViewById(R.id.avi);
        lineAv = (LinearLayout) findViewById(R.id.avi_line);
        spinerCategory = (Spinner) findViewById(R.id.spinner_category);
        txtKey = (EditText) findViewById(R.id.call_edit_search);
        navigationViewOk = (BottomNavigationView) findViewById(R.id.navigationView_ok);
        navigationViewOk.setOnNavigationItemSelectedListener(mOnNavigationCallItemSelectedListener);

        avLoading = (AVLoadingIndicatorView) findViewById(R.id.avi);
        lineAv.setVisibility(View.VISIBLE);

        txtKey.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit passes the whole current text, not just the change, to the adapter as
                // the filter keyword.
                mAdapter.setKeyword(txtKey.getText().toString());
            }
        });

        // Spinner positions are shifted down by one, so the first entry becomes -1 and position
        // k+1 selects categoryName[k].
        spinerCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is the "all" entry
                mAdapter.setCategoryType(position - 1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The loader thread uses this reference to post its result back to the UI thread.
        mContex = this;

        loadData();

        // Each pass sleeps 100 ms, and state is checked only on every tenth pass, so a code is
        // posted about once a second. cc starts at 9, so the first check runs on the first pass.
        // The loop exits once the activity is destroyed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int cc = 9;
                while (!isDestroyed()) {
                    if (++cc >= 10) {
                        cc = 0;
                        if(BlueToothUtils.bleIsConnect()){
                            if(DataUtil.isLoginOk()){
                                handler.sendEmptyMessage(1);
                            }else{
                                handler.sendEmptyMessage(5);
                            }
                        }else{
                            handler.sendEmptyMessage(0);
                        }
                    }

                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                }
            }
        }).

                start();
    }

    /**
     * Starts a thread that waits 200 ms per pass and retries until DataUtil returns 0 for the
     * category names. It then reads materials by index from i until a non-zero result. On 4 it
     * posts the UI update and stops. On any other non-zero result it loops again; i and dataList
     * persist between passes, so reading resumes at the failed index and earlier items are kept.
     */
    private void loadData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Material> dataList = new LinkedList<Material>();

                int result = 0;
                categoryName = new String[DataUtil.CATEGROY_MAX];
                int i = 0;
                for (; ; ) {
                    try {
                        Thread.sleep(200);
                    } catch (Exception e) {
                    }
                    result = DataUtil.getCategoryName(categoryName);
                    if (result != DataUtil.RESULT_OK) {
                        continue;
                    }

                    for (; ; i++) {
                        Material mm = new Material();
                        result = DataUtil.getMaterial(i, mm);
                        if (result == DataUtil.RESULT_OK) {
                            // A material whose id matches an entry in the app-wide selList is
                            // marked selected, so earlier picks stay checked. state is then set to
                            // 0 for every loaded entry.
                            for (int j = 0; j < ((MyApplication) ((Activity) mContext).getApplication()).selList.size(); j++) {
                                if (((MyApplication) ((Activity) mContext).getApplication()).selList.get(j).id == mm.id) {
                                    mm.select = true;
                                    break;
                                }
                            }
                            mm.state = 0;
                            dataList.add(mm);
                        } else {
                            break;
                        }
                    }
                    // RESULT_DATA_NO_DATA: every material has been read
                    if (result == DataUtil.RESULT_DATA_NO_DATA) {
                        mContex.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The spinner shows a first entry followed by the names in front
                                // of the first null; for example, three names give a 4-entry array
                                // whose positions line up with the shift in the spinner listener.
                                int count = 0;
                                for (; count < categoryName.length; count++) {
                                    if (categoryName[count] == null) {
                                        break;
                                    }
                                }
                                String sNew[] = new String[count + 1];
                                sNew[0] = "全部";
                                for (int k = 0; k < categoryName.length; k++) {
                                    if (categoryName[k] != null) {
                                        sNew[k + 1] = categoryName[k];
                                    } else {
                                        break;
                                    }
                                }
                                adapter = new ArrayAdapter<String>(mContext, R.layout.layout_spinner_item, sNew);
                                adapter.setDropDownViewResource(R.layout.layout_spinner_drop);
                                spinerCategory.setAdapter(adapter);
                                lineAv.setVisibility(View.GONE);
                                // The list replaces the loading row only now, once both the
                                // category names and the full material list are ready.
                                recyclerView.setVisibility(View.VISIBLE);

                                mAdapter.setState(1);
                                mAdapter.setList(dataList);
                                mAdapter.notifyDataSetChanged();
                            }
                        });

                        break;
                    }
                }

            }
        }).

                start();
    }

    @Override
    protected void initOwnViews() {
        // Supplies the list view that the base class uses as recyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.sel_recycler);
    }
}
