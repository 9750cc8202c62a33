/*
 * Shows the materials that belong to a chosen category and tints the action bar to reflect the
 * connection state. A background thread polls BlueToothUtils and DataUtil about once a second until
 * the activity is destroyed and posts status codes to the handler, which recolours the bar on the
 * main thread. Tapping the category field opens CategoryActivity only when the device is logged in
 * and the material data is complete. The picker's result sets the category mask, and loadData then
 * filters DataUtil's materials by that mask into the list shown by the inherited adapter.
 */
package zennezo.com.cn;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;

import zennezo.com.cn.manager.Entities.Material;
import zennezo.com.cn.manager.utils.BlueToothUtils;
import zennezo.com.cn.manager.utils.DataUtil;

import java.util.LinkedList;
import java.util.List;

public class InventoryActivity extends CardActivity {
    private Button btnStart;
    private EditText editCategory;
    private String categoryStr;
    private long categoryType;
    private List<Material> list;
    private InventoryActivity mContex;
    private ArrayAdapter<String> adapter;
    private boolean isStart;
    /**
     * Message codes: 0 is gray for no BLE connection, 1 is the accent colour for connected and
     * logged in, 5 is red for connected but not logged in, and 2 pushes the current list into the
     * adapter. View work happens here because the polling thread cannot touch views.
     */
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ActionBar actionBar = getSupportActionBar();
            switch (msg.what){
                case 0:
                    actionBar.setBackgroundDrawable(new ColorDrawable(Color.GRAY));
                    break;
                case 1:
                    actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorAccent)));
                    break;
                case 2:
                    mAdapter.setList(list);
                    mAdapter.notifyDataSetChanged();
                    break;
                case 5:
                    actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.red)));
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_inventory);
        super.onCreate(savedInstanceState);

        setBackButton(true);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("盘点物品");
        }
        list = new LinkedList<>();

        recyclerView.requestFocus();
        recyclerView.setVisibility(View.GONE);

        btnStart = (Button) findViewById(R.id.btn_pan);
        editCategory = (EditText) findViewById(R.id.editCategory);

        isStart = false;
        editCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "editText clicked");
                if (!DataUtil.isLoginOk()) {
                    Toast.makeText(mContext, "还未连接到设备", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Picking a category needs the full material table, so the picker stays closed
                // until DataUtil reports 100 percent.
                if (DataUtil.getMaterailPercent() < 100) {
                    Toast.makeText(mContext, "数据未准备好", Toast.LENGTH_SHORT).show();
                    return;
                }

                Intent intent = new Intent(mContext, CategoryActivity.class);
                // The current mask is passed along, and request code 1000 is matched in
                // onActivityResult.
                intent.putExtra("category", categoryType);
                startActivityForResult(intent, 1000);
            }
        });
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isStart) {

                } else {

                }

                Log.d(TAG, "btnStart clicked");
            }
        });
        mContex = this;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starting at 9 makes the first pass check immediately. After that the check runs
                // on every tenth 100 ms sleep, roughly once per second, and the loop ends once the
                // activity is destroyed.
                int count = 9;
                while (!isDestroyed()) {
                    count++;
                    if (count >= 10) {
                        if (BlueToothUtils.bleIsConnect()) {
                            if (DataUtil.isLoginOk()) {
                                handler.sendEmptyMessage(1);
                                if (isStart) {

                                }
                            } else {
                                handler.sendEmptyMessage(5);
                            }

                        } else {
                            handler.sendEmptyMessage(0);
                        }
                        count = 0;
                    }
                    // An interrupted sleep is ignored and polling continues.
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                }
            }
        }).start();
    }

    /**
     * Empties the list, then walks material indexes from 0 until DataUtil.getMaterial returns
     * nonzero, filling a new Material each time.
     */
    private void loadData() {
        list.clear();
        int index = 0;
        while (true) {
            Material material = new Material();
            int ret = DataUtil.getMaterial(index++,material);
            if(ret != DataUtil.RESULT_OK){
                break;
            }
            // A material is kept when its mask shares a bit with the chosen category. For example,
            // category 6 (binary 110) keeps mask 4 (100) but skips mask 1 (001), and a category of
            // 0 keeps nothing.
            if((material.categoryMask & categoryType) != 0){
                list.add(material);
            }
        }
        recyclerView.setVisibility(View.VISIBLE);
        mAdapter.setState(2);
        mAdapter.setList(list);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void initOwnViews() {
        recyclerView = (RecyclerView) findViewById(R.id.inv_recycler);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult code:" + requestCode + ", result : " + resultCode);
        // A result without data is ignored. Otherwise the category text and mask come back from
        // the picker, the mask defaulting to 0 when the extra is absent, and loadData runs with
        // the new mask.
        if (requestCode == 1000 && data != null) {
            categoryStr = data.getStringExtra("categoryStr");
            editCategory.setText(categoryStr);
            categoryType = data.getLongExtra("category", 0);
            loadData();
        }
    }
}
