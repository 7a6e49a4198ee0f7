/*
 * Gives each subclass test a fresh Host.start() before it runs and a Host.finish() after it ends,
 * keeping the returned server in a field.
 */
package com.belvebex.panorama;

import belvebex.server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A test of the app started by the host, with the API stand-in server running. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
	protected ApiServer server;

	@Before
	public void startHost() throws Exception {
		server = Host.start();
	}

	@After
	public void finishHost() {
		Host.finish();
	}
}
