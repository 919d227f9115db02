/*
 * Checks network discovery through ConnectivityManager.findNetworkPrinters. A StandInHub answering
 * the search on a port is reported to the handler as HUB_FOUND with its address, and a second
 * search ends the first. Searches are found as live BroadcastThread instances; the After method
 * stops each through its mStop field and joins it, so none outlives a test.
 */
package com.bixolon.mpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bixolon.mpos.connectivity.BroadcastThread;
import com.bixolon.mpos.connectivity.ConnectivityManager;
import com.bixolon.mpos.stub.StandInHub;

import org.junit.After;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DiscoveryTest extends HubTest {
	private static final int PORT = 9200;
	/**
	 * Thread-safe, since the handler adds from the looper while the test thread reads through
	 * await.
	 */
	private final List<Message> found = new CopyOnWriteArrayList<>();
	private final ConnectivityManager manager = new ConnectivityManager(context,
			new Handler(Looper.getMainLooper(), m -> found.add(Message.obtain(m))));

	private static List<Thread> searches() {
		List<Thread> searches = new ArrayList<>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof BroadcastThread) {
				searches.add(t);
			}
		}
		return searches;
	}

	/** Ends the search still running; an app has no call for that. */
	@After
	public void stopSearches() throws Exception {
		// mStop is not public, so it is set through reflection before each thread is joined.
		Field stop = BroadcastThread.class.getDeclaredField("mStop");
		stop.setAccessible(true);
		for (Thread t : searches()) {
			stop.set(t, true);
			t.join();
		}
	}

	@Test
	public void findsTheHub() throws Exception {
		// Built without listen(), since only its answer to the search is needed here.
		hub = new StandInHub(110);
		hub.answerSearch(PORT);
		manager.findNetworkPrinters(PORT);
		Message answer = await(found, 1).get(0);
		assertEquals(BroadcastThread.HUB_FOUND, answer.what);
		assertEquals("127.0.0.1", answer.obj);
	}

	@Test
	public void aSecondSearchEndsTheFirst() throws Exception {
		manager.findNetworkPrinters(PORT);
		List<Thread> first = searches();
		assertEquals(1, first.size());
		// The second call must end the first search itself, not just start another thread beside
		// it; join waits up to 2 s for that.
		manager.findNetworkPrinters(PORT);
		first.get(0).join(2000);
		assertFalse(first.get(0).isAlive());
		assertEquals(1, searches().size());
	}
}
