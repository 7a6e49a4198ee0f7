/*
 * Stand-in for the licence library's StrictPolicy (Google Play licensing): allows access only
 * after a LICENSED response, which the refusing LicenseChecker stand-in never gives.
 */
package com.google.android.vending.licensing;

public class StrictPolicy implements Policy {
	private int lastResponse = RETRY;

	/**
	 * Unlike the library's, this takes no parsed response data.
	 */
	@Override
	public void processServerResponse(int response) {
		lastResponse = response;
	}

	@Override
	public boolean allowAccess() {
		return lastResponse == LICENSED;
	}
}
