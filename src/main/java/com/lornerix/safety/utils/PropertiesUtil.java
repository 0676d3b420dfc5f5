package com.lornerix.safety.utils;

import android.content.Context;
import android.util.Log;

import com.elvishew.xlog.XLog;

import java.io.InputStream;
import java.util.Properties;

public class PropertiesUtil {

    /**
     * Returns an empty Properties object when the "AppConfig" asset is missing or unreadable, so
     * callers must handle absent keys.
     */
    public static Properties getProperties(Context ctx){

        Properties props = new Properties();
        try (InputStream in =ctx.getApplicationContext().getAssets().open("AppConfig"))
        {
            props.load(in);
        }
        catch (Exception e)
        {
            Log.e("ContentValues", Log.getStackTraceString(e));
            XLog.e("Error:", e);
        }
        return  props;
    }
}
