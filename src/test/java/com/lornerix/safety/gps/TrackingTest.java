/*
 * Feeds fake GPS fixes to GPSService through the shadow LocationManager and checks what lands in
 * MyApplication and how movement is judged. It then calls TrackingController.send directly against
 * TestBackend and reads the message sent. Private GPSService fields are read and written by
 * reflection, so a minute can be made to pass without waiting.
 */
package com.lornerix.safety.gps;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.lornerix.safety.TestBackend;
import com.lornerix.safety.utils.MyApplication;
import com.lornerix.safety.utils.TrackingController;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    /**
     * Shared by the fixes in a test, so each new fix is 61 s later by elapsed realtime than the
     * one before.
     */
    private long elapsedNanos;

    /** A fix a minute after the previous one by the device clock, with the given time of day. */
    private Location fix(double latitude, double longitude, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setElapsedRealtimeNanos(elapsedNanos += 61_000_000_000L);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        return location;
    }

    private static Field field(String name) throws Exception {
        Field field = GPSService.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Delivers a fix a minute after the service's start point, as the location manager would. */
    private int moveStatusAfterAMinute(GPSService service, Location location) throws Exception {
        // startDate is pushed 61 s into the past, so the fix arrives a minute after the service's
        // start point without the test waiting.
        field("startDate").set(service, new Date(System.currentTimeMillis() - 61000));
        LocationManager manager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        // Read back once the looper has run the location listener.
        return (Integer) field("moveStatus").get(service);
    }

    @Test
    public void gpsServiceRecordsEachFixAndWorksOutWhetherTheDeviceMoves() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.setWebsiteUrl("http://localhost:8089/site/");
        // Passes no flags and start id 1, as a first startService would.
        GPSService service = Robolectric.buildService(GPSService.class).create().startCommand(0, 1).get();
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

        Location start = fix(-33.8, 151.2, System.currentTimeMillis());
        shadowOf(manager).simulateLocation(start);
        shadowOf(Looper.getMainLooper()).idle();
        // The current location is the fix itself. The current point is "longitude,latitude", so
        // latitude -33.8 and longitude 151.2 become "151.2,-33.8".
        assertEquals(start.getTime(), app.getCurrentLocation().getTime());
        assertEquals("151.2,-33.8", app.getCurrentPoint());

        // A fix 0.00005 degrees of latitude away (about 5.6 m) keeps the status at 0; one 0.001
        // degrees away (about 111 m) sets it to 1.
        assertEquals(0, moveStatusAfterAMinute(service, fix(-33.80005, 151.2, System.currentTimeMillis())));
        assertEquals(1, moveStatusAfterAMinute(service, fix(-33.801, 151.2, System.currentTimeMillis())));
        // The current point follows the latest fix.
        assertEquals("151.2,-33.801", app.getCurrentPoint());
    }

    @Test
    public void trackingSendsAFreshFixWithTheDeviceAndSkipsAStaleOne() throws Exception {
        TestBackend backend = new TestBackend();
        try {
            backend.answer(TestBackend.SIMULATOR + "TrackSimulator", "{\"FaultMessage\":{\"Code\":1}}");
            app.setWebsiteUrl(backend.siteUrl());
            // The simulator JSON supplies the ESN and DeviceName that the track message must
            // carry.
            app.setSpotSimulator(new JSONObject("{\"ESN\":\"0-100\",\"DeviceName\":\"Tracker\",\"SpotGroupId\":\"7\"}"));
            TrackingController controller = new TrackingController(app);

            Location location = fix(-33.8, 151.2, System.currentTimeMillis());
            // The current location is the same fix, stamped just now, so send treats it as fresh.
            app.setCurrentLocation(location);
            Position position = new Position(location);
            position.setMovingStatus(1);
            controller.send(position);

            JSONObject message = new JSONObject(backend.body("TrackSimulator").getString("messageObj"));
            assertEquals("0-100", message.getString("messengerId"));
            assertEquals("Tracker", message.getString("messengerName"));
            assertEquals("TRACK", message.getString("messageType"));
            assertEquals(-33.8, message.getDouble("latitude"), 0);
            assertEquals(151.2, message.getDouble("longitude"), 0);
            // The moving status 1 set above is sent as the string modelId.
            assertEquals("1", message.getString("modelId"));
            // After sending, the application's current position is the very object passed in.
            assertSame(position, app.getCurrentPosition());

            // A fix 11 s old counts as stale, so send makes no request and the count stays at the
            // one track message.
            app.setCurrentLocation(fix(-33.9, 151.3, System.currentTimeMillis() - 11000));
            controller.send(new Position(app.getCurrentLocation()));
            assertEquals(1, backend.requests.size());
        } finally {
            backend.server.shutdown();
        }
    }
}
