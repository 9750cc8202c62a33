/*
 * Keeps an RFCOMM socket to one device connected and relays traffic to BlueToothUtils through a
 * Handler. run retries connect each second while the adapter is on and BlueToothUtils.conneted is
 * false. On success it posts 48 and starts a reader thread, which posts each chunk as 347 and
 * posts 46 on an IOException. write sends bytes under the same lock used for connect. stop swaps
 * in a fresh socket for reconnecting, and close ends both loops.
 */
package zennezo.com.cn.manager.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;


public class ClientThread implements Runnable{
    final String TAG = "ClientThread";

    BluetoothAdapter bluetoothAdapter;
    BluetoothDevice device;
    /**
     * Replaced by openSocket and set to null when socket creation throws. run recreates it before
     * connecting.
     */
    BluetoothSocket socket = null;
    /**
     * Held during connect and stream setup and during each write, so a write never uses streams
     * that are half set up.
     */
    Object lock;
    Handler uiHandler;
    InputStream in;
    OutputStream out = null;
    BufferedReader reader;
    /**
     * True while a reader loop should run. The reader thread sets it itself, and a read or write
     * failure or close clears it.
     */
    boolean readFlag = false;
    boolean runFlag = false;

    List<Integer> list = new ArrayList<Integer>();
    public static boolean isList = false;;

    static boolean readData;

    public ClientThread(BluetoothAdapter adapter, BluetoothDevice device, Handler uiHandler)
    {
        this.bluetoothAdapter = adapter;
        this.device = device;
        this.uiHandler = uiHandler;
        this.readFlag = false;
        lock = new Object();

        try {
            // createInsecureRfcommSocketToServiceRecord exists from API level 10, and older
            // releases fall back to the secure call.
            if(Build.VERSION.SDK_INT >= 10){
                socket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            }
            else{
                socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            socket = null;
        }
    }

    abstract class ReadData
    {
        public abstract void read(InputStream in);
    }

    /**
     * Makes a new, unconnected socket in the same way as the constructor, so the next run pass can
     * call connect on it.
     */
    void openSocket(){
        try {
            if(Build.VERSION.SDK_INT >= 10){
                socket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            }
            else{
                socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            socket = null;
        }
    }


    /**
     * Each pass blocks on read for up to 1024 bytes and posts them as a 347 message. A count of -1
     * posts nothing and the loop goes on. A null stream is polled every 100 ms.
     */
    ReadData readData2 = new ReadData()
    {
        public void read(InputStream in) {
            while(readFlag){
                try {
                    byte[] byteArray = new byte[1024];
                    if(in == null){
                        try{
                            Thread.sleep(100);
                            continue;
                        }catch(Exception e){}
                    }

                    int byteCount = in.read(byteArray);
                    if(byteCount != -1){
                        String byteString = ByteUtil.byteToStr(byteArray, byteCount);
                        Message msg = new Message();
                        msg.what = 347;
                        msg.obj = byteString;
                        uiHandler.sendMessage(msg);
                    }

                } catch(IOException e) {
                    try {
                        in.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }

                    Message msg = new Message();
                    msg.what = 46;
                    uiHandler.sendMessage(msg);
                    readFlag = false;
                }
            }
        }
    };

    /**
     * Cancels discovery once before connecting, because an ongoing discovery slows Bluetooth
     * connections.
     */
    public void run() {
        Log.e(TAG, "----------------- do client thread run()");

        if(bluetoothAdapter.isDiscovering())
            bluetoothAdapter.cancelDiscovery();

        runFlag = true;
        while(runFlag){
            try{
                Thread.sleep(1000);
            }catch(Exception e){}

            // This skips a pass while the adapter is off or while already connected, so a
            // connected link leaves the loop idle, waking once per second.
            if(!BlueToothUtils.blueisenable() || BlueToothUtils.conneted){
                continue;
            }

            try {
                if(socket == null)
                {
                    openSocket();
                }

                Log.i(TAG, "蓝牙socket connnect...");
                synchronized(lock){
                    // connect blocks until it succeeds or throws. Any failure here goes to the
                    // catch, which waits 5 s before the next pass.
                    socket.connect();
                    in = socket.getInputStream();
                    out = socket.getOutputStream();
                    out.flush();

                    Message msg = new Message();
                    msg.what = 48;
                    uiHandler.sendMessage(msg);
                }

                // A reader is started only when none is marked as running, and it reads from the
                // streams just taken from the socket.
                if(!readFlag){
                    new Thread(new Runnable(){
                        @Override
                        public void run() {
                            Log.e(TAG, "-----------do client read run() +readData:" + readData);
                            readFlag = true;
                            readData2.read(in);
                        }
                    }).start();
                }
            } catch (Exception e) {
                e.printStackTrace();

                Log.e(TAG, "-------------- exception" + e.toString());

                Message msg = new Message();
                msg.what = 49;

                try{
                    Thread.sleep(5000);
                }catch(Exception e1){}
            }
        }
        // Ending run also ends the reader's loop.
        readFlag = false;
    }

    /**
     * Closes the current socket and replaces it with a new one while runFlag stays true, so the
     * run loop reconnects once conneted is false.
     */
    public void stop(){
        try {
            if(socket != null)
                socket.close();
            openSocket();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "-------------- exception" + e.getMessage());
        }
    }

    /**
     * Clears both flags before closing the socket. The close makes a blocked read in the reader
     * fail, and its loop then exits.
     */
    public void close(){
        this.runFlag = false;
        this.readFlag = false;

        try {
            if(socket != null)
                socket.close();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "-------------- exception" + e.getMessage());
        }
    }

    private int receiveECGCounter = 0;
    String cmd = "";
    /**
     * Copies the list so later changes by the caller do not reach the queued message. arg2 counts
     * messages, rising by 1 each time.
     */
    public void senMsg(List<Integer> data){
        List<Integer> temp = new ArrayList<Integer>();
        temp.addAll(data);
        Message msg = new Message();
        msg.what = 347;
        msg.obj = temp;
        msg.arg2 = receiveECGCounter;
        receiveECGCounter++;
        uiHandler.sendMessage(msg);
    }

    /**
     * Needs at least two bytes. The first two form the command through getShort, for example
     * {0x01, 0x02, ...} gives 258.
     */
    public String senMsg(byte[] data){
        String temp = ByteUtil.bytesToHexString(data);
        senMsg(temp, getShort(data[0],data[1]));
        return temp;
    }

    /**
     * msg.obj carries the Integer command, not the string data, so a 347 listener gets "258" in
     * the example above. The counter rises by 10.
     */
    public String senMsg(String data, int cmd0){

        Message msg = new Message();
        msg.what = 347;
        msg.obj = cmd0;
        msg.arg1 = cmd0;
        msg.arg2 = receiveECGCounter;
        receiveECGCounter += 10;
        uiHandler.sendMessage(msg);
        return data;
    }


    /**
     * Returns false when there is no socket, it is not connected or it has no output stream. On an
     * IOException it reports 46, ends the reader and closes both streams.
     */
    public boolean write(byte[] buf){
        if(socket == null) return false;
        if(!socket.isConnected()) return false;
        if(out == null) return false;

        try{
            synchronized (lock) {
                out.write(buf);
                Log.d(TAG, "ble ins write:  "+ ByteUtil.bytesToHexString(buf));
            }
        }catch(IOException e){
            e.printStackTrace();
            Log.e(TAG, "ble ins write error:" + e.getMessage());
            Message msg = new Message();
            msg.what = 46;
            uiHandler.sendMessage(msg);
            readFlag = false;

            try{
                out.close();
                in.close();
            }catch(Exception e1){}
            return false;
        }

        return true;
    }

    /**
     * Reads two characters per byte, so "0aff" gives {0x0a, (byte)0xff} and an odd final character
     * is ignored.
     */
    private byte[] getHexBytes(String message) {
        int len = message.length() / 2;
        char[] chars = message.toCharArray();
        String[] hexStr = new String[len];
        byte[] bytes = new byte[len];
        for (int i = 0, j = 0; j < len; i += 2, j++) {
            hexStr[j] = "" + chars[i] + chars[i + 1];
            bytes[j] = (byte) Integer.parseInt(hexStr[j], 16);
        }
        return bytes;
    }

    public String getLastCMD(){
        return cmd;
    }


    // Combines a big-endian byte pair, negating the value when the sign bit is set
    public static int getShort(byte d1, byte d2){
        int ret;
        // Example: 0x01, 0x02 gives 258. With 0xFF, 0xFE, ~d1 & 0xff gives 0 and (~d2 & 0xff) + 1
        // gives 2, so the result is -2. The + 1 carries into the high byte, so 0xFF, 0x00 gives
        // -256.
        if((d1 & 0x80) == 0){
            ret = ((d1 & 0xff) << 8) | (d2 & 0xff);
        }
        else{
            ret = (~d1 & 0xff) << 8;
            ret += (~d2 & 0xff) + 1;

            ret = (-ret);
        }

        return ret;
    }
}
