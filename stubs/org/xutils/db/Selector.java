// Stand-in for xUtils3's Selector: a query on one entity table with a where clause whose value is a parameter.
package org.xutils.db;

import org.xutils.ex.DbException;

import java.util.List;

public final class Selector<T> {

    private final DbManagerImpl db;
    private final Class<T> entityType;
    private String where;
    private String[] args;

    Selector(DbManagerImpl db, Class<T> entityType) {
        this.db = db;
        this.entityType = entityType;
    }

    /** Keeps rows whose column compares with op ("=", "<", ">" ...) to value. */
    public Selector<T> where(String columnName, String op, Object value) {
        where = "\"" + columnName + "\" " + op + " ?";
        args = new String[]{String.valueOf(value)};
        return this;
    }

    /** The matching rows as entities; an empty list when none match. */
    public List<T> findAll() throws DbException {
        return db.query(entityType, where, args);
    }
}
