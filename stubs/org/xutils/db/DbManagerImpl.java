// Stand-in for xUtils3's DbManagerImpl: @Table entities kept in android.database.sqlite, values passed as parameters.
package org.xutils.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.xutils.DbManager;
import org.xutils.DbUtils;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;
import org.xutils.ex.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DbManagerImpl implements DbManager {

    private static final Map<String, DbManagerImpl> INSTANCES = new HashMap<>();

    private final DaoConfig config;
    private final Set<Class<?>> created = new HashSet<>();
    private SQLiteDatabase database;

    private DbManagerImpl(DaoConfig config) {
        this.config = config;
    }

    public static synchronized DbManager getInstance(DaoConfig config) {
        DbManagerImpl instance = INSTANCES.get(config.getDbName());
        if (instance == null) {
            instance = new DbManagerImpl(config);
            INSTANCES.put(config.getDbName(), instance);
        }
        return instance;
    }

    /** The open database in the data directory of the context DbUtils keeps, opened again after close(). */
    synchronized SQLiteDatabase db() {
        String path = DbUtils.context.getDatabasePath(config.getDbName()).getPath();
        if (database == null || !database.isOpen() || !path.equals(database.getPath())) {
            if (database != null && database.isOpen()) {
                database.close();
            }
            created.clear();
            database = DbUtils.context.openOrCreateDatabase(config.getDbName(), Context.MODE_PRIVATE, null);
            // A version change only sets the new version and keeps every table and row, unlike
            // xUtils3, which first runs the config's upgrade listener or, without one, drops the
            // tables.
            if (database.getVersion() != config.getDbVersion()) {
                database.setVersion(config.getDbVersion());
            }
        }
        return database;
    }

    @Override
    public synchronized void close() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    @Override
    public synchronized <T> T findById(Class<T> entityType, Object idValue) throws DbException {
        TableInfo table = table(entityType);
        List<T> found = query(entityType, "\"" + table.idColumn() + "\" = ?", new String[]{String.valueOf(idValue)});
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public <T> Selector<T> selector(Class<T> entityType) throws DbException {
        table(entityType);
        return new Selector<>(this, entityType);
    }

    @Override
    public synchronized void save(Object entity) throws DbException {
        if (entity instanceof List) {
            List<?> list = (List<?>) entity;
            if (list.isEmpty()) {
                return;
            }
            SQLiteDatabase db = open();
            db.beginTransaction();
            try {
                for (Object item : list) {
                    insert(item);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } else if (entity != null) {
            insert(entity);
        }
    }

    @Override
    public synchronized void saveOrUpdate(Object entity) throws DbException {
        TableInfo table = table(entity.getClass());
        Object id = table.id == null ? null : get(table.id, entity);
        if (id == null || (table.autoGen && Integer.valueOf(0).equals(id))) {
            insert(entity);
        } else if (findById(entity.getClass(), id) == null) {
            insert(entity);
        } else {
            update(entity);
        }
    }

    @Override
    public synchronized void update(Object entity) throws DbException {
        TableInfo table = table(entity.getClass());
        ContentValues values = values(table, entity, false);
        try {
            open().update(quote(table.name), values, "\"" + table.idColumn() + "\" = ?",
                    new String[]{String.valueOf(get(table.id, entity))});
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    @Override
    public synchronized void delete(Class<?> entityType) throws DbException {
        TableInfo table = table(entityType);
        try {
            open().delete(quote(table.name), null, null);
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    @Override
    public synchronized void deleteById(Class<?> entityType, Object idValue) throws DbException {
        TableInfo table = table(entityType);
        try {
            open().delete(quote(table.name), "\"" + table.idColumn() + "\" = ?", new String[]{String.valueOf(idValue)});
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    synchronized <T> List<T> query(Class<T> entityType, String where, String[] args) throws DbException {
        TableInfo table = table(entityType);
        List<T> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = open().query(quote(table.name), null, where, args, null, null, null);
            Constructor<T> constructor = entityType.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                T entity = constructor.newInstance();
                for (int i = 0; i < table.fields.size(); i++) {
                    Field field = table.fields.get(i);
                    int index = cursor.getColumnIndex(table.columns.get(i));
                    if (index < 0 || cursor.isNull(index)) {
                        continue;
                    }
                    Class<?> type = field.getType();
                    if (type == int.class) {
                        field.setInt(entity, cursor.getInt(index));
                    } else if (type == double.class) {
                        field.setDouble(entity, cursor.getDouble(index));
                    } else {
                        field.set(entity, cursor.getString(index));
                    }
                }
                result.add(entity);
            }
        } catch (DbException e) {
            throw e;
        } catch (Exception e) {
            throw new DbException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    private void insert(Object entity) throws DbException {
        TableInfo table = table(entity.getClass());
        boolean generate = table.id != null && table.autoGen && Integer.valueOf(0).equals(get(table.id, entity));
        try {
            long rowId = open().insertOrThrow(quote(table.name), null, values(table, entity, generate));
            if (generate) {
                table.id.setInt(entity, (int) rowId);
            }
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    private ContentValues values(TableInfo table, Object entity, boolean skipId) throws DbException {
        ContentValues values = new ContentValues();
        for (int i = 0; i < table.fields.size(); i++) {
            Field field = table.fields.get(i);
            if (skipId && field == table.id) {
                continue;
            }
            Object value = get(field, entity);
            String column = table.columns.get(i);
            if (value == null) {
                values.putNull(column);
            } else if (value instanceof Integer) {
                values.put(column, (Integer) value);
            } else if (value instanceof Double) {
                values.put(column, (Double) value);
            } else {
                values.put(column, (String) value);
            }
        }
        return values;
    }

    private static Object get(Field field, Object entity) throws DbException {
        try {
            return field.get(entity);
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        }
    }

    private SQLiteDatabase open() throws DbException {
        try {
            return db();
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    private static String quote(String name) {
        return "\"" + name + "\"";
    }

    /** The class's table, created in the database on first use. */
    private synchronized TableInfo table(Class<?> entityType) throws DbException {
        TableInfo table = TableInfo.of(entityType);
        SQLiteDatabase db = open();
        if (!created.contains(entityType)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(table.name)).append(" (");
            for (int i = 0; i < table.fields.size(); i++) {
                Field field = table.fields.get(i);
                Class<?> type = field.getType();
                if (i > 0) {
                    sql.append(", ");
                }
                sql.append(quote(table.columns.get(i)))
                        .append(type == int.class ? " INTEGER" : type == double.class ? " REAL" : " TEXT");
                if (field == table.id) {
                    sql.append(table.autoGen ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
                }
            }
            sql.append(")");
            try {
                db.execSQL(sql.toString());
            } catch (RuntimeException e) {
                throw new DbException(e);
            }
            created.add(entityType);
        }
        return table;
    }

    /** Table name, stored fields with their column names, and the key field of an entity class. */
    static final class TableInfo {
        private static final Map<Class<?>, TableInfo> CACHE = new HashMap<>();

        String name;
        final List<Field> fields = new ArrayList<>();
        final List<String> columns = new ArrayList<>();
        Field id;
        boolean autoGen;

        static synchronized TableInfo of(Class<?> entityType) throws DbException {
            TableInfo info = CACHE.get(entityType);
            if (info != null) {
                return info;
            }
            Table table = entityType.getAnnotation(Table.class);
            if (table == null) {
                throw new DbException(entityType.getName() + " has no @Table");
            }
            info = new TableInfo();
            info.name = table.name();
            for (Class<?> c = entityType; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    Column column = field.getAnnotation(Column.class);
                    if (column == null) {
                        continue;
                    }
                    Class<?> type = field.getType();
                    // Only int, double and String fields can be stored, and any other annotated
                    // type fails here, unlike xUtils3, whose column converters also take types
                    // such as long, boolean and Date.
                    if (type != int.class && type != double.class && type != String.class) {
                        throw new DbException("unsupported column type " + type.getName() + " of " + field.getName());
                    }
                    field.setAccessible(true);
                    info.fields.add(field);
                    info.columns.add(column.name());
                    if (column.isId()) {
                        info.id = field;
                        info.autoGen = column.autoGen() && type == int.class;
                    }
                }
            }
            CACHE.put(entityType, info);
            return info;
        }

        String idColumn() throws DbException {
            if (id == null) {
                throw new DbException("table " + name + " has no id column");
            }
            return columns.get(fields.indexOf(id));
        }
    }
}
