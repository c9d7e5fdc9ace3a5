/*
 * Shows an intro text that lives at the Firebase Realtime Database path config/intro_app.
 * onCreateView attaches a value listener that formats each value with StyledTextFormatter, puts it
 * in the TextView, and fades it in. The listener is kept in a field so onDestroyView can detach it
 * from the same path, which ties updates to the lifetime of the view.
 */
package com.mitaren.app.memories.activities.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.mitaren.app.memories.R;
import com.mitaren.app.memories.imageutils.StyledTextFormatter;

public class IntroFragment
        extends Fragment
{
    /** Registered while the view exists, removed in onDestroyView. */
    private ValueEventListener introListener;

    /**
     * Takes the view from its current alpha to fully opaque over 300 ms, slowing down toward the
     * end.
     */
    private void fadeIn(final TextView introView)
    {
        introView.animate()
                .setDuration(300L)
                .setInterpolator(new DecelerateInterpolator())
                .alpha(1.0f)
                .start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View layout = inflater.inflate(R.layout.fragment_home,container,false);

        final TextView introView = (TextView) layout.findViewById(R.id.txIntroApp);
        introListener = FirebaseDatabase.getInstance().getReference("config/intro_app").addValueEventListener(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                // The view is hidden before the text changes so each value fades in from zero.
                // This runs again on every later change at this database path while the view exists.
                introView.setAlpha(0.0f);
                // The value is null when nothing is stored at the path. The previous text then
                // stays in place and still fades back in.
                String introText = dataSnapshot.getValue(String.class);
                if (introText != null && !introText.isEmpty())
                {
                    Spanned introSpannedText = StyledTextFormatter.format(introText,getContext());
                    introView.setText(introSpannedText);
                }
                fadeIn(introView);
            }

            @Override
            public void onCancelled(DatabaseError databaseError)
            {
            }
        });
        return layout;
    }

    @Override
    public void onDestroyView()
    {
        // Detached before the view is torn down, so later database changes no longer call into a
        // TextView that has been destroyed.
        FirebaseDatabase.getInstance().getReference("config/intro_app").removeEventListener(introListener);
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);
    }
}
