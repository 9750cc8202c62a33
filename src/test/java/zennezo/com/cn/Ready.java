package zennezo.com.cn;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import zennezo.com.cn.manager.utils.DataUtil;
import zennezo.station.BaseStation;
import zennezo.station.Phone;

/** Takes a fresh phone through the app's start: station picked, stock 0 picked, data loaded. */
public class Ready {
    public static Phone phone() {
        Phone p = new Phone(BaseStation.fromDefault());
        p.start();
        p.row("recyclerview", 0, null);
        if (!p.waitFor(() -> p.top() instanceof stockListActivity, 30000)) throw new AssertionError("no stock list");
        p.row("recyclerview", 0, null);
        if (!p.waitFor(() -> DataUtil.getMaterailPercent() >= 100, 60000)) throw new AssertionError("data load stuck");
        return p;
    }

    /** The live threads, not among before, that have a stack frame matching runs. */
    public static List<Thread> startedSince(Set<Thread> before, Predicate<StackTraceElement> runs) {
        List<Thread> found = new ArrayList<>();
        for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (before.contains(t.getKey())) continue;
            for (StackTraceElement e : t.getValue()) {
                if (runs.test(e)) {
                    found.add(t.getKey());
                    break;
                }
            }
        }
        return found;
    }
}
