package com.mitaren.app.memories;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.mitaren.app.memories.activities.HomeActivity;
import com.mitaren.app.memories.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashForwardsToHomeWithDrawerAndStyledIntro() throws Exception {
		FirebaseDatabase.getInstance().getReference("config/intro_app").setValue("=1=Benvenuti\nUn ricordo per sempre");

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, next).setup();
		assertNotNull(home.get().findViewById(R.id.nav_view));
		assertTrue(home.get().findViewById(R.id.drawer_layout) instanceof DrawerLayout);
		final TextView intro = home.get().findViewById(R.id.txIntroApp);
		Waits.until("intro text", () -> intro.getText().toString().startsWith("Benvenuti"));
		assertTrue(intro.getText().toString().contains("Un ricordo per sempre"));
		assertFalse(intro.getText().toString().contains("=1="));
	}
}
