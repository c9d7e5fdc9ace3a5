package com.mitaren.app.memories.imageutils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.util.Log;

import com.mitaren.app.memories.R;

/**
 * Each non-blank line becomes a paragraph followed by a blank line. Prefixes =1=, =2= and =3=
 * choose a title style and are stripped; other lines use the body style.
 */
public class StyledTextFormatter {

    /**
     * Formats text whose lines may start with =1=, =2= or =3= as titles.
     *
     * @param text The text to format
     * @param context The context where this method is used. If you pass null,
     *                you will get an empty result
     * @return The styled text
     */
    public static SpannableStringBuilder format(String text, Context context) {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        String[] rows;
        SpannableString renderString;
        // Empty text returns an empty builder without touching the context.
        if(!text.isEmpty()) {
            TextAppearanceSpan titleTextAppearanceSpan, title2TextAppearanceSpan,
                    title3TextAppearanceSpan, bodyTextAppearanceSpan;

            // Span creation throws without a usable context, such as null. In that case an empty
            // result is returned instead of partly styled text. Each line then gets a span of its
            // own: one span object attached to several lines keeps only the first of them.
            try {
                titleTextAppearanceSpan = new TextAppearanceSpan(context,
                        R.style.MemoriesStyle_Title);
                title2TextAppearanceSpan = new TextAppearanceSpan(context,
                        R.style.MemoriesStyle_Title_2);
                title3TextAppearanceSpan = new TextAppearanceSpan(context,
                        R.style.MemoriesStyle_Title_3);
                bodyTextAppearanceSpan = new TextAppearanceSpan(context,
                        R.style.MemoriesStyle_Body);
            } catch (Exception e) {
                Log.wtf("TextUtils","Context has became null!?! Damn! "+ e.getMessage());
                return stringBuilder;
            }
            // We split our text by EOL
            rows = text.split("\\r?\\n");

            for (String currentString : rows){
                String trimmedString = currentString.trim();

                if (trimmedString.startsWith("=1=")) {
                    // This is a title.
                    renderString = new SpannableString(trimmedString.substring(3));
                    // The span length equals the text after the 3-character marker.
                    renderString.setSpan(new TextAppearanceSpan(context, R.style.MemoriesStyle_Title),
                            0,
                            trimmedString.length() - 3,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    stringBuilder.append(renderString);
                    stringBuilder.append("\n\n");
                } else if (trimmedString.startsWith("=2=")) {
                    // This is a title
                    renderString = new SpannableString(trimmedString.substring(3));
                    renderString.setSpan(new TextAppearanceSpan(context, R.style.MemoriesStyle_Title_2),
                            0,
                            trimmedString.length() - 3,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    stringBuilder.append(renderString);
                    stringBuilder.append("\n\n");
                } else if (trimmedString.startsWith("=3=")) {
                    // This is a title
                    renderString = new SpannableString(trimmedString.substring(3));
                    renderString.setSpan(new TextAppearanceSpan(context, R.style.MemoriesStyle_Title_3),
                            0,
                            trimmedString.length() - 3,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    stringBuilder.append(renderString);
                    stringBuilder.append("\n\n");
                } else if (!trimmedString.isEmpty()) {
                    // This is surely a body
                    renderString = new SpannableString(currentString);
                    renderString.setSpan(new TextAppearanceSpan(context, R.style.MemoriesStyle_Body),
                            0,
                            currentString.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    stringBuilder.append(renderString);
                    stringBuilder.append("\n\n");
                }
            }
        }
        return stringBuilder;
    }
}
