/*
 * Static helpers shared across the app: reading the install id, turning day-month-year strings
 * into sortable keys, showing dialog fragments by tag, and querying the platform version and
 * display size. The install id is read from the same preference file and key that Bootstrap fills
 * on first launch.
 */
package com.mitaren.app.memories;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Pattern;

public class AppUtils
{
	private static String cachedAppId;

	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

	public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());

	private static final Pattern datePattern = Pattern.compile("^(0?[1-9]|[12][0-9]|3[01])[\\/\\-](0?[1-9]|1[012])[\\/\\-]\\d{4}$");

	private static boolean enabled = true;

	public static String getAppId(final Context context)
	{
		// The first value read is kept for the rest of the process, even if it is empty.
		if (cachedAppId == null)
		{
			cachedAppId = context.getSharedPreferences("com.mitaren.memories.PREFERENCE_FILE", Context.MODE_PRIVATE).getString("APP_ID", "");
		}

		return cachedAppId;
	}

	/**
	 * Returns yyyyMMdd so that plain string order matches date order. Input that is null or fails
	 * the pattern gives an empty string. For example, "5-3-2021" gives "20210305".
	 */
	public static String toSortableDate(final String date)
	{
		final StringBuilder sb = new StringBuilder(8);

		if (date != null && datePattern.matcher(date).matches())
		{
			//Day and month may have a single digit: pad them to two
			final String[] parts = date.split("[/\\-]");

			sb.append(parts[2]);
			if (parts[1].length() < 2)
			{
				sb.append('0');
			}
			sb.append(parts[1]);
			if (parts[0].length() < 2)
			{
				sb.append('0');
			}
			sb.append(parts[0]);
		}

		return sb.toString();
	}

	public static void showDialog(final FragmentManager fragmentManager, final DialogFragment dialog)
	{
		showDialog(fragmentManager, dialog, "dialog");
	}

	public static void showDialog(final FragmentManager fragmentManager, final DialogFragment dialog, final String tag)
	{
		// Any dialog already shown under the same tag is removed in the same transaction. Adding
		// to the back stack lets Back dismiss the new dialog, and show commits the transaction.
		final FragmentTransaction tx = fragmentManager.beginTransaction();
		final Fragment prev = fragmentManager.findFragmentByTag(tag);

		if (prev != null)
		{
			tx.remove(prev);
		}

		tx.addToBackStack(null);

		dialog.show(tx, tag);
	}

	public static boolean isLollipop()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	public static Point getDisplaySize(final Context context)
	{
		final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		final Point size = new Point();

		display.getSize(size);

		return size;
	}

	public static boolean isNullOrEmpty(final String string)
	{
		return string == null || string.isEmpty();
	}

	public static String nullToEmpty(final String string)
	{
		return string == null ? "" : string;
	}
}
