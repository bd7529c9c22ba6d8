/*
 * Robolectric tests for push registration, checked against what the app sent to the shop server,
 * read from the server's request list and device map. registered seeds stored ids together with a
 * matching server device record. actionsSince lists the action names sent after a saved request
 * index, and fix delivers a GPS location. Waits go through Start.runUntil, which polls a condition
 * while running the main looper.
 */
package com.valrovex.piustyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.webkit.CookieManager;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.valrovex.piustyle.util.CommonMethods;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import shop.ShopServer;

/**
 * The push jobs, checked against the shop's record of what the app sent.
 */
@RunWith(Start.Runner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Play services as a phone that has them reports them. */
    @Implements(GooglePlayServicesUtil.class)
    public static class AvailablePlayServices {
        /**
         * Only the test annotated with this shadow uses it. Returning SUCCESS for any context lets
         * those launches take the path where Play services are present.
         */
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /** The ids and token of an earlier registration, and the shop's record of that device. */
    private Map<String, String> registered(String appID, String utknID) {
        CommonMethods.writeToDefaults(app, "appID", appID);
        CommonMethods.writeToDefaults(app, "utknID", utknID);
        CommonMethods.writeToDefaults(app, "token", "token-" + utknID);
        // The key has the form appID/utknID, the same form later lookups build. The returned map
        // is the record the tests watch for push, lang and token changes.
        Map<String, String> device = new ConcurrentHashMap<>(Map.of("token", "token-" + utknID));
        ShopServer.devices.put(appID + "/" + utknID, device);
        return device;
    }

    /**
     * Each request is a parameter map. Slicing from the saved index and taking "action" gives the
     * calls in send order: after a saved size of 5, it lists the actions of request 5 onward.
     */
    private List<String> actionsSince(int request) {
        return ShopServer.requests.subList(request, ShopServer.requests.size()).stream()
                .map(params -> params.get("action")).collect(Collectors.toList());
    }

    private static CheckBox pushBox(ExpandableListView menu) {
        // The push row is the last group. getChildAt counts laid-out rows, so it matches the group
        // index only while no group is expanded and the list is at the top.
        return menu.getChildAt(menu.getExpandableListAdapter().getGroupCount() - 1).findViewById(R.id.cbPush);
    }

    private void fix(double latitude) {
        // The location carries time 0 and only a latitude. simulateLocation delivers it to
        // listeners registered on GPS, such as MyLocation's listener.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(MainActivityTest.location(LocationManager.GPS_PROVIDER, 0, latitude));
    }

    @Test
    public void pushGroupTurnsPushOffAndOnAtTheShop() throws Exception {
        // Stored ids "push-app" and "4" give the server key push-app/4 and the token token-4.
        Map<String, String> device = registered("push-app", "4");
        ExpandableListView menu = ShopTest.launchWithCategories().findViewById(R.id.navigation_drawer);
        int push = menu.getExpandableListAdapter().getGroupCount() - 1;

        // The stored flag flips as soon as the group is clicked. The server's record and the
        // checkbox change only after the request returns, so those two are polled.
        ShopTest.click(menu, push);
        assertFalse(CommonMethods.getBooleanFromDefaults(app, "pushNotifications"));
        assertTrue(Start.runUntil(() -> "off".equals(device.get("push"))));
        assertTrue(Start.runUntil(() -> !pushBox(menu).isChecked()));

        ShopTest.click(menu, push);
        assertTrue(Start.runUntil(() -> "on".equals(device.get("push"))));
        // Turning push back on must send the stored token, token-4, not a new one.
        assertEquals("token-4", device.get("token"));
        assertTrue(Start.runUntil(() -> pushBox(menu).isChecked()));

        // Ticking the box only stores it.
        pushBox(menu).setChecked(false);
        // Unchecking the box must store false at once, with no request awaited.
        assertFalse(CommonMethods.getBooleanFromDefaults(app, "pushNotifications"));
    }

    @Test
    public void siteLanguageCookieSwitchesTheMenusAndThePushLanguage() throws Exception {
        Map<String, String> device = registered("lang-app", "7");
        MainActivity activity = ShopTest.launchWithCategories();
        ExpandableListView menu = activity.findViewById(R.id.navigation_drawer);

        // The page load makes the app read this cookie. The value nl_NL must switch the stored
        // locale and the device's push language to "nl".
        CookieManager.getInstance().setCookie(MainActivity.COOKIE_DOMAIN, "mobile_lang=nl_NL");
        ShopTest.loadPage(activity);
        assertTrue(Start.runUntil(() -> "nl".equals(CommonMethods.getStringFromDefaults(app, "locale"))));
        assertTrue(Start.runUntil(() -> "nl".equals(device.get("lang"))));
        // The left menu's first group and the account drawer's row 6 must both switch to Dutch
        // labels.
        assertTrue(Start.runUntil(() -> "VERKOPEN".equals(menu.getExpandableListAdapter().getGroup(0))));
        assertEquals("UITLOGGEN", ((ListView) activity.findViewById(R.id.user_drawer)).getAdapter().getItem(6));
    }

    @Test
    public void firstLocationFixRegistersThePushTokenAtTheShop() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The shop can't be reached: the app runs on and stores no ids.
        Start.launch();
        // Stopping the server after launch makes the fix's registration fail. The test waits for
        // the app's log of a null response and then checks that no appID was stored.
        ShopServer.stop();
        fix(45.46);
        assertTrue(Start.runUntil(() -> ShadowLog.getLogsForTag("HomplyTests").stream().anyMatch(log -> log.msg.equals("Response: null"))));
        assertEquals("", CommonMethods.getStringFromDefaults(app, "appID"));

        // Start.launch starts the server again. With no ids stored, this fix must send exactly
        // getAppID, getUtknid and storePhoneToken, in that order.
        MainActivity activity = Start.launch().get();
        int request = ShopServer.requests.size();
        fix(45.46);
        assertTrue(Start.runUntil(() -> actionsSince(request).contains("storePhoneToken")));
        assertEquals(List.of("getAppID", "getUtknid", "storePhoneToken"), actionsSince(request));

        String appID = CommonMethods.getStringFromDefaults(app, "appID");
        Map<String, String> device = ShopServer.devices.get(appID + "/" + CommonMethods.getStringFromDefaults(app, "utknID"));
        // The stored appID must be the one the server keeps for this package. The device record
        // must hold the fix's latitude, 45.46, and the activity's regid as its token.
        assertEquals(ShopServer.apps.get(app.getPackageName()), appID);
        assertEquals("45.46", device.get("latitude"));
        assertEquals(activity.regid, device.get("token"));
        assertEquals(activity.regid, CommonMethods.getStringFromDefaults(app, "token"));
        SharedPreferences gcm = app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        // The registration id is also written to the "MainActivity" preferences along with app
        // version 1. That write can land after the request, so it is polled.
        assertTrue(Start.runUntil(() -> activity.regid.equals(gcm.getString(MainActivity.PROPERTY_REG_ID, ""))));
        assertEquals(1, gcm.getInt("appVersion", 0));

        // With the ids stored, the next start's fix replaces the token.
        Start.launch();
        int again = ShopServer.requests.size();
        fix(41.9);
        assertTrue(Start.runUntil(() -> actionsSince(again).contains("storePhoneToken")));
        // With appID and utknID already stored, no id requests are sent: the old token is removed
        // and the new one stored. Latitude 41.9 replaces 45.46 in the same device record.
        assertEquals(List.of("removePhoneToken", "storePhoneToken"), actionsSince(again));
        assertEquals("41.9", ShopServer.devices.get(appID + "/" + CommonMethods.getStringFromDefaults(app, "utknID")).get("latitude"));
    }

    @Test
    @Config(shadows = AvailablePlayServices.class)
    public void storedRegistrationIsDroppedByANewBuildOrWhenTheShopAsks() throws Exception {
        Map<String, String> device = registered("build-app", "9");
        SharedPreferences gcm = app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        // commit writes synchronously, so the launch sees a registration saved under version 0.
        // Because 0 differs from version 1, the test expects regid to start empty and the token to
        // be removed from the server record.
        gcm.edit().putString(MainActivity.PROPERTY_REG_ID, "token-9").putInt("appVersion", 0).commit();
        MainActivity newBuild = Start.launch().get();
        assertEquals("", newBuild.regid);
        assertTrue(Start.runUntil(() -> !device.containsKey("token")));

        // With the version set to 1, token-9 survives the launch. The pushTokenNeedsToUpdate flag
        // then forces the token to be dropped, and that same launch clears the flag.
        gcm.edit().putInt("appVersion", 1).commit();
        assertEquals("token-9", Start.launch().get().regid);
        CommonMethods.writeToDefaults(app, "pushTokenNeedsToUpdate", true);
        assertEquals("", Start.launch().get().regid);
        assertFalse(CommonMethods.getBooleanFromDefaults(app, "pushTokenNeedsToUpdate"));
    }

    @Test
    public void openedPushIsReportedAndTheNotificationsCleared() throws Exception {
        registered("open-app", "11");
        MainActivity activity = Start.launch().get();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        notifications.notify(1, new Notification());
        int request = ShopServer.requests.size();

        // The empty pushID must send nothing, so the only request is openedPush for push-1. It
        // carries the stored app and utkn ids, and every shown notification must be cleared.
        activity.onNewIntent(new Intent().putExtra("pushID", ""));
        activity.onNewIntent(new Intent().putExtra("pushID", "push-1"));
        assertTrue(Start.runUntil(() -> shadowOf(notifications).size() == 0));
        Map<String, String> opened = ShopServer.requests.get(request);
        assertEquals(List.of("openedPush"), actionsSince(request));
        assertEquals(List.of("push-1", "open-app", "11"), List.of(opened.get("push_id"), opened.get("app_id"), opened.get("utknid")));
    }
}
