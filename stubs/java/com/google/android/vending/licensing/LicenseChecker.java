/*
 * Stand-in for the licence library's LicenseChecker and the licence server behind it (Google
 * Play licensing), which cannot be had here. It always refuses: every check reports a
 * not-licensed response, signed with the stand-in server's own key (which no app key verifies),
 * then dontAllow. Nothing makes it allow.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Base64;

public class LicenseChecker {
	/** The server's response code for an app the user has not bought. */
	private static final int SERVER_NOT_LICENSED = 0x1;

	private static KeyPair serverKey;

	private final Context context;
	private final Policy policy;

	/**
	 * encodedPublicKey is ignored here, while the library decodes it and throws
	 * IllegalArgumentException if it is not a valid key.
	 */
	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
		this.context = context;
		this.policy = policy;
	}

	/**
	 * Answers the check with a refusal, in the order the library uses: the raw response first,
	 * then the policy's verdict.
	 */
	public synchronized void checkAccess(LicenseCheckerCallback callback) {
		// The library answers allow at once when the policy already allows and otherwise asks the
		// Play service, but this stub always builds a refusal locally.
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
		String signature;
		try {
			signature = sign(signedData);
		} catch (GeneralSecurityException e) {
			callback.applicationError(2);
			return;
		}
		callback.saveRawServerResponse(SERVER_NOT_LICENSED, signedData, signature);
		policy.processServerResponse(Policy.NOT_LICENSED);
		if (policy.allowAccess()) {
			callback.allow(Policy.LICENSED);
		} else {
			callback.dontAllow(Policy.NOT_LICENSED);
		}
	}

	/** Signs the response as the licence server does, with the stand-in server's key. */
	private static synchronized String sign(String signedData) throws GeneralSecurityException {
		if (serverKey == null) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			serverKey = generator.generateKeyPair();
		}
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(serverKey.getPrivate());
		signer.update(signedData.getBytes());
		return Base64.getEncoder().encodeToString(signer.sign());
	}
}
