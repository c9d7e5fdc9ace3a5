/*
 * Keeps a TextView showing the watched text's length against a fixed total, such as "12/1000", and
 * updates it on every change.
 */
package com.mitaren.app.memories.watchers;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.TextView;

import java.util.Locale;

public class CountTextWatcher implements TextWatcher {

    private final TextView textView;

    private final int total;

    private String format;

    public CountTextWatcher(TextView textView, int total) {
        this.textView = textView;
        this.total = total;
        this.format = "%d/%d";
    }

    /**
     * The supplied pattern is test-formatted with two integers. If that throws, "%d/%d" is used,
     * so a bad pattern fails here and not while typing.
     */
    public CountTextWatcher(TextView textView, int total, String format) {
        this.textView = textView;
        this.total = total;
        this.format = format;

        try {
            Log.i("TextWatcherCount", "Format string is valid. Result: " +
                    String.format(Locale.getDefault(),this.format,12, 1000));
        } catch (Exception e) {
            Log.e("TextWatcherCount", "The supplied format string is not valid", e);
            this.format = "%d/%d";
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // length() counts UTF-16 chars, and the default locale may localize the digits.
        textView.setText(String.format(Locale.getDefault(), this.format, s.length(), this.total));
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
