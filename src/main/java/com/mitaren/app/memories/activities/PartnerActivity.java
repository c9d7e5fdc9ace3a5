package com.mitaren.app.memories.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.mitaren.app.memories.AppUtils;
import com.mitaren.app.memories.R;
import com.mitaren.app.memories.activities.partner.PartnerAboutFragment;
import com.mitaren.app.memories.activities.partner.PartnerContactsFragment;
import com.mitaren.app.memories.activities.partner.PartnerDefuntoListFragment;
import com.mitaren.app.memories.model.Agency;
import com.mitaren.app.memories.database.AgenziaDao;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows one agency, looked up by the id in EXTRA_AGENZIA_ID, in three tabs.
 */
public class PartnerActivity extends AppCompatActivity  {

    public static String EXTRA_AGENZIA_ID = "ARG_AGENZIA_ID";
    private static final String TAG = "PartnerActivity";

    private String  agenziaId   = null;
    private Agency  agenzia     = null;
    private FirebaseAnalytics  analytics  = null;

    /**
     * The dialog is not cancelable, so its OK button is the only way out, and it always finishes
     * the activity.
     */
    private void showErrorAndFinish(int tId, int mId) {
        new AlertDialog.Builder(this)
            .setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            })
            .setTitle(tId)
            .setMessage(mId)
            .setIcon(R.drawable.ic_warning_black_24dp)
            .setCancelable(false)
            .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_partner);

        analytics = FirebaseAnalytics.getInstance(this);

        this.agenziaId = getIntent().getStringExtra(EXTRA_AGENZIA_ID);

        Log.d(TAG, "Agenzia UUID obtained from intent: " + agenziaId);
        // When the id is missing or unknown, the toolbar, pager and tabs are never set up, and
        // only the error dialog appears.
        if (AppUtils.isNullOrEmpty(agenziaId)) {
            Log.e(TAG, "Agenzia ID is null or empty");
            showErrorAndFinish(R.string.dialog_error_title, R.string.dialog_error_opening_partner_message);
        } else {
            this.agenzia = AgenziaDao.getInstance(PartnerActivity.this).getAgenzia(agenziaId);
            if (this.agenzia == null) {
                Log.w(TAG, "It is not possible to find the agenzia " + agenziaId + "in the DB");
                showErrorAndFinish(R.string.dialog_error_title, R.string.dialog_error_opening_partner_message);

            } else {

                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                setSupportActionBar(toolbar);

                setTitle(String.format("%s (%s)", agenzia.getNome(), agenzia.getProvincia()));

                ViewPager vp = (ViewPager) findViewById(R.id.partner_viewpager);
                vp.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));

                TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
                tabLayout.setupWithViewPager(vp);

                // Runs off the main thread. Each opening logs one VIEW_ITEM analytics event and
                // appends one click record for this agency.
                new Thread("REPORT_AGENZIA_CLICK") {
                    @Override
                    public void run() {
                        Bundle itemBundle = new Bundle();
                        itemBundle.putString(FirebaseAnalytics.Param.ITEM_ID, PartnerActivity.this.agenziaId);
                        itemBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, PartnerActivity.this.agenzia.getNome());
                        itemBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "agenzia");
                        itemBundle.putString("APP_KEY", AppUtils.getAppId(PartnerActivity.this));

                        analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, itemBundle);

                        String defuntoId    = "";
                        // The "defuntoId" extra is optional. When it is absent, the field is
                        // stored as null.
                        if (PartnerActivity.this.getIntent() != null) {
                            defuntoId = PartnerActivity.this.getIntent().getStringExtra("defuntoId");
                        }
                        DatabaseReference ref = FirebaseDatabase.getInstance()
                        .getReference(String.format("report/agenzia/%s/clicks", PartnerActivity.this.agenziaId));

                        // push() creates a new unique key for every call, so click records never
                        // overwrite each other.
                        String id = ref.push().getKey();
                        Map<String, Object> obj = new HashMap<>();
                        obj.put("appKey", AppUtils.getAppId(PartnerActivity.this));
                        obj.put("defuntoId", defuntoId);
                        obj.put("timestamp", System.currentTimeMillis());

                        ref.child(id).setValue(obj);
                    }
                }.start();
            }
        }
    }

    /**
     * Positions 0 to 2 must map to the same tabs in getItem and getPageTitle. Any other position
     * falls back to the contacts tab.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {

        /**
         * Must equal the number of cases handled in getItem and getPageTitle.
         */
        private final int tabCount = 3;
        private final String switcherTag = "android:switcher:2131755251:";


        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls this only when no fragment exists yet for the position, not
         * on every page change.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment  = null;
            switch (position) {
                case 0: fragment = PartnerContactsFragment.newInstance(PartnerActivity.this.agenziaId); break;
                case 1: fragment = PartnerAboutFragment.newInstance(PartnerActivity.this.agenziaId); break;
                case 2: fragment = PartnerDefuntoListFragment.newInstance(PartnerActivity.this.agenziaId); break;

                default:
                    Log.wtf(TAG, "wrong position -> " + position);
                    fragment = PartnerContactsFragment.newInstance(PartnerActivity.this.agenziaId);
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return tabCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String r = null;

            switch(position) {
                case 0: r = PartnerActivity.this.getString(R.string.tab_title_partner_detail_contacts); break;
                case 1: r = PartnerActivity.this.getString(R.string.tab_title_partner_detail_about); break;
                case 2: r = PartnerActivity.this.getString(R.string.tab_title_partner_defunti); break;

                default:
                    Log.wtf(TAG, "wrong position -> " + position);
                    r = PartnerActivity.this.getString(R.string.tab_title_partner_detail_contacts);
                    break;
            }

            return r;
        }
    }
}
