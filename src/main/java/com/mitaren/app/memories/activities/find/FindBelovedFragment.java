/*
 * Collects name, surname, birth date and death date from four edit boxes and forwards them, or a
 * request to scan a QR code, to the hosting activity. onAttach captures the host as the listener
 * and onDetach clears it. The two button handlers built in onCreateView read the fields at click
 * time, hide the soft keyboard and call the listener, or only log when none is attached. Both date
 * boxes get a DateMaskWatcher built from the same mask pattern string.
 */
package com.mitaren.app.memories.activities.find;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.mitaren.app.memories.R;
import com.mitaren.app.memories.watchers.DateMaskWatcher;

/**
 * This fragment collects the search fields and hands them, or a QR code scan request,
 * to the hosting activity's listener.
 */
public class FindBelovedFragment extends Fragment {
    
    private OnFindBelovedInteractionListener mListener;

    /**
     * Kept as fields so the click handler reads their text at the moment of the click rather than
     * when the view is built.
     */
    private EditText nameET;
    private EditText surnameET;
    private EditText birthET;
    private EditText deathET;

    public static FindBelovedFragment newInstance() {
        return new FindBelovedFragment();
    }

    public FindBelovedFragment() {
        // Required empty public constructor
    }

    /**
     * Closes the keyboard using the window token of the clicked view; it needs an attached
     * activity to reach the input method service.
     */
    private void hideKeyboard(View origin) {
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(origin.getWindowToken(), 0);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_find_beloved, container, false);
        nameET = (EditText) rootView.findViewById(R.id.etFindNome);
        surnameET = (EditText) rootView.findViewById(R.id.etFindCognome);
        birthET = (EditText) rootView.findViewById(R.id.etDataNascita);
        deathET = (EditText) rootView.findViewById(R.id.etDataDecesso);

        Button findBT = (Button) rootView.findViewById(R.id.btFind);

        // Each date box gets its own watcher instance, since the watcher is built around the box
        // it edits.
        birthET.addTextChangedListener(
                new DateMaskWatcher(
                        birthET,
                        getActivity().getString(R.string.date_mask_pattern)
                )
        );
        deathET.addTextChangedListener(
                new DateMaskWatcher(
                        deathET,
                        getActivity().getString(R.string.date_mask_pattern)
                )
        );
        findBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(view);
                if (mListener != null) {
                    // Texts are passed as typed, with no validation, so blank fields reach the
                    // listener as empty strings.
                    mListener.onSearch(
                            nameET.getText().toString(),
                            surnameET.getText().toString(),
                            birthET.getText().toString(),
                            deathET.getText().toString()
                    );
                } else {
                    Log.e("FindBeloved","mListener is null in btFindClick(Button bt)" );
                }

            }
        });

        Button scanBT = (Button) rootView.findViewById(R.id.btScanQcode);
        scanBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                if (mListener != null) {
                    mListener.onScanQrCode();
                } else {
                    Log.e("FindBeloved", "mListener is null in btScan(Button bt)");
                }
            }
        });
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the interface makes attaching fail with a RuntimeException that names the
        // host.
        if (context instanceof OnFindBelovedInteractionListener) {
            mListener = (OnFindBelovedInteractionListener) context;
        } else {
            Log.e("FindBeloved", "context is not instance of OnFindBelovedInteractionListener");
            throw new RuntimeException(String.format("%s must implement OnFindBelovedInteractionListener", context.toString()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach the buttons only log, because both handlers check for a null listener.
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The hosting activity implements this; onSearch receives the four raw field texts in name,
     * surname, birth, death order, and onScanQrCode leaves the scanning itself to the host.
     */
    public interface OnFindBelovedInteractionListener {
        void onSearch(String name, String surname, String date_birth, String date_death);
        void onScanQrCode();
    }
}
