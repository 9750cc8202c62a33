// Stand-in for the phone that runs the app: under Robolectric it turns the shadow Bluetooth
// adapter on, makes the BaseStation stand-in a bonded device (its RFCOMM socket is joined to the
// stand-in by ShadowStationDevice), launches MainActivity and then works like a phone's system:
// it runs the main looper, opens the activities that the app starts, hands their results back to
// the caller, and lets a user tap, type and go back. describe() prints what the screen shows.
// It sets nothing that the app's own screens would set.
package zennezo.station;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import zennezo.com.cn.MainActivity;
import zennezo.com.cn.manager.utils.BlueToothUtils;
import zennezo.com.cn.manager.utils.DataUtil;

public class Phone {
    public static final String STATION_ADDRESS = "00:15:83:52:41:10";
    public static final String STATION_NAME = "RFID-BS";

    public final BaseStation station;
    public final Application app;
    public final BluetoothDevice stationDevice;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    private String lastToast;
    /** Whether a phone in this JVM has started the app. */
    private static boolean started;

    public Phone(BaseStation station) {
        this.station = station;
        ShadowStationDevice.station = station;
        app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        stationDevice = adapter.getRemoteDevice(STATION_ADDRESS);
        shadowOf(stationDevice).setName(STATION_NAME);
        shadowOf(stationDevice).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(stationDevice));
        // the app of a phone from an earlier test in this JVM ends with that test, as its process
        // would: its link thread stops and the station data it loaded is gone, so neither is
        // taken up by this phone's app
        if (started) {
            BlueToothUtils.closeBLE();
            BlueToothUtils.conneted = false;
            DataUtil.reconenct();
        }
        // the phone's owner allowed these when the app was installed
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Launches the app's start screen. */
    public MainActivity start() {
        started = true;
        open(new Intent(app, MainActivity.class), -1);
        settle();
        return (MainActivity) stack.get(0).get();
    }

    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Runs the main looper and the system's part (started activities, finished ones) until quiet. */
    public void settle() {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (stack.isEmpty()) return;
            // a screen draws frames until a pager's page change has finished
            for (int f = 0; f < 100 && frames(); f++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            boolean changed = false;
            // the started list is shared by all activities; the one on top started it
            ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
            if (next != null) {
                open(next.intent, next.requestCode);
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0 && !changed; i--) {
                if (stack.get(i).get().isFinishing()) {
                    close(i);
                    changed = true;
                }
            }
            if (!changed) return;
        }
    }

    /** Draws a frame of the shown views; true while a pager is still moving to its new page. */
    private boolean frames() {
        boolean moving = false;
        for (View root : roots()) moving |= frame(root);
        return moving;
    }

    /** What a drawn frame does for scrolling views (a pager moving to its new page). */
    private static boolean frame(View v) {
        v.computeScroll();
        boolean moving = false;
        if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
            ViewGroup g = (ViewGroup) v;
            boolean onPage = false;
            for (int i = 0; i < g.getChildCount(); i++) {
                moving |= frame(g.getChildAt(i));
                onPage |= !offPage(g, g.getChildAt(i));
            }
            moving |= g.getChildCount() > 0 && !onPage;
        }
        return moving;
    }

    /** A pager's page that is not the one on the screen. */
    private static boolean offPage(ViewGroup g, View c) {
        return g instanceof ViewPager && c.getLeft() != g.getScrollX();
    }

    /**
     * A system screen: the user allows the asked permissions, or agrees to turn Bluetooth on,
     * and the answer goes back to the asking activity.
     */
    private void systemScreen(Intent intent, int requestCode) {
        Activity caller = top();
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            String[] names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            shadowOf(app).grantPermissions(names);
            caller.onRequestPermissionsResult(requestCode, names, new int[names.length]);
        } else if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction())) {
            shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
            shadowOf(caller).callOnActivityResult(requestCode, Activity.RESULT_OK, null);
        } else {
            throw new IllegalStateException("no screen for " + intent);
        }
    }

    private void open(Intent intent, int requestCode) {
        if (intent.getComponent() == null) {
            systemScreen(intent, requestCode);
            return;
        }
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
        if (intent.getComponent() == null) {
            systemScreen(intent, requestCode);
            return;
        }
        try {
            Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            stack.add(Robolectric.buildActivity(c, intent).setup());
            requestCodes.add(requestCode);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void close(int i) {
        ActivityController<? extends Activity> c = stack.remove(i);
        int requestCode = requestCodes.remove(i);
        Activity a = c.get();
        if (!a.isFinishing()) a.finish();
        c.pause().stop().destroy();
        if (i > 0 && i == stack.size()) {
            ShadowActivity sa = shadowOf(a);
            if (requestCode >= 0) shadowOf(top()).callOnActivityResult(requestCode, sa.getResultCode(), sa.getResultIntent());
            stack.get(i - 1).restart().resume();
        }
    }

    /** Waits while the app's threads and the station work, running the main looper as time passes. */
    public void waitMillis(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            settle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Waits up to timeoutMs for the condition, true when it came. */
    public boolean waitFor(java.util.function.BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            waitMillis(100);
        }
        return true;
    }

    /** Top views to look in: a showing dialog first, then the top activity. */
    private List<View> roots() {
        List<View> r = new ArrayList<>();
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) r.add(d.getWindow().getDecorView());
        r.add(top().getWindow().getDecorView());
        return r;
    }

    private int id(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0) id = app.getResources().getIdentifier(name, "id", "android");
        if (id == 0) throw new IllegalArgumentException("no id " + name);
        return id;
    }

    /** The shown view with this id name (on the current page of a pager), or null. */
    public View find(String name) {
        int id = id(name);
        for (View root : roots()) {
            View v = find(root, id);
            if (v != null) return v;
        }
        return null;
    }

    private static View find(View v, int id) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v.getId() == id) return v;
        if (!(v instanceof ViewGroup)) return null;
        ViewGroup g = (ViewGroup) v;
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            if (offPage(g, c)) continue;
            View f = find(c, id);
            if (f != null) return f;
        }
        return null;
    }

    /** Taps a view, a bottom-navigation item or an options-menu item by its id name. */
    public void tap(String name) {
        View v = find(name);
        int id = id(name);
        if (v != null) {
            v.performClick();
        } else if (!tapNavigationItem(top().getWindow().getDecorView(), id)
                && !shadowOf(top()).clickMenuItem(id)) {
            throw new IllegalArgumentException("nothing to tap: " + name);
        }
        settle();
    }

    private static boolean tapNavigationItem(View v, int id) {
        if (v instanceof BottomNavigationView && ((BottomNavigationView) v).getMenu().findItem(id) != null) {
            ((BottomNavigationView) v).setSelectedItemId(id);
            return true;
        }
        if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (tapNavigationItem(((ViewGroup) v).getChildAt(i), id)) return true;
            }
        }
        return false;
    }

    /** Taps row n of a list (or the view named inner inside that row). */
    public void row(String list, int n, String inner) {
        View l = find(list);
        if (l == null) throw new IllegalArgumentException("no list " + list);
        View row;
        if (l instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) l;
            rv.scrollToPosition(n);
            relayout(rv);
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(n);
            if (h == null) throw new IllegalArgumentException("no row " + n + " in " + list);
            row = h.itemView;
        } else {
            AdapterView<?> av = (AdapterView<?>) l;
            av.setSelection(n);
            relayout(av);
            row = av.getChildAt(n - av.getFirstVisiblePosition());
            if (row == null) throw new IllegalArgumentException("no row " + n + " in " + list);
            if (inner == null) {
                av.performItemClick(row, n, av.getItemIdAtPosition(n));
                settle();
                return;
            }
        }
        if (inner != null) {
            row = find(row, id(inner));
            if (row == null) throw new IllegalArgumentException("no " + inner + " in row " + n);
        }
        row.performClick();
        settle();
    }

    private static void relayout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(v.getHeight(), View.MeasureSpec.EXACTLY));
        v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
    }

    public void type(String name, String text) {
        View v = find(name);
        if (!(v instanceof EditText)) throw new IllegalArgumentException("no text field " + name);
        v.requestFocus();
        ((EditText) v).setText(text);
        settle();
    }

    /** The action bar's up arrow of the top activity. */
    public void up() {
        shadowOf(top()).clickMenuItem(android.R.id.home);
        settle();
    }

    /** The back key: closes a showing dialog, else goes back from the top activity. */
    public void back() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            d.onBackPressed();
        } else {
            top().onBackPressed();
        }
        settle();
    }

    /** What the screen shows: the activity, a dialog, texts, checked states and list rows. */
    public String describe() {
        if (stack.isEmpty()) return "== the app is closed\n";
        StringBuilder b = new StringBuilder("== " + top().getClass().getSimpleName());
        CharSequence title = top().getTitle();
        if (title != null) b.append(" \"").append(title).append('"');
        b.append('\n');
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) b.append("toast: ").append(toast).append('\n');
        lastToast = toast;
        List<View> roots = roots();
        if (roots.size() > 1) b.append("-- dialog\n");
        for (View root : roots) {
            describe(root, b, "");
            if (roots.size() > 1 && root == roots.get(0)) b.append("-- under the dialog\n");
        }
        return b.toString();
    }

    private void describe(View v, StringBuilder b, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof RecyclerView || v instanceof AdapterView) {
            ViewGroup g = (ViewGroup) v;
            int first = v instanceof AdapterView ? ((AdapterView<?>) v).getFirstVisiblePosition() : 0;
            b.append(indent).append("list ").append(name(v)).append(":\n");
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                int pos = v instanceof RecyclerView ? ((RecyclerView) v).getChildAdapterPosition(c) : first + i;
                StringBuilder row = new StringBuilder();
                texts(c, row);
                b.append(indent).append("  [").append(pos).append("]").append(row).append('\n');
            }
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            String hint = v instanceof EditText && ((TextView) v).getHint() != null ? " (" + ((TextView) v).getHint() + ")" : "";
            if ((t != null && t.length() > 0) || v instanceof EditText || v instanceof Checkable) {
                b.append(indent).append(name(v)).append(": ").append(t).append(hint).append(checked(v)).append('\n');
            }
        } else if (v instanceof Checkable || (v.isClickable() && v.getId() != View.NO_ID && !(v instanceof ViewGroup))) {
            b.append(indent).append(name(v)).append(checked(v)).append('\n');
        }
        if (v instanceof BottomNavigationView) {
            BottomNavigationView n = (BottomNavigationView) v;
            for (int i = 0; i < n.getMenu().size(); i++) {
                android.view.MenuItem it = n.getMenu().getItem(i);
                b.append(indent).append("item ").append(app.getResources().getResourceEntryName(it.getItemId()))
                        .append(": ").append(it.getTitle()).append(it.isChecked() ? " [x]" : "").append('\n');
            }
            return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                if (offPage(g, c)) continue;
                describe(c, b, indent);
            }
        }
    }

    private void texts(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            b.append(" | ").append(((TextView) v).getText()).append(checked(v));
        } else if (v instanceof Checkable) {
            b.append(" |").append(checked(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), b);
        }
    }

    private static String checked(View v) {
        return v instanceof Checkable ? (((Checkable) v).isChecked() ? " [x]" : " [ ]") : "";
    }

    private String name(View v) {
        if (v.getId() == View.NO_ID) return v.getClass().getSimpleName();
        try {
            return app.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return v.getClass().getSimpleName();
        }
    }
}
