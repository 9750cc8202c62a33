/*
 * Checks with Robolectric's Bluetooth shadows that calling openBLE again after closeBLE leaves the
 * earlier GATT client closed and the new one open.
 */
package zennezo.com.cn.manager.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlueToothUtilsTest {

    @Test
    public void openingAgainAfterCloseClosesTheEarlierGattClient() {
        Activity act = Robolectric.setupActivity(Activity.class);
        // The device address is stored under KEY_ADDR in the project preferences before openBLE
        // runs.
        PreferencesUtils.putString(act, BlueToothUtils.KEY_ADDR, "00:11:22:33:44:55", "project");
        BlueToothUtils.bluetoothadapter = BluetoothAdapter.getDefaultAdapter();
        // The default adapter is put into the static field that BlueToothUtils holds, and it is
        // marked enabled through its shadow.
        shadowOf(BlueToothUtils.bluetoothadapter).setEnabled(true);
        try {
            BlueToothUtils.openBLE(act);
            BluetoothGatt first = BlueToothUtils.bluetoothGatt;
            BlueToothUtils.closeBLE();
            BlueToothUtils.openBLE(act);
            assertTrue(shadowOf(first).isClosed());
            assertFalse(shadowOf(BlueToothUtils.bluetoothGatt).isClosed());
        } finally {
            // Closing in finally keeps the static GATT client from outliving the test when an
            // assertion fails.
            BlueToothUtils.closeBLE();
        }
    }
}
