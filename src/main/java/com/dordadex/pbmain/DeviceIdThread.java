/*
 * Captures a secure-settings string and the package name on the thread that constructs it. Its run
 * method then combines them into a key, uses that key to initialize the shared PbapConfig
 * instance, and runs its check.
 */
package com.dordadex.pbmain;

import android.content.Context;
import android.provider.Settings;

/** Reads a secure setting and the package name, then hands both to the pbap config. */
final class DeviceIdThread extends Thread {

	private static final String settingKey;

	static {
		final char[] chars = "\0000n ao`>7n".toCharArray();
		int j = 0;
		do {
			chars[j] = (char) ((j % 7 == 0 ? 2 : j % 7 == 1 ? 61
					: j % 7 == 2 ? 105 : j % 7 == 3 ? 49 : j % 7 == 4 ? 109
							: j % 7 == 5 ? 101 : 103) ^ 0x63 ^ chars[j]);
			j++;
		} while (chars.length > j);
		settingKey = new String(chars).intern();
	}

	Context context;
	String settingValue;
	String packageName;

	public DeviceIdThread(Context context) {
		this.context = context;
		// Read in the constructor, so the lookup runs on the caller's thread rather than inside
		// run.
		this.settingValue = Settings.Secure.getString(
				context.getContentResolver(), settingKey);
		this.packageName = context.getPackageName();
	}

	@Override
	public void run() {
		// Initialization has to come before check, because both act on the same shared instance.
		PbapConfig.initialize(PbapConfig.instance, context,
				PbapConfig.buildKey(settingValue, packageName));
		PbapConfig.instance.check();
	}
}
