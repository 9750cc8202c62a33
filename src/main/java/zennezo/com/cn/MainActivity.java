/*
 * Runs the main two-page screen, switching between call lookup and inventory, and drives startup
 * in order: Bluetooth must be on, then camera and storage permissions are checked, then background
 * threads poll the connection and login state and wait for the stock list. Those threads report to
 * the UI through the handler, which recolors the title bar and starts or stops the material
 * loading progress. Subscreens are started for a result and handled by request code in
 * onActivityResult. The page index is kept in the application object and restored in onCreate.
 */
package zennezo.com.cn;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.huawei.hms.ml.scan.HmsScan;

import zennezo.com.cn.manager.Entities.Card;
import zennezo.com.cn.manager.Entities.Material;
import zennezo.com.cn.manager.MyApplication;
import zennezo.com.cn.manager.XCRoundProgressBar;
import zennezo.com.cn.manager.fragments.CallFragment;
import zennezo.com.cn.manager.fragments.InventoryFragment;
import zennezo.com.cn.manager.utils.BlueToothUtils;
import zennezo.com.cn.manager.utils.DataUtil;
import zennezo.com.cn.manager.utils.PreferencesUtils;
import zennezo.com.manager.ViewPagerSlide;

import java.util.List;

public class MainActivity extends CardActivity {

    public Fragment[] fragments;
    public ViewPagerSlide mPager;		// 幻灯片管理器
    ImageView imageAdd;
    ImageView imageRefresh;
    ImageView imageStock;
    ImageView imageCall;
    XCRoundProgressBar progressBar;
    List<Card> stopCard;

    /**
     * True only when activeLoadStep2 finds both permissions already held, or below Android 6.0;
     * decides whether activeLoadStep3 runs at once.
     */
    boolean permite = false;

    /**
     * True from onCreate or onResume until onPause; while false the handler ignores every message
     * but 11, so updates sent in that time are dropped, not queued.
     */
    public boolean isActive = false;

    public Context mContext;
    public MainActivity mContex;

    ImageView imageLeft;
    ImageView imagePan;
    TextView txtTitle;
    RelativeLayout titleBar;

    View.OnClickListener onClickEvent;

    /**
     * Built as a field on the main thread, so the no-argument constructor binds it to the main
     * looper and handleMessage can touch views although its messages come from worker threads.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // 11 ends a progress run, whose bar would otherwise stay and block every later run
            if (!isActive && msg.what != 11) return;

            switch (msg.what) {
                case 0: //没有连接设备
                    titleBar.setBackgroundColor(0xff888888);
                    break;
                case 5: //设备连接成功，但是没有登录
                    titleBar.setBackgroundColor(getResources().getColor(R.color.red));
                    break;
                case 1://连接成功
                    titleBar.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                    showMaterialLoadProgress();
                    break;
                case 11: //停止动画
                    imageRefresh.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    break;
                case 12: //显示动画
                    showMaterialLoadProgress();
                    break;
                default:
                    break;

            }
        }
    };

    /**
     * Swaps the refresh icon for the round progress bar and starts a thread that mirrors
     * DataUtil's load percentage until it reaches 100, then posts message 11 to swap back. Does
     * nothing when loading is complete or no valid stock is selected.
     */
    private void showMaterialLoadProgress(){
        // A visible bar means a polling thread is already running, so this keeps a second one from
        // starting.
        if(this.progressBar.getVisibility() == View.VISIBLE)
            return;
        if(DataUtil.getMaterailPercent() >= 100)
            return;
        int n = PreferencesUtils.getInt(mContext,"stock_index",-1, "project");
        if(n == -1)
            return;
        // A saved stock index is valid only from 0 to 3, matching the four stock name slots.
        if(n >= DataUtil.STOCK_MAX)
            return;
        progressBar.setProgress(DataUtil.getMaterailPercent());
        progressBar.setVisibility(View.VISIBLE);
        imageRefresh.setVisibility(View.GONE);
        // Polls every 200 ms; e.g. readings 40, 75, 100 set the bar three times, the loop ends on
        // 100, and 500 ms later the refresh icon returns.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true){
                    try{
                        Thread.sleep(200);
                    }catch (Exception e){}
                    int p = DataUtil.getMaterailPercent();
                    // Values above 100 are not passed to the bar but still end the loop.
                    if(p <= 100)
                        progressBar.setProgress(p);
                    if(p >= 100)
                        break;
                }
                try{
                    Thread.sleep(500);
                }catch (Exception e){}
                handler.sendEmptyMessage(11);
            }
        }).start();
    }

    @Override
    protected void initOwnViews() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so this call stays first.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        Log.d(TAG,"mainActiveCreate 0");
        super.onCreate(savedInstanceState);
        mContext = this;
        // Restores the last page shown; the page toggle writes it back.
        position = ((MyApplication)this.getApplication()).tabPageIndex;
        imageLeft = (ImageView) findViewById(R.id.img_left);
        imageAdd = (ImageView) findViewById(R.id.img_add);
        imageStock = (ImageView) findViewById(R.id.img_house);
        imageRefresh = (ImageView) findViewById(R.id.img_refresh);
        progressBar = (XCRoundProgressBar) findViewById(R.id.progress_materail);
        imagePan = (ImageView) findViewById(R.id.img_order);
        titleBar = (RelativeLayout) findViewById(R.id.rel_title_bar);
        txtTitle = (TextView) findViewById(R.id.txt_titile);
        mContex = this;

        permite = false;

        if (fragments == null) {
            fragments = new Fragment[] { new CallFragment(), new InventoryFragment() };
        }
        txtTitle.setText("呼叫查找");

        imageLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext,SettingActivity.class);
                startActivityForResult(intent,1001);
            }
        });

        // Refreshing needs a selected stock and a logged-in device; otherwise a toast names the
        // missing one and nothing reloads.
        onClickEvent = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(PreferencesUtils.getInt(mContext,"stock_index",-1, "project") == -1){
                    Toast.makeText(mContext,"还未选择仓库",Toast.LENGTH_SHORT).show();
                    return;
                }
                if(!DataUtil.isLoginOk()){
                    Toast.makeText(mContext,"还未连接到设备",Toast.LENGTH_SHORT).show();
                    return;
                }
                DataUtil.refresh();
                showMaterialLoadProgress();
            }
        };
        imageRefresh.setOnClickListener(onClickEvent);

        // Four slots for stock names; only the return of DataUtil.getStockName is checked,
        // RESULT_OK meaning the list is available.
        stocks = new String[DataUtil.STOCK_MAX];
        imageStock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int n = DataUtil.getStockName(stocks);
                if(n != DataUtil.RESULT_OK){
                    Toast.makeText(mContext,"还未获取到仓库列表",Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(mContext,stockListActivity.class);
                // A RESULT_OK return posts message 12, starting the load progress for the chosen
                // stock.
                startActivityForResult(intent,2000);
            }
        });
        imagePan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips between page 0 and page 1, updates icon and title, and saves the index in
                // the application object.
                position = (position == 0 ? 1 : 0);
                mPager.setCurrentItem(position);
                if(position == 0){
                    imagePan.setImageResource(R.mipmap.calc);
                    txtTitle.setText("呼叫查找");
                }else {
                    imagePan.setImageResource(R.mipmap.flashlight);
                    txtTitle.setText("物品盘点");
                }
                ((MyApplication)MainActivity.this.getApplication()).tabPageIndex = position;
            }
        });

        imageAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks selected stock, logged-in device and fully loaded data in that order, so
                // the first missing one is reported.
                if(PreferencesUtils.getInt(mContext,"stock_index",-1, "project") == -1){
                    Toast.makeText(mContext,"还未选择仓库",Toast.LENGTH_SHORT).show();
                    return;
                }
                if(!DataUtil.isLoginOk()){
                    Toast.makeText(mContext,"还未连接到设备",Toast.LENGTH_SHORT).show();
                    return;
                }
                if(DataUtil.getMaterailPercent() < 100){
                    Toast.makeText(mContext,"数据未准备好",Toast.LENGTH_SHORT).show();
                    return;
                }
                // On the call page, CallFragment updates stop while SelectActivity is open; the
                // 1002 result restarts them whatever the result code.
                if(position == 0){
                    ((CallFragment)fragments[0]).stopUpdate();
                    Intent intent = new Intent(mContext, SelectActivity.class);
                    startActivityForResult(intent,1002);
                }else {
                    ((InventoryFragment)fragments[1]).selectCategory();
                }
            }
        });

        DataUtil.init();
        BlueToothUtils.init(this);
        // If Bluetooth is off, the rest of startup waits for the 1000 result in onActivityResult.
        if(!BlueToothUtils.blueisenable()){
            activeReturn = 0;
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1000);
        }else {
            activeLoadStep2();
        }
        // Only true if activeLoadStep2 just ran and found both permissions; otherwise
        // activeLoadStep3 is reached from onActivityResult or onRequestPermissionsResult.
        if(permite)
            activeLoadStep3();

        isActive = true;

        TabFragmentAdapter adapter = new TabFragmentAdapter(getSupportFragmentManager(), fragments);
        mPager = (ViewPagerSlide) findViewById(R.id.tab_pager);
        // With only two pages, a limit of 1 keeps the page not on screen loaded too.
        mPager.setOffscreenPageLimit(1);
        mPager.setAdapter(adapter);
        mPager.setCurrentItem(position);  //0:呼叫查找，1：物品盘点
        if(position == 0){
            imagePan.setImageResource(R.mipmap.calc);
            txtTitle.setText("呼叫查找");
        }else {
            imagePan.setImageResource(R.mipmap.flashlight);
            txtTitle.setText("物品盘点");
        }
        Log.d(TAG,"mainActiveCreate end");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the progress display on return if the device is logged in but material data is
        // still loading.
        if(DataUtil.isLoginOk() && DataUtil.getMaterailPercent() < 100){
            showMaterialLoadProgress();
        }
        if(position == 0){
            ((CallFragment)fragments[0]).loadData();
        }
        isActive = true;
    }

    /**
     * Forwarded only while the call page is shown; on the inventory page the card is dropped.
     */
    public void addStopCard(Card card){
        if(position == 0)
            ((CallFragment)fragments[0]).addStopCard(card);
    }

    public void sndCallLableMsg(){
        if(position == 0)
            ((CallFragment)fragments[0]).sndCallMsg();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
    }

    /**
     * Page index, 0 or 1; read by addStopCard, sndCallLableMsg, onResume and the add button.
     */
    int position = 0;
    int activeReturn = 0;
    String[] stocks;

    /**
     * On Android 6.0 and above, missing permissions are requested and permite stays false, so
     * startup continues in onRequestPermissionsResult; below 6.0 permite is set directly.
     */
    private void activeLoadStep2(){
        Log.i(TAG,"main Active init Step 2 ");
        if (Build.VERSION.SDK_INT >= 23) {
            Log.v(TAG,"测试手机版本为：android 6.0以上");

            int cameraResult = MainActivity.this.checkSelfPermission(Manifest.permission.CAMERA);
            int storageResult = MainActivity.this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            // Each check returns 0 when granted and -1 when denied, so the sum is 0 only if both
            // are granted; e.g. camera granted, storage denied gives 0 + -1 = -1.
            if((cameraResult + storageResult) == 0){
                Log.v(TAG,"测试手机版本为：android 6.0以上--->已申请");
                permite = true;
            }else {
                Log.v(TAG,"测试手机版本为：android 6.0以上--->未申请--->申请摄像头权限");
                final String[] PERMISSIONS;
                // Only missing permissions are requested; when both are missing the order is
                // camera then storage, which onRequestPermissionsResult relies on.
                if(storageResult != PackageManager.PERMISSION_GRANTED){
                    if(cameraResult != PackageManager.PERMISSION_GRANTED) {
                        PERMISSIONS = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
                    }else {
                        PERMISSIONS = new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE };
                    }
                }else {
                    PERMISSIONS = new String[]{ Manifest.permission.CAMERA };
                }
                permite = false;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ActivityCompat.requestPermissions(MainActivity.this, PERMISSIONS, 100);
                    }
                }).start();
            }
        } else {
            Log.v(TAG,"测试手机版本为：android 6.0以下");
            permite = true;
        }
    }

    /**
     * Each call starts another pair of threads; if no Bluetooth device address is saved it also
     * opens the device list for request 1111.
     */
    private void activeLoadStep3(){
        Log.i(TAG,"main Active init Step 3 ");

        String addr = PreferencesUtils.getString(this, "bleaddr", null, "project");

        // Ticks every 100 ms and on every tenth tick, about once a second, posts 0, 5 or 1
        // depending on connection and login. It exits once the activity is destroyed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int j = 0;
                while (!isDestroyed()){
                    j++;
                    if(j >= 10){
                        j = 0;
                        if(BlueToothUtils.bleIsConnect()){
                            if(DataUtil.isLoginOk())
                                handler.sendEmptyMessage(1);
                            else
                                handler.sendEmptyMessage(5);
                        }
                        else{
                            handler.sendEmptyMessage(0);
                        }
                    }
                    try {
                        Thread.sleep(100);
                    }catch (Exception e){

                    }
                }
            }
        }).start();

        // Retries DataUtil.getStockName once a second until it returns 0, then opens the stock
        // list for request 1006 when no stock index is saved, or logs in to the saved stock.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String s[] = new String[DataUtil.STOCK_MAX];
                for(int i = 0;i < DataUtil.STOCK_MAX;i++){
                    s[i] = new String("");
                }
                while (true){
                    try {
                        Thread.sleep(1000);
                    }catch (Exception e){}
                    int n = DataUtil.getStockName(s);
                    if(n == DataUtil.RESULT_OK)
                        break;
                }
                for(int i = 0;i < DataUtil.STOCK_MAX;i++){
                    Log.i(TAG,"stock " + i + " name:" + s[i]);
                }
                //未选择仓库时打开仓库列表，否则登录所选仓库
                int n = PreferencesUtils.getInt(mContext,"stock_index",-1, "project");
                if(n == -1){
                    Intent intent = new Intent(mContext,stockListActivity.class);
                    startActivityForResult(intent,1006);
                }else {
                    DataUtil.login(n);
                }
            }
        }).start();
        // Runs right away on the calling thread, without waiting for either thread above.
        if(addr == null || addr.equals("")){
            //no config ble device,start to scan
            startActivityForResult(new Intent(mContext, DeviceListActivity.class), 1111);
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG,"mainAcitivity onActivityResult request:" + requestCode + ", result : " + resultCode);
        if (requestCode == 1600) {
            ((InventoryFragment)fragments[1]).onActivityResult(requestCode,resultCode,data);
        }
        else if(requestCode == 1002){
            ((CallFragment)fragments[0]).startUpdate();
        }
        else if(requestCode == 1000){
            //蓝牙启动请求的返回，未开启则退出程序
            if(resultCode == Activity.RESULT_OK) {
                // Bluetooth is on, so startup resumes with the permission check and, if both are
                // held, activeLoadStep3.
                activeReturn = 1;
                activeLoadStep2();
                if(permite)
                    activeLoadStep3();
            }
            else {
                // Declining Bluetooth closes the activity and ends the process.
                finish();
                exit();
                System.exit(0);
                activeReturn = 2;
            }

        }
        else if(requestCode == 2000){
            //等待从选择仓库窗口返回的消息
            if(resultCode == Activity.RESULT_OK){
                handler.sendEmptyMessage(12);
            }
        }else if(requestCode == 6666){
            if (data == null) {
                return;
            }
            //从扫码窗口返回，读取到物品卡code后，寻找物品
            HmsScan result = data.getParcelableExtra("SCAN_RESULT");
            if(result != null){
                try {
                    Material m = new Material();
                    // Fills m from the scanned code; RESULT_OK means found, RESULT_DATA_NO_DATA
                    // means no match, any other code passes silently.
                    int n = DataUtil.getMaterialByCode(result.originalValue,m);
                    if(n == DataUtil.RESULT_OK){
                        int i = 0;
                        // i ends equal to the list size only when no entry has the same id; e.g.
                        // with three entries and a match at index 1, i stays 1 and the method
                        // returns before the log.
                        for(i = 0;i < ((MyApplication)((Activity)mContext).getApplication()).selList.size();i++){
                            if(((MyApplication)((Activity)mContext).getApplication()).selList.get(i).id == m.id){
                                Toast.makeText(this,"该物品已在呼叫列表中",Toast.LENGTH_SHORT).show();
                                break;
                            }
                        }
                        if(i != ((MyApplication)((Activity)mContext).getApplication()).selList.size()){
                            return;
                        }else {
                            // The selection list holds at most 100 materials; further scans only
                            // show a toast.
                            if(((MyApplication)((Activity)mContext).getApplication()).selList.size() >= 100){
                                Toast.makeText(mContext,"最多同时呼100个物品",Toast.LENGTH_SHORT).show();
                            }else {
                                m.select = true;
                                m.state = 0;
                                ((MyApplication)((Activity)mContext).getApplication()).selList.add(m);
                            }
                        }
                    }else if(n == DataUtil.RESULT_DATA_NO_DATA)
                        Toast.makeText(this,"未找到对应的物品",Toast.LENGTH_SHORT).show();
                }catch (Exception e){}
                Log.d(TAG,"QR Code:" + result.originalValue);
            }
        }
    }

    /**
     * Handles request 100 from activeLoadStep2: each denied permission gets a toast asking to
     * enable it by hand, and activeLoadStep3 then runs whether or not anything was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            if(permissions.length == 1){
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG,"获取权限成功");
                }else {
                    //检查是哪项权限被拒绝
                    if(Manifest.permission.CAMERA.equals(permissions[0])){
                        Toast.makeText(this, "请手动打开相机权限", Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(this, "请手动打开访问文件权限", Toast.LENGTH_SHORT).show();
                    }
                }
            }else if(permissions.length == 2){
                // Results follow the request order, camera first and storage second.
                if(grantResults.length >= 2) {
                    if(grantResults[0] != PackageManager.PERMISSION_GRANTED)
                        Toast.makeText(this, "请手动打开相机权限", Toast.LENGTH_SHORT).show();
                    if(grantResults[1] != PackageManager.PERMISSION_GRANTED)
                        Toast.makeText(this, "请手动打开访问文件权限", Toast.LENGTH_SHORT).show();
                }else {
                    // An interrupted request can return fewer results than permissions; this is
                    // reported as a camera refusal.
                    Toast.makeText(this, "请手动打开相机权限", Toast.LENGTH_SHORT).show();
                }
            }else {
                Toast.makeText(this, "请手动打开相机权限", Toast.LENGTH_SHORT).show();
            }
            activeLoadStep3();
        }
    }
}
