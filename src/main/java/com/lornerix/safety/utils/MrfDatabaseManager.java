/*
 * Process-wide manager that copies prepackaged SQLite files from assets/db/ to app storage on
 * first use and caches one open SQLiteDatabase per name. initManager must run before getManager,
 * which otherwise returns null. A SharedPreferences flag per database name records a finished
 * copy, and the copy runs again when the flag is unset or the file is gone. closeDatabase and
 * closeAllDatabase close handles and drop them from the cache, so the next getDatabase reopens the
 * file.
 */
package com.lornerix.safety.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class MrfDatabaseManager {
    private static MrfDatabaseManager mInstance = null;

    private static String tag="LONGTU";
    private boolean isDebug=true;
    /**
     * The %s template is filled with the package name; on KitKat and later the constructor
     * replaces this static value with a plain path, which String.format returns unchanged.
     */
    private static String databasepath="/data/data/%s/database";

    private Map<String, SQLiteDatabase> databases = new HashMap<String, SQLiteDatabase>();
    private Context context=null;

    private MrfDatabaseManager(Context argContext) {
        context = argContext;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File dirFile = context.getExternalFilesDir("Data");
            databasepath=dirFile.getAbsolutePath();
        }
    }

    public static void initManager(Context argContext) {
        // Only the first context is kept; later calls leave the existing instance as it is.
        if (mInstance == null) mInstance = new MrfDatabaseManager(argContext);
    }

    public static MrfDatabaseManager getManager() {
        return mInstance;
    }

    /**
     * A cached handle is returned directly, and reopened from the same file if it has been closed.
     * Otherwise the asset is copied when needed and the file opened read-write; null means no
     * context, a failed directory creation or a failed copy.
     */
    public SQLiteDatabase getDatabase(String DatabaseName) {
        if (databases.get(DatabaseName) != null) {
            if (isDebug) Log.i(tag, String.format("Return a database copy of %s",
                    DatabaseName));
            SQLiteDatabase db = databases.get(DatabaseName);
            if (!db.isOpen()) {
                db = SQLiteDatabase.openDatabase(getDatabaseFile(DatabaseName), null,
                        SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                databases.put(DatabaseName, db);
            }
            return db;
        }

        if (context == null) return null;

        if (isDebug) Log.i(tag, String.format("Create database %s", DatabaseName));
        String databaseFilepath = getDatabaseFilepath();
        String databaseFile = getDatabaseFile(DatabaseName);

        File dbFile = new File(databaseFile);
        SharedPreferences dbPreferences = context.getSharedPreferences(
                MrfDatabaseManager.class.toString(), Context.MODE_PRIVATE);

        // Example: the first request for "a.db" finds no flag, copies and sets it; if the file is
        // later deleted the flag alone is not enough, and the copy runs again.
        if (!dbPreferences.getBoolean(DatabaseName, false) || !dbFile.exists()) {
            File file = new File(databaseFilepath);
            if (!file.exists()) {
                if (!file.mkdirs()) {
                    if (isDebug) Log.i(tag, "Create \"" + databaseFilepath + "\" fail!");
                    return null;
                }
            }

            if (!copyAssetsToFilesystem(DatabaseName, databaseFile)) {
                if (isDebug) Log.i(tag, String.format("Copy %s to %s fail!", DatabaseName,
                        databaseFile));
                return null;
            }
            // The flag is written synchronously and only after a successful copy, so a failed copy
            // is retried on the next call.
            dbPreferences.edit().putBoolean(DatabaseName, true).commit();
        }

        SQLiteDatabase db=SQLiteDatabase.openDatabase(databaseFile, null,
                SQLiteDatabase.NO_LOCALIZED_COLLATORS);

        if (db != null) {
            databases.put(DatabaseName, db);
        }

        return db;
    }

    private String getDatabaseFilepath() {
        return String.format(databasepath, context.getApplicationInfo().packageName);
    }

    private String getDatabaseFile(String DatabaseName) {
        return getDatabaseFilepath() + "/" + DatabaseName;
    }

    /**
     * Overwrites des with assets/db/assetsSrc and returns true; on any exception it closes
     * whatever was opened and returns false, possibly leaving a partial file behind, which the
     * unset flag causes to be copied again later.
     */
    private boolean copyAssetsToFilesystem(String assetsSrc, String des) {
        if (isDebug) Log.i(tag, "Copy " + assetsSrc + " to "+des);

        InputStream isr = null;
        OutputStream osr = null;
        try {
            isr = context.getAssets().open("db/" + assetsSrc);
            osr = new FileOutputStream(des);
            byte[] buffer = new byte[1024];
            int count = 0;

            // read returns -1 at end of stream, which also ends this loop.
            while ((count = isr.read(buffer)) > 0) {
                osr.write(buffer, 0, count);
            }

            isr.close();
            osr.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (isr != null) {
                isr.close();
            }
            if (osr != null) {
                osr.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns false when the name is not cached; the file and its copy flag remain, so getDatabase
     * later reopens it without copying.
     */
    public boolean closeDatabase(String DatabaseName) {
        if (databases.get(DatabaseName) != null) {
            databases.get(DatabaseName).close();
            databases.remove(DatabaseName);
            return true;
        }
        return false;
    }

    /**
     * Static, so it can run without a reference to the manager; it does nothing before
     * initManager, and it clears the cache afterwards.
     */
    public static void closeAllDatabase() {
        Log.i(tag, "closeAllDatabase");
        if (mInstance != null) {
            for (SQLiteDatabase database : mInstance.databases.values()) {
                if (database != null) {
                    database.close();
                }
            }
            mInstance.databases.clear();
        }
    }

    /**
     * On KitKat and later this is the app's external "Data" folder; earlier versions use the root
     * of external storage.
     */
    private String getAddressDatabaseFilepath() {
        String path="";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File dirFile = context.getExternalFilesDir("Data");
            path=dirFile.getAbsolutePath();
        }else{
            path = String.format(Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        return path;
    }

    private String getAddressDatabaseFile(String DatabaseName) {
        return getAddressDatabaseFilepath() + "/" + DatabaseName;
    }

    /**
     * Deletes only direct children; a non-empty subfolder is not removed because File.delete fails
     * on it.
     */
    private static void deleteFilesByDirectory(File directory) {
        if (directory != null && directory.exists() && directory.isDirectory())
            for (File item : directory.listFiles()) {
                item.delete();
            }
    }
}
