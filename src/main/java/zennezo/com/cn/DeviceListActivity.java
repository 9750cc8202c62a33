/*
 * Lets the user pick a Bluetooth device to connect to and saves the choice in preferences. On
 * startup the activity registers a broadcast receiver and runs the permission check. The check
 * either requests permissions or calls init, which searches at once when Bluetooth is on and
 * otherwise asks the user to turn it on; the later STATE_ON broadcast runs the check again. A
 * search fills the shared list with bonded devices and then starts discovery. Each ACTION_FOUND
 * broadcast appends a device, and the finish broadcast stops the pull-to-refresh spinner. The
 * activity, the receiver and the adapter all use the same list field, and all reach the radio
 * through the static adapter held by BlueToothUtils.
 */
package zennezo.com.cn;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import android_serialport_api.ApplyPermissions;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import zennezo.com.cn.manager.utils.BlueToothUtils;
import zennezo.com.cn.manager.utils.DataUtil;
import zennezo.com.cn.manager.utils.PreferencesUtils;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class DeviceListActivity extends BaseActivity {
    final String TAG = "DeviceListActivity";
    SmartRefreshLayout refreshLayout;
    RecyclerView recyclerView;
    Myadapter myadapter;
    /**
     * Backing data for Myadapter, filled by addBTEDeivce and emptied by Myadapter.clear. Receivers
     * registered without a handler run on the main thread, so the receiver and the UI change it on
     * the same thread.
     */
    List<BluetoothDevice> list=new LinkedList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_devicelist);
        setBackButton(true);
        setTitle("选择要连接的设备");
        recyclerView=(RecyclerView)findViewById(R.id.recyclerview);
        refreshLayout=(SmartRefreshLayout) findViewById(R.id.refreshlayout);
        refreshLayout.setEnableRefresh(true);
        refreshLayout.setEnableLoadmore(false);
        // Pulling down starts a fresh search. The spinner is stopped by the DISCOVERY_FINISHED
        // broadcast or by Bluetooth turning off, not here.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh( RefreshLayout refreshlayout) {
                searchDevice();
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        myadapter=new Myadapter(this);
        recyclerView.setAdapter(myadapter);


       // The receiver is created and registered before checkPermission runs, so the STATE_ON
       // broadcast that follows an enable request is already caught.
       receiver= new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                android.util.Log.d(TAG, "action:" + action);
                switch (action) {
                    case BluetoothDevice.ACTION_FOUND:
                        BluetoothDevice remoteDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        addBTEDeivce(remoteDevice);
                        break;
                    case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                        Log.d(TAG, "搜索完成的广播");
                        refreshLayout.finishRefresh();
                        break;
                    case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                        Log.d(TAG, "开始扫描的广播");
                        break;
                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        Log.d(TAG, "蓝牙状态改变的广播");
                        break;
                    case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                        Log.d(TAG, "蓝牙设备状态改变");
                        break;
                    case BluetoothDevice.ACTION_ACL_CONNECTED:
                        Log.d(TAG, "ACTION_ACL_CONNECTED");
                        break;
                }
                //获取蓝牙状态的广播
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    int oldState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (blueState) {
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            Log.d(TAG, "正在关闭蓝牙");
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            Log.d(TAG, "蓝牙已关闭");
                            // Turning Bluetooth off ends discovery without a finish broadcast
                            // being handled here, so the spinner is stopped directly.
                            refreshLayout.finishRefresh();
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            Log.d(TAG, "正在打开蓝牙");
                            break;
                        case BluetoothAdapter.STATE_ON:
                            Log.d(TAG, "蓝牙已打开");
                        //放置用户行为
                            checkPermission();
                            break;
                    }
                }

            }
        };
        registerReceiver(receiver, makeFilter());
        checkPermission();
    }
    BroadcastReceiver receiver;
    /**
     * BluetoothDevice equality is by hardware address, so a bonded device that discovery reports
     * again is listed only once. The adapter is notified even for a duplicate, which only redraws
     * the same rows.
     */
    private void addBTEDeivce(BluetoothDevice remoteDevice) {
        if(!list.contains(remoteDevice)){
            list.add(remoteDevice);
        }
        Log.d(TAG,"查找到设备");
        Log.i(TAG, "设备名称：" + remoteDevice.getName());
        Log.i(TAG, "设备地址：" + remoteDevice.getAddress());
        myadapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping discovery before unregistering keeps the radio from scanning after this screen
        // is gone.
        // The adapter is null on a device without Bluetooth, where init stopped after its toast.
        if (BlueToothUtils.bluetoothadapter != null && BlueToothUtils.bluetoothadapter.isDiscovering()) {
            BlueToothUtils.bluetoothadapter.cancelDiscovery();
        }
        //解除广播
        unregisterReceiver(receiver);
    }
    /**
     * 搜索设备
     */
    private void searchDevice() {
        // A running discovery is cancelled first, so startDiscovery below begins a new scan
        // instead of overlapping the old one.
        if (BlueToothUtils.bluetoothadapter.isDiscovering()) {
            BlueToothUtils.bluetoothadapter.cancelDiscovery();
        }
        // Clearing before re-adding means a refresh shows only this round's devices: bonded ones
        // first, then discovered ones as ACTION_FOUND arrives.
        myadapter.clear();
        //获取缓存设备
        Set<BluetoothDevice> bondedDevices = BlueToothUtils.bluetoothadapter.getBondedDevices();
        Iterator<BluetoothDevice> iterator = bondedDevices.iterator();
        while (iterator.hasNext()) {
            BluetoothDevice next = iterator.next();
            addBTEDeivce(next);
        }
        BlueToothUtils.bluetoothadapter.startDiscovery();
    }

    /**
     * The filter covers every action the receiver logs or handles. ACTION_ACL_DISCONNECTED is
     * registered but only reaches the generic log line in onReceive.
     */
    public IntentFilter makeFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        //搜索到设备的广播(未配对的 可用的设备)
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        //表示蓝牙适配器搜索已完成的广播
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        //表示蓝牙开始扫描时发送广播
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        //设备状态改变的广播(未配对 配对中 配对成功)
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        //设备连接的广播
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        //设备断开连接的广播
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        return filter;
    }
    /**
     * Runs only after checkPermission sees both Bluetooth permissions granted.
     */
    private void init() {
        BlueToothUtils.init(mContext);
        //判断设备是否支持蓝牙,不支持就提示
        if (BlueToothUtils.bluetoothadapter == null) {
            Toast.makeText(mContext, "设备不支持蓝牙", Toast.LENGTH_SHORT).show();
            return;
        }
        //已打开就搜索设备否则就提示打开
        if (BlueToothUtils.blueisenable()) {
            searchDevice();
        } else {
            // When Bluetooth is off, the system enable dialog is shown with request code 1. The
            // search then starts from the STATE_ON broadcast handled by the receiver.
            Intent enbale = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enbale, 1);
        }
    }
    /**
     * Uses request code 1, which onRequestPermissionsResult matches to run the check again.
     */
    private void applyPermissions() {
        //申请权限
        ApplyPermissions.applyPermissions(this,null,
                new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.BLUETOOTH_ADMIN},1);
    }
    @Override
    public void onRequestPermissionsResult( int requestCode,  String[] permissions,  int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.e("onActivityResult: ", String.format("requestCode:%s,permissions:%s", requestCode, permissions));
        // Request code 1 is the code passed in applyPermissions, so the check runs again after the
        // user answers and proceeds to init once both Bluetooth permissions are granted.
        if (requestCode == 1) {
            checkPermission();
        }
    }
    /**
     * Set when applyPermissions has run once, so that a refused location permission leads to init
     * instead of asking again.
     */
    boolean locationAsked=false;
    private void checkPermission() {
        // BLUETOOTH and BLUETOOTH_ADMIN decide the branch, and so does a missing location
        // permission until it has been asked for once: from Android 6 on, discovery finds no new
        // devices without it, and the Bluetooth permissions are granted at install.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED||ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED
                ||(!locationAsked&&ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            //拒绝
            locationAsked=true;
            applyPermissions();
        } else {
            // 授权
            init();
        }
    }
    /**
     * Holds the single text view of an item_deivce row.
     */
    class MyHolder extends  RecyclerView.ViewHolder{
        TextView textView;
        public MyHolder( View itemView) {
            super(itemView);
            textView=(TextView)itemView.findViewById(R.id.textview);
        }
    }
    class Myadapter extends  RecyclerView.Adapter<RecyclerView.ViewHolder>{


        public void clear() {
            list.clear();
            notifyDataSetChanged();
        }

        public Myadapter(Context context) {
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType) {
            return new MyHolder(LayoutInflater.from(mContext).inflate(R.layout.item_deivce, parent,false));
        }

        @Override
        public void onBindViewHolder(  RecyclerView.ViewHolder holder, int position) {
            MyHolder temp=(MyHolder)holder;
            Resources res = mContext.getResources();
            final BluetoothDevice  device=getItem(position);
            temp.textView.setText(device.getName());
            // The saved "bleaddr" is the device chosen last time, and its row is highlighted to
            // mark the current selection.
            String self_ble_address = PreferencesUtils.getString(mContext, "bleaddr", "", "project");
            if(device.getAddress().equals(self_ble_address)) {
                temp.textView.setBackgroundColor(res.getColor(R.color.bar_text_sel));
            } else {
                // A reused view may still carry another row's highlight.
                temp.textView.setBackground(null);
            }
            temp.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String old_address = PreferencesUtils.getString(mContext, "bleaddr", "","project");
                    BlueToothUtils.device=device;
                    try {
                        // Only a paired device can be selected; tapping an unpaired one sends a
                        // pairing request instead.
                        if(BlueToothUtils.device.getBondState()==BluetoothDevice.BOND_BONDED){
                            // old_address was read before any write, so this check and the one
                            // below both compare against the previous value. The address is
                            // written only when it changes.
                            if(!device.getAddress().equals(old_address)){
                                PreferencesUtils.putString(mContext, "bleaddr", device.getAddress(),"project");
                            }
                            PreferencesUtils.putString(mContext, "blename", device.getName(),"project");
                            // finish only schedules closing, so the reconnect and cleanup below
                            // still run in this click.
                            setResult(RESULT_OK, null);;
                            finish();
                            if(!device.getAddress().equals(old_address)){
                                // Choosing a different device triggers DataUtil.reconenct and
                                // resets "stock_index" to -1 in the same preferences file.
                                // Reselecting the current device skips both steps.
                                DataUtil.reconenct();
                                PreferencesUtils.putInt(mContext, "stock_index", -1, "project");
                            }
                            BlueToothUtils.closeBLE();
                        }else{
                            // createBond is called through reflection. The user then confirms
                            // pairing and taps the row again once the device is bonded.
                            Method createBondMethod = BluetoothDevice.class.getMethod("createBond");
                            Log.e(TAG,"开始配对");
                            createBondMethod.invoke(device);
                            Toast.makeText(mContext,"等待设备请求配对",Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        /**
         * Reads from the outer activity's list, so positions follow the order in which devices
         * were added.
         */
        public BluetoothDevice getItem(int index){
            return list.get(index);
        }
        @Override
        public int getItemCount() {
            return list.size();
        }
    }
}
