/*
 * Shows a dialog where a visitor writes a dedication, with an author name and a text, for the
 * deceased whose id arrives in the fragment arguments. The send button checks both lengths locally
 * and, if they pass, posts them through WebServiceClient on a background AsyncTask while a
 * progress dialog blocks the screen. When the call returns, the dialog closes itself and passes
 * the web service response to the hosting activity, but only if that activity implements
 * OnDedicaAddedListener. onCreate must run before sending, because it copies the deceased id into
 * defuntoUuid, which the background call uses.
 */
package com.mitaren.app.memories.activities.dedica;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mitaren.app.memories.R;
import com.mitaren.app.memories.data.response.DedicaResponse;
import com.mitaren.app.memories.watchers.CountTextWatcher;
import com.mitaren.app.memories.webservice.WebServiceClient;

/**
 * Modal dialog whose result goes back to the host activity through OnDedicaAddedListener rather
 * than to the fragment that opened it.
 */
public class DedicaAddFragment
        extends DialogFragment
{
    private EditText authorField;
    private EditText dedicaText;
    private TextView letterCountView;
    /**
     * Set in onAttach only when the host implements the callback, and cleared in onDetach, so it
     * may be null when a send completes.
     */
    private OnDedicaAddedListener listener;
    private String defuntoUuid;
    /**
     * Held in a field so onPostExecute can dismiss the spinner that onPreExecute opened.
     */
    private ProgressDialog progressDialog;

    /**
     * Puts the id in the arguments Bundle, where onCreate reads it back under the same
     * "defuntoUuid" key, which lets the framework restore it when it recreates the dialog.
     */
    public static DedicaAddFragment newInstance(String defuntoId)
    {
        DedicaAddFragment newFragment = new DedicaAddFragment();
        Bundle args = new Bundle();
        args.putString("defuntoUuid", defuntoId);
        newFragment.setArguments(args);
        return newFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Window.requestFeature only works before content is added, so the title bar is removed
        // before the layout is inflated and returned.
        Window window = getDialog().getWindow();
        if (window != null)
        {
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        View layout = inflater.inflate(R.layout.fragment_dedica_add, container, false);

        // A tap outside does not close the dialog, so text the user has typed is not lost by
        // accident.
        getDialog().setCanceledOnTouchOutside(false);
        authorField = (EditText) layout.findViewById(R.id.etAuthor);
        dedicaText = (EditText) layout.findViewById(R.id.etDedicaText);
        letterCountView = (TextView)layout.findViewById(R.id.txLetterCount);
        Button btSend = (Button) layout.findViewById(R.id.btSend);

        // The counter's limit of 1024 matches the upper text bound checked on send.
        dedicaText.addTextChangedListener(new CountTextWatcher(letterCountView,1024));

        btSend.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final String authorValue = authorField.getText().toString();
                final String textValue = dedicaText.getText().toString();

                // The author must be 3 to 50 characters and the text 1 to 1024 characters. For
                // example, the author "Al" (2) is rejected and "Ann" (3) passes, and a
                // 1025-character text is rejected.
                boolean invalidData =
                        authorValue.isEmpty() ||
                        authorValue.length() < 3 ||
                        authorValue.length() > 50 ||
                        textValue.isEmpty() ||
                        textValue.length() == 0 ||
                        textValue.length() > 1024;
                if (invalidData)
                {
                    // The alert is skipped while the activity is finishing, so no dialog is built
                    // on a window that is going away.
                    if (!getActivity().isFinishing())
                    {
                        AlertDialog.Builder dd = new AlertDialog.Builder(getActivity(),R.style.AppCompatAlertDialogStyle);
                        dd.setTitle(R.string.dialog_add_dedica_parameter_error_title);
                        dd.setMessage(R.string.dialog_add_dedica_parameter_error_message);
                        dd.setPositiveButton(R.string.dialog_button_ok,null);
                        dd.setIcon(R.drawable.ic_warning_black_24dp);
                        dd.show();
                    }
                    return;
                }
                AsyncTask<Void,Void,DedicaResponse> task = new AsyncTask<Void, Void, DedicaResponse>()
                {
                    @Override
                    protected void onPreExecute()
                    {
                        super.onPreExecute();
                        progressDialog = ProgressDialog.show(getContext(),
                                getString(R.string.dialog_progress_title_please_wait),
                                getString(R.string.dialog_progress_message_adding_dedica), true);
                    }

                    @Override
                    protected DedicaResponse doInBackground(Void... params)
                    {
                        // The stored app id is read on the worker thread and sent with the author
                        // and text.
                        SharedPreferences prefs = getContext().getSharedPreferences("com.mitaren.memories.PREFERENCE_FILE", Context.MODE_PRIVATE);
                        String appId = prefs.getString("APP_ID", "");
                        return WebServiceClient.addDedica(defuntoUuid,appId, authorValue, textValue);
                    }

                    @Override
                    protected void onPostExecute(DedicaResponse dedicaResponse)
                    {
                        super.onPostExecute(dedicaResponse);
                        progressDialog.dismiss();
                        // The dialog closes before the listener is called, so the host receives
                        // the response after the form is gone.
                        dismiss(); // dismiss THIS
                        Log.w("DedicaAddFragment","Yo, I've been dismissed but still executing");
                        // Null after onDetach, so a response that arrives once the host has left
                        // is dropped quietly.
                        if (listener != null)
                        {
                            listener.onDedicaAdded(dedicaResponse);
                        }
                    }
                };
                task.execute();
            }
        });
        return layout;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (context instanceof OnDedicaAddedListener)
        {
            listener = (OnDedicaAddedListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // With no arguments at all, defuntoUuid stays null. With arguments but no id, the dialog
        // dismisses itself and shows an error alert instead.
        if (getArguments() != null)
        {
            String tmp = getArguments().getString("defuntoUuid");
            if (tmp != null)
            {
                defuntoUuid = tmp;
            }
            else
            {
                Log.wtf("DedicaAddFragment", "mDefuntoUuid is null!");
                dismiss();
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                dialog.setTitle(R.string.dialog_error_title);
                dialog.setMessage(R.string.dialog_dedica_error_cannot_start);
                dialog.setPositiveButton(R.string.dialog_button_ok, null);
                dialog.setIcon(R.drawable.ic_warning_black_24dp);
                dialog.show();
            }
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    public interface OnDedicaAddedListener
    {
        /**
         * Reports the result of the add dedica operation.
         * @param response the response from the webservice
         */
        void onDedicaAdded(DedicaResponse response);
    }
}
