/*
 * Stand-in for the licence library's Policy (Google Play licensing). The licence server cannot be
 * had here; see LicenseChecker, which always refuses.
 */
package com.google.android.vending.licensing;

/**
 * Decides from a server response whether the app may run. Reason codes passed to the callback.
 */
public interface Policy {
	int LICENSED = 0x0100;
	int NOT_LICENSED = 0x0231;
	int RETRY = 0x0123;

	/** Records a server response code; the stand-in's checker only ever passes NOT_LICENSED. */
	void processServerResponse(int response);

	boolean allowAccess();
}
