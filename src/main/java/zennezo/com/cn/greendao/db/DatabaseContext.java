/*
 * Context wrapper that keeps database files in a given folder (for example
 * <external storage>/smartStock) instead of the app's private databases folder. If the folder
 * cannot be created, the wrapped context's usual database path is used.
 */
package zennezo.com.cn.greendao.db;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;

public class DatabaseContext extends ContextWrapper {

    private static final String TAG = "DatabaseContext";
    private final String dirPath;

    public DatabaseContext(Context base, String dirPath) {
        super(base);
        this.dirPath = dirPath;
    }

    @Override
    public File getDatabasePath(String name) {
        if (dirPath != null && name != null && !name.startsWith(File.separator)) {
            File dir = new File(dirPath);
            if (dir.isDirectory() || dir.mkdirs()) {
                return new File(dir, name);
            }
            Log.w(TAG, "cannot create " + dirPath + ", using the default database folder");
        }
        return super.getDatabasePath(name);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), factory);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory,
                                               DatabaseErrorHandler errorHandler) {
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name).getPath(), factory, errorHandler);
    }
}
