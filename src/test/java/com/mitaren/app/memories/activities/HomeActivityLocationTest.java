/*
 * Robolectric tests of how the home screen stores the device's location. Before each test,
 * GeocoderAnswer supplies the geocoder's answer, APP_ID is set in preferences, and a last known
 * GPS location is placed in the location manager. Without the permission, home first shows an
 * explanation and then requests fine and coarse location. Once the permission is granted, the
 * geocoded address, coordinates and a timestamp are written under appinstance/app-1/location. With
 * no address or no last location, nothing is written and a log line records why. read() fetches
 * database values once, and logged() searches home's log.
 */
package com.mitaren.app.memories.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.mitaren.app.memories.TestApp;
import com.mitaren.app.memories.Waits;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device's last location, geocoded, under appinstance/APP_ID/location once permitted. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeActivityLocationTest.GeocoderAnswer.class)
public class HomeActivityLocationTest {
	/**
	 * Both permissions, in the order the request is expected to list them.
	 */
	private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	private Application app;

	/** The device's geocoder, answering with the addresses a test sets. */
	@Implements(Geocoder.class)
	public static class GeocoderAnswer {
		/**
		 * Static, so every shadowed geocoder returns the list a test last assigned; setUp
		 * reassigns it before each test.
		 */
		static List<Address> addresses = new ArrayList<>();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			// Ignores the coordinates and the limit and returns the list as set, which may be
			// empty.
			return addresses;
		}
	}

	@Before
	public void setUp() throws Exception {
		TestApp.fresh();
		app = RuntimeEnvironment.getApplication();
		// APP_ID names the branch the location is written under, app-1 here; commit() writes it
		// before any activity reads it.
		app.getSharedPreferences("com.mitaren.memories.PREFERENCE_FILE", Context.MODE_PRIVATE).edit().putString("APP_ID", "app-1").commit();
		Address address = new Address(Locale.ITALY);
		// The two address lines are expected back joined by the system line separator.
		address.setAddressLine(0, "Via Roma 1");
		address.setAddressLine(1, "Torino");
		GeocoderAnswer.addresses = new ArrayList<>(Arrays.asList(address));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(45.07);
		location.setLongitude(7.68);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	@Test
	public void explanationThenPermissionThenLocationStored() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The explanation dialog appears asynchronously after setup.
		Waits.until("explanation dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("L'app chiede l'accesso alla posizione del dispositivo.", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Waits.until("permission request", () -> shadowOf(home).getLastRequestedPermission() != null);
		ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
		assertArrayEquals(LOCATION, request.requestedPermissions);
		// Nothing is stored while the permission is only requested.
		assertNull(read("appinstance"));

		// The grant is set on the application before the result callback is delivered by hand,
		// using the request's own code.
		shadowOf(app).grantPermissions(LOCATION);
		home.onRequestPermissionsResult(request.requestCode, LOCATION,
				new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		// In both tests the key is the two coordinates' digits with the decimal points removed:
		// 45.07 and 7.68 give 4507768, and -33.86 and 151.2 give -33861512.
		Map<?, ?> stored = (Map<?, ?>) read("appinstance/app-1/location/4507768");
		assertEquals("Via Roma 1" + System.getProperty("line.separator") + "Torino", stored.get("address"));
		assertEquals(45.07, stored.get("latitude"));
		assertEquals(7.68, stored.get("longitude"));
		// Any positive timestamp is accepted.
		assertTrue((Long) stored.get("timestamp") > 0);
	}

	@Test
	public void grantedReadsAtOnceAndNoAddressOrNoLocationStoresNothing() throws Exception {
		// With the permission already granted, the location is read at once and no explanation
		// dialog appears, as the end of this test checks.
		shadowOf(app).grantPermissions(LOCATION);
		List<Address> found = GeocoderAnswer.addresses;
		// The addresses are kept to restore later, and an empty answer is used for the first run.
		GeocoderAnswer.addresses = new ArrayList<>();
		Robolectric.buildActivity(HomeActivity.class).setup();
		// Waits on home's log line, because an empty answer leaves nothing in the database to wait
		// on.
		Waits.until("no address", () -> logged("address == null or empty"));
		assertNull(read("appinstance"));

		GeocoderAnswer.addresses = found;
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// A null last location makes home log that none is available.
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		Robolectric.buildActivity(HomeActivity.class).setup();
		Waits.until("no location", () -> logged("last location is not available"));
		assertNull(read("appinstance"));

		Location sydney = new Location(LocationManager.GPS_PROVIDER);
		sydney.setLatitude(-33.86);
		sydney.setLongitude(151.2);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, sydney);
		Robolectric.buildActivity(HomeActivity.class).setup();
		Waits.until("stored", () -> read("appinstance/app-1/location/-33861512") != null);
		// No alert dialog was shown at any step of this test.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	private static boolean logged(String message) {
		// Matches the exact message among the logs tagged with HomeActivity's class name.
		return ShadowLog.getLogsForTag(HomeActivity.class.getName()).stream().anyMatch(l -> message.equals(l.msg));
	}

	private static Object read(String path) throws Exception {
		// The value is wrapped in an array so that a null database value still marks the read as
		// done.
		final AtomicReference<Object[]> value = new AtomicReference<>();
		FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot snapshot) {
				value.set(new Object[]{snapshot.getValue()});
			}

			@Override
			public void onCancelled(DatabaseError error) {
			}
		});
		Waits.until("value of " + path, () -> value.get() != null);
		return value.get()[0];
	}
}
