/*
 * Application subclass whose creation only logs a verbose message and does no setup.
 */
package com.mitaren.app.memories;

import android.app.Application;
import android.util.Log;

public class MainApplication extends Application
{
	@Override
	public void onCreate() {
		super.onCreate();
		Log.v("MainApplication", "MainApplication - create");
	}
}
