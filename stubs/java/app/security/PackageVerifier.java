/*
 * Stand-in for the outside package-verification helper the app calls: looks the package up in
 * the package manager as it is.
 */
package app.security;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageVerifier {

	/**
	 * The package's PackageInfo; NameNotFoundException when it is not installed.
	 */
	public static PackageInfo getPackageInfoChecked(PackageManager pm, String packageName, int flags)
			throws PackageManager.NameNotFoundException {
		return pm.getPackageInfo(packageName, flags);
	}
}
