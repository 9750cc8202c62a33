/*
 * Shows device and app information and lets the user choose the active stock and the Bluetooth
 * device. onCreate fills the rows from DataUtil and stored preferences. The stock row opens
 * stockListActivity (request 1001) and the Bluetooth row opens DeviceListActivity (request 1111).
 * onActivityResult refreshes the matching row only on RESULT_OK. After a new Bluetooth device is
 * chosen, a worker thread waits until stock names can be read, then logs in with the stored stock
 * index or asks the user to pick a stock.
 */
package zennezo.com.cn;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import zennezo.com.cn.manager.LinearLayoutWithText;
import zennezo.com.cn.manager.utils.DataUtil;
import zennezo.com.cn.manager.utils.PreferencesUtils;

public class SettingActivity extends BaseActivity {
    LinearLayoutWithText linLabel;
    LinearLayoutWithText linVer;
    LinearLayoutWithText linManage;
    LinearLayoutWithText linDevVer;
    LinearLayoutWithText linDevId;
    LinearLayoutWithText linPower;
    LinearLayoutWithText linRun;
    LinearLayoutWithText linBle;
    LinearLayoutWithText linCompany;
    LinearLayoutWithText linAddr;
    String stocks[];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setBackButton(true);

        // Stores 1 under this class's simple name in the "project" preferences.
        PreferencesUtils.putInt(this, SettingActivity.class.getSimpleName(), 1, "project");

        linBle = (LinearLayoutWithText) findViewById(R.id.lin_ble);
        linLabel = (LinearLayoutWithText) findViewById(R.id.lin_label);
        linManage = (LinearLayoutWithText) findViewById(R.id.lin_manager);
        linVer = (LinearLayoutWithText) findViewById(R.id.lin_ver);
        linDevVer = (LinearLayoutWithText) findViewById(R.id.lin_dev_ver);
        linPower = (LinearLayoutWithText) findViewById(R.id.lin_dev_power);
        linRun = (LinearLayoutWithText) findViewById(R.id.lin_dev_run);
        linDevId = (LinearLayoutWithText) findViewById(R.id.lin_dev_id);
        linCompany = (LinearLayoutWithText) findViewById(R.id.lin_company);
        linAddr = (LinearLayoutWithText) findViewById(R.id.lin_addr);
        linDevVer.setRightText(DataUtil.getDevVer());
        linDevId.setRightText(DataUtil.getDevId());
        linPower.setRightText(DataUtil.getDevElc());
        // Company and contact rows are chosen by comparing app_name with two fixed names; any
        // other name keeps the layout's own titles.
        if (mContext.getResources().getString(R.string.app_name).equals("丰宝进销存")) {
            linCompany.setTitle("Example Company A");
            linAddr.setTitle("www.vendor-a.example");
        } else if (mContext.getResources().getString(R.string.app_name).equals("汇智进销存")) {
            linCompany.setTitle("Example Company B");
            linAddr.setTitle("联系人 10000000000(微信同号)");
        }

        // The value is divided by 60 and then treated as minutes; -1 means no value and blanks the
        // row. For example, 93780 gives 1563 minutes: day 1, hour 26 % 24 = 2, minute 3, shown as
        // "1 天 2 小时 3 分钟".
        long minutes = DataUtil.getDevRunTime();
        if (minutes == -1) {
            linRun.setRightText("");
        } else {
            minutes /= 60;
            double a = (double) minutes;
            int hour = (int) Math.floor(a / 60);
            int day = (int) Math.floor(a / 1440);
            int hoursLeft = hour % 24;
            int minutesLeft = (int) (minutes % 60);
            String txt = String.format("%d 天 %d 小时 %d 分钟", day, hoursLeft, minutesLeft);
            linRun.setRightText(txt);
        }

        // stocksOk becomes true only when getStockName returns RESULT_OK.
        stocksOk = false;
        stocks = new String[DataUtil.STOCK_MAX];
        int result = DataUtil.getStockName(stocks);
        if (result == DataUtil.RESULT_OK) {
            stocksOk = true;
        }

        int lastStock = PreferencesUtils.getInt(this, "stock_index", -1, "project");
        // -1 means no stock is stored; the < STOCK_MAX and null checks keep the lookup inside the
        // four-slot array and skip empty slots.
        if (lastStock != -1 && lastStock < DataUtil.STOCK_MAX && stocks[lastStock] != null) {
            linLabel.setRightText(stocks[lastStock]);
        }
        setTitle("设置");
        linLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-reads the names on every tap, so the picker can still open if they were
                // unavailable in onCreate. Once stocksOk is true it stays true.
                int result = DataUtil.getStockName(stocks);
                if (result == DataUtil.RESULT_OK) {
                    stocksOk = true;
                }

                if (!stocksOk) {
                    Toast.makeText(mContext, "还未获取到仓库列表", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(mContext, stockListActivity.class);
                startActivityForResult(intent, 1001);
            }
        });

        linVer.setRightText("V1.05   ");

        String bleName = PreferencesUtils.getString(this, "blename", "", "project");
        linBle.setTitle("蓝牙");
        linBle.setRightText(bleName);

        linBle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(mContext, DeviceListActivity.class);
                startActivityForResult(it, 1111);
            }
        });
    }

    /**
     * Records whether stock names have been read at least once; the stock picker opens only when
     * it is true.
     */
    boolean stocksOk;

    /**
     * Counts the Bluetooth device choices; only the newest one's stock polling goes on.
     */
    int blePicks;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.e(TAG, String.format("requestCode:%s, resultCode:%s", requestCode, resultCode));
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 2000://换蓝牙后选了仓库，先读新设备的仓库名
                    DataUtil.getStockName(stocks);
                case 1001://切换仓库了
                    // A stored index of -1 throws here; the exception is swallowed and the row
                    // keeps its old text.
                    try {
                        int lastStock = PreferencesUtils.getInt(this, "stock_index", -1, "project");
                        linLabel.setRightText(stocks[lastStock]);
                    } catch (Exception e) {

                    }

                    break;
                case 1111:
                    String bleName = PreferencesUtils.getString(this, "blename", "", "project");
                    linBle.setRightText(bleName);

                    // Off the UI thread, polls getStockName once a second until it returns 0, then
                    // logs the four names. With no stored stock it opens the picker with request
                    // 2000; otherwise it logs in with the stored index. A later device choice or
                    // the screen's end stops the polling.
                    final int pick = ++blePicks;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            String stocks[] = new String[DataUtil.STOCK_MAX];
                            for (int i = 0; i < DataUtil.STOCK_MAX; i++) {
                                stocks[i] = "";
                            }
                            int result = 0;
                            for (; ; ) {
                                try {
                                    Thread.sleep(1000);
                                } catch (Exception e) {

                                }
                                if (isDestroyed() || pick != blePicks) {
                                    return;
                                }
                                result = DataUtil.getStockName(stocks);
                                if (result == DataUtil.RESULT_OK) {
                                    break;
                                }
                            }

                            for (int i = 0; i < DataUtil.STOCK_MAX; i++) {
                                Log.i(TAG, "stock " + i + " name:" + stocks[i]);
                            }

                            int lastStock = PreferencesUtils.getInt(mContext, "stock_index", -1, "project");
                            if (lastStock == -1) {
                                Intent intent = new Intent(mContext, stockListActivity.class);
                                startActivityForResult(intent, 2000);
                            } else {
                                DataUtil.login(lastStock);
                            }
                        }
                    }).start();
                    break;
                default:
                    break;
            }

        }
    }
}
