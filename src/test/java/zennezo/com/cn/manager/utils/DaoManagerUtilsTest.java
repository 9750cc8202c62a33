/*
 * Checks that constructing DaoManagerUtils creates smartStock/stock.db in external storage, with a
 * database version equal to DaoMaster.SCHEMA_VERSION.
 */
package zennezo.com.cn.manager.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import zennezo.com.cn.greendao.db.DaoMaster;

@RunWith(RobolectricTestRunner.class)
public class DaoManagerUtilsTest {

    @Test
    public void opensStockDbInTheSmartStockFolder() {
        // The instance is not kept; the test expects the file to come from the constructor alone.
        new DaoManagerUtils<Object>(RuntimeEnvironment.getApplication(), Object.class);
        File db = new File(Environment.getExternalStorageDirectory(), "smartStock/stock.db");
        assertTrue(db.isFile());
        // The file is opened read-only, so the check leaves it unchanged, and it is closed after
        // the version is read.
        SQLiteDatabase s = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(DaoMaster.SCHEMA_VERSION, s.getVersion());
        s.close();
    }
}
