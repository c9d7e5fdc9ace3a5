/*
 * Shows the detail screen for one deceased record, whose uuid arrives as an intent extra and is
 * looked up in the local DAO. If the record is missing, only a blocking error dialog is shown, and
 * confirming it finishes the activity. Otherwise onCreate builds the toolbar, the drawer and a
 * three-tab pager, and decides admin mode by whether the local admin key store holds the uuid. It
 * then starts the cover image load and reports the view to Firebase Analytics and the Firebase
 * Realtime Database. Admin edits (dedica, biography, caption, delete, set as main) arrive through
 * listener callbacks, and each runs an AsyncTask that calls the web service with the stored admin
 * token, then pushes the result into the pager's fragments through DetailPagerAdapter. Those
 * callbacks rely on onCreate having already set defuntoUuid, adminToken, viewPager and
 * pagerAdapter.
 */
package com.mitaren.app.memories.activities;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.mitaren.app.memories.AppUtils;
import com.mitaren.app.memories.R;
import com.mitaren.app.memories.activities.dedica.DedicaAddFragment.OnDedicaAddedListener;
import com.mitaren.app.memories.activities.dedica.DedicaListFragment;
import com.mitaren.app.memories.activities.dedica.DefuntoDetailMainFragment;
import com.mitaren.app.memories.activities.dedica.DefuntoDetailPicturesFragment;
import com.mitaren.app.memories.activities.dialogs.TextViewSubmitFragment;
import com.mitaren.app.memories.activities.picture.ShowPictureFragment;
import com.mitaren.app.memories.activities.picture.ShowPictureFragment.PictureActionListener;
import com.mitaren.app.memories.data.response.DedicaErrorResponse;
import com.mitaren.app.memories.data.response.DedicaResponse;
import com.mitaren.app.memories.data.response.ErrorInfo;
import com.mitaren.app.memories.data.response.FotoHashResponse;
import com.mitaren.app.memories.database.AdminKeyDao;
import com.mitaren.app.memories.database.DefuntoDao;
import com.mitaren.app.memories.imageutils.ImageDownloader;
import com.mitaren.app.memories.model.DeceasedCard;
import com.mitaren.app.memories.webservice.ServiceUrls;
import com.mitaren.app.memories.webservice.WebServiceClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Receives callbacks from the navigation drawer, the add-dedica fragment, the picture viewer and
 * the text-submit dialog, so child fragments and dialogs report back here instead of calling the
 * web service themselves.
 */
public class DefuntoDetailActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, OnDedicaAddedListener,
                    PictureActionListener, TextViewSubmitFragment.OnTextViewSubmitInteractionListener {

    /**
     * Intent extra key that openers must use for the uuid read in onCreate.
     */
    public static String DEFUNTO_UUID_EXTRA = "ARG_DEFUNTO_UUID";
    private static final String TAG = "DefuntoDetailActivity";
    /**
     * Request code for PickAndSendPictureActivity; onActivityResult reacts only to results
     * carrying this code.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 2;
    /**
     * Tag used to find an open ShowPictureFragment in updatePictureCaption; it must equal the tag
     * under which that dialog is shown, or its caption is not refreshed.
     */
    private static final String DIALOG_SHOW_PICTURE = "SHOW_PICTURE_DIALOG";
    /**
     * Request codes for TextViewSubmitFragment are echoed back to onTextSubmitted to choose the
     * edited field, so these three must stay distinct from each other; 1 routes to
     * updatePictureCaption.
     */
    private static final int REQUEST_CODE_CAPTION = 1;
    private static final int REQUEST_CODE_BIOGRAFIA = 496;
    private static final int REQUEST_CODE_TRIBUTO = 211;

    private ImageView toolbarImage;
    /**
     * Admin token passed into every admin URL; assigned only when isAdmin is true, so it stays
     * null for ordinary viewers.
     */
    private String adminToken;
    /**
     * Computed once in onCreate and checked by every admin callback; onDedicaAdded and
     * DetailPagerAdapter.getItem query the repository again instead of reading this flag.
     */
    private boolean isAdmin;
    private ViewPager viewPager;
    private DetailPagerAdapter pagerAdapter;
    private String defuntoUuid;
    private DrawerLayout drawerLayout;
    private NavigationView navView;
    private ActionBarDrawerToggle drawerToggle;
    private DefuntoDao defuntoDao;
    private AdminKeyDao adminRepository;
    /**
     * Cached local record; null when the lookup fails, in which case none of the view fields below
     * are assigned.
     */
    private DeceasedCard defunto;
    private Toolbar toolbar;
    /**
     * Formatted full name reused as the window title, the analytics item name and the picker
     * screen title.
     */
    private String title;

    /**
     * Assigned on the background thread started by reportDefuntoView.
     */
    private FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_defunto_detail);
        defuntoUuid = getIntent().getStringExtra(DEFUNTO_UUID_EXTRA);
        Log.d(TAG, "Defunto UUID obtained from intent: " + defuntoUuid);

        defuntoDao = DefuntoDao.getInstance(getApplicationContext());
        adminRepository = AdminKeyDao.getInstance(getApplicationContext());
        // Local database lookup; a null result selects the error-dialog branch below.
        defunto = defuntoDao.getDefunto(defuntoUuid);

        // The dialog is not cancelable, so the only way out is OK, which finishes the activity;
        // the rest of setup is skipped in this branch.
        if (defunto == null) {
            Log.e(TAG, String.format("It is not possible to find the defunto with %s in the DB", defuntoUuid));
            new AlertDialog.Builder(this).setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).setTitle(R.string.dialog_error_title).setMessage(R.string.dialog_error_opening_defunto_detail_message).setIcon(R.drawable.ic_warning_black_24dp).setCancelable(false).show();
        }
        else {

            // The format string receives the first name, then the surname.
            title = String.format(getString(R.string.activity_defunto_detail_title_format), defunto.getNome(), defunto.getCognome());
            setTitle(title);

            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            // The toggle links the drawer to the toolbar's navigation button, and syncState aligns
            // the indicator with the drawer's current open or closed state.
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawerLayout.addDrawerListener(drawerToggle);
            drawerToggle.syncState();

            navView = (NavigationView) findViewById(R.id.nav_view);
            navView.setNavigationItemSelectedListener(this);

            viewPager = (ViewPager) findViewById(R.id.defunto_detail_pager);

            // The adapter is attached before setupWithViewPager so TabLayout can build its tabs
            // from getPageTitle.
            pagerAdapter = new DetailPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);

            TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
            tabLayout.setupWithViewPager(viewPager);

            // Admin status means the local key store holds an entry for this uuid.
            // updateNavigationMode must run after drawerLayout, drawerToggle and toolbar are
            // assigned, because it uses all three.
            isAdmin = adminRepository.hasDefunto(defuntoUuid);
            updateNavigationMode(isAdmin);

            // The token is only read for admins, so adminToken stays null otherwise.
            if (isAdmin)
                adminToken = adminRepository.getAdminKey(defuntoUuid);


            toolbarImage = (ImageView) findViewById(R.id.imgDefuntoToolbar);
            // loadToolbarImage skips the load when toolbarImage is null, so the view must be
            // looked up first.
            loadToolbarImage();

            // The progress bar is hidden as soon as the local setup ends, without waiting for the
            // cover image.
            findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);

            // Reporting happens only on the success branch, so a missing record is never counted
            // as a view.
            reportDefuntoView(title);
        }
    }

    /**
     * Runs analytics and database writes on a plain background thread so they do not delay the UI.
     * It logs a VIEW_ITEM event and appends one click record per opening; for uuid "abc" the
     * record goes under "report/defunto/abc/clicks".
     */
    private void reportDefuntoView(final String defuntoNome) {
        new Thread("REPORT_DEFUNTO") {
            @Override
            public void run() {
                analytics = FirebaseAnalytics.getInstance(DefuntoDetailActivity.this);
                Bundle defuntoBundle = new Bundle();
                defuntoBundle.putString(FirebaseAnalytics.Param.ITEM_ID, defuntoUuid);
                defuntoBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, defuntoNome);
                defuntoBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "defunto");
                defuntoBundle.putString("APP_KEY", AppUtils.getAppId(DefuntoDetailActivity.this));
                analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, defuntoBundle);

                DatabaseReference reference = FirebaseDatabase.getInstance().getReference(String.format("report/defunto/%s/clicks", defuntoUuid));
                // push() creates a new unique child key, so every view adds a separate record
                // instead of overwriting the previous one.
                String keyId = reference.push().getKey();

                // Capacity 2 fits the two entries written below; the timestamp is in milliseconds
                // since the epoch.
                Map<String, Object> hashMap = new HashMap<String, Object>(2);
                hashMap.put("appKey", AppUtils.getAppId(DefuntoDetailActivity.this));
                hashMap.put("timestamp", System.currentTimeMillis());
                reference.child(keyId).setValue(hashMap);
            }
        }.start();
    }


    /**
     * Uses the serial executor, so repeated calls, such as after setting a new main picture, run
     * one after another and the latest request finishes last.
     */
    private void loadToolbarImage() {
        if (toolbarImage != null){
            new CoverLoadTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    /**
     * Dispatches on the request code that the dialog echoes back; value is the submitted text, and
     * externalData is read only for captions, where it must carry "hash" and may carry "position".
     */
    @Override
    public void onTextSubmitted(int requestCode, final String value, Bundle externalData) {

        if (requestCode == REQUEST_CODE_CAPTION) {
            updatePictureCaption(value, externalData);

        }
        else if (requestCode == REQUEST_CODE_TRIBUTO) {
            // Edits are refused, with only a log entry, when the user is not admin.
            if (!isAdmin)
                Log.wtf(TAG, "User cannot admin defunto. Why invoked this method??");
            else {
                if (defunto != null) {
                    // An unchanged dedica skips the network call entirely.
                    if (value.equals(defunto.getDedica()))
                        Log.d(TAG, "Same dedica. No update required");
                    else {
                        // onPreExecute shows a modal progress dialog, doInBackground issues the
                        // request, and onPostExecute dismisses the dialog before branching, so it
                        // is closed on both success and failure.
                        new AsyncTask<Void, Void, ErrorInfo>() {

                            private ProgressDialog progressDialog;

                            @Override
                            protected ErrorInfo doInBackground(Void... params) {
                                // The dedica text is passed to the URL builder. The biografia
                                // below is instead sent as the object given to postJson.
                                String urlString = ServiceUrls.buildDedicaLapideUrl(defuntoUuid, adminToken, value);
                                return WebServiceClient.loadResponse(urlString);
                            }

                            @Override
                            protected void onPostExecute(ErrorInfo response) {

                                Log.i(TAG, "Response from server = " + response);

                                progressDialog.dismiss();

                                // On failure the cached record and the info tab keep their old
                                // text and only a snackbar is shown.
                                if (response.isError()) {
                                    Snackbar.make(viewPager, R.string.snackbar_edit_dedica_lapide_error_not_executed, Snackbar.LENGTH_LONG).show();
                                }
                                else {
                                    // Updating the cached record makes the next edit dialog
                                    // prefill the new dedica, since onNavigationItemSelected reads
                                    // defunto.getDedica().
                                    if (defunto != null)
                                        defunto.setDedica(value);

                                    // Refreshes the info tab only if its fragment already exists.
                                    pagerAdapter.updateInfoDedica(value);
                                }
                            }

                            @Override
                            protected void onPreExecute() {
                                progressDialog = ProgressDialog.show(DefuntoDetailActivity.this, getString(R.string.dialog_progress_title_please_wait), getString(R.string.dialog_progress_message_updating), true);
                            }
                        }.execute();
                    }
                }
                else
                    Log.d(TAG, "Same dedica. No update required");
            }
        }
        else if (requestCode == REQUEST_CODE_BIOGRAFIA) {
            if (!isAdmin)
                Log.wtf(TAG, "User cannot admin defunto. Why invoked this method??");
            else {
                if (defunto != null) {

                    // An unchanged biography skips the network call.
                    if (value.equals(defunto.getBiografia()))
                        Log.d(TAG, "Same info. No update required");
                    else {
                        new AsyncTask<Void, Void, ErrorInfo>() {

                            private ProgressDialog progressDialog;

                            @Override
                            protected ErrorInfo doInBackground(Void... params) {
                                // The biography is sent as a JSON body: value is the fourth
                                // constructor argument of the FotoHashResponse posted to the
                                // biography URL.
                                String urlString = ServiceUrls.buildBiografiaUrl(defuntoUuid, adminToken);
                                FotoHashResponse fotoObject = new FotoHashResponse(false, "", false, value);
                                ErrorInfo result;
                                try {
                                    result = WebServiceClient.postJson(urlString, fotoObject, ErrorInfo.class);

                                } catch (JSONException e) {
                                    // A JSONException becomes an error result, so onPostExecute
                                    // still dismisses the progress dialog and shows the failure
                                    // snackbar.
                                    result = new ErrorInfo(true, "IOException");
                                }

                                return result;
                            }

                            @Override
                            protected void onPostExecute(ErrorInfo response) {

                                Log.i(TAG, "Response from server = " + response);

                                progressDialog.dismiss();

                                if (response.isError()) {
                                    Snackbar.make(viewPager, R.string.snackbar_edit_biografia_error_not_executed, Snackbar.LENGTH_LONG).show();
                                }
                                else {
                                    if (defunto != null)
                                        defunto.setBiografia(value);

                                    pagerAdapter.updateInfoBiografia(value);
                                }
                            }

                            @Override
                            protected void onPreExecute() {
                                progressDialog = ProgressDialog.show(DefuntoDetailActivity.this, getString(R.string.dialog_progress_title_please_wait), getString(R.string.dialog_progress_message_updating), true);
                            }
                        }.execute();
                    }
                }
                else
                    Log.d(TAG, "Same info. No update required");
            }

        }
    }

    

    /**
     * Maps the server error code to a message; for example, code 7 shows the too-many-dedications
     * text. Codes 2 and 3 share the server-unreachable text, and code 4 and any unlisted code show
     * the undisclosed-error text, but only unlisted codes are logged as errors.
     */
    @Override
    public void onDedicaAdded(DedicaResponse response) {
        if (response.isError()) {
            Log.w(TAG, "Error sending new Dedica");
            DedicaErrorResponse errorResponse = DedicaErrorResponse.newInstance(response);
            String message;
            switch (errorResponse.getErrorCode()) {
                case 1:
                    message = getString(R.string.dialog_add_dedica_result_error_parameters_missing);
                    break;
                case 2:
                case 3:
                    message = getString(R.string.dialog_response_error_server_unreachable);
                    break;
                case 4:
                    message = getString(R.string.dialog_response_error_undisclosed_error);
                    break;
                case 6:
                    message = getString(R.string.dialog_response_error_not_authorized);
                    break;
                case 7:
                    message = getString(R.string.dialog_response_error_too_many_dedications);
                    break;
                default:
                    message = getString(R.string.dialog_response_error_undisclosed_error);
                    Log.e(TAG, String.format("Undisclosed error! %s", errorResponse.toString()));
            }

            // The dialog is skipped if the activity is already finishing, because a dialog shown
            // on a finishing activity would leak its window.
            if (!isFinishing())
                new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle).setTitle(R.string.dialog_error_title)
                        .setMessage(message).setPositiveButton(R.string.dialog_button_ok, null)
                        .setIcon(R.drawable.ic_warning_black_24dp).show();
        }
        else {
            String message;
            // The repository is queried again here. Only the admin branch reloads the dedica tab
            // immediately, and the two branches show different confirmation texts.
            if (adminRepository.hasDefunto(defuntoUuid)) {
                message = getString(R.string.dialog_dedica_admin_added_messaggio);
                // Reloads the list in the fragment registered for page 1.
                pagerAdapter.refreshDediche();
            }
            else
                message = getString(R.string.dialog_dedica_added_message);

            if (!isFinishing())
                new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle).setTitle(R.string.dialog_dedica_added_title)
                        .setMessage(message).setPositiveButton(R.string.dialog_button_ok, null)
                        .setIcon(R.drawable.ic_done_black_24dp).show();
        }
    }

    /**
     * Asks the server to delete the picture with the given hash; on success the pictures tab
     * reloads its list, and on failure only a snackbar appears.
     */
    @Override
    public void onDeleteRequested(final String fotoHash) {
        if (!isAdmin)
            Log.wtf(TAG, "User cannot admin defunto. Why invoked this method??");
        else {
            new AsyncTask<Void, Void, ErrorInfo>() {

                private ProgressDialog progressDialog;

                @Override
                protected ErrorInfo doInBackground(Void... params) {
                    String urlString = ServiceUrls.buildFotoDeleteUrl(defuntoUuid, adminToken, fotoHash);
                    // loadResponse returns the server's ErrorInfo, whose isError flag drives
                    // onPostExecute.
                    return WebServiceClient.loadResponse(urlString);
                }

                @Override
                protected void onPostExecute(ErrorInfo response) {

                    Log.i(TAG, "Response from server = " + response);

                    progressDialog.dismiss();

                    if (response.isError()) {
                        Snackbar.make(viewPager, R.string.snackbar_picture_deletion_error_not_executed, Snackbar.LENGTH_LONG).show();
                    }
                    else
                        pagerAdapter.refreshPictures();
                }

                @Override
                protected void onPreExecute() {
                    progressDialog = ProgressDialog.show(DefuntoDetailActivity.this, getString(R.string.dialog_progress_title_please_wait), getString(R.string.dialog_progress_message_deleting), true);
                }
            }.execute();
        }



    }

    /**
     * Asks the server to make the given picture the main one; on success the cover is reloaded,
     * because CoverLoadTask fetches the current main picture hash. Both snackbars attach to the
     * view passed in by the caller.
     */
    @Override
    public void onToggleRequested(final String hash, final View view) {
        if (!isAdmin)
            Log.wtf(TAG, "User cannot admin defunto. Why invoked this method??");
        else {
            new AsyncTask<Void, Void, ErrorInfo>() {

                private ProgressDialog progressDialog;

                @Override
                protected ErrorInfo doInBackground(Void... params) {
                    String urlString = ServiceUrls.buildFotoInLapideUrl(defuntoUuid, adminToken, hash);
                    return WebServiceClient.loadResponse(urlString);
                }

                @Override
                protected void onPostExecute(ErrorInfo response) {

                    Log.i(TAG, "Response from server = " + response);

                    progressDialog.dismiss();

                    if (response.isError()) {
                        Snackbar.make(view, R.string.snackbar_picture_as_main_error, Snackbar.LENGTH_LONG).show();
                    }
                    else {
                        // Starts a new cover load, which first hides the current image and then
                        // fades in the new one.
                        loadToolbarImage();
                        Snackbar.make(view, R.string.snackbar_picture_as_main_succeded, Snackbar.LENGTH_LONG).show();
                    }
                }

                @Override
                protected void onPreExecute() {
                    progressDialog = ProgressDialog.show(DefuntoDetailActivity.this, getString(R.string.dialog_progress_title_please_wait), getString(R.string.dialog_progress_executing_please_wait), true);
                }
            }.execute();
        }

    }

    /**
     * Sends a new caption for the picture whose hash is in args. On success it updates the item in
     * the pictures tab and, if a ShowPictureFragment is open under DIALOG_SHOW_PICTURE, its
     * caption too.
     */
    private void updatePictureCaption(final String newCaption, final Bundle args) {
        if (!isAdmin)
            Log.wtf(TAG, "User cannot admin defunto. Why invoked this method??");
        else {
            // The hash is read on the UI thread before the task starts, and the same value is
            // reused in onPostExecute to locate the item.
            final String hash = args.getString("hash");
            new AsyncTask<Void, Void, ErrorInfo>() {

                private ProgressDialog progressDialog;

                @Override
                protected ErrorInfo doInBackground(Void... params) {
                    String urlString = ServiceUrls.buildFotoCaptionUrl(defuntoUuid, adminToken, hash, newCaption);
                    return WebServiceClient.loadResponse(urlString);
                }

                @Override
                protected void onPostExecute(ErrorInfo response) {

                    Log.i(TAG, "Response from server = " + response);

                    progressDialog.dismiss();

                    if (response.isError()) {
                        Snackbar.make(viewPager, R.string.snackbar_picture_edit_caption_error_not_executed, Snackbar.LENGTH_LONG).show();
                    }
                    else {
                        // Defaults to -1 when the caller gave no position; the pictures fragment
                        // receives the hash as well.
                        int fotoPosition = args.getInt("position", -1);
                        pagerAdapter.updateFotoNomeAt(fotoPosition, hash, newCaption);
                        Fragment dialog = getSupportFragmentManager().findFragmentByTag(DIALOG_SHOW_PICTURE);
                        // The instanceof check also covers the case where no dialog is open,
                        // because findFragmentByTag then returns null.
                        if (dialog instanceof ShowPictureFragment)
                            ((ShowPictureFragment)dialog).updateCaption(newCaption);
                    }
                }

                @Override
                protected void onPreExecute() {
                    progressDialog = ProgressDialog.show(DefuntoDetailActivity.this, getString(R.string.dialog_progress_title_please_wait), getString(R.string.dialog_progress_message_updating), true);
                }
            }.execute();
        }
    }

    /**
     * onPreExecute hides the image, doInBackground resolves the main picture hash and downloads
     * the bitmap, and onPostExecute fades the image in over one second. If the bitmap is null, the
     * image stays at alpha 0.
     */
    private class CoverLoadTask extends AsyncTask<Void, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(Void... params) {
            // Asks the web service for the hash of the current main picture.
            String fotoHash = WebServiceClient.loadFotoHash(defuntoUuid, DefuntoDetailActivity.this).getValue();
            // The downloader key falls back to the uuid when the hash is null or empty; for
            // example, an empty hash makes defuntoUuid the key.
            ImageDownloader downloader = new ImageDownloader(ServiceUrls.buildFotoUrl(defuntoUuid),
                    AppUtils.isNullOrEmpty(fotoHash) ? defuntoUuid: fotoHash,
                    getApplicationContext());
            return downloader.getBitmap();
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null){
                if (AppUtils.isLollipop()) {
                    // extract colors from the image to assign to the UI
                    new Palette.Builder(bitmap).generate(new Palette.PaletteAsyncListener() {
                        @Override
                        public void onGenerated(Palette palette) {
                            // palette.getVibrantColor returns black when the palette has no
                            // vibrant swatch.
                            getWindow().setNavigationBarColor(palette.getVibrantColor(Color.BLACK));
                        }
                    });
                }
                toolbarImage.setImageBitmap(bitmap);

                // Animates alpha from 0 to 255, the full range accepted by setImageAlpha.
                ValueAnimator anim = ValueAnimator.ofInt(0, 255);
                anim.setDuration(1000);
                anim.setInterpolator(new AccelerateDecelerateInterpolator());
                anim.addUpdateListener((new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        // ofInt produces Integer values, so the cast to int is valid.
                        toolbarImage.setImageAlpha((int) valueAnimator.getAnimatedValue());
                    }
                }));
                anim.start();
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the download, so the old cover disappears while the new
            // one loads.
            toolbarImage.setImageAlpha(0);
        }

    }


    /**
     * Handles drawer items, then closes the drawer and returns true for every item, including
     * unknown ids, so the item shows as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_defunto_detail_home) {
            if (AppUtils.isLollipop()) {
                // On Lollipop and later, finishAfterTransition plays the reverse scene transition
                // before closing.
                finishAfterTransition();
            } else {
                finish();
            }
        }
        else if (id == R.id.nav_defunto_admin_send_picture) {
            // PickAndSendPictureActivity receives the uuid and its title under the "defuntoUuid"
            // and "pTitle" keys. Its result comes back under REQUEST_CODE_PICK_IMAGE.
            Intent intent = new Intent(DefuntoDetailActivity.this, PickAndSendPictureActivity.class);
            Bundle extras = new Bundle();
            extras.putString("defuntoUuid", defuntoUuid);
            extras.putString("pTitle", "Invio a: " + title);
            intent.putExtras(extras);
            // The scene transition bundle is built only on API 21 and later, where
            // ActivityOptions.makeSceneTransitionAnimation exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE, ActivityOptions.makeSceneTransitionAnimation(this).toBundle());
            else
                startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
        }
        else if (id == R.id.nav_defunto_admin_edit_dedication) {
            if (defunto != null) {
                // The dialog is prefilled with the current dedica, or an empty string when it is
                // null, and replies to onTextSubmitted with REQUEST_CODE_TRIBUTO.
                TextViewSubmitFragment dialog = TextViewSubmitFragment.newInstance(REQUEST_CODE_TRIBUTO,
                        "Scrivi nuova dedica", "", AppUtils.nullToEmpty(defunto.getDedica()), 255);
                AppUtils.showDialog(getSupportFragmentManager(), dialog);
            }
        }
        else if (id == R.id.nav_defunto_admin_edit_info) {
            if (defunto != null) {

                // The dialog is prefilled with the current biography and replies with
                // REQUEST_CODE_BIOGRAFIA; the hint asks for "==" at the start of a line to mark a
                // title.
                TextViewSubmitFragment dialog = TextViewSubmitFragment.newInstance(REQUEST_CODE_BIOGRAFIA,
                        "Modifica la biografia", "Inserisci == ad inizio riga per indicare un titolo", AppUtils.nullToEmpty(defunto.getBiografia()), -1);
                AppUtils.showDialog(getSupportFragmentManager(), dialog);
            }

        }

        // Closing the drawer here also covers the home item, which is already finishing the
        // activity.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * In admin mode the drawer can be swiped open and shows the hamburger indicator. Otherwise the
     * drawer is locked closed, the indicator is hidden and the up arrow is shown. Callers must
     * have set drawerLayout, drawerToggle and toolbar first.
     */
    public void updateNavigationMode(boolean isAdmin) {
        if (isAdmin) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            drawerToggle.setDrawerIndicatorEnabled(true);
            // syncState makes the indicator change take effect at once.
            drawerToggle.syncState();

            if (getSupportActionBar() != null) {
                getSupportActionBar().setHomeButtonEnabled(false);
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }

        }
        else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            drawerToggle.setDrawerIndicatorEnabled(false);
            drawerToggle.syncState();

            if (getSupportActionBar() != null) {
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                // Replaces the toolbar's navigation click handling, so the up arrow finishes the
                // activity the same way the home drawer item does.
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (AppUtils.isLollipop()) {
                            finishAfterTransition();
                        } else {
                            finish();
                        }
                    }
                });
            }
        }
    }

    /**
     * Reacts only to picker results. The "main" extra tells whether the uploaded picture became
     * the main one, and "response" is only logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        if (requestCode == REQUEST_CODE_PICK_IMAGE) {
            boolean isSetAsMain = false;
            if (data != null) {
                if (data.hasExtra("response")) {
                    Log.i(TAG, "Response: "+ data.getSerializableExtra("response"));
                }
                // "main" defaults to false when the picker returns no data or omits the extra.
                isSetAsMain = data.getBooleanExtra("main", false);

            }

            Log.i(TAG, "Result from PICK IMAGE = " +resultCode);

            switch (resultCode) {
                case Activity.RESULT_OK:

                    Snackbar.make(viewPager, getString(R.string.snackbar_uploaded_picture), Snackbar.LENGTH_LONG).show();
                    // Index 2 is the pictures page in DetailPagerAdapter.getItem, so the user
                    // lands on the refreshed grid.
                    viewPager.setCurrentItem(2, true);
                    pagerAdapter.refreshPictures();
                    // The cover is reloaded only when the new upload was set as the main picture.
                    if (isSetAsMain)
                        loadToolbarImage();
                    break;
                case Activity.RESULT_CANCELED:
                    Snackbar.make(viewPager, R.string.snackbar_image_upload_canceled, Snackbar.LENGTH_LONG).show();
                    break;

                // Result code 226 selects the not-authorized message; every other unexpected code
                // falls through to the unspecified-error message.
                case 226:
                    showErrorDialog(getString(R.string.alert_dialog_error_title_uploading_image), getString(R.string.alert_dialog_error_message_not_authorized_image_uploading));
                    break;
                default:
                    showErrorDialog(getString(R.string.alert_dialog_error_title_uploading_image), getString(R.string.alert_dialog_error_message_not_specified_uploading_image));

            }
        }
    }

    /**
     * Shows a one-button error dialog, skipped when the activity is finishing, for the same
     * window-leak reason as in onDedicaAdded.
     */
    private void showErrorDialog(String title, String message) {
        if (!isFinishing())
            new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                    .setTitle(title).setMessage(message)
                    .setPositiveButton(R.string.dialog_button_ok, null)
                    .setIcon(R.drawable.ic_error_outline_black_24dp).show();
    }

    /**
     * The back key closes an open drawer first, and only then leaves the activity.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }



    /**
     * Serves three fixed pages: info, dedications and pictures. FragmentPagerAdapter keeps created
     * fragments in the FragmentManager under a tag built from the pager id and the item id, and
     * the helper methods use that tag to reach fragments that already exist. The info and picture
     * helpers do nothing when their page has not been created yet.
     */
    private class DetailPagerAdapter extends FragmentPagerAdapter {

        /**
         * getItem and getPageTitle handle positions 0 to 2 to match this count.
         */
        private final int pageCount = 3;
        // tag under which the pager registers its fragments, followed by the item id
        private final String switcherTagPrefix = "android:switcher:" + R.id.defunto_detail_pager + ":";
        DetailPagerAdapter(FragmentManager fm) {
            super(fm);
        }


        /**
         * The pager calls this only when no fragment exists yet under a page's tag. The pictures
         * page learns from the repository whether admin controls should be enabled, and an
         * out-of-range position falls back to the info page.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case 0:
                    fragment = DefuntoDetailMainFragment.newInstance(defuntoUuid);
                    break;
                case 1:
                    fragment = DedicaListFragment.newInstance(defuntoUuid);
                    break;
                case 2:
                    fragment = DefuntoDetailPicturesFragment.newInstance(defuntoUuid, adminRepository.hasDefunto(defuntoUuid));
                    break;
                default:
                    Log.e(TAG, "wrong position -> " + position);
                    fragment = DefuntoDetailMainFragment.newInstance(defuntoUuid);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        void refreshDediche() {
            // getItemId defaults to the position, so page 1 is found under the prefix followed by
            // "1".
            DedicaListFragment fragment = (DedicaListFragment) DefuntoDetailActivity.this.getSupportFragmentManager().findFragmentByTag(switcherTagPrefix + getItemId(1));
            fragment.loadDedicas();
        }

        void refreshPictures() {
            DefuntoDetailPicturesFragment fragment = (DefuntoDetailPicturesFragment) DefuntoDetailActivity.this.getSupportFragmentManager().findFragmentByTag(switcherTagPrefix + getItemId(2));
            if (fragment != null)
                fragment.loadFotos();
        }

        void updateInfoDedica(String newDedica) {
            DefuntoDetailMainFragment fragment = (DefuntoDetailMainFragment) DefuntoDetailActivity.this.getSupportFragmentManager().findFragmentByTag(switcherTagPrefix + getItemId(0));
            if (fragment != null)
                fragment.updateDedica(newDedica);
        }

        void updateInfoBiografia(String newBiografia) {
            DefuntoDetailMainFragment fragment = (DefuntoDetailMainFragment) DefuntoDetailActivity.this.getSupportFragmentManager().findFragmentByTag(switcherTagPrefix + getItemId(0));
            if (fragment != null)
                fragment.updateBiografia(newBiografia);
        }



        /**
         * The position comes from the caption arguments and may be -1; the hash is passed
         * alongside it.
         */
        void updateFotoNomeAt(int position, String fotoHash, String newNome) {
            DefuntoDetailPicturesFragment fragment = (DefuntoDetailPicturesFragment) DefuntoDetailActivity.this.getSupportFragmentManager().findFragmentByTag(switcherTagPrefix + getItemId(2));
            if (fragment != null)
                fragment.updateFotoNome(position, fotoHash, newNome);
        }

        /**
         * TabLayout reads these titles when setupWithViewPager runs in onCreate; an out-of-range
         * position reuses the info title.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.tab_title_defunto_detail_info);
                case 1:
                    return getString(R.string.tab_title_defunto_detail_dediche);
                case 2:
                    return getString(R.string.tab_title_defunto_detail_foto);
                default:
                    Log.e(TAG, "wrong position -> " + position);
                    return getString(R.string.tab_title_defunto_detail_info);
            }
        }
    }

    /**
     * Only request code 1 is handled. Permission counts as granted only when there is exactly one
     * result and it is PERMISSION_GRANTED, so an empty result array is treated as a denial and
     * shows the toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.d(TAG, "write permission granted");

                } else {
                    Log.w(TAG, "write permission denied");
                    Toast.makeText(DefuntoDetailActivity.this, R.string.snackbar_message_write_external_permission_denied, Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    /**
     * Only logs lifecycle transitions; the activity has no start-time work.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "ON START DDA");
    }

    /**
     * Only logs; running tasks and threads are not stopped here.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "ON STOP DDA");
    }

}
