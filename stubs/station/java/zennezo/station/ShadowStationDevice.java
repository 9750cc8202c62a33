// Stand-in join for the RFID base station: a Robolectric shadow of BluetoothDevice whose
// insecure RFCOMM socket (the one ClientThread opens) is a ShadowStationSocket given the BaseStation
// stand-in, so once connected what the app writes reaches the station and its answers reach the app.
package zennezo.station;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowStationDevice extends ShadowBluetoothDevice {

    /** The station that every new socket joins when connected; null leaves sockets unjoined. */
    public static volatile BaseStation station;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ((ShadowStationSocket) Shadow.extract(socket)).station = station;
        return socket;
    }
}
