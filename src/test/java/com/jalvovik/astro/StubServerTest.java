/*
 * Tests call waitFor after they start work that ends on other threads, because that work posts its
 * results back to the main looper.
 */
package com.jalvovik.astro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.jalvovik.stub.StubServer;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Base of the tests: one stub server per test class loader, and the HTTP proxy setting pointed
 * at it, as on a device whose proxy is the stub server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class)
public abstract class StubServerTest {
	private static StubServer server;

	@Before
	public void pointProxyAtStubServer() {
		if (server == null) {
			// Port 0 picks a free port. The server is never stopped and serves every later test.
			server = StubServer.start(0);
		}
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", Integer.toString(server.port()));
	}

	/** Runs the main looper until the condition holds (background work finishing), 10 s at most. */
	public static void waitFor(BooleanSupplier condition) {
		// 1000 rounds with a 10 ms sleep give the 10 s limit. Each round idles the looper first,
		// so anything posted before the check has run.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out waiting");
	}
}
