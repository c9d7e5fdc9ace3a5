package com.mitaren.app.memories.activities;

import android.Manifest;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.mitaren.app.memories.AppUtils;
import com.mitaren.app.memories.Bootstrap;
import com.mitaren.app.memories.R;
import com.mitaren.app.memories.activities.callbacks.OnDedicaActionListener;
import com.mitaren.app.memories.activities.home.IntroFragment;
import com.mitaren.app.memories.activities.find.FindBelovedFragment;
import com.mitaren.app.memories.activities.find.FindBelovedResultFragment;
import com.mitaren.app.memories.activities.partner.PartnersFragment;
import com.mitaren.app.memories.activities.preferred.PreferredListFragment;
import com.mitaren.app.memories.data.response.DedicaErrorResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Home screen with the navigation drawer.
 *
 * When launched with a "UUID" extra it also opens the matching find result.
 */

public class HomeActivity extends AppCompatActivity
    implements NavigationView.OnNavigationItemSelectedListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        OnDedicaActionListener,
        FindBelovedFragment.OnFindBelovedInteractionListener {

    private static final String TAG = HomeActivity.class.getName();

    //region Filds
    private int                 backPressCount  = 0;
    private NavigationView      navigationView  = null;
    private GoogleApiClient     googleApiClient = null;

    /**
     * Static, so the state is shared by every instance of this activity. A result stored by
     * onActivityResult waits here until the next onResumeFragments shows it once and clears the
     * flag.
     */
    private static boolean hasScanResult = false;
    private static String _scanResult    = "";
    //endregion

    //region Private methods


    private void uploadLocation(Location location) {
        String address;

        Log.d(TAG, "Location is " + location.toString());

        // Stays null when the geocoder throws, so both catch branches end in the "no address" log
        // and nothing is uploaded.
        List<Address> addresses = null;
        Geocoder geocoder       = new Geocoder(this, Locale.getDefault());
        try {

            // Asks for at most one result. IOException covers an unreachable geocoding backend.
            // IllegalArgumentException covers latitude outside -90..90 or longitude outside
            // -180..180.
            addresses = geocoder.getFromLocation(location.getLatitude(),
                                                 location.getLongitude(),
                                                 1);
        } catch (IOException e) {
            Log.e(TAG, "Errore: ", e);

        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Errore. Latitude = " + location.getLatitude() +
                    ", Longitude = " + location.getLongitude(), e);
        }

        // Handle case where no address was found.
        if (addresses != null && addresses.size() != 0) {
            Address ad = addresses.get(0);

            List<String> addressFragments = new ArrayList<String>();
            // The max index is inclusive and is -1 when the address has no lines. In that case the
            // loop runs zero times and the joined address is an empty string.
            for (int i = 0; i <= ad.getMaxAddressLineIndex(); i++) {
                addressFragments.add(ad.getAddressLine(i));
            }
            address = TextUtils.join(System.getProperty("line.separator"),addressFragments);

            Log.d(TAG, "Address => " + address);

            // Now we save to DB.
            // Each app key gets its own "location" node, and every fix is written under it.
            DatabaseReference locationRef = FirebaseDatabase.getInstance().getReference(String.format("appinstance/%s/location/", AppUtils.getAppId(getApplicationContext())));
            // The key is the two coordinates concatenated with the dots removed. For example,
            // 45.07 and 7.68 give "45.077.68", then "4507768". A minus sign in a coordinate stays
            // in the key.
            String locationId = String.valueOf(location.getLatitude()) + String.valueOf(location.getLongitude());
            locationId = locationId.replace(".", "");

            // Sized for the four fields put below.
            Map<String, Object> obj = new HashMap<>(4);
            obj.put("address", address);
            obj.put("latitude", location.getLatitude());
            obj.put("longitude", location.getLongitude());
            obj.put("timestamp", System.currentTimeMillis());

            // setValue replaces whatever is stored at this key, so a later fix at the same
            // coordinates overwrites the earlier record and its timestamp.
            locationRef.child(locationId).setValue(obj);

        } else {
            Log.e(TAG, "address == null or empty");
        }
    }

    /**
     * The class name is both the tag and the back stack name, so the back stack holds at most one
     * entry per fragment class. If that entry exists, everything above it is popped and the passed
     * instance f is dropped, so its arguments are not applied. The title is only used for logging.
     */
    private void showFragment(Fragment f, String title) {
        String fTag = f.getClass().getName();

        if (! getSupportFragmentManager().popBackStackImmediate(fTag, 0) &&
                getSupportFragmentManager().findFragmentByTag(fTag) == null) {
            getSupportFragmentManager()
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .replace(R.id.home_content_frame, f, fTag)
                .addToBackStack(fTag)
                .commit();
        } else {
            Log.d(TAG, "fragment " + title + "is present");
        }
    }

    private void showFindResultById(String beloved) {

        // An earlier result is popped first, so showFragment adds this new one.
        getSupportFragmentManager().popBackStackImmediate(FindBelovedResultFragment.class.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        showFragment(FindBelovedResultFragment.newInstanceFromScan(beloved),
                String.format("%s / %s", getString(R.string.app_name), getString(R.string.title_fragment_find)));

        navigationView.setCheckedItem(R.id.nav_find);
        setTitle(String.format("%s / %s", getString(R.string.app_name), getString(R.string.title_fragment_find)));
    }

    private void showFindResult(String name, String surname, String birthDay, String deathDay) {

        // An earlier result is popped first, so showFragment adds this new one.
        getSupportFragmentManager().popBackStackImmediate(FindBelovedResultFragment.class.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        showFragment(FindBelovedResultFragment.newInstance(name, surname, birthDay, deathDay),
                String.format("%s / %s", getString(R.string.app_name), getString(R.string.title_fragment_find)));

        navigationView.setCheckedItem(R.id.nav_find);
        setTitle(String.format("%s / %s", getString(R.string.app_name), getString(R.string.title_fragment_find)));
    }

    /**
     * Runs on every back stack change. A fragment not listed here leaves the checked item and
     * title as they were.
     */
    private void updateNavigationState() {
        Fragment fragment = getSupportFragmentManager()
            .findFragmentById(R.id.home_content_frame);

        if (fragment instanceof IntroFragment) {
            navigationView.setCheckedItem(R.id.nav_home);
            setTitle(getString(R.string.app_name));

        } else if (fragment instanceof FindBelovedFragment) {
            navigationView.setCheckedItem(R.id.nav_find);
            setTitle(String.format("%s / %s", getString(R.string.app_name), getString(R.string.title_fragment_find)));

        } else  if (fragment instanceof FindBelovedResultFragment) {
            navigationView.setCheckedItem(R.id.nav_find);
            setTitle(String.format("%s / %s", getString(R.string.app_name), getString(R.string.title_fragment_find)));

        } else if (fragment instanceof PreferredListFragment) {
            navigationView.setCheckedItem(R.id.nav_pref);
            setTitle(R.string.nav_pref);

        } else if (fragment instanceof PartnersFragment) {
            navigationView.setCheckedItem(R.id.nav_partner);
            setTitle("Agenzie convenzionate");
        }
    }

    /**
     * Replaces what the frame holds, without a tag and without a back stack entry, so the intro
     * sits alone at the root. Popping the whole back stack returns to it.
     */
    private void showHomeFragment() {
        Fragment fragment = new IntroFragment();

        getSupportFragmentManager()
            .beginTransaction()
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            .replace(R.id.home_content_frame, fragment)
            .commit();

        // Set here because adding the intro does not change the back stack, so
        // updateNavigationState is not triggered.
        navigationView.setCheckedItem(R.id.nav_home);
        setTitle(getString(R.string.app_name));
    }

    private void showFindFragment() {

        showFragment(FindBelovedFragment.newInstance(),
                String.format("%s / %s", getString(R.string.app_name), getString(R.string.title_fragment_find)));

        navigationView.setCheckedItem(R.id.nav_find);
        setTitle(String.format("%s / %s", getString(R.string.app_name), getString(R.string.title_fragment_find)));
    }

    private void showPreferencesFragment() {

        showFragment(PreferredListFragment.newInstance(),
                getString(R.string.nav_pref));

        navigationView.setCheckedItem(R.id.nav_pref);
        setTitle(getString(R.string.nav_pref));
    }

    private void showPartnersFragment() {
        showFragment(PartnersFragment.newInstance(),
                "Agenzie convenzionate");

        navigationView.setCheckedItem(R.id.nav_partner);
        setTitle("Agenzie convenzionate");
    }

    /**
     * getLastLocation returns null when no fix is cached. In that case nothing is uploaded.
     * Callers call this only after a location permission check.
     */
    private void requestLastLocation() {
        // Request Location
        Location lastLocation = LocationServices
                    .FusedLocationApi.getLastLocation(googleApiClient);

        if (lastLocation == null) {
            Log.e(TAG, "last location is not available");
        } else {
            uploadLocation(lastLocation);
        }
    }
    //endregion

    //region Shows a pending scan result once the fragments are resumed
    @Override
    protected void onResumeFragments() {
        // Fragment transactions are committed here, after the fragment state is restored. Showing
        // the result directly from onActivityResult would run before resume and risk an
        // IllegalStateException for a commit after the state was saved.
        super.onResumeFragments();
        if (hasScanResult) {
            showFindResultById(_scanResult);
            hasScanResult = false;
        }
    }
    //endregion

    //region Implementations [GoogleAPIClient.ConnectionCallbacks]
    @Override
    public void onConnectionSuspended(int i) {

    }
    @Override
    public void onConnected(Bundle bundle) {
        Log.v(TAG, "ON CONNECTED");

        int permCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int permCheckCoarse = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);

        // The location is read when either the fine or the coarse permission is granted. The
        // dialog appears only when both are missing.
        if (permCheck != PackageManager.PERMISSION_GRANTED && permCheckCoarse != PackageManager.PERMISSION_GRANTED) {
            // We need permission!
            Log.d(TAG, "LOCATION PERMISSION NOT GRANTED");

            // The explanation dialog comes before the system prompt. The request code 268 must
            // match the check in onRequestPermissionsResult.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_title_rational_request_location)
                    .setMessage(R.string.dialog_message_reational_request_location)
                    .setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Log.d(TAG, "requesting permission");

                            ActivityCompat.requestPermissions(HomeActivity.this,
                                    new String[]{
                                            Manifest.permission.ACCESS_FINE_LOCATION,
                                            Manifest.permission.ACCESS_COARSE_LOCATION
                                    },
                                    268);
                        }
                    })
                    .create()
                    .show();

        } else {
            Log.d(TAG, "Location permission granted");
            requestLastLocation();
        }
    }
    //endregion

    //region Implementation [GoogleAPICclient.OnConnectionFailedListener]
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }
    //endregion

    //region Implementation [OnDedicaActionListener]
    @Override
    public void onResultError(DedicaErrorResponse errorResponse) {
        String eReason = "";
        Log.w(TAG, String.format("Error in Response: %s", errorResponse.toString()));

        // Codes 2 and 3 share the "server unreachable" message. Any other code, including 0 or
        // negative values, falls to the generic message.
        switch(errorResponse.getErrorCode()) {
            case 1: eReason = getString(R.string.dialog_find_result_error_parameters_missing); break;
            case 2: eReason = getString(R.string.dialog_find_result_error_server_unreachable); break;
            case 3: eReason = getString(R.string.dialog_find_result_error_server_unreachable); break;
            case 4: eReason = getString(R.string.dialog_find_result_error_no_item_found); break;

            default:
                eReason = getString(R.string.dialog_find_result_error_undisclosed_error);
                Log.e(TAG, String.format("Undisclosed error! %s", errorResponse.toString()));
                break;
        }

        // Showing a dialog on a finishing activity can fail, so the error is then only logged.
        if (! isFinishing()) {
           android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            builder.setTitle(R.string.dialog_find_result_error_title)
                    .setMessage(eReason)
                    .setPositiveButton(R.string.dialog_button_ok, null)
                    .setIcon(R.drawable.ic_warning_black_24dp)
                    .show();

        }

        // Calls the superclass directly, which skips this class's drawer and double-press
        // handling. The top back stack entry is popped before the search form is shown again.
        super.onBackPressed();
        showFindFragment();
    }
    //endregion

    //region Implementation [FindBelovedFragment.OnFindBelovedInteractionListener]
    @Override
    public void onSearch(String name, String surname, String birthDay, String deathDay) {
        showFindResult(name, surname, birthDay, deathDay);
    }
    //endregion

    //region Implementation [NavigationView.OnNavigationItemSelectedListener]
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // The whole back stack is popped first, so the home item always returns to a single intro
        // screen.
        if (id == R.id.nav_home) {
            // Clear the back stack
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            showHomeFragment();
        } else if (id == R.id.nav_find) {
            showFindFragment();

        } else if (id == R.id.nav_pref) {
            showPreferencesFragment();

        } else if (id == R.id.nav_help) {
            // Help and contact open separate activities. Unchecking keeps the drawer highlighting
            // the fragment that is still shown.
            item.setChecked(false);

            Intent i = new Intent(this, HelpActivity.class);
            if (AppUtils.isLollipop()) {
                startActivity(i, ActivityOptions.makeSceneTransitionAnimation(this).toBundle());
            } else {
                startActivity(i);
            }

        } else if (id == R.id.nav_partner) {
            showPartnersFragment();
        } else if (id == R.id.nav_contact_us) {
            item.setChecked(false);

            Intent i = new Intent(this, ContactActivity.class);
            if (AppUtils.isLollipop()) {
                startActivity(i, ActivityOptions.makeSceneTransitionAnimation(this).toBundle());
            } else {
                startActivity(i);
            }

        }

        // The drawer is closed after every selection, including those that start another activity.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }
    //endregion

    //region Scan and refresh requests
    @Override
    public void onScanQrCode() {
        try {

            // Request code 1 must match the check in onActivityResult. If no app handles the scan
            // action, the scanner's store page is opened instead. If no store is installed either,
            // an info dialog is shown.
            Intent i = new Intent("com.google.zxing.client.android.SCAN");
            i.putExtra("SCAN_MODE", "QR_CODE_MODE");
            startActivityForResult(i, 1);

        } catch (ActivityNotFoundException anfe) {

            Log.w(TAG, "No activity found for SCAN QRCODE. Let's open market");

            Uri marketUri = Uri.parse("market://details?id=com.google.zxing.client.android");
            Intent i = new Intent(Intent.ACTION_VIEW, marketUri);
            try {
                startActivity(i);
            } catch (ActivityNotFoundException anfe_market) {
                Log.w(TAG, "Market not available");

                if (! isFinishing()) {
                   android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                    builder.setTitle(R.string.dialog_find_result_error_title)
                            .setMessage(R.string.dialog_error_message_no_app_scan_qrcode)
                            .setPositiveButton(R.string.dialog_button_ok, null)
                            .setIcon(R.drawable.ic_info_black_24dp)
                            .show();
                }
            }
        }
    }

    @Override
    public void onRefreshRequested() {
        showPreferencesFragment();
    }
    //endregion

    //region Overrided methods
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 1) {

            // Cleared before each result, so a cancelled scan leaves no stale value. hasScanResult
            // is set only on RESULT_OK.
            _scanResult = "";

            if (resultCode == RESULT_OK) {
                hasScanResult = true;
                _scanResult = data.getStringExtra("SCAN_RESULT");
            } else if (resultCode == RESULT_CANCELED) {
                Log.d(TAG, "REQUEST CANCELED");
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Order of handling: an open drawer is closed first. With fragments on the back stack,
        // back pops one. At the root, the first press shows a toast and the second press exits.
        // Any other back action resets the counter, so the two presses must be consecutive. There
        // is no time limit between them.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {

            drawer.closeDrawer(Gravity.START);
            backPressCount = 0;

        } else {

            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                backPressCount = 0;
                super.onBackPressed();
            } else {
                if (backPressCount > 0) {
                    backPressCount = 0;
                    super.onBackPressed();
                } else {
                    backPressCount++;
                    Toast.makeText(this, R.string.toast_press_again_to_exit, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        Bootstrap.initialize(getApplicationContext());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Only on first creation. After a recreation the fragment manager restores the fragments
        // and the back stack, so adding the intro again would stack a second one.
        if (savedInstanceState == null) {

            // check if there's something at the launch!
            if (getIntent() != null && getIntent().getExtras() != null) {

                String uuid = getIntent().getExtras().getString("UUID");

                if (AppUtils.isNullOrEmpty(uuid)) {
                    showHomeFragment();
                } else {
                    // The intro is added first so the result is pushed over it, and back from the
                    // result returns to the intro.
                    showHomeFragment();
                    showFindResultById(uuid);
                }
            } else {
                showHomeFragment();
            }
        }

        // Keep the navigation state in sync with the back stack.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                updateNavigationState();
            }
        });

        // Let's buid asynch the GoogleApiClient!
        new Thread("GoogleAPIClientCreation") {
            public void run() {
                // googleApiClient stays null until this thread assigns it. onStop checks for null
                // for that reason.
                if (googleApiClient == null) {
                    googleApiClient = new GoogleApiClient.Builder(HomeActivity.this)
                            .addConnectionCallbacks(HomeActivity.this)
                            .addOnConnectionFailedListener(HomeActivity.this)
                            .addApi(LocationServices.API)
                            .build();
                }
                googleApiClient.connect();
            }
        }.start();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;

        if (item.getItemId() == R.id.action_admin) {

            Intent i = new Intent(this, AdminActivity.class);
            if (AppUtils.isLollipop()) {
                startActivity(i, ActivityOptions.makeSceneTransitionAnimation(this).toBundle());
            } else {
                startActivity(i);
            }

            result = true;
        } else {

            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, which is fine location in the requested order. Empty
        // grantResults, as from an interrupted request, are ignored.
        if (requestCode == 268 &&
                (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            Log.d(TAG, "location permission granted");
            requestLastLocation();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reconnects after onStop. The first connect comes from the thread started in onCreate.
        if (googleApiClient != null) {
            googleApiClient.connect();
        }
    }

    @Override
    protected void onStop() {

        // Disconnecting on stop stops location callbacks while the activity is not visible.
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }

        super.onStop();
    }
    //endregion



}
