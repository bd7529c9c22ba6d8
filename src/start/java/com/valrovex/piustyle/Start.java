package com.valrovex.piustyle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import shop.ShopServer;

/**
 * Starts the app under Robolectric, the phone's stand-in here, against the stand-in shop server,
 * lets it run a few seconds and prints what its screen shows.
 */
@RunWith(Start.Runner.class)
public class Start {

    /**
     * Robolectric with the shop server kept out of its sandboxes, as a server stands outside a
     * phone: tests in another sandbox reach the same server and its record.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("shop").build();
        }
    }

    /**
     * Starts the shop server and MainActivity from the launcher intent, as a phone would. A phone's
     * package always has a signature, which MainActivity reads for the Facebook key hash.
     */
    static ActivityController<MainActivity> launch() throws Exception {
        ShopServer.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("0123456789abcdef")};
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** Runs the main looper, its clock too, until the condition holds, for ten seconds at most. */
    static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = launch().get();
        long end = System.currentTimeMillis() + 4000;
        runUntil(() -> System.currentTimeMillis() > end);

        ActionBar actionBar = activity.getSupportActionBar();
        int options = actionBar.getDisplayOptions();
        System.out.println("== Action bar: title " + ((options & ActionBar.DISPLAY_SHOW_TITLE) != 0 ? "shown" : "hidden")
                + ", logo " + ((options & ActionBar.DISPLAY_SHOW_HOME) != 0 ? "shown" : "hidden")
                + ", menu button " + ((options & ActionBar.DISPLAY_HOME_AS_UP) != 0 ? "shown" : "hidden"));
        Menu menu = activity.menu;
        System.out.println("   actions: " + menu.findItem(R.id.action_cart).getTitle() + " (" + activity.mItemsInCart + " in the cart)"
                + (menu.findItem(R.id.action_profile).isVisible() ? ", " + menu.findItem(R.id.action_profile).getTitle() : ""));

        System.out.println("== Left menu:");
        ExpandableListAdapter groups = ((ExpandableListView) activity.findViewById(R.id.navigation_drawer)).getExpandableListAdapter();
        for (int group = 0; groups != null && group < groups.getGroupCount(); group++) {
            System.out.println("   " + groups.getGroup(group));
            for (int child = 0; child < groups.getChildrenCount(group); child++) {
                System.out.println("      " + groups.getChild(group, child));
            }
        }
        System.out.println("== Account menu:");
        ListAdapter rows = ((ListView) activity.findViewById(R.id.user_drawer)).getAdapter();
        for (int row = 0; row < rows.getCount(); row++) {
            System.out.println("   " + rows.getItem(row));
        }
        WebView store = activity.findViewById(R.id.wvStore);
        System.out.println("== Store page: " + shadowOf(store).getLastLoadedUrl());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("== Dialog: " + (message != null ? message.getText() : dialog));
        }
    }
}
