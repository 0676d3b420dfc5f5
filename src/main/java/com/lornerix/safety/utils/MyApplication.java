/*
 * Sets up file logging when the process starts, and keeps in-memory session state that other
 * components share through plain getters and setters. TrackingController, for one, reads
 * websiteUrl, currentLocation and spotSimulator from here and writes currentPoint and
 * currentPosition back after each send. Nothing is synchronized or persisted, so every value
 * starts at its default in a new process and must be set again before it is used.
 */
package com.lornerix.safety.utils;

import android.app.Application;
import android.location.Location;
import android.os.Build;
import android.os.Environment;

import com.elvishew.xlog.LogConfiguration;
import com.elvishew.xlog.LogLevel;
import com.elvishew.xlog.XLog;
import com.elvishew.xlog.printer.Printer;
import com.elvishew.xlog.printer.file.FilePrinter;
import com.elvishew.xlog.printer.file.naming.DateFileNameGenerator;
import com.lornerix.safety.gps.Position;

import org.json.JSONObject;

public class MyApplication extends Application {
    private String identifier;
    private String websiteUrl;
    private String token;
    private String account;
    private String PassWord;
    /**
     * Written by TrackingController.send as longitude then latitude joined by a comma, e.g.
     * "116.3,39.9".
     */
    private String currentPoint;
    private Position currentPosition;
    /**
     * TrackingController.send reads the "ESN" and "DeviceName" strings from this object; if it is
     * null or lacks either key, the send throws and is only logged.
     */
    private JSONObject spotSimulator;
    private boolean SpotSimulatorRefresh=false;
    private JSONObject safetyUser;
    private boolean safetyFlag=false;
    /**
     * TrackingController.send(Position) skips sending when this location's time is more than 10
     * seconds old, so it must be set before that call; a null here makes the send fail and only be
     * logged.
     */
    private Location currentLocation;
    private boolean isUploadGPS=false;//是否提交GPS坐标
    /**
     * Starts as an empty string rather than null, as defaultExpireTime does.
     */
    private String appParam="";
    private String defaultExpireTime="";

    @Override
    public void onCreate() {
        super.onCreate();
        // Only messages at ERROR level or above reach the printer; t() adds thread info and st(3)
        // a stack trace three frames deep to each entry.
        LogConfiguration config = new LogConfiguration.Builder()
                .logLevel(LogLevel.ERROR)
                .tag("com.lornerix.safety")
                .t()
                .st(3)
                .build();
        Printer filePrinter;
        // 创建用于使用FilePrinter类进行文件日志打印的Printer类。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 私有目录: /Android/data/包名/files/Log
            filePrinter = new FilePrinter
                    .Builder(getExternalFilesDir("Log").getAbsolutePath())
                    .fileNameGenerator(new DateFileNameGenerator())
                    .build();
        }else {
            // 公有目录: 外部存储根目录/包名/Log
            filePrinter = new FilePrinter
                    .Builder(Environment.getExternalStorageDirectory() + "/" +
                    this.getPackageName() + "/Log")
                    .fileNameGenerator(new DateFileNameGenerator())
                    .build();
        }
        // XLog calls elsewhere, such as in PropertiesUtil and TrackingController, depend on this
        // init, which runs before any activity, service or receiver of the app is created.
        XLog.init(config, filePrinter);
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    public void setWebsiteUrl(String websiteUrl) {
        this.websiteUrl = websiteUrl;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPassWord() {
        return PassWord;
    }

    public void setPassWord(String passWord) {
        PassWord = passWord;
    }

    public String getCurrentPoint() {
        return currentPoint;
    }

    public void setCurrentPoint(String currentPoint) {
        this.currentPoint = currentPoint;
    }

    public Position getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(Position currentPosition) {
        this.currentPosition = currentPosition;
    }

    public boolean isSpotSimulatorRefresh() {
        return SpotSimulatorRefresh;
    }

    public void setSpotSimulatorRefresh(boolean spotSimulatorRefresh) {
        SpotSimulatorRefresh = spotSimulatorRefresh;
    }

    public JSONObject getSpotSimulator() {
        return spotSimulator;
    }

    public void setSpotSimulator(JSONObject spotSimulator) {
        this.spotSimulator = spotSimulator;
    }

    public JSONObject getSafetyUser() {
        return safetyUser;
    }

    public void setSafetyUser(JSONObject safetyUser) {
        this.safetyUser = safetyUser;
    }

    public boolean isSafetyFlag() {
        return safetyFlag;
    }

    public void setSafetyFlag(boolean safetyFlag) {
        this.safetyFlag = safetyFlag;
    }


    public Location getCurrentLocation() {
        return currentLocation;
    }

    public void setCurrentLocation(Location currentLocation) {
        this.currentLocation = currentLocation;
    }

    public boolean isUploadGPS() {
        return isUploadGPS;
    }

    public void setUploadGPS(boolean uploadGPS) {
        isUploadGPS = uploadGPS;
    }

    public String getAppParam() {
        return appParam;
    }

    public void setAppParam(String appParam) {
        this.appParam = appParam;
    }

    public String getDefaultExpireTime() {
        return defaultExpireTime;
    }

    public void setDefaultExpireTime(String defaultExpireTime) {
        this.defaultExpireTime = defaultExpireTime;
    }
}
