/*
 * Robolectric tests that start MainActivity through Start.launch and check behavior that needs no
 * shop reply. They cover the store WebView's start page, client hooks and history, the account
 * drawer, the location permission and timeout fallback, the Play services dialog and the logged
 * key hash. Every test launches its own activity. Drawer slides are driven by settle, and timed
 * work is driven by idling the main looper's clock.
 */
package com.valrovex.piustyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.arch.lifecycle.Lifecycle;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Base64;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.valrovex.piustyle.util.CommonMethods;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.security.MessageDigest;
import java.time.Duration;

/**
 * The jobs that need no answer from the shop: the app is started as a phone starts it.
 */
@RunWith(Start.Runner.class)
public class MainActivityTest {

    /**
     * This is the start URL for the "en" locale that a fresh launch stores. Account-page URLs are
     * built by appending paths to it.
     */
    private static final String HOME = MainActivity.PIUSTYLE_BASE_URL + "en/";

    /**
     * Lets the drawers' slide run to its end. Robolectric draws no frames, and a drawer moves only
     * when it is drawn, so its scroll step is taken here.
     */
    static void settle(DrawerLayout drawers) {
        // Fifty steps of 16 ms give the slide 800 ms of looper time.
        for (int frame = 0; frame < 50; frame++) {
            drawers.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    @Test
    public void opensTheStorePageInTheDeviceLanguage() throws Exception {
        MainActivity activity = Start.launch().get();

        // RESUMED shows that setup ran the full create, start and resume sequence.
        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("storeFragment") instanceof MainActivity.PlaceholderFragment);
        assertEquals("en", CommonMethods.getStringFromDefaults(activity, "locale"));
        WebView store = activity.findViewById(R.id.wvStore);
        assertEquals(HOME, shadowOf(store).getLastLoadedUrl());
        // The suffix is matched as it stands at the end of the WebView's user agent.
        assertTrue(store.getSettings().getUserAgentString().endsWith(" ps_android_s_v_1_0"));
        assertNotNull(activity.menu.findItem(R.id.action_cart));
        assertNotNull(activity.menu.findItem(R.id.action_profile));
    }

    @Test
    public void profileActionTogglesTheAccountDrawerWhoseRowsOpenAccountPages() throws Exception {
        MainActivity activity = Start.launch().get();
        DrawerLayout drawers = activity.findViewById(R.id.drawer_layout);

        // clickMenuItem goes through the activity's options-item handling, the same path as a tap,
        // so two clicks must open and then close the drawer on the end side.
        shadowOf(activity).clickMenuItem(R.id.action_profile);
        settle(drawers);
        assertTrue(drawers.isDrawerOpen(GravityCompat.END));
        shadowOf(activity).clickMenuItem(R.id.action_profile);
        settle(drawers);
        assertFalse(drawers.isDrawerOpen(GravityCompat.END));

        ListView rows = activity.findViewById(R.id.user_drawer);
        // Row 6 is the last of the seven rows. Its click goes through the list's listener to
        // UserDrawerFragment.selectItem and must load the logout page under HOME.
        rows.performItemClick(null, 6, 6);
        assertEquals(HOME + "customer/account/logout", shadowOf((WebView) activity.findViewById(R.id.wvStore)).getLastLoadedUrl());

        // Rewriting the locale and calling setupMenu again sets a new adapter on the same
        // ListView, so row 6 now holds the Spanish label.
        CommonMethods.writeToDefaults(activity, "locale", "es");
        ((UserDrawerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.user_drawer)).setupMenu();
        assertEquals("CERRAR SESIÓN", rows.getAdapter().getItem(6));
    }

    @Test
    public void storePageShowsLoadingRefusesBadCertificatesAndKeepsItsHistory() throws Exception {
        ActivityController<MainActivity> controller = Start.launch();
        MainActivity activity = controller.get();
        WebView store = activity.findViewById(R.id.wvStore);
        WebViewClient client = shadowOf(store).getWebViewClient();

        // The client hooks are called by hand. A started page must show the progress bar, and a
        // finished one hides it with INVISIBLE, which keeps its space in the layout.
        client.onPageStarted(store, HOME, null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pbLoadingIndicator).getVisibility());
        client.onPageFinished(store, HOME);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.pbLoadingIndicator).getVisibility());

        boolean[] cancelled = {false};
        // The handler only records whether cancel was called, so the test passes only when the
        // client refuses the certificate rather than proceeding.
        client.onReceivedSslError(store, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);

        // Two entries are pushed before recreate, so the restored WebView must come back on the
        // second page. The first back press steps to HOME and keeps the activity, and the second,
        // with no history left, finishes it.
        shadowOf(store).pushEntryToHistory(HOME);
        shadowOf(store).pushEntryToHistory(HOME + "invitation/");
        controller.recreate();
        activity = controller.get();
        assertEquals(HOME + "invitation/", ((WebView) activity.findViewById(R.id.wvStore)).getUrl());
        activity.onBackPressed();
        assertEquals(HOME, ((WebView) activity.findViewById(R.id.wvStore)).getUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void locationPermissionIsAskedForAndItsAnswerToasted() throws Exception {
        MainActivity activity = Start.launch().get();
        // The launch itself must request fine location as the first permission.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        // Request code 1 is the code the activity answers. An empty grant array, which Android
        // sends when a request is cancelled, must count as a denial.
        activity.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Permesso accordato"));
        activity.onRequestPermissionsResult(1, permissions, new int[0]);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Autorizzazione negata"));

        // When a rationale is due, it is toasted instead of asking.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        // A fresh launch is needed because the test expects the rationale check during startup.
        // The new activity must toast and leave no permission request.
        MainActivity again = Start.launch().get();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Il permesso GPS"));
        assertNull(shadowOf(again).getLastRequestedPermission());
    }

    @Test
    public void withoutAFixInTimeTheNewerLastKnownLocationIsUsed() throws Exception {
        MainActivity activity = Start.launch().get();
        // Permission is granted after launch, and only GPS is enabled, so the fix request listens
        // on GPS alone. The network location is still read as last-known.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = activity.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The GPS last fix has time 1000 and the network fix has time 2000, so the fallback must
        // pick the newer network fix and its latitude 41.9.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LocationManager.GPS_PROVIDER, 1000, 45.46));
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(LocationManager.NETWORK_PROVIDER, 2000, 41.9));
        NavigationDrawerFragment drawer = (NavigationDrawerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        drawer.updateLocationIfNeeded();
        // Nineteen seconds stays short of MyLocation's 20 s timeout, so nothing may be found yet.
        // Two more seconds pass the timeout, and its runnable hands over the newer last-known
        // location.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertFalse(drawer.found);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(41.9, drawer.latitude, 0);
    }

    /**
     * Sets only the provider, time and latitude, which are the fields the fallback compares and
     * the tests read. PushTest reuses it too.
     */
    static Location location(String provider, long time, double latitude) {
        Location location = new Location(provider);
        location.setTime(time);
        location.setLatitude(latitude);
        return location;
    }

    @Test
    public void missingPlayServicesShowTheirDialogOnEveryResume() throws Exception {
        ActivityController<MainActivity> controller = Start.launch();
        // With no shadow for Play services, the launch must show their dialog and leave gcm null.
        // A pause and resume must then show a new dialog instance.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(controller.get().gcm);

        controller.pause().resume();
        assertTrue(ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void logsTheFacebookKeyHashOfTheSignature() throws Exception {
        MainActivity activity = Start.launch().get();
        // The hash is rebuilt from the signature set in Start.launch: SHA-1 over its bytes, then
        // Base64 with DEFAULT flags, which end in a newline. The log message must equal it
        // exactly, newline included.
        Signature signature = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0];
        String keyHash = Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest(signature.toByteArray()), Base64.DEFAULT);
        assertEquals(keyHash, ShadowLog.getLogsForTag("KeyHash:").get(0).msg);
    }
}
