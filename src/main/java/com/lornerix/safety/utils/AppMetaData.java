/*
 * Gathers the app's label and version name from PackageManager and a fixed list of bridge method
 * names with sample argument maps, for getAppMetadata to turn into JSON. The two lists are
 * parallel: entry i of appMethodsArgs goes with method i, so index 2, setMotionFlag, pairs with
 * {"flag":"1"}. If the package lookup throws, the name and version stay "" and both lists stay
 * null.
 */
package com.lornerix.safety.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppMetaData {
    private String appName = "";
    private String appVersion = "";
    private List<String> appMethods;
    private List<Map<String, String>> appMethodsArgs;

    public AppMetaData(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);

            appName = pi.applicationInfo.loadLabel(pm).toString();
            // versionName comes from the package info as it is and may be null.
            appVersion = pi.versionName;

            List<String> methods = new ArrayList<>();
            methods.add("getCurrentLocation");
            methods.add("makeSound");
            methods.add("setMotionFlag");
            methods.add("saveAppParam");
            methods.add("getAppParam");
            methods.add("setAppAlarm");
            appMethods = methods;


            //method argument list.
            Map<String, String> argsMap1 = new HashMap<>();

            Map<String, String> argsMap2 = new HashMap<>();

            Map<String, String> argsMap3 = new HashMap<>();
            argsMap3.put("flag", "1");

            Map<String, String> argsMap4 = new HashMap<>();
            argsMap4.put("params", "");

            Map<String, String> argsMap5 = new HashMap<>();

            Map<String, String> argsMap6 = new HashMap<>();
            argsMap6.put("param", "");

            // Added in the same order as the method names so that the indexes line up.
            List<Map<String, String>> argsList = new ArrayList<>();
            argsList.add(argsMap1);
            argsList.add(argsMap2);
            argsList.add(argsMap3);
            argsList.add(argsMap4);
            argsList.add(argsMap5);
            argsList.add(argsMap6);
            appMethodsArgs = argsList;
        } catch (Exception e) {

        }
    }
}
