// Stand-in for xUtils3's DbManager: the database calls the app makes, kept in SQLite by db.DbManagerImpl.
package org.xutils;

import org.xutils.db.Selector;
import org.xutils.ex.DbException;

import java.io.Closeable;

public interface DbManager extends Closeable {

    <T> T findById(Class<T> entityType, Object idValue) throws DbException;

    <T> Selector<T> selector(Class<T> entityType) throws DbException;

    /** Inserts the entity, or each element when given a List; null or an empty list saves nothing. */
    void save(Object entity) throws DbException;

    /** Updates the row with the entity's id, or inserts it when there is none. */
    void saveOrUpdate(Object entity) throws DbException;

    /** Writes every column of the entity to the row with its id. */
    void update(Object entity) throws DbException;

    /** Deletes every row of the entity type's table. */
    void delete(Class<?> entityType) throws DbException;

    void deleteById(Class<?> entityType, Object idValue) throws DbException;

    class DaoConfig {
        private String dbName;
        private int dbVersion = 1;

        public DaoConfig setDbName(String dbName) {
            this.dbName = dbName;
            return this;
        }

        public DaoConfig setDbVersion(int dbVersion) {
            this.dbVersion = dbVersion;
            return this;
        }

        public String getDbName() {
            return dbName;
        }

        public int getDbVersion() {
            return dbVersion;
        }
    }
}
