/*
 * Wraps greenDAO data access for one entity class, chosen by the Class given at construction. The
 * constructor opens a writable "stock.db" through DatabaseContext under a "smartStock" folder in
 * external storage, and it keeps one session. Each method hands that class to the session. When
 * the session is null, the guards return 0, nothing, an empty list or null. DevOpenHelper is
 * greenDAO's helper that drops and recreates the tables when the schema version changes.
 */
package zennezo.com.cn.manager.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import zennezo.com.cn.greendao.db.DaoMaster;
import zennezo.com.cn.greendao.db.DaoSession;
import zennezo.com.cn.greendao.db.DatabaseContext;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

public class DaoManagerUtils<T> {

    Context mContext;
    DaoSession daoSession;
    /**
     * This must be the entity class for T, because results are returned as List<T>.
     */
    Class cls;

    /**
     * Each instance opens its own helper and session, and it creates the database file on first
     * use.
     */
    public DaoManagerUtils(Context context,Class cls){
        mContext = context;

        DaoMaster.DevOpenHelper helper= new DaoMaster.DevOpenHelper(new DatabaseContext(mContext,
                Environment.getExternalStorageDirectory().toString()+"/smartStock"),"stock.db");
        SQLiteDatabase db=helper.getWritableDatabase();
        daoSession=new DaoMaster(db).newSession();
        this.cls= cls;
    }

    public long insert(T t){
        if(daoSession == null) return 0;
        // Returns the new row id from greenDAO, or 0 when there is no session.
        return daoSession.insert(t);
    }

    public void update(T t){
        if(daoSession == null) return ;
        daoSession.update(t);
    }

    public void insertOrReplace(T t){
        if(daoSession == null) return ;
        daoSession.insertOrReplace(t);
    }

    public void delete(T t){
        if(daoSession == null) return ;
        daoSession.delete(t);
    }

    public void deleteAll(){
        if(daoSession == null) return ;
        daoSession.deleteAll(cls);
    }

    /**
     * Gives an empty list when there is no session, whereas query and queryListBySqL give null.
     */
    public List<T> queryAll(){
        List<T> data ;
        if(daoSession!=null)
        {
            data = daoSession.queryBuilder(cls).list();
        }else{
            data = new ArrayList<>(0);
            Log.i("DAOMANAGER","session null");
        }
        return data;
    }

    /**
     * key is put into the SQL text as a column name and value is bound as a parameter. For
     * example, "NAME" and "a" give " where NAME = ?" with "a".
     */
    public List<T> query(String key, String value){
        if(daoSession!=null)
            return daoSession.queryRaw(cls," where "+key+" = ?",value);
        return null;
    }

    public QueryBuilder<T> getQueryBuilder(){
        if(daoSession!=null)
            return daoSession.queryBuilder(cls);
        return null;
    }

    /**
     * builder must not be null, and getQueryBuilder returns null when there is no session.
     */
    public List<T> queryListByBuilder(QueryBuilder<T> builder){
        return  builder.list();
    }

    /**
     * sql must be a subquery that returns _ID values, such as "SELECT _ID FROM X WHERE ...", since
     * it is wrapped as "_ID IN (sql)".
     */
    public List<T>  queryListBySqL(String sql){
        if(daoSession==null)
            return null;
        Query<T> query = daoSession.queryBuilder(cls).where(
                new WhereCondition.StringCondition("_ID IN " + "(" + sql + ")")).build();
        return query.list();
    }
}
