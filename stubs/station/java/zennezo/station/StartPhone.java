// The start: plays the phone (Phone) under Robolectric against the base-station stand-in
// (BaseStation) and reads steps from standard input, one per line:
//   tap ID | row LIST N [ID] | type ID TEXT | back | up | wait N | show
// printing what the screen shows after each step, then a line for each call frame that the
// station took since the step before. Run by stubs/station/start.sh.
package zennezo.station;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStationDevice.class, ShadowStationSocket.class})
public class StartPhone {

    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("station.data", args[0]);
        Result r = JUnitCore.runClasses(StartPhone.class);
        for (Failure f : r.getFailures()) System.out.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Phone phone = new Phone(BaseStation.fromDefault());
        phone.start();
        System.out.println(phone.describe());
        int calls = 0;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] w = line.split("\\s+", 3);
            System.out.println("> " + line);
            try {
                switch (w[0]) {
                    case "tap": phone.tap(w[1]); break;
                    case "row":
                        String[] r = w[2].split("\\s+");
                        phone.row(w[1], Integer.parseInt(r[0]), r.length > 1 ? r[1] : null);
                        break;
                    case "type": phone.type(w[1], w.length > 2 ? w[2] : ""); break;
                    case "back": phone.back(); break;
                    case "up": phone.up(); break;
                    case "wait": phone.waitMillis((long) (Double.parseDouble(w[1]) * 1000)); break;
                    case "show": break;
                    default: System.out.println("steps: tap ID | row LIST N [ID] | type ID TEXT | back | up | wait N | show"); continue;
                }
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            System.out.println(phone.describe());
            calls = printCalls(phone.station, calls);
        }
    }

    /** Prints the station's call-tags entries from index from on; returns the new count. */
    private static int printCalls(BaseStation station, int from) {
        List<long[]> log = station.callLog();
        for (long[] c : log.subList(from, log.size())) {
            System.out.printf("station: call tag 0x%08X mode %d sec %d%n", c[0], c[1], c[2]);
        }
        return log.size();
    }
}
