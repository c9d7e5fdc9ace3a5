/*
 * Reformats an EditText into a dd/mm/yyyy mask as the user types. Digits are kept, missing places
 * are filled from the eight-character pattern, and once there are eight digits the date is clamped
 * to a real day between 1850 and the current year. previousText holds the last text this watcher
 * wrote, so the onTextChanged call caused by its own setText stops at the first check.
 */
package com.mitaren.app.memories.watchers;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.Calendar;
import java.util.Locale;

public class DateMaskWatcher implements TextWatcher {
    private final EditText editText;
    private final Calendar calendar = Calendar.getInstance();
    private final int maxYear, minYear;
    private String previousText = "";
    private String pattern = "GGMMAAAA";

    public DateMaskWatcher(EditText editText, String pattern) {
        this.editText = editText;
        this.minYear = 1850;
        this.maxYear = calendar.get(Calendar.YEAR);
        // Patterns of any other length are ignored, since eight characters are cut from the
        // pattern later on.
        if (pattern.length() == 8) this.pattern = pattern;
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (!s.toString().equals(previousText)) {

            // Removing non-digits also removes the pattern's placeholder letters, leaving only the
            // typed digits.
            String cleanString = s.toString().replaceAll("[^\\d]", "");
            String previousCleanString = previousText.replaceAll("[^\\d]", "");

            int selectionStart = cleanString.length();
            int selectionEnd = selectionStart;

            // Account for the slashes placed before the cursor
            int slashes = 2;
            // Adds one place per slash before the cursor. With 2 digits the end becomes 3, with 3
            // it becomes 4, and with 5 or more it becomes 7.
            while(slashes <= selectionStart && slashes < 6) {
                slashes += 2;
                selectionEnd += 1;
            }
            // When the digits did not change, as after deleting a slash or a placeholder, the
            // cursor steps back one place.
            if (cleanString.equals(previousCleanString)) selectionEnd -= 1;

            String outputCleanString;

            // Example with pattern GGMMAAAA and digits 123: pattern.substring(3) is MAAAA, giving
            // 123MAAAA, shown as 12/3M/AAAA.
            if (cleanString.length() < 8){
                outputCleanString = String.format("%s%s", cleanString,
                        pattern.substring(cleanString.length()));
            } else {
                // Example: 31022023 gives month 2, year 2023, and February's maximum of 28, so the
                // output is 28/02/2023.
                int day = Integer.parseInt(cleanString.substring(0, 2));
                int month = Integer.parseInt(cleanString.substring(2, 4));
                int year = Integer.parseInt(cleanString.substring(4, 8));

                if (month > 12) month = 12;
                if (month < 1) month = 1;
                // Month and year are both set before the month's length is read. Day 1 first, so
                // today's day of month cannot roll the month over (31 in February).
                calendar.set(Calendar.DATE, 1);
                calendar.set(Calendar.MONTH, month - 1);

                if (year < minYear) year = minYear;
                else if (year > maxYear) year = maxYear;
                calendar.set(Calendar.YEAR, year);

                if (day > calendar.getActualMaximum(Calendar.DATE)) {
                    day = calendar.getActualMaximum(Calendar.DATE);
                }
                if (day < 1) day = 1;
                outputCleanString = String.format(Locale.getDefault(), "%02d%02d%02d", day, month, year);
            }

            String rawOutput = String.format("%s/%s/%s",
                    outputCleanString.substring(0, 2),
                    outputCleanString.substring(2, 4),
                    outputCleanString.substring(4, 8));

            if (selectionEnd < 0) selectionEnd = 0;
            // Must be set before setText, because setText calls onTextChanged again and the
            // equality check ends that nested call.
            previousText = rawOutput;
            editText.setText(previousText);
            // Keeps the cursor within 0 to 10, the length of the formatted text.
            editText.setSelection(selectionEnd >= previousText.length() ? previousText.length():selectionEnd);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
