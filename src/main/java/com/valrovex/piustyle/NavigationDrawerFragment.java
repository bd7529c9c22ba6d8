/*
 * Drawer fragment that builds a two-level expandable menu and reports taps to the hosting activity
 * through NavigationDrawerCallbacks. The first group expands to the category names from the JSON
 * array given to setUp. The middle groups report their own position. The last group flips a stored
 * push-notification flag and posts a token update to the messaging endpoint with Ion. The host
 * activity must implement the callbacks (onAttach checks this). It must call setUp after
 * onCreateView has inflated the list and before any configuration change or options-menu tap,
 * because those use the toggle that setUp creates. updateLocationIfNeeded is separate and only
 * records the first location fix into fields.
 */
package com.valrovex.piustyle;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.valrovex.piustyle.util.CommonMethods;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.idunnololz.widgets.AnimatedExpandableListView;
import com.idunnololz.widgets.CustomDrawerLayout;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NavigationDrawerFragment extends Fragment {

    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * Per the design guidelines, you should show the drawer on launch until the user manually
     * expands it. This shared preference tracks this.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks mCallbacks;
    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Assigned only in setUp; isDrawerOpen and selectItem check for null, so they can run before
     * setUp.
     */
    private CustomDrawerLayout mDrawerLayout;
    /**
     * Inflated in onCreateView; setupMainMenu attaches the adapter to it, which is why setUp must
     * come after the view exists.
     */
    private AnimatedExpandableListView mDrawerListView;
    /**
     * Each element must be a JSON object with a string "name"; its size also drives the child
     * count of group 0 in the adapter.
     */
    public JsonArray mCategories;
    /**
     * The drawer panel, found by the fragment id passed to setUp; every open and close call
     * targets this view.
     */
    private View mFragmentContainerView;

    /**
     * Written by selectItem whatever the level, so after a child tap it holds a category index,
     * not a group index; saved and restored across recreation.
     */
    private int mCurrentSelectedPosition = 0;
    private boolean mFromSavedInstanceState;
    private boolean mUserLearnedDrawer;
    private int mMenuLevel = 0;

    private Toolbar mActionBarToolbar;

    //notifications
    private boolean mPushEnabled;

    //location
    private MyLocation myLocation;
    /**
     * Latches on the first non-null fix so later callbacks cannot overwrite the coordinates.
     */
    boolean found;
    /**
     * Remain 0.0 until a fix arrives.
     */
    double latitude, longitude;

    public NavigationDrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in the flag indicating whether or not the user has demonstrated awareness of the
        // drawer. See PREF_USER_LEARNED_DRAWER for details.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Defaults to false when nothing has been stored yet.
        mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

        // On restore only the position comes back and no callback fires. On a fresh start,
        // selectItem(0, 0) notifies the host already attached in onAttach; mDrawerLayout is still
        // null here, so nothing is closed.
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        } else {
            // Select the default item on a fresh start.
            selectItem(0, mCurrentSelectedPosition);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root must be an AnimatedExpandableListView for this cast; attachToRoot is
        // false because the fragment manager adds the view itself.
        mDrawerListView = (AnimatedExpandableListView) inflater.inflate(
                R.layout.fragment_navigation_drawer, container, false);
        return mDrawerListView;
    }

    private void setupMainMenu(Toolbar toolbar) {

        // Title order carries meaning: index 0 expands to categories, the last index is the push
        // toggle, and every index between them navigates by group position.
        final List<String> mainItems = new ArrayList<String>();

        String currentLanguage = CommonMethods.getStringFromDefaults(getActivity(), "locale");

        // Italian titles are used for "it" and, through the final else, for any other locale
        // value.
        if (currentLanguage.equals("it")) {
            mainItems.add("VENDITA");
            mainItems.add("INVITA");
            mainItems.add("MODASHOP");
            mainItems.add("CUSTOMER SERVICE");
            mainItems.add("NOTIFICHE PUSH");
        } else if (currentLanguage.equals("nl")) {
            mainItems.add("VERKOPEN");
            mainItems.add("UITNODIGEN");
            mainItems.add("MODASHOP");
            mainItems.add("CUSTOMER SERVICE");
            mainItems.add("PUSH-MELDINGEN");
        } else if (currentLanguage.equals("es")) {
            mainItems.add("VENTA");
            mainItems.add("INVITA");
            mainItems.add("MODASHOP");
            mainItems.add("AYUDA");
            mainItems.add("NOTIFICACIONES PUSH");
        } else {
            mainItems.add("VENDITA");
            mainItems.add("INVITA");
            mainItems.add("MODASHOP");
            mainItems.add("CUSTOMER SERVICE");
            mainItems.add("NOTIFICHE PUSH");
        }

        // Only the first title gets a child list; other groups have no entry, which is safe
        // because getRealChildrenCount reports 0 for them and getChild is never asked.
        HashMap<String, List<String>> listDataChild = new HashMap<String, List<String>>();

        List<String> strArry = new ArrayList<String>();

        // Copies names in array order, so child position j maps to mCategories index j.
        for (int j = 0; j < mCategories.size(); ++j) {
            strArry.add(mCategories.get(j).getAsJsonObject().get("name").getAsString());
        }

        listDataChild.put(mainItems.get(0), strArry);

        final MenuListAdapter menuAdapter = new MenuListAdapter(getActivity(), mainItems, listDataChild);

        mDrawerListView.setAdapter(menuAdapter);
        mDrawerListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                // Group 0 expands or collapses with animation and swaps the +/- symbol in its
                // header; returning true stops the list's own expand handling from running as
                // well.
                if (groupPosition == 0) {
                    if (parent.isGroupExpanded(groupPosition)) {
                        ((AnimatedExpandableListView) parent)
                                .collapseGroupWithAnimation(groupPosition);
                        ((TextView) v.findViewById(R.id.tvPlusSymbol)).setText("+");
                    } else {
                        ((AnimatedExpandableListView) parent)
                                .expandGroupWithAnimation(groupPosition);
                        ((TextView) v.findViewById(R.id.tvPlusSymbol)).setText("-");
                    }
                } else if (groupPosition == (mainItems.size() - 1)) {
                    // Flips the stored flag, with true as the default, so a first tap with nothing
                    // stored yields false and sends the "inactive" token.
                    Boolean isNotificationsEnabled = !PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("pushNotifications", true);

                    CommonMethods.writeToDefaults(getActivity(), "pushNotifications", isNotificationsEnabled);

                    toggleNotifications(isNotificationsEnabled);

                    // Redraws the headers so getGroupView sets the checkbox from the newly stored
                    // value.
                    menuAdapter.notifyDataSetChanged();
                } else {
                    // With five titles, groups 1 to 3 land here and are reported as level 0 with
                    // their group position; returning false lets default click handling continue.
                    selectItem(0, groupPosition);
                    return false;
                }

                return true;
            }
        });

        mDrawerListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // A category tap is reported as level 1 with the child position, which is the
                // index into mCategories.
                if (groupPosition == 0) {
                    selectItem(1, childPosition);
                } else {
                    return false;
                }
                return true;
            }
        });
    }

    private void toggleNotifications(Boolean notificationState) {
        Map<String, List<String>> postParams = new HashMap<String, List<String>>();

        // Fallback sent if the package lookup throws.
        String versionName = "1.0";
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Shared base parameters; each value is a two-item list that repeats the key before the
        // value. The locale falls back to "it" when none is stored.
        postParams.put("lang", Arrays.asList("lang", sp.getString("locale", "it")));
        postParams.put("app_version", Arrays.asList("app_version", versionName));
        postParams.put("platform", Arrays.asList("platform", "android"));
        postParams.put("os_version", Arrays.asList("os_version", Build.VERSION.RELEASE));

        String storedAppID = CommonMethods.getStringFromDefaults(getActivity(), "appID");
        String storedUtknID = CommonMethods.getStringFromDefaults(getActivity(), "utknID");

        // Both branches copy the base map so it stays untouched, and they differ only in the
        // token: the literal "inactive" when disabling, the stored token when enabling.
        if (!notificationState) {
            Map<String, List<String>> mNPostParams = new HashMap<String, List<String>>(postParams);
            mNPostParams.put("action", Arrays.asList("action", "updateToken"));
            mNPostParams.put("app_id", Arrays.asList("app_id", storedAppID));
            mNPostParams.put("utknid", Arrays.asList("utknid", storedUtknID));
            mNPostParams.put("token", Arrays.asList("token", "inactive"));

            // Logs parameter names only, not their values.
            Log.d("UpdateToken", "Parameters: " + mNPostParams.keySet());

            Ion.with(getActivity())
                    .load(CommonMethods.MESSAGING_ENDPOINT)
                    .setBodyParameters(mNPostParams)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            // The exception argument is ignored; only the result, possibly null,
                            // is logged.
                            Log.d("UpdateToken", "Response: " + result);
                        }
                    });
        } else {
            Map<String, List<String>> mNPostParams = new HashMap<String, List<String>>(postParams);
            mNPostParams.put("action", Arrays.asList("action", "updateToken"));
            mNPostParams.put("app_id", Arrays.asList("app_id", storedAppID));
            mNPostParams.put("utknid", Arrays.asList("utknid", storedUtknID));
            mNPostParams.put("token", Arrays.asList("token", CommonMethods.getStringFromDefaults(getActivity(), "token")));

            Log.d("UpdateToken", "Parameters: " + mNPostParams.keySet());

            Ion.with(getActivity())
                    .load(CommonMethods.MESSAGING_ENDPOINT)
                    .setBodyParameters(mNPostParams)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            // Same handling as the disable branch: the outcome is only logged.
                            Log.d("UpdateToken", "Response: " + result);
                        }
                    });
        }
    }

    /**
     * A non-null myLocation means a request is in flight, so no second one starts. Because of the
     * found latch, the coordinates still change only once per fragment instance.
     */
    public void updateLocationIfNeeded() {
        //Fetching location
        if (myLocation == null) {
            MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
                @Override
                public void gotLocation(Location location) {
                    if (location != null) {
                        if (!found) {
                            found = true;
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                        }
                    }

                    // Cleared even when the location is null, so a later call can request again.
                    myLocation = null;
                }
            };
            myLocation = new MyLocation();
            myLocation.getLocation(getActivity(), locationResult);
        }
    }

    /**
     * False before setUp, since mDrawerLayout is null then.
     */
    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param actionbar   The Toolbar of the activity.
     * @param fragmentId  The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(Toolbar actionbar, int fragmentId, CustomDrawerLayout drawerLayout, JsonArray categories) {
        // Stored first because setupMainMenu, run at the end of setUp, reads it.
        mCategories = categories;

        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mActionBarToolbar = actionbar;

        // set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                mDrawerLayout,                    /* DrawerLayout object */
                mActionBarToolbar,                /* nav drawer image to replace 'Up' caret */
                R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (!isAdded()) {
                    return;
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // If the fragment is no longer added, the separate user_drawer is closed instead.
                // Otherwise the menu is invalidated, which leads to onCreateOptionsMenu closing
                // user_drawer whenever both drawers are open.
                if (!isAdded()) {
                    mDrawerLayout.closeDrawer(mDrawerLayout.findViewById(R.id.user_drawer));
                } else {
                    getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
                }
            }
        };

        // When the stored flag is false, the drawer icon is hidden and the drawer is locked
        // closed, so swiping cannot open it either.
        boolean enableLeftMenu = CommonMethods.getBooleanFromDefaults(getActivity(), "enable_left_menu");

        if (!enableLeftMenu) {
            mDrawerToggle.setDrawerIndicatorEnabled(false);
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        Log.e(getTag(), "--------");
        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        // Registering the toggle as listener makes the onDrawerOpened and onDrawerClosed overrides
        // above run.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Runs last because it needs both mCategories and the list view from onCreateView.
        setupMainMenu(mActionBarToolbar);
    }


    /**
     * The parameter hides the field of the same name, so only the callback receives the level.
     */
    private void selectItem(int mMenuLevel, int position) {
        mCurrentSelectedPosition = position;

        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        // The callback is skipped after onDetach has cleared it.
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(mMenuLevel, position);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface fails here with a clearer message.
            mCallbacks = (NavigationDrawerCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a selection after detach does not call into the old activity.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // mDrawerToggle is created in setUp, so setUp must have run before a configuration change
        // reaches here.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        View userDrawer = getActivity().findViewById(R.id.user_drawer);

        // Closes the separate user drawer only when both it and this drawer are open.
        if (mDrawerLayout != null && isDrawerOpen() && mDrawerLayout.isDrawerOpen(userDrawer)) {
            mDrawerLayout.closeDrawer(userDrawer);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.e("onOptionsItemSelected", ":: " + item.getItemId());

        // The toggle gets the first chance, handling the drawer icon tap.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        } else if (item.getItemId() == R.id.action_cart) {

            // Looks up the fragment tagged "storeFragment" and loads the cart path for the stored
            // locale into its web view, e.g. locale "nl" gives the path /nl/checkout/cart/.
            MainActivity.PlaceholderFragment fragment = (MainActivity.PlaceholderFragment) getActivity().getSupportFragmentManager().findFragmentByTag("storeFragment");

            fragment.mStoreWebView.loadUrl("https://www.modashop.example/" + CommonMethods.getStringFromDefaults(getActivity(), "locale") + "/checkout/cart/");

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens or closes the drawer depending on its current state.
     */
    public void toggleDrawer() {
        if (isDrawerOpen()) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        } else {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(mFragmentContainerView);
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public static interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int mMenuLevel, int position);
    }

    /**
     * This is a custom adapter.
     */

    public class MenuListAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
        private Context _context;
        private List<String> _listDataHeader; // header titles
        private HashMap<String, List<String>> _listDataChild;

        /**
         * Keeps the caller's lists by reference, so changes to them show after
         * notifyDataSetChanged.
         */
        public MenuListAdapter(Context context, List<String> listDataHeader, HashMap<String, List<String>> listDataChild) {
            this._context = context;
            this._listDataHeader = listDataHeader;
            this._listDataChild = listDataChild;
        }

        @Override
        public int getGroupCount() {
            return this._listDataHeader.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return this._listDataHeader.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosititon) {
            // Finds the child list by group title; only group 0 has one.
            return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                    .get(childPosititon);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are plain positions; hasStableIds returning false tells the list not to rely on
            // them.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {

            // Inflates a fresh row on every call, ignoring convertView, because the last row uses
            // a different layout than the others.
            View header = null;

            LayoutInflater inflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (groupPosition == (_listDataHeader.size() - 1)) {
                header = inflater.inflate(R.layout.menu_notification_item, null);
            } else {
                header = inflater.inflate(R.layout.menu_item, null);
            }

            // Every row but the last shows only its title; the last shows its title plus the push
            // checkbox.
            if (groupPosition < (_listDataHeader.size() - 1)) {
                String headerTitle = (String) getGroup(groupPosition);
                TextView lblListHeader = (TextView) header.findViewById(R.id.tvMenuText);
                lblListHeader.setText(headerTitle);

            } else {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

                TextView tvItemText = (TextView) header.findViewById(R.id.tvMenuText);
                tvItemText.setText(_listDataHeader.get(groupPosition));

                CheckBox cbPush = (CheckBox) header.findViewById(R.id.cbPush);

                // Ticking the box only rewrites the stored flag; the server update is sent only
                // from the group click handler.
                cbPush.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        CommonMethods.writeToDefaults(getActivity(), "pushNotifications", isChecked);
                    }
                });

                // The listener is attached first, so restoring the stored state can fire it and
                // write the same value back.
                cbPush.setChecked(sp.getBoolean("pushNotifications", true));
            }

            return header;
        }

        @Override
        public View getRealChildView(int groupPosition, int childPosition,
                                     boolean isLastChild, View convertView, ViewGroup parent) {

            final String childText = (String) getChild(groupPosition, childPosition);

            // Reuses a recycled child row when the list offers one.
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) this._context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.menu_item, null);
            }

            // Converts 80dp to pixels; at density 2.0 this is 160px, the bullet width that indents
            // child rows.
            int indentWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());

            TextView tvItemText = (TextView) convertView.findViewById(R.id.tvMenuText);
            View tvBullet = convertView.findViewById(R.id.tvBullet);
            TextView tvPlusSymbol = (TextView) convertView.findViewById(R.id.tvPlusSymbol);

            tvBullet.getLayoutParams().width = indentWidth;

            // INVISIBLE rather than GONE keeps the symbol's space, so child text stays aligned.
            tvPlusSymbol.setVisibility(View.INVISIBLE);

            tvItemText.setText(childText);

            return convertView;
        }

        @Override
        public int getRealChildrenCount(int groupPosition) {
            // Only group 0 has children; the count comes from mCategories, the same array strArry
            // was built from in setupMainMenu.
            switch (groupPosition) {
                case 0:
                    return mCategories.size();
                default:
                    return 0;
            }
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children must be selectable for onChildClick to fire.
            return true;
        }
    }
}
