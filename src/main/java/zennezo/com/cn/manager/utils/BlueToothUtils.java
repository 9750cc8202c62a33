/*
 * Keeps one process-wide Bluetooth link in static state and keeps trying to bring it up. init
 * starts a background poll that calls openBLE while the adapter is on, nothing is connected and no
 * client thread exists. openBLE looks up the saved device address and starts a ClientThread for
 * that device, plus a GATT connection. The ClientThread reports back only through uiHandler
 * messages. Those messages set conneted, pass received data and disconnects to the registered
 * CallBack, and tear the socket down on failure. init must run first, because blueisenable reads
 * bluetoothadapter, and the context given to openBLE must be an Activity.
 */
package zennezo.com.cn.manager.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.util.Set;


public class BlueToothUtils {


    static final String TAG = "BlueToothUtils";

    /**
     * The single listener for received data and disconnects. setCallBack replaces it, and while it
     * is null those events are dropped.
     */
    static CallBack callBack;

    /**
     * Set only by openBLE when it is given a non-null context. uiHandler uses it for toasts, and
     * gattCallback casts it to Activity.
     */
    static Context mContext;
    static ClientThread clientThread;
    /**
     * The poll loop in init only reconnects while this is null, and closeBLE clears it so the next
     * pass builds a fresh ClientThread.
     */
    static Thread cThread;
    /**
     * Guards against a second poll thread when init is called again, and the loop keeps running
     * for as long as this stays true.
     */
    static boolean checkFlag = false;

    public static BluetoothAdapter bluetoothadapter;
    public static BluetoothManager bluetoothmanger;
    public static final String KEY_STATE = "state";
    public static final String KEY_ADDR = "bleaddr";
    public static final String KEY_NAME = "blename";
    static BluetoothGatt bluetoothGatt;
    public static BluetoothDevice device;
    /**
     * Set true only by uiHandler on message 48, and cleared by init and by messages 49 and 46.
     * ClientThread reads it to decide whether to attempt a socket connect.
     */
    public static boolean conneted;

    public static void init(final Context context){
        conneted = false;

        bluetoothmanger = ((BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE));
        bluetoothadapter = bluetoothmanger.getAdapter();
        if (bluetoothadapter == null) {
            Toast.makeText(context, "设备不支持蓝牙", Toast.LENGTH_SHORT).show();
            return;
        }
        // The thread captures the context passed to this first init call, and every later openBLE
        // from the poll uses that same context.
        if(!checkFlag){
            checkFlag = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each pass sleeps 3 s and tries openBLE if needed, then sleeps another 3 s,
                    // so attempts are at least 6 s apart.
                    while(checkFlag){
                        try{
                            Thread.sleep(3 * 1000);
                        }catch(Exception e){}
                        // Once openBLE has created cThread this stays false, and retrying is left
                        // to ClientThread's own loop until closeBLE nulls cThread.
                        if(blueisenable() && !conneted && cThread == null){
                            openBLE(context);
                            try{
                                Thread.sleep(3 * 1000);
                            }catch(Exception e){}
                        }
                    }
                }
            }).start();
        }
    }

    public static boolean blueisenable(){
        if (bluetoothadapter.isEnabled()){
            return true;
        }
        return false;
    }

    public static boolean bleIsConnect(){
        return conneted;
    }

    public static void setCallBack(CallBack callBack) {
        BlueToothUtils.callBack = callBack;
    }

    public static CallBack getCallBack(){
        return callBack;
    }


    /**
     * If the adapter is off, asks the user to turn it on through the Activity, using request code
     * 1, and connects nothing. Otherwise, when not yet connected, it resolves the device address
     * and starts the client thread.
     */
    public static synchronized void openBLE(Context context){
        if(context != null)
            mContext=context;
        if(!blueisenable()){
            Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity)context).startActivityForResult(i, 1);

        }else{
            Log.e(TAG,"connection bluetoothGatt "+bluetoothGatt+" ");

            if (!conneted){
                // A null address means none has been saved, and the name defaults to "" so the
                // equals check below never sees null.
                String addr = PreferencesUtils.getString(context, KEY_ADDR, null, "project");
                String name = PreferencesUtils.getString(context,KEY_NAME,"","project");
                Set<BluetoothDevice> devices = bluetoothadapter.getBondedDevices();
                if(addr!=null)
                    Log.i(TAG, " config blueTooth Dev Addr "+addr.toString());

                // Refresh the stored address from the bonded device with the stored name
                for (BluetoothDevice de:devices) {
                    // Example: the saved name is "Meter" and a bonded device called "Meter" now
                    // has a different address. The saved address is replaced by the bonded one
                    // before connecting, and the first matching name ends the search.
                    if (name != null && name.equals(de.getName())){
                        if (!de.getAddress().equals(addr)){
                            addr = de.getAddress();
                            PreferencesUtils.putString(context, KEY_ADDR, addr, "project");
                        }
                        break;
                    }
                }


                if (addr != null && !addr.equals("")) {
                    device = bluetoothadapter.getRemoteDevice(addr);
                    // autoConnect is true here. The GATT callback only logs and shows a toast,
                    // while data flows over the ClientThread socket. The client of an earlier
                    // call is closed first, so it stops reconnecting and frees its registration.
                    if (bluetoothGatt != null)
                        bluetoothGatt.close();
                    bluetoothGatt = device.connectGatt(context,true,gattCallback);
                    // An existing ClientThread is reused as is, still holding the device it was
                    // built with.
                    if (cThread == null) {
                        clientThread = new ClientThread(bluetoothadapter, device, uiHandler);
                        cThread = new Thread(clientThread);
                    }

                    if (!cThread.isAlive()) {
                        cThread.start();
                    }
                }
            }
        }

    }


    /**
     * Does nothing while the adapter is off. Otherwise close ends ClientThread's loops and closes
     * its socket, and cThread is cleared so the poll may start a new one.
     */
    public static void closeBLE(){

        if(!blueisenable()){
            return;
        }
        if(clientThread != null){
            clientThread.close();
        }
        if(cThread != null){
            if(cThread.isAlive())
             cThread.interrupt();
        }
        cThread = null;

    }

    /**
     * Returns false when not marked connected, when there is no client thread, or when
     * ClientThread.write fails.
     */
    public static boolean sendCommand(byte[] buf){
        if(!conneted){
            return false;
        }
        if (clientThread != null)
            return clientThread.write(buf);
        return false;
    }

    /**
     * stop swaps in a new unconnected socket, so ClientThread's run loop, which keeps running, can
     * connect again once conneted is false.
     */
    private static void disConnect(){
        if(clientThread != null){
            clientThread.stop();
        }

        if(cThread != null && cThread.isAlive()){
        }
        Log.i("BlueToothUtils","断开连接");
    }

    public interface CallBack{
        public void onReceiveData(String data);
        public void onDisconnected();
    }


    /**
     * On connect it starts service discovery and shows a toast on the UI thread through mContext
     * cast to Activity. A disconnected state is only logged.
     */
    static BluetoothGattCallback gattCallback =new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.e("BluetoothGatt中中中", "连接状态:"+newState);
            if(BluetoothProfile.STATE_CONNECTED==newState){
                Log.e("onConnec中中中", "连接成功:");
                gatt.discoverServices();

                    ((Activity)mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, "连接成功", Toast.LENGTH_SHORT).show();
                        }
                    });

            }else if(BluetoothProfile.STATE_DISCONNECTED==newState){
                Log.e("断开 中中中", "断开连接:");
            }
        }


        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }
    };

    /**
     * Built with the no-argument Handler constructor, so it uses the Looper of the thread that
     * first loads this class. Every message from ClientThread is handled on that thread.
     */
    static Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // Closes GATT, tells the listener, and resets the client socket, so a later
                // connect attempt starts clean.
                case 49:
                    Log.e(TAG, "--------- BLUETOOTH_CONNECT_FAILED");
                    Toast.makeText(mContext, "蓝牙连接失败", Toast.LENGTH_SHORT).show();
                    conneted = false;
                    bluetoothGatt.close();

                    if(callBack != null){
                        callBack.onDisconnected();
                    }
                    disConnect();

                    break;

                case 48:
                    Log.e(TAG, "--------- CONNECT_SUCCESS");
                    Toast.makeText(mContext, "蓝牙连接成功", Toast.LENGTH_SHORT).show();
                    // Once this is true, ClientThread's run loop stops trying to connect and
                    // sendCommand starts passing writes through.
                    conneted = true;
                    break;

                case 47:
                    Log.e(TAG, "--------- NOT_CONNECT");
                    Toast.makeText(mContext, "蓝牙未连接", Toast.LENGTH_SHORT).show();
                    break;

                case 33:
                    Log.e(TAG, "--------- MSG_REV_A_CLIENT");
                    break;

                case 46:
                    // Both a read failure and a write failure post 46. Checking conneted means
                    // only the first report calls onDisconnected and resets the socket.
                    if(conneted){
                        Log.e(TAG, "--------- OUT_OF_CONNECTED");
                        Toast.makeText(mContext, "蓝牙断开连接", Toast.LENGTH_SHORT).show();
                        bluetoothGatt.disconnect();

                        if(callBack != null){
                            callBack.onDisconnected();
                        }

                        disConnect();

                        conneted = false;
                    }
                    break;
                case 44:
                    msg.obj.toString();
                    break;


                case 563:
                    Log.e(TAG, "--------- MSG_WRITE_DATA mesg:" + msg.obj.toString());
                    break;

                // Hands the listener msg.obj as a string, whether ClientThread posted a String
                // chunk, a List or an Integer.
                case 347:

                    String data = msg.obj.toString();
                    if(callBack != null) {
                        callBack.onReceiveData(data);
                    }
                    break;

                case 658:
                    Log.e(TAG, "--------- MSG_CONNECT_TO_SERVERg");
                    break;
            }
        }
    };

}
