/*
 * Robolectric tests drive MainActivity against ShopServer, whose static dataDir decides which
 * setup and category files the app receives. Each test launches through Start.launch and then
 * polls with Start.runUntil until the asynchronous answers reach the views. It then checks drawer
 * lock modes, action bar display options, the category list, the WebView's last URL, the cart
 * badge and location updates. Because dataDir is shared by every test, a test that points it at a
 * temporary folder relies on serveTheShippedFiles to restore it afterwards.
 */
package com.valrovex.piustyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.location.LocationManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.valrovex.piustyle.util.CommonMethods;
import com.valrovex.piustyle.util.Utils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import shop.ShopServer;

/**
 * The jobs that run on the shop's answers: remote setup, the category menu and the cart.
 */
@RunWith(Start.Runner.class)
public class ShopTest {

    /**
     * Captured when the class loads, before any test reassigns the static field, so it always
     * holds the shipped directory to restore.
     */
    private static final File DATA = ShopServer.dataDir;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Runs after every test, including failing ones, so a temporary data folder never leaks into
     * the next test; the TemporaryFolder rule deletes the folder itself.
     */
    @After
    public void serveTheShippedFiles() {
        ShopServer.dataDir = DATA;
    }

    /** Launches the app and waits for the category menu. */
    static MainActivity launchWithCategories() throws Exception {
        MainActivity activity = Start.launch().get();
        ExpandableListView menu = activity.findViewById(R.id.navigation_drawer);
        // getChildCount counts laid-out row views, not groups, so this waits until the adapter is
        // set and at least one row is on screen.
        assertTrue(Start.runUntil(() -> menu.getExpandableListAdapter() != null && menu.getChildCount() > 0));
        return activity;
    }

    static void click(ExpandableListView menu, int flatPosition) {
        // flatPosition counts groups and expanded children in one flattened list, while getChildAt
        // takes an index among visible views, hence the subtraction; with the first visible
        // position at 0, flat position 2 is view 2.
        menu.performItemClick(menu.getChildAt(flatPosition - menu.getFirstVisiblePosition()), flatPosition, flatPosition);
    }

    /** A page of the shop loads in the store WebView, as the user browses. */
    static void loadPage(MainActivity activity) {
        WebView store = activity.findViewById(R.id.wvStore);
        // Must come before loadUrl: it makes later loads run the WebViewClient's start and finish
        // callbacks, as a real page load would.
        shadowOf(store).performSuccessfulPageLoadClientCallbacks();
        store.loadUrl(MainActivity.PIUSTYLE_BASE_URL);
    }

    static String page(MainActivity activity) {
        // Only the URL the shadow recorded is read; nothing is fetched.
        return shadowOf((WebView) activity.findViewById(R.id.wvStore)).getLastLoadedUrl();
    }

    static String updateDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        // Yields an empty string when there is no dialog or it has no standard message view, so
        // callers can use contains without null checks.
        return message == null ? "" : message.getText().toString();
    }

    @Test
    public void remoteSetupTurnsOnTheDrawersOrAsksForAnUpdate() throws Exception {
        // A newer build is out, and the left menu is off: it stays locked closed.
        ShopServer.dataDir = folder.newFolder();
        // The setup asks for version 2.2 with both menus off. Only an English category file exists
        // here, copied from the Italian one, so the menu still loads while the setup differs.
        Files.writeString(new File(ShopServer.dataDir, "setup.json").toPath(),
                "[{\"os\": \"Android\", \"app_version\": 2.2, \"enable_left_menu\": false, \"enable_right_menu\": false}]");
        Files.copy(new File(DATA, "categories.it.json").toPath(), new File(ShopServer.dataDir, "categories.en.json").toPath());
        MainActivity outdated = Start.launch().get();
        // The dialog and the drawer fragment appear at different moments, so the wait covers both
        // before the checks run.
        assertTrue(Start.runUntil(() -> updateDialogMessage().contains("aggiornata") && outdated.mNavigationDrawerFragment != null));
        // A non-cancelable dialog cannot be dismissed with back or an outside tap.
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        assertEquals(0, outdated.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, ((DrawerLayout) outdated.findViewById(R.id.drawer_layout)).getDrawerLockMode(GravityCompat.START));

        // Once updated to that build, the app is not asked to update.
        shadowOf(outdated.getPackageManager()).getInternalMutablePackageInfo(outdated.getPackageName()).versionName = "2.2";
        // Set to true beforehand, so the wait below proves that the next launch wrote the server's
        // false value back.
        CommonMethods.writeToDefaults(outdated, "enable_left_menu", true);
        MainActivity updated = Start.launch().get();
        assertTrue(Start.runUntil(() -> !CommonMethods.getBooleanFromDefaults(updated, "enable_left_menu")));
        assertFalse(updateDialogMessage().contains("aggiornata"));

        // The shipped setup: both menus on, no update.
        ShopServer.dataDir = DATA;
        MainActivity activity = Start.launch().get();
        assertTrue(Start.runUntil(() -> CommonMethods.getBooleanFromDefaults(activity, "enable_right_menu")));
        assertTrue(CommonMethods.getBooleanFromDefaults(activity, "enable_left_menu"));
        // The mask also includes DISPLAY_SHOW_TITLE, so this checks that home and up are on and
        // the title is off.
        assertEquals(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP,
                activity.getSupportActionBar().getDisplayOptions() & (ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE));
        assertFalse(updateDialogMessage().contains("aggiornata"));

        // The setup cannot be loaded: the left menu's button shows anyway.
        ShopServer.dataDir = folder.newFolder();
        // The empty folder makes every file request answer 404, so the setup fails to load.
        MainActivity offline = Start.launch().get();
        assertTrue(Start.runUntil(() -> (offline.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0));
        assertEquals(0, offline.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);
    }

    @Test
    public void categoryMenuOpensCategoriesAndShopPages() throws Exception {
        MainActivity activity = launchWithCategories();
        ExpandableListView menu = activity.findViewById(R.id.navigation_drawer);
        // The group label follows the app's locale, which is English by default.
        assertEquals("VENDITA", menu.getExpandableListAdapter().getGroup(0));

        // Flat position 0 is group 0; after it expands, position 2 is its second child.
        click(menu, 0);
        assertTrue(menu.isGroupExpanded(0));
        assertEquals("-", ((TextView) menu.getChildAt(0).findViewById(R.id.tvPlusSymbol)).getText().toString());
        // The result is not asserted; the click below needs the child rows to be laid out.
        Start.runUntil(() -> menu.getChildCount() > 2);
        click(menu, 2);
        assertEquals("https://www.shop.example/en/men.html", page(activity));
        click(menu, 0);
        assertFalse(menu.isGroupExpanded(0));
        assertEquals("+", ((TextView) menu.getChildAt(0).findViewById(R.id.tvPlusSymbol)).getText().toString());

        // With group 0 collapsed again, flat positions 1 to 3 are the following groups.
        click(menu, 1);
        assertEquals(MainActivity.PIUSTYLE_BASE_URL + "en/invitation/", page(activity));
        click(menu, 2);
        assertEquals(MainActivity.PIUSTYLE_BASE_URL + "en/", page(activity));
        click(menu, 3);
        assertEquals(MainActivity.PIUSTYLE_BASE_URL + "en/helpdeskultimate/customer/index", page(activity));

        DrawerLayout drawers = activity.findViewById(R.id.drawer_layout);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // Lets the drawer animation finish before its open state is read.
        MainActivityTest.settle(drawers);
        assertTrue(drawers.isDrawerOpen(GravityCompat.START));

        // No Dutch categories are served: the Italian ones come, under Dutch groups.
        CommonMethods.writeToDefaults(activity, "locale", "nl");
        ExpandableListView dutch = launchWithCategories().findViewById(R.id.navigation_drawer);
        assertEquals("VERKOPEN", dutch.getExpandableListAdapter().getGroup(0));
        assertEquals("DONNA", dutch.getExpandableListAdapter().getChild(0, 0));
    }

    @Test
    public void cartCookieShowsItsCountAndTheCartActionOpensTheCart() throws Exception {
        MainActivity activity = launchWithCategories();

        // A bare cookie is set first, so the count has to be found among several cookies.
        CookieManager.getInstance().setCookie(MainActivity.COOKIE_DOMAIN, "flag");
        CookieManager.getInstance().setCookie(MainActivity.COOKIE_DOMAIN, "cart_quantity_cookie=3");
        loadPage(activity);
        assertTrue(Start.runUntil(() -> ((Utils.BadgeDrawable) activity.icon.findDrawableByLayerId(R.id.ic_badge)).getCount() == 3));

        shadowOf(activity).clickMenuItem(R.id.action_cart);
        assertEquals("https://www.modashop.example/en/checkout/cart/", page(activity));
    }

    @Test
    public void publicDrawerLocationAndToolbarCallsDoWhatTheySay() throws Exception {
        // Granted before launch, so the fragment is allowed to request location updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = launchWithCategories();
        NavigationDrawerFragment drawer = activity.mNavigationDrawerFragment;

        drawer.toggleDrawer();
        MainActivityTest.settle((DrawerLayout) activity.findViewById(R.id.drawer_layout));
        assertTrue(drawer.isDrawerOpen());
        drawer.closeDrawer();
        MainActivityTest.settle((DrawerLayout) activity.findViewById(R.id.drawer_layout));
        assertFalse(drawer.isDrawerOpen());

        LocationManager locations = activity.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Called before the simulated fix so that a listener is registered to receive it.
        drawer.updateLocationIfNeeded();
        shadowOf(locations).simulateLocation(MainActivityTest.location(LocationManager.GPS_PROVIDER, 0, 45.46));
        // Exact double comparison holds because the same literal is passed through unchanged.
        assertTrue(Start.runUntil(() -> drawer.latitude == 45.46));

        activity.restoreToolbar();
        // restoreToolbar clears both the home and the title display options, but the toolbar keeps
        // a navigation icon.
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & (ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE));
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar_actionbar)).getNavigationIcon());
    }
}
