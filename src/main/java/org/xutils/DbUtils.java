/*
 * Gives static access to database managers. Each getDb call stores the Context in a static field
 * before delegating to DbManagerImpl.getInstance. The debug flag is also static and process-wide.
 */
package org.xutils;

import android.content.Context;

import org.xutils.db.DbManagerImpl;

public class DbUtils {
    public DbUtils(){}
    public static Context context;
    private static boolean isDebug;
    public static boolean isDebug() {
        return isDebug;
    }
    public static void setDebug(boolean debug) {
        isDebug = debug;
    }

    /**
     * 获取数据库实例, 同一个数据库只返回一份实例。
     */
    public static DbManager getDb(Context context, DbManager.DaoConfig daoConfig) {
        DbUtils.context = context;
        return DbManagerImpl.getInstance(daoConfig);
    }
    /**
     * 获取默认配置的数据库实例, 同一个数据库只返回一份实例。
     */
    public static DbManager getDb(Context context) {
        // The default configuration names the database "parent" at version 1.
        DbManager.DaoConfig daoConfig = new DbManager.DaoConfig()
                .setDbName("parent").setDbVersion(1);
        return getDb(context, daoConfig);
    }
}
