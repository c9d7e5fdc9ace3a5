/*
 * Runs the app's startup path under Robolectric and prints what the screen shows, for reading
 * rather than asserting. It resets state through TestApp.fresh and writes the intro and FAQ texts
 * to their Firebase config keys. It then builds SplashActivity and builds HomeActivity from the
 * intent the splash started. Once the intro view has text, it prints the window's view tree and
 * any dialog that is showing.
 */
package com.mitaren.app.memories;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.mitaren.app.memories.activities.HomeActivity;
import com.mitaren.app.memories.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): Robolectric is the app's host. Starts the web service stand-in, puts the
 * configuration into the Firebase stand-in, launches SplashActivity, follows it into HomeActivity and
 * prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// This must come first, because fresh clears the Firebase data; config written before it
		// would be lost.
		TestApp.fresh();
		FirebaseDatabase.getInstance().getReference("config/intro_app").setValue(
				"=1=Benvenuti\nCerca il biglietto di chi ti è caro, lascia una dedica, conserva i tuoi ricordi.");
		FirebaseDatabase.getInstance().getReference("config/faq").setValue("=1=Domande frequenti\n=2=Come cerco?\nDal menu Cerca.");

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		// The activity is made visible so its views report VISIBLE and pass the filter in print.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().visible().get();
		final TextView intro = home.findViewById(R.id.txIntroApp);
		Waits.until("intro text", () -> intro.getText().length() > 0);

		System.out.println("== " + home.getClass().getSimpleName() + ": " + home.getTitle());
		print(home.getWindow().getDecorView());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog");
			print(dialog.getWindow().getDecorView());
		}
	}

	/**
	 * Walks depth first: a view that is not VISIBLE is skipped together with all its children, and
	 * each TextView with text prints it in child order.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
