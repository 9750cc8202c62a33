/*
 * Robolectric tests of DeviceListActivity, the Bluetooth device picker, run against a simulated
 * phone and base station through the Phone harness and the station shadows. They cover listing
 * bonded and discovered devices, which pick is saved to the project preferences, the location
 * permission a fresh install ends up with, and the screen's full lifecycle on a phone without
 * Bluetooth.
 */
package zennezo.com.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import zennezo.com.cn.manager.utils.BlueToothUtils;
import zennezo.com.cn.manager.utils.PreferencesUtils;
import zennezo.station.BaseStation;
import zennezo.station.Phone;
import zennezo.station.ShadowStationDevice;
import zennezo.station.ShadowStationSocket;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStationDevice.class, ShadowStationSocket.class})
public class DeviceListTest {

    @Test
    public void listsBondedAndFoundDevicesAndOnlyABondedPickIsSaved() {
        Phone p = new Phone(BaseStation.fromDefault());
        p.start();
        DeviceListActivity screen = (DeviceListActivity) p.top();
        RecyclerView rv = screen.findViewById(R.id.recyclerview);
        // At start the list holds one row, the bonded station, which row 0 later picks.
        assertEquals(1, rv.getAdapter().getItemCount());

        BluetoothDevice printer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("打印机");
        // A discovery broadcast for an unbonded device adds it as row 1.
        screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
        p.settle();
        assertTrue(p.describe().contains("打印机"));
        // Picking an unbonded device only starts pairing: the screen stays on top and nothing is
        // saved under bleaddr.
        p.row("recyclerview", 1, null);
        assertEquals("等待设备请求配对", ShadowToast.getTextOfLatestToast());
        assertTrue(p.top() == screen);
        assertEquals(null, PreferencesUtils.getString(p.app, "bleaddr", null, "project"));

        // a pull searches again from the bonded devices; the search's end stops the spinner
        SmartRefreshLayout pull = screen.findViewById(R.id.refreshlayout);
        pull.autoRefresh();
        p.settle();
        // After the refresh the found printer is gone and only the bonded station remains.
        assertEquals(1, rv.getAdapter().getItemCount());
        screen.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        p.settle();
        assertFalse(pull.isRefreshing());

        p.row("recyclerview", 0, null);
        // A bonded pick saves both address and name in the project file and then moves on to
        // stockListActivity, which the test waits for for up to 30000 ms.
        assertEquals(Phone.STATION_ADDRESS, PreferencesUtils.getString(p.app, "bleaddr", null, "project"));
        assertEquals(Phone.STATION_NAME, PreferencesUtils.getString(p.app, "blename", null, "project"));
        assertTrue(p.waitFor(() -> p.top() instanceof stockListActivity, 30000));
    }

    @Test
    public void aFreshInstallAsksForLocationSoDiscoveryCanFindDevices() {
        Phone p = new Phone(BaseStation.fromDefault());
        // Bluetooth's own permissions come with the install
        shadowOf(p.app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        p.start();
        assertTrue(p.top() instanceof DeviceListActivity);
        // Location was not granted beforehand, so GRANTED here shows that starting the screen
        // requested it and got it; discovery then lists the station.
        assertEquals(PackageManager.PERMISSION_GRANTED, p.app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION));
        assertTrue(p.describe().contains(Phone.STATION_NAME));
    }

    @Test
    public void leavingTheListOnAPhoneWithoutBluetooth() {
        BluetoothAdapter before = BlueToothUtils.bluetoothadapter;
        // The test passes if the screen goes through setup, pause, stop and destroy without
        // throwing while Bluetooth is reported unsupported.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION);
        try {
            Robolectric.buildActivity(DeviceListActivity.class).setup().pause().stop().destroy();
        } finally {
            // the poll thread that earlier tests' starts left running reads this adapter
            BlueToothUtils.bluetoothadapter = before;
        }
    }
}
