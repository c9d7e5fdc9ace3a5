/*
 * Shows a summary text read from the Firebase Realtime Database path config/faq, formatted by the
 * hosting HelpActivity. onCreateView registers a value listener on that path and keeps it in
 * postListener. Each time the value arrives or changes, the text view is made transparent,
 * refilled when the value is a non-empty string, and faded back in. onDestroyView detaches the
 * listener so updates stop once the view is gone.
 */
package com.mitaren.app.memories.activities.help;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.mitaren.app.memories.R;
import com.mitaren.app.memories.activities.HelpActivity;

public class HelpSummaryFragment extends Fragment {

    /** Registered while the view exists, removed in onDestroyView. */
    private ValueEventListener postListener;

    /**
     * Animates alpha up to fully opaque over 300 ms on a decelerating curve; callers first set
     * alpha to 0 so the new text appears gradually.
     */
    private void fadeIn(final TextView target) {
        target.animate()
                .setDuration(300)
                .setInterpolator(new DecelerateInterpolator())
                .alpha(1.0f)
                .start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_help_summary, container, false);
        final TextView summaryView = (TextView) view.findViewById(R.id.txHelpSummary);
        DatabaseReference helpRef = FirebaseDatabase.getInstance().getReference("config/faq");
        // The cast requires the fragment to be hosted by HelpActivity; any other host throws
        // ClassCastException here.
        final HelpActivity helpActivity = (HelpActivity) getActivity();
        postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                summaryView.setAlpha(0.0f);
                String formattedText = dataSnapshot.getValue(String.class);
                // A null or empty value keeps the previous text, but the view is still faded back
                // in below, so it does not stay hidden.
                if ((formattedText != null) && (!formattedText.isEmpty()))
                    summaryView.setText(helpActivity.buildFormattedText(formattedText));
                fadeIn(summaryView);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Failed to read value
            }
        };
        helpRef.addValueEventListener(postListener);
        return view;
    }

    @Override
    public void onDestroyView() {
        FirebaseDatabase.getInstance().getReference("config/faq").removeEventListener(postListener);
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
