/*
 * Base class for tests that need the local sites. Each test gets a fresh server from
 * SiteServer.start before it runs and stops it afterwards. The two static helpers sleep while
 * advancing the main looper, so Handler messages posted by worker threads get delivered.
 */
package com.talsano.mediafyre;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sites.SiteServer;

/** Runs each test against the replacement sites in stubs/. */
@RunWith(RobolectricTestRunner.class)
public abstract class SiteTest {

	HttpServer server;

	@Before
	public void startSites() throws Exception {
		server = SiteServer.start();
	}

	@After
	public void stopSites() {
		server.stop(0);
	}

	/** Lets worker threads and the main looper run until done holds, for ten seconds at most. */
	static void waitFor(Callable<Boolean> done) throws Exception {
		// 200 rounds of 50 ms make the ten seconds, and the condition is checked before each
		// sleep, so a wait that is already satisfied returns at once.
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(50);
			// Worker threads post to the main looper, which doesn't run on its own under
			// Robolectric, so it is advanced here or their messages never run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		// This fails the test if the condition still doesn't hold when time runs out.
		assertTrue(done.call());
	}

	/** Lets worker threads and the main looper run for half a second. */
	static void settle() throws Exception {
		for (int i = 0; i < 10; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}
}
