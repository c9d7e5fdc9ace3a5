/*
 * Lets the user pick one image, optionally rotate it, add a caption and a checkbox flag, then
 * uploads it as JSON for the defunto UUID read from the launching intent. onCreate checks that
 * UUID and the admin key stored for it, and if either is missing it ends early with a result code
 * and an error dialog. The send menu action builds the TombstonePhoto JSON payload on the calling
 * thread, then hands it to UploadTask, which streams it over HTTP on a background thread while
 * updating a ProgressBarFragment. The parsed server reply is mapped to a result code and returned
 * as the "response" extra, then the activity finishes.
 */
package com.mitaren.app.memories.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.mitaren.app.memories.AppUtils;
import com.mitaren.app.memories.R;
import com.mitaren.app.memories.activities.dialogs.ProgressBarFragment;
import com.mitaren.app.memories.model.TombstonePhoto;
import com.mitaren.app.memories.data.response.ErrorInfo;
import com.mitaren.app.memories.data.response.DedicaErrorResponse;
import com.mitaren.app.memories.imageutils.BitmapScaler;
import com.mitaren.app.memories.database.AdminKeyDao;
import com.mitaren.app.memories.watchers.CountTextWatcher;
import com.mitaren.app.memories.webservice.ServiceUrls;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Uploads one picked image, with a caption and a checkbox flag, for the defunto whose UUID arrives
 * in the intent. The admin key from AdminKeyDao goes into the upload URL, and the outcome is
 * returned to the caller as a result code.
 */
public class PickAndSendPictureActivity extends AppCompatActivity {

    /**
     * Read from the "defuntoUuid" extra in onCreate; the payload and upload URL use it only after
     * the image controls are wired, which happens only when it is non-empty.
     */
    private String defuntoUuid;
    /**
     * Looked up for defuntoUuid; when it is null onCreate stops before wiring the image controls,
     * so no upload can start without it.
     */
    private String adminKey;
    private String title;

    /**
     * These three views are assigned only in the valid branch of onCreate and stay null when it
     * ends early.
     */
    private ImageView imgPickedView;
    private EditText etCaption;
    private CheckBox cbInLapide;

    /**
     * Current image, replaced on each pick and each rotation; null until a pick succeeds, which
     * the send action and the rotate button both check.
     */
    private Bitmap pickedBitmap;

    //region Utility methods

    private void showErrorDialog(Context pContext, int pTitleResId, int pMessageResId) {

        // The dialog is not cancelable and its OK button finishes the activity, so the result code
        // set before calling this is what the caller receives.
        new AlertDialog.Builder(pContext)
                .setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // finishAfterTransition exists from Lollipop on; older versions fall back
                        // to plain finish.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            finishAfterTransition();
                        } else {
                            finish();
                        }
                    }
                })
                .setTitle(pTitleResId)
                .setMessage(pMessageResId)
                .setIcon(R.drawable.ic_warning_black_24dp)
                .setCancelable(false)
                .show();
    }

    /**
     * Produces the bytes UploadTask sends: scales the bitmap with bounds 2160 and 3840, encodes it
     * as JPEG at quality 90, wraps the JPEG bytes with caption, defuntoUuid and the flag in a
     * TombstonePhoto, and returns its JSON in the platform default charset.
     */
    private byte[] buildCompressedPayload(String caption, Bitmap bitmap, boolean isPrincipal) {

        // Resize bitmap
        Bitmap finalBitmap = BitmapScaler.scale(bitmap, 2160, 3840);

        // Compress bitmap and store data into a byte array
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
        byte[] compressedBitmapData = outputStream.toByteArray();
        try {
            outputStream.close();
        } catch (IOException pE) {
            // Ignore exception
        }

        // A JPEG over 5242880 bytes only produces a log entry; the payload is still built and
        // returned.
        if (compressedBitmapData.length > 5242880) {
            Log.e("PickAndSendPictureActiv", "Bitmap too big");
        }

        // Create a tombstone photo from picked bitmap
        TombstonePhoto tombPhoto = new TombstonePhoto(caption, defuntoUuid, compressedBitmapData, isPrincipal);

        // Serialize TombstonePhoto into JSON and convert it to a byte array
        return tombPhoto.toJSON().getBytes();
    }

    /**
     * Before KitKat a chooser is started with request code 161, from KitKat on an openable
     * GET_CONTENT intent with code 177; onActivityResult accepts either code.
     */
    private void pickImage() {

        Intent intent;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
            intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, this.getResources().getString(R.string.select_picture)), 161);
        } else{
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(intent, 177);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled pick or a result without a URI leaves pickedBitmap and the preview
        // unchanged.
        if (resultCode == RESULT_OK && data != null) {
            if ((requestCode == 161 || requestCode == 177) && data.getData() != null) {

                Uri uri = data.getData();

                Log.d("PickAndSendPictureActiv", "URI => " + uri.toString());

                try {

                    // On IOException only a log entry is written, so a previously picked image
                    // stays in place.
                    pickedBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                    imgPickedView.setImageBitmap(pickedBitmap);

                } catch (IOException e) {
                    Log.wtf("PickAndSendPictureActiv", "IOException " + e.getMessage());
                }

            }
        }
    }

    //endregion

    //region Override methods

    @Override
    protected void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);

        setContentView(R.layout.activity_pick_and_send_picture);

        // Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final TextView txTitle = (TextView) findViewById(R.id.txTitlePSP);

        Intent intent = getIntent();

        defuntoUuid = intent.getStringExtra("defuntoUuid");

        Log.d("PickAndSendPictureActiv", "Defunto UUID obtained from intent: " + defuntoUuid);

        // A missing or empty UUID sets result 225 and shows the error dialog without wiring any
        // controls, so the send action can only reach its missing-image alert.
        if (AppUtils.isNullOrEmpty(defuntoUuid)) {
            Log.e("PickAndSendPictureActiv", "mDefuntoId not valid");
            setResult(225);
            showErrorDialog(PickAndSendPictureActivity.this,
                    R.string.dialog_error_title,
                    R.string.alert_dialog_pick_and_send_defunto_id_missing);

        } else {

            title = intent.getStringExtra("pTitle");
            txTitle.setText(AppUtils.nullToEmpty(title));

            setTitle("Invio immagine");

            AdminKeyDao adminKeyDao = AdminKeyDao.getInstance(getApplicationContext());
            adminKey = adminKeyDao.getAdminKey(defuntoUuid);

            // No stored key sets result 226, the same code an upload reply with error code 6 maps
            // to.
            if (adminKey == null) {
                Log.wtf("PickAndSendPictureActiv", "You cannot admin the defunto. Why this view has appeared??");
                setResult(226);
                showErrorDialog(PickAndSendPictureActivity.this,
                        R.string.dialog_error_title,
                        R.string.alert_dialog_cannot_admin_defunto);

            } else {

                imgPickedView = (ImageView) findViewById(R.id.imgPickedView);
                etCaption = (EditText) findViewById(R.id.etDidascalia);
                TextView txLetterCount = (TextView) findViewById(R.id.txLetterCount);
                // The counter view and the limit 255 are handed to CountTextWatcher, which is
                // notified of every caption edit.
                etCaption.addTextChangedListener(new CountTextWatcher(txLetterCount, 255));

                Button btPickImage = (Button) findViewById(R.id.btPickImage);
                btPickImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pickImage();
                    }
                });

                cbInLapide = (CheckBox) findViewById(R.id.cbInLapide);

                ImageButton btRotateRight = (ImageButton) findViewById(R.id.btRotateRight);
                btRotateRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Nothing to rotate until an image has been picked
                        if (pickedBitmap == null) {
                            return;
                        }
                        // Each tap creates a new bitmap turned 90 degrees, swapping width and
                        // height: a 1200x1600 image becomes 1600x1200, and four taps return to the
                        // starting orientation; the true flag filters while resampling.
                        Matrix matrix = new Matrix();
                        matrix.postRotate(90);
                        pickedBitmap = Bitmap.createBitmap(pickedBitmap, 0, 0, pickedBitmap.getWidth(), pickedBitmap.getHeight(), matrix, true);
                        imgPickedView.setImageBitmap(pickedBitmap);
                    }
                });

            }

        } // else

    } //onCreate

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_contacts, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Only action_send is handled here; every other item goes to the superclass.
        if (id == R.id.action_send) {

            if (pickedBitmap == null) {

                AlertDialog.Builder lBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                lBuilder.setTitle(R.string.dialog_alert_title);
                lBuilder.setMessage(R.string.dialog_alert_pick_image_missing_bitmap);
                lBuilder.setPositiveButton(R.string.dialog_button_ok, null);
                lBuilder.setIcon(R.drawable.ic_error_outline_black_24dp);
                if (!isFinishing())
                    lBuilder.show();

            } else {

                // This progress dialog is shown and dismissed within this same call, so the
                // compression between them runs on the UI thread.
                ProgressDialog prgDialog = ProgressDialog.show(this, getString(R.string.dialog_progress_title_please_wait),
                        "Compressione immagine in corso...");

                String caption = etCaption.getText().toString();
                // An empty caption is sent as "..." instead of an empty string.
                if (caption.isEmpty()) {
                    caption = "...";
                }

                byte[] payload = buildCompressedPayload(caption, pickedBitmap, cbInLapide.isChecked());

                prgDialog.dismiss();

                // Dialog to show upload progress
                ProgressBarFragment progressBarFragment = ProgressBarFragment.newInstance(payload.length / 1024,
                        "Attendere",
                        "Invio in corso");
                // The fragment was created with the payload size in KB as its maximum, the same
                // unit UploadTask reports progress in; a 3,000,000-byte payload gives 2929.
                progressBarFragment.show(getSupportFragmentManager(), "dialog");

                // The task's onPostExecute sets the result and finishes the activity once the
                // upload ends.
                new UploadTask(payload, progressBarFragment).execute();

            }

            return true;

        } else {

            return super.onOptionsItemSelected(item);
        }

    }

    //endregion

    //region UploadTask AsyncTask class

    private class UploadTask extends AsyncTask<Void, Integer, ErrorInfo> {

        /**
         * Payload from buildCompressedPayload; as a non-static inner class the task also reads
         * defuntoUuid, adminKey and cbInLapide from the activity.
         */
        private final byte[] data;
        private final ProgressBarFragment dialog;
        /**
         * Payload length, used only to print the total KB in progress logs.
         */
        private int totalBytes;

        private UploadTask(byte[] pData, ProgressBarFragment pDialog) {
            data = pData;
            dialog = pDialog;
            totalBytes = pData.length;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ErrorInfo doInBackground(Void... params) {

            // Ends non-null on every handled path: the parsed reply or one of the synthetic errors
            // below.
            ErrorInfo errorInfo = null;

            try {

                URL url = new URL(ServiceUrls.buildFotoUploadUrl(defuntoUuid,
                        adminKey));

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Exceeding either 15-second limit raises an IOException subclass and ends in the
                // "IOException" error.
                conn.setReadTimeout(15000 /*milliseconds*/);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                // Starts writing the request body data
                conn.setDoOutput(true);
                // Chunk length 0 selects the default chunk size, so the body is streamed in chunks
                // rather than buffered whole before sending, letting the progress below follow the
                // writes.
                conn.setChunkedStreamingMode(0);
                // Set headers
                conn.setRequestProperty("Content-Type", "application/json");

                // Post a byte[] in chunks of 8k
                DataOutputStream dataOutputStream = new DataOutputStream(conn.getOutputStream());
                long totalSent = 0;
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
                byte[] buf = new byte[8192]; // the buffer size
                int c;
                // Copies the payload in 8192-byte pieces, flushing and reporting after each until
                // read returns -1; a 3,000,000-byte payload takes 367 reads, the last of 1,728
                // bytes.
                while ((c = byteArrayInputStream.read(buf, 0, buf.length)) > 0) {
                    dataOutputStream.write(buf, 0, c);
                    dataOutputStream.flush();
                    totalSent += c;
                    // Progress is in whole KB, so after the first piece it shows 8.
                    publishProgress((int) totalSent / 1024);
                }

                dataOutputStream.flush();
                Log.d("PickAndSendPictureActiv", "dataOutputStream flushed");
                dataOutputStream.close();
                Log.d("PickAndSendPictureActiv", "dataOutputStream closed");

                // Get response from server
                Log.d("PickAndSendPictureActiv", "Wating response");
                // getInputStream throws IOException for HTTP status 400 and up, so such replies
                // take the IOException path instead of being parsed.
                InputStream in = conn.getInputStream();
                BufferedReader bReader = new BufferedReader(new InputStreamReader(in));
                StringBuilder resultStrBuilder = new StringBuilder();
                String line;
                while ((line = bReader.readLine()) != null) {
                    // Lines are rejoined with '\r' in place of the stripped line breaks before
                    // Gson parses the whole body.
                    resultStrBuilder.append(line).append('\r');
                }
                bReader.close();
                String result = resultStrBuilder.toString();
                errorInfo = new Gson().fromJson(result, ErrorInfo.class);
                // An empty body parses to null: answered like a body that is not JSON.
                if (errorInfo == null) errorInfo = new ErrorInfo(true, "JsonSyntaxException");

            } catch (JsonSyntaxException jsonException) {
                Log.wtf("PickAndSendPictureActiv", "JsonSyntaxException: " + jsonException.getMessage());
                errorInfo = new ErrorInfo(true, "JsonSyntaxException");
            } catch (MalformedURLException mURLEx) {
                Log.wtf("PickAndSendPictureActiv", "MalformedURLException: " + mURLEx.getMessage());
                errorInfo = new ErrorInfo(true, "IOException");
            } catch (IOException ioException) {
                Log.wtf("PickAndSendPictureActiv", "IOException: " + ioException.getMessage());
                errorInfo = new ErrorInfo(true, "IOException");
            }

            return errorInfo;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // values[0] is the KB sent so far; the total comes from totalBytes.
            Log.d("PickAndSendPictureActiv", String.format("Transferred %d of %d Kbyte", values[0], totalBytes / 1024));
            if (dialog != null)
                dialog.updateProgress(values[0]);
        }

        @Override
        protected void onPostExecute(ErrorInfo errorInfo) {

            // doInBackground replaces every caught failure with an ErrorInfo, so the value here is
            // not null.
            Log.d("PickAndSendPictureActiv", "Response = " + errorInfo.toString());

            // The dismiss is skipped when the fragment is not visible or the activity is
            // finishing.
            if (dialog != null && dialog.isVisible() && !isFinishing())
                dialog.dismiss();

            Intent data = new Intent();
            // The caller receives the ErrorInfo as the "response" extra on both success and
            // failure.
            data.putExtra("response", errorInfo);

            if (errorInfo.isError()) {

                Log.e("PickAndSendPictureActiv", "Error uploading image: " + errorInfo.getErrorMessage());

                DedicaErrorResponse errorResponse = DedicaErrorResponse.newInstance(errorInfo);

                // Switch verso i possibili errori che possono verificarsi
                switch (errorResponse.getErrorCode()) {
                    // Server error code 1 gives result 227, 6 gives 226 (as a missing admin key
                    // does in onCreate), 10 gives 228 and any other code gives 225.
                    case 1:
                        setResult(227, data);
                        break;
                    case 6:
                        setResult(226, data);
                        break;
                    case 10:
                        setResult(228, data);
                        break;
                    default:
                        // Generic error
                        setResult(225, data);
                }

            } else {

                Log.i("PickAndSendPictureActiv", "Image uploaded correctly");
                setResult(RESULT_OK, data);
                // On success the checkbox state is also put into the same result intent as the
                // "main" extra.
                data.putExtra("main", cbInLapide.isChecked());
            }

            // The activity finishes after every upload, success or failure, so the result set
            // above reaches the caller.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAfterTransition();
            } else {
                finish();
            }

        } //onPostExecute

    } // Upload task

    //endregion

} //PickAndSendPictureActivity
