/*
 * Runs a stock check: it loads every material whose category mask shares a bit with the
 * application's current categoryType into listAll, and shows a filtered subset in list. Three
 * checkboxes add or remove three disjoint groups: not found (state 0), found with attr bit 0 set
 * (low power), and found with that bit clear (normal). While the check runs and the Bluetooth link
 * and login are up, a background thread polls DataUtil about once a second. It copies fresh fields
 * onto the listAll items and posts message 2. The handler then rebinds the adapter and recounts
 * the groups on the UI thread. Both lists hold the same Material objects, so an update made
 * through listAll shows in list too.
 */
package zennezo.com.cn.manager.fragments;

import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import zennezo.com.cn.CardAdapter;
import zennezo.com.cn.CategoryActivity;
import zennezo.com.cn.MainActivity;
import zennezo.com.cn.MyLinearLayoutManager;
import zennezo.com.cn.R;
import zennezo.com.cn.manager.Entities.Material;
import zennezo.com.cn.manager.MyApplication;
import zennezo.com.cn.manager.utils.BlueToothUtils;
import zennezo.com.cn.manager.utils.DataUtil;

import java.util.LinkedList;
import java.util.List;

/**
 * 盘点
 */
public class InventoryFragment extends Fragment {
    public static String TAG = "INVENTORY_FRAGMENT";

    private MainActivity mContex;

    private TextView txtTotal;
    private TextView txtLost;
    private TextView txtLowPower;
    private TextView txtFind;

    private CheckBox chkLost;
    private CheckBox chkLowPower;
    private CheckBox chkFind;

    //列表
    private ArrayAdapter<String> adapter;
    RecyclerView recyclerView;
    /**
     * True while a finger is down or the list is dragging or settling. The touch and scroll
     * listeners in initRecyclerView set it.
     */
    boolean isOntouch = false;


    CardAdapter mAdapter;

    private Button btnStart;
    public boolean isStart;


    /**
     * The items the adapter shows. The checkbox handlers change it inside synchronized(list).
     */
    public List<Material> list;

    /**
     * Every material loaded for the current category, whatever the filters show. The poll thread
     * and the counters read from this list.
     */
    private List<Material> listAll;
    String[] categoryName;

    /**
     * Bitmask matched against each Material.categoryMask. It is read from MyApplication on load
     * and written back after a category is chosen.
     */
    private long categoryType;
   //显示品类
    private String categoryStr;

    /**
     * Set by loadData and cleared when the check is stopped.
     */
    private boolean flagOrigin = false;
    /**
     * The poll thread started in onActivityCreated; onDestroy interrupts it.
     */
    Thread pollThread;
    /**
     * 创建Activity时 自动调用该方法
     * @param savedInstanceState
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The lists must exist before any listener can fire, and the views must be found before
        // initRecyclerView builds mAdapter. loadData needs both.
        super.onActivityCreated(savedInstanceState);
        list =  new LinkedList<>();
        listAll = new LinkedList<>();

        //获取MainActivity
        mContex = (MainActivity) getActivity();
        // Views are looked up through the host activity, after onCreateView has inflated the
        // layout.
        recyclerView = (RecyclerView) mContex.findViewById(R.id.inv_recycler);
        recyclerView.requestFocus();
        recyclerView.setVisibility(View.GONE);
        // 统计参数属性信息 初始化
        txtTotal = (TextView) mContex.findViewById(R.id.txtTotal);
        txtLost = (TextView) mContex.findViewById(R.id.txtLost);
        txtLowPower = (TextView) mContex.findViewById(R.id.txtLowPower);
        txtFind = (TextView) mContex.findViewById(R.id.txtFind);
        //Checkbox  初始化
        chkLost = (CheckBox) mContex.findViewById(R.id.chkLost);
        chkLowPower = (CheckBox) mContex.findViewById(R.id.chkLowPower);
        chkFind = (CheckBox) mContex.findViewById(R.id.chkFind);
        // 未找到列表 Checkbox 的点击事件 显示未找到的物品
        chkLost.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Keeps at least one group shown. Unchecking the last checked box puts its tick
                // back and skips any change to the list.
                if(!isChecked && !chkLowPower.isChecked() && !chkFind.isChecked()){
                    chkLost.setChecked(true);
                    Toast.makeText(mContex, "至少选择一项", Toast.LENGTH_SHORT).show();
                    return;
                }
                synchronized(list){
                    // The index only advances when nothing was removed, so the element that slides
                    // into slot i is still tested.
                    for(int i = 0; i < list.size();){
                        if(list.get(i).state == 0){
                            list.remove(i);
                            continue;
                        }
                        i++;
                    }
                    // The group is always removed first, so checking the box never adds
                    // duplicates. Re-added items go to the end in listAll order, so toggling a box
                    // moves that group to the bottom.
                    if(isChecked){
                        for(int i = 0; i < listAll.size(); i++){
                            if(listAll.get(i).state == 0){
                                list.add(listAll.get(i));
                            }
                        }
                    }
                }

                // Refreshes the adapter and counters on the UI thread.
                handler.sendEmptyMessage(2);
            }
        });
        // 欠压 列表 Checkbox 的点击事件
        chkLowPower.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!isChecked && !chkLost.isChecked() && !chkFind.isChecked()){
                    chkLowPower.setChecked(true);
                    Toast.makeText(mContex, "至少选择一项", Toast.LENGTH_SHORT).show();
                    return;
                }
                synchronized(list){
                    for(int i = 0; i < list.size();){
                        // A low-power item is one that has been found (state not 0) and has bit 0
                        // of attr set. For example, state 1 and attr 3 match, while state 0 and
                        // attr 1 belong to the not-found group.
                        if((list.get(i).state != 0) && ((list.get(i).attr & 1) != 0)){
                            list.remove(i);
                            continue;
                        }
                        i++;
                    }
                    if(isChecked){
                        for(int i = 0; i < listAll.size(); i++){
                            if((listAll.get(i).state != 0) && ((listAll.get(i).attr & 1) != 0)){
                                list.add(listAll.get(i));
                            }
                        }
                    }
                }
                handler.sendEmptyMessage(2);
            }
        });

        // 正常列表 Checkbox 的点击事件
        chkFind.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!isChecked && !chkLost.isChecked() && !chkLowPower.isChecked()){
                    chkFind.setChecked(true);
                    Toast.makeText(mContex, "至少选择一项", Toast.LENGTH_SHORT).show();
                    return;
                }
                synchronized(list){
                    for(int i = 0; i < list.size();){
                        // A normal item is one that has been found and has bit 0 of attr clear.
                        // Together with the other two predicates, this puts each item in exactly
                        // one group.
                        if((list.get(i).state != 0) && ((list.get(i).attr & 1) == 0)){
                            list.remove(i);
                            continue;
                        }
                        i++;
                    }
                    if(isChecked){
                        for(int i = 0; i < listAll.size(); i++){
                            if((listAll.get(i).state != 0) && ((listAll.get(i).attr & 1) == 0)){
                                list.add(listAll.get(i));
                            }
                        }
                    }
                }
                handler.sendEmptyMessage(2);
            }
        });



        btnStart = (Button)getActivity().findViewById(R.id.btn_pan);
        isStart = false;
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stopping only flips the flags and the label. The loaded lists and found states
                // stay on screen.
                if(isStart) {

                    isStart = false;
                    flagOrigin = false;
                    btnStart.setText("开始");
                }else{

                    // loadData must run while isStart is still false, because it returns at once
                    // when a check is running. That is why isStart is set true only at the end.
                    // The list is refilled with every matching item whatever the checkboxes show,
                    // and the counters reset to 0.
                    loadData();
                    txtTotal.setText("物品总数：" +list.size());
                    txtLowPower.setText("欠压：" +0);
                    txtLost.setText("未找到：" +0);
                    txtFind.setText("正常：" +0);

                    // Switches the adapter from 2, the value loadData sets, to 3 for the running
                    // check.
                    mAdapter.setState(3);
                    mAdapter.setList(list);
                    mAdapter.notifyDataSetChanged();

                    btnStart.setText("结束");

                    isStart = true;
                }
                Log.d(TAG, "btnStart clicked");
            }
        });

        initRecyclerView();
        loadData();

        // Background poller. It never touches views directly and reports only through handler
        // messages.
        pollThread = new Thread(new Runnable() {
            @Override
            public void run() {
                SoundPool ok = new SoundPool(2, AudioManager.STREAM_SYSTEM, 8);
                ok.load(mContex, R.raw.ok, 1);

                // Starting at 9 makes the first pass poll at once. After that it polls every tenth
                // 100 ms sleep, so about once per second.
                int i = 9;
                while(true){
                    if(++i >= 10){
                        i = 0;
                        if(BlueToothUtils.bleIsConnect() && DataUtil.isLoginOk() && isStart && listAll != null) {
                            // loadData holds the same lock, so it never clears listAll mid-pass.
                            synchronized(InventoryFragment.this){
                                // Each material is looked up by id into a fresh Material. Fields
                                // are copied only when the lookup returns 0.
                                for(int j = 0; j < listAll.size(); j++){
                                    Material material = new Material();
                                    if(DataUtil.getMaterialById( listAll.get(j).id, material)==DataUtil.RESULT_OK){
                                        listAll.get(j).distance = material.distance;

                                        // 首次找到时播放提示音
                                        if((listAll.get(j).state == 0) && (material.state != 0)){
                                            // State is copied only when it goes from 0 to
                                            // non-zero, so the sound plays once per item per
                                            // loaded run. A later change between two non-zero
                                            // states is not copied.
                                            listAll.get(j).state = material.state;
                                            ok.play(1, 1 ,1, 0, 0, 1);
                                        }
                                        // These fields are overwritten on every successful poll,
                                        // so the displayed attr, text and tag id follow the latest
                                        // reading.
                                        listAll.get(j).attr = material.attr;
                                        listAll.get(j).desc = material.desc;
                                        listAll.get(j).name = material.name;
                                        listAll.get(j).spec = material.spec;
                                        listAll.get(j).rfId = material.rfId;
                                    }

                                    // Sits inside the per-item loop, so one poll of n items posts
                                    // n refresh messages.
                                    handler.sendEmptyMessage(2);
                                }
                            }
                        }
                    }
                    try{
                        // An interrupt (onDestroy) ends polling.
                        Thread.sleep(100);
                    }catch(Exception ex){
                        break;
                    }
                }
                ok.release();
            }
        });
        pollThread.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        pollThread.interrupt();
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.fragment_inventory, container, false);


        return view;
    }

    private void initRecyclerView(){

        if(recyclerView!=null){
                // Does nothing if the recycler view was not found, and then mAdapter stays null.
                recyclerView.setLayoutManager(new MyLinearLayoutManager(mContex));
            recyclerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false lets the RecyclerView still handle the touch. This listener
                    // only records it.
                    if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE){
                        isOntouch = true;
                    }else if(event.getAction() == MotionEvent.ACTION_UP){
                        isOntouch = false;
                    }
                    return false;
                }
            });

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){
                @Override public void onScrollStateChanged(RecyclerView recyclerView, int newState){
                    super.onScrollStateChanged(recyclerView, newState);
                    // The list counts as touched while it is dragged or settling after a fling,
                    // and as free once it is idle.
                    if(newState == RecyclerView.SCROLL_STATE_IDLE){
                        isOntouch = false;
                    }else if(newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        isOntouch = true;
                    }else if(newState == RecyclerView.SCROLL_STATE_SETTLING) {
                        isOntouch = true;
                    }
                }
            });


                // The adapter starts in state 2 and is bound to the same list object that the
                // handlers change.
                mAdapter = new CardAdapter(mContex);
                mAdapter.setState(2);
                mAdapter.setList(list);
                recyclerView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
        }
    }

    public synchronized void loadData(){
        // Does nothing during a running check, so found states are not wiped mid-scan.
        if(isStart)
            return;
        listAll.clear();
        list.clear();
        categoryType = ((MyApplication)mContex.getApplication()).categoryType;
        // Reads materials by index from 0 up until getMaterial returns non-zero. With no stored
        // materials, both lists stay empty.
        for(int i = 0; ;i++){
            Material material = new Material();
            if( DataUtil.getMaterial(i,material)!=DataUtil.RESULT_OK){
                break;
            }
            // Every item starts a run as not found, whatever state came back from storage.
            material.state = 0;
            // An item is kept if its mask shares any bit with categoryType. For example, mask
            // 0b0110 with type 0b0010 is kept, while a type of 0 keeps nothing.
            if((material.categoryMask & categoryType) != 0){
                list.add(material);
                listAll.add(material);
            }
        }
        // The same Material instance goes into both lists above, so later updates through listAll
        // appear in list.
        flagOrigin = true;
        recyclerView.setVisibility(View.VISIBLE);
        mAdapter.setState(2);
        mAdapter.setList(list);
        mAdapter.notifyDataSetChanged();
    }

    // 选择品类，跳转到品类列表页面 CategoryActivity
    public void selectCategory(){

       // The category cannot change mid-check, because loadData would skip the reload anyway.
       if(isStart){
           Toast.makeText(mContex, "请先停止盘点", Toast.LENGTH_SHORT).show();
           return;
       }
        Intent i = new Intent(getActivity(), CategoryActivity.class);
        i.putExtra("category", categoryType);
        // Request code 1600 is the one onActivityResult checks for. The current categoryType goes
        // along as the "category" extra.
        getActivity().startActivityForResult(i, 1600, null);
    }

    //跳转回来接收返回的品类信息
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        Log.d(TAG, "inventoryFragment onActivityResult code:" + requestCode + ", result : " + resultCode);
        // resultCode is not checked. Any reply for 1600 that carries data replaces the category.
        if(requestCode == 1600 && data!=null){
            // A missing "category" extra falls back to 0, which matches no mask, so the reload
            // leaves both lists empty.
            categoryStr = data.getStringExtra("categoryStr");
            //长类型
            categoryType = data.getLongExtra("category",0);

            ((MyApplication)mContex.getApplication()).categoryType = categoryType;

            //根据长类型，加载对应的物品，同时显示
            loadData();
            //物品总数
            txtTotal.setText("物品总数：" +list.size());
            // Counters reset to 0 because every reloaded item starts as not found.
            txtLowPower.setText("欠压：" +0);
            txtLost.setText("未找到：" +0);
            txtFind.setText("正常：" +0);
        }
    }
    /**
     * Created with no Looper argument, so it binds to the thread that constructs the fragment. The
     * poll thread's UI updates run there.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2:
                    int lost = 0;
                    int lowPower = 0;
                    int find = 0;

                    if(mAdapter != null){
                        mAdapter.setList(list);
                        mAdapter.notifyDataSetChanged();

                        // Counts come from listAll, not the filtered list, so they describe every
                        // loaded item even when a group is hidden. For example, with states 0, 1
                        // and 1 and attr 0, 1 and 0, the counts are lost 1, low power 1 and normal
                        // 1.
                        for(int i = 0; i < listAll.size(); i++) {
                            if(listAll.get(i).state == 0)
                                lost++;
                            else if((listAll.get(i).attr & 1) != 0)
                                lowPower++;
                            else
                                find++;
                        }

                        txtLost.setText("未找到：" + lost);
                        txtLowPower.setText("欠压：" + lowPower);
                        txtFind.setText("正常：" + find);
                    }
                    break;
            }
        }
    };
}
