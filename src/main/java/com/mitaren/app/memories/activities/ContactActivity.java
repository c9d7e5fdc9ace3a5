/*
 * Collects a contact message and sends it through WebServiceClient when the send menu action is
 * picked. The message has a subject from a spinner, a name, an email and the text. Each send runs
 * an AsyncTask. onPreExecute shows a progress dialog and reads and checks the fields on the UI
 * thread, then the background step either calls the web service or builds an invalid-parameter
 * reply locally. onSendResult turns the reply into an error dialog, or into a toast followed by
 * closing the screen. The progressDialog field is shared by the task and onDestroy, which both
 * dismiss it.
 */
package com.mitaren.app.memories.activities;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mitaren.app.memories.AppUtils;
import com.mitaren.app.memories.R;
import com.mitaren.app.memories.data.response.DedicaErrorResponse;
import com.mitaren.app.memories.data.response.MessageResponse;
import com.mitaren.app.memories.watchers.CountTextWatcher;
import com.mitaren.app.memories.webservice.WebServiceClient;

public class ContactActivity extends AppCompatActivity {

    // Spinner Element
    private Spinner subjectSpinner;
    private EditText nameField;
    private EditText emailField;
    private EditText messageField;
    /**
     * Shown while a message is sent. Dismissed by the send task, or at destroy if the screen goes
     * first.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        //ToolBar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //Inizializzo i riferimenti
        subjectSpinner = (Spinner) findViewById(R.id.spinnerSubject);

        // Creating adapter for spinner
        ArrayAdapter<CharSequence> dataAdapter =  ArrayAdapter.createFromResource(
                this,
                R.array.contact_subject,
                android.R.layout.simple_spinner_item);

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        subjectSpinner.setAdapter(dataAdapter);

        nameField = (EditText) findViewById(R.id.etName);
        emailField = (EditText) findViewById(R.id.etEmail);

        TextView letterCount = (TextView) findViewById(R.id.txLetterCount);
        messageField = (EditText) findViewById(R.id.etMessage);

        messageField.addTextChangedListener(new CountTextWatcher(letterCount, 1024));

    }

    @Override
    protected void onDestroy() {
        // A dialog still showing would leak this activity's window.
        if (progressDialog != null) progressDialog.dismiss();
        super.onDestroy();
    }

    // === OPTION MENU ===

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_contacts, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean processed;
        int id = item.getItemId();

        if (id == R.id.action_send) {
            // A new task is built on every tap, so field values and the invalid flag never carry
            // over from an earlier send; executeOnExecutor with THREAD_POOL_EXECUTOR runs it in
            // parallel instead of queuing on the serial default executor.
            new AsyncTask<Void, Void, MessageResponse>() {

                // Copied from the views in onPreExecute, on the UI thread, so the background step
                // never touches a view.
                String name;
                String email;
                String subject;
                String message;
                boolean invalid = false;

                protected MessageResponse sendMessage(Void... params) {
                    // An invalid form never reaches the network: it gets a local error reply
                    // carrying "InvalidParameter", which onSendResult handles like any other error
                    // reply.
                    return invalid ? new MessageResponse(true, "InvalidParameter", null) : WebServiceClient.sendMessage(ContactActivity.this, name, email, "null", subject, message);
                }

                protected void onSendResult(MessageResponse messageResponse) {
                    // No dialog was shown when the activity was already finishing.
                    if (progressDialog != null) progressDialog.dismiss();
                    // Error dialogs are shown only while the activity is not finishing; on success
                    // a toast is shown and the screen closes.
                    if (messageResponse.isError()) {
                        if (!isFinishing()) {
                            String message;
                            // Codes 1, 2 and 7 each pick a string resource; any other code falls
                            // back to a fixed text.
                            switch (DedicaErrorResponse.newInstance(messageResponse).getErrorCode()) {
                                case 1:
                                    message = ContactActivity.this.getString(R.string.dialog_error_message_invalid_paramter);
                                    break;
                                case 2:
                                    message = ContactActivity.this.getString(R.string.dialog_error_message_io_exception);
                                    break;
                                case 7:
                                    message = ContactActivity.this.getString(R.string.dialog_error_message_too_many_message);
                                    break;
                                default:
                                    message = "Si è verificato un errore";
                                    break;
                            }
                            new AlertDialog.Builder(ContactActivity.this, R.style.AppCompatAlertDialogStyle)
                                    .setTitle("Errore nell'invio")
                                    .setMessage(message)
                                    .setPositiveButton(R.string.dialog_button_ok, null)
                                    .setIcon(R.drawable.ic_info_black_24dp)
                                    .show();
                        }

                    } else {
                        Toast.makeText(ContactActivity.this, R.string.toast_message_sent, Toast.LENGTH_SHORT).show();
                        // finishAfterTransition is used only when AppUtils.isLollipop returns
                        // true, since that call needs API 21; otherwise plain finish is used.
                        if (AppUtils.isLollipop()) {
                            ContactActivity.this.finishAfterTransition();
                        } else {
                            ContactActivity.this.finish();
                        }
                    }
                }

                @Override
                protected MessageResponse doInBackground(Void... params) {
                    // Runs on a worker thread; onPostExecute then hands the reply back on the UI
                    // thread.
                    return sendMessage(params);
                }

                @Override
                protected void onPostExecute(MessageResponse messageResponse) {
                    onSendResult(messageResponse);
                }

                @Override
                protected void onPreExecute() {
                    if (!isFinishing()) {
                        // The dialog is indeterminate with an empty message; it is skipped when
                        // the activity is finishing, leaving progressDialog as it was.
                        progressDialog = ProgressDialog.show(ContactActivity.this, getString(R.string.dialog_progress_title_please_wait), "", true);
                    }
                    name = nameField.getText().toString();
                    email = emailField.getText().toString();
                    subject = subjectSpinner.getSelectedItem().toString();
                    message = messageField.getText().toString();

                    if (AppUtils.isNullOrEmpty(name) || AppUtils.isNullOrEmpty(email) || AppUtils.isNullOrEmpty(subject) || AppUtils.isNullOrEmpty(message) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        invalid = true;
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            processed = true;
        } else processed = super.onOptionsItemSelected(item);

        return processed;
    }

}
