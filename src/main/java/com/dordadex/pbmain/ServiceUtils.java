package com.dordadex.pbmain;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.dordadex.pbap.PbapStatus;

import java.util.List;

public class ServiceUtils {

	private static final String activityServiceName;

	static {
		char[] chars = "0*!XHWF(".toCharArray();
		int i = 0;
		do {
			chars[i] = (char) ((i % 7 == 0 ? 14 : i % 7 == 1 ? 22 : i % 7 == 2 ? 10 : i % 7 == 3 ? 110 : i % 7 == 4 ? 97 : i % 7 == 5 ? 97 : 109) ^ 0x5f ^ chars[i]);
			i++;
		} while (chars.length > i);
		activityServiceName = new String(chars).intern();
	}

	/**
	 * Utility method to find a running service by class name. If it is running
	 * update the state object
	 * 
	 * @param context
	 *            the activity context
	 * @param className
	 *            name of the class
	 * @return ComponentName of the servce or null if it is not running
	 */
	public static ComponentName findRunningService(final Context context,
			final String className) {
		final ActivityManager manager = (ActivityManager) context
				.getSystemService(ServiceUtils.activityServiceName);
		final List<ActivityManager.RunningServiceInfo> services = manager
				.getRunningServices(1024);
		for (final ActivityManager.RunningServiceInfo info : services) {
			if (info.service.getClassName().equals(className)) {
				ServiceHolder.init(context);
				final PbapStatus pbapService = ServiceHolder.getPbapService();
				pbapService.setCompatible(true);
				return info.service;
			}
		}
		return null;
	}

	/**
	 * Util to stop a running service identified by <code>ComponentName</code>
	 * 
	 * @param context
	 *            the application's context
	 * @param componentName
	 *            the component name of a running service
	 * @return true if the service was stopped false otherwise
	 */
	public static boolean stopRunningService(final Context context,
			final ComponentName componentName) {
		if (componentName == null) {
			return false;
		}
		final Intent intent = new Intent();
		intent.setComponent(componentName);
		return context.stopService(intent);
	}
}
