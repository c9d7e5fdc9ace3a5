/*
 * Shows a dialog with an optional title and label, an edit box pre-filled with placeholder text,
 * and a submit button, then returns the typed text to the hosting activity. A factory method packs
 * the request code, texts, length limit and optional extras into the arguments. onCreate copies
 * them into fields, and onCreateView builds the views from those fields. The host becomes the
 * listener in onAttach and is released in onDetach.
 */
package com.mitaren.app.memories.activities.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mitaren.app.memories.AppUtils;
import com.mitaren.app.memories.R;
import com.mitaren.app.memories.watchers.CountTextWatcher;

public class TextViewSubmitFragment extends DialogFragment {

    /**
     * The fragment interaction listener. The hosting activity must implement this.
     */
    private OnTextViewSubmitInteractionListener listener;
    private String title;
    private String label;
    private String text;
    /**
     * Sent back with the submitted text so a host that opens several of these dialogs can tell
     * which one answered; extras travel the same way and are null when the overload without extras
     * was used.
     */
    private int requestCode;
    private Bundle extras;
    /**
     * A value of zero or below means no limit: nothing is truncated, no filter or counter is
     * installed, and the counter view is hidden.
     */
    private int maxLength;

    public TextViewSubmitFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param requestCode The code of the request of the calling fragment. This is then returned
     *                    back in the listener to identify which calling fragment is returning values.
     * @param title       The title of the fragment.
     * @param label       The label of the text area.
     * @return A new instance of fragment TextViewSubmitFragment.
     */
    public static TextViewSubmitFragment newInstance(
            int requestCode, String title, String label,
            String placeholderText, int maxLength) {

        TextViewSubmitFragment fragment = new TextViewSubmitFragment();
        Bundle args = new Bundle();
        args.putInt("pReqCode", requestCode);
        args.putString("pTitle", title);
        args.putString("pLabel", label);
        args.putInt("pMaxLength", maxLength);
        // A null placeholder is stored as empty text, which onCreateView treats as nothing to
        // pre-fill.
        args.putString("pTextPH", AppUtils.nullToEmpty(placeholderText));
        fragment.setArguments(args);
        return fragment;
    }

    public static TextViewSubmitFragment newInstance(
            int requestCode, String title, String label,
            String placeholderText, int maxLength, Bundle extras) {

        TextViewSubmitFragment fragment = new TextViewSubmitFragment();
        Bundle args = new Bundle();
        args.putInt("pReqCode", requestCode);
        args.putString("pTitle", title);
        args.putString("pLabel", label);
        args.putInt("pMaxLength", maxLength);
        args.putString("pTextPH", AppUtils.nullToEmpty(placeholderText));
        args.putBundle("pBundleExtras", extras);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_text_view_submit, container, false);

        final TextView txTitle = (TextView) view.findViewById(R.id.fr_txTitle);
        final TextView txLabel = (TextView) view.findViewById(R.id.fr_txLabel);
        final TextView txLetterCount = (TextView) view.findViewById(R.id.fr_txLetterCount);
        final EditText txTextToSubmit = (EditText) view.findViewById(R.id.fr_txTextToSubmit);
        Button btSubmit = (Button) view.findViewById(R.id.fr_btSubmit);

        // Relies on onCreate having read title, label and text from the arguments; an empty title
        // or label hides its view instead of showing a blank line.
        if (title.isEmpty()) {
            txTitle.setVisibility(View.GONE);
        } else {
            txTitle.setText(title);
        }

        if (label.isEmpty()) {
            txLabel.setVisibility(View.GONE);
        } else {
            txLabel.setText(label);
        }

        if (!text.isEmpty()) {
            // The length filter is installed below, after this setText, so it would not trim the
            // placeholder; the text is cut here instead, e.g. a limit of 5 turns "Hello world"
            // into "Hello". Selecting all of it lets the first keystroke replace it.
            if (maxLength > 0 && text.length() > maxLength) {
                text = text.substring(0, maxLength);
            }
            txTextToSubmit.setText(text);
            txTextToSubmit.selectAll();
        }

        if (maxLength > 0) {
            String msgPattern = getString(R.string.fs_letter_count);
            // The watcher keeps the counter view updated from the format pattern and the limit,
            // while the LengthFilter stops typing beyond maxLength characters.
            CountTextWatcher textWatcher = new CountTextWatcher(
                    txLetterCount, maxLength, msgPattern
            );
            txTextToSubmit.addTextChangedListener(textWatcher);
            txTextToSubmit.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(maxLength)
            });
        }else {
            txLetterCount.setVisibility(View.GONE);
        }

        btSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no attached listener the click does nothing and the dialog stays open;
                // otherwise the dialog is dismissed first, then the current text, request code and
                // extras go to the host.
                if (listener != null) {
                    dismiss();
                    listener.onTextSubmitted(requestCode, txTextToSubmit.getText().toString(), extras);
                }
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener interface fails at attach time with a
        // RuntimeException, before any view is built.
        if (context instanceof OnTextViewSubmitInteractionListener) {
            listener = (OnTextViewSubmitInteractionListener) context;
        } else {
            Log.wtf("TextViewSubmitFragment", "Hey, you should implement OnTextViewSubmitInteractionListener");
            throw new RuntimeException("Hey, you should implement OnTextViewSubmitInteractionListener");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            requestCode = getArguments().getInt("pReqCode");
            extras = getArguments().getBundle("pBundleExtras");
            label = getArguments().getString("pLabel", "");
            title = getArguments().getString("pTitle", "");
            text = getArguments().getString("pTextPH", "");
            // Missing keys fall back to empty strings and to -1 for the limit, which means no
            // limit.
            maxLength = getArguments().getInt("pMaxLength", -1);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference stops a later submit click from calling into a detached activity.
        listener = null;
    }

    /**
     * Implemented by the hosting activity; called once per submit with the request code given to
     * newInstance, the text as it stands in the box (possibly empty), and the extras bundle or
     * null.
     */
    public interface OnTextViewSubmitInteractionListener {
        void onTextSubmitted(int requestCode, String submittedText, Bundle extras);
    }
}
