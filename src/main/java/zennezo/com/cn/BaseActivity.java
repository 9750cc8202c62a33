/*
 * Common base of the app's screens. Keeps the shared log tag and a context field, offers
 * setBackButton to show the action bar's home arrow, which closes the screen, and keeps the open
 * screens in a list so that exit can close them all.
 */
package zennezo.com.cn;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.LinkedList;
import java.util.List;

public class BaseActivity extends AppCompatActivity {
    public static String TAG = "zennezo";

    /**
     * This activity, set in onCreate.
     */
    public Context mContext;

    /**
     * Activities created and not yet destroyed, closed together by exit().
     */
    private static List<Activity> activityList = new LinkedList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        activityList.add(this);
    }

    @Override
    protected void onDestroy() {
        activityList.remove(this);
        super.onDestroy();
    }

    /**
     * Shows or hides the home arrow in the action bar; does nothing when there is no action bar.
     */
    public void setBackButton(boolean b) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(b);
            actionBar.setHomeButtonEnabled(b);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finishes every activity that is still open.
     */
    public void exit() {
        List<Activity> list = new LinkedList<>(activityList);
        for (Activity activity : list) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activityList.clear();
    }
}
