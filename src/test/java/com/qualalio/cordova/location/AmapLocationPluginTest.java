/*
 * Robolectric tests drive the AmapLocation plugin through a real Cordova PluginManager, whose web
 * view is replaced so every PluginResult lands in a list instead of a page. Each location test
 * calls exec, then polls that list while simulating GPS fixes and idling the main looper until the
 * plugin answers. The tests check that one location client is reused across requests, that destroy
 * discards it, and that a missing permission yields an error.
 */
package com.qualalio.cordova.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AmapLocationPluginTest {
    /**
     * Results can be appended off the test thread while awaitResult polls the size, so a
     * copy-on-write list keeps reads consistent.
     */
    private final List<PluginResult> sent = new CopyOnWriteArrayList<>();
    private Application app;
    private PluginManager pluginManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(app);
        // The callback id is ignored, so tests tell results apart only by their order in sent.
        CordovaWebViewImpl webView = new CordovaWebViewImpl(new SystemWebViewEngine(app, parser.getPreferences())) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                sent.add(result);
            }
        };
        pluginManager = new PluginManager(webView, null, parser.getPluginEntries());
    }

    @Test
    public void answersEachActionWithTheFixOfTheSameClient() throws Exception {
        // Only this test grants location permissions; the SDK 29 test runs without them to reach
        // the error path.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        pluginManager.exec("AmapLocation", "init", "cb1", "[]");
        AmapLocationPlugin plugin = (AmapLocationPlugin) pluginManager.getPlugin("AmapLocation");
        Object client = plugin.mLocationClient;
        assertNotNull(client);
        // init answers nothing, so the list stays empty until a position is requested.
        assertTrue(sent.isEmpty());

        pluginManager.exec("AmapLocation", "getCurrentPosition", "cb2", "[]");
        // The first reply is a kept-open NO_RESULT placeholder; awaitResult then waits for the
        // second entry, the actual fix.
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), sent.get(0).getStatus());
        assertTrue(sent.get(0).getKeepCallback());
        assertFix(awaitResult(true));
        assertEquals(client, plugin.mLocationClient);

        pluginManager.exec("AmapLocation", "destroy", "cb3", "[]");
        assertNull(plugin.mLocationClient);
        pluginManager.exec("AmapLocation", "getCurrentPosition", "cb4", "[]");
        // After destroy cleared the field, a new request builds a fresh client rather than
        // reviving the old one.
        assertNotSame(client, plugin.mLocationClient);
        assertFix(awaitResult(true));
    }

    // AMap keeps static state in its class loader; another SDK level gives this test a sandbox
    // of its own.
    @Test
    @Config(sdk = 29)
    public void reportsTheErrorCodeWithoutLocationPermission() throws Exception {
        pluginManager.exec("AmapLocation", "getCurrentPosition", "cb1", "[]");
        PluginResult result = awaitResult(false);
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        // The plugin's error payload is JSON, and errorCode is read from it.
        assertEquals(12, new JSONObject(result.getMessage()).getInt("errorCode"));
    }

    @Test
    public void manifestDeclaresTheJPushPermission() throws Exception {
        String name = com.qualalio.hrssc.Manifest.permission.JPUSH_MESSAGE;
        // The permission constant comes from the app's own Manifest class, and its owning package
        // must be the app package.
        assertEquals("com.qualalio.hrssc", app.getPackageManager().getPermissionInfo(name, 0).packageName);
    }

    private static void assertFix(PluginResult result) throws Exception {
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertTrue(result.getKeepCallback());
        JSONObject json = new JSONObject(result.getMessage());
        // The expected coordinates are not the simulated 31.23 and 121.47, so this checks what the
        // listener reports rather than an echo of the fix.
        assertEquals(31.2281, json.getDouble("latitude"), 0.001);
        assertEquals(121.4745, json.getDouble("longitude"), 0.001);
    }

    /** Runs AMap's clock, offering a GPS fix when withFix is set, until the listener answers. */
    private PluginResult awaitResult(boolean withFix) throws InterruptedException {
        int before = sent.size();
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // Stops once one result arrives or after 300 steps; each step sleeps 20 ms and idles 100
        // ms of looper time, about 6 s real and 30 s simulated.
        for (int step = 0; step < 300 && sent.size() == before; step++) {
            if (withFix) {
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(31.23);
                fix.setLongitude(121.47);
                fix.setAltitude(10);
                fix.setTime(System.currentTimeMillis());
                // Both wall time and elapsed-realtime are stamped at the current clock so the fix
                // reads as fresh.
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                Bundle extras = new Bundle();
                extras.putInt("satellites", 8);
                fix.setExtras(extras);
                shadowOf(locationManager).simulateLocation(fix);
            }
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // Exactly one new result is required; none, or several in one step, fails here.
        assertEquals(before + 1, sent.size());
        return sent.get(before);
    }
}
