// Stand-in link to the RFID base station: a Robolectric shadow of BluetoothSocket whose streams
// behave as an RFCOMM link's. Bytes wait until read whichever threads write and read them (java.io
// pipes end when the thread that wrote last has ended), a connect joins the socket to the BaseStation
// stand-in that ShadowStationDevice gave it, and close ends a blocked read on either side with an
// IOException, as closing a socket does on a phone, so the station stops answering it.
package zennezo.station;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

@Implements(BluetoothSocket.class)
public class ShadowStationSocket extends ShadowBluetoothSocket {

    /** The station that a connect joins this socket to; null leaves it unjoined. */
    volatile BaseStation station;
    private boolean joined;
    private final Pipe toApp = new Pipe();
    private final Pipe fromApp = new Pipe();

    @Implementation
    protected void connect() throws IOException {
        super.connect();
        synchronized (this) {
            // connecting a connected socket again keeps its link
            if (joined || station == null) return;
            joined = true;
        }
        station.attach(fromApp.in, toApp.out);
    }

    @Implementation
    protected InputStream getInputStream() {
        return toApp.in;
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return fromApp.out;
    }

    @Implementation
    protected void close() throws IOException {
        super.close();
        toApp.close();
        fromApp.close();
    }

    /** One direction of the link. */
    static final class Pipe {
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        private boolean closed;

        final InputStream in = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                synchronized (Pipe.this) {
                    try {
                        while (pending.size() == 0 && !closed && len > 0) Pipe.this.wait();
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                    if (closed) throw new IOException("socket closed");
                    byte[] all = pending.toByteArray();
                    int n = Math.min(len, all.length);
                    System.arraycopy(all, 0, b, off, n);
                    pending.reset();
                    pending.write(all, n, all.length - n);
                    return n;
                }
            }
        };

        final OutputStream out = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                synchronized (Pipe.this) {
                    if (closed) throw new IOException("socket closed");
                    pending.write(b, off, len);
                    Pipe.this.notifyAll();
                }
            }
        };

        synchronized void close() {
            closed = true;
            notifyAll();
        }
    }
}
