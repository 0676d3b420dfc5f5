package com.lornerix.safety;

import android.os.Looper;

import com.lornerix.safety.utils.MrfDatabaseManager;
import com.lornerix.safety.utils.PropertiesUtil;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's backend in tests: a MockWebServer on the port AppConfig names, answering each path in
 * the {"d": …} form, by default for a user who signs in and reaches the safety window.
 */
public class TestBackend extends Dispatcher {
    public static final String SITE_PATH = "/site/";
    public static final String SIMULATOR = SITE_PATH + "Services/SpotSimulatorService.svc/";

    public final MockWebServer server = new MockWebServer();
    /**
     * A copy-on-write list is used because dispatch runs on the server's threads while the tests
     * read the list.
     */
    public final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    private final Map<String, MockResponse> answers = new HashMap<>();

    public TestBackend() throws Exception {
        String prod = PropertiesUtil.getProperties(RuntimeEnvironment.getApplication()).getProperty("Prod");
        server.setDispatcher(this);
        // The server listens on the port of the "Prod" URL from the app's properties, so the app's
        // own calls reach it. That port must be free, so each backend must be shut down after use.
        server.start(HttpUrl.get(prod).port());
        // The Url points at this server's /site/, so the site calls that follow sign-in come here
        // too.
        answer("/RegisterPage.svc/GetAppInfoByAppIdentifierNew", "{\"Url\":\"" + siteUrl() + "\"}");
        answer(SITE_PATH + "Services/MRFGisMobileAPI.svc/UserAuth", "{\"stringToken\":\"token1\"}");
        answer(SIMULATOR + "JudgeSimulatorModule", "{\"Result\":true}");
        answer(SIMULATOR + "GetUserByAccount", "{\"user\":{\"Account\":\"acc-alice\",\"LoginName\":\"Alice\"}}");
        // Code 1 with a non-empty SpotGroupId is the answer that lets sign-in succeed. Another
        // code or an empty group makes sign-in fail.
        answer(SIMULATOR + "InitializeSimulator", "{\"FaultMessage\":{\"Code\":1},\"Result\":"
                + "{\"ESN\":\"0-100\",\"DeviceName\":\"Tracker\",\"SpotGroupId\":\"7\"}}");
    }

    public String siteUrl() {
        return server.url(SITE_PATH).toString();
    }

    public void answer(String path, String d) throws Exception {
        // d holds a string, not an object. For example, answer(p, "null") gives {"d":"null"}.
        answers.put(path, new MockResponse().setBody(new JSONObject().put("d", d).toString()));
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        requests.add(request);
        // Answers are matched on the whole request path. A path with no answer gets a 404.
        MockResponse answer = answers.get(request.getPath());
        return answer != null ? answer : new MockResponse().setResponseCode(404);
    }

    /** The JSON body of the last request to a path ending so, or null. */
    public JSONObject body(String pathEnd) throws Exception {
        // The search runs newest first, so a repeated call yields its latest body.
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).getPath().endsWith(pathEnd)) {
                return new JSONObject(requests.get(i).getBody().readUtf8());
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds, as the app's handlers need; fails after 10 s. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms add up to the 10 s limit.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Forgets the process-wide database manager, as a new process would. */
    public static void newDatabaseManager() throws Exception {
        // Databases are closed first, so the dropped instance leaves none open.
        MrfDatabaseManager.closeAllDatabase();
        // The field is looked up by name, so renaming it in MrfDatabaseManager breaks this only at
        // run time.
        Field instance = MrfDatabaseManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
