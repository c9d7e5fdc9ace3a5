/*
 * Shows the help screen. onCreate sets up the toolbar and, only on a fresh start, adds
 * HelpSummaryFragment into the content frame with a fade. buildFormattedText turns plain text with
 * line markers into styled text, one paragraph per non-blank line.
 */
package com.mitaren.app.memories.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;

import com.mitaren.app.memories.R;
import com.mitaren.app.memories.activities.help.HelpSummaryFragment;

public class HelpActivity extends AppCompatActivity {

    private void showHelpFragment() {
        HelpSummaryFragment helpSummaryFragment = new HelpSummaryFragment();
        getSupportFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .add(R.id.help_content_frame, helpSummaryFragment)
                .commit();
        setTitle(getString(R.string.help_activity_title));
    }

    // Lines starting with "=1=" are titles, "=2=" subtitles, the others body text
    public SpannableStringBuilder buildFormattedText(String text) {
        // Splits on \n or \r\n, so text with either line ending gives the same lines.
        String[] lines = text.split("\\r?\\n");
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        SpannableString spannableLine;

        for (String line: lines) {
            String trimmed = line.trim();
            // Marker lines are trimmed and lose their three-char marker, and the span end
            // trimmed.length() - 3 equals the kept length. Example: "  =1=Intro " becomes "Intro"
            // with a title span over 0 to 5.
            if (trimmed.startsWith("=1=")) {
                spannableLine = new SpannableString(trimmed.substring(3));
                spannableLine.setSpan(new TextAppearanceSpan(this, R.style.Guida_Title), 0, trimmed.length() - 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                stringBuilder.append(spannableLine);
                stringBuilder.append("\n\n");
            } else if (trimmed.startsWith("=2=")) {
                spannableLine = new SpannableString(trimmed.substring(3));
                spannableLine.setSpan(new TextAppearanceSpan(this, R.style.Guida_Title_2), 0, trimmed.length() - 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                stringBuilder.append(spannableLine);
                stringBuilder.append("\n\n");
            } else if (!trimmed.isEmpty()){
                spannableLine = new SpannableString(line);
                spannableLine.setSpan(new TextAppearanceSpan(this, R.style.Guida_Body), 0, line.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                stringBuilder.append(spannableLine);
                stringBuilder.append("\n\n");
            }
        }
        return stringBuilder;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        //ToolBar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //Display the summary page
        if (savedInstanceState == null) {
            showHelpFragment();
        }
    }
}
