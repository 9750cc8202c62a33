/*
 * Application object holding state shared between screens: the main screen's page, the materials
 * selected for calling and the inventory category mask.
 */
package zennezo.com.cn.manager;

import android.app.Application;

import zennezo.com.cn.manager.Entities.Material;

import java.util.LinkedList;
import java.util.List;

public class MyApplication extends Application {
    /**
     * Page shown on the main screen, 0 call lookup or 1 inventory.
     */
    public int tabPageIndex = 0;
    /**
     * Materials selected for calling; never null.
     */
    public List<Material> selList = new LinkedList<>();
    /**
     * Category bit mask chosen for inventory.
     */
    public long categoryType = 0;

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
