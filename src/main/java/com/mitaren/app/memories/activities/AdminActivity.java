/*
 * Manages the admin keys kept by AdminKeyDao. It shows them in a RecyclerView, deletes one after a
 * confirm dialog, and adds one from a scanned QR code. The add button starts a scan with request
 * code 1, and onActivityResult stores the reply in two static fields. The following onResume
 * parses that text with parseKey, saves the key and reloads the list. keyList is the one list
 * handed to the adapter, so each load refills it in place and then calls adapter.refresh.
 */
package com.mitaren.app.memories.activities;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.mitaren.app.memories.R;
import com.mitaren.app.memories.adapters.AdminKeyAdapter;
import com.mitaren.app.memories.model.AdminKey;
import com.mitaren.app.memories.database.AdminKeyDao;

import java.util.ArrayList;
import java.util.List;

public class AdminActivity extends AppCompatActivity implements AdminKeyAdapter.OnDeleteListener {

    private static final String TAG = "AdminActivity";

    /**
     * Static, so shared by every instance and kept across a recreated activity; set in
     * onActivityResult and consumed in onResume.
     */
    private static boolean hasScanResult = false;
    private static String scannedResult;

    //Dao
    private AdminKeyDao keyStore;

    //UI components
    private AdminKeyAdapter adapter;

    //Data
    private final List<AdminKey> keyList = new ArrayList<>();

    // The first 64 chars interleave key (even) and uuid (odd), the last 4 belong to the uuid
    private AdminKey parseKey(String scannedText) {
        //buffers
        char[] defunto = new char[AdminKey.UUID_LENGTH];
        char[] keyValue = new char[AdminKey.KEY_LENGTH];

        // Only a text of exactly 68 chars is accepted; anything else yields null, which onResume
        // logs and ignores. The loops below write 32 chars into keyValue and 36 into defunto, so
        // those buffers must hold at least that many.
        if (scannedText.length() != 68) {
            return null;
        }

        int key_index = 0;
        int def_index = 0;
        // Example: index 0 goes to keyValue[0], 1 to defunto[0], 2 to keyValue[1], and 63 to
        // defunto[31]; then indexes 64 to 67 fill defunto[32] to defunto[35].
        for (int i = 0; i < 64; i++) {
            if (i % 2 == 0) {
                keyValue[key_index] = scannedText.charAt(i);
                key_index ++;
            } else {
                defunto[def_index] = scannedText.charAt(i);
                def_index ++;
            }
        }

        for (int i = 64; i < 68; i++) {
            defunto[def_index] = scannedText.charAt(i);
            def_index++;
        }

        return new AdminKey(new String(keyValue), new String(defunto));
    }

    /**
     * Refills keyList in place because the field is final and is the list given to the adapter in
     * onCreate; refresh then redraws the rows.
     */
    private void reloadKeys() {
        keyList.clear();
        keyList.addAll(keyStore.getAdminKeys());
        adapter.refresh();
    }

    @Override
    public void onDeleteClick(final View view, final int position) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.alert_dialog_confirm_delete_key_title)
                .setMessage(R.string.alert_dialog_confirm_delete_key_message)
                .setPositiveButton(R.string.dialog_confirm_positive_button_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //delete from the key store
                        keyStore.removeKey(keyList.get(position).getKey());
                        // Runs after the store removal, so the key was read from keyList at this
                        // position while that row was still there.
                        adapter.removeItem(position);
                        Snackbar.make(view, R.string.message_key_has_been_removed, Snackbar.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton(R.string.dialog_confirm_positive_button_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(R.drawable.ic_warning_black_24dp)
                .create();
        // A dialog is not shown when the activity is already finishing, since its window is going
        // away.
        if (!isFinishing()) {
            alertDialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 1 is the request code used by the scan button. Only RESULT_OK sets the flag.
        if (requestCode == 1) {
            // Cleared on every reply to request code 1, so a cancelled scan leaves an empty string
            // behind.
            scannedResult = "";
            if (resultCode == RESULT_OK) {
                hasScanResult = true;
                scannedResult = intent.getStringExtra("SCAN_RESULT");
            } else if (resultCode == RESULT_CANCELED) {
                Log.w(TAG, "Scan Request Canceled");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin);

        //Dao
        keyStore = AdminKeyDao.getInstance(getApplicationContext());

        //ToolBar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //Recycler and adapter
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rvKeyList);
        // The adapter gets this activity as its delete listener and keyList as its data before any
        // key is loaded; the first load follows once it is attached.
        adapter = new AdminKeyAdapter(this, keyList, getApplicationContext());

        //Setup recycler
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        //Load keys
        keyList.addAll(keyStore.getAdminKeys());
        adapter.refresh();

        //Add Key Button
        Button btAddKey = (Button) findViewById(R.id.btAddKey);
        btAddKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Asks a scanner app for a QR code; request code 1 is the one onActivityResult
                    // checks.
                    Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                    intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
                    startActivityForResult(intent, 1);
                } catch (ActivityNotFoundException anf) {
                    Log.i(TAG, "No activity found for SCAN QRCODE. Let's open market");
                    // With no scanner installed, opens the store page for one; if no store app
                    // exists either, an info dialog is shown instead.
                    Uri uri = Uri.parse("market://details?id=com.google.zxing.client.android");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {
                        Log.e(TAG, "Market not available");
                        if (!isFinishing()) {
                            new AlertDialog.Builder(AdminActivity.this, R.style.AppCompatAlertDialogStyle)
                                .setTitle(R.string.dialog_find_result_error_title)
                                .setMessage(R.string.dialog_error_message_no_app_scan_qrcode)
                                .setPositiveButton(R.string.dialog_button_ok, null)
                                .setIcon(R.drawable.ic_info_black_24dp)
                                .show();
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the scan screen returns, onActivityResult runs before onResume, so a fresh result
        // is handled here.
        if (hasScanResult) {

            AdminKey key = parseKey(scannedResult);
            scannedResult = "";

            // A valid key is saved with its uuid part, and the list is re-read from the store
            // rather than patched.
            if (key != null) {
                //add key
                keyStore.addKey(key.getKey(), key.getDefuntoUuid());
                //reload keys
                reloadKeys();
            } else {
                Log.e(TAG, "Scanned admin key is not valid");
            }
            // Reset whether or not the key parsed, so the same result is never handled twice.
            hasScanResult = false;
        } else {
            adapter.refresh();
        }
    }

}
