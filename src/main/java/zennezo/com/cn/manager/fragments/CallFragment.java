/*
 * Shows the app-wide list of materials to call (the selList held in MyApplication), sends BLE call
 * and stop commands for their labels, and lets the user pick the LED mode, toggle the beep and add
 * items by scanning a code. onActivityCreated wires the views and the adapter, then starts a
 * background loop in activeLoadStep3 that runs about every 100 ms. The loop refreshes each item
 * from DataUtil, beeps when an item's state turns to 1, and counts down callTick, callDalay and
 * stopDelay. Those counters post messages 2, 3 and 10 to the handler, which calls callLable,
 * callStopLable or redraws the list on the main thread. startUpdate and stopUpdate resume and
 * pause that loop through threadPause and threadLcok.
 */
package zennezo.com.cn.manager.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

import zennezo.com.cn.CardAdapter;
import zennezo.com.cn.MainActivity;
import zennezo.com.cn.MaterialActivity;
import zennezo.com.cn.MyLinearLayoutManager;
import zennezo.com.cn.R;
import zennezo.com.cn.manager.Entities.Card;
import zennezo.com.cn.manager.Entities.Material;
import zennezo.com.cn.manager.MyApplication;
import zennezo.com.cn.manager.XCRoundProgressBar;
import zennezo.com.cn.manager.utils.BlueToothUtils;
import zennezo.com.cn.manager.utils.DataUtil;
import zennezo.com.cn.manager.utils.PreferencesUtils;

import java.util.LinkedList;
import java.util.List;

public class CallFragment extends Fragment
{
    public static String TAG = "CALL_FRAGMENT";
    /**
     * Preference key for the chosen warehouse index; the scan button treats the default -1 as no
     * warehouse chosen.
     */
    public static final String KEY_STOCK = "stock_index";
    public static final String KEY_MANAGE = "manage_cm";
    public static final String KEY_LABEL = "label_cm";

    /**
     * Stored LED mode is 0, 1 or 2; the stored beep value is 1 for on and 0 for off. Both are kept
     * in the "project" preferences file.
     */
    public static final String KEY_CALL_LED = "led_state";
    public static final String KEY_CALL_BEEP = "beep_state";

    XCRoundProgressBar progressBar;
    View.OnClickListener onClickEvent;

    String[] stocks;
    /**
     * Static, so every instance of this fragment shares one pause flag; the update loop reads it
     * at the top of each pass.
     */
    private static volatile boolean threadPause;
    /**
     * Cards waiting for a stop command (mode 0xff). They are collected by addStopCard, sent in
     * batches by callStopLable and then cleared.
     */
    List<Card> stopCard;

    RecyclerView recyclerView;
    Thread updataThread;
    /**
     * Monitor the update loop waits on while paused; startUpdate wakes it. Static like the flag.
     * The loop's refresh pass, the delete and the scan add hold it while they use selList.
     */
    private static final Object threadLcok = new Object();

    CardAdapter mAdapter;
    TextView txtTitle;
    public BottomNavigationView navigationViewCall;

    ImageView callLed ;
    ImageView callBeep ;
    ImageView imageScan ;

    /**
     * True while a finger is down or the list is dragging or settling; set by the touch and scroll
     * listeners in initRecyclerView.
     */
    boolean isOntouch  = false;
    MainActivity mContext;
    int activeReturn = 0;
    /**
     * Counts the update loop's roughly 100 ms passes; when it reaches 50 it resets and posts
     * message 2, so calls repeat about every 5 s.
     */
    int callTick  = 0;

    /**
     * Cooldown in loop passes after a call has been sent; callLable sets it to 10, and the loop
     * lowers it by one each pass.
     */
    int callDalay = 0;
    /**
     * Countdown in loop passes before a stop batch is sent; message 3 is posted on the pass where
     * it drops to 0. Starting at 2 makes one stop run happen shortly after the loop starts.
     */
    int stopDelay = 2;

    /**
     * 0, 1 or 2 select the led_g, led_r or led_rg icon and add 0, 0x02 or 0x04 to each call's mode
     * byte.
     */
    int callLedState = 0;
    /**
     * When true, callLable sets bit 0x01 in each call's mode byte.
     */
    boolean callBeepOn = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstance)
    {
        View rootView = inflater.inflate(R.layout.fragment_call, group, false);
        return rootView;
    }
    boolean permite = false;
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "call fragement create");

        // These lookups go through the activity, so they only find the views once this fragment's
        // layout is attached to the activity's view tree.
        callLed  = (ImageView) getActivity().findViewById(R.id.img_led);
        callBeep   = (ImageView) getActivity().findViewById(R.id.img_beep);
        imageScan   = (ImageView) getActivity().findViewById(R.id.image_scan);
        navigationViewCall = getActivity().findViewById(R.id.navigationView_ope);
        navigationViewCall.setOnNavigationItemSelectedListener(mOnNavigationCallItemSelectedListener);

        // addStopCard and callStopLable both use this list, so they must not run before this
        // point.
        stopCard = new LinkedList<Card>();

        // The cast requires the host activity to be a MainActivity; the handler reads its isActive
        // flag.
        mContext = (MainActivity) getActivity();
        recyclerView = (RecyclerView) getActivity().findViewById(R.id.call_recycler);

        // Out-of-range stored values fall back to mode 0, so a stored 5 or -1 both load as 0.
        callLedState = PreferencesUtils.getInt(getActivity(), KEY_CALL_LED, 0 , "project");
        if (callLedState >= 3)
        {
            callLedState =  0;
        }

        if (callLedState < 0)
        {
            callLedState =  0;
        }

        // The default is 1 (on). Any stored value other than 1 turns the beep off.
        int beep = PreferencesUtils.getInt(getActivity(), KEY_CALL_BEEP, 1 , "project");
        if (1 == beep) {
            callBeepOn = true;
        }
        else
        {
            callBeepOn = false;
        }


        if (callLedState == 0)
        {
            callLed.setImageResource(R.mipmap.led_g);
        }
        else if (callLedState == 1)
        {
            callLed.setImageResource(R.mipmap.led_r);
        }
        else
        {
            callLed.setImageResource(R.mipmap.led_rg);
        }

        if (callBeepOn)
        {
            callBeep.setImageResource(R.mipmap.ic_notifications_on_black_18dp);
        }
        else
        {
            callBeep.setImageResource(R.mipmap.ic_notifications_off_black_18dp);
        }

        // Each tap cycles the LED mode 0 → 1 → 2 → 0, stores it, and updates the icon. The new
        // mode takes effect on the next call batch.
        callLed.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        callLedState ++;
                        if (callLedState >= 3)
                        {
                            callLedState =  0;
                        }
                        PreferencesUtils.putInt(getActivity(), KEY_CALL_LED, callLedState , "project");

                        if (callLedState == 0)
                        {
                            callLed.setImageResource(R.mipmap.led_g);
                        }
                        else if (callLedState == 1)
                        {
                            callLed.setImageResource(R.mipmap.led_r);
                        }
                        else
                        {
                            callLed.setImageResource(R.mipmap.led_rg);
                        }
                    }
                }
        );

        callBeep.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callBeepOn = !callBeepOn;

                        if (callBeepOn)
                        {
                            PreferencesUtils.putInt(getActivity(), KEY_CALL_BEEP, 1, "project");
                            callBeep.setImageResource(R.mipmap.ic_notifications_on_black_18dp);
                        }
                        else
                        {
                            PreferencesUtils.putInt(getActivity(), KEY_CALL_BEEP, 0, "project");
                            callBeep.setImageResource(R.mipmap.ic_notifications_off_black_18dp);
                        }

                    }
                }
        );

        // The checks run in order (warehouse chosen, device logged in, material data at 100 %,
        // then camera and storage permission on API 23+), and the first one that fails stops the
        // scan with a toast. Permissions are only checked here, never requested.
        imageScan.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        int stock = PreferencesUtils.getInt(getActivity(), KEY_STOCK, -1, "project");

                        if (stock == -1)
                        {
                            Toast.makeText(getActivity(), "还未选择仓库", Toast.LENGTH_SHORT).show();
                            return ;
                        }

                        if (!DataUtil.isLoginOk())
                        {
                            Toast.makeText(getActivity(), "还未连接到设备", Toast.LENGTH_SHORT).show();
                            return ;
                        }


                        int materialPersent = DataUtil.getMaterailPercent();
                        if (materialPersent < 100)
                        {
                            Toast.makeText(getActivity(), "数据未准备好", Toast.LENGTH_SHORT).show();
                            return ;
                        }

                        if (Build.VERSION.SDK_INT >= 23)
                        {
                            Log.v(TAG, "测试手机版本为：android 6.0以上");
                            int hasCameraPermission = getActivity().checkSelfPermission(Manifest.permission.CAMERA);
                            if (hasCameraPermission != PackageManager.PERMISSION_GRANTED)
                            {
                                Toast.makeText(getActivity(),"请手动打开相机权限",Toast.LENGTH_SHORT).show();
                                return;
                            }

                            int checkstorage = getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
                            if (checkstorage !=PackageManager.PERMISSION_GRANTED)
                            {
                                Toast.makeText(getActivity(),"请手动打开访问文件权限",Toast.LENGTH_SHORT).show();
                                return;
                            }

                        }

                        Log.d(TAG, "start Scan");
                        // 6666 is the request code that onActivityResult matches to read the scan.
                        ScanUtil.startScan(getActivity(), 6666, new HmsScanAnalyzerOptions.Creator().create());
                    }
                }
        );

        // The adapter must exist before the update thread starts, because the thread's message 10
        // calls mAdapter.notifyDataSetChanged.
        initRecyclerView();

        activeLoadStep3();

        Log.d(TAG, "call fragement create end");
    }

    protected void initOwnViews()
    {
    }


    /**
     * Queues a card for a stop command, unless the card's number equals the rfId of an item that
     * is currently selected in selList. Those items are still being called, so no stop is queued
     * for them.
     */
    public void addStopCard(Card newCard)
    {
        for (int index = 0; index < ((MyApplication)(mContext.getApplication())).selList.size(); index++)
        {
            if (((MyApplication)(mContext.getApplication())).selList.get(index).select)
            {
                if (((MyApplication)(mContext.getApplication())).selList.get(index).rfId == newCard.cardNo) {
                    Log.i(TAG, "add stopCard but select." + newCard.cardNo);
                    return ;
                }
            }
        }

        // pos ends equal to the list size only when no card with the same number was found.
        int pos = 0;
        synchronized (stopCard)
        {
            for (; pos < stopCard.size(); pos++)
            {
                if (stopCard.get(pos).cardNo == newCard.cardNo) {
                    Log.i(TAG, "add stopCard but already in list." + newCard.cardNo);
                    break;
                }
            }

            // A new card restarts the countdown at 10 passes (about 1 s), so cards arriving close
            // together go out in one batch. A repeated card only sets a countdown of 1 when none is
            // running; for example, with stopDelay at 4 it is left alone. Both stay under the lock,
            // so a stop batch being sent never clears a card added meanwhile.
            if (pos == stopCard.size())
            {
                stopCard.add(newCard);
                stopDelay = 10;
            }
            else
            {
                if (stopDelay == 0)
                {
                    stopDelay = 1;
                }
            }
        }
    }


    /**
     * Binds the adapter to the shared selList in state 0 with category -1. It also tracks touch
     * and scroll activity in isOntouch.
     */
    private void initRecyclerView()
    {
        if (recyclerView != null)
        {
            recyclerView.setLayoutManager(new MyLinearLayoutManager(mContext));

            recyclerView.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    //当手指按到屏幕时
                    if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
                    {
                        isOntouch = true;
                    }

                    //当手指弹起时
                    if(event.getAction() == MotionEvent.ACTION_UP)
                    {
                        isOntouch = false;
                    }

                    // Returning false leaves the event unconsumed, so the RecyclerView still
                    // scrolls and handles clicks.
                    return false;
                }
            });
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
            {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState)
                {
                    super.onScrollStateChanged(recyclerView, newState);
                    if(newState == RecyclerView.SCROLL_STATE_IDLE)
                    {
                        isOntouch = false;
                    }
                    else if(newState == RecyclerView.SCROLL_STATE_DRAGGING)
                    {
                        isOntouch = true;
                    }
                    else if(newState == RecyclerView.SCROLL_STATE_SETTLING)
                    {
                        isOntouch = true;
                    }
                }
            });
            mAdapter = new CardAdapter(mContext);

            mAdapter.setState(0);
            mAdapter.setCategoryType(-1);
            mAdapter.setList(((MyApplication)(mContext.getApplication())).selList);
            recyclerView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Clears the select flag on every item and rebinds the adapter. It does nothing before
     * onActivityCreated has set mContext.
     */
    public void loadData()
    {
        if (mContext == null)
        {
            return ;
        }

        for (int index = 0; index <  ((MyApplication)(mContext.getApplication())).selList.size(); index++)
        {
            ((MyApplication)(mContext.getApplication())).selList.get(index).select = false;
        }

        mAdapter.setState(0);

        mAdapter.setList( ((MyApplication)(mContext.getApplication())).selList);
        mAdapter.notifyDataSetChanged();
    }



    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * the fragment. The update thread posts here to reach the views. All messages are dropped
     * while the activity's isActive is false.
     */
    public Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if (mContext.isActive == false)
            {
                return;
            }
            switch (msg.what)
            {
                // A call request during cooldown is deferred, not dropped: callTick jumps to 45 -
                // callDalay. For example, with callDalay 6, callTick becomes 39, the cooldown ends
                // 6 passes later, and the tick reaches 50 after 11 passes, so the call fires about
                // 5 passes after the cooldown ends.
                case 2:
                    Log.i(TAG,"rcv call lable Msg ");
                    if (callDalay != 0)
                    {
                        if (callTick < (50 - callDalay - 5))
                        {
                            callTick = (50 - callDalay - 5);
                        }
                        Log.i(TAG,"rcv call lable Msg wait");
                    }
                    else
                    {
                        Log.i(TAG,"rcv call lable Msg call");
                        // Starts a 10-pass cooldown and restarts the 5 s cycle from zero.
                        callDalay  = 10;
                        callTick  = 0 ;
                        callLable();
                    }
                    break;
                case 3:
                    callStopLable();
                    break;
                case 10:
                    mAdapter.notifyDataSetChanged();
                    break;

            }
        }
    };


    /**
     * Lets other code request a call; it goes through the same cooldown logic as the periodic
     * message 2.
     */
    public void sndCallMsg()
    {
        handler.sendEmptyMessage(2);
    }

    /**
     * Does nothing without a BLE connection. Otherwise, a new thread sends call commands for the
     * selected items, holding the selList lock while it works.
     */
    private void callLable()
    {
        if (!BlueToothUtils.bleIsConnect())
        {
            return;
        }

        new Thread
        (
                new Runnable() {
                    public void run() {
                        synchronized (((MyApplication)(mContext.getApplication())).selList)
                        {

                            int pos = 0;

                            // Walks the list in windows of 40 entries. Only the selected entries
                            // in each window become cards, so one command carries at most 40
                            // cards.
                            while (pos < ((MyApplication) (mContext.getApplication())).selList.size())
                            {
                                Card[] callCards = new Card[40];

                                int callNum = 0;

                                int count = 0;
                                for (; count < 40; count++) {
                                    int index = pos + count;
                                    if (index >= ((MyApplication) (mContext.getApplication())).selList.size()) {
                                        break;
                                    }


                                    if (((MyApplication) (mContext.getApplication())).selList.get(index).select) {
                                        callCards[callNum] = new Card();

                                        callCards[callNum].cardNo = ((MyApplication) (mContext.getApplication())).selList.get(index).rfId;
                                        // Each card asks for 5 s of signalling. The mode byte
                                        // combines beep bit 0x01 with LED bit 0x02 or 0x04; for
                                        // example, beep on with LED mode 2 gives 0x05.
                                        callCards[callNum].sencods = 5;
                                        callCards[callNum].mode = 0;
                                        if (callBeepOn) {
                                            callCards[callNum].mode |= 0x01;
                                        }

                                        if (callLedState == 1) {
                                            callCards[callNum].mode |= 0x02;
                                        } else if (callLedState == 2) {
                                            callCards[callNum].mode |= 0x04;
                                        }

                                        callNum++;
                                        Log.i(TAG, "callLable id: " + ((MyApplication) (mContext.getApplication())).selList.get(index).rfId + ",cnt :" + callNum);
                                    }
                                }

                                // a failed call retries the same block
                                if (callNum == 0 || DataUtil.callLable(callCards, callNum) == DataUtil.RESULT_OK) {
                                    // The window advances on success or when it has nothing
                                    // selected. A nonzero result resends the same window after the
                                    // 300 ms pause, and this repeats for as long as
                                    // DataUtil.callLable keeps failing.
                                    pos += count;
                                }

                                try {
                                    // The pause also spaces successful batches 300 ms apart.
                                    Thread.sleep(300);
                                } catch (Exception e) {
                                }

                            }
                        }
                    }
                }
        ).start();
    }

    /**
     * Does nothing without a BLE connection. Otherwise, a new thread sends every queued card a
     * stop command and then empties the queue, holding the stopCard lock throughout.
     */
    void callStopLable()
    {
        if (!BlueToothUtils.bleIsConnect())
        {
            return;
        }

        new Thread
        (
                new Runnable()
                {
                    public void run()
                    {
                        synchronized (stopCard)
                        {

                            int pos = 0;
                            while (pos < stopCard.size())
                            {
                                // The batch size is the smaller of the remaining count and 40; for
                                // example, 95 cards go out as 40, 40 and 15.
                                Card[] callCards = new Card[stopCard.size() - pos <= 40 ? stopCard.size() - pos : 40];

                                int callNum = 0;

                                for (; callNum < callCards.length; callNum++)
                                {
                                    callCards[callNum] = new Card();
                                    callCards[callNum].cardNo = stopCard.get(pos + callNum).cardNo;
                                    // Mode 0xff marks the command as a stop, which is different
                                    // from the mode bits callLable builds.
                                    callCards[callNum].mode = 0xff;
                                    callCards[callNum].sencods = 5;
                                    Log.i(TAG, "stopLable id: " + stopCard.get(pos + callNum).cardNo + ",cnt :" + callCards.length);

                                }

                                if (callNum != 0)
                                {
                                    int callret = DataUtil.callLable(callCards, callNum);
                                    // A failed batch is resent after the 300 ms pause, because pos
                                    // only advances on a 0 result.
                                    if (callret == DataUtil.RESULT_OK)
                                    {
                                        pos += callCards.length;
                                    }
                                }

                                try
                                {
                                    Thread.sleep(300);
                                }
                                catch (Exception e)
                                {
                                }

                            }

                            Log.i(TAG, "stopLable clear ");
                            // The queue is cleared only after every batch has succeeded.
                            stopCard.clear();
                        }
                    }
                }
        ).start();

    }


    /**
     * Finds the tapped item's position in the bottom menu and acts on it. Position 0 opens
     * details, 1 deletes, 2 selects all and 3 deselects all. Returns true only for an item found
     * in that menu.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationCallItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener()
    {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item)
        {
            for( int pos = 0; pos < navigationViewCall.getMenu().size(); pos++ )
            {
                if( item.getItemId() == navigationViewCall.getMenu().getItem(pos).getItemId() )
                {
                    switch (pos)
                    {
                        case 0:
                            if (mAdapter.selectRow == -1)
                            {
                                Toast.makeText(mContext, "还未选择要查看的物品", Toast.LENGTH_SHORT).show();
                            }
                            else
                            {

                                // material is the list element itself, so getMaterialById
                                // refreshes the stored item in place; its return value is not
                                // checked.
                                Material material = ((MyApplication)(mContext.getApplication())).selList.get(mAdapter.selectRow);
                                DataUtil.getMaterialById(material.id, material);
                                Log.i(TAG, "material count:" + material.count);
                                Intent intent = new Intent(mContext, MaterialActivity.class);

                                intent.putExtra("name", ((MyApplication)(mContext.getApplication())).selList.get(mAdapter.selectRow).name );
                                intent.putExtra("spec",  ((MyApplication)(mContext.getApplication())).selList.get(mAdapter.selectRow).spec );
                                intent.putExtra("code", ((MyApplication)(mContext.getApplication())).selList.get(mAdapter.selectRow).code );
                                // getCategoryName fills up to 32 names; the loop counts the
                                // leading non-null entries as the number of categories.
                                String[] catstr = new String[32];
                                DataUtil.getCategoryName(catstr);
                                int catCount;

                                for (catCount = 0; catCount < catstr.length; catCount++)
                                {
                                    if (catstr[catCount] == null)
                                    {
                                        break;
                                    }
                                }

                                int maskLen = catCount;
                                String mask  = "";
                                // Bit n of categoryMask adds category n's name. For example, mask
                                // 0b101 with names A, B, C gives "A,C".
                                for (int pmask = 0; pmask < maskLen; pmask++)
                                {
                                    if ((((MyApplication) (mContext.getApplication())).selList.get(mAdapter.selectRow).categoryMask & (1 << pmask)) != 0)
                                    {
                                        if (!mask.isEmpty())
                                        {
                                            mask += ",";
                                        }
                                        mask += (catstr[pmask]);
                                    }
                                }

                                Log.i(TAG, "mask:" + material.categoryMask + ", str: " + mask);
                                intent.putExtra("category", mask);


                                // Negative limits are shown as "___"; for example, min -1 and max
                                // 20 give "___ - 20".
                                String minMax = "";
                                if (((MyApplication) (mContext.getApplication())).selList.get(mAdapter.selectRow).countMin < 0) {
                                    minMax = minMax + "___";
                                } else {
                                    minMax = minMax + (((MyApplication) (mContext.getApplication())).selList.get(mAdapter.selectRow).countMin);
                                }

                                minMax = minMax + " - ";
                                if (((MyApplication) (mContext.getApplication())).selList.get(mAdapter.selectRow).countMax < 0) {
                                    minMax = minMax + "___";
                                } else {
                                    minMax = minMax + (((MyApplication) (mContext.getApplication())).selList.get(mAdapter.selectRow).countMax);
                                }

                                intent.putExtra("minMax", minMax);

                                intent.putExtra("count", ((MyApplication)(mContext.getApplication())).selList.get(mAdapter.selectRow).count + "" );
                                intent.putExtra("rfid", ((MyApplication)(mContext.getApplication())).selList.get(mAdapter.selectRow).rfId + "" );


                                // Power is sent only when the refreshed state is above 0;
                                // otherwise an empty string is passed.
                                if (material.state > 0) {
                                    intent.putExtra("power",  ((MyApplication)(mContext.getApplication())).selList.get(mAdapter.selectRow).power );
                                } else {
                                    intent.putExtra("power", "");
                                }
                                intent.putExtra("desc",  material.desc );

                                intent.putExtra("custm0",  ((MyApplication)(mContext.getApplication())).selList.get(mAdapter.selectRow).custom0 );
                                intent.putExtra("custm1",  ((MyApplication)(mContext.getApplication())).selList.get(mAdapter.selectRow).custom1 );
                                intent.putExtra("custm2",  ((MyApplication)(mContext.getApplication())).selList.get(mAdapter.selectRow).custom2 );
                                intent.putExtra("custm3",  ((MyApplication)(mContext.getApplication())).selList.get(mAdapter.selectRow).custom3 );
                                intent.putExtra("custm4",  ((MyApplication)(mContext.getApplication())).selList.get(mAdapter.selectRow).custom4 );



                                startActivityForResult(intent, 1005);
                            }
                            break;

                        case 1:

                            if (mAdapter.selectRow == -1)
                            {
                                Toast.makeText(mContext, "还未选择要删除的物品", Toast.LENGTH_SHORT).show();
                            }
                            else
                            {
                                // After confirmation, the row is removed from the shared list and
                                // selectRow is reset to -1, so the next action needs a new
                                // selection.
                                SweetAlertDialog alertDialog = new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE);
                                alertDialog.setTitleText("确认要从呼叫列表中删除物品【" + ((MyApplication)(mContext.getApplication())).selList.get(mAdapter.selectRow).name + "】?")
                                        .setConfirmText("确认")
                                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
                                        {
                                            @Override
                                            public void onClick(SweetAlertDialog sDialog)
                                            {
                                                synchronized (threadLcok) {
                                                    ((MyApplication)(mContext.getApplication())).selList.remove(mAdapter.selectRow);
                                                }
                                                mAdapter.setList(((MyApplication)(mContext.getApplication())).selList);
                                                mAdapter.selectRow = -1;
                                                mAdapter.notifyDataSetChanged();
                                                sDialog.dismissWithAnimation();
                                            }
                                        })
                                        .show();
                            }

                            break;

                        case 2:
                            // Selecting every item makes the next message 2 call all of them.
                            for (int index = 0; index < ((MyApplication)(mContext.getApplication())).selList.size();
                                 index++)
                            {
                                ((MyApplication)(mContext.getApplication())).selList.get(index).select = true;
                            }
                            mAdapter.notifyDataSetChanged();
                            break;

                        case 3:
                            for (int index = 0; index < ((MyApplication)(mContext.getApplication())).selList.size();
                                 index++)
                            {
                                ((MyApplication)(mContext.getApplication())).selList.get(index).select = false;
                            }
                            mAdapter.notifyDataSetChanged();
                            break;

                        default:
                            break;
                    }
                    return true;
                }
            }
            return false;

        }
    };

    /**
     * Starts the background loop. It runs until onDestroy interrupts it, then releases its sound
     * pool; stopUpdate only pauses it.
     */
    private void activeLoadStep3()
    {
        Log.i(TAG, "call fragment init Step 3 ");


        updataThread = new Thread(
                () ->
                {
                    int tickCnt = 0;
                    // The sound pool holds up to 2 streams; the loaded sample is played when an
                    // item's state changes to 1.
                    SoundPool mSoundPool = new SoundPool(2, AudioManager.STREAM_SYSTEM, 8);//初始化
                    mSoundPool.load(mContext, R.raw.ok, 1);
                    while (true)
                    {
                        if (threadPause)
                        {
                            // A paused loop waits on threadLcok, unless startUpdate has cleared the
                            // flag meanwhile. After it wakes, continue checks the flag again.
                            synchronized (threadLcok)
                            {
                                try {
                                    if (threadPause) threadLcok.wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    break;
                                }
                            }
                            continue;
                        }
                        tickCnt ++;
                        // About every 10 passes (roughly 1 s plus the refresh time), each item is
                        // refreshed from DataUtil. Only a 0 return copies fields back.
                        if (tickCnt >= 10) {
                            Log.d(TAG, "thread pause ." + (threadPause ? "true" : "false"));

                            tickCnt = 0;
                            if( ((MyApplication)(mContext.getApplication())).selList != null && ((MyApplication)(mContext.getApplication())).selList.size() > 0) {
                                // Delete and scan add change selList under the same lock, so a pass never
                                // walks a list that is being changed.
                                synchronized (threadLcok)
                                {
                                    for (int index = 0; index < ((MyApplication) (mContext.getApplication())).selList.size(); index++) {
                                        Material temp = new Material();
                                        if (DataUtil.RESULT_OK == DataUtil.getMaterialById(((MyApplication) (mContext.getApplication())).selList.get(index).id, temp))
                                        {
                                            ((MyApplication) (mContext.getApplication())).selList.get(index).distance = temp.distance;

                                            // The beep sounds only when state changes to 1, not on
                                            // every refresh while it stays at 1.
                                            if (((MyApplication) (mContext.getApplication())).selList.get(index).state != temp.state)
                                            {
                                                ((MyApplication) (mContext.getApplication())).selList.get(index).state = temp.state;
                                                if (temp.state == 1)
                                                {
                                                    // ring beep
                                                    mSoundPool.play(1, 1, 1, 0, 0, 1);
                                                }
                                            }
                                            ((MyApplication) (mContext.getApplication())).selList.get(index).attr = temp.attr;
                                            ((MyApplication) (mContext.getApplication())).selList.get(index).desc = temp.desc;
                                            ((MyApplication) (mContext.getApplication())).selList.get(index).name = temp.name;
                                            ((MyApplication) (mContext.getApplication())).selList.get(index).spec = temp.spec;
                                            ((MyApplication) (mContext.getApplication())).selList.get(index).rfId = temp.rfId;
                                            ((MyApplication) (mContext.getApplication())).selList.get(index).power = temp.power;
                                            // A key press reported by the item clears its select flag,
                                            // so later call batches skip it.
                                            if (temp.keyPress)
                                            {
                                                ((MyApplication) (mContext.getApplication())).selList.get(index).select = false;
                                            }
                                        }
                                    }
                                }
                                // The view is redrawn through the handler because this thread must
                                // not touch views.
                                handler.sendEmptyMessage(10);
                            }
                        }

                        try
                        {
                            Thread.sleep(100);

                            // The counters advance only after a sleep returns normally; an
                            // interrupt (onDestroy) ends the loop.
                            if (callDalay > 0)
                            {
                                callDalay --;
                            }
                            callTick ++;
                            if (callTick >= 50)
                            {
                                callTick = 0;
                                handler.sendEmptyMessage(2);
                            }

                            if (stopDelay > 0)
                            {
                                stopDelay -- ;
                                // The stop message is sent once, on the pass that takes stopDelay
                                // from 1 to 0.
                                if (stopDelay == 0)
                                {
                                    handler.sendEmptyMessage(3);
                                }
                            }
                        } catch (Exception e) {
                            break;
                        }
                    }
                    mSoundPool.release();
                });

        updataThread.start();


    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        updataThread.interrupt();
    }

    /**
     * The flag is cleared before notifyAll, so the woken loop sees false on its recheck and does
     * not wait again.
     */
    public void startUpdate()
    {
        Log.d(TAG, "start update thread");
        threadPause = false;
        synchronized (threadLcok) {
            threadLcok.notifyAll();
        }
    }

    /**
     * Only sets the flag; the loop finishes its current pass and then pauses at the top of the
     * next one.
     */
    public void stopUpdate()
    {
        Log.d(TAG, "stop update thread");
        threadPause = true;
    }

    /**
     * Only request 6666 (the scan) is handled.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, "callFragment onActivityResult code:" + requestCode + ", result : " + resultCode);
        switch (requestCode) {
            case 6666:
                if (data == null) {
                    return;
                }

                HmsScan obj = data.getParcelableExtra("SCAN_RESULT");

                if (obj != null) {

                    try {
                        Material temp = new Material();

                        // A return of 0 means the code matched a material, and 4 means it was not
                        // found; any other result is ignored without a toast.
                        int ret = DataUtil.getMaterialByCode(obj.getOriginalValue(), temp);

                        if (ret == DataUtil.RESULT_OK) {

                            int selIndex = 0;

                            for (; selIndex < ((MyApplication) (mContext.getApplication())).selList.size(); selIndex++) {
                                if (((MyApplication) (mContext.getApplication())).selList.get(selIndex).id == temp.id) {
                                    Toast.makeText(getActivity(), "该物品已在呼叫列表中", Toast.LENGTH_SHORT).show();
                                    break;
                                }
                            }
                            // For a duplicate id, this break leaves the switch, so the QR log
                            // below is skipped.
                            if (selIndex != ((MyApplication) (mContext.getApplication())).selList.size()) {
                                break;
                            } else {
                                // The list is capped at 100 items.
                                if (((MyApplication) (mContext.getApplication())).selList.size() >= 100) {
                                    Toast.makeText(mContext, "最多同时呼100个物品", Toast.LENGTH_SHORT).show();
                                } else {

                                    // New items start selected with state 0, so the next call
                                    // batch includes them. The list redraws on the update thread's
                                    // next message 10 while that loop is running.
                                    temp.select = true;
                                    temp.state = 0;
                                    synchronized (threadLcok) {
                                        ((MyApplication) (mContext.getApplication())).selList.add(temp);
                                    }
                                }
                            }
                        } else if (ret == DataUtil.RESULT_DATA_NO_DATA) {

                            Toast.makeText(getActivity(), "未找到对应的物品", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {

                    }

                    Log.d(TAG, "QR Code:" + obj.getOriginalValue());
                }
                break;
        }
    }
}
