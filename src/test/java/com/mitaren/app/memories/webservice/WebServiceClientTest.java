/*
 * Points the client at a local FakeWebService and loads a photo list once online. It then stops
 * the server and checks that the same request is answered from the cached copy, while a request
 * never made before fails with the unreachable-server error code 2.
 */
package com.mitaren.app.memories.webservice;

import android.content.Context;

import com.mitaren.app.memories.TestApp;
import com.mitaren.app.memories.data.response.DedicaErrorResponse;
import com.mitaren.app.memories.data.response.DedicheResponse;
import com.mitaren.app.memories.data.response.FotoListResponse;
import com.mitaren.app.memories.server.FakeWebService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Offline answers come from the last cached one. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceClientTest {
	private Context context;

	@Before
	public void setUp() throws Exception {
		TestApp.fresh();
		context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void unreachableServerFallsBackToCacheOrGivesUnreachableCode() {
		FakeWebService gone = FakeWebService.start();
		// ServiceUrls.baseUrl is a static field, so it stays pointed at this server for anything
		// run later in the process.
		ServiceUrls.baseUrl = gone.baseUrl();
		FotoListResponse online = WebServiceClient.loadFotoList(FakeWebService.CARD_MARIO, 0, 0, context);
		assertFalse(online.isError());
		assertFalse(online.isCached());
		assertEquals(1, online.getFotoList().size());
		gone.stop();

		FotoListResponse offline = WebServiceClient.loadFotoList(FakeWebService.CARD_MARIO, 0, 0, context);
		assertTrue(offline.isCached());
		assertEquals(FakeWebService.PHOTO_HASH, offline.getFotoList().get(0).getHash());

		// This card's dedications were never fetched online, so there is no cached answer to fall
		// back on.
		DedicheResponse neverLoaded = WebServiceClient.loadDedicheDefunto(FakeWebService.CARD_MARIO, 0, 0, context);
		assertTrue(neverLoaded.isError());
		assertEquals(2, DedicaErrorResponse.newInstance(neverLoaded).getErrorCode());
	}
}
