package com.google.android.gms.common.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.b.afj;

public class c
{
	public static boolean a()
	{
		return false;
	}

	/**
	 * True only when the package is found and its stopped flag is set; false when o.b() is false
	 * or the lookup fails.
	 */
	@TargetApi(12)
	public static boolean a(Context context, String packageName)
	{
		boolean available = o.b();
		boolean result = false;
		if (!available)
			return false;
		if ("com.google.android.gms".equals(packageName) && a())
			return false;
		try
		{
			int flags = afj.b(context).a(packageName, 0).flags;
			// ApplicationInfo.FLAG_STOPPED
			if ((flags & 0x200000) == 0)
			{
				return false;
			}
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		return result;
	}
}
