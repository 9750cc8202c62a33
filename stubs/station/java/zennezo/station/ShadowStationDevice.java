// Stand-in join for the RFID base station: a Robolectric shadow of BluetoothDevice whose
// insecure RFCOMM socket (the one ClientThread opens) has its streams joined to the BaseStation
// stand-in, so what the app writes reaches the station and the station's answers reach the app.
package zennezo.station;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowStationDevice extends ShadowBluetoothDevice {

    /** The station that every new socket is joined to; null leaves sockets unjoined. */
    public static volatile BaseStation station;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket s = Shadow.extract(socket);
        BaseStation st = station;
        if (st != null) st.attach(s.getOutputStreamSink(), s.getInputStreamFeeder());
        return socket;
    }
}
