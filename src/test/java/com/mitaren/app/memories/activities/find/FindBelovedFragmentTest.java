/*
 * Tests the find form reached from Home > Find. setUp grants fine location, shows HomeActivity,
 * selects the find item and waits for the search button. The tests cover a search and the request
 * it sends, the dialog for each error (each followed by the form coming back), and the QR scan
 * button falling back to the store link and then to an explanation.
 */
package com.mitaren.app.memories.activities.find;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitaren.app.memories.R;
import com.mitaren.app.memories.Views;
import com.mitaren.app.memories.TestApp;
import com.mitaren.app.memories.Waits;
import com.mitaren.app.memories.activities.HomeActivity;
import com.mitaren.app.memories.data.response.DedicaErrorResponse;
import com.mitaren.app.memories.data.response.ErrorInfo;
import com.mitaren.app.memories.database.AdminKeyDao;
import com.mitaren.app.memories.server.FakeWebService;
import com.mitaren.app.memories.webservice.ServiceUrls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import static com.mitaren.app.memories.Views.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search and scan, from Home > Find. */
@RunWith(RobolectricTestRunner.class)
public class FindBelovedFragmentTest {
	private FakeWebService server;
	/**
	 * Kept so the scan test can pause and resume Home around the scanner's result.
	 */
	private ActivityController<HomeActivity> controller;
	private HomeActivity home;

	@Before
	public void setUp() throws Exception {
		server = TestApp.fresh();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		controller = Robolectric.buildActivity(HomeActivity.class).setup().visible();
		home = controller.get();
		home.onNavigationItemSelected(new RoboMenuItem(R.id.nav_find));
		Waits.until("find form", () -> home.findViewById(R.id.btFind) != null);
	}

	@Test
	public void searchShowsTheMatchingCard() throws Exception {
		// With an admin key for CARD_MARIO, its result row shows the admin badge checked below.
		AdminKeyDao.getInstance(home).addKey(FakeWebService.ADMIN_KEY, FakeWebService.CARD_MARIO);
		type(R.id.etFindNome, "mario");
		type(R.id.etFindCognome, "Rossi");
		// Keys go in one at a time through type, so the field's formatting turns "12051930" into
		// "12/05/1930".
		type(R.id.etDataNascita, "12051930");
		assertEquals("12/05/1930", text(home.getWindow().getDecorView(), R.id.etDataNascita));
		type(R.id.etDataDecesso, "01.03.2015"); // dots, as a numeric keyboard offers them
		assertEquals("01/03/2015", text(home.getWindow().getDecorView(), R.id.etDataDecesso));
		home.findViewById(R.id.btFind).performClick();
		// The wait covers the agency place and the loaded photo as well as the row itself.
		Waits.until("card with agency and photo", () -> row(0) != null && text(row(0), R.id.txLuogoAgenzia).length() > 0
				&& ((ImageView) row(0).findViewById(R.id.imgDefunto)).getDrawable().getIntrinsicWidth() == 32); // the seed photo, 32x24
		View row = row(0);
		assertEquals(1, ((RecyclerView) home.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
		assertEquals("Mario Rossi", text(row, R.id.txNomeCognome));
		// The row shows dates with dots, while the form shows them with slashes.
		assertEquals("12.05.1930 - 01.03.2015", text(row, R.id.txDataNascitaDecesso));
		assertEquals("Sempre nei nostri cuori", text(row, R.id.txDedica));
		assertEquals("Onoranze Funebri Rossi", text(row, R.id.txNomeAgenzia));
		assertEquals("Milano (MI)", text(row, R.id.txLuogoAgenzia));
		assertEquals(View.VISIBLE, row.findViewById(R.id.imgAdmin).getVisibility());
		// The request carries the name as typed and each date as yyyyMMdd, so 12/05/1930 becomes
		// 19300512.
		assertTrue(server.requestPaths().contains("/ws/defunto/cerca/?nome=mario&cognome=Rossi&dataNascita=19300512&dataDecesso=20150301"));
	}

	@Test
	public void errorCodesShowTheirReasonAndTheFormComesBack() throws Exception {
		type(R.id.etFindNome, "Nessuno");
		home.findViewById(R.id.btFind).performClick();
		assertEquals(home.getString(R.string.dialog_find_result_error_no_item_found), dialogMessage());
		formIsBack();
		// A second server is started and stopped, and the static baseUrl is left on its address,
		// so the next search cannot connect.
		FakeWebService gone = FakeWebService.start();
		ServiceUrls.baseUrl = gone.baseUrl();
		gone.stop();
		home.findViewById(R.id.btFind).performClick();
		assertEquals(home.getString(R.string.dialog_find_result_error_server_unreachable), dialogMessage());

		// baseUrl is static, so it is set back before the loop, which needs a working search.
		ServiceUrls.baseUrl = server.baseUrl();
		((EditText) home.findViewById(R.id.etFindNome)).setText("");
		String[] errors = {"InvalidParameter", "JsonSyntaxException", "NotAuthorized"};
		int[] reasons = {R.string.dialog_find_result_error_parameters_missing, R.string.dialog_find_result_error_server_unreachable,
				R.string.dialog_find_result_error_undisclosed_error};
		for (int i = 0; i < errors.length; i++) { // reported as the result fragment reports them
			home.findViewById(R.id.btFind).performClick();
			Waits.until("results", () -> row(0) != null);
			home.onResultError(DedicaErrorResponse.newInstance(new ErrorInfo(true, errors[i])));
			// In this flow NotAuthorized shows the undisclosed-error text.
			assertEquals(errors[i], home.getString(reasons[i]), dialogMessage());
			formIsBack();
		}
	}

	@Test
	public void scanShowsTheScannedCardElseOpensTheStoreElseExplains() throws Exception {
		// With checkActivities on, starting an intent that nothing resolves throws. With neither
		// scanner nor store registered, the first tap must show the explanation.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		home.findViewById(R.id.btScanQcode).performClick();
		assertEquals(home.getString(R.string.dialog_error_message_no_app_scan_qrcode), dialogMessage());

		Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.zxing.client.android"));
		// Once the store link resolves, the second tap opens it.
		shadowOf(home.getPackageManager()).addResolveInfoForIntent(store, new ResolveInfo());
		home.findViewById(R.id.btScanQcode).performClick();
		assertEquals(store.getData(), shadowOf(home).getNextStartedActivity().getData());

		// Once the SCAN action resolves, the third tap launches the scanner.
		shadowOf(home.getPackageManager()).addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN"), new ResolveInfo());
		home.findViewById(R.id.btScanQcode).performClick();
		Intent scan = shadowOf(home).getNextStartedActivity();
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		// The result is delivered while Home is paused and then Home is resumed, as in a real
		// return from another app.
		controller.pause();
		shadowOf(home).receiveResult(scan, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", home.getString(R.string.URL_APP_DEFUNTO_UUID) + FakeWebService.CARD_GIUSEPPE));
		controller.resume();
		Waits.until("scanned card", () -> row(0) != null && "Giuseppe Verdi".equals(text(row(0), R.id.txNomeCognome)));
	}

	private void type(int id, String keys) {
		EditText et = home.findViewById(id);
		// Each character is inserted at the cursor, so text watchers on the field see each
		// keystroke as typing would make them.
		for (char c : keys.toCharArray()) et.getText().insert(et.getSelectionStart(), String.valueOf(c));
	}

	private View row(int position) {
		RecyclerView rv = home.findViewById(R.id.recycler_view);
		// Null when the shown fragment has no recycler_view, as on the form.
		return rv == null ? null : Views.row(rv, position);
	}

	private void formIsBack() throws Exception {
		Waits.until("form back", () -> home.getSupportFragmentManager().findFragmentById(R.id.home_content_frame) instanceof FindBelovedFragment);
	}

	private static String dialogMessage() throws Exception {
		Waits.until("dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog is dismissed before its message is read, so the next check starts with no
		// dialog showing.
		dialog.dismiss();
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}
}
