/*
 * Wraps an SQLiteDatabase with helpers for writes, batched transactions and queries that return
 * rows as JSON. Strings written through insert and update are entity-escaped (& " ' < >), and
 * every string read through queryArray, getTable or first is unescaped. Values only round-trip
 * unchanged when they are written through the ContentValues methods, because raw execSQL writes
 * are not escaped but are still unescaped on read. The batch methods go through the
 * beginTransaction, commitTransaction and endTransaction wrappers, while executeTransaction and
 * executeSQLsQuick drive the database directly. The database is closed only in finalize, so it
 * stays open until this object is garbage collected.
 */
package com.lornerix.safety.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SQLiteDB {

    private SQLiteDatabase db = null;

    /**
     * 传入对象
     */
    public SQLiteDB(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * 传入路径 1、判断文件是否存在，不存在就创建 2、打开数据库
     */
    public SQLiteDB(String path) {
        // A missing file is created empty, which SQLite accepts as a new database; if creation
        // fails, the openDatabase call below throws, because these flags do not ask it to create
        // the file.
        File file = new File(path);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (Exception e) {
                file.delete();
            }
        }
        this.db = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null,
                SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }

    /**
     * 回收时关闭数据库，释放资源
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // There is no public close method, so the connection is released only when the collector
        // finalizes this object.
        if (db != null) {
            db.close();
            db = null;
        }
    }

    /**
     * 根据条件删除符合条件的数据
     * whereClause：参数   Java代码如下：db.delete("person", "personid<?", new String[]{"2"})
     */
    public int delete(String table, String whereClause) {
        // With null whereArgs, the clause must not contain ? placeholders. A null clause deletes
        // every row, and the return value is the number of rows deleted.
        return db.delete(table, whereClause, null);
    }

    /**
     * 根据条件删除符合条件的数据
     */
    public int delete(String table, String whereClause,
                      String[] whereArgs) {// new String[]{"2"}
        return db.delete(table, whereClause, whereArgs);
    }

    /**
     * 在事务中批量删除
     */
    public boolean deleteTransaction(List<String> tableName,
                                     List<String> whereClause, List<String[]> whereArgs) {
        // Inside a transaction the caller holds, this batch is nested in it: the end below closes
        // only the batch, and a failed batch rolls back the caller's transaction too.
        beginTransaction();
        try {
            // The three lists are read at the same index, so whereClause and whereArgs must be at
            // least as long as tableName. A shorter list throws inside the try and leads to false.
            int batchSize = tableName.size();
            for (int i = 0; i < batchSize; i++) {
                delete(tableName.get(i), whereClause.get(i), whereArgs.get(i));
            }
            commitTransaction();
        } catch (Exception e) {
            // The finally block still runs: the transaction ends without being marked successful,
            // so every delete in the batch is rolled back.
            return false;
        } finally {
            endTransaction();
        }
        return true;
    }

    /**
     * 直接sql语句不需要替换字符串
     */
    public void execSQL(String sql) {
        db.execSQL(sql, new Object[]{});
    }

    /**
     * 方法:execSQL;参数:sql（String类型，">"应转换为"&gt;"，"<"应转换为"&lt;"，单引号"'"转换为"&apos;"，双引号"""转换为"&quot;"）;参数:new Object[]{/参数值1/,/参数值2/,/参数值3/};
     */
    public void execSQL(String sql, Object[] strs) {
        db.execSQL(sql, strs);
    }

    /**
     * The patterns contain no regex metacharacters, so replaceAll here acts as a plain literal
     * replace.
     */
    private String replaceChars(String value) {
        if (value == null)
            return value;
        // The & replacement must run first; otherwise the & inserted by the later replacements
        // would be escaped again. For example, "<" becomes "&lt;", not "&amp;lt;".
        return value.replaceAll("&", "&amp;").replaceAll("\"", "&quot;")
                .replaceAll("'", "&apos;").replaceAll("<", "&lt;")
                .replaceAll(">", "&gt;");
    }

    /**
     * 对ContentValues中的字符串值进行字符转义
     */
    private ContentValues replaceCharsForUpdate(ContentValues values) {
        if (values == null || values.size() == 0) {
            return values;
        }
        // The caller's ContentValues is changed in place. Reusing the same object for a second
        // insert escapes it twice, e.g. "&" becomes "&amp;amp;". Replacing an existing key during
        // the keySet iteration does not change the key set, so the iteration continues normally.
        Set<String> keys = values.keySet();
        Iterator<String> it = keys.iterator();
        String key = null;
        while (it.hasNext()) {
            key = it.next();
            // Only String values are escaped; numbers, blobs and nulls are stored as they are.
            if (values.get(key) instanceof String) {
                values.put(key, replaceChars(values.getAsString(key)));
            }
        }
        return values;
    }

    /**
     * 数据中含有'等特殊字符是，手动写sql语句容易出错
     */
    public long insert(String table, ContentValues values) {
        // Returns the new row id, or -1 if SQLiteDatabase.insert fails.
        return db.insert(table, null, replaceCharsForUpdate(values));
    }

    /**
     * 在事务中批量插入
     */
    public boolean insertTransaction(List<String> tableName,
                                     List<ContentValues> values) {
        beginTransaction();
        try {
            // values must have an entry at each index of tableName; an exception at any index
            // rolls back all earlier inserts and returns false.
            int batchSize = tableName.size();
            for (int i = 0; i < batchSize; i++) {
                // insert escapes each string once, as a single replaceCharsForQuery on read expects.
                insert(tableName.get(i), values.get(i));
            }
            commitTransaction();
        } catch (Exception e) {
            return false;
        } finally {
            endTransaction();
        }
        return true;
    }

    /**
     * 数据中含有'等特殊字符是，手动写sql语句容易出错
     */
    public int update(String table, ContentValues values, String whereClause) {
        // whereArgs is null, so the clause must be complete without ? placeholders.
        return db.update(table, replaceCharsForUpdate(values), whereClause, null);
    }

    /**
     * 不需要修改values，直接可以！
     * db.update("person", values, "personid=?", new String[]{"3"})
     */
    public int update(String table, ContentValues values, String whereClause,
                      String[] whereArgs) {
        return db.update(table, replaceCharsForUpdate(values), whereClause, whereArgs);
    }

    /**
     * 在事务中批量更新
     */
    public boolean updateTransaction(List<String> tableName,
                                     List<ContentValues> values, List<String> whereClause,
                                     List<String[]> whereArgs) {
        beginTransaction();
        try {
            // All four lists are indexed together and must each be at least as long as tableName.
            int batchSize = tableName.size();
            for (int i = 0; i < batchSize; i++) {
                // The four-argument update escapes the values, so batch updates are escaped once.
                update(tableName.get(i), values.get(i), whereClause.get(i), whereArgs.get(i));
            }
            commitTransaction();
        } catch (Exception e) {
            return false;
        } finally {
            endTransaction();
        }
        return true;
    }

    /**
     * 利用数组，多条语句，一起执行，需要手动输入事务
     */
    public boolean executeTransaction(List<String> sqls) {
        db.beginTransaction();
        try {
            // For a null or empty list, the transaction is never marked successful, so it ends
            // with nothing to roll back and true is returned. Any failing statement rolls back all
            // of the earlier ones.
            if (sqls != null && sqls.size() > 0) {
                for (int i = 0; i < sqls.size(); i++) {
                    execSQL(sqls.get(i));
                }
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * 快速执行语句,内部使用
     * executeTransaction:允许传入一定主观性
     * executeSQLsQuick:明确明白全部都是操作性语句,报错后语句也会形成事务.
     */
    public boolean executeSQLsQuick(List<String> sqls) {
        db.beginTransaction(); // 手动设置开始事务
        try {
            if (sqls != null && sqls.size() > 0) {
                for (int i = 0; i < sqls.size(); i++) {
                    execSQL(sqls.get(i));
                }
            }
        } catch (Exception e) {
            return false;
        } finally {
            // For example, with three statements where the second one throws, the first is
            // committed, the third never runs, and the method still returns false.
            db.setTransactionSuccessful(); // 无论是否出错，都提交已执行的语句
            db.endTransaction();
        }
        return true;
    }

    /**
     * 使用一条语句执行sql语句(事务)
     */
    public boolean executeTransaction(String sql) {
        db.beginTransaction();
        try {
            // The statement runs with no bind arguments; a failure rolls it back and returns
            // false.
            execSQL(sql);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    public int count(String tableName, String whereClause) {
        StringBuffer sb = new StringBuffer();
        // The clause is appended as raw text with no bind arguments, e.g. count("person", "age>3")
        // runs "SELECT count(*) as count FROM person WHERE age>3". A null or blank clause counts
        // every row.
        sb.append("SELECT count(*) as count FROM ").append(tableName);
        if (!(whereClause == null || whereClause.trim().length() <= 0)) {
            sb.append(" WHERE ").append(whereClause);
        }
        JSONObject jo = first(sb.toString());
        if (jo == null) {
            return 0;
        }
        if (!jo.has("count")) {
            return 0;
        }
        // The count column arrives as an INTEGER, so putData stores it as a long, and optInt
        // narrows it to an int.
        return jo.optInt("count");
    }

    public int count(String tableName) {
        return count(tableName, null);
    }

    /**
     * 返回数据库中的数组
     */
    public JSONArray queryArray(String sql) {
        return queryArray(sql, null);
    }

    /**
     * 获取数据<br/>
     * 直接写sql语句，例如：select * from person where personid>=? and personid<?
     * @param sql
     *            sql语句
     * @param selectionArgs
     *            String[] params = {String.valueOf(min), String.valueOf(max)}
     * @return 返回JSON数组
     */
    public JSONArray queryArray(String sql,
                                String[] selectionArgs) {
        // selectionArgs bind to the ? marks in order. The cursor is closed once every row has been
        // copied into the array.
        Cursor cursor = db.rawQuery(sql, selectionArgs);
        JSONArray tableJA = new JSONArray();
        cursorToArray(cursor, tableJA);
        cursor.close();
        return tableJA;
    }

    /**
     * 不管是什么字段都可以取到
     */
    public JSONArray getTable(String sql) {
        // Behaves the same as queryArray(sql) with no selection arguments.
        Cursor c = db.rawQuery(sql, null);
        JSONArray rows = new JSONArray();
        cursorToArray(c, rows);
        c.close();
        return rows;
    }

    private void cursorToArray(Cursor c, JSONArray rows) {
        while (c.moveToNext()) {
            // Each row becomes one object keyed by column name. If a result has two columns with
            // the same name, such as id from both sides of a join, the later column overwrites the
            // earlier one.
            JSONObject jo = new JSONObject();
            for (int i = 0; i < c.getColumnCount(); i++) {
                putData(jo, c, i);
            }
            rows.put(jo);
        }
    }

    public String replaceCharsForQuery(String value) {
        if (value == null)
            return value;
        // "&amp;" is undone last, mirroring replaceChars. This reverses one level of escaping, but
        // text that legitimately contains "&lt;" is also rewritten to "<".
        return value.replaceAll("&quot;", "\"").replaceAll("&apos;", "'")
                .replaceAll("&lt;", "<").replaceAll("&gt;", ">")
                .replaceAll("&amp;", "&");
    }

    /**
     * 按列类型把当前行的值放入JSONObject，出错时只打印异常<br/>
     * 字符串进行字符反转义<br/>
     * 整数按long取出；小数列名以time/_date结尾时按long取出，否则按double取出<br/>
     * getBlob不是getString,针对blob数据字段<br/>
     */
    private void putData(JSONObject jo, Cursor c, int i) {
        String column = c.getColumnName(i);
        int type = c.getType(i);
        try {
            switch (type) {
                case Cursor.FIELD_TYPE_INTEGER// 数字
                        :
                    jo.put(column, c.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT// 小数
                        :
                    if (column.endsWith("_time") || column.endsWith("_date")
                            || column.endsWith("time")) {
                        jo.put(column, c.getLong(i));
                    } else {
                        jo.put(column, c.getDouble(i));
                    }
                    break;
                case Cursor.FIELD_TYPE_STRING// 字符串
                        :
                    jo.put(column,
                            replaceCharsForQuery(c.getString(i)));
                    break;
                case Cursor.FIELD_TYPE_BLOB// 字节
                        :
                    jo.put(column, c.getBlob(i));// getBlob不是getString
                    break;
                default:// 空
                    // With org.json, putting null removes the key, so SQL NULL columns are absent
                    // from the row object and callers must use has or opt.
                    jo.put(column, null);
                    break;
            }
        } catch (Exception e) {
            // A column that fails to convert is left out, and the remaining columns of the row are
            // still filled.
            e.printStackTrace();
        }
    }

    /**
     * 获取第一条
     */
    public JSONObject first(String sql) {
        return first(sql, null);
    }

    /**
     * 直接获取第一条，就不用转化了
     */
    public JSONObject first(String sql, String[] selectionArgs) {
        // Every matching row is read into the array, then only the first is kept. An empty result
        // returns null.
        JSONArray table = queryArray(sql, selectionArgs);
        if (table == null || table.length() == 0) {
            return null;
        }
        try {
            return table.getJSONObject(0);
        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * 开始事务
     */
    public void beginTransaction() {
        // Nests inside an open transaction, as SQLiteDatabase does, so each end closes only the
        // transaction that its own begin opened.
        db.beginTransaction();
    }

    /**
     * 结束事务
     */
    public void endTransaction() {
        // Ending when no transaction is open would throw IllegalStateException, so in that case
        // this call does nothing.
        if (db.inTransaction()) {
            db.endTransaction();
        }
    }

    /**
     * 让事务成功
     */
    public void commitTransaction() {
        // Like endTransaction, this is a no-op outside a transaction instead of throwing.
        if (db.inTransaction()) {
            db.setTransactionSuccessful();
        }
    }

}
