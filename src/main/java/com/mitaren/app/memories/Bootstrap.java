/*
 * Runs one-time startup work: it turns on Firebase offline persistence, creates a random install
 * id on first launch, and then listens on the remote config node for the web service address. Each
 * time that value arrives, a background thread registers the device, sends a completion broadcast
 * and syncs agencies, in that order. initialize makes sure this runs at most once per process.
 */
package com.mitaren.app.memories;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Patterns;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.mitaren.app.memories.database.AgenziaDao;
import com.mitaren.app.memories.webservice.ServiceUrls;
import com.mitaren.app.memories.webservice.WebServiceClient;

import java.util.UUID;

public final class Bootstrap
{
	private static boolean initialized = false;

	private Bootstrap(final Context context)
	{
		Log.i("Bootstrap", "Bootstrap");

		//Firebase database in persistent mode
		try
		{
			FirebaseDatabase.getInstance().setPersistenceEnabled(true);
		}
		catch (final Exception e)
		{
			Log.wtf("Bootstrap", "Exception in setPersistenceEnabled", e);
		}

		final SharedPreferences preferences = context.getSharedPreferences("com.mitaren.memories.PREFERENCE_FILE", Context.MODE_PRIVATE);

		//First launch check
		if (preferences.getString("APP_ID", "").isEmpty())
		{
			Log.i("Bootstrap", "First run of the application. We create the APP_ID");

			//First application launch (previous preferences not present)
			final SharedPreferences.Editor editor = preferences.edit();

			editor.putString("APP_ID", UUID.randomUUID().toString());

			editor.apply();
		}

		//Firebase config
		final ValueEventListener listener = new ValueEventListener()
		{
			@Override
			public void onDataChange(final DataSnapshot dataSnapshot)
			{
				//Download config webservice address (if possible and if valid)
				final String address = dataSnapshot.getValue(String.class);

				// Only a non-empty value shaped like a URL replaces the base URL; otherwise
				// registration uses the current one.
				if (!AppUtils.isNullOrEmpty(address) && Patterns.WEB_URL.matcher(address).matches())
				{
					ServiceUrls.baseUrl = address;
				}

				//Background registration thread
				new Thread("Bootstrap background")
				{
					@Override
					public void run()
					{
						//Device registration
						WebServiceClient.registerDevice(context);

						//Broadcast action provided
						final Intent intent = new Intent("com.mitaren.memories.intent.action.BOOTSTRAP_COMPLETED");

						context.sendBroadcast(intent);

						//Agenzie sync
						AgenziaDao.getInstance(context).syncAgenzie(context);
					}
				}.start();
			}

			@Override
			public void onCancelled(final DatabaseError databaseError)
			{

			}
		};

		FirebaseDatabase.getInstance().getReference("config/webservice_address").addValueEventListener(listener);
	}

	public static synchronized void initialize(final Context context)
	{
		if (!initialized)
		{
			// The flag is set before construction, so an exception thrown by the constructor still
			// blocks any later attempt.
			initialized = true;

			new Bootstrap(context);

			return;
		}

		Log.e("Bootstrap", "Bootstrap doesn't allow a second execution");
	}

	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();

		Log.d("Bootstrap", "Bootstrap has been finalized... finally!");
	}
}
