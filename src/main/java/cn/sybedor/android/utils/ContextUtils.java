package cn.sybedor.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class ContextUtils {

	/**
	 * The versionName of the context's package, or null when the package is not found.
	 */
	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
