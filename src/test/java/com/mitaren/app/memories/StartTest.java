/*
 * Follows the first launch. SplashActivity must hand off to HomeActivity and finish, and Home must
 * show the config intro without its "=1=" marker. The test then waits for a 36-character app id in
 * the preferences, two synced agencies, the id's registration with FakeWebService and the
 * BOOTSTRAP_COMPLETED broadcast. Last, it checks that reselecting the home item keeps exactly one
 * IntroFragment and that only the current intro view follows later config changes.
 */
package com.mitaren.app.memories;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.mitaren.app.memories.activities.HomeActivity;
import com.mitaren.app.memories.activities.SplashActivity;
import com.mitaren.app.memories.activities.home.IntroFragment;
import com.mitaren.app.memories.database.AgenziaDao;
import com.mitaren.app.memories.server.FakeWebService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first start, from the launcher to Home. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private FakeWebService server;

	@Before
	public void setUp() throws Exception {
		// Kept so the test can check which app ids the server registered.
		server = TestApp.fresh();
	}

	@Test
	public void firstStartRegistersSyncsAgenciesAndShowsStyledIntro() throws Exception {
		FirebaseDatabase.getInstance().getReference("config/intro_app").setValue("=1=Benvenuti\nUn ricordo per sempre");
		final Application app = RuntimeEnvironment.getApplication();

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
		assertTrue(home.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
		final TextView intro = home.findViewById(R.id.txIntroApp);
		Waits.until("intro text", () -> intro.getText().toString().startsWith("Benvenuti"));
		assertTrue(intro.getText().toString().contains("Un ricordo per sempre"));
		assertFalse(intro.getText().toString().contains("=1="));

		final String appId = app.getSharedPreferences("com.mitaren.memories.PREFERENCE_FILE", Context.MODE_PRIVATE).getString("APP_ID", "");
		assertEquals(36, appId.length());
		// Agency sync, registration and the broadcast finish asynchronously after Home is up, so
		// each is polled rather than asserted at once.
		Waits.until("agency sync", () -> AgenziaDao.getInstance(app).getAgenzie().size() == 2);
		assertTrue(server.registeredAppIds().contains(appId));
		Waits.until("bootstrap broadcast", () -> shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "com.mitaren.memories.intent.action.BOOTSTRAP_COMPLETED".equals(i.getAction())));

		// the home item shows one intro again; a view left behind hears no more changes
		home.onNavigationItemSelected(new RoboMenuItem(R.id.nav_find));
		// Selecting home twice in a row checks that reselecting the current item does not add a
		// second IntroFragment.
		home.onNavigationItemSelected(new RoboMenuItem(R.id.nav_home));
		home.onNavigationItemSelected(new RoboMenuItem(R.id.nav_home));
		// Fragment transactions run on the main looper, so it is idled before the fragments are
		// counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, home.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof IntroFragment).count());
		FirebaseDatabase.getInstance().getReference("config/intro_app").setValue("Ciao a tutti");
		// The view is looked up again because the one held in intro belongs to the fragment that
		// was replaced.
		final TextView shown = home.findViewById(R.id.txIntroApp);
		Waits.until("new intro", () -> shown.getText().toString().startsWith("Ciao a tutti"));
		// The old view must still show the first text, so changes to config/intro_app no longer
		// reach it.
		assertTrue(intro.getText().toString().startsWith("Benvenuti"));
	}
}
