/*
 * Hosts the shop's WebView storefront and wires it to two side drawers, an options menu with a
 * cart badge, a remote setup file, location lookup and push-token registration with a messaging
 * endpoint. onCreate loads the setup file and the category list (each asynchronously), prepares
 * GCM state and sets up the user drawer; onStart asks for fine location, and the first fix
 * triggers registerInBackground, which obtains a GCM id and posts it with the coordinates through
 * a chain of Ion requests. Drawer and menu callbacks load shop paths into the WebView held by the
 * nested PlaceholderFragment, found by the tag "storeFragment". That fragment reads the site's
 * cookies after each page to update the cart count and, on a language change, the stored locale,
 * categories and push-token language. Most state is shared through activity fields and
 * CommonMethods defaults such as "locale", "appID", "utknID" and "token".
 */
package com.valrovex.piustyle;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.valrovex.piustyle.util.CommonMethods;
import com.valrovex.piustyle.util.Utils;
import com.facebook.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.idunnololz.widgets.CustomDrawerLayout;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class MainActivity extends AppCompatActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks, UserDrawerFragment.UserDrawerCallbacks {
    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    public NavigationDrawerFragment mNavigationDrawerFragment;
    /**
     * Host passed to CookieManager.getCookie when reading the cart and language cookies after each
     * page load.
     */
    public static final String COOKIE_DOMAIN = "www.shop.example";
    /**
     * Prefix for every shop page; callers append the stored locale code and a path, so a locale of
     * "en" followed by "/customer/account/" gives the account page for that language.
     */
    public static final String PIUSTYLE_BASE_URL = "https://www.shop.example/";

    /**
     * Never assigned in the shown code; the toolbar is reached through getSupportActionBar()
     * instead.
     */
    ActionBar actionBar;
    private Toolbar mActionBarToolbar;

    /**
     * Category list from the categories JSON, set only in updateCategories' callbacks; level-1
     * drawer positions index into it, so it must be loaded before such a selection.
     */
    private JsonArray mCategories;

    /**
     * Cart count shown as the badge on the cart icon; PlaceholderFragment sets it from the
     * cart_quantity_cookie value and then invalidates the menu so onCreateOptionsMenu redraws the
     * badge.
     */
    public int mItemsInCart = 0;
    MenuItem mCartMenuItem;
    MenuItem mProfileMenuItem;

    /**
     * Right-hand drawer, looked up and set up at the end of onCreate; the menu and cookie handlers
     * call it and assume it is present.
     */
    private UserDrawerFragment mUserDrawerFragment;

    Menu menu;
    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    Context context;
    /**
     * Passed to gcm.register in registerInBackground as the sender id.
     */
    String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Lazily created in onCreate when Play services are available, or in registerInBackground if
     * still null.
     */
    GoogleCloudMessaging gcm;
    AtomicInteger msgId = new AtomicInteger();
    SharedPreferences prefs;
    /**
     * Current GCM registration id; read later by the async callbacks of
     * sendRegistrationIdToBackend, so they post whatever value the field holds when they run.
     */
    String regid;
    /**
     * Non-null only while a location request is in flight; cleared by the location callback and by
     * onPause, which lets updateLocationIfNeeded start a new request.
     */
    private MyLocation myLocation;
    /**
     * Set on the first non-null location and never reset, so registration is triggered at most
     * once per activity instance even though onStart may request location again.
     */
    boolean found;
    /**
     * Coordinates from the first location fix, 0.0 until then; sent with storePhoneToken in
     * sendRegistrationIdToBackend.
     */
    double latitude;
    double longitude;

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;

    /**
     * Reads the field context, so it can only run after onCreate has assigned it, which holds for
     * its caller onStart.
     */
    private boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * When the platform says a rationale should be shown, only the toast appears and no request is
     * made, so the system dialog does not come up again in that case.
     */
    private void requestPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            Toast.makeText(this, "Il permesso GPS ci permette di accedere ai dati di localizzazione. Si prega di consentire in Impostazioni app per funzionalità aggiuntive.", Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Only reports the outcome with a toast; a grant does not start a location fetch here, that
     * happens on the next onStart when checkPermission returns true.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // An empty grantResults array, as when the request is interrupted, is treated as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Permesso accordato, Ora è possibile accedere ai dati di localizzazione.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, "Autorizzazione negata, non è possibile accedere ai dati di localizzazione.", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Handles an intent delivered to the already running activity; only intents with a non-empty
     * "pushID" extra are reported, all others are ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent.getStringExtra("pushID") != null && !intent.getStringExtra("pushID").equals("")) {
            Log.d("NotificationDebug", "Coming from a notification");
            String appVersion = "1.0";
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                appVersion = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Common fields sent with every messaging request: language from the "locale"
            // preference (defaulting to "it"), the installed versionName (defaulting to "1.0" if
            // lookup fails), the platform and the Android release; each map value lists the field
            // name and then its value.
            HashMap<String, List<String>> globalParameters = new HashMap<String, List<String>>();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            globalParameters.put("lang", Arrays.asList("lang", preferences.getString("locale", "it")));
            globalParameters.put("app_version", Arrays.asList("app_version", appVersion));
            globalParameters.put("platform", Arrays.asList("platform", "android"));
            globalParameters.put("os_version", Arrays.asList("os_version", Build.VERSION.RELEASE));

            // Copies the common fields and adds the openedPush action with the stored app and
            // utknid ids and the push id from the intent.
            HashMap<String, List<String>> parameters = new HashMap<String, List<String>>(globalParameters);
            parameters.put("action", Arrays.asList("action", "openedPush"));
            parameters.put("app_id", Arrays.asList("app_id", CommonMethods.getStringFromDefaults(this, "appID")));
            parameters.put("utknid", Arrays.asList("utknid", CommonMethods.getStringFromDefaults(this, "utknID")));
            parameters.put("push_id", Arrays.asList("push_id", intent.getStringExtra("pushID")));

            // The callback runs whether the request succeeded or not and clears every notification
            // posted by the app.
            Ion.with(this).load(CommonMethods.MESSAGING_ENDPOINT)
                    .setBodyParameters(parameters)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
                        }
                    });
        }
    }

    /**
     * Runs on every return to the foreground, so a missing or outdated Play services install shows
     * its error dialog each time, and the Facebook app-events session is activated with the app_id
     * string resource.
     */
    @Override
    protected void onResume() {
        super.onResume();
        checkPlayServices();
        AppEventsLogger.activateApp(this, getString(R.string.app_id));
    }

    /**
     * Returns true only when Play services report SUCCESS; for recoverable errors it also shows
     * the resolution dialog, for others it returns false silently.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Returns the saved GCM id only if it was stored by the currently installed versionCode; an
     * empty result means the caller must register again.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            return "";
        }

        // Integer.MIN_VALUE as the default guarantees a mismatch when no version was ever stored
        // next to an id.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        // After an app update the old token is first removed on the push server, fire-and-forget,
        // and then treated as absent.
        if (registeredVersion != currentVersion) {
            // Also remove old registration from push server.
            HashMap<String, List<String>> globalParameters = new HashMap<String, List<String>>();
            String appVersion = "1.0";
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                appVersion = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            globalParameters.put("lang", Arrays.asList("lang", preferences.getString("locale", "it")));
            globalParameters.put("app_version", Arrays.asList("app_version", appVersion));
            globalParameters.put("platform", Arrays.asList("platform", "android"));
            globalParameters.put("os_version", Arrays.asList("os_version", Build.VERSION.RELEASE));

            HashMap<String, List<String>> parameters = new HashMap<String, List<String>>(globalParameters);
            parameters.put("action", Arrays.asList("action", "removePhoneToken"));
            parameters.put("token", Arrays.asList("token", registrationId));
            parameters.put("app_id", Arrays.asList("app_id", CommonMethods.getStringFromDefaults(this, "appID")));
            parameters.put("utknid", Arrays.asList("utknid", CommonMethods.getStringFromDefaults(this, "utknID")));

            Ion.with(this).load(CommonMethods.MESSAGING_ENDPOINT)
                    .setBodyParameters(parameters)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            Log.d("NotificationDebug", "Result: " + result);
                        }
                    });
            // The stale id stays in preferences; it is replaced only when storeRegistrationId
            // writes a new one.
            return "";
        }
        return registrationId;
    }

    /**
     * Uses versionCode, not versionName, so every new build code invalidates the stored
     * registration; a missing package is turned into an unchecked RuntimeException.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * A private preference file named after this class holds the GCM id and the versionCode it was
     * registered with.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        return getSharedPreferences(MainActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * Saves the id together with the current versionCode, which getRegistrationId compares on the
     * next launch.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit() writes synchronously; this is acceptable because the only shown caller runs on
        // the AsyncTask worker thread.
        editor.commit();
    }

    /**
     * Sends the current regid to the messaging endpoint; the path depends on whether an app id and
     * a utknid are already stored. Without both, it first asks for an app id, then a utknid, then
     * stores the token; with both, it removes the old token and then stores the new one. Every
     * step is an asynchronous Ion request started from the previous one's callback.
     */
    private void sendRegistrationIdToBackend() {
        String appVersion = "1.0";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Declared final because the nested callbacks copy it into the parameters of each later
        // request.
        final HashMap<String, List<String>> globalParameters = new HashMap<String, List<String>>();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        globalParameters.put("lang", Arrays.asList("lang", preferences.getString("locale", "it")));
        globalParameters.put("app_version", Arrays.asList("app_version", appVersion));
        globalParameters.put("platform", Arrays.asList("platform", "android"));
        globalParameters.put("os_version", Arrays.asList("os_version", Build.VERSION.RELEASE));
        final String appID = CommonMethods.getStringFromDefaults(this, "appID");
        final String utknID = CommonMethods.getStringFromDefaults(this, "utknID");
        // A missing value for either id sends the device through the full id discovery chain, even
        // if the other one is stored.
        if (appID.equals("") || utknID.equals("")) {
            HashMap<String, List<String>> parameters = new HashMap<String, List<String>>(globalParameters);
            parameters.put("action", Arrays.asList("action", "getAppID"));
            parameters.put("bundle_id", Arrays.asList("bundle_id", getPackageName()));

            Log.d("HomplyTests", "Parameters: " + parameters);
            // Step one: ask the endpoint for an app id for this package name.
            Ion.with(this).load(CommonMethods.MESSAGING_ENDPOINT)
                    .setBodyParameters(parameters)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            Log.d("HomplyTests", "Response: " + result);
                            if (e != null) {
                                Log.d("HomplyError", "Error: " + e);
                                return;
                            }
                            // The response's status decides the branch; 0 carries an errors object
                            // with a description that is only logged, and the chain stops there.
                            int status = result.get("status").getAsInt();
                            switch (status) {
                                case 0: // 0 -> error, anything else -> success
                                    JsonObject errors = result.getAsJsonObject("errors");
                                    String error = errors.get("description").getAsString();
                                    Log.d("HomplyError", "Error: " + error);
                                    break;
                                default:
                                    // Shadows the outer appID, which was empty, with the
                                    // server-assigned one used in the next two requests.
                                    final String appID = result.getAsJsonObject("data").get("app_id").getAsString();
                                    HashMap<String, List<String>> parameters = new HashMap<String, List<String>>(globalParameters);
                                    parameters.put("action", Arrays.asList("action", "getUtknid"));
                                    parameters.put("request", Arrays.asList("request", "1"));
                                    // Step two: request a utknid; this request carries only the
                                    // common fields plus action and request, not the app id.
                                    Ion.with(MainActivity.this).load(CommonMethods.MESSAGING_ENDPOINT)
                                            .setBodyParameters(parameters)
                                            .asJsonObject()
                                            .setCallback(new FutureCallback<JsonObject>() {
                                                @Override
                                                public void onCompleted(Exception e, JsonObject result) {
                                                    Log.d("HomplyTests", "Result: " + result);
                                                    if (e != null) {
                                                        Log.d("HomplyError", "Error: " + e);
                                                        return;
                                                    }
                                                    // Shadows the outer utknID for the final
                                                    // storePhoneToken request.
                                                    final String utknID = result.getAsJsonObject("data").get("utknid").getAsString();

                                                    // The token is saved locally before storePhoneToken
                                                    // is sent, so the cookie handler's updateToken uses
                                                    // it even if the store request later fails.
                                                    CommonMethods.writeToDefaults(MainActivity.this, "token", regid);
                                                    HashMap<String, List<String>> parameters = new HashMap<String, List<String>>(globalParameters);
                                                    parameters.put("action", Arrays.asList("action", "storePhoneToken"));
                                                    parameters.put("app_id", Arrays.asList("app_id", appID));
                                                    parameters.put("utknid", Arrays.asList("utknid", utknID));
                                                    parameters.put("token", Arrays.asList("token", regid));
                                                    parameters.put("latitude", Arrays.asList("latitude", String.valueOf(latitude)));
                                                    parameters.put("longitude", Arrays.asList("longitude", String.valueOf(longitude)));

                                                    // Both ids are persisted only after the whole chain
                                                    // succeeded, so a failure earlier leaves them empty
                                                    // and the next registration runs discovery again.
                                                    CommonMethods.writeToDefaults(MainActivity.this, "appID", appID);
                                                    CommonMethods.writeToDefaults(MainActivity.this, "utknID", utknID);

                                                    Ion.with(MainActivity.this).load(CommonMethods.MESSAGING_ENDPOINT)
                                                            .setBodyParameters(parameters)
                                                            .asJsonObject()
                                                            .setCallback(new FutureCallback<JsonObject>() {
                                                                @Override
                                                                public void onCompleted(Exception e, JsonObject result) {
                                                                    Log.d("HomplyTests", "Result: " + result);
                                                                }
                                                            });
                                                }
                                            });
                                    break;
                            }
                        }
                    });
        } else {
            // Known ids: the removePhoneToken request carries app_id and utknid but no token
            // field.
            HashMap<String, List<String>> parameters = new HashMap<String, List<String>>(globalParameters);
            parameters.put("action", Arrays.asList("action", "removePhoneToken"));
            parameters.put("app_id", Arrays.asList("app_id", appID));
            parameters.put("utknid", Arrays.asList("utknid", utknID));

            // The callback ignores the error argument, so storePhoneToken is sent whether the
            // removal succeeded or not.
            Ion.with(this).load(CommonMethods.MESSAGING_ENDPOINT)
                    .setBodyParameters(parameters)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            Log.d("HomplyTests", "Response: " + result);

                            // Same final step as the discovery branch: save the token, re-save the
                            // unchanged ids and store the token with the current coordinates.
                            CommonMethods.writeToDefaults(MainActivity.this, "token", regid);
                            HashMap<String, List<String>> parameters = new HashMap<String, List<String>>(globalParameters);
                            parameters.put("action", Arrays.asList("action", "storePhoneToken"));
                            parameters.put("app_id", Arrays.asList("app_id", appID));
                            parameters.put("utknid", Arrays.asList("utknid", utknID));
                            parameters.put("token", Arrays.asList("token", regid));
                            parameters.put("latitude", Arrays.asList("latitude", String.valueOf(latitude)));
                            parameters.put("longitude", Arrays.asList("longitude", String.valueOf(longitude)));

                            CommonMethods.writeToDefaults(MainActivity.this, "appID", appID);
                            CommonMethods.writeToDefaults(MainActivity.this, "utknID", utknID);

                            Log.d("Fuck", "Parameters: " + parameters);
                            Ion.with(MainActivity.this).load(CommonMethods.MESSAGING_ENDPOINT)
                                    .setBodyParameters(parameters)
                                    .asJsonObject()
                                    .setCallback(new FutureCallback<JsonObject>() {
                                        @Override
                                        public void onCompleted(Exception e, JsonObject result) {
                                            Log.d("HomplyTests", "Result: " + result);
                                        }
                                    });
                        }
                    });
        }
    }

    /**
     * Runs GCM registration off the main thread, then posts the id and saves it locally; an
     * IOException from register or the backend setup only produces a logged error message, and
     * nothing is stored.
     */
    public void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    // gcm is normally created in onCreate; this covers a call when Play services
                    // were unavailable there.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    // gcm.register blocks on the network, which is why the work sits in
                    // doInBackground.
                    regid = gcm.register(SENDER_ID);
                    msg = "Device registered, registration ID=" + regid;

                    // sendRegistrationIdToBackend only starts Ion requests and returns, so
                    // storeRegistrationId runs before the server calls finish; their callbacks
                    // read the regid field assigned just above.
                    sendRegistrationIdToBackend();
                    storeRegistrationId(context, regid);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Log.d("NotificationDebug", msg);
            }
        }.execute(null, null, null);
    }

    /**
     * Order matters here: the toolbar must become the support action bar before the setup callback
     * configures it, and context must be assigned before getRegistrationId and any later code that
     * reads that field, such as onCreateOptionsMenu and checkPermission.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(mActionBarToolbar);
        // Loads the remote setup list asynchronously; the first entry whose os is "android"
        // (case-insensitive) sets the menu flags, the toolbar and possibly the update prompt.
        Ion.with(this).load("https://www.shop.example/var/mobile/setup.json")
                .as(new TypeToken<List<Setup>>() {
                })
                .setCallback(new FutureCallback<List<Setup>>() {
                    @Override
                    public void onCompleted(Exception e, List<Setup> result) {
                        if (e == null) {
                            // Entries with no os are skipped; the loop breaks after the first
                            // android match, so later android entries are ignored.
                            for (Setup setup : result) {
                                if (setup.getOs() == null) {
                                    continue;
                                }
                                if (setup.getOs().toLowerCase(Locale.getDefault()).equals("android")) {
                                    // This is what we want
                                    CommonMethods.writeToDefaults(getApplicationContext(), "enable_left_menu", setup.getEnableLeftMenu());
                                    // Read back in onCreateOptionsMenu to decide whether the
                                    // profile item is visible.
                                    CommonMethods.writeToDefaults(getApplicationContext(), "enable_right_menu", setup.getEnableRightMenu());
                                    // The home button doubles as the left drawer toggle, so it
                                    // shows an up arrow only when the left menu is enabled.
                                    if (getSupportActionBar() != null) {
                                        getSupportActionBar().setDisplayShowHomeEnabled(true);
                                        if (setup.getEnableLeftMenu()) {
                                            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                                        } else {
                                            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                                        }
                                        getSupportActionBar().setDisplayShowTitleEnabled(false);
                                        getSupportActionBar().setIcon(R.drawable.ic_action_logo);
                                        getSupportActionBar().setHomeButtonEnabled(true);
                                    }
                                    // The installed versionName and app_version compare as decimal
                                    // numbers. For example, 2.1 < 2.2 shows the prompt and 2.1 < 2.1
                                    // does not.
                                    String appVersion = null;
                                    try {
                                        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                                        appVersion = pInfo.versionName;
                                    } catch (PackageManager.NameNotFoundException nameNotFound) {
                                        nameNotFound.printStackTrace();
                                    }
                                    // A versionName that is not a plain decimal, such as 1.2.3,
                                    // makes parseDouble throw NumberFormatException inside this
                                    // callback.
                                    if (appVersion != null && Double.parseDouble(appVersion) < setup.getAppVersion()) {
                                        // The dialog cannot be dismissed by back or outside taps,
                                        // so its only action is the store button.
                                        new AlertDialog.Builder(MainActivity.this)
                                                .setTitle(getString(R.string.app_name))
                                                .setMessage("L’applicazione Shop non è aggiornata all’ultima versione disponibile, vai sullo store per aggiornarla!")
                                                .setPositiveButton("Vai allo store", new DialogInterface.OnClickListener() {
                                                    // Tries the Play Store app first and falls back to
                                                    // the web listing when no activity handles market
                                                    // links.
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        final String appPackageName = getPackageName();
                                                        try {
                                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                                        } catch (ActivityNotFoundException anfe) {
                                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                                        }
                                                        dialog.dismiss();
                                                        // Ends the process right after the store is opened,
                                                        // so the outdated version is not used further.
                                                        System.exit(0);
                                                    }
                                                })
                                                .setIcon(R.drawable.ic_launcher)
                                                .setCancelable(false)
                                                .show();
                                    }
                                    break;
                                }
                            }
                        } else {
                            // When the setup file fails to load, the toolbar is configured as if
                            // the left menu were enabled.
                            if (getSupportActionBar() != null) {
                                getSupportActionBar().setDisplayShowHomeEnabled(true);
                                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                                getSupportActionBar().setDisplayShowTitleEnabled(false);
                                getSupportActionBar().setIcon(R.drawable.ic_action_logo);
                                getSupportActionBar().setHomeButtonEnabled(true);
                            }
                        }
                    }
                });
        /*
            Print all hash keys for Facebook Account.
         */
        try {
            // Computes a SHA digest of each signing certificate and logs it in Base64; lookup or
            // digest errors are swallowed without effect on startup.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
        }
        // Starts the category download; the navigation drawer is only set up once it completes.
        updateCategories();
        // The application context is stored rather than the activity, so holders of this field do
        // not keep the activity alive.
        context = getApplicationContext();

        // Register device push notifications.
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            // Reading the id can also send removePhoneToken when the versionCode changed since it
            // was stored.
            regid = getRegistrationId(context);
            // A pending update flag is consumed here, clearing regid so the id is treated as
            // missing.
            if (CommonMethods.getBooleanFromDefaults(this, "pushTokenNeedsToUpdate")) {
                CommonMethods.writeToDefaults(this, "pushTokenNeedsToUpdate", false);
                regid = "";
            }
        }

        // The user drawer exists in the layout, so it is set up synchronously, unlike the
        // navigation drawer which waits for the categories.
        mUserDrawerFragment = (UserDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.user_drawer);
        // Set up the drawer.
        mUserDrawerFragment.setUp(R.id.user_drawer, (CustomDrawerLayout) findViewById(R.id.drawer_layout), mActionBarToolbar);
    }

    /**
     * Chooses the locale (stored value, else the device language, which is then stored), downloads
     * that language's categories and sets up the navigation drawer with them; it runs again
     * whenever the site's language cookie changes.
     */
    private void updateCategories() {
        String locale = CommonMethods.getStringFromDefaults(this, "locale");
        if (locale.equals("")) {
            locale = Locale.getDefault().getLanguage();
            CommonMethods.writeToDefaults(this, "locale", locale);
        }

        // For example a device language of "de" loads categories.de.json; if that fails the
        // callback below retries the Italian file.
        String url = "https://www.shop.example/var/mobile/categories." + locale + ".json";
        Ion.with(MainActivity.this).load(url).asJsonArray()
                .setCallback(new FutureCallback<JsonArray>() {
                    @Override
                    public void onCompleted(Exception e, JsonArray jsonElements) {
                        if (e != null) {
                            // Load Italian categories by default if the specific translation has not been found.
                            String url = "https://www.shop.example/var/mobile/categories.it.json";
                            Ion.with(MainActivity.this).load(url).asJsonArray()
                                    .setCallback(new FutureCallback<JsonArray>() {
                                        @Override
                                        public void onCompleted(Exception e, JsonArray jsonElements) {
                                            if (e != null) {
                                                Log.d("Error", "Details: " + e);
                                                return;
                                            }
                                            // If the Italian fallback also fails, mCategories and
                                            // mNavigationDrawerFragment stay as they were, which
                                            // is null on the first call.
                                            mCategories = jsonElements;
                                            mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
                                            mNavigationDrawerFragment.setUp(mActionBarToolbar, R.id.navigation_drawer, (CustomDrawerLayout) findViewById(R.id.drawer_layout), mCategories);
                                        }
                                    });
                        } else {
                            // The same drawer setup as in the fallback path; setUp receives the
                            // toolbar, the drawer layout and the list.
                            mCategories = jsonElements;
                            mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
                            mNavigationDrawerFragment.setUp(mActionBarToolbar, R.id.navigation_drawer, (CustomDrawerLayout) findViewById(R.id.drawer_layout), mCategories);
                        }
                    }
                });
    }

    /**
     * The first selection only creates the store fragment, with section number position + 1,
     * regardless of level; later selections load a page into its WebView.
     */
    @Override
    public void onNavigationDrawerItemSelected(int level, int position) {
        // The tag "storeFragment" is how every handler in this class finds the page container.
        if (getSupportFragmentManager().findFragmentByTag("storeFragment") == null) {
            // update the main content by replacing fragments
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.container, PlaceholderFragment.newInstance(position + 1), "storeFragment")
                    .commit();
        } else {
            // Selections that arrive before the fragment has created its view are dropped.
            if (((PlaceholderFragment) getSupportFragmentManager().findFragmentByTag("storeFragment")).mStoreWebView == null) {
                return;
            }
            // Level 0 holds fixed shop pages at positions 1 to 3; level 1 indexes into mCategories
            // and loads that entry's url_path as given, without the base URL or locale.
            switch (level) {
                case 0:
                    switch (position) {
                        case 1:
                            ((PlaceholderFragment) getSupportFragmentManager().findFragmentByTag("storeFragment")).mStoreWebView.loadUrl(PIUSTYLE_BASE_URL + CommonMethods.getStringFromDefaults(this, "locale") + "/invitation/");
                            break;
                        case 2:
                            ((PlaceholderFragment) getSupportFragmentManager().findFragmentByTag("storeFragment")).mStoreWebView.loadUrl(PIUSTYLE_BASE_URL + CommonMethods.getStringFromDefaults(this, "locale") + "/");
                            break;
                        case 3:
                            ((PlaceholderFragment) getSupportFragmentManager().findFragmentByTag("storeFragment")).mStoreWebView.loadUrl(PIUSTYLE_BASE_URL + CommonMethods.getStringFromDefaults(this, "locale") + "/helpdeskultimate/customer/index");
                            break;
                    }
                    break;
                case 1:
                    ((PlaceholderFragment) getSupportFragmentManager().findFragmentByTag("storeFragment")).mStoreWebView.loadUrl(mCategories.get(position).getAsJsonObject().get("url_path").getAsString());
                    break;
            }
        }
    }

    /**
     * Hides the home, title and up elements and puts the logo back as the navigation icon.
     */
    public void restoreToolbar() {
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        mActionBarToolbar.setNavigationIcon(R.drawable.ic_action_logo);
    }

    /**
     * Back walks the WebView history first and only leaves the activity when there is none.
     */
    @Override
    public void onBackPressed() {
        Fragment storeFragment = getSupportFragmentManager().findFragmentByTag("storeFragment");
        // When no fragment carries the tag, the press is consumed with no action.
        if (storeFragment instanceof PlaceholderFragment) {
            boolean canGoBack = ((PlaceholderFragment) storeFragment).mStoreWebView.canGoBack();
            if (canGoBack) {
                ((PlaceholderFragment) storeFragment).mStoreWebView.goBack();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Cart icon cached across menu rebuilds; the same LayerDrawable gets its badge count updated
     * each time.
     */
    LayerDrawable icon;

    /**
     * Called again after every supportInvalidateOptionsMenu, which is how a new mItemsInCart value
     * reaches the badge.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        this.menu = menu;
        mCartMenuItem = menu.findItem(R.id.action_cart);
        mProfileMenuItem = menu.findItem(R.id.action_profile);
        // Profile visibility follows the enable_right_menu flag from the setup file.
        if (CommonMethods.getBooleanFromDefaults(getApplicationContext(), "enable_right_menu")) {
            mProfileMenuItem.setVisible(true);
        } else {
            mProfileMenuItem.setVisible(false);
        }
        // Reads the field context, which onCreate assigns before any menu is created.
        if (icon == null) {
            icon = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.ic_menu_cart);
        }
        Utils.setBadgeCount(this, icon, mItemsInCart);
        mCartMenuItem.setIcon(icon);
        return true;
    }

    /**
     * The two drawers are kept mutually exclusive: opening one closes the other.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_profile) {
            mUserDrawerFragment.toggleDrawer();
            if (mNavigationDrawerFragment != null) {
                mNavigationDrawerFragment.closeDrawer();
            }
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            mUserDrawerFragment.closeDrawer();
            if (mNavigationDrawerFragment != null) {
                mNavigationDrawerFragment.toggleDrawer();
            }
            return true;
        }

        // Any other item closes the user drawer before default handling.
        mUserDrawerFragment.closeDrawer();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Positions 0 to 6 map to account pages under the stored locale; any other position does
     * nothing. Each case assumes the store fragment already exists.
     */
    @Override
    public void onUserDrawerItemSelected(int position) {
        switch (position) {
            case 0:
                // Orders
                ((PlaceholderFragment) getSupportFragmentManager().findFragmentByTag("storeFragment")).mStoreWebView.loadUrl(PIUSTYLE_BASE_URL + CommonMethods.getStringFromDefaults(this, "locale") + "/sales/order/history");
                break;
            case 1:
                // Profile info
                ((PlaceholderFragment) getSupportFragmentManager().findFragmentByTag("storeFragment")).mStoreWebView.loadUrl(PIUSTYLE_BASE_URL + CommonMethods.getStringFromDefaults(this, "locale") + "/customer/account/");
                break;
            case 2:
                // Edit profile
                ((PlaceholderFragment) getSupportFragmentManager().findFragmentByTag("storeFragment")).mStoreWebView.loadUrl(PIUSTYLE_BASE_URL + CommonMethods.getStringFromDefaults(this, "locale") + "/customer/account/edit/");
                break;
            case 3:
                // Add address
                ((PlaceholderFragment) getSupportFragmentManager().findFragmentByTag("storeFragment")).mStoreWebView.loadUrl(PIUSTYLE_BASE_URL + CommonMethods.getStringFromDefaults(this, "locale") + "/customer/address/new");
                break;
            case 4:
                // Edit preferences
                ((PlaceholderFragment) getSupportFragmentManager().findFragmentByTag("storeFragment")).mStoreWebView.loadUrl(PIUSTYLE_BASE_URL + CommonMethods.getStringFromDefaults(this, "locale") + "/newsletter/manage/");
                break;
            case 5:
                // Customer support
                ((PlaceholderFragment) getSupportFragmentManager().findFragmentByTag("storeFragment")).mStoreWebView.loadUrl(PIUSTYLE_BASE_URL + CommonMethods.getStringFromDefaults(this, "locale") + "/helpdeskultimate/customer/index");
                break;
            case 6:
                // Logout
                ((PlaceholderFragment) getSupportFragmentManager().findFragmentByTag("storeFragment")).mStoreWebView.loadUrl(PIUSTYLE_BASE_URL + CommonMethods.getStringFromDefaults(this, "locale") + "/customer/account/logout");
                break;
        }
    }

    /**
     * Cancelling here stops the location timer while the activity is in the background; nulling
     * the field lets onStart begin a new request.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (myLocation != null) {
            myLocation.cancelTimer();
            myLocation = null;
        }
    }

    /**
     * Each time the activity becomes visible it either asks for location permission or starts a
     * location fetch.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!checkPermission()) {
            requestPermission();
        } else {
            updateLocationIfNeeded();
        }
    }

    /**
     * Starts one location request unless one is already pending; the callback clears myLocation
     * whether or not a fix arrived.
     */
    public void updateLocationIfNeeded() {
        if (myLocation == null) {
            MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
                @Override
                public void gotLocation(final Location location) {
                    // A null location leaves found false, so a later request can still trigger
                    // registration.
                    if (location != null && !found) {
                        found = true;
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        // The pushNotifications default of true means registration runs until the
                        // user turns it off; the value is also copied into CommonMethods defaults.
                        Boolean state = prefs.getBoolean("pushNotifications", true); // Holds latest value of push notifications state.
                        CommonMethods.writeToDefaults(MainActivity.this, "pushNotifications", state);
                        if (state) {
                            // Clearing regid just before the check makes regid.isEmpty() always
                            // true, so registerInBackground runs whenever push notifications are
                            // enabled.
                            regid = "";
                            // Store a push token together with the coordinates.
                            String appID = CommonMethods.getStringFromDefaults(MainActivity.this, "appID");
                            String utknID = CommonMethods.getStringFromDefaults(MainActivity.this, "utknID");
                            if (regid.isEmpty() || appID.equals("") || utknID.equals("")) {
                                registerInBackground();
                            }
                        }
                    }
                    // We do not need location anymore.
                    myLocation = null;
                }
            };
            // Assigned before getLocation so a second call during the request does not start
            // another one.
            myLocation = new MyLocation();
            myLocation.getLocation(this, locationResult);
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Public so the activity's drawer, menu and back handlers can load pages and read history
         * directly; null until onCreateView runs.
         */
        public WebView mStoreWebView;

        /**
         * Returns a new instance of this fragment for the given section number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            // Stores the section number in the arguments bundle so it survives recreation.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * The empty public constructor lets the framework recreate the fragment from saved state.
         */
        public PlaceholderFragment() {
        }

        /**
         * The annotation covers setLayerType, which is also guarded at runtime by the SDK check
         * below.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);
            // Cookies must be accepted for the cart and language cookies that onPageFinished
            // reads.
            CookieManager.getInstance().setAcceptCookie(true);
            mStoreWebView = (WebView) rootView.findViewById(R.id.wvStore);
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                // Renders the WebView on a hardware layer on API 11 and later.
                mStoreWebView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
            }
            mStoreWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            // Pages are never served from cache, so the cart state comes fresh from the server on
            // each load.
            mStoreWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            mStoreWebView.getSettings().setJavaScriptEnabled(true);
            mStoreWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mStoreWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
            mStoreWebView.requestFocus(View.FOCUS_DOWN);
            // Focus is requested on touch down and up so fields in the page can receive keyboard
            // input; returning false leaves the event to the WebView.
            mStoreWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                            if (!v.hasFocus()) {
                                v.requestFocus();
                            }
                            break;
                    }
                    return false;
                }
            });

            // The client shows and hides the loading indicator around each page and reads cookies
            // once a page finishes.
            mStoreWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // Any SSL error stops that page load.
                    handler.cancel();
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // getView() is checked because page callbacks may arrive after the fragment's
                    // view was destroyed.
                    if (getView() != null) {
                        getView().findViewById(R.id.pbLoadingIndicator).setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    Log.d("Debug", "Loaded " + url);
                    if (getView() != null) {
                        getView().findViewById(R.id.pbLoadingIndicator).setVisibility(View.INVISIBLE);
                    }
                    // Parses the cookie header for the shop host. For example "a=1;
                    // cart_quantity_cookie=3; mobile_lang=en_US" gives a cart count of 3 and a
                    // locale of "en"; the loop stops once both keys have been seen.
                    if (CookieManager.getInstance().getCookie(MainActivity.COOKIE_DOMAIN) != null) {
                        // Some cookies were submitted for this domain.
                        String[] cookies = Pattern.compile(";").split(CookieManager.getInstance().getCookie(MainActivity.COOKIE_DOMAIN));
                        // We are trying to find two cookies. mobile_lang and cart_quantity_cookie.
                        int cookiesFound = 0; // Found 0 cookies at the moment.
                        for (String cookie : cookies) {
                            // Spaces are stripped from the key so the space after each ";" does
                            // not prevent a match.
                            String key = Pattern.compile("=").split(cookie)[0].replaceAll(" ", "");
                            // A cookie without "=" has no value and is skipped.
                            if (Pattern.compile("=").split(cookie).length < 2) {
                                continue;
                            }
                            // Only the text between the first and second "=" is kept as the value.
                            String value = Pattern.compile("=").split(cookie)[1];
                            Log.d("Cookie", "Key: " + key);
                            if (key.equals("cart_quantity_cookie")) {
                                MainActivity mainActivity = (MainActivity) getActivity();
                                // A non-numeric cart value makes Integer.valueOf throw
                                // NumberFormatException in this callback.
                                mainActivity.mItemsInCart = Integer.valueOf(value);
                                // Rebuilds the options menu so the badge shows the new count.
                                getActivity().supportInvalidateOptionsMenu();
                                // Counts matched cookies; the loop ends once both have been
                                // handled.
                                if (++cookiesFound > 1) {
                                    break;
                                }
                            } else if (key.equals("mobile_lang")) {
                                String currentLocale = CommonMethods.getStringFromDefaults(getActivity(), "locale");
                                // Only the language part before "_" is kept, so en_US becomes en.
                                String newLocale = value.split("_")[0];
                                Log.d("mobile_lang:", newLocale);
                                // Only a real change triggers the updates, so identical cookies on
                                // every page do not reload categories or contact the server.
                                if (!currentLocale.equals(newLocale)) {
                                    // Update the value.
                                    CommonMethods.writeToDefaults(getActivity(), "locale", newLocale);
                                    ((MainActivity) getActivity()).updateCategories();
                                    ((MainActivity) getActivity()).mUserDrawerFragment.setupMenu();

                                    // Same common parameters as in the activity, using this
                                    // fragment's activity as the context.
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                    Boolean state = prefs.getBoolean("pushNotifications", true);
                                    final HashMap<String, List<String>> globalParameters = new HashMap<String, List<String>>();
                                    String appVersion = "1.0";
                                    try {
                                        PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                                        appVersion = pInfo.versionName;
                                    } catch (PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                    globalParameters.put("lang", Arrays.asList("lang", prefs.getString("locale", "it")));
                                    globalParameters.put("app_version", Arrays.asList("app_version", appVersion));
                                    globalParameters.put("platform", Arrays.asList("platform", "android"));
                                    globalParameters.put("os_version", Arrays.asList("os_version", Build.VERSION.RELEASE));
                                    final String appID = CommonMethods.getStringFromDefaults(getActivity(), "appID");
                                    final String utknID = CommonMethods.getStringFromDefaults(getActivity(), "utknID");
                                    // The token's language is updated only when push notifications
                                    // are enabled; the request uses the stored token, app id and
                                    // utknid.
                                    if (state) {
                                        // Update the push token's language on our servers.
                                        HashMap<String, List<String>> parameters = new HashMap<String, List<String>>(globalParameters);
                                        parameters.put("action", Arrays.asList("action", "updateToken"));
                                        parameters.put("app_id", Arrays.asList("app_id", appID));
                                        parameters.put("utknid", Arrays.asList("utknid", utknID));
                                        parameters.put("token", Arrays.asList("token", CommonMethods.getStringFromDefaults(getActivity(), "token")));
                                        Log.d("UpdateToken", "Parameters: " + parameters);
                                        Ion.with(getActivity()).load(CommonMethods.MESSAGING_ENDPOINT)
                                                .setBodyParameters(parameters)
                                                .asJsonObject()
                                                .setCallback(new FutureCallback<JsonObject>() {
                                                    @Override
                                                    public void onCompleted(Exception e, JsonObject result) {
                                                        Log.d("UpdateToken", "Response: " + result);
                                                    }
                                                });
                                    }
                                }
                                // Counts the language cookie whether or not the locale changed.
                                if (++cookiesFound > 1) {
                                    break;
                                }
                            }
                        }
                    }
                }
            });
            // Appends a fixed token to the default user agent on every creation of the view.
            mStoreWebView.getSettings().setUserAgentString(mStoreWebView.getSettings().getUserAgentString() + " ps_android_s_v_1_0");
            // A fresh fragment opens the shop home page for the stored locale; a recreated one
            // restores its history instead.
            if (savedInstanceState == null) {
                mStoreWebView.loadUrl(PIUSTYLE_BASE_URL + CommonMethods.getStringFromDefaults(getActivity(), "locale") + "/");
            } else {
                // Restores the history and current page saved by onSaveInstanceState.
                mStoreWebView.restoreState(savedInstanceState);
            }
            return rootView;
        }

        /**
         * Saves the WebView's history so recreation, such as after rotation, keeps the current
         * page.
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Assumes onCreateView has already set mStoreWebView.
            mStoreWebView.saveState(outState);
        }

        /**
         * Only delegates to the superclass.
         */
        @Override
        public void onAttach(Context activity) {
            super.onAttach(activity);
        }
    }
}
