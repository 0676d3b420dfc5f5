/*
 * Signs a user in by resolving an app identifier to a website URL, authenticating the user there,
 * then checking and initializing the safety simulator before opening the next screen. The button
 * handler calls getloginInfo, whose callback posts message 2 to loginHandler. That calls login,
 * whose success saves the credentials in the local t_user table and posts message 3. Message 3
 * runs judgeSafetyModule, then initialSafety and gotoSafetyWindow, on the thread pool with
 * blocking requests. Any failure posts message 1, which shows a toast and re-enables the button.
 * Once permissions are granted, getLastLogin refills the form from the newest remembered row and
 * starts the same chain by itself.
 */
package com.lornerix.safety.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvishew.xlog.XLog;
import com.lornerix.safety.R;
import com.lornerix.safety.gps.Position;
import com.lornerix.safety.utils.HttpUtil;
import com.lornerix.safety.utils.MrfDatabaseManager;
import com.lornerix.safety.utils.MyApplication;
import com.lornerix.safety.utils.PropertiesUtil;
import com.lornerix.safety.utils.RequestPermissionsTool;
import com.lornerix.safety.utils.RequestPermissionsToolImpl;
import com.lornerix.safety.utils.SQLiteDB;
import com.lornerix.safety.utils.TrackingController;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.content.ContentValues.TAG;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

public class loginActivity extends AppCompatActivity {

    private MyApplication application;
    private RequestPermissionsTool requestTool;

    private AutoCompleteTextView identifierView;
    private AutoCompleteTextView usernameView;
    private EditText passwordView;
    private Button loginBtn;
    private TextView loadLabel;

    /**
     * Filled by initialSafety from the server replies and also pushed into the application object,
     * where later screens read them.
     */
    private  JSONObject safetyUser;
    private  JSONObject safetySimulator;

    private SQLiteDB dbInstance;

    /**
     * Set only after the server accepts the identifier, or from the saved row in getLastLogin, so
     * insertUserInfo never stores an identifier the server rejected.
     */
    private String appIdentifier;
    private String userName;
    private String password;
    /**
     * Read from the launching intent; a nonzero value makes message 2 stop after the identifier
     * lookup instead of calling login, then resets to 0 so the next button press runs the full
     * chain.
     */
    private int  switchUser = 0;

    //获取连接池
    private ExecutorService fixedThreadPool = Executors.newFixedThreadPool(3);
    private TrackingController trackingController;
    private  Toast mToast;
    /**
     * Built in onCreate on the main thread, so every network and pool thread reports back through
     * it and only the main thread touches the views.
     */
    public  Handler loginHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        TextView txtTitle = findViewById(R.id.title);
        // Fallback title used when the package version lookup throws.
        String title = "MRF Safety Lite\n ";
        try
        {
            title = "MRF Safety Lite\n V " +
                    this.getBaseContext().getPackageManager().getPackageInfo(this.getBaseContext().getPackageName(), 0 ).versionName;
            txtTitle.setText(title);
            Intent intent = getIntent();
            // Read inside the try, so if the version lookup throws, switchUser keeps its default
            // of 0.
            switchUser = intent.getIntExtra("switchUser",0);
        }
        catch (Exception e)
        {
            txtTitle.setText(title);
        }

        TextView txtAppId = findViewById(R.id.iconappid);
        TextView txtUserName = findViewById(R.id.iconusername);
        TextView txtPwd = findViewById(R.id.iconpassword);

        // The same icon font is applied to the three field labels.
        Typeface font = Typeface.createFromAsset(getAssets(), "iconfont.ttf");
        txtAppId.setTypeface(font);
        txtUserName.setTypeface(font);
        txtPwd.setTypeface(font);

        application = (MyApplication) getApplicationContext();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // set up the login form.
        this.identifierView = findViewById(R.id.txt_appid);
        this.usernameView = findViewById(R.id.txt_username);

        this.passwordView = findViewById(R.id.txt_password);
        this.loadLabel = findViewById(R.id.load_label);


        // Must run before requestPermissions, because getLastLogin can post to loginHandler right
        // away when permissions are already granted.
        initHandler();

        // Below API 23 this branch is skipped, so getLastLogin never runs and the form is not
        // refilled automatically.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.requestPermissions();
        }

        this.loginBtn = findViewById(R.id.btn_login);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //支持判断判断输入法
                InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // getCurrentFocus is null when no view has focus, so the keyboard is hidden only
                // when a focused window exists.
                if(getCurrentFocus()!=null && getCurrentFocus().getWindowToken()!=null){
                    im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }

                // Fields are checked in order and the first empty one stops the press; a value of
                // only spaces counts as empty after trim.
                if (TextUtils.isEmpty(identifierView.getText().toString().trim())) {
                    showToast("identifier is null");
                    return;
                }
                else if (TextUtils.isEmpty(usernameView.getText().toString().trim())) {
                    showToast("Username is null");
                    return;
                }
                else if (TextUtils.isEmpty(passwordView.getText().toString().trim())) {
                    showToast("Password is null");
                    return;
                }
                // The button stays disabled until message 1 or 4 re-enables it, so a second press
                // cannot start overlapping requests.
                loadLabel.setVisibility(View.VISIBLE);
                loginBtn.setEnabled(false);

                // Only the identifier is sent now; the user name and password are read from the
                // fields again when message 2 arrives.
                getloginInfo(identifierView.getText().toString().trim());
            }
        });

    }

    private void initHandler() {
        loginHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // Message codes: 1 error toast, 2 identifier accepted, 3 credentials accepted, 4
                // clear the busy state, 5 fill the form from a saved login.
                switch (msg.what) {
                    case 1: {
                        showToast((String) msg.obj);
                        loadLabel.setVisibility(View.GONE);
                        loginBtn.setEnabled(true);
                        break;
                    }
                    case 2:{
                        if (switchUser == 0){
                            // Reads the fields rather than the saved values, which works for
                            // auto-login because message 5 filled the fields first and the handler
                            // runs messages in order.
                            userName = usernameView.getText().toString().trim();
                            password = passwordView.getText().toString().trim();
                            login(userName,password);
                        }
                        else {
                            loadLabel.setVisibility(View.INVISIBLE);
                            loginBtn.setEnabled(true);
                            switchUser = 0;
                        }

                        break;
                    }
                    case 3:{

                        // judgeSafetyModule makes blocking HTTP calls, so it runs on the pool
                        // instead of the main thread.
                        fixedThreadPool.execute(new Runnable() {

                            @Override
                            public void run() {

                                judgeSafetyModule();
                            }
                        });

                        break;
                    }
                    case 4:{
                        loadLabel.setVisibility(View.GONE);
                        loginBtn.setEnabled(true);
                        break;
                    }
                    case 5:{
                        // Shows the saved login and disables the button while the automatic
                        // sign-in runs.
                        identifierView.setText(appIdentifier);
                        usernameView.setText(userName);
                        passwordView.setText(password);
                        loadLabel.setVisibility(View.VISIBLE);
                        loginBtn.setEnabled(false);
                        break;
                    }
                    default:
                        break;
                }
            }
        };
    }

    private void getloginInfo(final String identifier){

        try {

            final JSONObject json = new JSONObject();
            // The request body is {"AppIdentifier": identifier}.
            json.put("AppIdentifier",identifier);

            Properties pro = PropertiesUtil.getProperties(getApplicationContext());
            // Without a properties file there is no server address, so the attempt ends with an
            // error toast.
            if (pro.isEmpty()) {
                Message message = loginHandler.obtainMessage();
                message.what = 1;
                message.obj = "No properties configuration for App";
                loginHandler.sendMessage(message);
                return;
            }

            String serverUrl = pro.getProperty("Prod");
            // Any identifier containing "test", in any case, uses the Test server: "DemoTest1"
            // picks Test, while "site01" picks Prod.
            if (identifier.toLowerCase().indexOf("test") != -1)
                serverUrl = pro.getProperty("Test");

            // The path is appended with no separator, so the configured base address must supply
            // the trailing slash.
            serverUrl = serverUrl + "RegisterPage.svc/GetAppInfoByAppIdentifierNew";

            Callback cb = new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                    Message message = loginHandler.obtainMessage();
                    message.what = 1;
                    message.obj = "Network is unreachable";
                    loginHandler.sendMessage(message);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The whole body is read as a string; a body that is not JSON ends in the
                    // JSONException branch with "System error.".
                    String responseJson = response.body().string();

                    try {
                        JSONObject jsonObject = new JSONObject(responseJson);
                        // The server returns "d" as a string, and org.json gives the text "null"
                        // when it holds JSON null, which means the identifier is unknown.
                        if (jsonObject.getString("d").equals("null")) {
                            Message message = loginHandler.obtainMessage();
                            message.what = 1;
                            message.obj = "Incorrect identfier.";
                            loginHandler.sendMessage(message);
                            return;
                        }

                        // "d" is itself JSON text, so it is parsed a second time to reach "Url".
                        jsonObject = new JSONObject(jsonObject.getString("d"));
                        // This Url is the base address for every later request in the chain.
                        application.setWebsiteUrl(jsonObject.getString("Url"));

                        appIdentifier = identifier;
                        application.setIdentifier(appIdentifier);

                        Message message = loginHandler.obtainMessage();
                        message.what = 2;
                        loginHandler.sendMessage(message);
                    } catch (JSONException e) {

                        Message message = loginHandler.obtainMessage();
                        message.what = 1;
                        message.obj = "System error.";
                        loginHandler.sendMessage(message);

                        Log.e(TAG, Log.getStackTraceString(e));
                        XLog.e("Error:", e);
                    }
                }
            };
            HttpUtil.get().login(serverUrl,json,cb);
        } catch (JSONException e) {

            Log.e(TAG, Log.getStackTraceString(e));
            XLog.e("Error:", e);
        }

    }

    /**
     * Posts {"username", "password"} to UserAuth under the website address found by getloginInfo,
     * so it must run after that lookup succeeds.
     */
    private void login(final String username,final String password){

        try {
            final JSONObject json = new JSONObject();
            json.put("username",username);
            json.put("password",password);

            String url = application.getWebsiteUrl();
            url = url + "Services/MRFGisMobileAPI.svc/UserAuth";

            Callback cb = new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    Message message = loginHandler.obtainMessage();
                    message.what = 1;
                    message.obj = "Network is unreachable";
                    loginHandler.sendMessage(message);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseJson = response.body().string();

                    try {
                        JSONObject jsonObject = new JSONObject(responseJson);
                        // As with the identifier lookup, "d" holds nested JSON text.
                        jsonObject = new JSONObject(jsonObject.getString("d"));
                        // A blank token means the credentials were rejected; a missing stringToken
                        // key throws instead and gives "System error.".
                        if("".equals(jsonObject.getString("stringToken").trim())){

                            Message message = loginHandler.obtainMessage();
                            message.what = 1;
                            message.obj = "Incorrect username or password.";
                            loginHandler.sendMessage(message);
                            return;
                        }
                        application.setToken(jsonObject.getString("stringToken"));

                        // Runs on the callback thread; insertUserInfo catches its own errors, so a
                        // database failure does not stop the sign-in.
                        insertUserInfo(appIdentifier,username,password);

                        application.setPassWord(password);
                        application.setAccount(username);

                        Message message = loginHandler.obtainMessage();
                        message.what = 3;
                        loginHandler.sendMessage(message);
                    } catch (JSONException e) {

                        Message message = loginHandler.obtainMessage();
                        message.what = 1;
                        message.obj = "System error.";
                        loginHandler.sendMessage(message);

                        Log.e(TAG, Log.getStackTraceString(e));
                        XLog.e("Error:", e);
                    }
                }
            };
            HttpUtil.get().postBody(url,json,cb);
        } catch (JSONException e) {

            Log.e(TAG, Log.getStackTraceString(e));
            XLog.e("Error:", e);
        }

    }



    /**
     * Runs on the pool thread after judgeSafetyModule succeeds. It makes two blocking calls:
     * GetUserByAccount to load the user, then InitializeSimulator with a position message built
     * from that user.
     */
    public void initialSafety() {
        try {

            JSONObject json = new JSONObject();
            json.put("account", application.getAccount());

            String url = application.getWebsiteUrl();
            url = url + "Services/SpotSimulatorService.svc/GetUserByAccount";


            String responseString = HttpUtil.get().remoteRequestPost(url, json);
            // An empty reply is treated as no network rather than as a missing user.
            if (StringUtils.isEmpty(responseString)) {
                Message message = loginHandler.obtainMessage();
                message.what = 1;
                message.obj = "Network is unreachable.";
                loginHandler.sendMessage(message);
                return;
            }

            json = new JSONObject(responseString);
            if (json.isNull("d") || (new JSONObject(json.getString("d"))).isNull("user")) {

                Message message = loginHandler.obtainMessage();
                message.what = 1;
                message.obj = "Get user information failed.";
                loginHandler.sendMessage(message);
                return;
            }

            safetyUser = (new JSONObject(json.getString("d"))).getJSONObject("user");
            application.setSafetyUser(safetyUser);

            // One timestamp feeds both unixTime and dateTime, so the two fields describe the same
            // instant.
            long t = System.currentTimeMillis();

            JSONObject positionObj = new JSONObject();
            positionObj.put("id", 0);
            positionObj.put("messengerId", safetyUser.getString("Account"));
            positionObj.put("messengerName", safetyUser.getString("LoginName"));

            // Rounds milliseconds to the nearest second: 1500 ms gives 1.5, which rounds to 2.
            positionObj.put("unixTime", Math.round(t / 1000.0));
            positionObj.put("messageType", "CUSTOM");

            //set Position
            Position cpLocation = application.getCurrentPosition();
            // With no position known yet, coordinates of 0,0 are sent.
            if (cpLocation == null) {
                positionObj.put("latitude", 0);
                positionObj.put("longitude", 0);
            } else {
                positionObj.put("latitude", cpLocation.getLatitude());
                positionObj.put("longitude", cpLocation.getLongitude());
            }

            positionObj.put("modelId", "0");
            positionObj.put("showCustomMsg", "Y");
            // With the zone set to GMT, the Z pattern writes the offset as +0000.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
            positionObj.put("dateTime", df.format(new Date(t)));
            positionObj.put("batteryState", "GOOD");
            positionObj.put("hidden", 0);
            positionObj.put("messageContent", "");

            JSONObject paramObj = new JSONObject();
            // The position is sent as a JSON string inside the outer object, not as a nested
            // object.
            paramObj.put("positionObj", positionObj.toString());
            url = application.getWebsiteUrl();
            url = url + "Services/SpotSimulatorService.svc/InitializeSimulator";

            responseString = HttpUtil.get().remoteRequestPost(url, paramObj);

            // This reply has no empty check; an empty or non-JSON body throws and ends in the
            // "System error." branch.
            json = new JSONObject(responseString);

            // A top-level "Message" containing "failed", in any case, is treated as a failed
            // initialization.
            if (json.has("Message") && json.getString("Message").toLowerCase().indexOf("failed") != -1) {

                application.setSpotSimulator(null);

                Message message = loginHandler.obtainMessage();
                message.what = 1;
                message.obj = "Initialize Spot Simulator failed.";
                loginHandler.sendMessage(message);
                return;
            }

            if (json.has("d")) {
                JSONObject tempObj = new JSONObject(json.getString("d"));
                // FaultMessage is nested JSON text as well; any Code other than 1 counts as
                // failure.
                JSONObject faultObject = new JSONObject(tempObj.getString("FaultMessage"));
                int code = faultObject.getInt("Code");
                if (code != 1) {
                    application.setSpotSimulator(null);

                    Message message = loginHandler.obtainMessage();
                    message.what = 1;
                    message.obj = "Initialize Spot Simulator failed.";
                    loginHandler.sendMessage(message);
                    return;
                }

                // A JSON null Result reads as the text "null" and is treated as failure.
                if (tempObj.getString("Result").equals("null")) {
                    safetySimulator = null;

                    application.setSpotSimulator(null);

                    Message message = loginHandler.obtainMessage();
                    message.what = 1;
                    message.obj = "Initialize Spot Simulator failed.";
                    loginHandler.sendMessage(message);
                    return;
                }
            }

            // When the reply has no "d", getString throws here and the catch reports "System
            // error.".
            JSONObject tempObj = new JSONObject(json.getString("d"));
            safetySimulator = new JSONObject(tempObj.getString("Result"));
            application.setSpotSimulator(safetySimulator);

            // An empty SpotGroupId blocks navigation, although the simulator object has already
            // been stored in the application.
            if (safetySimulator.getString("SpotGroupId").equals("")) {

                Message message = loginHandler.obtainMessage();
                message.what = 1;
                message.obj = "No spot group setting for this asset.";
                loginHandler.sendMessage(message);
                return;
            } else {
                gotoSafetyWindow();
            }
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            XLog.e("Error:", e);

            Message message = loginHandler.obtainMessage();
            message.what = 1;
            message.obj = "System error.";
            loginHandler.sendMessage(message);
        }
    }

    /**
     * Loads the most recently used row with remember_pwd = 1 and, if there is one, fills the form
     * and starts the sign-in without a button press.
     */
    private void getLastLogin(){

        try {
            MrfDatabaseManager.initManager(this);
            SQLiteDatabase safetyDB = MrfDatabaseManager.getManager().getDatabase("safety.sqlite");
            dbInstance = new SQLiteDB(safetyDB);

            String strLogin = "select identifier," +
                    "name," +
                    "pwd ," +
                    "remember_pwd " +
                    "from t_user where remember_pwd = 1 order by login_time desc limit 1;";

            final JSONArray array = dbInstance.getTable(strLogin);

            // With no saved row nothing happens, and the form stays empty for manual entry.
            if (array != null && array.length() > 0) {
                JSONObject obj = array.getJSONObject(0);
                appIdentifier = obj.getString("identifier");
                userName = obj.getString("name");
                password = obj.getString("pwd");

                // Sent before getloginInfo so the fields are filled before message 2 reads them
                // back.
                Message message = loginHandler.obtainMessage();
                message.what = 5;
                loginHandler.sendMessage(message);

                getloginInfo(appIdentifier);

            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            XLog.e("Error:", e);
        }


    }


    /**
     * Reuses one Toast, so a new message replaces the text on screen instead of queuing behind the
     * last one.
     */
    public void showToast(String msg){
        try {
            if (mToast == null) {
                mToast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
            }
            else{
                mToast.setDuration(Toast.LENGTH_LONG);
                mToast.setText(msg);
            }
            // getView can return null, in which case the text keeps its default size.
            LinearLayout linearLayout = (LinearLayout) mToast.getView();
            if (linearLayout != null) {
                // Expects a TextView as the first child; any other layout throws, and the catch
                // logs it.
                TextView messageTextView = (TextView) linearLayout.getChildAt(0);
                messageTextView.setTextSize(26);
            }
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);

            // Lifts the toast by a seventh of the screen height: on a 1920-pixel-high screen that
            // is 274 pixels.
            mToast.setGravity(Gravity.BOTTOM,0,dm.heightPixels/7);
            mToast.show();
        }
        catch (Exception ex){
            Log.e("ContentValues",ex.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(loginHandler!=null) {
            // Drops pending messages so none runs against this activity after it is destroyed.
            loginHandler.removeCallbacksAndMessages(null);
        }

        // Tasks already queued still finish, but an execute after shutdown throws
        // RejectedExecutionException.
        fixedThreadPool.shutdown();

    }

    // Doubles single quotes so values can be embedded in SQL string literals.
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Saves or refreshes the user's row, keyed by name plus identifier, with remember_pwd set to 1
     * and the current local time as login_time.
     */
    private void insertUserInfo(String identifier,String name, String pwd){

        SimpleDateFormat simpleDateFormat = new  SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date =new Date();
        String datetime = simpleDateFormat.format(date);

        String sql = String.format("insert into t_user(identifier,name,pwd,remember_pwd,login_time) " +
                        "values('%s','%s','%s',%d,'%s')",escapeSql(identifier),escapeSql(name),escapeSql(pwd),1,datetime);

        JSONArray array = null;

        try {

            MrfDatabaseManager.initManager(this);
            SQLiteDatabase safetyDB = MrfDatabaseManager.getManager().getDatabase("safety.sqlite");
            SQLiteDB db = new SQLiteDB(safetyDB);

            array = db.getTable("select " +
                    "id,identifier, " +
                    "name," +
                    "pwd," +
                    "remember_pwd," +
                    "auto_login " +
                    "from t_user where " +
                    "name = '" + escapeSql(name) + "'" +
                    " and identifier = '" + escapeSql(identifier) + "'");

            // With no matching row, a new row is inserted.
            if (array != null && array.length() == 0){

                db.execSQL(sql);

            }
            else {

                JSONObject obj = (JSONObject) array.get(0);

                int id = obj.getInt("id");
                obj.getString("pwd");
                obj.getInt("remember_pwd");

                // REPLACE with the existing id keeps one row per account and refreshes login_time,
                // so getLastLogin picks this account next. Columns not listed, such as auto_login,
                // go back to their defaults because SQLite REPLACE deletes the row and inserts it
                // again.
                sql = String.format("replace into t_user(id,identifier,name,pwd,remember_pwd,login_time) values('%d','%s','%s','%s',%d,'%s')",
                        id,
                        escapeSql(identifier),
                        escapeSql(name),
                        escapeSql(pwd),
                        1,
                        datetime);
                db.execSQL(sql);
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            XLog.e("Error:", e);
        }
     }


    /**
     * Requests the location permission (plus storage below API 33) and loads the last login once granted.
     */
    private void requestPermissions() {

        String[] permissions;
        // S_V2 is API 32, so storage is requested only through API 32 and location alone from API
        // 33.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            permissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                    };
        }else {
            permissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
        }

        requestTool = new RequestPermissionsToolImpl();
        // When the permissions are already held, the saved login loads now; otherwise it waits for
        // onRequestPermissionsResult.
        if (requestTool.isPermissionsGranted(this, permissions)) {
            getLastLogin();
        } else {
            requestTool.requestPermissions(this, permissions);
        }
    }


    /**
     * The request code is not checked; every result must be PERMISSION_GRANTED and the counts must
     * match before the saved login is loaded.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        boolean allGranted = true;
        for (int result : grantResults) {
            if (result != PERMISSION_GRANTED) {
                allGranted = false;
            }
        }
        if (grantResults.length == permissions.length && allGranted) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            getLastLogin();

        } else {
            requestTool.onPermissionDenied();
        }
    }



    /**
     * Runs on the pool thread after a successful initialSafety and calls GetUserByAccount again. A
     * usable user opens MainActivity, while an empty reply or a missing user opens
     * NetworkActivity.
     */
    public void gotoSafetyWindow() {
        try {
            JSONObject json = new JSONObject();
            json.put("account", application.getAccount());
            boolean flag = true;

            String url = application.getWebsiteUrl();
            url = url + "Services/SpotSimulatorService.svc/GetUserByAccount";

            String responseString = HttpUtil.get().remoteRequestPost(url, json);
            if (StringUtils.isEmpty(responseString)) {
                flag = false;
            }

            if (flag) {
                json = new JSONObject(responseString);
                if (json.isNull("d") || (new JSONObject(json.getString("d"))).isNull("user")) {
                    flag = false;
                }
            }

            // Sent whatever the outcome, so the busy label and button are reset before leaving.
            Message message = loginHandler.obtainMessage();
            message.what = 4;
            loginHandler.sendMessage(message);
            if (flag) {
                Intent intent = new Intent(loginActivity.this, MainActivity.class);
                // CLEAR_TOP together with finish() takes this screen off the back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else {
                Intent intent = new Intent(loginActivity.this, NetworkActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            XLog.e("Error:", e);

            Message message = loginHandler.obtainMessage();
            message.what = 4;
            loginHandler.sendMessage(message);

            // On an exception NetworkActivity opens without finish(), so this screen stays
            // underneath.
            startActivity(new Intent(loginActivity.this, NetworkActivity.class));
        }
    }


    /**
     * Asks the server whether this account has the safety module. Only a boolean Result of true
     * sets the safety flag and goes on to initialSafety.
     */
    public void judgeSafetyModule() {
        try {

            String url = application.getWebsiteUrl();
            JSONObject json = new JSONObject();

            json.put("account", application.getAccount());

            url = url + "Services/SpotSimulatorService.svc/JudgeSimulatorModule";

            String responseString = HttpUtil.get().remoteRequestPost(url, json);
            if (StringUtils.isEmpty(responseString)) {
                Message message = loginHandler.obtainMessage();
                message.what = 1;
                message.obj = "Network is unreachable.";
                loginHandler.sendMessage(message);
                return;
            }
            json = new JSONObject(responseString);
            // A missing "d", a missing Result or a false Result all give the same toast; a Result
            // that is not a boolean throws and gives "App Error.".
            if (!json.has("d") || !(new JSONObject(json.getString("d"))).has("Result") || !(new JSONObject(json.getString("d"))).getBoolean("Result")) {

                Message message = loginHandler.obtainMessage();
                message.what = 1;
                message.obj = "No Safety Configuration.";
                loginHandler.sendMessage(message);

                return;
            }

            if (!(new JSONObject(json.getString("d"))).getBoolean("Result")) {

                Message message = loginHandler.obtainMessage();
                message.what = 1;
                message.obj = "No Safety Configuration.";
                loginHandler.sendMessage(message);
                return;
            }

            // Set before initialSafety runs; onResume clears it again whenever this screen comes
            // back into view.
            application.setSafetyFlag(true);
            initialSafety();
        } catch (JSONException e) {
             Log.e(TAG, Log.getStackTraceString(e));
             XLog.e("Error:", e);

            Message message = loginHandler.obtainMessage();
            message.what = 1;
            message.obj = "App Error.";
            loginHandler.sendMessage(message);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        application.setSafetyFlag(false);
        application.setUploadGPS(false);
    }
}
