/*
 * Checks that a ClientThread whose socket could not be made still accepts stop and close.
 */
package zennezo.com.cn.manager.utils;

import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientThreadTest {

    /** Without the station's shadow the device cannot make a socket, so the field stays null. */
    @Test
    public void stopAndCloseAfterTheSocketCouldNotBeMade() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ClientThread client = new ClientThread(adapter, adapter.getRemoteDevice("00:11:22:33:44:55"),
                new Handler(Looper.getMainLooper()));
        assertNull(client.socket);
        // No assertion follows, so the test passes only if stop and close return without throwing.
        client.stop();
        client.close();
    }
}
