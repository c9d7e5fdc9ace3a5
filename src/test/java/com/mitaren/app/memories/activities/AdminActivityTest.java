/*
 * Drives AdminActivity through its scan flow. Clicking btAddKey starts the ZXing scan intent for a
 * result, and the test hands back the scanned text with a pause before and a resume after. The
 * first test stores keys for two cards and expects each row to show the stored card's first and
 * last name, or the bare card id when no card is stored. It then deletes one key through the
 * confirmation dialog. The second test shows that only text of exactly 68 characters is accepted,
 * and how that text is split into key and card id.
 */
package com.mitaren.app.memories.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.mitaren.app.memories.R;
import com.mitaren.app.memories.TestApp;
import com.mitaren.app.memories.Views;
import com.mitaren.app.memories.database.AdminKeyDao;
import com.mitaren.app.memories.database.DefuntoDao;
import com.mitaren.app.memories.model.AdminKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static com.mitaren.app.memories.server.FakeWebService.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Admin keys from Home's menu: listed, added by scanning, deleted after confirmation. */
@RunWith(RobolectricTestRunner.class)
public class AdminActivityTest {
	/** Scan button, then the scanner's answer as Android delivers it: pause, result, resume. */
	private static Intent scan(ActivityController<AdminActivity> c, String text) {
		c.get().findViewById(R.id.btAddKey).performClick();
		Intent scanner = shadowOf(c.get()).getNextStartedActivityForResult().intent;
		// Pausing before the result and resuming after follows the lifecycle order a device uses,
		// so the result goes through the same callbacks as a real scan.
		c.pause();
		shadowOf(c.get()).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
		c.resume();
		return scanner;
	}

	private static TextView row(RecyclerView rv, int i) {
		return Views.row(rv, i).findViewById(R.id.txKeyName);
	}

	@Test
	public void scannedKeysAreListedByNameOrIdAndDeletedAfterConfirmation() throws Exception {
		TestApp.fresh();
		AdminKeyDao keys = AdminKeyDao.getInstance(RuntimeEnvironment.getApplication());
		// Only Mario's card is stored, so his row can show a name while Maria's can only show her
		// card id.
		DefuntoDao.getInstance(RuntimeEnvironment.getApplication()).insertDefunto(CARD_MARIO, 3, AGENCY_ROSSI,
				false, "Mario", "Rossi", 0L, 0L, "", "", "", "", "", "", "");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		shadowOf(home).clickMenuItem(R.id.action_admin);
		ActivityController<AdminActivity> c = Robolectric.buildActivity(AdminActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		Intent scanner = scan(c, adminQrText(ADMIN_KEY, CARD_MARIO));
		assertEquals("com.google.zxing.client.android.SCAN", scanner.getAction());
		assertEquals("QR_CODE_MODE", scanner.getStringExtra("SCAN_MODE"));
		scan(c, adminQrText("fedcba9876543210fedcba9876543210", CARD_MARIA));
		assertEquals(ADMIN_KEY, keys.getAdminKey(CARD_MARIO));
		assertEquals("fedcba9876543210fedcba9876543210", keys.getAdminKey(CARD_MARIA));

		RecyclerView rv = c.get().findViewById(R.id.rvKeyList);
		// Row order is not fixed, so the test finds which position holds Mario Rossi and expects
		// the other position to hold the bare card id.
		int mario = row(rv, 0).getText().toString().equals("Mario Rossi") ? 0 : 1;
		assertEquals("Mario Rossi", row(rv, mario).getText().toString());
		assertEquals(CARD_MARIA, row(rv, 1 - mario).getText().toString());
		rv.findViewHolderForAdapterPosition(mario).itemView.findViewById(R.id.btDelete).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(c.get().getString(R.string.alert_dialog_confirm_delete_key_message), DefuntoDetailAdminTest.message());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles the main looper so work queued by the confirm click is done before the stored key
		// and the list are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, keys.getAdminKey(CARD_MARIO));
		assertEquals(1, rv.getAdapter().getItemCount());
		assertEquals(CARD_MARIA, row(rv, 0).getText().toString());
	}

	@Test
	public void onlyA68CharacterScanIsSplitIntoKeyAndCardId() throws Exception {
		TestApp.fresh();
		ActivityController<AdminActivity> c = Robolectric.buildActivity(AdminActivity.class).setup();
		String qr = adminQrText(ADMIN_KEY, CARD_MARIO);
		// One character short (67) and one over (69) must both be ignored, so nothing is stored.
		scan(c, qr.substring(1));
		scan(c, qr + "0");
		assertEquals(0, AdminKeyDao.getInstance(c.get()).getAdminKeys().size());

		StringBuilder text = new StringBuilder(); // even characters: key; odd ones and the last four: card id
		// Each loop turn adds a letter and then a digit, giving 64 characters; with "-xyz" the
		// text is 68. The 32 letters wrap after z back to a..f, and the 32 digits plus the
		// four-character suffix make the 36-character id.
		for (int i = 0; i < 32; i++) text.append((char) ('a' + i % 26)).append(i % 10);
		scan(c, text.append("-xyz").toString());
		// Taking the first key is valid only because the two bad scans stored nothing, which
		// leaves exactly one key.
		AdminKey key = AdminKeyDao.getInstance(c.get()).getAdminKeys().iterator().next();
		assertEquals("abcdefghijklmnopqrstuvwxyzabcdef", key.getKey());
		assertEquals("01234567890123456789012345678901-xyz", key.getDefuntoUuid());
	}
}
