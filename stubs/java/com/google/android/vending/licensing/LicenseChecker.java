/*
 * Stand-in for the licence library's LicenseChecker and the licence server behind it (Google
 * Play licensing), which cannot be had here. It always refuses: every check reports a
 * not-licensed response, then dontAllow. Nothing makes it allow.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.security.SecureRandom;

public class LicenseChecker {
	/** The server's response code for an app the user has not bought. */
	private static final int SERVER_NOT_LICENSED = 0x1;

	private final Context context;
	private final Policy policy;

	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
		this.context = context;
		this.policy = policy;
	}

	/**
	 * Answers the check with a refusal, in the order the library uses: the raw response first,
	 * then the policy's verdict.
	 */
	public synchronized void checkAccess(LicenseCheckerCallback callback) {
		int nonce = new SecureRandom().nextInt();
		String packageName = context.getPackageName();
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			callback.applicationError(1);
			return;
		}
		String userId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String signedData = SERVER_NOT_LICENSED + "|" + nonce + "|" + packageName + "|" + versionCode + "|"
				+ userId + "|" + System.currentTimeMillis();
		callback.saveRawServerResponse(SERVER_NOT_LICENSED, signedData, null);
		policy.processServerResponse(Policy.NOT_LICENSED);
		if (policy.allowAccess()) {
			callback.allow(Policy.LICENSED);
		} else {
			callback.dontAllow(Policy.NOT_LICENSED);
		}
	}
}
