package com.mitaren.app.memories;

import com.google.firebase.database.FirebaseDatabase;
import com.mitaren.app.memories.activities.AdminActivity;
import com.mitaren.app.memories.activities.HomeActivity;
import com.mitaren.app.memories.broadcastReceiver.BootReceiver;
import com.mitaren.app.memories.database.AdminKeyDao;
import com.mitaren.app.memories.database.AgenziaDao;
import com.mitaren.app.memories.database.DBHelper;
import com.mitaren.app.memories.database.DefuntoDao;
import com.mitaren.app.memories.server.FakeWebService;
import com.mitaren.app.memories.services.CheckDedicationService;
import com.mitaren.app.memories.webservice.ServiceUrls;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

/**
 * Test helper: gives each test a fresh app as a new process would have it (the app's singletons,
 * the Firebase stand-in and the app's record of its listeners emptied), with the web service
 * stand-in reset and its address in config/webservice_address, where Bootstrap reads it.
 */
public final class TestApp {
	private static FakeWebService server;

	private TestApp() {
	}

	public static FakeWebService fresh() throws Exception {
		if (server == null) {
			server = FakeWebService.start();
		}
		server.reset();
		set(Bootstrap.class, "initialized", false);
		set(AppUtils.class, "cachedAppId", null);
		set(BootReceiver.class, "scheduled", false);
		set(HomeActivity.class, "hasScanResult", false);
		set(AdminActivity.class, "hasScanResult", false);
		for (Class<?> dao : new Class<?>[]{DBHelper.class, AgenziaDao.class, DefuntoDao.class, AdminKeyDao.class}) {
			set(dao, "instance", null);
		}
		for (Field f : new Field[]{AdminKeyDao.class.getDeclaredField("adminKeys"), AdminKeyDao.class.getDeclaredField("adminKeysByDefunto"),
				CheckDedicationService.class.getDeclaredField("listenedDefunti")}) {
			f.setAccessible(true);
			Object value = f.get(null);
			if (value instanceof Map) ((Map<?, ?>) value).clear();
			else ((Collection<?>) value).clear();
		}
		FirebaseDatabase.getInstance().clearForTests();
		FirebaseDatabase.getInstance().getReference("config/webservice_address").setValue(server.baseUrl());
		ServiceUrls.baseUrl = server.baseUrl();
		return server;
	}

	private static void set(Class<?> type, String name, Object value) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
