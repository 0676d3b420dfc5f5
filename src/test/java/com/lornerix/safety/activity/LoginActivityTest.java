/*
 * Drives loginActivity under Robolectric against TestBackend, checking the requests it sends, the
 * window it starts, the toast it ends on and the login it stores. Each test starts with location
 * and storage granted, a fresh database manager and the default answers, which take a sign-in all
 * the way to MainActivity. A test swaps single answers with answer() to reach each failure. The
 * server is shut down after every test so the next one can bind the same port.
 */
package com.lornerix.safety.activity;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.location.Location;
import android.view.View;
import android.widget.TextView;

import com.lornerix.safety.R;
import com.lornerix.safety.TestBackend;
import com.lornerix.safety.gps.Position;
import com.lornerix.safety.utils.MrfDatabaseManager;
import com.lornerix.safety.utils.MyApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private static final String REGISTER = "RegisterPage.svc/GetAppInfoByAppIdentifierNew";

    private Application app;
    private TestBackend backend;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted before launch so the activity has no need to ask; the permission test instead
        // denies one to see the request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Forgets the database manager so each test opens the database as a new process would.
        TestBackend.newDatabaseManager();
        backend = new TestBackend();
    }

    @After
    public void tearDown() throws Exception {
        backend.server.shutdown();
    }

    /**
     * setup() runs create, start and resume, so work the activity does on launch, such as a
     * permission request or an automatic sign-in, has already begun on return.
     */
    private loginActivity launch(Intent intent) {
        return Robolectric.buildActivity(loginActivity.class, intent).setup().get();
    }

    private static String text(loginActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(loginActivity activity, String identifier, String user, String password) {
        ((TextView) activity.findViewById(R.id.txt_appid)).setText(identifier);
        ((TextView) activity.findViewById(R.id.txt_username)).setText(user);
        ((TextView) activity.findViewById(R.id.txt_password)).setText(password);
    }

    /**
     * initManager is called first because setUp forgot the manager. Rows come back as JSON objects
     * keyed by the selected column names.
     */
    private JSONArray savedLogins() throws Exception {
        MrfDatabaseManager.initManager(app);
        SQLiteDatabase db = MrfDatabaseManager.getManager().getDatabase("safety.sqlite");
        return new com.lornerix.safety.utils.SQLiteDB(db)
                .queryArray("select identifier, name, pwd, remember_pwd from t_user", null);
    }

    /** Clicks Login and returns the message it ends with, checking that Login is usable again. */
    private String failedLogin(loginActivity activity) throws Exception {
        // The count before the click is kept so that a toast from an earlier attempt in the same
        // test can't satisfy the wait.
        final int shown = ShadowToast.shownToastCount();
        activity.findViewById(R.id.btn_login).performClick();
        TestBackend.idleUntil(() -> ShadowToast.shownToastCount() > shown
                && activity.findViewById(R.id.btn_login).isEnabled());
        // After every failure the loading label is hidden and no activity has started.
        assertTrue(activity.findViewById(R.id.load_label).getVisibility() != View.VISIBLE);
        assertNull(shadowOf(app).getNextStartedActivity());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void signInReachesSafetyWindowAndRemembersLogin() throws Exception {
        loginActivity activity = launch(null);
        // The title holds the name and the version on two lines.
        assertEquals("MRF Safety Lite\n V 1.0", text(activity, R.id.title));
        // The identifier icon uses a typeface of its own, not the default.
        assertNotEquals(Typeface.DEFAULT, ((TextView) activity.findViewById(R.id.iconappid)).getTypeface());
        // The apostrophe checks that the password reaches both the server and the database
        // unchanged.
        type(activity, "ACME", "alice", "pa'ss");
        Location fix = new Location("gps");
        fix.setLatitude(-33.8);
        fix.setLongitude(151.2);
        ((MyApplication) app).setCurrentPosition(new Position(fix));
        // In seconds, as unixTime is; the check below allows 2 s between this and the request.
        long now = System.currentTimeMillis() / 1000;
        activity.findViewById(R.id.btn_login).performClick();
        TestBackend.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Each step's request body is checked in order: the identifier, then the user name and
        // password, then the account, then the position.
        assertEquals("ACME", backend.body(REGISTER).getString("AppIdentifier"));
        JSONObject auth = backend.body("UserAuth");
        assertEquals("alice", auth.getString("username"));
        assertEquals("pa'ss", auth.getString("password"));
        assertEquals("alice", backend.body("JudgeSimulatorModule").getString("account"));
        JSONObject position = new JSONObject(backend.body("InitializeSimulator").getString("positionObj"));
        // messengerId and messengerName come from the Account and LoginName that GetUserByAccount
        // returned, not from what was typed.
        assertEquals("acc-alice", position.getString("messengerId"));
        assertEquals("Alice", position.getString("messengerName"));
        assertEquals("CUSTOM", position.getString("messageType"));
        assertTrue(Math.abs(position.getLong("unixTime") - now) <= 2);
        assertEquals(-33.8, position.getDouble("latitude"), 0);
        assertEquals(151.2, position.getDouble("longitude"), 0);

        // A successful sign-in leaves exactly one remembered row, with remember_pwd 1.
        JSONArray saved = savedLogins();
        assertEquals(1, saved.length());
        assertEquals("ACME", saved.getJSONObject(0).getString("identifier"));
        assertEquals("alice", saved.getJSONObject(0).getString("name"));
        assertEquals("pa'ss", saved.getJSONObject(0).getString("pwd"));
        assertEquals(1, saved.getJSONObject(0).getInt("remember_pwd"));
    }

    @Test
    public void signInFailuresShowTheirMessageAndLeaveLoginUsable() throws Exception {
        loginActivity activity = launch(null);
        // A password of a single space is refused before any request is sent.
        type(activity, "ACME", "alice", " ");
        assertEquals("Password is null", failedLogin(activity));
        assertEquals(0, backend.requests.size());

        type(activity, "ACME", "alice", "secret");
        // A d value of "null" stands for an unknown identifier.
        backend.answer("/" + REGISTER, "null");
        assertEquals("Incorrect identfier.", failedLogin(activity));

        // The identifier ACME-Test is looked up under /test/ rather than at the root, as the last
        // request's path shows.
        type(activity, "ACME-Test", "alice", "secret");
        backend.answer("/test/" + REGISTER, "null");
        assertEquals("Incorrect identfier.", failedLogin(activity));
        assertEquals("/test/" + REGISTER, backend.requests.get(backend.requests.size() - 1).getPath());

        type(activity, "ACME", "alice", "secret");
        backend.answer("/" + REGISTER, "{\"Url\":\"" + backend.siteUrl() + "\"}");
        // A blank token counts as a wrong user name or password.
        backend.answer(TestBackend.SITE_PATH + "Services/MRFGisMobileAPI.svc/UserAuth", "{\"stringToken\":\" \"}");
        assertEquals("Incorrect username or password.", failedLogin(activity));

        backend.answer(TestBackend.SITE_PATH + "Services/MRFGisMobileAPI.svc/UserAuth", "{\"stringToken\":\"t\"}");
        backend.answer(TestBackend.SIMULATOR + "JudgeSimulatorModule", "{\"Result\":false}");
        assertEquals("No Safety Configuration.", failedLogin(activity));

        backend.answer(TestBackend.SIMULATOR + "JudgeSimulatorModule", "{\"Result\":true}");
        // Fault code 3 and then code 1 with a null Result both end with the same message.
        backend.answer(TestBackend.SIMULATOR + "InitializeSimulator", "{\"FaultMessage\":{\"Code\":3},\"Result\":null}");
        assertEquals("Initialize Spot Simulator failed.", failedLogin(activity));

        backend.answer(TestBackend.SIMULATOR + "InitializeSimulator", "{\"FaultMessage\":{\"Code\":1},\"Result\":null}");
        assertEquals("Initialize Spot Simulator failed.", failedLogin(activity));

        // A Result whose SpotGroupId is empty fails with its own message.
        backend.answer(TestBackend.SIMULATOR + "InitializeSimulator", "{\"FaultMessage\":{\"Code\":1},"
                + "\"Result\":{\"ESN\":\"0-100\",\"DeviceName\":\"Tracker\",\"SpotGroupId\":\"\"}}");
        assertEquals("No spot group setting for this asset.", failedLogin(activity));

        // This failure is reported even though InitializeSimulator still answers with an empty
        // group, so the user check comes first.
        backend.answer(TestBackend.SIMULATOR + "GetUserByAccount", "{\"user\":null}");
        assertEquals("Get user information failed.", failedLogin(activity));

        backend.answer(TestBackend.SIMULATOR + "GetUserByAccount", "{\"user\":{\"Account\":\"a\",\"LoginName\":\"A\"}}");
        // With no Result key at all, rather than a null one, the message becomes System error.
        backend.answer(TestBackend.SIMULATOR + "InitializeSimulator", "{\"FaultMessage\":{\"Code\":1}}");
        assertEquals("System error.", failedLogin(activity));

        // With the server stopped the connection fails, and that failure's message becomes the
        // toast.
        backend.server.shutdown();
        assertEquals("Network is unreachable", failedLogin(activity));
    }

    @Test
    public void permissionsAreAskedForAndARefusalIsExplained() {
        // Denying the location permission makes launch request it.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        loginActivity activity = launch(null);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));

        // new int[n] holds only zeros, which equals PERMISSION_GRANTED, so this result counts as
        // granted and shows no toast.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[asked.requestedPermissions.length]);
        assertNull(ShadowToast.getTextOfLatestToast());
        // A result holding PERMISSION_DENIED brings up the RequestPermissionsToolImpl message.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("The app needs these permissions to work.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rememberedLoginFillsTheFieldsAndSignsInUnlessSwitchingUser() throws Exception {
        // A remembered login is written straight into t_user before launch.
        MrfDatabaseManager.initManager(app);
        MrfDatabaseManager.getManager().getDatabase("safety.sqlite").execSQL(
                "insert into t_user(identifier, name, pwd, remember_pwd, login_time) values (?, ?, ?, 1, ?)",
                new Object[]{"ACME", "alice", "secret", "2026-01-01 08:00:00"});

        // With switchUser set, the fields are filled from the row and one request is made, but
        // sign-in goes no further.
        loginActivity activity = launch(new Intent(app, loginActivity.class).putExtra("switchUser", 1));
        TestBackend.idleUntil(() -> backend.requests.size() == 1
                && activity.findViewById(R.id.btn_login).isEnabled());
        assertEquals("ACME", text(activity, R.id.txt_appid));
        assertEquals("alice", text(activity, R.id.txt_username));
        assertEquals("secret", text(activity, R.id.txt_password));
        // Waits a little longer to show that no further request follows and no window starts.
        Thread.sleep(200);
        assertEquals(1, backend.requests.size());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Launched without the extra, the same row signs in on its own and reaches MainActivity
        // with the stored password.
        launch(null);
        TestBackend.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("secret", backend.body("UserAuth").getString("password"));
    }
}
